/*
 * Tests the form that edits the trigger of a data-copy scheme: its schedule, events, validity
 * times, batch size, executing user and filters. Saving and enabling a scheduled trigger plans
 * CREATED job instances owned by the trigger, and disabling removes them. The tests check this by
 * counting rows in `t_isc_job_inst`. Each test opens the form on the shared `DcFixture` scheme,
 * whose fixture is created and dropped once for the class. Validity starts in 2099 wherever jobs
 * are planned, so nothing runs on its own while the tests execute.
 */
package kd.isc.iscb.formplugin.dc.trigger;

import static kd.isc.iscb.formplugin.dc.DcFixture.scalar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.isc.iscb.formplugin.HostTestCase;
import kd.isc.iscb.formplugin.dc.DcFixture;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.util.dt.D;

public class DataCopyTriggerFormPluginTest extends HostTestCase {
	/**
	 * A validity start in 2099 keeps planned jobs from falling due during the test.
	 */
	private static final String FROM_2099 = "set validated_time 2099-01-01";
	private static final String OPEN = "open isc_data_copy_trigger dc.trigger.DataCopyTriggerFormPlugin data_copy_id=" + DcFixture.SCHEME;

	@BeforeClass
	public static void fixture() {
		// The static hooks have no instance, so they build one just to get its runner.
		DcFixture.create(new DataCopyTriggerFormPluginTest().runner);
	}

	@AfterClass
	public static void dropFixture() {
		DcFixture.drop(new DataCopyTriggerFormPluginTest().runner);
	}

	private long id() {
		return D.l(value("id"));
	}

	private String planned(long trigger) {
		// Counts the jobs still waiting for this trigger, and returns the count as text because
		// `scalar` returns strings.
		return scalar("select count(*) from t_isc_job_inst where fjob_owner = " + trigger + " and fstate = 'CREATED'");
	}

	/** A trigger of the scheme every five minutes from 2099 (no job is due while the test runs), saved and enabled. */
	private void enabledEveryFiveMinutes() {
		run(OPEN, "set trigger_type auto", FROM_2099, "set interval 0", "set schedule 0 0/5 * * * ?", "op save", "op enable");
	}

	@Test
	public void aScheduleFromTheCronEditorPlansTheNextJobs() {
		// With interval 0 the schedule is a cron expression, and clicking it opens the cron editor
		// seeded with `validated_time` as start_time.
		String out = run(OPEN, "set trigger_type auto", FROM_2099, "set interval 0", "click schedule");
		assertTrue(out, out.contains("form shown: isc_cron_expression Modal ADDNEW {end_time=null, start_time=2099-01-01 00:00:00.0, cron_expr=null}"));
		// Setting the fields in the editor and returning the data writes back "0 0/5 * * * ?",
		// every five minutes.
		run("open isc_cron_expression common.CronExpressionFormPlugin", "set second 0", "set minute 0/5", "set hour *", "set day *",
				"set month *", "set week ?", "op returndata", "close");
		assertEquals("0 0/5 * * * ?", value("schedule"));
		assertTrue(String.valueOf(value("name")).matches("Orders copy_\\d+"));
		run("op save", "op enable");
		long id = id();
		// Enabling plans three runs five minutes apart from the start time: 00:05, 00:10 and
		// 00:15.
		assertEquals("3", planned(id));
		String first = scalar("select min(fplan_time) from t_isc_job_inst where fjob_owner = " + id);
		assertEquals("2099-01-01 00:05:00", first);
		assertEquals("2099-01-01 00:15:00", scalar("select max(fplan_time) from t_isc_job_inst where fjob_owner = " + id));
		assertEquals("定时启动：" + value("name"), scalar("select fname from t_isc_job_inst where fjob_owner = " + id + " and fplan_time = '" + first + "'"));

		// The first operation opens the earliest planned job. The second opens the cron editor
		// read-only with the saved expression.
		out = run("op show_next_scheduled_time", "op show_scheduled_time");
		String job = scalar("select fid from t_isc_job_inst where fjob_owner = " + id + " and fplan_time = '" + first + "'");
		assertTrue(out, out.contains("form shown: isc_job_inst pk=" + job + " MainNewTabPage VIEW"));
		assertTrue(out, out.contains("form shown: isc_cron_expression Modal VIEW {end_time=null, start_time=2099-01-01 00:00:00.0, cron_expr=0 0/5 * * * ?}"));

		// disabled: nothing planned any more
		out = run("op disable", "op show_next_scheduled_time");
		assertEquals("0", planned(id));
		assertTrue(out, out.contains("tip: 当前方案【已到达过期时间，无下次执行计划】"));
	}

	@Test
	public void aPlannedJobStartsAnExecutionAsTheExecutingUserAndPlansOneMore() {
		// A nonzero interval builds the cron expression itself, so interval 1 gives "0 0/1 * * *
		// ?" and a first job at 00:01.
		run(OPEN, "set trigger_type auto", FROM_2099, "set interval 1", "set exe_job_user jane935", "op save", "op enable");
		long id = id();
		assertEquals("0 0/1 * * * ?", value("schedule"));
		String first = scalar("select fid from t_isc_job_inst where fjob_owner = " + id + " and fplan_time = '2099-01-01 00:01:00'");
		// Starting the 00:01 job by hand creates one execution. Once it completes, the planner
		// tops up to three waiting jobs again, so the latest moves to 00:04.
		JobEngine.startImmediately(D.l(first));
		DcFixture.waitFor("select count(*) from t_isc_data_copy_execution where fdata_copy_trigger = " + id, "1");
		DcFixture.waitFor("select fstate from t_isc_job_inst where fid = " + first, JobEngine.COMPLETED);
		assertEquals("3", planned(id));
		assertEquals("2099-01-01 00:04:00", scalar("select max(fplan_time) from t_isc_job_inst where fjob_owner = " + id));
		// `DcFixture.USER` is the id that the user picker returns for jane935 in
		// `filtersUsersAndTimestampsArePickedInTheirForms`, so the execution is created as the
		// executing user.
		assertEquals(String.valueOf(DcFixture.USER), scalar("select fcreator from t_isc_data_copy_execution where fdata_copy_trigger = " + id));
		run("op disable");
	}

	@Test
	public void anEnabledTriggerIsDisabledBeforeItIsSaved() {
		// The helper saves and enables the trigger, so the `op save` below hits an already enabled
		// trigger.
		enabledEveryFiveMinutes();
		String out = run("op save");
		assertTrue(out, out.contains("confirm disable_trigger: 启动方案禁用后才能保存，是否禁用？"));
		// Confirming disables the trigger and drops its planned jobs, but it does not save: the
		// user is asked to save again.
		out = run("confirm disable_trigger yes");
		assertTrue(out, out.contains("message: 启动方案已禁用，请再次尝试保存!"));
		assertEquals("0", scalar("select fenable from t_isc_data_copy_trigger where fid = " + id()));
		assertEquals("0", planned(id()));
	}

	@Test
	public void savingChecksTheScheduleTheTimesAndTheBatchSize() {
		// Each save below fails on the next check in turn: empty schedule, cron with minute 61,
		// start after expiry, and batch size above 3000.
		String out = run(OPEN, "set trigger_type auto", "op save");
		assertTrue(out, out.contains("message=定时启动类型的启动方案，执行频率不允许为空!"));
		out = run("set interval 0", "set schedule 0 61 * * * ?", "op save");
		assertTrue(out, out.contains("message=调度计划（cron 表达式）0 61 * * * ? 不正确"));
		out = run("set schedule 0 0 3 * * ?", "set validated_time 2030-01-02", "set expired_time 2030-01-01", "op save");
		assertTrue(out, out.contains("message: 启用时间必须在过期时间之前，请修改该内容！"));
		out = run("set validated_time 2020-01-01", "set expired_time 2020-01-02 01:00:00", "set batch_size 5000", "op save");
		assertTrue(out, out.contains("error: 为避免影响系统性能，目标单批量大小不允许超过3000"));
		// saved, but its schedule has no time left before it expires
		out = run("set batch_size 1000", "op save", "op enable");
		assertTrue(out, out.contains("success: save succeeded"));
		assertTrue(out, out.contains("”在有效期内没有下次执行时间，请检查调度计划、启用时间和过期时间。"));
		assertEquals("0", scalar("select fenable from t_isc_data_copy_trigger where fid = " + id()));
	}

	@Test
	public void eventTriggersChooseTheSourceEventsAndNeedAConnectorWithEvents() {
		String out = run(OPEN, "set trigger_type event");
		// Event triggers offer only the events that the source object defines, here save and
		// delete.
		assertEquals("[save=Saved(save), delete=Deleted(delete)]", String.valueOf(state("events", "items")));
		out = run("set events save,delete", "op save");
		assertTrue(out, out.contains("message: 触发事件选择了删除事件，不能再选择其他事件"));
		// Empty items around "audit" are ignored, and the remaining event is checked against the
		// object's events.
		out = run("set events ,audit,", "op save");
		assertTrue(out, out.contains("message: 集成对象“Orders”没有定义事件：audit，请刷新集成对象的事件后重新选择。"));
		out = run("set events null", "op save");
		assertTrue(out, out.contains("message: 事件触发的启动方案，请选择触发事件。"));
		out = licensed("set events save", "op save", "op enable");
		assertTrue(out, out.contains("success: save succeeded"));
		assertTrue(out, out.contains("message=源系统“Orders system”的连接类型不支持事件触发，请使用定时启动。"));
		// one enabled nonetheless is disabled: its source has bound nothing
		run("sql update t_isc_data_copy_trigger set fenable = '1' where fid = " + id());
		assertTrue(licensed("op disable").contains("success: disable succeeded"));

		// a scheme from an event source is started by events only
		out = run("open isc_data_copy_trigger dc.trigger.DataCopyTriggerFormPlugin data_copy_id=" + DcFixture.EVT_SCHEME);
		assertTrue(out, out.contains("tip: 该方案启动类型仅支持事件触发"));
		assertEquals("event", value("trigger_type"));
		assertEquals(false, state("trigger_type", "enabled"));
	}

	@Test
	public void filtersUsersAndTimestampsArePickedInTheirForms() {
		// Double-clicking the filter column opens the property picker for the scheme's object with
		// the row number. Closing it with a map fills the row's column and label.
		String out = run(OPEN, "op newentry filter_entries", "double filter_entries 0 filter_column");
		assertTrue(out, out.contains("form shown: isc_meta_properties Modal ADDNEW {$row=0, id=9350101} \"选择元数据属性\""));
		run("open isc_meta_properties", "close {\"$row\": 0, \"number\": \"code\", \"name\": \"Code\"}");
		assertEquals("code", view().getModel().getValue("filter_column", 0));
		assertEquals("Code", view().getModel().getValue("filter_label", 0));

		out = run("set exe_job_user jane935", "click exe_job_user");
		assertTrue(out, out.contains("form shown: list bos_user"));
		// The user list returns `DcFixture.USER`, and the field shows that user as jane935.
		run("list bos_user", "select " + DcFixture.USER, "op returndata");
		assertEquals("jane935", value("exe_job_user"));

		// The timestamp field uses the property tree form and takes the returned `number`.
		out = run("click timestamp_field");
		assertTrue(out, out.contains("form shown: isc_meta_property_tree Modal ADDNEW {id=9350101} \"选择时间戳属性\""));
		run("open isc_meta_property_tree", "close {\"number\": \"modified\"}");
		assertEquals("modified", value("timestamp_field"));
	}

	@Test
	public void logsExecutionsAndUpstreamTriggersAreListed() {
		run(OPEN, "op save");
		long id = id();
		// Logs and executions open lists filtered on this trigger. The relation query looks for
		// triggers that list this one as a next task and finds none yet.
		String out = run("op show_logs", "op show_executions", "op relation_query");
		assertTrue(out, out.contains("form shown: list isc_data_copy_exec_log (bos_list) MainNewTabPage ADDNEW {} filter [data_copy_trigger = " + id + "]"));
		assertTrue(out, out.contains("form shown: list isc_data_copy_execution (bos_list) MainNewTabPage ADDNEW {} filter [data_copy_trigger = " + id + "]"));
		assertTrue(out, out.contains("tip: 没有以本启动方案为后置方案的上游启动方案。"));
		// Adding this trigger as a next task of `DcFixture.TRIGGER` makes that trigger an upstream
		// one, so the query now lists it.
		run("sql insert into t_isc_data_copy_trigger_n (fentryid, fid, fseq, fnext_task) values (9350421, " + DcFixture.TRIGGER + ", 1, " + id + ")");
		out = run("op relation_query");
		assertTrue(out, out.contains("form shown: list isc_data_copy_trigger (bos_list) MainNewTabPage ADDNEW {} filter [id in [" + DcFixture.TRIGGER + "]]"));
	}
}
