/*
 * The frame for mark code 0000; unlike the default, its isNeedAck returns true.
 */
package rk.netDevice.sdk.p3;

public class LoginData extends DataFrame {

	LoginData(byte[] frame) {
		super(frame);
	}

	@Override
	public boolean isNeedAck() {
		return true;
	}
}
