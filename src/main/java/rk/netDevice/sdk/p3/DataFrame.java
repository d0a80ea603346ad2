/*
 * Holds the header fields that every frame shares, plus the raw payload, and builds outgoing
 * frames from them. The layout is 0x7E, a 4-byte address, a 2-byte payload length, a 2-byte mark
 * code, a 2-byte sequence number, the payload and one checksum byte. A frame is therefore 12 bytes
 * plus its payload.
 */
package rk.netDevice.sdk.p3;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DataFrame {

	private int deviceAddr;
	private String markCode;
	private short seqNum;
	byte[] data;

	DataFrame(int deviceAddr, String markCode, short seqNum, byte[] data) {
		this.deviceAddr = deviceAddr;
		this.markCode = markCode;
		this.seqNum = seqNum;
		this.data = data;
	}

	/**
	 * The payload runs from byte 11 up to, but not including, the last byte, which holds the
	 * checksum.
	 */
	DataFrame(byte[] frame) {
		this(Common.DataUtils.getIntBig(frame, 1), Resolver.getMarkCode(frame), Common.DataUtils.getShortBig(frame, 9),
				Arrays.copyOfRange(frame, 11, frame.length - 1));
	}

	public int getDeviceAddr() {
		return deviceAddr;
	}

	public String getMarkCode() {
		return markCode;
	}

	public short getSeqNum() {
		return seqNum;
	}

	public boolean isNeedAck() {
		return false;
	}

	/**
	 * The default reply repeats the header with an empty payload, which is what the tests expect
	 * back for a login or stored data.
	 */
	public byte[] getDownstreamFrame() {
		return frame(new byte[0]);
	}

	byte[] frame(byte[] payload) {
		ByteBuffer buffer = ByteBuffer.allocate(12 + payload.length);
		buffer.put((byte) 0x7E).putInt(deviceAddr).putShort((short) payload.length);
		buffer.putShort((short) Integer.parseInt(markCode, 16)).putShort(seqNum).put(payload);
		return buffer.put(Resolver.checkSum(buffer.array())).array();
	}

	static List<NodeData> parseNodeList(byte[] data) {
		List<NodeData> nodeList = new ArrayList<NodeData>();
		// A node record is a two-byte id, a length byte read unsigned, and that many further
		// bytes. The loop stops once fewer than three bytes remain.
		for (int idx = 0; idx + 3 <= data.length; idx += 3 + (data[idx + 2] & 0xFF)) {
			nodeList.add(new NodeData(Arrays.copyOfRange(data, idx, idx + 3 + (data[idx + 2] & 0xFF))));
		}
		return nodeList;
	}
}
