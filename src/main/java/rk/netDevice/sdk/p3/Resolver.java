/*
 * Checks and decodes incoming frames. resolve rejects bad lengths, head bytes and checksums, then
 * picks the DataFrame subclass by mark code. It returns null for any frame it rejects.
 */
package rk.netDevice.sdk.p3;

import java.util.Arrays;

class Resolver {

	static String getMarkCode(byte[] frame) {
		return Common.DataUtils.getHexString(Arrays.copyOfRange(frame, 7, 9));
	}

	/**
	 * Sums every byte but the last, letting the byte overflow. This works both on a received frame
	 * and on a buffer whose last slot is still empty.
	 */
	static byte checkSum(byte[] frame) {
		byte sum = 0;
		for (int i = 0; i < frame.length - 1; i++) {
			sum += frame[i];
		}
		return sum;
	}

	static DataFrame resolve(byte[] frame) {
		// The length test runs first so that the reads at offsets 5 to 8 stay in range. A length
		// field that differs from the bytes actually received gives null.
		if (frame.length < 12 || frame[0] != 0x7E || Common.DataUtils.getShortBigU(frame, 5) != frame.length - 12) {
			return null;
		}
		if (checkSum(frame) != frame[frame.length - 1]) {
			return null;
		}
		switch (getMarkCode(frame)) {
			case "0000":
				return new LoginData(frame);
			case "0001":
				return new TelecontrolAck(frame);
			case "0002":
				return new RealTimeData(frame);
			case "0004":
				return new StoreData(frame);
			case "0005":
				return new StoreDataCount(frame);
			case "0006":
				return new StoreDataAck(frame);
			case "0007":
				return new TimingAck(frame);
			case "0009":
				return new ParamIds(frame);
			case "000A":
				return new ParamItems(frame);
			case "000C":
				return new DataTransAck(frame);
			// Any other code, including 0003, 0008 and 000B, also gives null.
			default:
				return null;
		}
	}
}
