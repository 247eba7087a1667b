/*
 * Size limits and a low-memory check from Runtime figures; the free-memory threshold is computed
 * once, when the class loads.
 */
package kd.isc.iscb.util.misc.mem;

/**
 * 内存的阈值与检查：可用内存低于阈值时为危急
 */
public class MemoryUtil {
	/** 单个对象的大小阈值（字节） */
	public static final long OBJECT_SIZE_THRESHOLD = 64L * 1024 * 1024;
	/** 危急时单个对象的大小阈值（字节） */
	public static final long CRITICAL_OBJECT_SIZE_THRESHOLD = 16L * 1024 * 1024;
	/** 可用内存的阈值（字节）：最大内存的 10% */
	public static final long FREE_MEMORY_THREHOLD = Runtime.getRuntime().maxMemory() / 10;
	/** 列表的行数阈值 */
	public static final int LIST_SIZE_THRESHOLD = 100000;

	public static boolean isCritical() {
		Runtime rt = Runtime.getRuntime();
		// Headroom is what the heap may still grow by plus what is free now. With max 1000 MB,
		// total 600 MB and free 50 MB it is 450 MB, above the 100 MB threshold.
		return rt.maxMemory() - rt.totalMemory() + rt.freeMemory() < FREE_MEMORY_THREHOLD;
	}
}
