/*
 * Maps each digest choice to the algorithm name that MessageDigest.getInstance accepts.
 */
package kd.isc.iscb.util.script.encoding;

/**
 * 摘要算法
 */
public enum Hash {
	MD5("MD5"), SHA("SHA-1"), SHA256("SHA-256");

	private final String algorithm;

	Hash(String algorithm) {
		this.algorithm = algorithm;
	}

	/** JDK 中的算法名 */
	public String getAlgorithm() {
		return algorithm;
	}
}
