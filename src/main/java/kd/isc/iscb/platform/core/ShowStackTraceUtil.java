package kd.isc.iscb.platform.core;

import kd.isc.iscb.util.misc.StringUtil;

/**
 * 给用户看的错误详情：异常堆栈；管理员禁止查看堆栈（系统属性 exception_showstacktrace=false）时只给各层原因的消息
 */
public class ShowStackTraceUtil {

	public static boolean isShowStackTrace() {
		String s = System.getProperty("exception_showstacktrace");
		return s == null || !"false".equalsIgnoreCase(s.trim());
	}

	public static String getErrorMsg(Throwable e) {
		if (!isShowStackTrace()) {
			return StringUtil.getCascadeMessage(e);
		}
		return StringUtil.toString(e);
	}
}
