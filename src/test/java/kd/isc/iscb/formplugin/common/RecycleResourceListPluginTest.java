/*
 * Tests the recycle bin. Deleting a data copy scheme and a service flow moves them into
 * t_isc_res_recycle, and restoring brings them back with their ids and references.
 * ResourceTestCase's seed and clean set up and remove the rrl resources under BASE, and cleanUp
 * runs after each test.
 */
package kd.isc.iscb.formplugin.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;

import kd.isc.iscb.formplugin.ResourceTestCase;

public class RecycleResourceListPluginTest extends ResourceTestCase {
	/**
	 * Ids here are offsets from BASE: BASE+6 is the scheme rrl_dc, BASE+7 the flow rrl_sf, and
	 * BASE+90 a recycle row for a link.
	 */
	private static final long BASE = 9_413_200L;
	private static final String LIST = "list isc_res_recycle common.RecycleResourceListPlugin";

	@After
	public void cleanUp() {
		clean(BASE, "rrl");
	}

	/** The id of the recycle bin's row of a deleted resource. */
	private String recycled(long resid) {
		// The recycle row id is parsed from the SQL output by its fid= pair. The assertion fails
		// the test when nothing was recycled.
		Matcher m = Pattern.compile("fid=(\\d+)").matcher(run("sql select fid from t_isc_res_recycle where fresid = " + resid));
		assertTrue(m.find());
		return m.group(1);
	}

	@Test
	public void aDeletedSchemeAndFlowAreRestoredWithTheirIds() {
		seed(BASE, "rrl");
		run("list isc_service_flow", "select " + (BASE + 7), "op delete", "close");
		run("list isc_data_copy dc.DataCopyListPlugin", "select " + (BASE + 6), "op delete", "close");
		String out = run("sql select fres_type, fnumber, fdeleter from t_isc_res_recycle where fresid in (" + (BASE + 6) + ", " + (BASE + 7) + ") order by fresid");
		assertTrue(out, out.contains("fres_type=isc_data_copy, fnumber=rrl_dc, fdeleter=1") && out.contains("fres_type=isc_service_flow, fnumber=rrl_sf, fdeleter=1"));
		// The second line of the output holds n=0: the scheme is gone from its table.
		assertEquals("n=0", run("sql select count(*) n from t_iscb_data_copy where fid = " + (BASE + 6)).split("\n")[1].trim());

		out = run(LIST, "select " + recycled(BASE + 6), "op restore");
		assertTrue(out, out.contains("success: 还原成功。"));
		out = run("sql select d.fnumber, d.fsource_schema, count(m.fentryid) n from t_iscb_data_copy d join t_iscb_data_copy_mapping m on m.fid = d.fid where d.fid = "
				+ (BASE + 6) + " group by d.fnumber, d.fsource_schema");
		// The restored scheme keeps its source schema BASE+4 and both of its mapping entries.
		assertTrue(out, out.contains("fnumber=rrl_dc, fsource_schema=" + (BASE + 4) + ", n=2"));
		// a resource already back is not restored again
		assertTrue(run("op restore").contains("tip: 资源已存在，当前已删除资源不会还原。"));
		run("select " + recycled(BASE + 7), "op restore");
		out = run("sql select fres_category, fresouce from t_isc_service_flow_res where fid = " + (BASE + 7));
		// The restored flow's resource entry points again at the scheme's id.
		assertTrue(out, out.contains("fres_category=isc_data_copy, fresouce=" + (BASE + 6)));
	}

	@Test
	public void linksAreNotRestoredAndTheButtonCanBeHidden() {
		// A link is put in the recycle bin directly through SQL, and restore rejects that resource
		// type.
		run("sql insert into t_isc_res_recycle (fid, fres_type, fresid, fnumber, fres_content_tag) values (" + (BASE + 90) + ", 'isc_database_link', "
				+ (BASE + 91) + ", 'rrl_link', '{\"number\": \"rrl_link\"}')");
		String out = run(LIST, "select " + (BASE + 90), "op restore");
		assertTrue(out, out.contains("连接配置不支持还原。"));
		// the history of a resource opened without its restore button
		run("close", "sql insert into t_isc_service_flow (fid, fnumber) values (" + (BASE + 7) + ", 'rrl_sf')", "list isc_service_flow common.ResourceListPlugin",
				"select " + (BASE + 7), "op show_history2", "list isc_res_history common.RecycleResourceListPlugin");
		// show_history2 opens the history list with its restore button hidden.
		assertEquals(Boolean.FALSE, state("restore", "visible"));
	}
}
