/*
 * A digit test on text.
 */
package kd.isc.iscb.util.script.encoding;

/**
 * 十六进制与数字文本
 */
public class Hex {
	/** 是否非空且全为十进制数字 */
	public static boolean isNumber(String s) {
		if (s == null || s.isEmpty()) {
			return false;
		}
		for (int i = 0; i < s.length(); i++) {
			// Only ASCII 0 to 9 pass, so "-1", "1.5" and " 7" all give false.
			if (s.charAt(i) < '0' || s.charAt(i) > '9') {
				return false;
			}
		}
		return true;
	}
}
