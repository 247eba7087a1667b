/*
 * Records who may download a temporary file as a JSON entry, keyed by the file's URL, in the
 * isc_download_permission distributed cache region.
 */
package kd.isc.iscb.platform.core.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.isc.iscb.util.misc.Json;

/**
 * 文件的公共方法
 */
public class FileUtil {
	private static final String REGION = "isc_download_permission";

	/** 临时文件的下载地址登记为当前用户经该界面（formId，应用 appId）可下载：下载服务按此检查权限 */
	public static void addDownloadPermission(String formId, String url, String appId) {
		Map<String, Object> permission = new HashMap<String, Object>(4);
		permission.put("formId", formId);
		permission.put("appId", appId);
		// The user comes from the current request, so this must run in the requesting user's
		// thread.
		permission.put("userId", RequestContext.get().getUserId());
		DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(REGION);
		// The URL is the key, so registering the same URL again replaces the earlier permission.
		cache.put(url, Json.toString(permission));
	}
}
