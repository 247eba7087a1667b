// Stand-in for the host platform's settings (kd.bos): a setting is a system property, else the
// environment variable of that name.
package kd.bos.util;

public class SystemProperties {
	public static String getWithEnv(String key) {
		String value = System.getProperty(key);
		return value != null ? value : System.getenv(key);
	}
}
