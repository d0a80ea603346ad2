/*
 * The frame for mark code 0002; parseNodeList splits its payload into node records during
 * construction.
 */
package rk.netDevice.sdk.p3;

import java.util.List;

public class RealTimeData extends DataFrame {

	private List<NodeData> nodeList;

	RealTimeData(byte[] frame) {
		super(frame);
		nodeList = parseNodeList(data);
	}

	public List<NodeData> getNodeList() {
		return nodeList;
	}
}
