/*
 * Tests the resource history list. versions inserts data source 8890100 and three history rows:
 * versions 1 and 2 of that data source, and one version of a link. Tests compare two versions and
 * restore version 1 over the data source. They also check that restoring the latest version, a
 * link, or two selected rows is refused. drop deletes all these rows after every test.
 */
package kd.isc.iscb.formplugin.trace;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import kd.isc.iscb.formplugin.HostTestCase;
import kd.isc.iscb.formplugin.dc.meta.MetaFixture;

/** The versions of a resource: compare two, restore an older one over the resource. */
public class ResourceHistoryListPluginTest extends HostTestCase {
	private static final String LIST = "list isc_res_history trace.ResourceHistoryListPlugin";

	@After
	public void drop() {
		// Clears every history id from 8890001 to 8890009 and the data source, whether or not the
		// test passed.
		MetaFixture.h2("delete from t_isc_res_history where fid between 8890001 and 8890009", "delete from t_isc_data_source where fid = 8890100");
	}

	private static void versions() {
		// Version 2 is the highest history version of 8890100; row 8890003 is for a link, 8890101,
		// which is never inserted.
		MetaFixture.h2("insert into t_isc_data_source (fid, fnumber, fname, fdescription) values (8890100, 'ds889', 'Now', 'v3')",
				"insert into t_isc_res_history (fid, fresid, fres_type, fversion, foperate_key, fres_content_tag, fcreated_time) values "
						+ "(8890001, 8890100, 'isc_data_source', 1, 'save', '{\"number\": \"ds889\", \"name\": \"First\", \"description\": \"v1\"}', '2024-01-01 10:00:00'), "
						+ "(8890002, 8890100, 'isc_data_source', 2, 'save', '{\"number\": \"ds889\", \"name\": \"Second\", \"description\": \"v2\"}', '2024-01-02 10:00:00'), "
						+ "(8890003, 8890101, 'isc_database_link', 1, 'save', '{\"number\": \"link889\"}', '2024-01-02 10:00:00')");
	}

	@Test
	public void comparesTwoVersionsAndRestoresOne() {
		versions();
		// The rows are selected as 2 then 1, yet A shows version 1 and B version 2.
		String out = run(LIST, "select 8890002,8890001", "op diff_comp");
		assertTrue(out, out.contains("form shown: isc_diff_comp") && out.contains("A={number=ds889, name=First, description=v1}")
				&& out.contains("B={number=ds889, name=Second, description=v2}"));
		// After confirmation, restoring version 1 writes its name and description over the current
		// row.
		out = run(LIST, "select 8890001", "op restore", "confirm continue_restore yes", "sql select fname, fdescription from t_isc_data_source where fid = 8890100");
		assertTrue(out, out.contains("success: 还原成功") && out.contains("fname=First, fdescription=v1"));
	}

	@Test
	public void refusesToRestoreTheLatestVersionOrALink() {
		versions();
		String out = run(LIST, "select 8890002", "op restore", "confirm continue_restore yes");
		assertTrue(out, out.contains("tip: 已是当前版本"));
		// Links are refused before any confirmation is asked, so no confirm appears in the output.
		out = run(LIST, "select 8890003", "op restore");
		assertTrue(out, out.contains("tip: 连接配置不支持还原。") && !out.contains("confirm"));
		out = run(LIST, "select 8890001,8890002", "op restore");
		assertTrue(out, out.contains("tip: 只能选择一行"));
	}
}
