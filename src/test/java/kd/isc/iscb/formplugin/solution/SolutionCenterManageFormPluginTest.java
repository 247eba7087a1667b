/*
 * Tests the solution maintenance form on solutions built by makeSolution. It checks which
 * referenced resources are collected and in what order, the size stored for the package, the
 * required field of application, export to a zip and import of it after the local rows are
 * deleted, and the keyword, detail, main resource and compare operations. The solution.user.type
 * property is set to admin where export or the admin-only field must show, and is cleared after
 * each test.
 */
package kd.isc.iscb.formplugin.solution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Test;

import kd.isc.iscb.formplugin.ResourceTestCase;

public class SolutionCenterManageFormPluginTest extends ResourceTestCase {
	private static final long BASE = 9_413_300L;

	@After
	public void cleanUp() {
		// Cleared first, so admin mode set by one test doesn't carry into the next.
		System.clearProperty("solution.user.type");
		clean(BASE, "scm");
	}

	@Test
	public void aSolutionOfResourcesTakesTheResourcesTheyReferTo() {
		long id = makeSolution(BASE, "scm");
		String out = run("sql select ftype, fnumber, fres_pk from t_isc_solution_mr where fid = " + id + " order by fseq");
		// The data copy BASE + 6 and the service flow BASE + 7 are the main resources.
		assertTrue(out, out.contains("ftype=isc_data_copy, fnumber=scm_dc, fres_pk=" + (BASE + 6)) && out.contains("ftype=isc_service_flow, fnumber=scm_sf"));
		out = run("sql select ftype, fnumber from t_isc_solution_rr where fid = " + id + " order by fseq");
		// Referenced rows come in dependency order, type before link before ds, and the main data
		// copy is not repeated among them.
		assertTrue(out, out.indexOf("scm_type") < out.indexOf("scm_link") && out.indexOf("scm_link") < out.indexOf("scm_ds") && out.contains("scm_src")
				&& out.contains("scm_tar") && !out.contains("scm_dc"));
		assertEquals(7, value("res_count"));
		// Puts the sum of the content lengths of all main and referenced rows next to the stored
		// size.
		out = run("sql select fsize, (select sum(length(fcontent_tag)) from t_isc_solution_mr where fid = s.fid) + (select sum(length(fcontent_tag)) from t_isc_solution_rr"
				+ " where fid = s.fid) total from t_isc_solution_center s where fid = " + id);
		// The whole output is reduced to the two numbers, e.g. "... fsize=1200, total=1200"
		// becomes "1200 1200", so size and total must match.
		String[] sizes = out.replaceAll("(?s).*fsize=(\\d+), total=(\\d+).*", "$1 $2").split(" ");
		assertEquals(sizes[1], sizes[0]);
	}

	@Test
	public void aSolutionNeedsItsFieldOfApplication() {
		// Saving without a group is blocked with a tip and no save message.
		String out = run("open isc_solution_center_m solution.SolutionCenterManageFormPlugin", "set number scm_nogroup", "op save");
		assertTrue(out, out.contains("tip: 请填写“所属领域”。") && !out.contains("save succeeded"));
	}

	@Test
	public void theExportedPackageDeploysItsResourcesAgain() throws IOException {
		// Set before the solution is made and shown, so the export control is visible.
		System.setProperty("solution.user.type", "admin");
		long id = makeSolution(BASE, "scm");
		String out = run("show");
		assertTrue(out, out.contains("control export {visible=true}"));
		out = run("op export", "confirm export yes");
		assertTrue(out, out.contains("success: 导出成功。"));
		Path zip = downloaded(out);
		// The first entry of the package is named after the solution number.
		try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip), StandardCharsets.UTF_8)) {
			ZipEntry e = in.getNextEntry();
			assertEquals("scm_sol.json", e.getName());
		}
		// Export moves the solution to status C.
		assertTrue(run("sql select fstatus from t_isc_solution_center where fid = " + id).contains("fstatus=C"));

		// The solution and its local resources are deleted so only the package can bring them
		// back; the zip is then uploaded into a file import bill for solutions.
		run("close", "sql delete from t_iscb_data_copy where fid = " + (BASE + 6), "sql delete from t_isc_service_flow where fid = " + (BASE + 7),
				"sql delete from t_isc_metadata_schema where fid = " + (BASE + 4), "sql delete from t_isc_solution_center where fid = " + id,
				"open isc_dts_imp tools.FileResourceImportFormPlugin entity=isc_solution_center", "upload attachmentpanel " + zip);
		// Saving parses the upload into a bill whose main row is the solution, ready to import.
		finishJob(run("op save"));
		out = run("sql select ftype, fnumber, fstate from t_iscb_dts_imp_mrs2 where fid = " + value("id") + " order by fseq");
		assertTrue(out, out.contains("ftype=Solution(isc_solution_center), fnumber=scm_sol, fstate=READY"));
		out = finishJob(run("op import", "confirm import yes"));
		assertEquals("SUCCESS", value("state"));
		out = run("sql select fis_deployed, fdeploytimes from t_isc_solution_center where fid = " + id);
		assertTrue(out, out.contains("fis_deployed=1, fdeploytimes=1"));
		// After import the data copy, the source schema and the flow's reference to the data copy
		// exist again.
		out = run("sql select (select count(*) from t_iscb_data_copy where fid = " + (BASE + 6) + ") dc, (select count(*) from t_isc_metadata_schema where fid = "
				+ (BASE + 4) + ") src, (select count(*) from t_isc_service_flow_res where fresouce = " + (BASE + 6) + ") ref");
		assertTrue(out, out.contains("dc=1, src=1, ref=1"));
	}

	@Test
	public void keywordsAndDetailAreEditedAndThePackageComparedWithTheResources() {
		long id = makeSolution(BASE, "scm");
		run("sql insert into t_isc_solution_keywords (fid, fnumber, fname) values (" + (BASE + 81) + ", 'scm_kw1', '免费'), (" + (BASE + 82) + ", 'scm_kw2', 'ERP')");
		// The keyword picker's selection is joined with 、 in the field.
		String out = run("click key_words", "list isc_solution_keywords", "select " + (BASE + 81) + "," + (BASE + 82), "op returndata");
		assertEquals("免费、ERP", value("key_words"));
		// modify puts the form into edit, so the rich text detail becomes visible and editable.
		out = run("op modify", "text richtext_detail <p>Orders</p>", "show");
		assertTrue(out, out.contains("control richtext_detail {visible=true") && out.contains("status=EDIT"));
		// Deleting main row 1 and saving with confirmation leaves one main resource and stores the
		// detail HTML.
		finishJob(run("row main_resources 1", "op delete_main_res main_resources", "op save", "confirm presetSave yes"));
		assertEquals("<p>Orders</p>", value("detail_tag"));
		assertEquals(1, view().getModel().getEntryEntity("main_resources").size());

		// update_res opens the comparison form; closing it with UPDATED reports the update as
		// done.
		out = run("op update_res");
		assertTrue(out, out.contains("form shown: isc_resource_compare pk=") && out.contains("\"方案对比\""));
		out = run("open isc_resource_compare", "close \"UPDATED\"");
		assertTrue(out, out.contains("success: 资源更新完成。"));
		// With the main data copy gone, update_res names it as missing instead of comparing.
		run("sql delete from t_iscb_data_copy where fid = " + (BASE + 6));
		assertTrue(run("op update_res").contains("编码为：scm_dc的主资源Data copy scheme已不存在；"));
		// Removes the compare rows that update_res left for this solution.
		run("sql delete from t_isc_resource_compare where fid in (select fid from t_isc_resource_compare where fsolution = " + id + ")");

		System.setProperty("solution.user.type", "admin");
		// Reopened as admin, the form shows the freemark image URL.
		out = run("close", "open isc_solution_center_m solution.SolutionCenterManageFormPlugin pk=" + id, "show");
		assertTrue(out, out.contains("field freemark1 = http://") && out.contains("/kingdee/isc/solution_images/freemark.png"));
	}
}
