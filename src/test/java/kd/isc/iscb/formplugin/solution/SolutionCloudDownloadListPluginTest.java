/*
 * Tests the list of solutions offered by the market, laid out as files: a categories file and one
 * package file under solutions. A local solution with the same id at version 1.0 is inserted, so
 * the list can show the local version next to the market's 2.0 and download and compare have a row
 * to update. Each test removes the files, the portal URL parameter and the BASE-derived rows
 * afterwards.
 */
package kd.isc.iscb.formplugin.solution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.list.BillList;
import kd.isc.iscb.formplugin.ResourceTestCase;

public class SolutionCloudDownloadListPluginTest extends ResourceTestCase {
	private static final long BASE = 9_413_500L;
	private static final String OPEN = "open isc_solution_cloud solution.SolutionCloudDownloadListPlugin";
	/**
	 * Directory of the market files, given by market() before each test.
	 */
	private Path market;

	/** The market: two categories and a package of version 2.0 in the first, holding one scheme. */
	@Before
	public void layOutTheMarket() throws IOException {
		market = market();
		// Two categories, BASE + 1 and BASE + 2; the package belongs to the first.
		Files.write(market.resolve("categories.json"), ("[{\"id\": " + (BASE + 1) + ", \"number\": \"scd_erp\", \"name\": \"ERP\"}, {\"id\": " + (BASE + 2)
				+ ", \"number\": \"scd_hr\", \"name\": \"HR\"}]").getBytes(StandardCharsets.UTF_8));
		// The data copy as a JSON string nested in the package JSON; the Java escapes yield \" in
		// the file, so it stays one string value.
		String content = "{\\\"number\\\": \\\"scd_dc\\\", \\\"name\\\": \\\"Market copy\\\", \\\"id\\\": " + (BASE + 20) + ", \\\"$entityname\\\": \\\"isc_data_copy\\\"}";
		Files.write(market.resolve("solutions/scd_sol.json"), ("[{\"id\": " + (BASE + 10) + ", \"number\": \"scd_sol\", \"name\": \"Market orders\", \"group\": \""
				+ (BASE + 1) + "\", \"version\": \"2.0\", \"status\": \"C\", \"key_words\": \"ERP\", \"main_resources\": [{\"main_res_type\": \"isc_data_copy\","
				+ " \"main_res_number\": \"scd_dc\", \"main_res_name\": \"Market copy\", \"main_res_pk\": \"" + (BASE + 20) + "\", \"main_res_content_tag\": \"" + content
				+ "\"}]}]").getBytes(StandardCharsets.UTF_8));
		// The local copy of the market solution under the same id, one version behind.
		run("sql insert into t_isc_solution_center (fid, fnumber, fname, fversion) values (" + (BASE + 10) + ", 'scd_sol', 'Market orders', '1.0')");
	}

	@After
	public void cleanUp() throws IOException {
		Files.deleteIfExists(market.resolve("solutions/scd_sol.json"));
		Files.deleteIfExists(market.resolve("categories.json"));
		run("sql delete from t_bos_app_param where fkey = 'dev_portal_url'");
		clean(BASE, "scd");
	}

	private BillList list() {
		return view().getControl("billlistap");
	}

	@Test
	public void browsesSearchesAndPagesTheMarketWithTheLocalVersions() {
		// the list takes the market's categories: the tree shows them from the next time on
		run(OPEN, "close", OPEN);
		// The second open shows the categories saved by the first.
		assertEquals("[全部分类[ERP, HR]]", String.valueOf(state("treeviewap", "nodes")));
		assertEquals(1, list().getRows().size());
		// The introduction column carries the local version 1.0, and the version cell of row 0
		// gets a colour style.
		assertEquals("1.0", list().getRows().get(0).get("introduction"));
		assertTrue(String.valueOf(state("billlistap", "styles")).contains("version[0]=#ff991c"));
		// The second category holds no package.
		run("node treeviewap " + (BASE + 2));
		assertEquals(0, list().getRows().size());
		// A search with no match empties the list even within the right category.
		run("node treeviewap " + (BASE + 1), "search solution_search nothing");
		assertEquals(0, list().getRows().size());
		// The two pager commands differ only in their first argument; with 2 the single match is
		// not shown, with 1 it is.
		run("search solution_search Market", "pager billlistap 2 1");
		assertEquals(0, list().getRows().size());
		run("pager billlistap 1 1");
		assertEquals("scd_sol", list().getRows().get(0).get("number"));
	}

	@Test
	public void downloadsTheSelectedSolutionsIntoMySolutions() {
		// Confirming with nothing selected only gives a tip.
		String out = run(OPEN, "op confirm");
		assertTrue(out, out.contains("tip: 请至少选择一条数据"));
		// The download replaces the local 1.0 row with the package: version 2.0, status C and its
		// data copy as main resource.
		out = finishJob(run("select billlistap " + (BASE + 10), "op confirm", "confirm confirmDownload yes"));
		out = run("sql select s.fversion, s.fstatus, m.ftype, m.fnumber from t_isc_solution_center s join t_isc_solution_mr m on m.fid = s.fid where s.fid = " + (BASE + 10));
		assertTrue(out, out.contains("fversion=2.0, fstatus=C, ftype=isc_data_copy, fnumber=scd_dc"));
	}

	@Test
	public void comparesWithTheLocalSolutionAndOpensItOnThePortal() {
		// The comparison form receives the local and market versions and the main resources.
		String out = run(OPEN, "select billlistap " + (BASE + 10), "op local_cloud_compare");
		assertTrue(out, out.contains("form shown: isc_diff_comp Modal") && out.contains("version=1.0") && out.contains("version=2.0")
				&& out.contains("main_resources=[{type=isc_data_copy, number=scd_dc"));
		// The number link needs the dev_portal_url app parameter; without it only a tip appears.
		out = run("link number 0");
		assertTrue(out, out.contains("tip: 开发者门户url未配置。"));
		// The parameter value is a JSON string, and the link appends the solution id after a
		// slash.
		out = run("sql insert into t_bos_app_param (fappid, fkey, fvalue) values ('iscb', 'dev_portal_url', '\"http://portal.test/solutions\"')", "link number 0");
		assertTrue(out, out.contains("url: http://portal.test/solutions/" + (BASE + 10)));
	}
}
