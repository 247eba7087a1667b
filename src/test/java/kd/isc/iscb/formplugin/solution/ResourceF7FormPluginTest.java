/*
 * Drives the resource picker form. A tree of resource types chooses which entity the bill list
 * shows, a search box filters it, and rows picked under several types collect in a selected list
 * that is returned on OK. The tests read the tree and list state after each scripted command and
 * check which form id the list is bound to.
 */
package kd.isc.iscb.formplugin.solution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.isc.iscb.formplugin.HostTestCase;

public class ResourceF7FormPluginTest extends HostTestCase {
	/**
	 * Opens the picker with the plugin under test; each test opens it afresh.
	 */
	private static final String OPEN = "open isc_resource_f7 solution.ResourceF7FormPlugin";

	/**
	 * The list of the current view, re-read after every command because the bound entity changes
	 * with the tree node.
	 */
	private BillList list() {
		return view().getControl("billlistap");
	}

	@Test
	public void browseResourcesByTypeAndSearchThem() {
		// Both numbers end in _r7, so the first search matches both rows and the second, with
		// erp_r7, only 9323001.
		run("sql insert into t_iscb_connection_type (fid, fnumber, fname) values (9323001, 'ct_erp_r7', 'ERP connector r7'), (9323002, 'ct_crm_r7', 'CRM connector r7')");
		run(OPEN);
		String tree = String.valueOf(state("treeviewap", "nodes"));
		// The tree has one root whose first child is Connector and whose last is Data comparison;
		// the data copy type is focused and bound at open.
		assertTrue(tree, tree.startsWith("[资源类别[Connector, Data copy scheme, ") && tree.endsWith(", Data comparison]]"));
		assertEquals("isc_data_copy", state("treeviewap", "focus"));
		assertEquals("isc_data_copy", list().getBillFormId());

		run("node treeviewap isc_connection_type");
		assertEquals("isc_connection_type", list().getBillFormId());
		// Other connection types may exist, so only a lower bound is checked, and the count is
		// kept to compare against once the search is cleared.
		int all = list().getRows().size();
		assertTrue(all >= 2);

		run("search searchap _r7");
		assertEquals(2, list().getRows().size());
		run("search searchap erp_r7");
		assertEquals(1, list().getRows().size());
		assertEquals(9323001L, list().getRows().get(0).getPkValue());
		// an empty search shows every row again
		run("search searchap");
		assertEquals(all, list().getRows().size());

		// Choosing the root is refused with a tip, and the focus moves to the first child, which
		// binds the data copy list again.
		String out = run("node treeviewap ROOT");
		assertTrue(out, out.contains("tip: 不能选择根节点，已自动切换到第一个子节点"));
		assertEquals("isc_data_copy", list().getBillFormId());
		assertEquals("isc_data_copy", state("treeviewap", "focus"));
	}

	@Test
	public void picksRowsOfSeveralTypesAndReturnsThemWithTheirEntities() {
		run("sql insert into t_iscb_connection_type (fid, fnumber, fname) values (9323011, 'ct_pick_r7', 'Picked connector')",
				"sql insert into t_isc_service_flow (fid, fnumber, fname) values (9323111, 'sf_pick_r7', 'Picked flow'), (9323112, 'sf_drop_r7', 'Dropped flow')");
		// Selections made under two tree nodes add up in f7selectedlistap; removing 9323112 leaves
		// one connection type and one flow.
		run(OPEN, "node treeviewap isc_connection_type", "select billlistap 9323011",
				"node treeviewap isc_service_flow", "select billlistap 9323111,9323112", "remove f7selectedlistap 9323112");
		// Kept before OK closes the picker, so its return data can still be read after the view
		// changes.
		FormView picker = view();
		String out = run("click btnok");
		assertTrue(out, out.contains("returned to parent: [isc_connection_type#9323011(ct_pick_r7), isc_service_flow#9323111(sf_pick_r7)]"));
		assertTrue(out, out.contains("closed"));
		ListSelectedRowCollection rows = (ListSelectedRowCollection) picker.getReturnData();
		assertEquals(2, rows.size());
		for (ListSelectedRow row : rows) {
			// Each returned row carries the form id of the type it was picked from.
			assertTrue(row.getFormID().startsWith(row.getPrimaryKeyValue().equals(9323011L) ? "isc_connection_type" : "isc_service_flow"));
		}
	}
}
