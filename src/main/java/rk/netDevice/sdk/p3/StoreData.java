/*
 * The frame for mark code 0004, carrying node records. isNeedAck is true, and the test expects an
 * empty-payload frame with the same code and sequence number back.
 */
package rk.netDevice.sdk.p3;

import java.util.List;

public class StoreData extends DataFrame {

	private List<NodeData> nodeList;

	StoreData(byte[] frame) {
		super(frame);
		nodeList = parseNodeList(data);
	}

	public List<NodeData> getNodeList() {
		return nodeList;
	}

	@Override
	public boolean isNeedAck() {
		return true;
	}
}
