/*
 * The frame for mark code 000C; only the shared header fields are decoded.
 */
package rk.netDevice.sdk.p3;

public class DataTransAck extends DataFrame {

	DataTransAck(byte[] frame) {
		super(frame);
	}
}
