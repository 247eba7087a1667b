/*
 * Pauses a running script at a breakpoint and lets a debugger, working from other threads, resume
 * it, evaluate expressions in its scope, change breakpoints or stop it. The script thread calls
 * beforeStatement before each statement. At an active breakpoint it registers a new signal in
 * ScriptDebugCache and waits. The static resume, setExpr and setBreakpoint methods find that
 * signal by id and change its fields. All shared state is read and written while holding the
 * ScriptDebugCache class monitor, and the waiting thread rechecks at least every 200 ms.
 */
package kd.isc.iscb.platform.core.debug;

import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json2;
import kd.isc.iscb.util.script.Script;
import kd.isc.iscb.util.script.core.Program;

/**
 * 暂停在断点的脚本与调试器之间的信号：继续执行、在暂停处求表达式的值、设置断点、终止
 */
public class ScriptDebugSignal {
	/** 终止脚本的表达式 */
	private static final String SHUT_DOWN = "shut down";

	final Program program;
	final Map<String, Object> info;
	private final Map<String, Object> scope;
	/**
	 * Set by resume under the monitor; once true, the wait loop ends and the script continues.
	 */
	private boolean resumed;
	/**
	 * Handed over by setExpr and consumed by the script thread; expr and exprResult then hold the
	 * last evaluated expression and either its JSON text or the exception message.
	 */
	private String pendingExpr;
	String expr;
	String exprResult;

	private ScriptDebugSignal(Program program, int line, Map<String, Object> scope) {
		this.program = program;
		this.scope = scope;
		// A random id is added to the description so that debugger calls can address this
		// particular pause.
		this.info = ScriptDebugCache.describe(program, line);
		info.put("id", UUID.randomUUID().toString());
	}

	public static void resume(String id) {
		synchronized (ScriptDebugCache.class) {
			// An unknown id, such as one whose pause has already ended, is ignored without error.
			ScriptDebugSignal s = ScriptDebugCache.get(id);
			if (s != null) {
				s.resumed = true;
				ScriptDebugCache.changed();
			}
		}
	}

	/**
	 * A null expression is ignored; a new one replaces any expression the script thread has not
	 * yet picked up.
	 */
	public static void setExpr(String id, String expr) {
		synchronized (ScriptDebugCache.class) {
			ScriptDebugSignal s = ScriptDebugCache.get(id);
			if (s != null && expr != null) {
				s.pendingExpr = expr;
				ScriptDebugCache.changed();
			}
		}
	}

	public static void setBreakpoint(String id, int line, boolean attach) {
		synchronized (ScriptDebugCache.class) {
			ScriptDebugSignal s = ScriptDebugCache.get(id);
			if (s != null) {
				if (attach) {
					// Breakpoints live on the shared Program, so the change also affects later
					// statements of this run, not only the current pause.
					s.program.attachBreakpoint(line);
				} else {
					s.program.detachBreakpoint(line);
				}
				ScriptDebugCache.changed();
			}
		}
	}

	/** 脚本每条语句执行前：用户取消了脚本测试时终止；调试中且该行有断点时暂停，直到继续或终止 */
	public static void beforeStatement(Program program, int line, Map<String, Object> scope) {
		// Cancellation is checked before every statement, even when debugging is off.
		checkCancelled();
		// When debugging is disabled, breakpoints have no effect.
		if (program.hasBreakpoint(line) && ScriptDebugCache.isDebugEnabled()) {
			new ScriptDebugSignal(program, line, scope).await();
		}
	}

	private static void checkCancelled() {
		if (SignalManager.isCancelled(RequestContext.get().getUserId())) {
			throw new IscBizException("脚本测试已被取消");
		}
	}

	private void await() {
		synchronized (ScriptDebugCache.class) {
			// Registered before waiting so the debugger can find it; the finally block unregisters
			// it even when cancellation or shutdown throws.
			ScriptDebugCache.put(this);
			try {
				// The loop also ends when debugging is switched off, so a paused script does not
				// stay blocked.
				while (!resumed && ScriptDebugCache.isDebugEnabled()) {
					checkCancelled();
					if (pendingExpr != null) {
						evalPending();
					} else {
						try {
							// wait releases the monitor so debugger threads can enter; the 200 ms
							// timeout lets cancellation be rechecked.
							ScriptDebugCache.class.wait(200);
						} catch (InterruptedException e) {
							// The interrupt flag is restored before the exception is rethrown.
							Thread.currentThread().interrupt();
							throw D.e(e);
						}
					}
				}
			} finally {
				ScriptDebugCache.remove(this);
			}
		}
	}

	private void evalPending() {
		expr = pendingExpr;
		pendingExpr = null;
		// The expression "shut down" ends the script by throwing on the script thread.
		if (SHUT_DOWN.equals(expr)) {
			throw new IscBizException("脚本已被调试器终止");
		}
		// Logging is suppressed during evaluation, and the previous flag value is restored
		// afterwards.
		boolean ignored = ScriptDebugCache.logsIgnored;
		ScriptDebugCache.logsIgnored = true;
		try {
			exprResult = Json2.toString(Script.compileSimpleScript(expr).eval(scope));
		} catch (RuntimeException e) {
			// An evaluation failure becomes the result text and does not end the pause.
			exprResult = e.getMessage();
		} finally {
			ScriptDebugCache.logsIgnored = ignored;
		}
		ScriptDebugCache.changed();
	}
}
