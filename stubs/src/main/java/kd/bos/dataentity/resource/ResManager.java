// Stand-in for the host platform's resource texts (kd.bos): the default text is the text.
package kd.bos.dataentity.resource;

public class ResManager {
	public static String loadKDString(String text, String key, String bundle, Object... args) {
		return text;
	}
}
