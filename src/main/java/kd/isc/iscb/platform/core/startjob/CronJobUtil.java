/*
 * A single tenant-level switch, read from the tenant properties on every call with no caching in
 * this class.
 */
package kd.isc.iscb.platform.core.startjob;

import kd.isc.iscb.platform.core.util.ContextUtil;
import kd.isc.iscb.util.dt.D;

/**
 * 定时启动的作业
 */
public class CronJobUtil {
	/** 是否由集成云自己的调度（而非平台的调度）启动定时作业：租户参数 IS_ISC_SCHEDULE_ENABLE */
	public static boolean isIscScheduleEnable() {
		return D.x(ContextUtil.getTenantProperty("IS_ISC_SCHEDULE_ENABLE"));
	}
}
