/*
 * Escapes text for XML or HTML content and attribute values.
 */
package kd.isc.iscb.util.script.misc;

/**
 * XML/HTML 文本转义
 */
public class Xml {
	public static String escape(String s) {
		// null gives empty text instead of failing.
		if (s == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Quotes are escaped too, so a<b & "c" becomes a&lt;b &amp; &quot;c&quot; and fits
			// inside either kind of attribute quote.
			switch (c) {
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '&':
				sb.append("&amp;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&#39;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
