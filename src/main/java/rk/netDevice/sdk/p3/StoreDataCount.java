/*
 * The frame for mark code 0005. count is the payload's first four bytes, read as a signed
 * big-endian int.
 */
package rk.netDevice.sdk.p3;

public class StoreDataCount extends DataFrame {

	private int count;

	StoreDataCount(byte[] frame) {
		super(frame);
		count = Common.DataUtils.getIntBig(data, 0);
	}

	public int getCount() {
		return count;
	}
}
