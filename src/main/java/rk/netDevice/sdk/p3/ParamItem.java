/*
 * One parameter definition, together with the value read from a device or to be written to it. The
 * package-private constructor leaves value null until setValue is called, as the test does before
 * writing.
 */
package rk.netDevice.sdk.p3;

import java.util.Map;

public class ParamItem {

	private short paramId;
	/**
	 * Chooses how WriteParamItems turns value into bytes.
	 */
	private ParamValueTypes paramValueType;
	private String paramName;
	private int maxStrLen;
	private int minValue;
	private int maxValue;
	/**
	 * Maps a value's text to its description; the test looks up "auto" by the item's value.
	 */
	private Map<String, String> valueDescription;
	/**
	 * The value in text form, parsed by paramValueType when written.
	 */
	private String value;

	ParamItem(short paramId, ParamValueTypes paramValueType, String paramName, int maxStrLen, int minValue, int maxValue,
			Map<String, String> valueDescription) {
		this.paramId = paramId;
		this.paramValueType = paramValueType;
		this.paramName = paramName;
		this.maxStrLen = maxStrLen;
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.valueDescription = valueDescription;
	}

	public short getParamId() {
		return paramId;
	}

	public ParamValueTypes getParamValueType() {
		return paramValueType;
	}

	public String getParamName() {
		return paramName;
	}

	public int getMaxStrLen() {
		return maxStrLen;
	}

	public int getMinValue() {
		return minValue;
	}

	public int getMaxValue() {
		return maxValue;
	}

	public Map<String, String> getValueDescription() {
		return valueDescription;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
