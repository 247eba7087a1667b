/*
 * Marks execution numbers as debug runs. A ThreadLocal flag is set by setDebug, and register
 * records numbers created while the flag is on, with their time, in a shared map. isDebug(number)
 * accepts an entry for one hour. unsetDebug removes the flag so a reused thread does not carry it
 * on.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.util.Map;

import kd.isc.iscb.util.data.ReadLockFreeMap;

/**
 * 数据集成的调试：带 #DEBUG 参数启动时，当前线程生成的执行编号记为调试执行（一小时内有效，重试也是调试执行）；
 * 调试执行运行时，方案的脚本在第一条语句处设断点（调试器打开时暂停）
 */
public class DataCopyDebugger {
	private static final long TTL = 3600 * 1000L;
	private static final ThreadLocal<Boolean> DEBUG = new ThreadLocal<Boolean>();
	private static final Map<String, Long> NUMBERS = new ReadLockFreeMap<String, Long>();

	public static void setDebug(boolean debug) {
		DEBUG.set(debug);
	}

	public static void unsetDebug() {
		DEBUG.remove();
	}

	/** 当前线程是否在调试启动 */
	public static boolean isDebug() {
		// An unset flag and false both read as false.
		return Boolean.TRUE.equals(DEBUG.get());
	}

	/** 该编号的执行是否为调试执行 */
	public static boolean isDebug(String number) {
		Long time = number == null ? null : NUMBERS.get(number);
		return time != null && System.currentTimeMillis() - time < TTL;
	}

	/** 当前线程在调试启动时，把执行编号记为调试执行 */
	public static void register(String number) {
		if (isDebug() && number != null) {
			long now = System.currentTimeMillis();
			// Each register sweeps out expired entries, so the map only holds numbers from the
			// last hour.
			for (Map.Entry<String, Long> e : NUMBERS.entrySet()) {
				if (now - e.getValue() >= TTL) {
					NUMBERS.remove(e.getKey());
				}
			}
			NUMBERS.put(number, now);
		}
	}
}
