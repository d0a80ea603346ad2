/*
 * A node id and a one-byte value. Telecontrol encodes each pair as three bytes after a count byte.
 */
package rk.netDevice.sdk.p3;

public class TelecontrolParam {

	private short nodeId;
	private byte value;

	public TelecontrolParam(short nodeId, byte value) {
		this.nodeId = nodeId;
		this.value = value;
	}

	public short getNodeId() {
		return nodeId;
	}

	public byte getValue() {
		return value;
	}
}
