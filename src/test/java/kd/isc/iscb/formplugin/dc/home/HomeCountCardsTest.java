/*
 * Opens each home page card, reads its counts, inserts rows into the tables the card counts, and
 * asserts that the counts rose by exactly what those rows should add, so rows already in the
 * database never change the outcome. Clicks on panes and links are then checked through the forms
 * the view has shown, mostly the latest list and its filter. Each test uses its own fixed range of
 * inserted ids, so the tests share no rows. Rows are stamped relative to the database clock
 * through NOW, and the helpers at the end read the view's history of shown forms from its newest
 * entry backwards.
 */
package kd.isc.iscb.formplugin.dc.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.isc.iscb.formplugin.HostTestCase;
import kd.isc.iscb.util.dt.D;

/** The home cards that count rows of the database, and the lists their clicks open. */
public class HomeCountCardsTest extends HostTestCase {
	/** A second ago: a row stamped in the same millisecond as the card's window end would fall outside it. */
	private static final String NOW = "DATEADD('SECOND', -1, CURRENT_TIMESTAMP)";

	@Test
	public void serverCardCountsOnlineServersAndOpensTheirList() {
		run("open isc_home_server_num dc.home.newpage.ServerNumCardFormPlugin");
		// The baseline is read before inserting, and the assertions compare against it rather than
		// against fixed totals.
		int total = D.i(value("total_online"));
		int lastHour = D.i(value("latest_hour_online"));
		// Three servers: cards-a is online and started ten minutes ago, cards-b is online and
		// started five hours ago, and cards-c is offline. The two online ones raise the total by
		// 2, and only cards-a falls within the last hour, raising that count by 1; the refresh
		// click makes the card count again.
		run("sql insert into t_iscb_server_instance (fid, finstance_id, fis_online, fstart_time) values"
				+ " (7310001, 'cards-a', '1', DATEADD('MINUTE', -10, " + NOW + ")), (7310002, 'cards-b', '1', DATEADD('HOUR', -5, " + NOW + ")),"
				+ " (7310003, 'cards-c', '0', " + NOW + ")", "click refreshview", "click onlineserver_pane2");
		assertEquals(total + 2, D.i(value("total_online")));
		assertEquals(lastHour + 1, D.i(value("latest_hour_online")));
		ListShowParameter list = lastList();
		assertEquals("isc_server_instance", list.getBillFormId());
		// The online-server pane opens the server list with no filter at all.
		assertTrue(list.getListFilterParameter().getQFilters().isEmpty());
	}

	@Test
	public void jobCardCountsJobsByStateAndOpensTheFilteredList() {
		run("open isc_home_task_monitor dc.home.newpage.TaskMonitorCardFormPlugin");
		int run = D.i(value("run_task")), wait = D.i(value("wait_task")), fail = D.i(value("fail_task")), plan = D.i(value("plan_task"));
		// By state: RUNNING adds 1 to running, WAITING and READY together add 2 to waiting, FAILED
		// adds 1 to failed, and the two CREATED rows add 2 to planned.
		run("sql insert into t_isc_job_inst (fid, fnumber, fstate) values (7320001, 'cj1', 'RUNNING'), (7320002, 'cj2', 'WAITING'),"
				+ " (7320003, 'cj3', 'READY'), (7320004, 'cj4', 'FAILED'), (7320005, 'cj5', 'CREATED'), (7320006, 'cj6', 'CREATED')",
				"click refreshview", "click wait_task_pane");
		assertEquals(run + 1, D.i(value("run_task")));
		assertEquals(wait + 2, D.i(value("wait_task")));
		assertEquals(fail + 1, D.i(value("fail_task")));
		assertEquals(plan + 2, D.i(value("plan_task")));
		assertEquals("isc_job_inst", lastList().getBillFormId());
		assertEquals("排队中的后台任务", lastList().getCaption());
		// The list opened by the waiting pane holds cj2 (WAITING) and cj3 (READY) but neither cj1
		// (RUNNING) nor cj5 (CREATED), so its filter matches the same states as the waiting count.
		String out = run("list isc_job_inst", "show");
		assertTrue(out, out.contains("number=cj2") && out.contains("number=cj3"));
		assertFalse(out, out.contains("number=cj1") || out.contains("number=cj5"));
	}

	@Test
	public void connectionCardCountsEveryUnknownStateAndOpensTheConnections() {
		run("open isc_home_link_info dc.home.newpage.LinkInfoCardFormPlugin");
		int s = D.i(value("successcount")), f = D.i(value("failcount")), u = D.i(value("unknowcount"));
		// A null state and the state U are both counted as unknown, so unknowcount rises by 2, and
		// the pie chart's series carries that same total.
		run("sql insert into t_isc_database_link (fid, fnumber, fstate) values (7330001, 'cl1', 'S'), (7330002, 'cl2', 'F'),"
				+ " (7330003, 'cl3', null), (7330004, 'cl4', 'U')", "click refreshview", "click linkinfopane");
		assertEquals(s + 1, D.i(value("successcount")));
		assertEquals(f + 1, D.i(value("failcount")));
		assertEquals(u + 2, D.i(value("unknowcount")));
		assertTrue(String.valueOf(state("piechartap", "series")).contains("状态未知=" + (u + 2)));
		assertEquals(Boolean.TRUE, state("linkinfopane", "visible"));
		assertEquals("isc_database_link", lastList().getBillFormId());
	}

	@Test
	public void attentionCardListsTriggersFlowsApisAndMessagesAndLinksToThem() {
		// Rows go in before the card is opened, because the card builds its entries when opened.
		// Each trigger meets one rule: ct_slow spends 8000 ms on 2 rows, which is 4000 ms a row,
		// above three seconds; ct_err has two failed executions; ct_busy has an execute count of
		// 80; ct_ok, at 300 ms over 3 rows, meets none and is left out.
		run("sql insert into t_isc_data_copy_trigger (fid, fnumber, fname, ftrigger_type) values (7340001, 'ct_slow', 'Slow', 'manual'),"
				+ " (7340002, 'ct_err', 'Failing', 'manual'), (7340003, 'ct_busy', 'Busy', 'auto'), (7340004, 'ct_ok', 'Fine', 'auto')",
				"sql insert into t_isc_data_copy_execution (fid, fstate, fdata_copy_trigger, fexecute_count, fexec_time, ftotal_count, fmodifytime) values"
						+ " (7340011, 'S', 7340001, 1, 8000, 2, " + NOW + "), (7340012, 'F', 7340002, 1, 100, 1, " + NOW + "),"
						+ " (7340013, 'F', 7340002, 1, 100, 1, " + NOW + "), (7340014, 'S', 7340003, 80, 800, 80, " + NOW + "),"
						+ " (7340015, 'S', 7340004, 3, 300, 3, " + NOW + ")");
		run("open isc_home_focus_job dc.home.newpage.FocusJobCardFormPlugin");
		DynamicObject slow = row("entry_dc", "trigger_number", "ct_slow");
		assertTrue(slow.getString("trigger_desc").startsWith("单行执行平均耗时大于3秒"));
		assertEquals(2, row("entry_dc", "trigger_number", "ct_err").getInt("trigger_err_count"));
		assertEquals(80, row("entry_dc", "trigger_number", "ct_busy").getInt("trigger_execute_count"));
		assertEquals(null, row("entry_dc", "trigger_number", "ct_ok"));
		// The number link shows the trigger itself and the count link then opens its executions.
		// That puts the trigger's form second from the end of the shown forms, while the list is
		// the latest.
		run("link trigger_number " + index("entry_dc", slow), "link trigger_execute_count " + index("entry_dc", slow));
		assertEquals(7340001L, D.l(((BillShowParameter) shown(-2)).getPkId()));
		assertEquals("[data_copy_trigger_id = 7340001]", lastList().getListFilterParameter().getQFilters().toString());

		// The flow has two released versions, and both instances run on version 2, one failed and
		// one complete. That gives an execute count of 2 and an error count of 1; the tab switch
		// loads the flow entries.
		run("sql insert into t_isc_service_flow (fid, fnumber, fname) values (7340101, 'csf', 'Card flow')",
				"sql insert into t_isc_service_flow_r (fid, fflow, fnumber, fname, finit_mode, fversion) values"
						+ " (7340111, 7340101, 'csf', 'Card flow', 'TIMER', '1'), (7340112, 7340101, 'csf', 'Card flow', 'TIMER', '2')",
				"sql insert into t_isc_sf_proc_inst (fid, fstate, freleased_flow, fcreated_time, fexec_time) values"
						+ " (7340121, 'Failed', 7340112, " + NOW + ", 100), (7340122, 'Complete', 7340112, " + NOW + ", 300)",
				"tab tabap serviceflow");
		DynamicObject flow = row("entry_sf", "flow_number", "csf");
		assertEquals("Card flow", flow.getString("flow_name"));
		assertEquals(2, flow.getInt("flow_execute_count"));
		assertEquals(1, flow.getInt("flow_err_count"));
		run("link flow_execute_count " + index("entry_sf", flow));
		// The execution list is filtered by the ids of every released version of the flow, not by
		// the flow's own id.
		assertEquals("[flow_id in [7340111, 7340112]]", lastList().getListFilterParameter().getQFilters().toString());
		assertEquals("isc_sf_proc_inst", lastList().getBillFormId());

		// This invoke statistic is for an API number that has no API behind it, so following its
		// link yields a tip that the object is deleted instead of a form.
		run("sql insert into t_isc_api_invoke_stat (fid, fapi_type, fapi_number, fapi_state, finvoke_count, ffailed_count, fupdate_time) values"
				+ " (7340201, 'isc_apic_script', 'capi_gone', '0', 5, 1, " + NOW + ")", "tab tabap api_integrate");
		String out = run("link api_number " + index("entry_api", row("entry_api", "api_number", "capi_gone")));
		assertTrue(out, out.contains("tip: 自定义API，编码为：capi_gone的对象已删除。"));

		// The message is dated 2000-01-01 yet still appears in the message entries, and the more
		// button opens the message list filtered to the failed state.
		run("sql insert into t_iscb_biz_execution (fid, fnumber, fstate, fcreated_time) values (7340301, 'cmsg', 'F', '2000-01-01 00:00:00')",
				"tab tabap message", "click more");
		assertEquals("失败", row("entry_msg", "msg_number", "cmsg").getString("sub_state"));
		assertEquals("isc_mq_bill_data_task", lastList().getBillFormId());
		assertEquals("[state = F]", lastList().getListFilterParameter().getQFilters().toString());
	}

	@Test
	public void focusCardCountsByStateAndOpensTheFilteredLogs() {
		// Both tabs are visited once, so their counts are loaded before the baselines are read.
		run("open isc_home_focus_view dc.home.newpage.FocusViewCardFormPlugin", "tab tabap suc_log", "tab tabap running_task");
		long execF = D.l(value("exec_failed")), eventF = D.l(value("event_failed")), flowF = D.l(value("flow_failed"));
		long apiS = D.l(value("api_suc")), execR = D.l(value("exec_run"));
		// Two of the three failed copy logs are recent; the third, three days old, lies outside
		// the card's default window. The event logs give two failed and one successful, the API
		// logs give one success and one failure, and the last two inserts add one failed flow
		// instance and one running execution.
		run("sql insert into t_isc_data_copy_exec_log (fid, fstate, fcreated_time) values (7350001, 'F', " + NOW + "), (7350002, 'F', "
				+ NOW + "), (7350003, 'F', DATEADD('DAY', -3, " + NOW + "))",
				"sql insert into t_isc_con_evt_log (fid, fdblink, fstate, fcreated_time) values (7350011, 7350099, 'F', " + NOW
						+ "), (7350012, 7350099, 'F', " + NOW + "), (7350013, 7350099, 'S', " + NOW + ")",
				"sql insert into t_iscb_apic_log (fid, fstate, fstart_time) values (7350021, 'S', " + NOW + "), (7350022, 'F', " + NOW + ")",
				"sql insert into t_isc_sf_proc_inst (fid, fstate, fcreated_time) values (7350031, 'Failed', " + NOW + ")",
				"sql insert into t_isc_data_copy_execution (fid, fstate, fstart_time, fmodifytime) values (7350041, 'R', " + NOW + ", " + NOW + ")");
		// Closing and reopening the card makes it count again with the new rows.
		run("close", "open isc_home_focus_view dc.home.newpage.FocusViewCardFormPlugin", "click dc_log");
		assertEquals(execF + 2, D.l(value("exec_failed")));
		assertEquals(eventF + 2, D.l(value("event_failed")));
		assertEquals(flowF + 1, D.l(value("flow_failed")));
		assertEquals("isc_data_copy_exec_log", lastList().getBillFormId());
		assertEquals("近36小时失败的执行日志", lastList().getCaption());
		// Only the start of the filter is compared, because the lower bound of created_time is a
		// moment computed at the click.
		assertTrue(lastList().getListFilterParameter().getQFilters().toString().startsWith("[((state = F) AND (created_time >= "));

		run("tab tabap suc_log", "click api_su");
		assertEquals(apiS + 1, D.l(value("api_suc")));
		assertEquals("isc_apic_log", lastList().getBillFormId());
		assertTrue(lastList().getListFilterParameter().getQFilters().toString().startsWith("[((state = S) AND (start_time >= "));

		run("tab tabap running_task");
		assertEquals(execR + 1, D.l(value("exec_run")));
		// The range is switched to seven days before the running pane is clicked, and the list
		// caption follows the chosen range.
		run("set date_list seven", "click dc_run");
		assertEquals("isc_data_copy_execution", lastList().getBillFormId());
		assertEquals("近7天执行中的执行结果", lastList().getCaption());

		run("tab tabap err_log", "click event_log");
		assertEquals("isc_con_evt_que", shown(-1).getFormId());
		// a year counts the failed events of seven days; all counts the logs of any age
		run("sql insert into t_isc_data_copy_exec_log (fid, fstate, fcreated_time) values (7350004, 'F', DATEADD('YEAR', -3, " + NOW + "))",
				"sql insert into t_isc_con_evt_log (fid, fdblink, fstate, fcreated_time) values (7350014, 7350099, 'F', DATEADD('DAY', -3, " + NOW + "))",
				"set date_list year");
		// The three-day-old failed event now counts along with the two recent ones, which is 2 + 1
		// over the baseline.
		assertEquals(eventF + 3, D.l(value("event_failed")));
		// The year count becomes a new baseline, so the next check shows only that the
		// three-year-old failed log is added under all.
		long execYear = D.l(value("exec_failed"));
		run("set date_list all");
		assertEquals(execYear + 1, D.l(value("exec_failed")));
		// An unknown range value makes the card report an error that names it.
		String out = run("set date_list never");
		assertTrue(out, out.contains("error: 不支持的日期date_list:never"));
	}

	@Test
	public void successRateCardCountsFinishedAndFailedAndOpensTheirLists() {
		// The seven-day finished count is read first because the insert below includes a row three
		// days old that only the wider range picks up.
		run("open isc_home_success_rate dc.home.newpage.SuccessRateCardFormPlugin", "set date_list seven");
		int finishedInSevenDays = D.i(value("exec_finish_count"));
		run("set date_list today");
		int finish = D.i(value("exec_finish_count")), err = D.i(value("exec_err_count")), rows = D.i(value("exec_success_count"));
		int api = D.i(value("api_invoke_count")), apiErr = D.i(value("api_err_count")), mqErr = D.i(value("mq_err_count"));
		// Three executions are stamped now and one three days ago. For today, two of the three
		// count as finished and the failed one counts as an error, while success_count sums 10 + 5
		// + 0 = 15. The runtime statistic adds 20 calls with 5 failures, and the failed business
		// execution adds 1 to the queue errors.
		run("sql insert into t_isc_data_copy_execution (fid, fstate, fsuccess_count, fmodifytime) values (7360001, 'S', 10, " + NOW
				+ "), (7360002, 'P', 5, " + NOW + "), (7360003, 'F', 0, " + NOW + "), (7360004, 'S', 7, DATEADD('DAY', -3, " + NOW + "))",
				"sql insert into t_iscb_runtime_stat (fid, fcreated_time, fapi_total_count, fapi_failed_count) values (7360011, " + NOW + ", 20, 5)",
				"sql insert into t_iscb_biz_execution (fid, fstate, fcreated_time) values (7360021, 'F', " + NOW + ")",
				"click refreshview");
		assertEquals(finish + 2, D.i(value("exec_finish_count")));
		assertEquals(err + 1, D.i(value("exec_err_count")));
		assertEquals(rows + 15, D.i(value("exec_success_count")));
		assertEquals(api + 20, D.i(value("api_invoke_count")));
		assertEquals(apiErr + 5, D.i(value("api_err_count")));
		assertEquals(mqErr + 1, D.i(value("mq_err_count")));
		assertTrue(String.valueOf(state("exec_piechartap", "series")).contains("已失败=" + (err + 1)));

		run("set date_list seven", "click dc_err_pane");
		// Within seven days, all three finishing rows of the insert count: the two from today plus
		// the one three days old.
		assertEquals(finishedInSevenDays + 3, D.i(value("exec_finish_count")));
		assertEquals("近7天已失败的执行结果", lastList().getCaption());
		assertTrue(lastList().getListFilterParameter().getQFilters().toString().startsWith("[((state = F) AND (modifytime >= "));
		run("click api_err_pane");
		assertEquals("isc_api_invoke_stat", lastList().getBillFormId());
	}

	@Test
	public void solutionCardListsTheSolutionsAndOpensOne() {
		run("open isc_home_solution dc.home.newpage.CardSolutionFormPlugin");
		// The list's row count decides whether the no-data pane is visible.
		int before = D.i(state("billlistap", "rows"));
		assertEquals(before == 0, state("no_data", "visible"));
		// The card is closed and reopened because it lists the solutions when it opens.
		run("sql insert into t_isc_solution_center (fid, fnumber, fname) values (7370001, 'csol_a', 'A'), (7370002, 'csol_b', 'B')",
				"close", "open isc_home_solution dc.home.newpage.CardSolutionFormPlugin");
		assertEquals(before + 2, D.i(state("billlistap", "rows")));
		assertEquals(Boolean.FALSE, state("no_data", "visible"));
		// Finds the list row of 7370002 by its primary key; the loop has no bound and ends with an
		// exception from get if that row is absent.
		int row = 0;
		while (!"7370002".equals(String.valueOf(((BillList) view().getControl("billlistap")).getRows().get(row).getPkValue()))) {
			row++;
		}
		// Selecting the row, then clicking more and the label, shows the chosen solution, opens
		// the solution list and prints a url.
		String out = run("row billlistap " + row, "click more_solution", "click solution_label");
		assertTrue(out, out.contains("form shown: isc_solution_center pk=7370002 MainNewTabPage VIEW"));
		assertEquals("isc_solution_center", lastList().getBillFormId());
		assertTrue(out, out.contains("url: https://dev.vendor.example/dev/solutionlib"));
	}

	/**
	 * Returns a shown form counted from the newest, where -1 is the latest and -2 the one before
	 * it; fromEnd must lie between minus the list size and -1.
	 */
	private FormShowParameter shown(int fromEnd) {
		List<FormShowParameter> shown = view().getShownForms();
		return shown.get(shown.size() + fromEnd);
	}

	/**
	 * Scans the shown forms newest first and returns the latest list. It returns null when no list
	 * has been shown, so a caller that reads it then fails with a NullPointerException.
	 */
	private ListShowParameter lastList() {
		List<FormShowParameter> shown = view().getShownForms();
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i) instanceof ListShowParameter) {
				return (ListShowParameter) shown.get(i);
			}
		}
		return null;
	}

	/**
	 * Returns the first entry row whose field, read as a string, equals value, or null if none
	 * matches; value must not be null, because equals is called on it.
	 */
	private DynamicObject row(String entry, String field, String value) {
		for (DynamicObject row : view().getModel().getEntryEntity(entry)) {
			if (value.equals(row.getString(field))) {
				return row;
			}
		}
		return null;
	}

	/**
	 * Gives the row's position in the entry collection, or -1 if it is absent; link commands
	 * address their row by this position.
	 */
	private int index(String entry, DynamicObject row) {
		return view().getModel().getEntryEntity(entry).indexOf(row);
	}
}
