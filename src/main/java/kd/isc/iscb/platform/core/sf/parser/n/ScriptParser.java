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
import kd.isc.iscb.util.flow.trace.LineCollector;
import kd.isc.iscb.util.script.Script;
import kd.isc.iscb.util.script.core.Program;

/**
 * 脚本节点：脚本（script）读写流程变量（循环块内是块的变量），按别名引用流程的依赖资源。脚本在变量的副本上执行，成功后已有变量的新值写回，
 * 脚本自己声明的变量不留下；调试启动（#DEBUG）时在节点的第一条语句（NODE_LINE）或每条语句（COMMAND_LINE）暂停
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
		try {
			IscScript.compile(script);
		} catch (RuntimeException e) {
			throw new IscBizException(String.format(ResManager.loadKDString("脚本节点“%1$s”的脚本有错误：%2$s", "ScriptParser_1",
					"isc-iscb-platform-formplugin"), node.get("title"), e.getMessage()), e);
		}
		return new Activity.Behavior() {
			@Override
			public void execute(Execution e, Map<String, Object> scope) {
				Script s = IscScript.compile(script);
				attachBreakpoints(s.getProgram(), D.s(e.getRuntime().getProperty("#DEBUG")));
				Map<String, Object> vars = new HashMap<String, Object>(resources);
				vars.putAll(scope);
				s.evalIn(vars);
				for (String name : new ArrayList<String>(scope.keySet())) {
					scope.put(name, vars.get(name));
				}
			}
		};
	}

	private static void attachBreakpoints(Program p, String debug) {
		if (!LineCollector.NODE_LINE.name().equals(debug) && !LineCollector.COMMAND_LINE.name().equals(debug)) {
			return;
		}
		int lines = p.getScriptReader().lineCount();
		for (int i = 1; i <= lines; i++) {
			if (p.attachBreakpoint(i) && LineCollector.NODE_LINE.name().equals(debug)) {
				return;
			}
		}
	}
}
