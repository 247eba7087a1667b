/*
 * Tests the service flow's data retriever node editor over a flow seeded in H2. The flow has two
 * resources, order and line, and three variables. Tests build a node through autofill, tree
 * picking, filter rows and helper dialogs, then check the returned map. They also cover the
 * validation tips in their order, clearing on a new source, and view-only mode. flow() seeds the
 * schemas and flow rows once, and drop() removes them.
 */
package kd.isc.iscb.formplugin.sf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.formplugin.HostTestCase;
import kd.isc.iscb.formplugin.dc.meta.MetaFixture;

public class DataRetrieverEditorFormPluginTest extends HostTestCase {
	/**
	 * editable=true opens the editor for flow 8454401 in edit mode; the view-only test opens it
	 * without this.
	 */
	private static final String EDIT = "open isc_sf_data_retriever_editor sf.DataRetrieverEditorFormPlugin editable=true flow=8454401 title=取订单";

	@BeforeClass
	public static void flow() {
		MetaFixture.sources(8454000);
		// The order table refers to customers, holds line entries of a STRUCT schema and has an
		// attachment field.
		MetaFixture.meta(8454101, 8454011, "t8454_order", "订单", "TABLE", "id:INTEGER", "bill_no:STRING", "buyer:REF:t8454_customer",
				"lines:ENTRIES:t8454_order.lines", "files:STRING:bos_attachment");
		MetaFixture.meta(8454102, 8454011, "t8454_order.lines", "lines", "STRUCT", "qty:DECIMAL");
		MetaFixture.meta(8454103, 8454011, "t8454_customer", "客户", "TABLE", "id:INTEGER", "code:STRING");
		// Resource aliases map order to 8454101 and line to 8454102. Variable orders holds order,
		// buyers holds customer, and no is a plain string.
		MetaFixture.h2("insert into t_isc_service_flow (fid, fnumber, fname) values (8454401, 'sf8454', 'Orders')",
				"insert into t_isc_service_flow_res (fentryid, fid, fseq, fres_alias, fres_category, fresouce) values "
						+ "(8454411, 8454401, 1, 'order', 'isc_metadata_schema', 8454101), (8454412, 8454401, 2, 'line', 'isc_metadata_schema', 8454102)",
				"insert into t_isc_service_flow_var (fentryid, fid, fseq, fvar_name, fvar_desc, fvar_category, fvar_type) values "
						+ "(8454421, 8454401, 1, 'orders', '订单', 'isc_metadata_schema', 8454101), "
						+ "(8454422, 8454401, 2, 'buyers', '客户', 'isc_metadata_schema', 8454103), (8454423, 8454401, 3, 'no', '单号', 'string', 0)");
	}

	@AfterClass
	public static void drop() {
		MetaFixture.drop(8454000);
		MetaFixture.h2("delete from t_isc_service_flow where fid = 8454401", "delete from t_isc_service_flow_res where fid = 8454401",
				"delete from t_isc_service_flow_var where fid = 8454401");
	}

	/**
	 * Reads reader_field of every retriever row in row order.
	 */
	private List<String> fields() {
		List<String> rows = new ArrayList<>();
		for (DynamicObject row : view().getModel().getEntryEntity("retriever_entries")) {
			rows.add(row.getString("reader_field"));
		}
		return rows;
	}

	@Test
	public void theNodesConfigurationIsBuiltAndReturned() {
		// Autofill is confirmed first. Then a filter row gets EQ, its column bill_no from the
		// property dialog for row 0, and its value from variable no. Finally the premise script
		// comes from the script editor.
		run(EDIT, "set data_schema order", "set assignment_var orders", "op autofil_retriever_entries", "confirm autofil_retriever_entries yes",
				"op newentry filter_entries", "set filter_compare EQ 0", "double filter_entries 0 filter_column", "open isc_meta_properties",
				"close {\"number\": \"bill_no\", \"name\": \"单号\", \"$row\": 0}", "click filter_value", "open isc_sf_var_selector",
				"close {\"key\": \"filter_value\", \"full_number\": \"no\"}", "click wait_for_premise", "open isc_script_editor",
				"close {\"script\": \"return true;\"}");
		// Entry fields are expanded under their parent, as lines.qty, and the attachment field
		// files is not listed.
		assertEquals("[id, bill_no, buyer, lines.qty]", fields().toString());
		Map<?, ?> node = (Map<?, ?>) runAndReturn("op btnok");
		assertEquals("{name=订单, id=8454101, type=TABLE, var=order}", String.valueOf(node.get("data_schema")));
		assertEquals("{name=订单, var=orders, id=8454101}", String.valueOf(node.get("assignment_var")));
		String filters = String.valueOf(node.get("filter_entries"));
		// The fixed value stays empty because the filter uses a variable.
		assertTrue(filters, filters.contains("filter_label=单号, filter_value_fixed=, filter_value=no, filter_column=bill_no, filter_compare=EQ"));
		assertEquals("return true;", node.get("wait_for_premise"));
	}

	private Object runAndReturn(String command) {
		// The view is kept before the command because closing the editor changes what view()
		// returns.
		kd.bos.mvc.form.FormView editor = view();
		run(command);
		return editor.getReturnData();
	}

	@Test
	public void fieldsArePickedFromTheObjectsTree() {
		run(EDIT, "set data_schema order", "op batch_retriever_entries", "open isc_meta_property_tree dc.tree.MetaPropertyTreePlugin",
				"select entryentity 1,3", "click btn_ok");
		assertEquals("[bill_no]", fields().toString());
		// The second pick expands the buyer reference and adds buyer.id and buyer.code. The
		// double-click then replaces row 0's bill_no with id from the field selector.
		run("op batch_retriever_entries", "open isc_meta_property_tree dc.tree.MetaPropertyTreePlugin", "expand treeviewap 8454101.buyer@REF",
				"node treeviewap 8454101.buyer@REF", "select entryentity 0,1", "click btn_ok", "double retriever_entries 0 reader_field",
				"open isc_sf_field_slected dc.tree.ServiceFlowFieldSelectedFormPlugin", "select entryentity 0", "click btn_ok");
		assertEquals("[id, buyer.id, buyer.code]", fields().toString());
	}

	@Test
	public void theConfigurationIsCheckedBeforeItIsReturned() {
		// The checks fire one at a time: no variable, then a variable whose schema is not order
		// (buyers holds customer), then no fields.
		assertTrue(run(EDIT, "set data_schema order", "op btnok").contains("tip: 赋值变量不能为空"));
		assertTrue(run("set assignment_var buyers", "op btnok").contains("tip: 源集成对象和赋值变量不匹配"));
		assertTrue(run("set assignment_var orders", "op btnok").contains("tip: 取数设置不能为空"));
		String out = run("op autofil_retriever_entries", "confirm autofil_retriever_entries yes", "op newentry filter_entries",
				"set filter_column bill_no 0", "op btnok");
		assertTrue(out, out.contains("tip: 条件字段 bill_no 表达式和常量不能都为空"));
		// A fresh editor with no source refuses batch picking.
		assertTrue(run(EDIT, "op batch_retriever_entries").contains("tip: 请先选择源集成对象!"));
	}

	@Test
	public void aNewSourceClearsTheEntriesAndMustBeATableViewOrEntity() {
		run(EDIT, "set data_schema order", "op autofil_retriever_entries", "confirm autofil_retriever_entries yes");
		assertEquals(true, state("retrievertab", "visible"));
		// line is a STRUCT schema, so it is rejected and the fields are cleared.
		String out = run("set data_schema line");
		assertTrue(out, out.contains("tip: 源集成对象不支持结构、服务和枚举类型"));
		assertEquals("[]", fields().toString());
	}

	@Test
	public void aNodeOfARunIsOnlyShown() {
		// Without editable=true, the node's values are passed as JSON through :=, and the form
		// opens in VIEW.
		String out = run("open isc_sf_data_retriever_editor sf.DataRetrieverEditorFormPlugin flow=8454401 title=取订单 "
				+ "data_schema:='{\"var\": \"order\", \"name\": \"订单\", \"id\": 8454101}' assignment_var:='{\"var\": \"orders\", \"name\": \"订单\"}' "
				+ "retriever_entries:='[{\"reader_field\": \"bill_no\"}]'", "click view_meta");
		assertEquals(OperationStatus.VIEW, view().getStatus());
		assertEquals(false, state("btnok", "visible"));
		assertEquals("[bill_no]", fields().toString());
		assertTrue(out, out.contains("form shown: isc_metadata_schema pk=8454101 Modal VIEW"));
		// In view mode, btnok closes the editor with no checks.
		assertTrue(run("op btnok").contains("closed"));
	}
}
