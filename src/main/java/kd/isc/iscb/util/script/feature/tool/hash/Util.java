/*
 * Digests text with the chosen algorithm and returns lowercase hex, or null for null text.
 */
package kd.isc.iscb.util.script.feature.tool.hash;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.encoding.Hash;

/**
 * 文本摘要：UTF-8 文本按算法摘要，结果为小写十六进制文本
 */
public class Util {

	public static Object hash(String text, Hash hash) {
		if (text == null) {
			return null;
		}
		try {
			// Uses UTF-8 bytes, so the digest does not depend on the platform's default charset.
			byte[] digest = MessageDigest.getInstance(hash.getAlgorithm()).digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder(digest.length * 2);
			for (byte b : digest) {
				// Takes the high, then the low nibble of each byte; masking drops sign extension,
				// so byte -1 gives ff, and SHA256 yields 64 characters.
				sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw D.e(e);
		}
	}
}
