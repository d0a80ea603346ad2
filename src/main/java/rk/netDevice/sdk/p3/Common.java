/*
 * Static helpers that read numbers from byte arrays at a given offset, plus hex and bit helpers
 * used when decoding frames. Reads are big-endian unless the name says Little. Each read wraps a
 * window of exactly the value's size, so an offset too close to the array's end throws.
 */
package rk.netDevice.sdk.p3;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class Common {

	static class DataUtils {

		private static ByteBuffer big(byte[] data, int offset, int len) {
			return ByteBuffer.wrap(data, offset, len);
		}

		private static ByteBuffer little(byte[] data, int offset, int len) {
			return big(data, offset, len).order(ByteOrder.LITTLE_ENDIAN);
		}

		static short getShortBig(byte[] data, int offset) {
			return big(data, offset, 2).getShort();
		}

		/**
		 * Unsigned view of a two-byte field, from 0 to 65535, as used for payload lengths and
		 * counts.
		 */
		static int getShortBigU(byte[] data, int offset) {
			return getShortBig(data, offset) & 0xFFFF;
		}

		static int getIntBig(byte[] data, int offset) {
			return big(data, offset, 4).getInt();
		}

		static long getIntBigU(byte[] data, int offset) {
			return getIntBig(data, offset) & 0xFFFFFFFFL;
		}

		static float getFloatBig(byte[] data, int offset) {
			return big(data, offset, 4).getFloat();
		}

		static double getDoubleBig(byte[] data, int offset) {
			return big(data, offset, 8).getDouble();
		}

		static short getShortLittle(byte[] data, int offset) {
			return little(data, offset, 2).getShort();
		}

		static int getIntLittle(byte[] data, int offset) {
			return little(data, offset, 4).getInt();
		}

		/**
		 * Two uppercase hex digits per byte, so the bytes 00 0A give "000A", the form in which
		 * mark codes are compared.
		 */
		static String getHexString(byte[] data) {
			StringBuilder buffer = new StringBuilder();
			for (byte b : data) {
				buffer.append(String.format("%02X", b & 0xFF));
			}
			return buffer.toString();
		}

		/**
		 * n counts from 1 at the lowest bit, so getBit(b, 8) tests the top bit.
		 */
		static boolean getBit(byte b, int n) {
			return ((b >> (n - 1)) & 1) == 1;
		}
	}
}
