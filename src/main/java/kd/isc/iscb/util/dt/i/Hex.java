/*
 * Turns bytes into lowercase hexadecimal, two characters per byte with the high nibble first.
 */
package kd.isc.iscb.util.dt.i;

/**
 * 字节与十六进制文本（小写）
 */
public class Hex {
	private static final char[] DIGITS = "0123456789abcdef".toCharArray();

	public static String encode(byte[] bytes) {
		char[] chars = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			// Masking drops sign extension: byte -1 yields "ff".
			chars[i * 2] = DIGITS[(bytes[i] >> 4) & 0xf];
			chars[i * 2 + 1] = DIGITS[bytes[i] & 0xf];
		}
		return new String(chars);
	}
}
