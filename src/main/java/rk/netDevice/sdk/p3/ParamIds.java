/*
 * Decodes a 0009 reply: a two-byte unsigned count, then that many two-byte ids. The payload 00 03
 * 00 01 00 03 00 04 gives 1, 3, 4.
 */
package rk.netDevice.sdk.p3;

import java.util.ArrayList;
import java.util.List;

public class ParamIds extends DataFrame {

	private List<Short> paramIds = new ArrayList<Short>();

	ParamIds(byte[] frame) {
		super(frame);
		for (int i = 0; i < Common.DataUtils.getShortBigU(data, 0); i++) {
			paramIds.add(Common.DataUtils.getShortBig(data, 2 + 2 * i));
		}
	}

	public List<Short> getParamIds() {
		return paramIds;
	}
}
