package kd.isc.iscb.util.misc;

import java.nio.charset.StandardCharsets;

/**
 * MurmurHash3（32 位）摘要：编码、编号等稳定的短标识
 */
public class Hash {

	/** 各部分文本的摘要，8 位十六进制 */
	public static String mur32(Object... parts) {
		return String.format("%08x", murmur3(join(parts)));
	}

	/** 文本的摘要，6 位十六进制 */
	public static String mur24(String s) {
		return String.format("%06x", murmur3(s) & 0xffffff);
	}

	/** MurmurHash64A 摘要：附件等的稳定长整型标识 */
	public static long mur64(byte[] data) {
		final long m = 0xc6a4a7935bd1e995L;
		long h = 0x9747b28cL ^ (data.length * m);
		int i = 0;
		for (; i + 8 <= data.length; i += 8) {
			long k = 0;
			for (int b = 7; b >= 0; b--) {
				k = k << 8 | (data[i + b] & 0xff);
			}
			k *= m;
			k ^= k >>> 47;
			k *= m;
			h ^= k;
			h *= m;
		}
		if (i < data.length) {
			for (int b = data.length - 1; b >= i; b--) {
				h ^= (long) (data[b] & 0xff) << ((b - i) * 8);
			}
			h *= m;
		}
		h ^= h >>> 47;
		h *= m;
		h ^= h >>> 47;
		return h;
	}

	private static String join(Object[] parts) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < parts.length; i++) {
			sb.append(i == 0 ? "" : "\u0000").append(parts[i]);
		}
		return sb.toString();
	}

	static int murmur3(String s) {
		byte[] data = s.getBytes(StandardCharsets.UTF_8);
		int h = 0x9747b28c;
		int i = 0;
		for (; i + 4 <= data.length; i += 4) {
			int k = (data[i] & 0xff) | (data[i + 1] & 0xff) << 8 | (data[i + 2] & 0xff) << 16 | (data[i + 3] & 0xff) << 24;
			h ^= mix(k);
			h = Integer.rotateLeft(h, 13) * 5 + 0xe6546b64;
		}
		int k = 0;
		for (int shift = 0; i < data.length; i++, shift += 8) {
			k |= (data[i] & 0xff) << shift;
		}
		h ^= mix(k) ^ data.length;
		h = (h ^ h >>> 16) * 0x85ebca6b;
		h = (h ^ h >>> 13) * 0xc2b2ae35;
		return h ^ h >>> 16;
	}

	private static int mix(int k) {
		return Integer.rotateLeft(k * 0xcc9e2d51, 15) * 0x1b873593;
	}
}
