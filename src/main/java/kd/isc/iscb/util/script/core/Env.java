/*
 * Per-run state of one script. It holds the variables and a javax.script context whose engine
 * bindings share the same map. It also holds the globals, the return flag and result, and a
 * deadline fixed when the Env is built.
 */
package kd.isc.iscb.util.script.core;

import java.util.Map;

import javax.script.ScriptContext;
import javax.script.SimpleBindings;
import javax.script.SimpleScriptContext;

import kd.isc.iscb.util.except.IscBizException;

/**
 * 一次脚本执行的环境：变量、上下文、返回值、超时
 */
public class Env {
	final Program program;
	final Map<String, Object> vars;
	final ScriptContext context = new SimpleScriptContext();
	final Map<String, Object> globals;
	private final long deadline;
	boolean returned;
	Object result;

	public Env(Program program, Map<String, Object> vars, Map<String, Object> globals, int timeout) {
		this.program = program;
		this.vars = vars;
		this.globals = globals;
		// A timeout of 0 or less never expires; a timeout of 5000 sets the deadline 5 s after
		// construction.
		this.deadline = timeout > 0 ? System.currentTimeMillis() + timeout : Long.MAX_VALUE;
		context.setBindings(new SimpleBindings(vars), ScriptContext.ENGINE_SCOPE);
	}

	public Map<String, Object> getVars() {
		return vars;
	}

	public ScriptContext getContext() {
		return context;
	}

	Object lookup(String name, int line) {
		Object value;
		// containsKey lets a variable holding null hide a global of the same name. A SysVariable
		// is evaluated again on every lookup.
		if (vars.containsKey(name)) {
			value = vars.get(name);
		} else if (globals.containsKey(name)) {
			value = globals.get(name);
		} else {
			throw new ScriptError(line, "未定义的变量 " + name, null);
		}
		return value instanceof SysVariable ? ((SysVariable) value).eval(context) : value;
	}

	void checkTimeout() {
		if (System.currentTimeMillis() > deadline) {
			throw new IscBizException("脚本执行超时");
		}
	}
}
