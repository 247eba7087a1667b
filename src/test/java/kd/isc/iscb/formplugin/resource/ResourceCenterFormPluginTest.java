/*
 * Tests the resource centre form over a seeded solution that downloaded() creates through
 * makeSolution. The tests list resources by category, search and page, with a deployed flag. They
 * view and diff packaged resources, and deploy a resource with its dependencies, which is refused
 * when isc.proc.env is set. They also refresh a solution's resource list from a market JSON file.
 * entry() turns a resource number into the entry id that row selection needs, and cleanUp()
 * removes the property, the market file and the seeded rows.
 */
package kd.isc.iscb.formplugin.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.BillList;
import kd.isc.iscb.formplugin.ResourceTestCase;

public class ResourceCenterFormPluginTest extends ResourceTestCase {
	/**
	 * The seeded rows use ids from BASE: BASE + 4 is the metadata schema, BASE + 6 the data copy
	 * and BASE + 7 the service flow.
	 */
	private static final long BASE = 9_413_600L;
	private static final String OPEN = "open isc_resource_center resource.ResourceCenterFormPlugin";
	/**
	 * Set by downloaded() and read by entry() and the market JSON.
	 */
	private long solution;

	@After
	public void cleanUp() throws IOException {
		System.clearProperty("isc.proc.env");
		Files.deleteIfExists(market().resolve("solutions/rcf_sol.json"));
		clean(BASE, "rcf");
	}

	/** The solution of the seeded rows, downloaded: its resources are in the resource centre. */
	private void downloaded() {
		solution = makeSolution(BASE, "rcf");
		// Closes the current view before each test opens the resource centre itself.
		run("close");
	}

	private String entry(String number) {
		// A resource may be a main resource (t_isc_solution_mr) or a referenced one
		// (t_isc_solution_rr), so both are searched and the first entry id found is used.
		Matcher m = Pattern.compile("fentryid=(\\d+)").matcher(run("sql select fentryid from t_isc_solution_mr where fid = " + solution + " and fnumber = '" + number
				+ "' union all select fentryid from t_isc_solution_rr where fid = " + solution + " and fnumber = '" + number + "'"));
		assertTrue(m.find());
		return m.group(1);
	}

	private BillList list() {
		return view().getControl("billlistap");
	}

	private DynamicObject row(String number) {
		for (DynamicObject r : list().getRows()) {
			// Returns null when the number is not on the current page.
			if (number.equals(r.get("main_resources.main_res_number"))) {
				return r;
			}
		}
		return null;
	}

	@Test
	public void listsTheResourcesOfSolutionsByCategorySearchAndPage() {
		downloaded();
		// every resource of the solution but the link (no category shows links)
		run(OPEN, "search searchap rcf_");
		assertEquals(6, list().getRows().size());
		assertEquals(Boolean.TRUE, row("rcf_sf").get("is_deployed"));
		run("node treeviewap dir_datacopy", "search searchap rcf_");
		assertEquals(1, list().getRows().size());
		assertEquals("rcf_dc", list().getRows().get(0).get("main_resources.main_res_number"));
		run("node treeviewap isc_metadata_schema", "search searchap rcf_");
		assertEquals(2, list().getRows().size());
		// Page 2 with 4 rows per page holds the last 2 of the 6 matches.
		run("node treeviewap ROOT", "search searchap rcf_", "pager billlistap 2 4");
		assertEquals(2, list().getRows().size());
		// After the flow row is deleted and the list reloads, the flag turns false, so it follows
		// the live tables.
		run("sql delete from t_isc_service_flow where fid = " + (BASE + 7), "pager billlistap 1 20");
		assertEquals(Boolean.FALSE, row("rcf_sf").get("is_deployed"));
	}

	@Test
	public void showsAndComparesPackagedResources() {
		downloaded();
		String out = run(OPEN, "select billlistap " + entry("rcf_dc"), "op viewcontent");
		assertTrue(out, out.contains("form shown: isc_text_content_dialog Modal VIEW {content={") && out.contains("\"number\":\"rcf_dc\""));
		out = run("op res_diff_local");
		// The packaged side of the diff is labelled with its name plus （方案包）.
		assertTrue(out, out.contains("form shown: isc_diff_comp Modal") && out.contains("$version=Copy orders（方案包）"));
		out = run("select billlistap " + entry("rcf_src"), "op res_diff_comp");
		// Resources of different types cannot be compared, and this selection yields that tip.
		assertTrue(out, out.contains("tip: 所选资源不属于同一类型，无法比较"));
		// Reopening gives a fresh selection of the source and target, which are of one type and
		// each shown under its version label.
		out = run("close", OPEN, "select billlistap " + entry("rcf_src") + "," + entry("rcf_tar"), "op res_diff_comp");
		assertTrue(out, out.contains("form shown: isc_diff_comp Modal") && out.contains("$version=Orders") && out.contains("$version=Order copy"));
	}

	@Test
	public void deploysAResourceWithTheResourcesItDependsOn() {
		downloaded();
		// The data copy and source schema are deleted so that deploying must insert them again.
		run("sql delete from t_iscb_data_copy where fid = " + (BASE + 6), "sql delete from t_isc_metadata_schema where fid = " + (BASE + 4));
		String out = run(OPEN, "select billlistap " + entry("rcf_dc"), "op deploy");
		Matcher m = Pattern.compile("form shown: isc_dts_solution_deploy pk=(\\d+) Modal EDIT").matcher(out);
		assertTrue(out, m.find());
		out = run("sql select fnumber, foperation from t_iscb_dts_imp_rrs2 where fid = " + m.group(1) + " order by fseq");
		// The plan lists dependencies before their dependents: the type before the link, and the
		// data source before the schema. It includes the target and leaves out the service flow.
		assertTrue(out, out.indexOf("rcf_type") < out.indexOf("rcf_link") && out.indexOf("rcf_ds") < out.indexOf("rcf_src") && out.contains("rcf_tar")
				&& out.contains("foperation=INSERT") && !out.contains("rcf_sf"));
		run("open isc_dts_solution_deploy solution.SolutionDeployFormPlugin,tools.FileResourceImportFormPlugin");
		assertEquals("Resource centre(isc_resouce_center)", value("res_type"));
		// The import has to be confirmed, then its job is run to the end.
		finishJob(run("op import", "confirm import yes"));
		out = run("sql select (select count(*) from t_iscb_data_copy where fid = " + (BASE + 6) + ") dc, (select count(*) from t_isc_metadata_schema where fid = "
				+ (BASE + 4) + ") src");
		// Both deleted rows are back, one each.
		assertTrue(out, out.contains("dc=1, src=1"));

		System.setProperty("isc.proc.env", "true");
		// With the production flag set, the deploy button is hidden and the operation itself is
		// refused.
		out = run("close", "close", OPEN, "show", "select billlistap " + entry("rcf_dc"), "op deploy");
		assertTrue(out, out.contains("control deploy {visible=false}") && out.contains("error: 生产环境不允许执行该操作。"));
	}

	@Test
	public void refreshesTheResourceListOfASolutionFromTheMarket() throws IOException {
		downloaded();
		Path market = market();
		// The market copy has version 1.1, one renamed main resource and no referenced resources.
		Files.write(market.resolve("solutions/rcf_sol.json"), ("[{\"id\": " + solution + ", \"number\": \"rcf_sol\", \"name\": \"Order solution\", \"version\": \"1.1\","
				+ " \"main_resources\": [{\"main_res_type\": \"isc_service_flow\", \"main_res_number\": \"rcf_sf\", \"main_res_name\": \"Order flow 1.1\"}]}]")
				.getBytes(StandardCharsets.UTF_8));
		String out = run(OPEN, "op update_resource_list");
		// Without a selected row, the refresh asks for exactly one.
		assertTrue(out, out.contains("tip: 只能选择一条数据"));
		finishJob(run("select billlistap " + entry("rcf_dc"), "op update_resource_list"));
		out = run("sql select s.fversion, m.fname, (select count(*) from t_isc_solution_rr r where r.fid = s.fid) refs from t_isc_solution_center s join t_isc_solution_mr m on m.fid = s.fid where s.fid = " + solution);
		// The version and name take the market values, and the referenced rows drop to 0 because
		// the market list has none.
		assertTrue(out, out.contains("fversion=1.1, fname=Order flow 1.1, refs=0"));
	}
}
