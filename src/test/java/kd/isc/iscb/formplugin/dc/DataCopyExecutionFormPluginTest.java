/*
 * Tests the form of a data copy execution. A manual run from a trigger is checked: its parameters
 * must be valid before it starts, and it can be run in debug mode. An existing execution is opened
 * from the filtered list, then retried and inspected. DcFixture creates the trigger, scheme and
 * executions once per class, and its waitForRuns waits for background runs.
 */
package kd.isc.iscb.formplugin.dc;

import static kd.isc.iscb.formplugin.dc.DcFixture.scalar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.isc.iscb.formplugin.HostTestCase;
import kd.isc.iscb.util.dt.D;

public class DataCopyExecutionFormPluginTest extends HostTestCase {
	private static final String RUN = "open isc_data_copy_execution dc.DataCopyExecutionFormPlugin triggerId=" + DcFixture.TRIGGER;

	/**
	 * Static, so a throwaway instance supplies the runner for the fixture.
	 */
	@BeforeClass
	public static void fixture() {
		DcFixture.create(new DataCopyExecutionFormPluginTest().runner);
	}

	@AfterClass
	public static void dropFixture() {
		DcFixture.drop(new DataCopyExecutionFormPluginTest().runner);
	}

	/** The form of an execution, opened from its row in the list filtered to it. */
	private void openFromList(String... filters) {
		run(DataCopyExecutionListPluginTest.LIST);
		run(filters);
		run("link number 0", "open isc_data_copy_execution dc.DataCopyExecutionFormPlugin");
	}

	@Test
	public void aManualRunChecksItsParametersThenStartsTheExecution() {
		run(RUN);
		// A new run from the trigger shows state C and the parameter default 5. The log and redo
		// buttons stay hidden until the run exists.
		assertTrue(String.valueOf(value("number")).startsWith("tr935-"));
		assertEquals("Orders nightly", value("name"));
		assertEquals("C", value("state"));
		assertEquals("5", view().getModel().getValue("params_value", 0));
		assertEquals(false, state("show_logs", "visible"));
		assertEquals(false, state("btn_redo", "visible"));

		// A value that doesn't parse as the field's type only asks for confirmation, quoting the
		// format error. Answering no stops the run.
		String out = run("set params_value abc 0", "op execute");
		assertTrue(out, out.contains("confirm execute: 是否继续执行？字段值或类型不匹配：字段qty值格式不正确"));
		run("confirm execute no");
		// An empty parameter is refused with a tip, and the id stays 0, so no execution was saved.
		out = run("set params_value null 0", "op execute");
		assertTrue(out, out.contains("tip: 参数Quantity【qty】为空!"));
		assertEquals(0L, D.l(value("id")));

		// A valid value saves the execution and its parameter row under the new id. The form turns
		// to EDIT and shows the log button.
		run("set params_value 7 0", "op execute");
		String id = String.valueOf(value("id"));
		assertEquals("7", scalar("select fparams_value from t_isc_data_copy_exec_param where fid = " + id));
		assertEquals("EDIT", view().getStatus().toString());
		assertEquals(true, state("show_logs", "visible"));
		// After the run ends and the form refreshes, the execution shows state F with a total
		// count of 0.
		DcFixture.waitForRuns(id, 1);
		run("op refresh2");
		assertEquals("F", value("state"));
		assertEquals(0, value("total_count"));
	}

	@Test
	public void aDebugRunOpensTheDebugger() {
		String out = run(RUN + " #DEBUG=true", "op execute");
		assertTrue(out, out.contains("form shown: isc_script_debugger MainNewTabPage ADDNEW {} \"数据集成调试\""));
		DcFixture.waitForRuns(value("id"), 1);
	}

	@Test
	public void aFailedExecutionShowsWhatItReadAndIsRetried() {
		// The single-day filter leaves only tr935-1, the execution 9350501.
		openFromList("filter modifytime 2026-01-05,2026-01-05");
		assertEquals("tr935-1", value("number"));
		assertEquals("10.0.9.35", value("host"));
		assertEquals("[\"A-1\",\"A-2\",\"A-3\"]", value("source_data"));
		// btn_redo has no visibility set at all, while the execute button is hidden.
		assertNull(state("btn_redo", "visible"));
		assertEquals(false, state("btnexecute", "visible"));

		String out = run("op redo");
		assertTrue(out, out.contains("success: 任务已提交，请稍后刷新页面查看进度。"));
		DcFixture.waitForRuns(9350501, 1);
		// The retry's job row is owned by the execution, and view_stack_trace opens that job.
		String job = scalar("select fid from t_isc_job_inst where fjob_owner = 9350501");
		run("op refresh2");
		assertEquals("F", value("state"));
		assertEquals(0, value("total_count"));

		out = run("op show_logs", "op time_analysis", "op view_stack_trace");
		assertTrue(out, out.contains("form shown: list isc_data_copy_exec_log (bos_list) MainNewTabPage ADDNEW {} filter [data_copy_execution = 9350501]"));
		assertTrue(out, out.contains("form shown: isc_exectime_analysis MainNewTabPage ADDNEW {id=9350501}"));
		assertTrue(out, out.contains("form shown: isc_job_inst pk=" + job + " Modal VIEW {view_stack_trace=true}"));
	}

	@Test
	public void anExecutionIsNotRetriedWhileItsTriggerReadsItsSource() {
		// This filter finds execution 9350503, in state R.
		openFromList("filter modifytime 2026-01-06,2026-01-06", "filter state R");
		String out = run("op redo", "op creator_redo");
		// Splitting on the tip gives 3 parts, so both redo and creator_redo were refused. The
		// state stays R.
		assertEquals(out, 3, out.split("tip: 当前方案有任务正在运行，请稍后重试.").length);
		assertEquals("R", scalar("select fstate from t_isc_data_copy_execution where fid = 9350503"));
	}
}
