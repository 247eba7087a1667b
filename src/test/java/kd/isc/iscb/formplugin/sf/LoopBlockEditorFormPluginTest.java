/*
 * Exercises the loop block editor form against a saved service flow and against a bare instance
 * config. The first test saves a flow through the data services and opens the editor on its
 * primary key, then checks that the three combos are filled from the flow's variables and that the
 * "returndata" operation gives back a config map. The second test opens the form with only a
 * config and no flow, and expects a read-only view that returns nothing.
 */
package kd.isc.iscb.formplugin.sf;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.formplugin.HostTestCase;

public class LoopBlockEditorFormPluginTest extends HostTestCase {
	/**
	 * Saves a flow numbered loop_flow with two array variables (orders, lines) and one scalar
	 * (total); the returned primary key is passed to the editor as its flow argument.
	 */
	private static Object saveFlow() {
		DynamicObject flow = BusinessDataServiceHelper.newDynamicObject("isc_service_flow");
		flow.set("number", "loop_flow");
		DynamicObjectCollection vars = flow.getDynamicObjectCollection("variables");
		addVar(vars, "orders", "Orders", true);
		// The description is left null on purpose: the expected combo text "lines=lines" shows
		// that the bare name becomes the caption when there is no description, while
		// "orders=Orders(orders)" shows the form used with a description.
		addVar(vars, "lines", null, true);
		addVar(vars, "total", "Total", false);
		SaveServiceHelper.save(new DynamicObject[] { flow });
		return flow.getPkValue();
	}

	private static void addVar(DynamicObjectCollection vars, String name, String desc, boolean array) {
		DynamicObject v = vars.addNew();
		v.set("var_name", name);
		v.set("var_desc", desc);
		v.set("is_array", array);
	}

	@Test
	public void fillsTheCombosFromTheFlowsVariablesAndReturnsTheConfig() {
		run("open isc_sf_loop_block_editor sf.LoopBlockEditorFormPlugin editable=true flow=" + saveFlow() + " title=Loop loop_var=orders");
		// The loop and output combos offer only the two array variables, and the input combo
		// offers only the scalar total.
		assertEquals("[orders=Orders(orders), lines=lines]", String.valueOf(state("loop_var", "items")));
		assertEquals("[orders=Orders(orders), lines=lines]", String.valueOf(state("output", "items")));
		assertEquals("[total=Total(total)]", String.valueOf(state("input", "items")));
		// Field values are set before "returndata", so the config map holds them next to the title
		// and loop_var given when the form was opened.
		run("set inner_split_var order", "set input total", "set output lines", "op returndata");
		Map<?, ?> config = (Map<?, ?>) view().getReturnData();
		assertEquals("Loop", config.get("title"));
		assertEquals("orders", config.get("loop_var"));
		assertEquals("order", config.get("inner_split_var"));
		assertEquals("total", config.get("input"));
		assertEquals("lines", config.get("output"));
	}

	@Test
	public void showsAnInstancesConfigReadOnly() {
		// Without editable=true or a flow the form opens in VIEW status: the loop combo holds just
		// the configured orders, input "a,b" gives two items, and returndata yields null.
		run("open isc_sf_loop_block_editor sf.LoopBlockEditorFormPlugin loop_var=orders input=a,b output=lines", "op returndata");
		assertEquals(OperationStatus.VIEW, view().getStatus());
		assertEquals("[orders=orders]", String.valueOf(state("loop_var", "items")));
		assertEquals(2, ((List<?>) state("input", "items")).size());
		assertEquals(null, view().getReturnData());
	}
}
