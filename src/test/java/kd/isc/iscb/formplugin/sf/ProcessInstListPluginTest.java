/*
 * Tests the list of service-flow process instances: variable and log downloads, retry and
 * terminate rules, and links to the diagram and job. Each test releases its own small manual flow
 * (starter, one Script node, end) under a fixed id and starts instances through the engine. The
 * tests then drive the list with run commands and parse file URLs from the output. Some checks
 * change instance rows with SQL to force states such as a recent or stale Running. All fixture
 * flows are dropped once after the class.
 */
package kd.isc.iscb.formplugin.sf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.AfterClass;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.list.ListView;
import kd.isc.iscb.formplugin.HostTestCase;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.JobInfo;
import kd.isc.iscb.platform.core.sf.ServiceFlowEngine;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;

public class ProcessInstListPluginTest extends HostTestCase {
	/**
	 * One definition id per test so their instances do not mix; all three are dropped in drop().
	 */
	private static final long DONE = 1210001, FAILING = 1210002, WAITING = 1210003;
	private static final String LIST = "list isc_sf_proc_inst sf.ProcessInstListPlugin";

	@AfterClass
	public static void drop() {
		SfFixture.drop(DONE, FAILING, WAITING);
	}

	/**
	 * Releases a manual flow whose Script node runs the given script, with qty as an Integer input
	 * and sum as an Integer output, then starts it with args filling the inputs in order and
	 * returns the instance id; light is passed to the fixture unchanged.
	 */
	private static long start(long defId, boolean light, String script, Object... args) {
		long r = SfFixture.release(SfFixture.flow(defId, "MANUAL", light, SfFixture.diagram("1:ManualStarter:s", "3:Script:calc",
				"{\"script\": \"" + script + "\"}", "2:End:e", "1>3", "3>2"), "qty:Integer:in", "sum:Integer:out"));
		return ServiceFlowEngine.createAndStart(r, args, new HashMap<String, Object>(), null);
	}

	/**
	 * Pulls id and name out of the download URL in the command output and resolves them under the
	 * temp-file dir, which defaults to target/tempfiles; for "url: ...id=ab12&name=v.xls" this
	 * gives target/tempfiles/ab12/v.xls.
	 */
	private static Path file(String out) {
		Matcher url = Pattern.compile("url: .*id=([^&]+)&name=(\\S+)").matcher(out);
		assertTrue(out, url.find());
		return Paths.get(System.getProperty("isc.tempfile.dir", "target/tempfiles"), url.group(1), url.group(2));
	}

	@Test
	public void downloadsTheVariablesAsASpreadsheetAndTheLogsAsAZip() throws IOException {
		// qty 4 runs "sum = qty + 1;", so the exported variables must show {"qty":4} in and
		// {"sum":5} out.
		long proc = start(DONE, true, "sum = qty + 1;", 4);
		// The spreadsheet is XML: each row starts with the instance id and then the number
		// "sf<flow id>-<instance id>", and the JSON quotes are escaped as &quot;.
		String xls = new String(Files.readAllBytes(file(run(LIST, "select " + proc, "op download_var"))), StandardCharsets.UTF_8);
		assertTrue(xls, xls.contains("<Row><Cell><Data ss:Type=\"String\">" + proc + "</Data></Cell><Cell><Data ss:Type=\"String\">sf" + DONE + "-"
				+ proc + "</Data></Cell>") && xls.contains("已结束") && xls.contains("{&quot;qty&quot;:4}") && xls.contains("{&quot;sum&quot;:5}"));

		// The first entry in the zip is named after the instance number and holds the state and
		// log lines as text.
		try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(file(run("op download_zip"))), StandardCharsets.UTF_8)) {
			ZipEntry entry = zip.getNextEntry();
			assertEquals("sf" + DONE + "-" + proc + ".txt", entry.getName());
			String txt = new String(readAll(zip), StandardCharsets.UTF_8);
			assertTrue(txt, txt.contains("\"proc_state\":\"已结束\"") && txt.contains("INFO calc: 执行完成。") && txt.contains("流程执行完成。"));
		}
		// Sets the export limit to 1 row so that selecting two instances is refused; the finally
		// block clears it so later tests see no limit.
		System.setProperty("isc.allow.max.export", "1");
		try {
			// A second instance of the same released flow, started with qty 1 and a null context.
			long other = ServiceFlowEngine.createAndStart(ServiceFlowParser.findReleasedFlowId(DONE), new Object[] { 1 }, null, null);
			assertTrue(run(LIST, "select " + proc + "," + other, "op download_var").contains("最大支持1行的导出。"));
		} finally {
			System.clearProperty("isc.allow.max.export");
		}
	}

	/**
	 * Reads the current zip entry until read returns -1 at the entry's end; the loop condition
	 * also stops on 0, which does not happen here because buf is never empty.
	 */
	private static byte[] readAll(ZipInputStream in) throws IOException {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	@Test
	public void terminatesAndRetriesOnlyUnfinishedInstancesAndLinksToTheirDiagramAndJob() {
		// The script reads missing, which is not a flow variable, so the instance fails; waitState
		// also accepts Complete so that an unexpected success fails the assertion instead of
		// timing out.
		long proc = start(FAILING, false, "sum = missing;", 1);
		assertEquals("Failed", SfFixture.waitState(proc, "Failed", "Complete"));
		run(LIST);
		// Finds the list row whose primary key is the instance, because "link number" takes a row
		// index; if the instance were not listed, rows.get would throw.
		int row = 0;
		List<DynamicObject> rows = ((ListView) view()).getList().getRows();
		while (!rows.get(row).getPkValue().equals(proc)) {
			row++;
		}
		// Today's date, used as both ends of the created_time filter so that the instance falls
		// inside the range.
		String today = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
		String out = run("link number " + row, "select " + proc, "op show_log", "op view_stack_trace", "op show_var", "filter created_time " + today + ","
				+ today, "select " + proc, "op show_log");
		assertTrue(out, out.contains("form shown: isc_service_flow_editor MainNewTabPage") && out.contains("acts={1={state=complete")
				&& out.contains("filter [proc_inst = " + proc + "]") && out.contains("form shown: isc_job_inst pk=")
				&& out.contains("isc_sf_var_list Modal ADDNEW {proc_inst_id=" + proc + "}") && out.contains("{sf_proc_inst_time_filter="));

		// Marks the instance Running and modified just now; retry_interrupted refuses anything
		// modified within the last 10 minutes.
		run("sql update t_isc_sf_proc_inst set fstate = 'Running', fmodified_time = current_timestamp where fid = " + proc);
		assertTrue(run("op retry_interrupted").contains("任务在最近10分钟内执行过，暂不支持中断重试。"));
		// Moving the modified time back 11 minutes puts it past the 10-minute window, so the retry
		// is accepted and the instance fails again.
		run("sql update t_isc_sf_proc_inst set fmodified_time = dateadd('MINUTE', -11, current_timestamp) where fid = " + proc);
		assertTrue(run("op retry_interrupted").contains("success: 已启动重试，请稍后刷新列表查看流程状态"));
		assertEquals("Failed", SfFixture.waitState(proc, "Failed", "Complete"));

		run("op terminate");
		assertEquals("Terminated", SfFixture.scalar("select fstate from t_isc_sf_proc_inst where fid = " + proc));
		// After termination both retry kinds are refused, each with its own message.
		out = run("op retry", "op retry_interrupted");
		assertTrue(out, out.contains("流程实例 sf" + FAILING + "-" + proc + " 已经结束，不能重新执行。") && out.contains("中断重试只支持执行中和中断的任务"));
	}

	@Test
	public void aWaitingInstanceIsNotRetriedAndRunsOnce() throws InterruptedException {
		// The node's wait_for_premise holds it until NOW passes the until input, which is set 1.5
		// seconds ahead, so the instance sits in Waiting with one planned job.
		long r = SfFixture.release(SfFixture.flow(WAITING, "MANUAL", false, SfFixture.diagram("1:ManualStarter:s", "3:Script:calc",
				"{\"script\": \"sum = 1;\", \"wait_for_premise\": \"return NOW > until;\"}", "2:End:e", "1>3", "3>2"), "until:Date:in", "sum:Integer:out"));
		long until = System.currentTimeMillis() + 1500;
		long proc = ServiceFlowEngine.createAndStart(r, new Object[] { new Date(until) }, new HashMap<String, Object>(), null);
		SfFixture.waitJobs(proc, 1); // its first run, done, has planned the next
		assertEquals("Waiting", SfFixture.waitState(proc, "Waiting"));
		// retry and creator_retry are both refused while the instance is Waiting.
		String out = run(LIST, "select " + proc, "op retry", "op creator_retry");
		assertTrue(out, out.contains("流程实例 sf" + WAITING + "-" + proc + " 正在等待或执行，只能重新执行失败、忽略或中断的流程！"));
		List<JobInfo> planned = JobEngine.getCreatedJobsWithOwnerId(proc);
		assertEquals(1, planned.size());
		// Sleeps until 50 ms past until, clamped at zero if that moment has already passed, so the
		// premise is true when the planned job runs.
		Thread.sleep(Math.max(0L, until + 50 - System.currentTimeMillis()));
		JobEngine.startImmediately(planned.get(0).getId());
		assertEquals("Complete", SfFixture.waitState(proc, "Complete", "Failed"));
		// Exactly one completion log line shows that the flow ran to its end only once.
		assertEquals(1L, SfFixture.scalar("select count(*) from t_isc_sf_proc_log where fproc_inst = " + proc + " and fmessage = '流程执行完成。'"));
	}
}
