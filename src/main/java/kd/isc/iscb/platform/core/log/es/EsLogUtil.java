package kd.isc.iscb.platform.core.log.es;

/**
 * 日志的 ES 存储
 */
public class EsLogUtil {
	/** 管理中心（MC）是否启用了 ES 存储：MC 下发的系统参数 mc.log.es.enabled */
	public static boolean isMCEsEnabled() {
		// A missing property, or any value other than "true" in any letter case, gives false.
		return Boolean.parseBoolean(System.getProperty("mc.log.es.enabled"));
	}
}
