/*
 * Builds the frames the server sends down to a device. Each nested class fixes a mark code and
 * encodes its arguments into a payload once, in the constructor, and keeps it in the inherited
 * data field. getDownstreamFrame then wraps that payload with DataFrame.frame into a complete
 * frame with header and checksum. Numbers are written big-endian.
 */
package rk.netDevice.sdk.p3;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.List;

class Command extends DataFrame {

	/**
	 * Private, so only the nested command classes below can create commands, each passing its own
	 * fixed mark code.
	 */
	private Command(int deviceAddr, String markCode, short seqNum, byte[] data) {
		super(deviceAddr, markCode, seqNum, data);
	}

	/**
	 * Unlike DataFrame, whose downstream frame has an empty payload, a command sends its encoded
	 * payload.
	 */
	@Override
	public byte[] getDownstreamFrame() {
		return frame(data);
	}

	static class Telecontrol extends Command {

		Telecontrol(int deviceAddr, short seqNum, List<TelecontrolParam> paramList) {
			super(deviceAddr, "0001", seqNum, encode(paramList));
		}

		private static byte[] encode(List<TelecontrolParam> paramList) {
			// One count byte, then three bytes per parameter: the node id as two big-endian bytes
			// and the value. One parameter with node 2 and value 1 gives 01 00 02 01.
			ByteBuffer buffer = ByteBuffer.allocate(1 + 3 * paramList.size()).put((byte) paramList.size());
			for (TelecontrolParam param : paramList) {
				buffer.putShort(param.getNodeId()).put(param.getValue());
			}
			return buffer.array();
		}
	}

	static class CallRealTimeData extends Command {

		CallRealTimeData(int deviceAddr, short seqNum) {
			super(deviceAddr, "0002", seqNum, new byte[0]);
		}
	}

	static class ReadStoreDataCount extends Command {

		ReadStoreDataCount(int deviceAddr, short seqNum) {
			super(deviceAddr, "0005", seqNum, new byte[0]);
		}
	}

	static class ReadStoreData extends Command {

		ReadStoreData(int deviceAddr, short seqNum) {
			super(deviceAddr, "0006", seqNum, new byte[0]);
		}
	}

	static class Timming extends Command {

		Timming(int deviceAddr, short seqNum) {
			// The payload is the current Unix time in seconds, as a 4-byte big-endian int.
			super(deviceAddr, "0007", seqNum, ByteBuffer.allocate(4).putInt((int) (System.currentTimeMillis() / 1000)).array());
		}
	}

	static class Reboot extends Command {

		Reboot(int deviceAddr, short seqNum) {
			super(deviceAddr, "0008", seqNum, new byte[0]);
		}
	}

	static class ReadParamItemsIds extends Command {

		ReadParamItemsIds(int deviceAddr, short seqNum) {
			super(deviceAddr, "0009", seqNum, new byte[0]);
		}
	}

	static class ReadParamItems extends Command {

		ReadParamItems(int deviceAddr, short seqNum, List<Short> paramIds) {
			super(deviceAddr, "000A", seqNum, encode(paramIds));
		}

		private static byte[] encode(List<Short> paramIds) {
			// A two-byte count, then two bytes per id: ids 1 and 3 give 00 02 00 01 00 03.
			ByteBuffer buffer = ByteBuffer.allocate(2 + 2 * paramIds.size()).putShort((short) paramIds.size());
			for (short paramId : paramIds) {
				buffer.putShort(paramId);
			}
			return buffer.array();
		}
	}

	static class WriteParamItems extends Command {

		WriteParamItems(int deviceAddr, short seqNum, List<ParamItem> paramItems) {
			super(deviceAddr, "000B", seqNum, encode(paramItems));
		}

		/**
		 * A two-byte count, then for each item its two-byte id, one length byte and the encoded
		 * value. write(int) keeps only the low 8 bits, so each shift-and-write pair emits a
		 * big-endian short.
		 */
		private static byte[] encode(List<ParamItem> paramItems) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(paramItems.size() >> 8);
			out.write(paramItems.size());
			for (ParamItem item : paramItems) {
				byte[] value = encode(item.getParamValueType(), item.getValue());
				out.write(item.getParamId() >> 8);
				out.write(item.getParamId());
				out.write(value.length);
				out.write(value, 0, value.length);
			}
			return out.toByteArray();
		}

		/**
		 * Turns the item's text value into bytes according to its type. For example, "1.5" as
		 * FLOAT gives 3F C0 00 00. The 32-bit types are parsed as long, so "4000000000" fits
		 * before it is cut to its int bits.
		 */
		private static byte[] encode(ParamValueTypes type, String value) {
			switch (type) {
				case INT8U:
				case INT8S:
					return new byte[] { (byte) Integer.parseInt(value) };
				case INT16U:
				case INT16S:
					return ByteBuffer.allocate(2).putShort((short) Integer.parseInt(value)).array();
				case INT32U:
				case INT32S:
					return ByteBuffer.allocate(4).putInt((int) Long.parseLong(value)).array();
				case FLOAT:
					return ByteBuffer.allocate(4).putFloat(Float.parseFloat(value)).array();
				case DOUBLE:
					return ByteBuffer.allocate(8).putDouble(Double.parseDouble(value)).array();
				case CHAR:
					// Only the first character is used, written as one two-byte UTF-16 unit.
					return ByteBuffer.allocate(2).putShort((short) value.charAt(0)).array();
				case STRING:
					return value.getBytes(Charset.forName("gb2312"));
				case BCD:
					// The \G lookbehind splits after every two characters, and each pair is read
					// as hex: "1234" gives 12 34.
					return parse(value.split("(?<=\\G..)"), 16);
				default:
					return parse(value.split("\\."), 10);
			}
		}

		private static byte[] parse(String[] parts, int radix) {
			byte[] res = new byte[parts.length];
			for (int i = 0; i < parts.length; i++) {
				res[i] = (byte) Integer.parseInt(parts[i], radix);
			}
			return res;
		}
	}
}
