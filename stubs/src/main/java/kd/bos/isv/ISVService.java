// Stand-in for the host platform's ISV service (kd.bos): the developer (ISV) of this installation,
// the setting isc.isv (default kingdee).
package kd.bos.isv;

public class ISVService {
	public static ISVInfo getISVInfo() {
		return new ISVInfo(System.getProperty("isc.isv", "kingdee"));
	}
}
