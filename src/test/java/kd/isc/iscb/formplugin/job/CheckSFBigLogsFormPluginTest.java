/*
 * Runs the large-log check against seeded H2 rows, with the size limit lowered by a system
 * property. The test starts the job and waits until the job engine no longer lists it. It then
 * checks the result text, the listed context length and the link to the flow editor. drop()
 * removes the property and every seeded row after each test.
 */
package kd.isc.iscb.formplugin.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import kd.isc.iscb.formplugin.HostTestCase;
import kd.isc.iscb.formplugin.dc.meta.MetaFixture;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.util.dt.D;

/** The check of large service flow logs: a job finds the flows whose instances hold contexts over the limit. */
public class CheckSFBigLogsFormPluginTest extends HostTestCase {
	private static final String OPEN = "open isc_check_sf_biglogs job.CheckSFBigLogsFormPlugin";

	@After
	public void drop() {
		// Clearing the property keeps the lowered limit from reaching other tests.
		System.clearProperty("ISC_SF_BIGLOG_SIZE");
		MetaFixture.h2("delete from t_isc_check_log", "delete from t_isc_sf_proc_inst where fid in (8880021, 8880022)",
				"delete from t_isc_service_flow_r where fid = 8880011", "delete from t_isc_service_flow where fid = 8880001");
	}

	@Test
	public void findsTheFlowsWithLargeLogsAndOpensOne() {
		// With a limit of 100, only the 150-character context exceeds it and the 50-character one
		// does not, hence a count of 1 below.
		System.setProperty("ISC_SF_BIGLOG_SIZE", "100");
		MetaFixture.h2("delete from t_isc_check_log", "insert into t_isc_service_flow (fid, fnumber, fname) values (8880001, 'sf888', 'Flow 888')",
				"insert into t_isc_service_flow_r (fid, fflow, fnumber, fname) values (8880011, 8880001, 'sf888', 'Flow 888')",
				"insert into t_isc_sf_proc_inst (fid, fnumber, fstate, freleased_flow, fcontext_tag) values (8880021, 'p888a', 'COMPLETE', 8880011, repeat('x', 150)),"
						+ " (8880022, 'p888b', 'COMPLETE', 8880011, repeat('x', 50))");
		String out = run(OPEN);
		// The message that no earlier check exists relies on t_isc_check_log having been emptied
		// just before.
		assertTrue(out, out.contains("未检查到历史检查任务，请点击开始检测。"));
		out = run("op execute", "open isc_job_executor");
		assertTrue(out, out.contains("form shown: isc_job_executor"));
		// The owner id is the string hash with the sign bit masked off. The loop polls up to 200
		// times at 20 ms, about 4 s, and does not fail on its own if the job is still listed.
		for (int i = 0; i < 200 && !JobEngine.getJobsWithOwnerId("CHECK_SF_BIGLOGS".hashCode() & 0x7fffffffL).isEmpty(); i++) {
			D.sleep(20);
		}
		run("close");
		assertEquals("检测完成，其中存在超过20M字节大数据服务流程日志共1条", value("result"));
		assertEquals(150L, D.l(view().getModel().getEntryEntity("entryentity").get(0).get("context_length")));
		out = run("link number 0");
		// The link carries the flow id 8880001, not the released-flow id 8880011 that the instance
		// points at.
		assertTrue(out, out.contains("form shown: isc_service_flow_editor") && out.contains("flow=8880001"));
	}
}
