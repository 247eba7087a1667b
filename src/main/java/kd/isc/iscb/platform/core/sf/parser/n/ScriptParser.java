/*
 * Builds behaviours for script nodes and wraps node behaviours in wait-and-retry logic. parse
 * compiles the script once at build time, only to report syntax errors. On each run it compiles
 * again, merges the flow's resources with the scope into a working map, evaluates, and copies back
 * values for names already in scope. waitRetry adds optional premise and on-failure scripts around
 * any behaviour, and both see the same resources-plus-scope view.
 */
package kd.isc.iscb.platform.core.sf.parser.n;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.IscScript;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Activity;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.Flow;
import kd.isc.iscb.util.flow.core.FlowRuntime;
import kd.isc.iscb.util.flow.trace.LineCollector;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.Script;
import kd.isc.iscb.util.script.core.Program;

/**
 * 脚本节点：脚本（script）读写流程变量（循环块内是块的变量），按别名引用流程的依赖资源。脚本在变量的副本上执行，成功后已有变量的新值写回，
 * 脚本自己声明的变量不留下；调试启动（#DEBUG）时在节点的第一条语句（NODE_LINE）或每条语句（COMMAND_LINE）暂停；
 * 按等待-重试脚本等待（waitRetry）
 */
public class ScriptParser {

	@SuppressWarnings("unchecked")
	public static Activity.Behavior parse(Flow flow, Map<String, Object> node) {
		final Map<String, Object> resources = (Map<String, Object>) flow.getAttribute("resources");
		final String script = D.s(node.get("script"));
		if (script == null || script.trim().isEmpty()) {
			throw new IscBizException(String.format(ResManager.loadKDString("脚本节点“%s”没有脚本。", "ScriptParser_0",
					"isc-iscb-platform-formplugin"), node.get("title")));
		}
		// This compile is only a check; its result is discarded and the behaviour compiles again
		// on each run.
		try {
			IscScript.compile(script);
		} catch (RuntimeException e) {
			throw new IscBizException(String.format(ResManager.loadKDString("脚本节点“%1$s”的脚本有错误：%2$s", "ScriptParser_1",
					"isc-iscb-platform-formplugin"), node.get("title"), e.getMessage()), e);
		}
		return waitRetry(flow, node, new Activity.Behavior() {
			@Override
			public void execute(Execution e, Map<String, Object> scope) {
				// Breakpoints are attached to the program compiled here, for this run only.
				Script s = IscScript.compile(script);
				attachBreakpoints(s.getProgram(), D.s(e.getRuntime().getProperty("#DEBUG")));
				// Scope entries are put after resources, so a variable with the same name as a
				// resource alias wins.
				Map<String, Object> vars = new HashMap<String, Object>(resources);
				vars.putAll(scope);
				s.evalIn(vars);
				// Only names already in scope are written back, so variables the script declares
				// are dropped. A name the script removed from the working map comes back as null.
				// The loop iterates over a copy of the names because scope is written inside it.
				for (String name : new ArrayList<String>(scope.keySet())) {
					scope.put(name, vars.get(name));
				}
			}
		});
	}

	/**
	 * 节点的等待-重试（脚本节点、取数节点）：执行前前提脚本 wait_for_premise 答否时，或节点失败后失败脚本 wait_for_on_failed
	 * 答是时，流程停在节点上等待（FlowRuntime.Waiting），之后经作业引擎再执行它。两个脚本与节点脚本一样读变量的副本和依赖资源
	 */
	@SuppressWarnings("unchecked")
	public static Activity.Behavior waitRetry(Flow flow, Map<String, Object> node, final Activity.Behavior behavior) {
		// Both scripts are compiled at build time, so their syntax errors fail parsing rather than
		// execution.
		final Script premise = compileRetryScript(node, "wait_for_premise");
		final Script onFailed = compileRetryScript(node, "wait_for_on_failed");
		// With neither script set, the behaviour is returned unwrapped.
		if (premise == null && onFailed == null) {
			return behavior;
		}
		final Map<String, Object> resources = (Map<String, Object>) flow.getAttribute("resources");
		final Object title = node.get("title");
		return new Activity.Behavior() {
			@Override
			public void execute(Execution e, Map<String, Object> scope) throws Exception {
				// The premise is checked before any work; a false answer becomes Waiting, not an
				// error.
				if (premise != null && !answers(premise, resources, scope)) {
					throw new FlowRuntime.Waiting(String.format(ResManager.loadKDString("节点“%s”的前提条件不满足，等待后再执行。", "ScriptParser_2",
							"isc-iscb-platform-formplugin"), title), null);
				}
				try {
					behavior.execute(e, scope);
				} catch (Exception err) {
					// Example: with no on-failure script, or one answering false, the original
					// exception propagates unchanged. If it answers true, Waiting carries the
					// error as its cause and its cascade message in the text.
					if (onFailed == null || !answers(onFailed, resources, scope)) {
						throw err;
					}
					throw new FlowRuntime.Waiting(String.format(ResManager.loadKDString("节点“%1$s”执行失败，等待后重试：%2$s", "ScriptParser_3",
							"isc-iscb-platform-formplugin"), title, StringUtil.getCascadeMessage(err)), err);
				}
			}
		};
	}

	private static Script compileRetryScript(Map<String, Object> node, String key) {
		String text = D.s(node.get(key));
		if (text == null || text.trim().isEmpty()) {
			return null;
		}
		try {
			return IscScript.compile(text);
		} catch (RuntimeException e) {
			throw new IscBizException(String.format(ResManager.loadKDString("节点“%1$s”的等待-重试脚本有错误：%2$s", "ScriptParser_4",
					"isc-iscb-platform-formplugin"), node.get("title"), e.getMessage()), e);
		}
	}

	private static boolean answers(Script script, Map<String, Object> resources, Map<String, Object> scope) {
		// Evaluated on a fresh map, so assignments made by the script never reach the scope.
		Map<String, Object> vars = new HashMap<String, Object>(resources);
		vars.putAll(scope);
		return D.x(script.eval(vars));
	}

	private static void attachBreakpoints(Program p, String debug) {
		// Any debug value other than NODE_LINE or COMMAND_LINE, including null, attaches nothing.
		if (!LineCollector.NODE_LINE.name().equals(debug) && !LineCollector.COMMAND_LINE.name().equals(debug)) {
			return;
		}
		int lines = p.getScriptReader().lineCount();
		// Lines are tried from 1 upward. In NODE_LINE mode the loop stops at the first line where
		// attachBreakpoint returns true; in COMMAND_LINE mode every line is tried.
		for (int i = 1; i <= lines; i++) {
			if (p.attachBreakpoint(i) && LineCollector.NODE_LINE.name().equals(debug)) {
				return;
			}
		}
	}
}
