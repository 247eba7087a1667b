/*
 * Tests the job instance list's retry, direct execution, cancel and stack-trace operations against
 * WaitJob jobs submitted to JobEngine. column reads one t_isc_job_inst column over JDBC, and
 * waitFor polls fstate through it. So each test submits jobs, waits for a state, runs list
 * commands, then waits for the resulting state.
 */
package kd.isc.iscb.formplugin.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.Types;
import java.util.Collections;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.mvc.list.ListView;
import kd.isc.iscb.formplugin.HostTestCase;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;

public class JobInstanceListPluginTest extends HostTestCase {
	private static final String LIST = "list isc_job_inst job.JobInstanceListPlugin";
	/**
	 * One hour after class load, so jobs planned for it stay CREATED for the whole test.
	 */
	private static final long LATER = System.currentTimeMillis() + 3600_000L;

	@Test
	public void retryRunsAFailedJobAgainAndLeavesOthersAlone() {
		// The nanoTime tag differs on every run, so the job's first run fails even after earlier
		// tags were used in the same JVM.
		long failed = JobEngine.submit(new WaitJob("retry me", 0, 10, "retry-" + System.nanoTime()));
		long done = JobEngine.submit(new WaitJob("done", 0, 10, null));
		waitFor(failed, JobEngine.FAILED);
		waitFor(done, JobEngine.COMPLETED);
		assertTrue(D.s(column(failed, "ferror_tag")).contains("fails on its first run"));

		// Both jobs are selected, yet the completed job must keep its state; only the failed one
		// is rerun.
		run(LIST, "select " + failed + "," + done, "op retry");
		waitFor(failed, JobEngine.COMPLETED);
		// A successful rerun clears the stored error.
		assertEquals(null, column(failed, "ferror_tag"));
		assertEquals(JobEngine.COMPLETED, column(done, "fstate"));
	}

	@Test
	public void directExecRunsAPlannedJobNow() {
		long id = JobEngine.submit(new WaitJob("planned", 0, 10, null), LATER);
		assertEquals(JobEngine.CREATED, column(id, "fstate"));
		run(LIST, "select " + id, "op direct_exec");
		waitFor(id, JobEngine.COMPLETED);
	}

	@Test
	public void cancelStopsPlannedAndRunningJobs() {
		long planned = JobEngine.submit(new WaitJob("planned", 0, 10, null), LATER);
		// The 60-second wait ends early only through cancellation.
		long running = JobEngine.submit(new WaitJob("long", 0, 60_000, null));
		waitFor(running, JobEngine.RUNNING);

		run(LIST, "select " + planned + "," + running, "op cancel");
		// the list shows the rows as they are after the plug-in's work
		assertEquals(JobEngine.CANCELLED, listed(planned).get("state"));
		waitFor(running, JobEngine.CANCELLED);
	}

	@Test
	public void stackTraceOfOneRunningJobAndItsOwner() {
		// The owner id varies between runs around 9_103_100.
		long owner = 9_103_100L + System.nanoTime() % 1000;
		long id = JobEngine.submit(new WaitJob("traced", owner, 60_000, null));
		long other = JobEngine.submit(new WaitJob("other", 0, 10, null), LATER);
		waitFor(id, JobEngine.RUNNING);
		try {
			String out = run(LIST, "select " + id + "," + other, "op view_stack_trace");
			// Two selected rows give a tip and open no form.
			assertTrue(out, out.contains("tip: 只能选择一行。"));
			assertFalse(out, out.contains("form shown"));

			out = run("select " + id, "op view_stack_trace");
			assertTrue(out, out.contains("form shown: isc_job_inst pk=" + id + " Modal VIEW {view_stack_trace=true}"));
			out = run("open isc_job_inst job.JobInstanceFormPlugin");
			assertTrue(out, out.contains("form shown: isc_text_content_dialog"));
			// The dialog shows the live thread stack, which is also stored in fremark_tag.
			assertTrue(out, out.contains("kd.isc.iscb.formplugin.job.WaitJob.run(WaitJob.java"));
			assertTrue(D.s(column(id, "fremark_tag")).contains("WaitJob.run"));

			assertEquals(Boolean.TRUE, state("btn_view_job_owner", "visible"));
			// type_number is WaitJob.getType(), the factory's class name.
			assertEquals(WaitJob.Factory.class.getName(), value("type_number"));
			out = run("op view_job_owner");
			// The owner opens in the factory's owner entity, isc_database_link, with the owner id
			// as key.
			assertTrue(out, out.contains("form shown: isc_database_link pk=" + owner));

			// a job that is not running: its form, no stack; no owner: no owner button
			out = run("close", "select " + other, "op view_stack_trace", "open isc_job_inst job.JobInstanceFormPlugin");
			assertFalse(out, out.contains("isc_text_content_dialog"));
			assertEquals(Boolean.FALSE, state("btn_view_job_owner", "visible"));
		} finally {
			// Cancelling in finally stops the 60-second job and the planned one even when an
			// assertion fails.
			JobEngine.cancel(id);
			JobEngine.cancel(other);
		}
	}

	/**
	 * Searches the current list view's rows by primary key and throws an AssertionError if the job
	 * is not on the list.
	 */
	private DynamicObject listed(long id) {
		for (DynamicObject row : ((ListView) runner.current()).getList().getRows()) {
			if (D.l(row.getPkValue()) == id) {
				return row;
			}
		}
		throw new AssertionError("job " + id + " not listed");
	}

	/**
	 * Each call opens its own connection and closes it in finally. The value is turned into a
	 * string by D.s, so states compare as strings and an empty column yields null.
	 */
	private static Object column(long id, String column) {
		Connection cn = TX.getConnection("ISCB", true);
		try {
			return D.s(DbUtil.executeScalar(cn, "select " + column + " from t_isc_job_inst where fid=?",
					Collections.<Object>singletonList(id), Collections.singletonList(Types.BIGINT)));
		} finally {
			DbUtil.close(cn);
		}
	}

	/**
	 * Polls every 50 ms for up to 10 s. On timeout, the failure names the last state read.
	 */
	private static void waitFor(long id, String state) {
		long end = System.currentTimeMillis() + 10000L;
		while (System.currentTimeMillis() < end) {
			if (state.equals(column(id, "fstate"))) {
				return;
			}
			D.sleep(50);
		}
		throw new AssertionError("job " + id + " is " + column(id, "fstate") + ", not " + state);
	}
}
