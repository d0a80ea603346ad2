/*
 * Enumerates the kinds of value NodeData can report for a decoded node reading.
 */
package rk.netDevice.sdk.p3;

public enum DataTypes {
	Integer,
	Long,
	Float,
	Double,
	Switch,
	TemHum,
	String,
	LatLng
}
