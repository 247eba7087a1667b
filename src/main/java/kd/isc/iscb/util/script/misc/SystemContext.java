/*
 * Reads a JVM system property: if it is absent or holds any value other than true,
 * case-insensitive, the answer is false.
 */
package kd.isc.iscb.util.script.misc;

/**
 * 运行环境
 */
public class SystemContext {
	/** 是否生产环境：系统参数 isc.proc.env */
	public static boolean isProcEnv() {
		return Boolean.getBoolean("isc.proc.env");
	}
}
