/*
 * Tests the list plugin of data copy executions. It checks the filter columns offered, and the log
 * pages that carry the list's time filter when one is set. Retries run only executions whose
 * trigger isn't reading its source at the time, and cancel signals a running task. DcFixture
 * creates execution 9350501 (tr935-1, dated January 5) and 9350503 (state R, dated January 6).
 */
package kd.isc.iscb.formplugin.dc;

import static kd.isc.iscb.formplugin.dc.DcFixture.scalar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.isc.iscb.formplugin.HostTestCase;
import kd.isc.iscb.platform.core.task.SignalManager;

public class DataCopyExecutionListPluginTest extends HostTestCase {
	/**
	 * Package-visible so the form test can open the same list.
	 */
	static final String LIST = "list isc_data_copy_execution dc.DataCopyExecutionListPlugin";

	@BeforeClass
	public static void fixture() {
		DcFixture.create(new DataCopyExecutionListPluginTest().runner);
	}

	@AfterClass
	public static void dropFixture() {
		DcFixture.drop(new DataCopyExecutionListPluginTest().runner);
	}

	@Test
	public void aListOpenedForAStateHasNoFilterColumnsToChoose() {
		run(LIST);
		// Opened alone, the list offers state and modifytime as common filters. Opened after the
		// success rate card's error pane, it offers no filter columns.
		assertEquals("[state, modifytime]", String.valueOf(state("filtercontainerap", "common")));
		assertEquals(false, state("btn_view_trace", "visible"));
		run("open isc_home_success_rate dc.home.newpage.SuccessRateCardFormPlugin", "click dc_err_pane", LIST);
		assertEquals("[]", String.valueOf(state("filtercontainerap", "common")));
		assertEquals("[]", String.valueOf(state("filtercontainerap", "scheme")));
	}

	@Test
	public void logsOpenWithTheTimeFilterOfTheList() {
		// The January 5 filter lists tr935-1 but not tr935-2.
		String out = run(LIST, "filter modifytime 2026-01-05,2026-01-05", "show");
		assertTrue(out, out.contains("number=tr935-1") && !out.contains("number=tr935-2"));
		out = run("select 9350501", "op show_logs", "op attach_logs", "op show_tslogs", "op time_analysis");
		// Only the execution log list receives the list's time filter as execution_time_filter;
		// the attachment and TS log lists get none.
		assertTrue(out, out.contains("form shown: list isc_data_copy_exec_log (bos_list) MainNewTabPage ADDNEW {execution_time_filter=[2026-01-05, 2026-01-05]}"
				+ " filter [data_copy_execution = 9350501]"));
		assertTrue(out, out.contains("form shown: list isc_attachment_log (bos_list) MainNewTabPage ADDNEW {} filter [task = 9350501]"));
		assertTrue(out, out.contains("form shown: list isc_data_ts_log (bos_list) MainNewTabPage ADDNEW {} filter [task = 9350501]"));
		assertTrue(out, out.contains("form shown: isc_exectime_analysis MainNewTabPage ADDNEW {id=9350501}"));
		// A filter command with no value clears the time filter, so the log list opens without
		// one.
		out = run("filter modifytime", "select 9350501", "op show_logs");
		assertTrue(out, out.contains("form shown: list isc_data_copy_exec_log (bos_list) MainNewTabPage ADDNEW {} filter [data_copy_execution = 9350501]"));
	}

	@Test
	public void retryRunsAnExecutionAgainUnlessItsTriggerIsReadingItsSource() {
		// 9350501 is retried and 9350503 is skipped, with the reason given in the success message.
		String out = run(LIST, "select 9350501,9350503", "op redo");
		assertTrue(out, out.contains("success: 重试成功：1个。忽略：1个。忽略原因：方案有任务正在运行；请刷新列表查看进度。"));
		DcFixture.waitForRuns(9350501, 1);
		assertEquals("F", scalar("select fstate from t_isc_data_copy_execution where fid = 9350501"));
		// The retried run fails, recording the error about integration object 0 in its error tag.
		assertTrue(scalar("select ferror_tag from t_isc_data_copy_execution where fid = 9350501").contains("集成对象（0）不存在。"));
		assertEquals("R", scalar("select fstate from t_isc_data_copy_execution where fid = 9350503"));

		// as its creator; the job of the run shows its stack
		out = run("select 9350501", "op creator_redo", "op view_stack_trace");
		assertTrue(out, out.contains("success: 重试成功：1个。请刷新列表查看进度。"));
		assertTrue(out, out.contains("form shown: isc_job_inst pk=") && out.contains("{view_stack_trace=true}"));
		DcFixture.waitForRuns(9350501, 2);
	}

	@Test
	public void cancelSignalsTheRunningExecution() {
		// The task must be registered for the cancel signal to be observable. It is unregistered
		// in finally so the signal doesn't outlast the test.
		SignalManager.registerTask("9350503");
		try {
			run(LIST, "select 9350503", "op cancel");
			assertTrue(SignalManager.isCancelled("9350503"));
		} finally {
			SignalManager.unregisterTask("9350503");
		}
	}
}
