/*
 * Builds the behaviour for a sub-flow node. parse compiles each input expression up front, keyed
 * by sub-flow variable, and keeps the outputs mapping. At run time the behaviour resumes the
 * sub-flow instance recorded in the node's act entry if that instance is waiting. Otherwise it
 * creates a new instance from freshly evaluated inputs. In both cases it invokes the instance and
 * copies the chosen results into the caller's scope.
 */
package kd.isc.iscb.platform.core.sf.parser.n;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.platform.core.sf.ServiceFlowEngine;
import kd.isc.iscb.platform.core.sf.runtime.ActivitySync;
import kd.isc.iscb.platform.core.sf.runtime.ProcessState;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Activity;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.script.Script;

/**
 * 子流程节点：在当前线程执行编码为 sub_flow 的服务流程（启动方式为子流程）最新发布的版本并等它结束。
 * 子流程的输入变量取 inputs（子流程变量 → 调用者变量上的表达式），结束后按 outputs（调用者变量 → 子流程的输出变量）
 * 赋回；子流程实例记在节点的 acts 中（subProcInstId），供监控打开。子流程失败时节点以其错误失败；
 * 子流程等待时节点也等待，再执行时继续执行这个子流程实例
 */
public class SubFlowParser {

	@SuppressWarnings("unchecked")
	public static Activity.Behavior parse(Map<String, Object> node) {
		final String number = D.s(node.get("sub_flow"));
		if (number == null || number.trim().isEmpty()) {
			throw new IscBizException(String.format(ResManager.loadKDString("子流程节点“%s”没有设置子流程。", "SubFlowParser_0",
					"isc-iscb-platform-formplugin"), node.get("title")));
		}
		final Map<String, Script> inputs = new LinkedHashMap<String, Script>();
		Map<String, Object> in = (Map<String, Object>) node.get("inputs");
		// A missing inputs map is treated as empty; LinkedHashMap keeps the configured order for
		// evaluation.
		for (Map.Entry<String, Object> e : in == null ? Collections.<String, Object>emptyMap().entrySet() : in.entrySet()) {
			try {
				inputs.put(e.getKey(), Script.compileSimpleScript(D.s(e.getValue())));
			} catch (RuntimeException ex) {
				// A compile failure is reported with the name of the input that caused it, at
				// parse time.
				throw new IscBizException(String.format(ResManager.loadKDString("子流程节点“%1$s”的输入 %2$s 有错误：%3$s", "SubFlowParser_1",
						"isc-iscb-platform-formplugin"), node.get("title"), e.getKey(), ex.getMessage()), ex);
			}
		}
		final Map<String, Object> outputs = (Map<String, Object>) node.get("outputs");
		return new Activity.Behavior() {
			@Override
			public void execute(Execution e, Map<String, Object> scope) {
				// The act entry is kept with the other node state in the runtime's acts property,
				// which is where subProcInstId is read and written.
				Map<String, Object> act = ActivitySync.act(e);
				long id = D.l(act.get("subProcInstId"));
				// Example: a recorded id whose instance state is Waiting is resumed. An id of 0, a
				// missing instance (state null) or any other state starts a new instance.
				if (id == 0 || !ProcessState.Waiting.name().equals(stateOf(id))) {
					Map<String, Object> vars = new HashMap<String, Object>();
					for (Map.Entry<String, Script> input : inputs.entrySet()) {
						// Each input is evaluated on its own copy of the scope.
						vars.put(input.getKey(), input.getValue().eval(new HashMap<String, Object>(scope)));
					}
					id = ServiceFlowEngine.create(number.trim(), null, vars);
					// The id is recorded before invoking, so a sub-flow that ends up waiting can
					// be found again when the node runs again.
					act.put("subProcInstId", id);
				}
				Map<String, Object> result = ServiceFlowEngine.invoke(id);
				if (outputs != null) {
					for (Map.Entry<String, Object> out : outputs.entrySet()) {
						// Each output key is a caller variable; it receives the result entry named
						// by the mapped string, or null if the result has no such entry.
						scope.put(out.getKey(), result.get(D.s(out.getValue())));
					}
				}
			}
		};
	}

	private static String stateOf(long procInstId) {
		DynamicObject obj = QueryServiceHelper.queryOne("isc_sf_proc_inst", "state", new QFilter[] { new QFilter("id", "=", procInstId) });
		// Returns null when no instance row exists.
		return obj == null ? null : obj.getString("state");
	}
}
