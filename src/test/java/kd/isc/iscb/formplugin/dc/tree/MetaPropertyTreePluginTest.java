/*
 * Tests the form that browses an integration object's properties as a tree, which lists the fields
 * of the selected node in the "entryentity" grid. The class fixture registers three linked
 * objects: an order, a customer it references, and an entries structure whose "item" field
 * references an object that is never registered. Each test drives the form through `run` commands
 * and reads back the grid rows, the tree nodes or the lines the host prints. The resync test also
 * needs the physical `t8452_order` table, which is created here with a column the registered
 * metadata lacks.
 */
package kd.isc.iscb.formplugin.dc.tree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.formplugin.HostTestCase;
import kd.isc.iscb.formplugin.dc.meta.MetaFixture;

public class MetaPropertyTreePluginTest extends HostTestCase {
	/**
	 * Every test opens the form through this prefix, with the object id appended.
	 */
	private static final String OPEN = "open isc_meta_property_tree dc.tree.MetaPropertyTreePlugin id=";

	@BeforeClass
	public static void objects() {
		// Each `meta` call below passes 8452012 as its second argument, the same value
		// `aReferencedObjectIsShown` writes as `fgroup` for its own row.
		MetaFixture.sources(8452000);
		// Properties are given as name:TYPE, and REF or ENTRIES entries add the number of the
		// target object, so `buyer` points at the customer and `lines` at the structure registered
		// next.
		MetaFixture.meta(8452101, 8452012, "t8452_order", "订单", "TABLE", "id:INTEGER", "bill_no:STRING", "buyer:REF:t8452_customer",
				"lines:ENTRIES:t8452_order.lines");
		MetaFixture.meta(8452102, 8452012, "t8452_customer", "客户", "TABLE", "id:INTEGER", "code:STRING");
		// `item` references `t8452_missing`, which is never registered, so the test can expand a
		// reference whose target does not exist.
		MetaFixture.meta(8452103, 8452012, "t8452_order.lines", "lines", "STRUCT", "qty:DECIMAL", "item:REF:t8452_missing");
		// The table has a `note` column but no `buyer` or `lines`, so a resync that reads this
		// table changes the shown fields.
		MetaFixture.pg("create table t8452_order (id bigint primary key, bill_no varchar(20), note varchar(50))");
	}

	@AfterClass
	public static void drop() {
		// Dropping the table as well as the fixture lets the class run again against the same
		// database.
		MetaFixture.drop(8452000);
		MetaFixture.pg("drop table t8452_order");
	}

	/**
	 * Builds each grid row as full_number=full_name, for example "buyer.id=buyer.id" once the
	 * buyer node is selected.
	 */
	private List<String> shown() {
		List<String> rows = new ArrayList<>();
		for (DynamicObject row : view().getModel().getEntryEntity("entryentity")) {
			rows.add(row.getString("full_number") + "=" + row.getString("full_name"));
		}
		return rows;
	}

	@Test
	public void theTreeShowsFieldsEntriesAndReferencedObjects() {
		run(OPEN + 8452101);
		assertEquals("[id=id, bill_no=bill_no, buyer=buyer, lines=lines]", shown().toString());
		// Reference and entries nodes start with an empty child list, and they are filled only
		// when expanded, as the later assertion shows for `buyer[id, code]`.
		assertEquals("[订单[id, bill_no, buyer[], lines [ ][]]]", String.valueOf(state("treeviewap", "nodes")));
		// The node key is the object id, a dot, the property path and `@REF`. Expanding fills the
		// children, and selecting the node lists the referenced fields with the prefix "buyer.".
		run("expand treeviewap 8452101.buyer@REF", "node treeviewap 8452101.buyer@REF");
		assertEquals("[buyer.id=buyer.id, buyer.code=buyer.code]", shown().toString());
		run("expand treeviewap 8452101.lines@REF", "node treeviewap 8452101.lines@REF");
		assertEquals("[订单[id, bill_no, buyer[id, code], lines [ ][qty, item[]]]]", String.valueOf(state("treeviewap", "nodes")));
		assertEquals("[lines.qty=lines.qty, lines.item=lines.item]", shown().toString());
		// Selecting a plain field node narrows the grid to that one field.
		run("node treeviewap 8452101.bill_no");
		assertEquals("[bill_no=bill_no]", shown().toString());
		// Expanding `item` looks up `t8452_missing`, fails and shows the not-found message in a
		// modal form instead of adding children.
		String out = run("expand treeviewap 8452101.lines.item@REF");
		assertTrue(out, out.contains("form shown: isc_biz_message Modal") && out.contains("编码为（t8452_missing）的集成对象未找到，请同步全部元数据或人工添加该集成对象！"));
		// Without an `id` parameter the form shows a tip instead of a tree.
		assertTrue(run("open isc_meta_property_tree dc.tree.MetaPropertyTreePlugin").contains("tip: 缺少元数据id，无法获取元数据属性!"));
	}

	@Test
	public void oneOrManyFieldsArePickedForTheParent() {
		// The first OK click with nothing selected gives the tip. Then row 1 (bill_no) is returned
		// as a single map that echoes the `$row` and `$type` parameters it was opened with.
		String out = run(OPEN + "8452101 $type=reader_field $row=2", "click btn_ok", "select entryentity 1", "click btn_ok");
		assertTrue(out, out.contains("tip: 请至少选择一行!"));
		assertTrue(out, out.contains("returned to parent: {number=bill_no, is_primary_key=false, full_name=bill_no, name=bill_no, data_type=STRING, "
				+ "data_schema=null, remark=null, required=false, full_number=bill_no, $row=2, $type=reader_field}\n  closed"));
		// With operation=batch_add the form returns a list of maps, one for each selected row,
		// here id and bill_no.
		out = run(OPEN + "8452101 operation=batch_add", "select entryentity 0,1", "click btn_ok");
		assertTrue(out, out.contains("returned to parent: [{number=id, ") && out.contains("}, {number=bill_no, "));
		// In batch mode a double-click on row 1 of the customer returns that row (code) as a
		// one-element list.
		out = run(OPEN + "8452102 operation=batch_add", "double entryentity 1");
		assertTrue(out, out.contains("returned to parent: [{number=code, "));
	}

	@Test
	public void searchMarksTheFieldsFound() {
		run(OPEN + 8452101, "search searchap bill");
		// "bill" matches only bill_no, which is row 1. That row is highlighted with the colour
		// shown and the focus moves to its number cell.
		assertEquals("[1]", state("entryentity", "row backcolor #eff3fd"));
		assertEquals("1 number", state("entryentity", "focus"));
		assertTrue(run("search searchap nothing").contains("tip: 未找到符合条件的数据!"));
	}

	@Test
	public void resyncReadsTheObjectAgainUnlessTheConnectorCannot() {
		// After confirming, the fields come from the physical table (id, bill_no, note), so
		// `buyer` and `lines` disappear.
		String out = run(OPEN + 8452101, "click btn_sync", "confirm syncmetaschema yes");
		assertTrue(out, out.contains("success: 同步元数据成功!"));
		assertEquals("[id=id, bill_no=bill_no, note=note]", shown().toString());
		// Object 8452103 is a STRUCT, which cannot be synced, so the tip names its type and
		// number.
		out = run(OPEN + 8452103, "click btn_sync", "confirm syncmetaschema yes");
		assertTrue(out, out.contains("tip: 集成对象不支持同步，类型：[结构], 编码：[t8452_order.lines];"));
	}

	@Test
	public void aReferencedObjectIsShown() {
		// The object is written with SQL so that it can hold a reference (`t8452_gone`) that is
		// not registered.
		run("sql insert into t_isc_metadata_schema (fid, fnumber, ftype, fgroup) values (8452104, 't8452_seller', 'TABLE', 8452012)",
				"sql insert into t_isc_metadata_schema_e (fentryid, fid, fseq, fprop_name, fdata_type, fdata_schema) values "
						+ "(8452111, 8452104, 1, 'owner', 'REF', 't8452_customer'), (8452112, 8452104, 2, 'lost', 'REF', 't8452_gone')");
		// Row 0 references the customer and opens its schema form read-only. Row 1 references an
		// object that does not exist and gives the not-found tip.
		String out = run(OPEN + 8452104, "link data_schema 0", "link data_schema 1");
		assertTrue(out, out.contains("form shown: isc_metadata_schema pk=8452102 Modal VIEW"));
		assertTrue(out, out.contains("tip: 编码为（t8452_gone）的集成对象未找到，请同步全部元数据或人工添加该集成对象！"));
	}
}
