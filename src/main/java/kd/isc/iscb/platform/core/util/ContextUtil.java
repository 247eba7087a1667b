/*
 * Helpers over the current thread's RequestContext: tenant-scoped system properties, a check that
 * an account and tenant match the current request, and a switch of the thread's context to a proxy
 * user.
 */
package kd.isc.iscb.platform.core.util;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.isc.iscb.platform.core.connector.self.ProxyUserUtil;

/**
 * 请求上下文的公共方法
 */
public class ContextUtil {
	/** 租户的系统参数：先取 租户_名称，没有时取 名称 */
	public static String getTenantProperty(String name) {
		// For tenant t1 and name timeout, the property t1_timeout is read first and the plain
		// timeout property is the fallback; with both missing the result is null.
		return System.getProperty(RequestContext.get().getTenantId() + '_' + name, System.getProperty(name));
	}

	/** 账套与租户就是当前请求的 */
	public static boolean isCurrentContext(String account, String tenant) {
		RequestContext ctx = RequestContext.get();
		// Both ids must match; the current context's ids call equals, so null arguments simply
		// give false.
		return ctx.getAccountId().equals(account) && ctx.getTenantId().equals(tenant);
	}

	/** 以代理用户的身份执行：切换当前线程的上下文并返回它；没有代理用户时不切换，返回 null */
	public static RequestContext restoreAndGetContext(RequestContext current, String proxyUserId) {
		// With no proxy user the thread's context is left untouched, and callers use the null
		// result to know there is nothing to restore.
		if (proxyUserId == null) {
			return null;
		}
		RequestContext ctx = ProxyUserUtil.createRequestContext(current, proxyUserId);
		// restoreForMQ installs the new context on the current thread; the caller must later put
		// back the context it passed in as current.
		RequestContextCreator.restoreForMQ(ctx);
		return ctx;
	}
}
