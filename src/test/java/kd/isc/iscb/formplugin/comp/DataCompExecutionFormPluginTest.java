/*
 * Tests the form plugin of a data comparison execution. Each test inserts a comparison, an
 * execution and its detail rows with SQL, then opens the execution form by its pk. It checks the
 * conclusion text, the field values and the forms the plugin opens. Tests that count details also
 * seed a second execution, whose detail rows must not be counted in the first one's figures.
 */
package kd.isc.iscb.formplugin.comp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.isc.iscb.formplugin.HostTestCase;

public class DataCompExecutionFormPluginTest extends HostTestCase {
	private static final String OPEN = "open isc_data_comp_exe comp.DataCompExecutionFormPlugin pk=";

	/**
	 * Inserts a comparison and an execution under the same id, with a source count of 120 and an
	 * execute count of 1. It also adds one detail row per given compensate state, with detail ids
	 * id*10+i and data keys K0, K1 and so on. For id 9321001 with five states, the details are
	 * 93210010 to 93210014.
	 */
	private void execution(long id, String state, int noExist, int noSyn, String... detailStates) {
		run("sql insert into t_isc_data_comp (fid, fnumber, fname) values (" + id + ", 'comp_" + id + "', 'Orders compared with the ERP system')",
				"sql insert into t_isc_data_comp_exe (fid, fnumber, fdata_comp, fstate, fsource_count, ftar_no_exist_count, ftar_no_syn_count, fexecute_count)"
						+ " values (" + id + ", 'EXE-" + id + "', " + id + ", '" + state + "', 120, " + noExist + ", " + noSyn + ", 1)");
		for (int i = 0; i < detailStates.length; i++) {
			run("sql insert into t_isc_data_comp_exe_det (fid, fdata_comp_exe, fcompensate_state, fdata_key) values (" + (id * 10 + i) + ", " + id
					+ ", '" + detailStates[i] + "', 'K" + i + "')");
		}
	}

	@Test
	public void summaryCountsTheDetailRowsOfThisExecutionByState() {
		// Of the five details, two are S, one is F and two are N, so the conclusion reads 2
		// succeeded, 1 failed and 2 not run. The F detail of 9321002 must not raise the failure
		// count.
		execution(9_321_001L, "S", 3, 2, "S", "S", "F", "N", "N");
		execution(9_321_002L, "S", 1, 0, "F");
		run(OPEN + 9_321_001L);
		assertEquals("目标单中缺失行数：3行；目标单中未更新行数：2行；补偿成功：2 行；补偿失败：1 行；未执行补偿：2 行，请及时同步。", value("conclusion"));
		assertEquals("VIEW", view().getStatus().toString());

		// fresh_bill reads the execution again by its number
		run("sql update t_isc_data_comp_exe set ftar_no_syn_count = 0 where fid = 9321001");
		run("op fresh_bill");
		// Once the no-sync count is zero, the conclusion leaves out the clause about rows not
		// updated.
		assertEquals("目标单中缺失行数：3行；补偿成功：2 行；补偿失败：1 行；未执行补偿：2 行，请及时同步。", value("conclusion"));
		assertEquals(0L, value("tar_no_syn_count"));
	}

	@Test
	public void failedOrCancelledComparisonsSaySo() {
		// Execution states F and X get fixed conclusions with no counts, so these executions get
		// no detail rows.
		execution(9_321_011L, "F", 0, 0);
		execution(9_321_012L, "X", 0, 0);
		run(OPEN + 9_321_011L);
		assertEquals("对比失败。", value("conclusion"));
		run(OPEN + 9_321_012L);
		assertEquals("对比撤销。", value("conclusion"));
	}

	@Test
	public void showLogListsTheDetailRowsOfThisExecution() {
		execution(9_321_021L, "S", 1, 0, "S", "N");
		execution(9_321_022L, "S", 1, 0, "N");
		// show_log opens the detail list modally. Listing it afterwards gives only the two rows of
		// 9321021, not the one row of 9321022.
		String out = run(OPEN + 9_321_021L, "op show_log");
		assertTrue(out, out.contains("form shown: list isc_data_comp_exe_det (bos_list) Modal"));
		out = run("list isc_data_comp_exe_det", "show");
		assertTrue(out, out.contains("list isc_data_comp_exe_det: 2 rows"));
		assertTrue(out, out.contains("data_key=K0") && out.contains("data_key=K1"));
	}

	@Test
	public void datasynOpensTheCompensationAndRefreshesWhenItCloses() {
		execution(9_321_031L, "S", 2, 0, "N", "N");
		String out = run(OPEN + 9_321_031L, "op datasyn");
		// The progress form gets the execution number, the execution id and the comparison id. Its
		// title begins with the comparison name.
		assertTrue(out, out.contains("form shown: isc_data_compst_progress Modal ADDNEW {number=EXE-9321031, executionId=9321031, data_comp_id=9321031}"));
		assertTrue(out, out.contains("\"数据补偿：Orders compared with\""));

		// the compensation brings the target up to date
		run("sql update t_isc_data_comp_exe_det set fcompensate_state = 'S' where fdata_comp_exe = 9321031",
				"sql update t_isc_data_comp_exe set ftar_no_exist_count = 0, fexecute_count = 2 where fid = 9321031");
		// Closing the progress form makes the execution form read the execution again, so the
		// counts updated above become visible.
		run("open isc_data_compst_progress", "close");
		assertEquals("该对比策略下，源和目标数据一致！补偿成功：2 行。", value("conclusion"));
		assertEquals(2, value("execute_count"));

		// With no missing rows and no unsynced rows left, datasyn only shows a tip and opens no
		// form.
		out = run("op datasyn");
		assertTrue(out, out.contains("tip: 数据正常不需要数据补偿！"));
		assertTrue(out, !out.contains("form shown"));
	}
}
