/*
 * Value types. valueOf(int) picks by ordinal, so 0 is INT8U and 11 is IP; any other index throws.
 */
package rk.netDevice.sdk.p3;

public enum ParamValueTypes {
	INT8U,
	INT8S,
	INT16U,
	INT16S,
	INT32U,
	INT32S,
	FLOAT,
	DOUBLE,
	BCD,
	CHAR,
	STRING,
	IP;

	public static ParamValueTypes valueOf(int index) {
		return values()[index];
	}
}
