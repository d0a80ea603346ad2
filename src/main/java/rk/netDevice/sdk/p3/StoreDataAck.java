/*
 * The frame for mark code 0006; only the shared header fields are decoded.
 */
package rk.netDevice.sdk.p3;

public class StoreDataAck extends DataFrame {

	StoreDataAck(byte[] frame) {
		super(frame);
	}
}
