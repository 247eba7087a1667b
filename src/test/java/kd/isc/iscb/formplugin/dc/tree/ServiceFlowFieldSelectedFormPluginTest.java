/*
 * Tests the field picker that collects fields ticked under any node of the property tree into a
 * separate "selectedentry" list and returns them to the parent. The fixture registers an order and
 * its entries structure. Ticks in the "entryentity" grid add full numbers to the list. Returning
 * to a node restores that node's ticks from the list, and deleting a list row removes the field.
 * The returned map carries the `$row`, `$type` and `id` the form was opened with, plus
 * `resultList`.
 */
package kd.isc.iscb.formplugin.dc.tree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryGrid;
import kd.isc.iscb.formplugin.HostTestCase;
import kd.isc.iscb.formplugin.dc.meta.MetaFixture;

public class ServiceFlowFieldSelectedFormPluginTest extends HostTestCase {
	/**
	 * The `$row` and `$type` parameters come back unchanged in the returned map.
	 */
	private static final String OPEN = "open isc_sf_field_slected dc.tree.ServiceFlowFieldSelectedFormPlugin id=8453101 $type=reader_field $row=1";

	@BeforeClass
	public static void objects() {
		MetaFixture.sources(8453000);
		MetaFixture.meta(8453101, 8453012, "t8453_order", "订单", "TABLE", "id:INTEGER", "bill_no:STRING", "lines:ENTRIES:t8453_order.lines");
		MetaFixture.meta(8453102, 8453012, "t8453_order.lines", "lines", "STRUCT", "qty:DECIMAL", "price:DECIMAL");
	}

	@AfterClass
	public static void drop() {
		MetaFixture.drop(8453000);
	}

	/**
	 * Reads the collected full numbers, which include the node prefix, for example "lines.qty".
	 */
	private List<String> selected() {
		List<String> rows = new ArrayList<>();
		for (DynamicObject row : view().getModel().getEntryEntity("selectedentry")) {
			rows.add(row.getString("selected_full_number"));
		}
		return rows;
	}

	@Test
	public void fieldsTickedUnderAnyNodeAreCollectedAndReturned() {
		// Row 1 at the root is bill_no, and rows 0 and 1 under `lines` are qty and price, which
		// gives three collected fields.
		run(OPEN, "select entryentity 1", "expand treeviewap 8453101.lines@REF", "node treeviewap 8453101.lines@REF", "select entryentity 0,1");
		assertEquals("[bill_no, lines.qty, lines.price]", selected().toString());
		// Going back to the root node selects row 1 again, because bill_no is still in the
		// collected list.
		run("node treeviewap 8453101@REF");
		assertArrayEquals(new int[] { 1 }, ((EntryGrid) view().getControl("entryentity")).getSelectRows());
		// Deleting row 1 of the list (lines.qty) leaves bill_no and lines.price.
		run("row selectedentry 1", "op deleteentry selectedentry");
		assertEquals("[bill_no, lines.price]", selected().toString());
		String out = run("click btn_ok");
		// Each entry of `resultList` holds the full property map, with `full_name` including the
		// entries prefix (lines.price) while `name` stays price.
		assertTrue(out, out.contains("returned to parent: {$row=1, id=8453101, resultList=[{number=bill_no, ")
				&& out.contains("full_number=bill_no}, {number=price, is_primary_key=false, full_name=lines.price, name=price, data_type=DECIMAL, ")
				&& out.contains("$type=reader_field}\n  closed"));
	}

	@Test
	public void aRowTickedInsteadOfAnotherInOneClickReplacesIt() {
		// Clicking row 2 (lines) right after ticking row 1 makes lines the only collected field
		// instead of adding it.
		run(OPEN, "select entryentity 1", "row entryentity 2");
		assertEquals("[lines]", selected().toString());
	}

	@Test
	public void aFieldDoubleClickedIsReturnedAlone() {
		// A double-click returns only that row, even an ENTRIES field, and closes the form.
		String out = run(OPEN, "double entryentity 2");
		assertTrue(out, out.contains("returned to parent: {$row=1, id=8453101, resultList=[{number=lines, ") && out.contains("data_type=ENTRIES"));
		assertTrue(run(OPEN, "search searchap none").contains("tip: 未找到符合条件的数据。"));
	}
}
