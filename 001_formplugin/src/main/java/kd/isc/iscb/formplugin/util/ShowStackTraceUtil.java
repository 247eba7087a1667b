/*
 * Delegates both calls unchanged to the core class of the same name, so the form and core layers
 * behave alike.
 */
package kd.isc.iscb.formplugin.util;

/**
 * 给用户看的错误详情，同 kd.isc.iscb.platform.core.ShowStackTraceUtil
 */
public class ShowStackTraceUtil {

	public static boolean isShowStackTrace() {
		return kd.isc.iscb.platform.core.ShowStackTraceUtil.isShowStackTrace();
	}

	public static String getErrorMsg(Throwable e) {
		return kd.isc.iscb.platform.core.ShowStackTraceUtil.getErrorMsg(e);
	}
}
