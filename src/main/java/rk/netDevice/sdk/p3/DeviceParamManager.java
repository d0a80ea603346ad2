/*
 * Keeps a process-wide dictionary of device parameter definitions, loaded from a binary file and
 * keyed by parameter id. It uses that dictionary to decode parameter values sent by a device.
 * setParamFile checks the file's trailing SHA-256 digest, parses each record into a ParamItem and
 * merges it into the cache. resove then walks a device payload of id/length/value entries and, for
 * each id found in the cache, returns a fresh copy of the definition with the value rendered as
 * text. The file must be loaded before a payload is resolved, or every entry is dropped.
 */
package rk.netDevice.sdk.p3;

import io.netty.util.internal.StringUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class DeviceParamManager {

	/**
	 * Eagerly created singleton; DeviceService reaches the same cache through getInstance.
	 */
	private static DeviceParamManager instance = new DeviceParamManager();

	static DeviceParamManager getInstance() {
		return instance;
	}

	/**
	 * Merges into the existing cache without clearing it, so a later file replaces entries that
	 * share an id and leaves the rest. Read or parse failures are printed and swallowed, and a
	 * file whose digest does not match adds nothing.
	 */
	DeviceParamManager setParamFile(String paramFile) {
		try {
			List<ParamItem> itemList = loadParamFile(paramFile);
			for (ParamItem item : itemList) {
				dictCache.put(item.getParamId(), item);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return this;
	}

	/**
	 * Maps parameter id to a definition template; resove copies entries rather than setting values
	 * on them.
	 */
	private Map<Short, ParamItem> dictCache = new HashMap<Short, ParamItem>();

	private DeviceParamManager() {

	}

	/**
	 * Digest of data[offset, offset+len); returns a 32-byte array of zeros if the algorithm cannot
	 * be obtained.
	 */
	private byte[] sha256(byte[] data, int offset, int len) {
		try {
			MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
			messageDigest.update(data, offset, len);
			return messageDigest.digest();
		} catch (Exception e) {
			return new byte[32];
		}
	}

	private List<ParamItem> loadParamFile(String filname) throws IOException {
		List<ParamItem> dictItems = new ArrayList<ParamItem>();
		FileInputStream input = new FileInputStream(filname);
		// Reads the whole file in one call sized by available(); the last 32 bytes must be the
		// SHA-256 of everything before them.
		byte[] buffer = new byte[input.available()];
		input.read(buffer);
		input.close();
		byte[] fileHashCode = new byte[32];
		System.arraycopy(buffer, buffer.length - 32, fileHashCode, 0, fileHashCode.length);
		byte[] hashCode = sha256(buffer, 0, buffer.length - 32);
		// Any mismatch returns the still-empty list, so nothing is cached.
		for (int i = 0; i < hashCode.length; i++) {
			if (hashCode[i] != fileHashCode[i]) {
				return dictItems;
			}
		}
		// The record count is a little-endian int at offset 0, and records follow from offset 4.
		// Each record has a 30-byte little-endian header: an ignored int, a short id, then type,
		// min, max, max string length, name length and description length as ints.
		int dictCount = Common.DataUtils.getIntLittle(buffer, 0);
		int idx = 4;
		for (int i = 0; i < dictCount; i++) {
			// The value is discarded; these four bytes are only skipped.
			Common.DataUtils.getIntLittle(buffer, idx);
			idx += 4;
			short dictId = Common.DataUtils.getShortLittle(buffer, idx);
			idx += 2;
			int dictType = Common.DataUtils.getIntLittle(buffer, idx);
			idx += 4;
			int minValue = Common.DataUtils.getIntLittle(buffer, idx);
			idx += 4;
			int maxValue = Common.DataUtils.getIntLittle(buffer, idx);
			idx += 4;
			int maxStrLen = Common.DataUtils.getIntLittle(buffer, idx);
			idx += 4;
			int dictNameLen = Common.DataUtils.getIntLittle(buffer, idx);
			idx += 4;
			int vdLen = Common.DataUtils.getIntLittle(buffer, idx);
			idx += 4;
			// Name and description bytes follow the header back to back. For example, a name
			// length of 4 and a description length of 10 make a 44-byte record, moving idx from 4
			// to 48 for the first record.
			byte[] dictName = new byte[dictNameLen];
			System.arraycopy(buffer, idx, dictName, 0, dictName.length);
			idx += dictNameLen;
			byte[] vd = new byte[vdLen];
			System.arraycopy(buffer, idx, vd, 0, vd.length);
			idx += vdLen;
			// Each stored byte is 0x33 above the text byte; subtracting restores the UTF-8 bytes
			// before decoding.
			for (int b = 0; b < dictName.length; b++) {
				dictName[b] = (byte) (dictName[b] - 0x33);
			}
			String dictNameStr = new String(dictName, "utf8");
			for (int b = 0; b < vd.length; b++) {
				vd[b] = (byte) (vd[b] - 0x33);
			}
			String vdStr = new String(vd, "utf8");
			Map<String, String> vdMap = getValueDescription(vdStr);
			// valueOf maps the numeric type code read above to a ParamValueTypes constant.
			dictItems
					.add(new ParamItem(dictId, ParamValueTypes.valueOf(dictType), dictNameStr, maxStrLen, minValue, maxValue, vdMap));
		}
		return dictItems;
	}

	/**
	 * Parses a flat list such as {"0":"off","1":"on"} into {0=off, 1=on}: it splits on commas,
	 * removes quotes and braces, then splits on colons. Returns null for null or empty input. An
	 * item without a colon throws inside the loop and is skipped, and a repeated key keeps its
	 * last value.
	 */
	private Map<String, String> getValueDescription(String str) {
		if (StringUtil.isNullOrEmpty(str)) {
			return null;
		}
		Map<String, String> res = new HashMap<String, String>();
		String[] itemList = str.split(",");
		for (String item : itemList) {
			try {
				item = item.replace("\"", "");
				item = item.replace("{", "");
				item = item.replace("}", "");
				String[] kv = item.split(":");
				res.put(kv[0], kv[1]);
			} catch (Exception e) {

			}
		}
		return res;
	}

	ParamItem getParamItem(short paramId) {
		return dictCache.get(paramId);
	}

	/**
	 * The payload starts with a big-endian short entry count. Each entry is then a big-endian
	 * short id, one length byte and that many value bytes; for example, 00 01 | 00 05 02 01 F4 is
	 * one entry with id 5 and two value bytes.
	 */
	List<ParamItem> resove(byte[] data) {
		List<ParamItem> resList = new ArrayList<ParamItem>();
		int dicIdx = 2;
		short dictCount = Common.DataUtils.getShortBig(data, 0);
		for (int i = 0; i < dictCount; i++) {
			try {
				short paramId = Common.DataUtils.getShortBig(data, dicIdx);
				// Masked so the length reads as 0 to 255.
				int paramLen = data[dicIdx + 2] & 0xFF;
				byte[] value = new byte[paramLen];
				System.arraycopy(data, dicIdx + 3, value, 0, value.length);
				// Advanced before the lookup, so entries with unknown ids are skipped but still
				// consumed.
				dicIdx += 3 + paramLen;
				ParamItem item = getParamItem(paramId);
				if (item != null) {
					// Copies the cached definition so that setting the value never changes the
					// shared template.
					item = new ParamItem(item.getParamId(), item.getParamValueType(), item.getParamName(), item.getMaxStrLen(),
							item.getMinValue(), item.getMaxValue(), item.getValueDescription());
					try {
						// Multi-byte numbers are big-endian here, unlike in the little-endian
						// parameter file; in the example above, an INT16S value of 01 F4 becomes
						// 500.
						switch (item.getParamValueType()) {
							case INT8U:
							case INT8S:
								item.setValue(value[0] + "");
								break;
							case INT16U:
							case INT16S:
								item.setValue(Common.DataUtils.getShortBig(value, 0) + "");
								break;
							case INT32U:
							case INT32S:
								item.setValue(Common.DataUtils.getIntBig(value, 0) + "");
								break;
							case FLOAT:
								item.setValue(Common.DataUtils.getFloatBig(value, 0) + "");
								break;
							case DOUBLE:
								item.setValue(Common.DataUtils.getDoubleBig(value, 0) + "");
								break;
							case BCD:
								item.setValue(Common.DataUtils.getHexString(value));
								break;
							case CHAR:
								item.setValue((char) Common.DataUtils.getShortBig(value, 0) + "");
								break;
							case STRING:
								// String values are decoded as GB2312.
								item.setValue(new String(value, "gb2312"));
								break;
							case IP:
								try {
									String ip = "";
									// Each byte is printed unsigned and joined with dots, so C0 A8
									// 01 0A becomes 192.168.1.10.
									for (int j = 0; j < value.length; j++) {
										ip += (value[j] & 0xFF) + ".";
									}
									if (ip.endsWith(".")) {
										ip = ip.substring(0, ip.length() - 1);
									}
									item.setValue(ip);
								} catch (Exception e) {

								}
								break;
						}
						// Added only when decoding did not throw; a type with no case above is
						// added with no value set.
						resList.add(item);
					} catch (Exception e) {

					}
				}
			} catch (Exception e) {

			}
		}
		return resList;
	}
}
