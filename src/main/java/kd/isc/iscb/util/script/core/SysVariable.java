/*
 * An identifier whose value is computed from the script context on each evaluation.
 */
package kd.isc.iscb.util.script.core;

import javax.script.ScriptContext;

/**
 * 系统变量：脚本每次引用时求值，如 NOW、TODAY
 */
public interface SysVariable extends Identifier {
	Object eval(ScriptContext ctx);
}
