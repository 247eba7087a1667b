/*
 * Builds the activity for a loop block. parse validates the loop variable and the inner nodes,
 * lets ServiceFlowParser build the inner block, and returns an activity that runs that block once
 * per item against a private variable map. Inputs are copied in as references, outputs start as
 * copied lists, and only outputs are copied back after the last iteration. A failing iteration
 * therefore leaves the caller's scope untouched.
 */
package kd.isc.iscb.platform.core.sf.parser.n;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Activity;
import kd.isc.iscb.util.flow.core.Block;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.Flow;

/**
 * 循环块：对数组变量 loop_var 的每个元素执行块内的节点（nodes、links）。块内的变量是：当前元素
 * （名为 inner_split_var，未设置时为 loop_var）、输入变量 input（值的副本）、输出变量 output（逗号分隔）；
 * 循环全部完成后输出变量写回流程，块内失败时流程变量不变
 */
public class LoopBlockParser {

	@SuppressWarnings("unchecked")
	public static Activity parse(Flow flow, Map<String, Object> node) {
		String title = D.s(node.get("title"));
		final String loopVar = trim(node.get("loop_var"));
		if (loopVar == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("循环块“%s”没有设置循环变量。", "LoopBlockParser_0",
					"isc-iscb-platform-formplugin"), title));
		}
		Map<String, Object> nodes = (Map<String, Object>) node.get("nodes");
		if (nodes == null || nodes.isEmpty()) {
			throw new IscBizException(String.format(ResManager.loadKDString("循环块“%s”里没有节点。", "LoopBlockParser_1",
					"isc-iscb-platform-formplugin"), title));
		}
		final Block block = new Block();
		ServiceFlowParser.buildBlock(flow, block, nodes, (Map<String, Object>) node.get("links"), false);
		String alias = trim(node.get("inner_split_var"));
		final String itemVar = alias == null ? loopVar : alias;
		final List<String> inputs = names(node.get("input"));
		final List<String> outputs = names(node.get("output"));
		Activity a = new Activity(D.s(node.get("id")), D.s(node.get("type")), title, node, new Activity.Behavior() {
			@Override
			public void execute(Execution e, Map<String, Object> scope) throws Exception {
				// A fresh local map per execution isolates the block from the flow scope;
				// variables not listed as inputs, outputs or the item are not visible inside.
				Map<String, Object> local = new HashMap<String, Object>();
				for (String in : inputs) {
					local.put(in, scope.get(in));
				}
				for (String out : outputs) {
					Object v = scope.get(out);
					// Example: an output holding [1,2] starts inside the block as a new list
					// [1,2]. A null output starts as an empty list the block can append to. Any
					// other value is kept as it is.
					local.put(out, v instanceof Collection ? new ArrayList<Object>((Collection<?>) v) : v == null ? new ArrayList<Object>() : v);
				}
				int i = 0;
				// The loop variable is read from the outer scope, not from the local map.
				for (Object item : items(scope.get(loopVar))) {
					local.put(itemVar, item);
					// The index counts from zero and is set before each run, so the block sees the
					// position of the current item.
					e.setAttribute("index", i++);
					block.execute(e, local);
				}
				for (String out : outputs) {
					scope.put(out, local.get(out));
				}
			}
		});
		a.setInnerBlock(block);
		return a;
	}

	private static Collection<?> items(Object v) {
		if (v == null) {
			return Collections.emptyList();
		}
		if (v instanceof Collection) {
			// Collections are copied before iteration, so changes to the source collection during
			// the loop do not affect it. A single non-collection value is looped over once.
			return new ArrayList<Object>((Collection<?>) v);
		}
		if (v instanceof Object[]) {
			return Arrays.asList((Object[]) v);
		}
		return Collections.singletonList(v);
	}

	private static List<String> names(Object s) {
		List<String> list = new ArrayList<String>();
		if (s != null) {
			// Example: " a, ,b " yields [a, b].
			for (String n : s.toString().split(",")) {
				if (!n.trim().isEmpty()) {
					list.add(n.trim());
				}
			}
		}
		return list;
	}

	private static String trim(Object o) {
		String s = D.s(o);
		// Blank strings count as unset.
		return s == null || s.trim().isEmpty() ? null : s.trim();
	}
}
