/*
 * Tests the deploy form on deploy bills inserted by SQL in a chosen progress state, opened from
 * the solution center or the resource center. It checks that import marks only solution bills as
 * deployed and that the import mode of selected main rows can be switched, with the styles
 * following. It also checks that parsed bills highlight local changes and show a tip only when
 * opened from the solution center, and what closing does to parsed and imported bills.
 */
package kd.isc.iscb.formplugin.solution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.isc.iscb.formplugin.HostTestCase;

public class SolutionDeployFormPluginTest extends HostTestCase {
	/**
	 * Opens the deploy form with the plugin under test; the bill id is appended.
	 */
	private static final String OPEN = "open isc_dts_solution_deploy solution.SolutionDeployFormPlugin pk=";

	/** A parsed deploy bill of a solution with two main resources (one changed locally) and one referenced one. */
	private void deployBill(long id, long solutionId, String resType, String progress) {
		// Entry ids are the bill id with a digit appended, e.g. bill 9322021 gives 93220211 and
		// 93220212 for the main rows and 93220213 for the referenced one. Only sf_a has a local
		// time differing from its resource time; sf_b has none and erp_link's matches.
		run("sql insert into t_isc_solution_center (fid, fnumber, fname, fis_deployed) values (" + solutionId + ", 'sol_" + solutionId
				+ "', 'Order sync', '0')",
				"sql insert into t_iscb_dts_imp2 (fid, fbillno, fresid, fres_type, fprogress) values (" + id + ", 'D" + id + "', '" + solutionId
						+ "', '" + resType + "', '" + progress + "')",
				"sql insert into t_iscb_dts_imp_mrs2 (fentryid, fid, fseq, foperation, fnumber, fres_time, flocal_time) values (" + id
						+ "1, " + id + ", 1, 'INSERT', 'sf_a', '2024-05-01 10:00:00', '2024-04-01 09:00:00'), (" + id + "2, " + id
						+ ", 2, 'INSERT', 'sf_b', '2024-05-01 10:00:00', null)",
				"sql insert into t_iscb_dts_imp_rrs2 (fentryid, fid, fseq, foperation, fnumber, fres_time, flocal_time) values (" + id
						+ "3, " + id + ", 1, 'INSERT', 'erp_link', '2024-05-01 10:00:00', '2024-05-01 10:00:00')");
	}

	@Test
	public void importMarksOnlyASolutionAsDeployed() {
		// Same progress, different resource types: a solution bill and a service flow bill.
		deployBill(9_322_001L, 5_322_901L, "Solution(isc_solution_center_m)", "IMPORTING");
		deployBill(9_322_002L, 5_322_902L, "Service flow(isc_service_flow)", "IMPORTING");
		// The solution center is opened as parent, and the first deploy form is closed before the
		// second opens.
		run("open isc_solution_center", OPEN + 9_322_001L, "op import", "close", OPEN + 9_322_002L, "op import");
		String out = run("sql select fid, fis_deployed from t_isc_solution_center where fid in (5322901, 5322902) order by fid");
		assertTrue(out, out.contains("fid=5322901, fis_deployed=1"));
		assertTrue(out, out.contains("fid=5322902, fis_deployed=0"));
	}

	@Test
	public void importModeOfTheSelectedMainResources() {
		deployBill(9_322_011L, 5_322_911L, "Solution(isc_solution_center_m)", "PARSED");
		// Without a selected row the mode change is refused.
		String out = run("open isc_solution_center", OPEN + 9_322_011L, "op main_res_mode_update");
		assertTrue(out, out.contains("error: 请选择需要变更导入方式的主资源。"));

		// Only the selected row 1 becomes UPDATE and is styled red; row 0 keeps INSERT.
		out = run("row main_resources 1", "op main_res_mode_update");
		assertTrue(out, out.contains("success: 选定的1个主资源已被设置为“覆盖”导入方式。"));
		assertEquals("UPDATE", view().getModel().getValue("main_importing_operation", 1));
		assertEquals("INSERT", view().getModel().getValue("main_importing_operation", 0));
		assertEquals("[main_importing_operation[1]=red]", String.valueOf(state("main_resources", "styles")));

		// Switching back to insert resets both the value and the style to black.
		run("op main_res_mode_insert");
		assertEquals("INSERT", view().getModel().getValue("main_importing_operation", 1));
		assertEquals("[main_importing_operation[1]=black]", String.valueOf(state("main_resources", "styles")));
	}

	@Test
	public void parsedBillShowsLocalChangesAndTheTipOnlyFromTheSolutionCenter() {
		deployBill(9_322_021L, 5_322_921L, "Solution(isc_solution_center_m)", "PARSED");
		String out = run("open isc_solution_center", OPEN + 9_322_021L);
		assertTrue(out, out.contains("message: 部署提示"));
		// Only row 0, sf_a, whose local time differs from its resource time, gets the highlight
		// colour; rows with no local time or an equal one stay black.
		assertEquals("[main_local_time[0]=#ee812a, main_local_time[1]=black]", String.valueOf(state("main_resources", "styles")));
		assertEquals("[ref_local_time[0]=black]", String.valueOf(state("ref_resources", "styles")));

		// Both forms are closed and the bill is reopened from the resource center, where no tip
		// shows.
		out = run("close", "close", "open isc_resource_center", OPEN + 9_322_021L);
		assertTrue(out, !out.contains("部署提示"));
	}

	@Test
	public void closingDropsAParsedBillAndReturnsAnImportedOne() {
		deployBill(9_322_031L, 5_322_931L, "Solution(isc_solution_center_m)", "PARSED");
		deployBill(9_322_032L, 5_322_932L, "Solution(isc_solution_center_m)", "IMPORTED");
		// Closing a parsed bill deletes it.
		run("open isc_solution_center", OPEN + 9_322_031L, "close");
		String out = run("sql select count(*) as n from t_iscb_dts_imp2 where fid = 9322031");
		assertTrue(out, out.contains("n=0"));

		// Closing an imported bill keeps it and returns the solution id with progress=true to the
		// parent.
		out = run(OPEN + 9_322_032L, "close");
		assertTrue(out, out.contains("returned to parent: {") && out.contains("id=5322932") && out.contains("progress=true"));
		out = run("sql select count(*) as n from t_iscb_dts_imp2 where fid = 9322032");
		assertTrue(out, out.contains("n=1"));
	}
}
