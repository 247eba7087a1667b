/*
 * Tests the web API list. A class fixture inserts one enabled and one disabled API. The tests
 * select rows and check which forms, filters and tips the list operations produce, and teardown
 * deletes both rows by id.
 */
package kd.isc.iscb.formplugin.apic.webapi;

import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.mvc.list.ListView;
import kd.isc.iscb.formplugin.HostTestCase;

/** The list of web APIs. */
public class WebApiListPluginTest extends HostTestCase {
	private static final String LIST = "list isc_apic_webapi apic.webapi.WebApiListPlugin";

	@BeforeClass
	public static void apis() {
		// fenable '1' marks apl76_on as enabled and '0' marks apl76_off as disabled.
		new WebApiListPluginTest().run("sql insert into t_isc_apic_webapi (fid, fnumber, fname, fenable) values (7603001, 'apl76_on', 'On', '1'), (7603002, 'apl76_off', 'Off', '0')");
	}

	@AfterClass
	public static void drop() {
		new WebApiListPluginTest().run("sql delete from t_isc_apic_webapi where fid in (7603001, 7603002)");
	}

	@Test
	public void importsAWebApiByCurl() {
		String out = run(LIST, "op import_by_curl");
		assertTrue(out, out.contains("form shown: isc_import_api Modal ADDNEW {api_entity=isc_apic_webapi, format_type=CURL} \"根据curl导入WebAPI\""));
	}

	@Test
	public void testsOneEnabledWebApi() {
		String out = run(LIST, "op test", "select 7603001,7603002", "op test");
		// The test operation runs once with no row and once with two rows. The tip must appear
		// both times, so its first and last positions differ.
		assertTrue(out, out.indexOf("tip: 只能选择一条数据。") != out.lastIndexOf("tip: 只能选择一条数据。"));
		out = run("select 7603002", "op test");
		assertTrue(out, out.contains("tip: 请先启用API后再执行测试。"));
		out = run("select 7603001", "op test");
		assertTrue(out, out.contains("form shown: isc_webapi_test Modal ADDNEW {webapi=7603001} \"API测试\""));
	}

	@Test
	public void showsTheLogsAndTheImportRecords() {
		String out = run(LIST, "select 7603001,7603002", "op show_log", "op view_webapi_imp");
		assertTrue(out, out.contains("form shown: list isc_apic_log") && out.contains("filter [(api_type = isc_apic_webapi) AND (api_number in [apl76_on, apl76_off])]"));
		assertTrue(out, out.contains("form shown: list isc_dts_imp") && out.contains("filter [res_type like %(isc_apic_webapi)]"));
	}

	@Test
	public void opensALinkedRowInATab() {
		run(LIST);
		int row = 0;
		// The row index of apl76_off depends on what else the list holds, so the loop searches for
		// it.
		while (!"apl76_off".equals(((ListView) view()).getList().getRows().get(row).getString("number"))) {
			row++;
		}
		String out = run("link number " + row);
		// Following the number link opens that bill in view mode on a new tab.
		assertTrue(out, out.contains("form shown: isc_apic_webapi pk=7603002 MainNewTabPage VIEW {}"));
	}
}
