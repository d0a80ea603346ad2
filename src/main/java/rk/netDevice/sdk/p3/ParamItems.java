/*
 * Decodes a 000A reply by handing the payload to DeviceParamManager's resove, which returns the
 * list of items.
 */
package rk.netDevice.sdk.p3;

import java.util.List;

public class ParamItems extends DataFrame {

	private List<ParamItem> paramItems;

	ParamItems(byte[] frame) {
		super(frame);
		paramItems = DeviceParamManager.getInstance().resove(data);
	}

	public List<ParamItem> getParamItems() {
		return paramItems;
	}
}
