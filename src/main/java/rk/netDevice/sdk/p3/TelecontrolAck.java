/*
 * The frame for mark code 0001; only the shared header fields are decoded.
 */
package rk.netDevice.sdk.p3;

public class TelecontrolAck extends DataFrame {

	TelecontrolAck(byte[] frame) {
		super(frame);
	}
}
