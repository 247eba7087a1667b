/*
 * Turns an execution interval in minutes and a time-of-day offset into a Quartz cron expression,
 * and checks cron text by parsing it with Quartz's CronExpression. getTimeSpan gives the offset of
 * a start timestamp as seconds since local midnight. buildCron converts any TimeSpan back to
 * seconds through getSeconds and splits that into second, minute and hour fields. Bad input is
 * reported as IscBizException with a localized message.
 */
package kd.isc.iscb.platform.core.dc;

import java.text.ParseException;
import java.util.Calendar;

import org.quartz.CronExpression;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.feature.tool.date.TimeSpan;

/**
 * 启动方案的调度计划：执行频率（分钟数）按生效时间对齐为 cron 表达式；cron 表达式的校验
 */
public class DataCopyTaskUtil {
	private static final int HOUR = 60;
	private static final int DAY = 24 * HOUR;

	/**
	 * 执行频率（分钟数）的 cron 表达式，从生效时间在一天中的时刻（offset，秒）起每隔该频率执行一次。
	 * 一小时以内的频率每小时对齐到该时刻的分钟，一天以内的按小时，一天的每天在该时刻执行
	 */
	public static String buildCron(String interval, TimeSpan offset) {
		int minutes;
		try {
			minutes = Integer.parseInt(interval.trim());
		} catch (NumberFormatException e) {
			throw new IscBizException(String.format(ResManager.loadKDString("执行频率“%s”不是分钟数。", "DataCopyTaskUtil_0",
					"isc-iscb-platform-formplugin"), interval), e);
		}
		// Accepted intervals either divide an hour (1, 2, 3, 4, 5, 6, 10, 12, 15, 20, 30, 60) or
		// are whole hours that divide a day (120, 180, 240, 360, 480, 720, 1440). For example, 90
		// fails because 90 % 60 != 0, and 300 fails because 1440 % 300 != 0.
		if (minutes <= 0 || minutes > DAY || (minutes > HOUR && (minutes % HOUR != 0 || DAY % minutes != 0))
				|| (minutes <= HOUR && HOUR % minutes != 0)) {
			throw new IscBizException(String.format(ResManager.loadKDString("不支持的执行频率：%s分钟。", "DataCopyTaskUtil_1",
					"isc-iscb-platform-formplugin"), interval));
		}
		// A null offset aligns the schedule to midnight.
		long seconds = offset == null ? 0 : getSeconds(offset);
		int second = (int) (seconds % 60);
		int minute = (int) (seconds / 60 % 60);
		// The % 24 wraps an offset of a day or more back into 0–23.
		int hour = (int) (seconds / 3600 % 24);
		// Example: offset 09:25:10 with interval 15 gives "10 10/15 * * * ?", since 25 % 15 = 10.
		// Interval 60 takes the next branch with hours = 1. Interval 180 at 10:30:00 gives "0 30
		// 1/3 * * ?", since 10 % 3 = 1.
		if (minutes < HOUR) {
			return second + " " + (minute % minutes) + "/" + minutes + " * * * ?";
		} else if (minutes < DAY) {
			int hours = minutes / HOUR;
			return second + " " + minute + " " + (hour % hours) + "/" + hours + " * * ?";
		}
		return second + " " + minute + " " + hour + " * * ?";
	}

	/** 生效时间在一天中的时刻：零点起的秒数 */
	public static TimeSpan getTimeSpan(long start) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(start);
		// HOUR_OF_DAY is 0–23 in the default time zone, so the result lies in 0..86399.
		long seconds = c.get(Calendar.HOUR_OF_DAY) * 3600L + c.get(Calendar.MINUTE) * 60L + c.get(Calendar.SECOND);
		return new TimeSpan(seconds, Calendar.SECOND, "秒");
	}

	/** 校验 cron 表达式，不正确时报错 */
	public static void checkCron(String cron) {
		if (StringUtil.isEmpty(cron)) {
			throw new IscBizException(ResManager.loadKDString("调度计划（cron 表达式）不允许为空！", "DataCopyTaskUtil_2",
					"isc-iscb-platform-formplugin"));
		}
		try {
			new CronExpression(cron);
		} catch (ParseException e) {
			throw new IscBizException(String.format(ResManager.loadKDString("调度计划（cron 表达式）%1$s 不正确：%2$s",
					"DataCopyTaskUtil_3", "isc-iscb-platform-formplugin"), cron, e.getMessage()), e);
		}
	}

	private static long getSeconds(TimeSpan span) {
		// Milliseconds are truncated to whole seconds. Any field other than millisecond, minute or
		// hour, including SECOND, returns the amount unchanged as seconds.
		switch (span.getField()) {
		case Calendar.MILLISECOND:
			return span.getAmount() / 1000;
		case Calendar.MINUTE:
			return span.getAmount() * 60;
		case Calendar.HOUR_OF_DAY:
			return span.getAmount() * 3600;
		default:
			return span.getAmount();
		}
	}
}
