// The library's example: a server that devices connect to, printing each frame it gets. When a device logs in it
// sets the device's clock and asks for its parameter ids, and when the ids arrive it reads those parameters.
// Run: java -cp "target/classes:$(cat cp.txt)" example/Example.java <port> params.dat
import rk.netDevice.sdk.p3.*;

public class Example {

	public static void main(String[] args) throws Exception {
		DeviceService service = DeviceService.getInstance();
		service.setParamFile(args[1]);
		service.addDataListener(new IDataListener() {

			public void receiveLoginData(LoginData data) {
				print(data, "login");
				service.timing(data.getDeviceAddr(), (short) 1);
				service.readParamItemsIds(data.getDeviceAddr(), (short) 2);
			}

			public void receiveTelecontrolAck(TelecontrolAck data) {
				print(data, "telecontrol ack");
			}

			public void receiveRealTimeData(RealTimeData data) {
				print(data, data.getNodeList());
			}

			public void receiveStoreData(StoreData data) {
				print(data, data.getNodeList());
			}

			public void receiveStoreDataCount(StoreDataCount data) {
				print(data, "stored records: " + data.getCount());
			}

			public void receiveStoreDataAck(StoreDataAck data) {
				print(data, "store data ack");
			}

			public void receiveTimingAck(TimingAck data) {
				print(data, "timing ack");
			}

			public void receiveParamIds(ParamIds data) {
				print(data, "param ids: " + data.getParamIds());
				service.readParamItems(data.getDeviceAddr(), (short) 3, data.getParamIds());
			}

			public void receiveParamItems(ParamItems data) {
				for (ParamItem item : data.getParamItems()) {
					print(data, item.getParamName() + " = " + item.getValue());
				}
			}

			public void receiveDataTransAck(DataTransAck data) {
				print(data, "data trans ack");
			}
		});
		service.start(null, Integer.parseInt(args[0]));
	}

	static void print(DataFrame data, Object text) {
		System.out.println(data.getDeviceAddr() + " " + data.getMarkCode() + ": " + text);
	}
}
