/*
 * Tests of JobEngine, which records each job as a row in t_isc_job_inst. waitFor polls that row
 * until the job reaches a given state. A submitted CountJob runs on an engine thread and
 * completes. A failing one records its error; after resetFailedJob and a notify, the engine
 * rebuilds it through CountFactory.restore from its stored params and runs it to completion. The
 * static failing flag is shared by the test thread and the job thread.
 */
package kd.isc.iscb.platform.core.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.Types;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.db.tx.TX;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;

public class JobEngineTest {
	/**
	 * volatile because the job reads it on an engine thread while the test writes it.
	 */
	private static volatile boolean failing;

	@Test
	public void submittedJobRunsInBackgroundToCompleted() {
		long id = JobEngine.submit(new CountJob("count", 7L, "main"));
		DataRow row = waitFor(id, JobEngine.COMPLETED);
		assertEquals(100, D.i(row.get("fprogress")));
		assertNotNull(row.get("fstart_time"));
		assertNotNull(row.get("fend_time"));
		// ftype holds the job's getType value, the factory's class name.
		assertEquals(CountFactory.class.getName(), D.s(row.get("ftype")));
		// Once the job has completed it no longer appears among the owner's jobs, but
		// getAllJobsWithOwnerId still returns it.
		assertTrue(JobEngine.getJobsWithOwnerId(7L).isEmpty());
		List<JobInfo> all = JobEngine.getAllJobsWithOwnerId(7L);
		assertEquals(id, all.get(0).getId());
		assertEquals("count", all.get(0).getTitle());
		assertEquals(JobEngine.COMPLETED, all.get(0).getState());
	}

	@Test
	public void failedJobRecordsErrorAndRunsAgainAfterReset() {
		failing = true;
		long id = JobEngine.submit(new CountJob("fails once", 8L, "retry"));
		DataRow row = waitFor(id, JobEngine.FAILED);
		assertTrue(D.s(row.get("ferror_tag")).contains("counting failed"));
		assertTrue(D.s(row.get("ferror_tag")).contains("\tat "));

		failing = false;
		// The reset succeeds once; the second call returns false because the job is no longer
		// failed.
		assertTrue(JobEngine.resetFailedJob(id));
		assertFalse(JobEngine.resetFailedJob(id));
		// Notifies the engine with the current time; the reset job then runs again and reaches
		// COMPLETED.
		JobEngine.notify(System.currentTimeMillis());
		row = waitFor(id, JobEngine.COMPLETED);
		// The run after the reset leaves ferror_tag null, so the earlier error no longer shows.
		assertEquals(null, D.s(row.get("ferror_tag")));
		assertEquals(100, D.i(row.get("fprogress")));
	}

	private static DataRow waitFor(long id, String state) {
		// Polls for at most 10 s, opening and closing a new connection each time. On timeout it
		// throws an AssertionError naming the last state seen.
		long end = System.currentTimeMillis() + 10000L;
		DataRow row = null;
		while (System.currentTimeMillis() < end) {
			Connection cn = TX.getConnection("ISCB", true);
			try {
				row = DbUtil.executeRow(cn, "select * from t_isc_job_inst where fid=?",
						Collections.<Object>singletonList(id), Collections.singletonList(Types.BIGINT));
			} finally {
				DbUtil.close(cn);
			}
			if (state.equals(D.s(row.get("fstate")))) {
				return row;
			}
			D.sleep(50);
		}
		throw new AssertionError("job " + id + " is " + (row == null ? null : row.get("fstate")) + ", not " + state);
	}

	/** counts to ten on its own thread, failing half way while the test says so */
	public static class CountJob implements Job {
		private final String title;
		private final long owner;
		private final String tag;

		CountJob(String title, long owner, String tag) {
			this.title = title;
			this.owner = owner;
			this.tag = tag;
		}

		@Override
		public String getType() {
			return CountFactory.class.getName();
		}

		@Override
		public String getTitle() {
			return title;
		}

		@Override
		public long getOwnerId() {
			return owner;
		}

		@Override
		public Map<String, Object> getParams() {
			Map<String, Object> params = new HashMap<String, Object>();
			// tag is stored with the job and is what restore reads back.
			params.put("tag", tag);
			return params;
		}

		@Override
		public void run(JobContext ctx) {
			// Jobs must run on engine threads, whose names start with isc-job-.
			assertTrue(Thread.currentThread().getName().startsWith("isc-job-"));
			for (int i = 1; i <= 10; i++) {
				// While failing is set, the job throws at step 5, after setting progress to 40; a
				// full run ends at 100.
				if (i == 5 && failing) {
					throw new IllegalStateException("counting failed at " + i);
				}
				ctx.setProgress(i * 10);
			}
		}
	}

	public static class CountFactory implements JobFactory {
		@Override
		public String getOwnerEntity() {
			return null;
		}

		@Override
		public Job restore(JobInfo info) {
			// restore is only expected for the job tagged retry, which is rebuilt when it runs
			// again after its reset.
			assertEquals("retry", info.getParams().get("tag"));
			return new CountJob(info.getTitle(), info.getOwnerId(), D.s(info.getParams().get("tag")));
		}
	}
}
