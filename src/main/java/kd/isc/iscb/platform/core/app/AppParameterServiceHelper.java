package kd.isc.iscb.platform.core.app;

import java.util.Map;

import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 集成云应用（iscb）的参数：读取、保存，并缓存
 */
public class AppParameterServiceHelper {
	private static volatile Map<String, Object> cache;

	public static AppParam getAppParam() {
		AppParam param = new AppParam();
		param.setAppId("iscb");
		return param;
	}

	public static Map<String, Object> getAllParameters() {
		return SystemParamServiceHelper.loadAppParameterFromCache(getAppParam());
	}

	/** 保存参数，清除缓存 */
	public static void putAppParameters(Map<String, Object> params) {
		SystemParamServiceHelper.saveAppParameter(getAppParam(), params);
		cache = null;
	}

	public static Object getParameterFromCache(String key) {
		Map<String, Object> params = cache;
		if (params == null) {
			params = getAllParameters();
			cache = params;
		}
		return params.get(key);
	}
}
