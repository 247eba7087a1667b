/*
 * Static state shared by the script debugger, which one user holds at a time. enableDebug records
 * the current user and pushes expiry 60 s ahead, and reads through getDebugUserId drop the user
 * once that time passes. Paused breakpoints, keyed by their info id, and up to 200 newest logs
 * carry change timestamps, so pollers get data only when it changed since their last poll. All
 * methods synchronize on the class. disableDebug and changed call notifyAll on that monitor to
 * wake waiting threads.
 */
package kd.isc.iscb.platform.core.debug;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json2;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.core.Program;

/**
 * 脚本调试的状态：调试用户（调试器轮询时续期）、暂停在断点的脚本、调试日志
 */
public class ScriptDebugCache {
	/** 调试器多久不轮询即视为关闭 */
	private static final long TTL = 60000;
	private static final int MAX_LOGS = 200;

	private static String debugUserId;
	private static String debugUserName;
	private static long expireTime;
	/**
	 * Package-visible flag; when set, addLog records nothing.
	 */
	static boolean logsIgnored;
	private static final Map<String, ScriptDebugSignal> BREAKPOINTS = new LinkedHashMap<String, ScriptDebugSignal>();
	private static long breakpointsChanged = System.currentTimeMillis();
	private static final LinkedList<Map<String, Object>> LOGS = new LinkedList<Map<String, Object>>();
	private static long logsChanged = System.currentTimeMillis();

	public static synchronized String getDebugUserId() {
		// Expiry is checked lazily, so the user is dropped only when this is next read after the
		// deadline.
		if (debugUserId != null && System.currentTimeMillis() > expireTime) {
			disableDebug();
		}
		return debugUserId;
	}

	public static synchronized String getDebugUser() {
		// Going through getDebugUserId first makes an expired session report no name.
		return getDebugUserId() == null ? null : debugUserName;
	}

	public static synchronized boolean isDebugEnabled() {
		return getDebugUserId() != null;
	}

	/** 当前用户开始（或继续）调试 */
	public static synchronized void enableDebug() {
		RequestContext ctx = RequestContext.get();
		debugUserId = ctx.getUserId();
		debugUserName = ctx.getUserName();
		// Each call from a polling debugger moves the deadline 60 s ahead.
		expireTime = System.currentTimeMillis() + TTL;
	}

	public static synchronized void disableDebug() {
		debugUserId = null;
		debugUserName = null;
		// Only the logs are cleared. Paused breakpoints stay in BREAKPOINTS.
		LOGS.clear();
		logsChanged = System.currentTimeMillis();
		ScriptDebugCache.class.notifyAll();
	}

	public static synchronized void setLogsIgnored(boolean ignored) {
		logsIgnored = ignored;
	}

	public static synchronized void clearLogs() {
		LOGS.clear();
		logsChanged = System.currentTimeMillis();
	}

	/** 调试时记下脚本执行的结果 */
	public static synchronized void addLog(Program program, int line, Object data) {
		if (logsIgnored || !isDebugEnabled()) {
			return;
		}
		Map<String, Object> log = describe(program, line);
		// Strings are stored as they are; other data is stored as JSON text from Json2.
		log.put("data", data instanceof String ? data : Json2.toString(data));
		// Newest entries go first. When the 201st arrives, the oldest entry at the tail is
		// dropped.
		LOGS.addFirst(log);
		if (LOGS.size() > MAX_LOGS) {
			LOGS.removeLast();
		}
		logsChanged = System.currentTimeMillis();
	}

	static Map<String, Object> describe(Program program, int line) {
		Map<String, Object> map = new HashMap<String, Object>();
		String script = program.getScriptReader().getSource();
		map.put("time", new Timestamp(System.currentTimeMillis()));
		map.put("thread", Thread.currentThread().getName());
		// Runs of whitespace collapse to one space, and the text is passed to StringUtil.trim with
		// 50 for the short form.
		map.put("script_short", StringUtil.trim(script.replaceAll("\\s+", " "), 50));
		map.put("script_long", script);
		map.put("line", line);
		map.put("program", program.getId());
		return map;
	}

	/** 自 since 以来日志有变化时返回全部日志，否则返回 null */
	public static synchronized Collection<Map<String, Object>> getDebugLogs(long since) {
		// The >= also reports a change made in the same millisecond as since. A copy is returned
		// so callers iterate outside the lock.
		return logsChanged >= since ? new ArrayList<Map<String, Object>>(LOGS) : null;
	}

	/** 自 since 以来断点有变化时返回全部暂停的断点，否则返回 null */
	public static synchronized Collection<Map<String, Object>> getBreakpoints(long since) {
		if (breakpointsChanged < since) {
			return null;
		}
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(BREAKPOINTS.size());
		for (ScriptDebugSignal s : BREAKPOINTS.values()) {
			list.add(s.info);
		}
		return list;
	}

	public static synchronized String getExprResult(String id, String expr) {
		ScriptDebugSignal s = BREAKPOINTS.get(id);
		// The stored result is returned only for the expression the signal currently holds.
		return s != null && expr.equals(s.expr) ? s.exprResult : null;
	}

	/** 断点所在脚本：已设断点的行（breakpoints）与源码各行（lines） */
	public static synchronized Map<String, Object> getBreakpointInfo(String id) {
		ScriptDebugSignal s = BREAKPOINTS.get(id);
		if (s == null) {
			return null;
		}
		Map<String, Object> info = new HashMap<String, Object>();
		info.put("breakpoints", s.program.getBreakpoints());
		info.put("lines", s.program.getScriptReader().getLines());
		return info;
	}

	static synchronized void put(ScriptDebugSignal s) {
		// Signals are keyed by the id in their info map, so a signal with the same id replaces the
		// earlier one.
		BREAKPOINTS.put(D.s(s.info.get("id")), s);
		changed();
	}

	static synchronized void remove(ScriptDebugSignal s) {
		BREAKPOINTS.remove(D.s(s.info.get("id")));
		changed();
	}

	static synchronized ScriptDebugSignal get(String id) {
		return BREAKPOINTS.get(id);
	}

	static synchronized void changed() {
		breakpointsChanged = System.currentTimeMillis();
		// Wakes threads waiting on the class monitor so they see the new breakpoint state.
		ScriptDebugCache.class.notifyAll();
	}
}
