// Stand-in for the host platform's cache factory (kd.bos): caches are maps in this process; temporary
// files are kept on disk (TempFileCache).
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheFactory {
	private static final CacheFactory COMMON = new CacheFactory();
	private final Map<String, DistributeSessionlessCache> caches = new ConcurrentHashMap<>();
	private final TempFileCache tempFiles = new TempFileCache();

	public static CacheFactory getCommonCacheFactory() {
		return COMMON;
	}

	public TempFileCache getTempFileCache() {
		return tempFiles;
	}

	public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
		return caches.computeIfAbsent(region, r -> new DistributeSessionlessCache());
	}
}
