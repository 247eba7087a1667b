/*
 * Tests the service flow editor in design and monitor modes against flows made by SfFixture.
 * Editor events (adding and removing nodes and links, moving nodes, opening node editors) change
 * the diagram held in the form. Save writes it to the define JSON column, and release creates a
 * released version. The monitor mode opens from the instance list, shows each node's state, and
 * runs instance operations. Those include retry, terminate, export and the sub-flow drill-down. A
 * local HTTP server is started only after a first failing run, so that the retry succeeds. All
 * fixture flows are dropped after the class.
 */
package kd.isc.iscb.formplugin.sf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import kd.isc.iscb.formplugin.HostTestCase;
import kd.isc.iscb.platform.core.sf.ServiceFlowEngine;

public class ServiceFlowEditorFormPluginTest extends HostTestCase {
	/**
	 * One flow id per scenario (CHILD and CALLER belong to the sub-flow test); all are dropped in
	 * drop().
	 */
	private static final long DRAW = 1208001, ENABLE = 1208002, MONITOR = 1208003, CHILD = 1208004, CALLER = 1208005;
	private static final String EDITOR = "open isc_service_flow_editor sf.ServiceFlowEditorFormPlugin";

	@AfterClass
	public static void drop() {
		SfFixture.drop(DRAW, ENABLE, MONITOR, CHILD, CALLER);
	}

	/**
	 * Reads the saved diagram JSON of a flow straight from its table.
	 */
	private String define(long id) {
		return String.valueOf(SfFixture.scalar("select fdefine_json_tag from t_isc_service_flow where fid = " + id));
	}

	@Test
	public void drawsAFlowTakesANodeEditorsResultSavesAndReleasesIt() {
		// No diagram is given, so the editor starts from a default one whose data contains a
		// ManualStarter; variable n is an Integer output defaulting to 0.
		SfFixture.flow(DRAW, "MANUAL", false, null, "n:Integer:out=0");
		run("list isc_service_flow sf.ServiceFlowListPlugin", "select " + DRAW, "op service_flow_editor", EDITOR);
		assertTrue(String.valueOf(state("editor", "data")).contains("type=ManualStarter"));
		// Link 3 is dropped first and node 3 is then added with that id, so a link and a node can
		// share an id. Node 4 and link 7 are added and dropped again, so the saved JSON must
		// contain neither.
		run("event editor drop_link 3", "event editor add_node {\"id\": \"3\", \"type\": \"Script\", \"title\": \"inc\"}",
				"event editor add_node {\"id\": \"4\", \"type\": \"Script\", \"title\": \"extra\"}", "event editor drop_node 4",
				"event editor add_link {\"id\": \"5\", \"type\": \"Transition\", \"source\": \"1\", \"target\": \"3\"}",
				"event editor add_link {\"id\": \"6\", \"type\": \"Transition\", \"source\": \"3\", \"target\": \"2\"}",
				"event editor add_link {\"id\": \"7\", \"type\": \"Transition\", \"source\": \"1\", \"target\": \"2\"}", "event editor drop_link 7",
				"event editor move_node {\"id\": \"3\", \"x\": 250, \"y\": 90}", "event editor open_editor {\"id\": \"3\", \"type\": \"Script\"}",
				"open isc_sf_script_editor sf.ScriptNodeEditorFormPlugin", "click btnok", "event editor get_script_data n = n + 1;");
		// After the script editor returns, the editor's data is the node's id and title.
		assertEquals("{id=3, title=inc}", String.valueOf(state("editor", "data")));
		// Adding a second node with id 3 is rejected because node 3 now exists.
		assertTrue(run("event editor add_node {\"id\": \"3\", \"type\": \"End\"}").contains("error: 节点（3）已存在！"));

		assertTrue(run("op save").contains("success: 保存成功"));
		assertTrue(define(DRAW), define(DRAW).contains("\"script\":\"n = n + 1;\"") && define(DRAW).contains("\"x\":250")
				&& !define(DRAW).contains("extra") && !define(DRAW).contains("\"7\":{"));
		// The first release stores version "1" and sets the released flag on the flow.
		assertTrue(run("op release").contains("success: 发布成功"));
		assertEquals("1", SfFixture.scalar("select fversion from t_isc_service_flow_r where fflow = " + DRAW));
		assertEquals("1", SfFixture.scalar("select fis_released from t_isc_service_flow where fid = " + DRAW));
	}

	@Test
	public void enablesReleasedFlowsAndAsksToDisableOneBeforeSavingIt() {
		SfFixture.flow(ENABLE, "MANUAL", false, null);
		// An unreleased flow cannot be enabled; after release, enabling succeeds once and a second
		// enable only gives a tip.
		String out = run("list isc_service_flow sf.ServiceFlowListPlugin", "select " + ENABLE, "op service_flow_editor", EDITOR, "op enable");
		assertTrue(out, out.contains("error: 服务流程未发布，不能启用。"));
		SfFixture.release(ENABLE);
		assertTrue(run("op enable").contains("success: 启用成功"));
		assertTrue(run("op enable").contains("tip: 服务流程已为启用状态"));
		// Saving an enabled flow asks to disable it; answering yes disables it but does not save,
		// and the user is asked to save again.
		out = run("op save", "confirm disable_proc yes");
		assertTrue(out, out.contains("confirm disable_proc: 服务流程禁用后才能保存，是否禁用？") && out.contains("message: 服务流程已禁用，请再次尝试保存!"));
		assertEquals("0", SfFixture.scalar("select fenable from t_isc_service_flow where fid = " + ENABLE));
		assertTrue(run("op disable").contains("tip: 服务流程已为禁用状态"));

		// A flow owned by another developer code cannot be saved; after the owner is cleared,
		// Ctrl+S saves, and saving clears the released flag.
		run("sql update t_isc_service_flow set fisv = 'other' where fid = " + ENABLE);
		assertTrue(run("event editor Ctrl+S").contains("tip: Flow 1208002（sf1208002）属于开发商 other，当前开发商 kingdee 不能修改。"));
		run("sql update t_isc_service_flow set fisv = null where fid = " + ENABLE);
		assertTrue(run("event editor Ctrl+S").contains("success: 保存成功"));
		assertEquals("0", SfFixture.scalar("select fis_released from t_isc_service_flow where fid = " + ENABLE));
	}

	@Test
	public void monitorsAFailedInstanceExportsItsImageAndRetriesItOnceTheServerIsUp() throws IOException {
		// Binds port 0 to get a free port and closes the socket at once, so nothing listens there
		// and the script's HTTP call fails the first run.
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		long r = SfFixture.release(SfFixture.flow(MONITOR, "MANUAL", false, SfFixture.diagram("1:ManualStarter:s", "3:Script:ping",
				"{\"script\": \"pong = HttpAccess('http://127.0.0.1:" + port + "/ping', 'GET', null, 'UTF-8', 2000, {}).result;\"}", "2:End:e", "1>3",
				"3>2"), "pong:String:out"));
		long proc = ServiceFlowEngine.createAndStart(r, new Object[0], new HashMap<String, Object>(), null);
		assertEquals("Failed", SfFixture.waitState(proc, "Failed", "Complete"));

		run("list isc_sf_proc_inst sf.ProcessInstListPlugin", "select " + proc, "op view_diagram", EDITOR);
		// The monitor data holds per-node state, title, run count and error; node 3 failed once
		// with an error naming the unreachable URL.
		assertTrue(String.valueOf(state("editor", "data")).contains("3={state=failed, title=ping, count=1, error=脚本第1行：访问 http://127.0.0.1:" + port));
		// All outputs are gathered in one string; node 3's script editor is opened with
		// editable=false in the monitor.
		String out = run("op jump", "op ignore", "op edit_var", "op show_log", "op view_trace", "op view_flow_r", "op flow_inst_detail",
				"event editor open_editor {\"id\": \"3\", \"type\": \"Script\"}");
		assertTrue(out, out.contains("isc_sf_jump Modal ADDNEW {act_list=[{id=3, title=ping}], proc_inst_id=" + proc + "}")
				&& out.contains("isc_sf_ignore_list Modal") && out.contains("isc_sf_var_edit Modal ADDNEW {proc_inst_id=" + proc + "}")
				&& out.contains("list isc_sf_proc_log (bos_list) MainNewTabPage ADDNEW {} filter [proc_inst = " + proc + "]")
				&& out.contains("isc_trace_view Modal ADDNEW {trace_id=" + Long.toHexString(proc)) && out.contains("\"流程图（已发布）\"")
				&& out.contains("isc_sf_proc_inst pk=" + proc + " Modal VIEW") && out.contains("isc_sf_script_editor Modal") && out.contains("editable=false"));

		// The PNG export is named sf<flow id>_<instance id>.png, and the image must be wider than
		// 300 pixels.
		Matcher url = Pattern.compile("url: .*id=([^&]+)&name=(.+)").matcher(run("op export_png"));
		assertTrue(url.find());
		assertEquals(url.group(2), "sf" + MONITOR + "_" + proc + ".png");
		assertTrue(ImageIO.read(new File(System.getProperty("isc.tempfile.dir", "target/tempfiles"), url.group(1) + "/" + url.group(2))).getWidth() > 300);

		// A server on the reserved port now answers /ping with "pong", so the retried script gets
		// a result; it is stopped in finally even if the wait fails.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/ping", ex -> {
			byte[] body = "pong".getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		try {
			assertTrue(run("op retry").contains("success: 流程已经提交任务队列，请稍候刷新查看执行结果。"));
			assertEquals("Complete", SfFixture.waitState(proc, "Complete", "Terminated"));
		} finally {
			server.stop(0);
		}
		// Reopening the editor after refresh shows node 3 complete, and terminating an ended
		// instance is refused with a tip.
		out = run("op refresh", EDITOR, "op terminate");
		assertTrue(out, out.contains("3={state=complete") && out.contains("tip: 不允许撤销已结束和已撤销的流程。"));
		assertTrue(String.valueOf(SfFixture.scalar("select fcontext_tag from t_isc_sf_proc_inst where fid = " + proc)).contains("\"pong\":\"pong\""));
		// jump, ignore, edit_var, retry and terminate are logged
		assertEquals(5L, ((Number) SfFixture.scalar("select count(*) from t_isc_operation_log where fschemaid = " + proc)).longValue());
	}

	@Test
	public void aSubFlowNodeDrawnInTheEditorCallsItsChildAndTheMonitorOpensTheChildsInstance() {
		// The child flow multiplies its input by 10: b = a * 10.
		SfFixture.release(SfFixture.flow(CHILD, "SUB_FLOW", false, SfFixture.diagram("1:SubFlowStarter:s", "3:Script:mul",
				"{\"script\": \"b = a * 10;\"}", "2:End:e", "1>3", "3>2"), "a:Integer:in", "b:Integer:out"));
		// CALLER has x defaulting to 4 and an output slot y; the SubFlow node passes a = x + 1 = 5
		// and maps y = b, so y becomes 50.
		SfFixture.flow(CALLER, "MANUAL", false, null, "x:Integer=4", "y:Integer");
		String out = run("list isc_service_flow sf.ServiceFlowListPlugin", "select " + CALLER, "op service_flow_editor", EDITOR,
				"event editor drop_link 3", "event editor add_node {\"id\": \"4\", \"type\": \"SubFlow\", \"title\": \"call\"}",
				"event editor add_link {\"id\": \"5\", \"type\": \"Transition\", \"source\": \"1\", \"target\": \"4\"}",
				"event editor add_link {\"id\": \"6\", \"type\": \"Transition\", \"source\": \"4\", \"target\": \"2\"}",
				"event editor open_editor {\"id\": \"4\", \"type\": \"SubFlow\"}", "open isc_sf_sub_flow_editor",
				"close {\"id\": \"4\", \"title\": \"call\", \"sub_flow\": \"sf" + CHILD + "\", \"inputs\": {\"a\": \"x + 1\"}, \"outputs\": {\"y\": \"b\"}}",
				"op save", "op release", "list isc_service_flow sf.ServiceFlowListPlugin", "select " + CALLER, "op start_flow");
		assertTrue(out, out.contains("isc_sf_sub_flow_editor Modal") && out.contains("success: 发布成功") && out.contains("success: 流程已触发！"));
		// The newest instance of each flow is looked up by its definition id, so the child
		// instance started by the SubFlow node can be found.
		long proc = SfFixture.lastInstance(CALLER);
		assertEquals("Complete", SfFixture.waitState(proc, "Complete", "Failed"));
		assertTrue(String.valueOf(SfFixture.scalar("select fcontext_tag from t_isc_sf_proc_inst where fid = " + proc)).contains("{\"x\":4,\"y\":50}"));
		long child = SfFixture.lastInstance(CHILD);
		// Opening the SubFlow node in the monitor links to the child's instance id and number.
		out = run("list isc_sf_proc_inst sf.ProcessInstListPlugin", "select " + proc, "op view_diagram", EDITOR,
				"event editor open_editor {\"id\": \"4\", \"type\": \"SubFlow\"}");
		assertTrue(out, out.contains("subProcInstId=" + child) && out.contains("number=sf" + CHILD + ",") && out.contains("proc_inst_id=" + child + ","));
	}

	static Map<String, Object> none() {
		return new HashMap<String, Object>();
	}
}
