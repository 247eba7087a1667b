/*
 * Caches WebAPI login sessions per connection configuration, keyed by its primary key.
 * getLoginInfo returns the cached session until it expires; otherwise it runs the login script
 * through eval, which stores the result. evalRefresh runs a refresh or test script with $session
 * and a Relogin function, and replaces the cache entry when the script returns a Map. remove drops
 * an entry so that the next call logs in again.
 */
package kd.isc.iscb.platform.core.connector.webapi;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.script.ScriptContext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.platform.core.IscScript;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.script.Script;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * WebAPI 连接的会话：连接类型的登录脚本以连接配置的参数（this）登录，得到的会话按连接缓存，
 * 到其 $refreshTime（毫秒）为止，没有时 15 分钟；刷新脚本与测试脚本以会话（$session）执行，Relogin() 重新登录
 */
public class SessionCache {
	private static final long DEFAULT_LIFE = 15 * 60 * 1000L;
	/**
	 * Each value is a two-element array: the session and its expiry in epoch milliseconds.
	 */
	private static final Map<Object, Object[]> SESSIONS = new ConcurrentHashMap<Object, Object[]>();

	/** 执行登录脚本，缓存并返回会话 */
	public static Object eval(DynamicObject cfg, Script login, Map<String, Object> extensions) {
		Object session = login.eval(context(cfg, extensions));
		put(cfg, session);
		return session;
	}

	/** 以会话执行刷新（或测试）脚本；返回 Map 时作为新的会话缓存 */
	public static Object evalRefresh(final DynamicObject cfg, Script script, Object session, final Map<String, Object> extensions) {
		Map<String, Object> ctx = context(cfg, extensions);
		ctx.put("$session", session);
		// Each call to Relogin looks up the connection type's login script by database_type, then
		// logs in and caches the new session the same way eval does.
		ctx.put("Relogin", new NativeFunction() {
			@Override
			public String name() {
				return "Relogin";
			}

			@Override
			public Object call(ScriptContext context, Object[] args) {
				return eval(cfg, IscScript.compile(loginScript(cfg)), extensions);
			}
		});
		Object result = script.eval(ctx);
		// Non-Map results, such as true or false from a test script, leave the cached session
		// unchanged.
		if (result instanceof Map) {
			put(cfg, result);
		}
		return result;
	}

	/** 连接的会话：缓存中未过期的，否则重新登录 */
	public static Object getLoginInfo(DynamicObject cfg, String loginScript, Map<String, Object> extensions) {
		Object[] cached = SESSIONS.get(cfg.getPkValue());
		// An entry is used only while its expiry is still in the future. An expiry equal to the
		// current time counts as expired.
		if (cached != null && (Long) cached[1] > System.currentTimeMillis()) {
			return cached[0];
		}
		return eval(cfg, IscScript.compile(loginScript), extensions);
	}

	/** 连接配置修改了：其会话作废，下次重新登录 */
	public static void remove(DynamicObject cfg) {
		if (cfg.getPkValue() != null) {
			SESSIONS.remove(cfg.getPkValue());
		}
	}

	/** 连接配置的参数：通用连接类型的参数（attr_e1），以及服务器、端口、协议 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> getParams(DynamicObject cfg) {
		Map<String, Object> params = new HashMap<String, Object>();
		if (D.s(cfg.get("attr_e1")) != null) {
			// Parameters from the attr_e1 JSON come first. The three server fields are taken from
			// the record only when the JSON lacks them or holds null for them.
			params.putAll((Map<String, Object>) Json.toObject(cfg.getString("attr_e1")));
		}
		for (String field : new String[] { "server_ip", "server_port", "http_protocal" }) {
			if (params.get(field) == null) {
				params.put(field, cfg.get(field));
			}
		}
		return params;
	}

	private static Map<String, Object> context(DynamicObject cfg, Map<String, Object> extensions) {
		// Extensions are copied first and 'this' is set afterwards, so an extension named this is
		// hidden by the parameters.
		Map<String, Object> ctx = new HashMap<String, Object>(extensions);
		ctx.put("this", getParams(cfg));
		return ctx;
	}

	private static void put(DynamicObject cfg, Object session) {
		// $refreshTime is taken as an absolute time in milliseconds. If it is missing, zero or
		// negative, or the session is not a Map, the expiry is now plus 15 minutes; for example, a
		// login at 1,000,000 ms expires at 1,900,000 ms.
		long refresh = session instanceof Map ? D.l(((Map<?, ?>) session).get("$refreshTime")) : 0;
		SESSIONS.put(cfg.getPkValue(), new Object[] { session, refresh > 0 ? refresh : System.currentTimeMillis() + DEFAULT_LIFE });
	}

	private static String loginScript(DynamicObject cfg) {
		DynamicObject type = QueryServiceHelper.queryOne("isc_connection_type", "login_script_tag",
				new QFilter[] { new QFilter("number", "=", cfg.getString("database_type")) });
		String script = type == null ? null : D.s(type.get("login_script_tag"));
		// Fails when the connection type is not found or its login script is blank.
		if (script == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("连接类型 %s 没有登录脚本。", "SessionCache_0",
					"isc-iscb-platform-formplugin"), cfg.getString("database_type")));
		}
		return script;
	}
}
