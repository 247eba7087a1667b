/*
 * Tests the dialog that picks a connection type. Five types are inserted once per class. The tests
 * narrow the bill list by search text, by domain entry row and by the show-all switch. They also
 * check that next opens the link form of the chosen type only when exactly one allowed, usable
 * type is selected. The ct78c number prefix keeps other types in the table out of the list.
 */
package kd.isc.iscb.formplugin.dc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.BillList;
import kd.isc.iscb.formplugin.HostTestCase;
import kd.isc.iscb.platform.core.connector.jdbc.JdbcConnectionFactory;

public class ConnectionTypeChooseFormPluginTest extends HostTestCase {
	private static final String OPEN = "open isc_database_link_chose dc.ConnectionTypeChooseFormPlugin";
	private static final String JDBC = JdbcConnectionFactory.class.getName();

	@BeforeClass
	public static void types() {
		// The method is static, so a throwaway instance runs the SQL. The rows cover domains A, B,
		// N and F, one disabled type in domain A, and one type whose factory class differs from
		// the others'.
		new ConnectionTypeChooseFormPluginTest().run("sql insert into t_iscb_connection_type (fid, fnumber, fname, fpermit, ffactory_class, fdomain, fenable) values "
				+ "(7812001, 'ct78c_erp', 'ERP one', 'INSERT,UPDATE', '" + JDBC + "', 'A', '1'), "
				+ "(7812002, 'ct78c_crm', 'CRM one', 'INSERT', 'no.such.Factory', 'B', '1'), "
				+ "(7812003, 'ct78c_db', 'Database one', 'UPDATE', '" + JDBC + "', 'N', '1'), "
				+ "(7812004, 'ct78c_tool', 'Tool one', 'INSERT', '" + JDBC + "', 'F', '1'), "
				+ "(7812005, 'ct78c_off', 'ERP off', 'INSERT', '" + JDBC + "', 'A', '0')");
	}

	/** The numbers of the types the list shows. */
	private String shown() {
		// Collects the number column of the rows on the list's current page, in display order.
		List<Object> numbers = new ArrayList<>();
		for (DynamicObject row : ((BillList) view().getControl("billlistap")).getRows()) {
			numbers.add(row.get("number"));
		}
		return numbers.toString();
	}

	@Test
	public void browsesEnabledTypesByDomainAndText() {
		// The disabled ct78c_off is absent here, and the logo of a type without one ends with the
		// default logo path.
		run(OPEN + " is_guide_mode=true", "search searchap ct78c");
		assertEquals("[ct78c_erp, ct78c_crm, ct78c_db, ct78c_tool]", shown());
		assertEquals("全部", view().getModel().getEntryEntity("entryentity").get(0).get("typename"));
		assertEquals(false, state("flexpanelap1", "visible"));
		DynamicObject erp = ((BillList) view().getControl("billlistap")).getRows().get(0);
		assertTrue(String.valueOf(erp.get("logo")).endsWith("/kingdee/isc/connection_type_logo/default_logo.png"));
		// Domain entry row 3 narrows the list to ct78c_crm, the only type of domain B. Search text
		// matches regardless of case, as "erp ONE" shows.
		run("link typenumber 3");
		assertEquals("[ct78c_crm]", shown());
		run("search searchap erp ONE");
		assertEquals("[ct78c_erp]", shown());
		// With show_all on, entry row 2 (domain A) lists the disabled ct78c_off beside ct78c_erp.
		run("search searchap ct78c", "set show_all true", "link typenumber 2");
		assertEquals("[ct78c_erp, ct78c_off]", shown());
		// Page 2 with a page size of 1 holds only the second of the two rows.
		run("pager billlistap 2 1");
		assertEquals("[ct78c_off]", shown());
	}

	@Test
	public void othersAreTheTypesOfNoListedDomain() {
		// Entry row 11 lists the types whose domain has no entry row of its own, here F. Row 13
		// lists domain N.
		run(OPEN, "search searchap ct78c", "link typenumber 11");
		assertEquals("[ct78c_tool]", shown());
		run("link typenumber 13");
		assertEquals("[ct78c_db]", shown());
	}

	@Test
	public void nextOpensTheLinkFormOfTheChosenType() {
		// The link form opens in the current form, with the type's number and id as parameters,
		// and the chooser closes.
		String out = run(OPEN, "search searchap ct78c", "select billlistap 7812001", "op next");
		assertTrue(out, out.contains("form shown: isc_database_link_common InCurrentForm ADDNEW {number=ct78c_erp, dum_link=7812001}"));
		assertTrue(out, out.contains("closed"));
	}

	@Test
	public void nextNeedsOneTypeThatMayBeAddedAndIsDeployed() {
		// Next with nothing selected gives an error. ct78c_db only has UPDATE in its permit, so
		// adding a link of that type is refused.
		String out = run(OPEN, "search searchap ct78c", "op next", "select billlistap 7812003", "op next");
		assertTrue(out, out.contains("error: 请选择一种连接类型。"));
		assertTrue(out, out.contains("tip: 当前连接类型没有新增的权限。"));
		run("close");
		out = run(OPEN, "search searchap ct78c", "select billlistap 7812002", "op next");
		// For ct78c_crm, next stops at a tip and the dialog stays open.
		assertTrue(out, out.contains("tip: 只有私有云才可以使用该连接类型"));
		assertTrue(out, !out.contains("closed"));
	}
}
