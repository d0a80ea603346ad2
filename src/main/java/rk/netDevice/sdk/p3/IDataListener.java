/*
 * Callbacks, one for each frame class Resolver can build, each receiving the already decoded
 * frame. An implementation must define all of them, as the test's listener does.
 */
package rk.netDevice.sdk.p3;

public interface IDataListener {

	void receiveLoginData(LoginData data);

	void receiveTelecontrolAck(TelecontrolAck data);

	void receiveRealTimeData(RealTimeData data);

	void receiveStoreData(StoreData data);

	void receiveStoreDataCount(StoreDataCount data);

	void receiveStoreDataAck(StoreDataAck data);

	void receiveTimingAck(TimingAck data);

	void receiveParamIds(ParamIds data);

	void receiveParamItems(ParamItems data);

	void receiveDataTransAck(DataTransAck data);
}
