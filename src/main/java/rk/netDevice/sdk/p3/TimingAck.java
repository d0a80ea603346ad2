/*
 * The frame for mark code 0007; only the shared header fields are decoded.
 */
package rk.netDevice.sdk.p3;

public class TimingAck extends DataFrame {

	TimingAck(byte[] frame) {
		super(frame);
	}
}
