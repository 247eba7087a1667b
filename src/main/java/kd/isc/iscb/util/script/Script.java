/*
 * Compiles script text to a Program once and runs it many times, each run in a fresh Env holding
 * the variable map, the shared GLOBALS table and the timeout. eval copies the given context, so
 * the caller's map is unchanged, while evalIn lets the script write into the caller's map.
 * Functions.init is called before every run.
 */
package kd.isc.iscb.util.script;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.isc.iscb.platform.core.fn.ext.Functions;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.script.core.Env;
import kd.isc.iscb.util.script.core.Identifier;
import kd.isc.iscb.util.script.core.Parser;
import kd.isc.iscb.util.script.core.Program;

/**
 * 集成云脚本：编译后可多次求值。变量先在求值时给出的上下文中查找，再在全局函数集（平台的函数集在首次求值前注册）中查找。
 */
public class Script {
	/**
	 * Shared by every Script instance; define stores each entry either as an Identifier or as a
	 * namespace map of Identifiers.
	 */
	private static final Map<String, Object> GLOBALS = new ConcurrentHashMap<String, Object>();

	private final Program program;
	private final Map<String, Object> defaults;
	private int timeout;

	private Script(Program program, Map<String, Object> defaults) {
		this.program = program;
		this.defaults = defaults;
	}

	/** 全局函数集中加入函数或系统变量，以其名称引用；名称含点号时放在命名空间下，如 String.ParseJson */
	@SuppressWarnings("unchecked")
	public static void define(Identifier fn) {
		String name = fn.name();
		int dot = name.indexOf('.');
		if (dot < 0) {
			GLOBALS.put(name, fn);
		} else {
			// Only the first dot splits the name, so a.b.c goes under namespace a as b.c. An
			// existing non-map entry with the namespace's name is replaced by a new map.
			Object space = GLOBALS.get(name.substring(0, dot));
			if (!(space instanceof Map)) {
				space = new ConcurrentHashMap<String, Object>();
				GLOBALS.put(name.substring(0, dot), space);
			}
			((Map<String, Object>) space).put(name.substring(dot + 1), fn);
		}
	}

	public static Script compile(String script) {
		return compile(script, null);
	}

	/** 编译脚本，ctx 为不带参数求值时的上下文 */
	public static Script compile(String script, Map<String, Object> ctx) {
		// A null script compiles as empty text.
		return new Script(Parser.parseProgram(script == null ? "" : script), ctx);
	}

	/** 编译只含一个表达式的脚本 */
	public static Script compileSimpleScript(String expression) {
		return new Script(Parser.parseExpression(expression), null);
	}

	public static Object parseJson(String json) {
		return Json.toObject(json);
	}

	public Program getProgram() {
		return program;
	}

	/** 执行超时（毫秒），0 为不限 */
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public Object eval() {
		return eval(defaults);
	}

	/** 在给定的变量表上求值：脚本的赋值与 var 声明写入这个表（如流程节点读写流程变量） */
	public Object evalIn(Map<String, Object> vars) {
		Functions.init();
		return program.run(new Env(program, vars, GLOBALS, timeout));
	}

	public Object eval(Map<String, Object> ctx) {
		Functions.init();
		// Because of the copy, var and assignments to names change only the copy, so compile-time
		// defaults keep their top-level entries across runs.
		Map<String, Object> vars = ctx == null ? new HashMap<String, Object>() : new HashMap<String, Object>(ctx);
		return program.run(new Env(program, vars, GLOBALS, timeout));
	}
}
