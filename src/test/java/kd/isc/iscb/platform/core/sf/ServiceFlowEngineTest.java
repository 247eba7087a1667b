/*
 * Tests of the service flow engine. Each test builds a flow with SfFixture.flow and a diagram of
 * "id:Type:title" nodes, optional JSON settings and "from>to" or "from>to?condition" links, plus
 * "name:Type:direction" variables. The flow is released and started through run, which creates and
 * starts an instance and reloads its runtime. The tests cover reading data, conditional links,
 * loop blocks, release checks, event and timer starts, sub-flows, waiting nodes and saved state,
 * checking results in the runtime and in the instance, log and job tables. @AfterClass drops all
 * the flows and rows by their fixed ids.
 */
package kd.isc.iscb.platform.core.sf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.HostTestCase;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.formplugin.dc.meta.MetaFixture;
import kd.isc.iscb.formplugin.sf.SfFixture;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.sf.runtime.ProcessRuntime;
import kd.isc.iscb.platform.core.sf.trigger.ServiceFlowGenerator;
import kd.isc.iscb.util.flow.core.FlowRuntime;

public class ServiceFlowEngineTest {
	private static final long COND = 1207001, LOOP = 1207002, BAD = 1207003, EVENT = 1207004, TIMER = 1207005, READ = 1207006;
	private static final long CHILD = 1207007, CALLER = 1207008, NOT_SUB = 1207009, WAIT = 1207010, SAVE = 1207011;
	/**
	 * BASE is passed to MetaFixture for the sources, and META is the metadata id of the category
	 * object.
	 */
	private static final long BASE = 1207100, META = 1207901;

	@AfterClass
	public static void drop() {
		SfFixture.drop(COND, LOOP, BAD, EVENT, TIMER, READ, CHILD, CALLER, NOT_SUB, WAIT, SAVE);
		// Removes the three categories and the metadata saved by the data-retriever test.
		SfFixture.sql("delete from t_isc_schema_category where fid between 1207911 and 1207913", "delete from t_isc_metadata_schema_e where fid = " + META,
				"delete from t_isc_metadata_schema where fid = " + META);
		MetaFixture.drop(BASE);
	}

	@Test
	public void aDataRetrieverReadsItsObjectThroughTheSelfLinkFilteredAndSorted() {
		MetaFixture.sources(BASE);
		// META describes isc_schema_category, read through source BASE + 11, with number and name
		// as its columns.
		MetaFixture.meta(META, BASE + 11, "isc_schema_category", "Category", "ENTITY", "number:STRING", "name:STRING");
		// Two of the three numbers start with r, so only those match the prefix filter below.
		for (String[] c : new String[][] { { "1207911", "r1", "Orders" }, { "1207912", "r2", "Invoices" }, { "1207913", "x3", "Other" } }) {
			DynamicObject row = BusinessDataServiceHelper.newDynamicObject("isc_schema_category");
			row.set("id", Long.valueOf(c[0]));
			row.set("number", c[1]);
			row.set("name", c[2]);
			SaveServiceHelper.save(new DynamicObject[] { row });
		}
		// The retriever reads number and name into cats, keeps numbers LIKE prefix + '%', and
		// sorts them by number descending.
		String retriever = "\"data_schema\": {\"id\": " + META + "}, \"assignment_var\": {\"var\": \"cats\"}, \"retriever_entries\": "
				+ "[{\"reader_field\": \"number\"}, {\"reader_field\": \"name\"}], \"filter_entries\": [{\"filter_column\": \"number\", "
				+ "\"filter_compare\": \"LIKE\", \"filter_value\": \"prefix + '%'\"}], \"sort_entries\": [{\"sort_field\": \"number\", \"sort_mode\": \"desc\"}]";
		long r = SfFixture.release(SfFixture.flow(READ, "MANUAL", true, SfFixture.diagram("1:ManualStarter:s", "3:DataRetriever:read",
				"{" + retriever + "}", "2:End:e", "1>3", "3>2"), "prefix:String:in", "cats:isc_metadata_schema#" + META + ":out:array"));
		// With prefix r, x3 is left out and r2 comes before r1.
		assertEquals("[{number=r2, name=Invoices}, {number=r1, name=Orders}]", String.valueOf(HostTestCase.licensed(() -> run(r, "r")).get("cats")));
	}

	private static FlowRuntime run(long releasedId, Object... args) {
		// args fill the input variables in the order they are declared, and the runtime is loaded
		// again by instance id after the start returns.
		long id = ServiceFlowEngine.createAndStart(releasedId, args, new HashMap<String, Object>(), null);
		return ProcessRuntime.loadRuntime(id);
	}

	@Test
	public void theFirstLinkWhoseConditionHoldsIsTakenElseThePlainOne() {
		// Node 3 has a plain link to 5 and a conditional link to 4. The conditional link is taken
		// when size > 10, even though it is listed second.
		long r = SfFixture.release(SfFixture.flow(COND, "MANUAL", true, SfFixture.diagram("1:ManualStarter:s", "3:Script:calc",
				"{\"script\": \"var d = qty * 2;\\nsize = d;\"}", "4:Script:big", "{\"script\": \"way = 'big';\"}", "5:Script:small",
				"{\"script\": \"way = 'small';\"}", "2:End:e", "1>3", "3>5", "3>4?size > 10", "4>2", "5>2"),
				"qty:Integer:in", "size:Integer:out", "way:String:out"));
		// The string "8" becomes qty 8, so size is 16 and big is taken; qty 2 gives size 4 and
		// takes the plain link to small.
		assertEquals("{qty=8, size=16, way=big}", run(r, "8").getVariables().toString());
		assertEquals("{qty=2, size=4, way=small}", run(r, 2).getVariables().toString());
	}

	@Test
	public void aLoopBlockCollectsItsOutputsAndLeavesThemAloneWhenItFails() {
		// Each element of items is handed to the inner script as it, together with factor, and the
		// script appends to doubled.
		String inner = "\"loop_var\": \"items\", \"inner_split_var\": \"it\", \"input\": \"factor\", \"output\": \"doubled\", "
				+ "\"nodes\": {\"1\": {\"id\": \"1\", \"type\": \"Script\", \"title\": \"mul\", \"script\": \"doubled.add(it.n * factor);\"}}";
		long r = SfFixture.release(SfFixture.flow(LOOP, "MANUAL", true, SfFixture.diagram("1:ManualStarter:s", "3:LoopBlock:loop",
				"{" + inner + "}", "2:End:e", "1>3", "3>2"), "items:Map:in:array", "factor:Integer:in", "doubled:Integer:out:array"));
		// The elements 1 and 3 times factor 10 give [10, 30].
		FlowRuntime ok = run(r, "[{\"n\": 1}, {\"n\": 3}]", 10);
		assertEquals("[10, 30]", String.valueOf(ok.get("doubled")));
		assertEquals("loop", ok.getRootExecution().findChild("3").getDefine().getTitle());

		FlowRuntime failed = run(r, "[{\"n\": 1}, {\"m\": 3}]", 10);
		assertEquals(null, failed.get("doubled"));
		assertEquals("failed", failed.getRootExecution().findChild("3").getState());
		assertEquals("3", failed.getCurrent());
		assertTrue(String.valueOf(SfFixture.scalar("select ferror from t_isc_sf_proc_inst where fid = " + failed.getId())).contains("第1行"));
	}

	@Test
	public void releaseRefusesFlowsThatCannotRun() {
		// Each case gives a start mode, a diagram, and a fragment of the message the release must
		// fail with.
		String[][] cases = { { "MANUAL", SfFixture.diagram("1:ManualStarter:s", "3:Script:x", "{\"script\": \"a = 1;\"}", "2:End:e", "1>3"),
				"节点“x”没有出去的连线，请连到下一个节点或结束节点。" },
				{ "TIMER", SfFixture.diagram("1:ManualStarter:s", "2:End:e", "1>2"), "开始节点“s”的类型与流程的启动方式 TIMER 不符。" },
				{ "MANUAL", SfFixture.diagram("1:ManualStarter:s", "3:Pause:p", "2:End:e", "1>3", "3>2"), "流程元素“p”的类型 Pause 不支持。" },
				{ "MANUAL", SfFixture.diagram("1:ManualStarter:s", "3:Script:x", "{\"script\": \"a = (1;\"}", "2:End:e", "1>3", "3>2"),
						"脚本节点“x”的脚本有错误" },
				{ "MANUAL", SfFixture.diagram("1:ManualStarter:s", "2:End:e", "1>2?"), "没有设置条件" },
				{ "MANUAL", SfFixture.diagram("1:ManualStarter:s", "3:End:e", "2:End:f", "1>2", "1>3"), "节点“s”有多条不带条件的连线" },
				{ "MANUAL", SfFixture.diagram("1:ManualStarter:s", "3:SubFlow:call", "2:End:e", "1>3", "3>2"), "子流程节点“call”没有设置子流程。" },
				{ "MANUAL", SfFixture.diagram("1:ManualStarter:s", "3:Script:x", "{\"script\": \"a = 1;\", \"wait_for_premise\": \"return (;\"}",
						"2:End:e", "1>3", "3>2"), "节点“x”的等待-重试脚本有错误" } };
		for (String[] c : cases) {
			// BAD is dropped first so each case is released as a new flow.
			SfFixture.drop(BAD);
			try {
				SfFixture.release(SfFixture.flow(BAD, c[0], true, c[1]));
				// fail throws an AssertionError, which the RuntimeException catch does not take,
				// so a release that succeeds still fails the test.
				fail(c[2]);
			} catch (RuntimeException e) {
				assertTrue(e.getMessage(), e.getMessage().contains(c[2]));
			}
		}
	}

	@Test
	public void anEventStartsItsFlowWithTheEventData() {
		// The event starter puts the event data into bill, and the script copies its number into
		// no.
		SfFixture.release(SfFixture.flow(EVENT, "EVENT", true, SfFixture.diagram("1:EventStarter:s", "{\"meta\": 1207901, \"assignment_var\": \"bill\"}",
				"3:Script:no", "{\"script\": \"no = bill.number;\"}", "2:End:e", "1>3", "3>2"), "bill:Map", "no:String:out"));
		Map<String, Object> data = Collections.<String, Object>singletonMap("number", "SO-7");
		long id = ServiceFlowGenerator.generate(EVENT, data, new HashMap<String, Object>());
		assertEquals("SO-7", ProcessRuntime.loadRuntime(id).get("no"));
		try {
			// COND is a manual flow, so generating it from an event must fail with either message.
			ServiceFlowGenerator.generate(COND, data, null);
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage().contains("未发布") || e.getMessage().contains("不是事件触发的流程"));
		}
	}

	@Test
	public void enablingATimedFlowPlansItsNextStartAndDisablingCancelsIt() {
		// The cron fires at 3:00 every day. Enabling the flow plans a CREATED job owned by the
		// flow id, and disabling it turns that job CANCELLED.
		SfFixture.release(SfFixture.flow(TIMER, "TIMER", true, SfFixture.diagram("1:TimerStarter:s", "{\"cron\": \"0 0 3 * * ?\"}", "2:End:e", "1>2")));
		ServiceFlowReleaser.enableDefine(TIMER);
		assertEquals("CREATED", SfFixture.scalar("select fstate from t_isc_job_inst where fjob_owner = " + TIMER));
		ServiceFlowReleaser.disableDefine(TIMER);
		assertEquals("CANCELLED", SfFixture.scalar("select fstate from t_isc_job_inst where fjob_owner = " + TIMER));
	}

	private static String sub(String number) {
		// The caller's x feeds the child's a, until is passed as until, and the child's b comes
		// back as y.
		return "{\"sub_flow\": \"" + number + "\", \"inputs\": {\"a\": \"x\", \"until\": \"until\"}, \"outputs\": {\"y\": \"b\"}}";
	}

	private static long job(long procInstId) {
		// Takes the first created job owned by the process instance; a waiting instance is resumed
		// through it.
		return JobEngine.getCreatedJobsWithOwnerId(procInstId).get(0).getId();
	}

	private static void sleepUntil(long millis) throws InterruptedException {
		// max keeps the sleep from being negative when the time has already passed.
		Thread.sleep(Math.max(0L, millis - System.currentTimeMillis()));
	}

	@Test
	public void aSubFlowNodeRunsItsChildTakesItsOutputsFailsWithItsErrorAndWaitsWithIt() throws InterruptedException {
		// The child multiplies a by 10 but waits while NOW is not yet past until.
		SfFixture.release(SfFixture.flow(CHILD, "SUB_FLOW", false, SfFixture.diagram("1:SubFlowStarter:s", "3:Script:mul",
				"{\"script\": \"b = a * 10;\", \"wait_for_premise\": \"return NOW > until;\"}", "2:End:e", "1>3", "3>2"),
				"a:Integer:in", "until:Date:in", "b:Integer:out"));
		long r = SfFixture.release(SfFixture.flow(CALLER, "MANUAL", true, SfFixture.diagram("1:ManualStarter:s", "3:SubFlow:call",
				sub("sf" + CHILD), "2:End:e", "1>3", "3>2"), "x:Integer:in", "until:Date:in", "y:Integer:out"));
		// until is the epoch, so the child runs at once: x = 4 gives y = 40.
		FlowRuntime ok = run(r, 4, new Date(0));
		assertEquals(40, ok.get("y"));
		// The child's instance id is kept in the acts entry of node 3.
		long child = ((Number) ((Map<?, ?>) ((Map<?, ?>) ok.getProperty("acts")).get("3")).get("subProcInstId")).longValue();
		assertEquals("Complete", SfFixture.scalar("select fstate from t_isc_sf_proc_inst where fid = " + child));

		// A null x makes the child's script fail. The caller's error starts with the child flow's
		// number and names the failing line.
		FlowRuntime failed = run(r, null, new Date(0));
		String error = String.valueOf(SfFixture.scalar("select ferror from t_isc_sf_proc_inst where fid = " + failed.getId()));
		assertTrue(error, error.startsWith("服务流程 sf" + CHILD + "-") && error.contains(" 执行失败：脚本第1行"));

		// the child waits: the caller waits too, and its next run goes on with the same child
		long until = System.currentTimeMillis() + 500;
		// until lies 500 ms ahead, so the child and then the caller stop in Waiting.
		FlowRuntime waiting = run(r, 4, new Date(until));
		long caller = (Long) waiting.getId();
		child = ((Number) ((Map<?, ?>) ((Map<?, ?>) waiting.getProperty("acts")).get("3")).get("subProcInstId")).longValue();
		assertEquals("Waiting", SfFixture.scalar("select fstate from t_isc_sf_proc_inst where fid = " + caller));
		assertEquals("Waiting", SfFixture.scalar("select fstate from t_isc_sf_proc_inst where fid = " + child));
		// The child has no job of its own; starting the caller's job resumes the same child, which
		// then completes.
		assertTrue(JobEngine.getAllJobsWithOwnerId(child).isEmpty());
		sleepUntil(until + 50);
		JobEngine.startImmediately(job(caller));
		assertEquals("Complete", SfFixture.waitState(caller, "Complete", "Failed"));
		assertEquals(40, ProcessRuntime.loadRuntime(caller).get("y"));
		assertEquals("Complete", SfFixture.scalar("select fstate from t_isc_sf_proc_inst where fid = " + child));

		// NOT_SUB calls CALLER, a manual flow, so the call is refused and the error is stored on
		// the instance.
		SfFixture.release(SfFixture.flow(NOT_SUB, "MANUAL", true, SfFixture.diagram("1:ManualStarter:s", "3:SubFlow:call",
				sub("sf" + CALLER), "2:End:e", "1>3", "3>2"), "x:Integer:in", "until:Date:in", "y:Integer:out"));
		long refused = (Long) run(ServiceFlowParser.findReleasedFlowId(NOT_SUB), 1, new Date(0)).getId();
		assertEquals("服务流程 sf" + CALLER + " 的启动方式不是子流程，不能由子流程节点调用。",
				SfFixture.scalar("select ferror from t_isc_sf_proc_inst where fid = " + refused));
	}

	@Test
	public void aNodeWaitsWhileItsPremiseIsFalseOrWhenItFailsAndItsOnFailedScriptSaysSo() throws InterruptedException {
		// ready waits until until has passed. flaky fails while NOW < until + 500 ms, calling nope
		// on a date, and its on-failed script decides by retry whether to wait.
		long r = SfFixture.release(SfFixture.flow(WAIT, "MANUAL", true, SfFixture.diagram("1:ManualStarter:s", "3:Script:ready",
				"{\"script\": \"n = 1;\", \"wait_for_premise\": \"return NOW > until;\"}", "4:Script:flaky", "{\"script\": "
						+ "\"if (NOW < until + 500毫秒) {\\n n = until.nope();\\n}\\nn = n + 1;\", \"wait_for_on_failed\": \"return retry;\"}",
				"2:End:e", "1>3", "3>4", "4>2"), "until:Date:in", "retry:Boolean:in", "n:Integer:out"));
		long until = System.currentTimeMillis() + 400;
		// ready's premise is still false, so the instance waits and logs why as its latest
		// message.
		long id = (Long) run(r, new Date(until), true).getId();
		assertEquals("Waiting", SfFixture.scalar("select fstate from t_isc_sf_proc_inst where fid = " + id));
		assertTrue(String.valueOf(SfFixture.scalar("select fmessage from t_isc_sf_proc_log where fid = (select max(fid) from t_isc_sf_proc_log "
				+ "where fproc_inst = " + id + ")")).equals("节点“ready”的前提条件不满足，等待后再执行。"));
		sleepUntil(until + 50);
		// Once until has passed, ready sets n = 1. flaky then fails, and because retry is true,
		// node 4 waits with count 1.
		JobEngine.startImmediately(job(id));
		SfFixture.waitJobs(id, 1);
		FlowRuntime rt = ProcessRuntime.loadRuntime(id);
		assertEquals("Waiting", SfFixture.scalar("select fstate from t_isc_sf_proc_inst where fid = " + id));
		assertEquals("4", rt.getCurrent());
		assertEquals("{state=waiting, title=flaky, count=1}", String.valueOf(((Map<?, ?>) rt.getProperty("acts")).get("4")));
		// After until + 550 ms, flaky no longer fails, so n becomes 1 + 1 = 2.
		sleepUntil(until + 550);
		JobEngine.startImmediately(job(id));
		assertEquals("Complete", SfFixture.waitState(id, "Complete", "Failed"));
		assertEquals(2, ProcessRuntime.loadRuntime(id).get("n"));

		// With retry false, flaky's failure is not retried: the instance ends Failed with no job
		// left.
		long failed = (Long) run(r, new Date(), false).getId();
		assertEquals("Failed", SfFixture.scalar("select fstate from t_isc_sf_proc_inst where fid = " + failed));
		assertTrue(JobEngine.getAllJobsWithOwnerId(failed).isEmpty());
	}

	@Test
	public void aNodeSavingItsStateOnSuccessSavesTheContextOfALightFlowAtOnce() throws IOException {
		// A local HTTP server on a free port answers /ctx with the latest saved context of any
		// SAVE instance.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/ctx", ex -> {
			Object ctx = SfFixture.scalar("select max(fcontext_tag) from t_isc_sf_proc_inst where freleased_flow in "
					+ "(select fid from t_isc_service_flow_r where fflow = " + SAVE + ")");
			byte[] body = String.valueOf(ctx).getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		try {
			// Node a saves the state when it succeeds, and node look then fetches the saved
			// context over HTTP while the flow is still running.
			long r = SfFixture.release(SfFixture.flow(SAVE, "MANUAL", true, SfFixture.diagram("1:ManualStarter:s", "3:Script:a",
					"{\"script\": \"a = 1;\", \"save_state_on_success\": true}", "4:Script:look", "{\"script\": \"seen = HttpAccess('http://127.0.0.1:"
							+ server.getAddress().getPort() + "/ctx', 'GET', null, 'UTF-8', 2000, {}).result;\"}", "2:End:e", "1>3", "3>4", "4>2"),
					"a:Integer", "seen:String:out"));
			String seen = String.valueOf(run(r).get("seen"));
			// The context fetched mid-run already shows a = 1 and node 3 complete, with seen still
			// null.
			assertTrue(seen, seen.contains("\"variables\":{\"a\":1,\"seen\":null}") && seen.contains("\"3\":{\"state\":\"complete\""));
		} finally {
			server.stop(0);
		}
	}
}
