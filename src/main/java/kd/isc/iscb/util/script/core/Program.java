/*
 * Holds a parsed script's top-level statements with its source reader, runs them in order against
 * an Env, and keeps breakpoints that may be set only on lines some statement covers. The
 * constructor gathers those lines once, and attachBreakpoint checks against them. run stops early
 * when the Env reports a return, logs the last line reached with the result or the exception
 * message, and rethrows failures. beforeStatement checks the time limit and passes the line and
 * variables to the debug signal, wrapping any runtime failure as a ScriptError for that line.
 */
package kd.isc.iscb.util.script.core;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import kd.isc.iscb.platform.core.debug.ScriptDebugCache;
import kd.isc.iscb.platform.core.debug.ScriptDebugSignal;

/**
 * 编译后的脚本：语句、源码与断点
 */
public class Program {
	/**
	 * A new random UUID per instance, so two compilations of the same source get distinct ids.
	 */
	private final String id = UUID.randomUUID().toString();
	private final ScriptReader reader;
	private final List<Node> statements;
	/**
	 * Filled only in the constructor and only read afterwards.
	 */
	private final Set<Integer> statementLines = new TreeSet<Integer>();
	/**
	 * Guarded by this object's monitor through the synchronized methods; sorted, so getBreakpoints
	 * lists lines in ascending order.
	 */
	private final Set<Integer> breakpoints = new TreeSet<Integer>();

	Program(ScriptReader reader, List<Node> statements) {
		this.reader = reader;
		this.statements = statements;
		for (Node n : statements) {
			n.collectLines(statementLines);
		}
	}

	public String getId() {
		return id;
	}

	public ScriptReader getScriptReader() {
		return reader;
	}

	/** 在该行设置断点；该行没有语句时返回 false */
	public synchronized boolean attachBreakpoint(int line) {
		if (!statementLines.contains(line)) {
			return false;
		}
		breakpoints.add(line);
		return true;
	}

	public synchronized void detachBreakpoint(int line) {
		breakpoints.remove(line);
	}

	public synchronized boolean hasBreakpoint(int line) {
		return breakpoints.contains(line);
	}

	public synchronized List<Integer> getBreakpoints() {
		// Returns a copy, so callers can iterate while other threads attach or detach breakpoints.
		return new java.util.ArrayList<Integer>(breakpoints);
	}

	/** 执行全部语句：有 return 时返回其值，否则返回最后一个表达式语句的值 */
	public Object run(Env env) {
		int line = 0;
		try {
			for (Node n : statements) {
				line = n.line;
				n.exec(env);
				// Once this is set, the later statements are skipped and env.result already holds
				// the returned value.
				if (env.returned) {
					break;
				}
			}
			ScriptDebugCache.addLog(this, line, env.result);
			return env.result;
		} catch (RuntimeException e) {
			// line was set before exec, so the log points at the statement that failed.
			ScriptDebugCache.addLog(this, line, e.getMessage());
			throw e;
		}
	}

	/** 每条语句执行前：超时、取消与断点 */
	void beforeStatement(Env env, int line) {
		try {
			env.checkTimeout();
			ScriptDebugSignal.beforeStatement(this, line, env.getVars());
		} catch (RuntimeException e) {
			throw new ScriptError(line, e.getMessage(), e);
		}
	}
}
