/*
 * Decodes one node reading from a byte record into typed fields, a text form and a boxed value.
 * The record holds a big-endian node id at 0, a length byte at 2, a flag byte at 3, a type code at
 * 4 and the value from 5. An optional 4-byte timestamp and 9-byte location may sit at the very
 * end. The constructor fills only the fields that suit the type code and leaves the others null.
 * It swallows any parse error, so a short record yields a partly filled object.
 */
package rk.netDevice.sdk.p3;

public class NodeData {

	/**
	 * 节点ID
	 */
	public Short getNodeId() {
		return nodeId;
	}

	/**
	 * 记录时间
	 */
	public Integer getRecordTime() {
		// Taken from the record when it carries one; otherwise it is the local clock in seconds at
		// decode time.
		return recordTime;
	}

	/**
	 * 数据类型
	 */
	public DataTypes getDataType() {
		return dataType;
	}

	/**
	 * 模拟量1 温度
	 */
	public Float getAnalog1() {
		return analog1;
	}

	/**
	 * 模拟量2 湿度
	 */
	public Float getAnalog2() {
		return analog2;
	}

	/**
	 * 计数量 开关量 开关状态 累计值
	 */
	public Long getIntData() {
		return longData;
	}

	/**
	 * 单精度浮点
	 */
	public Float getFloatData() {
		return floatData;
	}

	/**
	 * 双精度浮点
	 */
	public Double getDoubleData() {
		return doubleData;
	}

	/**
	 * 开关
	 */
	public Integer getSwitchData() {
		return switchData;
	}

	/**
	 * 字符串
	 */
	public String getStringData() {
		return stringData;
	}

	/**
	 * 坐标类型
	 */
	public byte getCoordinateType() {
		// Zero when the record has no location.
		return coordinateType;
	}

	/**
	 * 位置
	 */
	public Float getLng() {
		return lng;
	}

	/**
	 * 位置
	 */
	public Float getLat() {
		return lat;
	}

	/**
	 * 原始数据
	 */
	public String getData() {
		return dataStr;
	}

	/**
	 * 原始数据
	 */
	public Object getDataObject() {
		// The boxed type depends on the type code: Integer for codes 0, 1 and 8, Long for 2 to 5,
		// Float for 6 and Double for 7. Codes 9 and 11 give a comma-joined String, code 10 the
		// decoded text, and other codes null.
		return dataObject;
	}

	private Short nodeId;
	private Integer recordTime;
	private DataTypes dataType;
	private Float analog1;
	private Float analog2;
	private Integer intData;
	private Object dataObject;
	private Long longData;
	private Float floatData;
	private Double doubleData;
	private Integer switchData;
	private String stringData;
	private byte coordinateType;
	private Float lng;
	private Float lat;
	private String dataStr;

	protected NodeData(byte[] data) {
		try {
			nodeId = Common.DataUtils.getShortBig(data, 0);
			int dataLen = data[2] & 0xFF;
			byte dataTypeH = data[3];
			// Bit 8 of the flag byte, as numbered by getBit, marks a trailing timestamp, and bit 7
			// marks a trailing location.
			boolean hasTime = Common.DataUtils.getBit(dataTypeH, 8);
			boolean hasLocation = Common.DataUtils.getBit(dataTypeH, 7);
			// Counts the tail bytes that are not part of the value: 4 for the timestamp and 9 for
			// the location.
			int extendLen = 0;
			if (hasTime)
				extendLen += 4;
			if (hasLocation)
				extendLen += 9;
			if (hasTime) {
				byte[] time = new byte[4];
				// When both are present, the timestamp comes before the location, so it starts 13
				// bytes from the end.
				if (hasLocation) {
					System.arraycopy(data, data.length - 13, time, 0, 4);
				} else {
					System.arraycopy(data, data.length - 4, time, 0, 4);
				}
				recordTime = Common.DataUtils.getIntBig(time, 0);
			} else {
				recordTime = (int) (System.currentTimeMillis() / 1000);
			}
			if (hasLocation) {
				byte[] buffer = new byte[9];
				// Location layout: a longitude float, a latitude float, then one coordinate-type
				// byte.
				System.arraycopy(data, data.length - 9, buffer, 0, 9);
				coordinateType = buffer[8];
				lng = Common.DataUtils.getFloatBig(buffer, 0);
				lat = Common.DataUtils.getFloatBig(buffer, 4);
			}
			byte type = data[4];
			switch (type) {
				case 0:
					// Code 0 sign-extends the byte and code 1 masks it, so a byte of FF reads as
					// -1 and 255 respectively.
					intData = (int) data[5];
					dataObject = intData;
					longData = (long) data[5];
					dataType = DataTypes.Long;
					dataStr = longData.toString();
					break;
				case 1:
					intData = data[5] & 0xFF;
					dataObject = intData;
					longData = data[5] & 0xFFL;
					dataType = DataTypes.Long;
					dataStr = longData.toString();
					break;
				case 2:
					intData = (int) Common.DataUtils.getShortBig(data, 5);
					longData = (long) Common.DataUtils.getShortBig(data, 5);
					dataType = DataTypes.Long;
					dataObject = longData;
					dataStr = longData.toString();
					break;
				case 3:
					// Codes 2/3 and 4/5 likewise read a short or an int as signed or unsigned. An
					// unsigned int fits only in longData, so intData stays null for code 5.
					intData = Common.DataUtils.getShortBigU(data, 5);
					longData = (long) Common.DataUtils.getShortBigU(data, 5);
					dataType = DataTypes.Long;
					dataObject = longData;
					dataStr = longData.toString();
					break;
				case 4:
					intData = Common.DataUtils.getIntBig(data, 5);
					longData = (long) Common.DataUtils.getIntBig(data, 5);
					dataType = DataTypes.Long;
					dataObject = longData;
					dataStr = longData.toString();
					break;
				case 5:
					longData = Common.DataUtils.getIntBigU(data, 5);
					dataObject = longData;
					dataType = DataTypes.Long;
					dataStr = longData.toString();
					break;
				case 6:
					floatData = Common.DataUtils.getFloatBig(data, 5);
					dataObject = floatData;
					dataType = DataTypes.Float;
					dataStr = floatData.toString();
					break;
				case 7:
					doubleData = Common.DataUtils.getDoubleBig(data, 5);
					dataObject = doubleData;
					dataType = DataTypes.Double;
					dataStr = doubleData.toString();
					break;
				case 8:
					switchData = (int) data[5];
					dataObject = switchData;
					intData = switchData;
					longData = (long) switchData;
					dataType = DataTypes.Switch;
					dataStr = switchData.toString();
					break;
				case 9:
					// Two signed big-endian shorts are stored unscaled as floats; for example, 00
					// FA gives 250.0.
					analog1 = (float) Common.DataUtils.getShortBig(data, 5);
					analog2 = (float) Common.DataUtils.getShortBig(data, 7);
					dataType = DataTypes.TemHum;
					dataStr = analog1 + "," + analog2;
					dataObject = dataStr;
					break;
				case 10:
					// The text length is dataLen minus the tail, minus 2 more bytes; dataLen 12
					// with a timestamp leaves 6 bytes from offset 5. If nothing is left,
					// stringData stays null.
					if (dataLen - extendLen - 2 > 0) {
						byte[] buffer = new byte[dataLen - extendLen - 2];
						System.arraycopy(data, 5, buffer, 0, buffer.length);
						try {
							stringData = new String(buffer, "GB2312");
						} catch (Exception e) {

						}
					}
					dataType = DataTypes.String;
					dataStr = stringData;
					dataObject = stringData;
					break;
				case 11:
					if (dataLen - extendLen - 2 > 0) {
						byte[] buffer = new byte[dataLen - extendLen - 2];
						System.arraycopy(data, 5, buffer, 0, buffer.length);
						// Here the location is the value itself, and it overwrites any location
						// read from the tail.
						coordinateType = buffer[8];
						lng = Common.DataUtils.getFloatBig(buffer, 0);
						lat = Common.DataUtils.getFloatBig(buffer, 4);
					}
					dataType = DataTypes.LatLng;
					dataStr = lng + "," + lat;
					dataObject = dataStr;
					break;
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Builds a JSON-like string; null fields print as null, and the location appears as one quoted
	 * lng,lat string.
	 */
	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder();
		buffer.append("{\"nodeId\":");
		buffer.append(nodeId);
		buffer.append(",\"dataType\":\"");
		buffer.append(dataType);
		buffer.append("\",\"data\":\"");
		buffer.append(dataStr);
		buffer.append("\",\"recordTime\":");
		buffer.append(recordTime);
		buffer.append(",\"location\":\"");
		buffer.append(lng);
		buffer.append(",");
		buffer.append(lat);
		buffer.append("\",\"coordinateType\":");
		buffer.append(coordinateType);
		buffer.append("}");
		return buffer.toString();
	}
}
