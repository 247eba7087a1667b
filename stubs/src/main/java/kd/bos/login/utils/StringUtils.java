// Stand-in for the host platform's string helpers of its login module (kd.bos.login.utils).
package kd.bos.login.utils;

public class StringUtils {
	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}
}
