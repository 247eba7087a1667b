/*
 * Tests the script node editor form: what it offers while editing, and how it hands back the
 * script. saveFlow stores a script API with two inputs and a flow with one variable and one
 * resource that refers to that API. The editor's data then holds keys, tips and keywords built
 * from those. Pressing OK only sends the editor a get_script_data command. The script text arrives
 * through the editor's event, and that event sets the return data. Opened without editable, the
 * form is read-only and refuses to return without a title.
 */
package kd.isc.iscb.formplugin.sf;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.formplugin.HostTestCase;

public class ScriptNodeEditorFormPluginTest extends HostTestCase {
	/**
	 * Builds an API numbered get_price with inputs code and qty, then a flow with the string
	 * variable orderNo and a resource aliased price that points to that API; returns the flow's
	 * key.
	 */
	private static Object saveFlow() {
		DynamicObject api = BusinessDataServiceHelper.newDynamicObject("isc_apic_script");
		api.set("number", "get_price");
		api.set("name", "Get price");
		api.getDynamicObjectCollection("inputs").addNew().set("input_field", "code");
		api.getDynamicObjectCollection("inputs").addNew().set("input_field", "qty");
		SaveServiceHelper.save(new DynamicObject[] { api });
		DynamicObject flow = BusinessDataServiceHelper.newDynamicObject("isc_service_flow");
		DynamicObject var = flow.getDynamicObjectCollection("variables").addNew();
		var.set("var_name", "orderNo");
		var.set("var_desc", "Order number");
		var.set("var_category", "string");
		DynamicObject res = flow.getDynamicObjectCollection("resources").addNew();
		res.set("res_alias", "price");
		res.set("res_category", "isc_apic_script");
		res.set("res_ref", api);
		SaveServiceHelper.save(new DynamicObject[] { flow });
		return flow.getPkValue();
	}

	@Test
	public void offersTheFlowsVariablesAndResourcesAndReturnsTheScript() {
		run("open isc_sf_script_editor sf.ScriptNodeEditorFormPlugin editable=true title=Calc flow=" + saveFlow());
		Map<?, ?> editor = (Map<?, ?>) state("editor", "data");
		// The variable and the resource alias both map to "context", so the script can use each as
		// a name.
		assertEquals("{orderNo=context, price=context}", String.valueOf(editor.get("all_keys")));
		// A variable tip reads "name // 流程变量 - description". A resource tip is "alias(inputs
		// joined by commas);" followed by "// 依赖资源 - API name（API number）".
		assertEquals("[{text=orderNo, title=orderNo // 流程变量 - Order number}, "
				+ "{text=price(code,qty); // 依赖资源 - Get price（get_price）, title=price(code,qty); // 依赖资源 - Get price（get_price）}]",
				String.valueOf(editor.get("tips")));
		assertEquals(true, ((Map<?, ?>) editor.get("keywords")).containsKey("NOW"));

		// OK does not close the form with data; it asks the editor for its script, as the cmd
		// below shows.
		run("click btnok");
		assertEquals("get_script_data", ((Map<?, ?>) state("editor", "data")).get("cmd"));
		// The form view is kept before the event so that its return data is read from the editor
		// form.
		FormView editorView = view();
		run("event editor get_script_data return orderNo;");
		Map<?, ?> data = (Map<?, ?>) editorView.getReturnData();
		assertEquals("return orderNo;", data.get("script"));
		assertEquals("Calc", data.get("title"));
	}

	@Test
	public void showsANodeReadOnlyAndAsksForATitle() {
		// Opened without editable=true the form is in VIEW status with the editor disabled; the
		// title is cleared so that the event is refused with a tip and no return data.
		run("open isc_sf_script_editor sf.ScriptNodeEditorFormPlugin script=a", "set title null");
		assertEquals(OperationStatus.VIEW, view().getStatus());
		assertEquals(false, state("editor", "enabled"));
		String out = run("event editor get_script_data a");
		assertEquals(true, out.contains("请填写标题。"));
		assertEquals(null, view().getReturnData());
	}
}
