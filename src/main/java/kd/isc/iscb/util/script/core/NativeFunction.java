/*
 * Receives the run's ScriptContext, whose engine bindings are the script's variables.
 */
package kd.isc.iscb.util.script.core;

import javax.script.ScriptContext;

/**
 * 脚本可调用的函数：f(a, b) 以求值后的实参调用
 */
public interface NativeFunction extends Identifier {
	Object call(ScriptContext ctx, Object[] args);
}
