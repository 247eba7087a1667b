/*
 * Checks the deploy operation of the solutions list end to end. A solution built by makeSolution
 * is deployed: the list opens a deploy bill, its parsed main and referenced rows are checked by
 * SQL, and the bill is imported with the flow set to overwrite, so the local flow takes the
 * packaged version. A solution without resources is refused, and a deploy whose import job is
 * still running reopens that job instead of a new bill.
 */
package kd.isc.iscb.formplugin.solution;

import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;

import kd.isc.iscb.formplugin.ResourceTestCase;
import kd.isc.iscb.platform.core.job.JobEngine;

/** The list of solutions deploying one through DeployUtil. */
public class SolutionCenterListPluginTest extends ResourceTestCase {
	/**
	 * Every id here derives from BASE, e.g. BASE + 7 for the service flow and BASE + 95 for the
	 * job row, so cleanUp can remove them.
	 */
	private static final long BASE = 9_413_400L;
	private static final String LIST = "list isc_solution_center solution.SolutionCenterListPlugin";

	@After
	public void cleanUp() {
		clean(BASE, "scl");
		// The job row is inserted by hand in the second test and is removed here by id.
		run("sql delete from t_isc_job_inst where fid = " + (BASE + 95));
	}

	@Test
	public void deployingASolutionImportsItsResources() {
		long id = makeSolution(BASE, "scl");
		// A local version older than the solution's and a known modify time, which the deploy bill
		// reports as the flow's local time.
		run("sql update t_isc_service_flow set fversion = '0.9', fmodifytime = TIMESTAMP '2024-06-01 08:00:00' where fid = " + (BASE + 7));
		String out = run("close", LIST, "select " + id, "op deploy");
		// The deploy form's pk is captured from the output and used to read that bill's entry
		// tables.
		Matcher m = Pattern.compile("form shown: isc_dts_solution_deploy pk=(\\d+) Modal EDIT \\{MUTEX_OBJ_ID=" + id + ", entity=isc_solution_center_m\\} \"部署解决方案\"").matcher(out);
		assertTrue(out, m.find());
		out = run("sql select fnumber, fstate, foperation, flocal_time, ftype from t_iscb_dts_imp_mrs2 where fid = " + m.group(1) + " order by fseq");
		assertTrue(out, out.contains("fnumber=scl_sf, fstate=READY, foperation=INSERT, flocal_time=2024-06-01 08:00:00.0, ftype=Service flow(isc_service_flow)"));
		// The bill lists five referenced resources beside the main ones.
		assertTrue(run("sql select count(*) n from t_iscb_dts_imp_rrs2 where fid = " + m.group(1)).contains("n=5"));

		// Row 1 of the main resources is switched to update before importing, so the import
		// overwrites the local flow and its version becomes 1.0 below.
		run("open isc_dts_solution_deploy solution.SolutionDeployFormPlugin,tools.FileResourceImportFormPlugin", "row main_resources 1", "op main_res_mode_update");
		// import asks for confirmation first; the resulting output goes to finishJob before the
		// tables are read.
		finishJob(run("op import", "confirm import yes"));
		assertTrue(run("sql select fversion from t_isc_service_flow where fid = " + (BASE + 7)).contains("fversion=1.0"));
		out = run("close", "sql select fis_deployed, fdeploytimes from t_isc_solution_center where fid = " + id);
		// The first successful deploy sets the deployed flag and a count of 1.
		assertTrue(out, out.contains("fis_deployed=1, fdeploytimes=1"));
	}

	@Test
	public void aSolutionWithoutResourcesIsNotDeployedAndARunningDeployIsShownAgain() {
		// A solution row with no main or referenced resources.
		run("sql insert into t_isc_solution_center (fid, fnumber, fname) values (" + (BASE + 90) + ", 'scl_empty', 'Empty')");
		String out = run(LIST, "select " + (BASE + 90), "op deploy");
		assertTrue(out, out.contains("当前解决方案的资源列表为空"));

		// the job engine has started (starting, it takes the jobs left running for interrupted)
		JobEngine.getJobsWithOwnerId(0L);
		// An importing bill for that solution and a RUNNING job owned by the bill; deploy then
		// shows the job executor for that job instead of a new bill, and the bill is deleted in
		// the same run.
		run("sql insert into t_iscb_dts_imp2 (fid, fbillno, fresid, fprogress) values (" + (BASE + 91) + ", 'scl_b', '" + (BASE + 90) + "', 'IMPORTING')",
				"sql insert into t_isc_job_inst (fid, fname, fjob_owner, fstate) values (" + (BASE + 95) + ", 'deploy', " + (BASE + 91) + ", 'RUNNING')");
		out = run("op deploy", "sql delete from t_iscb_dts_imp2 where fid = " + (BASE + 91));
		assertTrue(out, out.contains("form shown: isc_job_executor Modal ADDNEW {jobId=" + (BASE + 95) + "}"));
	}
}
