/*
 * Tests the script debugger form using scripts that run as background jobs. submit compiles a
 * script, attaches breakpoints to it, and runs it in a job registered under the current user with
 * SignalManager. poll fires the form's progress event repeatedly until a condition holds or 10
 * seconds pass. jobError reads the error text of a failed job instance. After each test, debugging
 * is disabled so that the global debug state does not carry over.
 */
package kd.isc.iscb.formplugin.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.isc.iscb.formplugin.HostTestCase;
import kd.isc.iscb.platform.core.IscScript;
import kd.isc.iscb.platform.core.debug.ScriptDebugCache;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobContext;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.Script;

public class ScriptDebuggerFormPluginTest extends HostTestCase {

	/** A background job that runs a script as a user's script test, with breakpoints at the given lines. */
	private static long submit(String source, final int... lines) {
		// Breakpoints are attached before the job is submitted, so the script can pause from its
		// first evaluated line.
		final Script script = IscScript.compile(source);
		for (int line : lines) {
			script.getProgram().attachBreakpoint(line);
		}
		return JobEngine.submit(new Job() {
			public String getType() {
				return "script_test";
			}

			public String getTitle() {
				return "script test";
			}

			public long getOwnerId() {
				return 0;
			}

			public Map<String, Object> getParams() {
				return null;
			}

			public void run(JobContext ctx) {
				SignalManager.registerTask(RequestContext.get().getUserId());
				try {
					script.eval();
				} finally {
					// Unregistering in finally runs even when eval throws, as it does when the
					// debugger terminates the script.
					SignalManager.unregisterTask(RequestContext.get().getUserId());
				}
			}
		});
	}

	/** Ticks the debugger's progress bar until the condition holds. */
	private void poll(Callable<Boolean> condition) throws Exception {
		// 10 second deadline; once it has passed, the assertion fails with "timed out".
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
			// Each tick fires the progress event on the form before the condition is checked
			// again.
			run("progress progressor");
		}
	}

	private DynamicObjectCollection entries(String key) {
		return view().getModel().getEntryEntity(key);
	}

	private static String jobError(long id) {
		// Opens a connection on the ISCB route and closes it in finally.
		Connection cn = TX.getConnection("ISCB", true);
		try {
			// Null until the job instance is FAILED, which is what the tests poll for.
			return D.s(DbUtil.executeScalar(cn, "select ferror_tag from t_isc_job_inst where fstate = 'FAILED' and fid = " + id));
		} finally {
			DbUtil.close(cn);
		}
	}

	@After
	public void stopDebugging() {
		ScriptDebugCache.disableDebug();
	}

	@Test
	public void inspectsAndResumesAScriptPausedInABackgroundJob() throws Exception {
		run("open isc_script_debugger tools.ScriptDebuggerFormPlugin");
		assertEquals(true, state("progressor", "started"));
		long job = submit("var a = 2;\nvar b = a * 3;\nreturn a + b;", 2);
		poll(() -> entries("breakpoints").size() == 1);
		assertEquals(2, entries("breakpoints").get(0).get("breakpoint_line"));

		run("row breakpoints 0", "set expr a + 1", "op eval_expr");
		Map<?, ?> editor = (Map<?, ?>) state("editor", "data");
		// The editor receives the script with CRLF line breaks, even though it was compiled with
		// LF.
		assertEquals("var a = 2;\r\nvar b = a * 3;\r\nreturn a + b;", editor.get("script"));
		poll(() -> String.valueOf(state("content", "content")).contains("3</pre>"));

		run("event editor attach_breakpoint 3", "op resume");
		poll(() -> entries("breakpoints").size() == 1 && D.i(entries("breakpoints").get(0).get("breakpoint_line")) == 3);
		run("row breakpoints 0", "op terminate");
		poll(() -> jobError(job) != null);
		assertTrue(jobError(job), jobError(job).contains("脚本第3行：脚本已被调试器终止"));
		poll(() -> entries("logs").size() == 1);
		assertTrue(entries("logs").get(0).getString("log_data").contains("脚本已被调试器终止"));

		run("op clear_logs");
		poll(() -> entries("logs").isEmpty());
		run("op disable_debug");
		assertFalse(ScriptDebugCache.isDebugEnabled());
		assertEquals(false, state("progressor", "started"));
	}

	@Test
	public void cancelsTheUsersRunningScriptTests() throws Exception {
		run("open isc_script_debugger tools.ScriptDebuggerFormPlugin");
		long job = submit("var a = 1;\nreturn a;", 1);
		poll(() -> entries("breakpoints").size() == 1);
		run("op terminate_script_test");
		poll(() -> jobError(job) != null);
		assertTrue(jobError(job).contains("脚本测试已被取消"));
	}

	@Test
	public void refusesWhileAnotherUserIsDebugging() {
		// Debugging is enabled as user 2, named tester, and the context is then cleared, so the
		// form's enable_debug runs as another user and is refused while user 2 keeps debugging.
		RequestContext.set(new RequestContext("2", "tester"));
		ScriptDebugCache.enableDebug();
		RequestContext.set(null);
		String out = run("open isc_script_debugger tools.ScriptDebuggerFormPlugin", "op enable_debug");
		assertTrue(out.contains("tester 正在调试，请稍后再试。"));
		assertEquals(null, state("progressor", "started"));
		assertEquals("2", ScriptDebugCache.getDebugUserId());
	}
}
