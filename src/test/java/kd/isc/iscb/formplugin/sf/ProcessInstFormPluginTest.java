/*
 * Drives the process instance form on an instance that fails on purpose. A manual flow is released
 * whose script assigns from a name the flow does not declare, so the started instance ends Failed.
 * The form then shows the instance's flow as micro-program text. In one call the test opens the
 * log, the diagram and the stack trace, then retries. After the retry the instance is Failed again
 * with a run count of 2. Terminate then moves it to Terminated, and a second terminate is refused.
 */
package kd.isc.iscb.formplugin.sf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import org.junit.AfterClass;
import org.junit.Test;

import kd.isc.iscb.formplugin.HostTestCase;
import kd.isc.iscb.platform.core.sf.ServiceFlowEngine;

public class ProcessInstFormPluginTest extends HostTestCase {
	/**
	 * Flow definition id used by this class; its rows are dropped after all tests.
	 */
	private static final long FLOW = 1211001;

	@AfterClass
	public static void drop() {
		SfFixture.drop(FLOW);
	}

	@Test
	public void showsTheMicroProgramRetriesAndTerminatesTheInstance() {
		// The script reads m, which is not among the flow's variables (only n is declared), so the
		// Script node fails and the instance settles in Failed.
		long r = SfFixture.release(SfFixture.flow(FLOW, "MANUAL", false, SfFixture.diagram("1:ManualStarter:s", "3:Script:calc",
				"{\"script\": \"n = m;\"}", "2:End:e", "1>3", "3>2"), "n:Integer:out"));
		long proc = ServiceFlowEngine.createAndStart(r, new Object[0], new HashMap<String, Object>(), null);
		assertEquals("Failed", SfFixture.waitState(proc, "Failed"));

		run("open isc_sf_proc_inst sf.ProcessInstFormPlugin pk=" + proc);
		// Expected text lists the released flow id, the variable with its direction, and each node
		// with its type, id, title and GOTO target, indented two spaces per level.
		assertEquals("FLOW " + r + " Flow " + FLOW + "\n  VAR n OUT\n  START ManualStarter[1] s\n    GOTO 3\n  Script[3] calc\n    GOTO 2\n  End[2] e\n",
				value("micro_program_tag"));
		// The output of all four operations is gathered, so one assertion checks the log filter,
		// the editor tab and the job form opened by the retry.
		String out = run("op show_log", "op view_diagram", "op view_stack_trace", "op retry");
		assertTrue(out, out.contains("filter [proc_inst = " + proc + "]") && out.contains("isc_service_flow_editor MainNewTabPage")
				&& out.contains("form shown: isc_job_inst pk="));
		// Waits for the second job (the retry) before reading the state; otherwise the first
		// Failed could be read again and the count would still be 1.
		SfFixture.waitJobs(proc, 2);
		assertEquals("Failed", SfFixture.waitState(proc, "Failed"));
		assertTrue(String.valueOf(SfFixture.scalar("select fcontext_tag from t_isc_sf_proc_inst where fid = " + proc)).contains("\"count\":2"));

		run("op terminate");
		assertEquals("Terminated", SfFixture.scalar("select fstate from t_isc_sf_proc_inst where fid = " + proc));
		assertTrue(run("op terminate").contains("已经结束，不能撤销。"));
	}
}
