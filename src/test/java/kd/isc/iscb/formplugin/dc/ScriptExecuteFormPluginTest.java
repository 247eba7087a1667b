/*
 * Exercises the script console form through the host runner. Class setup creates MetaFixture's
 * linked sources at BASE and a con886 table on the pgsql side; teardown removes them together with
 * the SQL execution logs that mention 886. Each test starts with ISC_TEST_PASSWORD set to pw886
 * and ends with it cleared and script debugging switched off. A script reaches the form as an
 * editor event after execute_for_new, and its outcome is read from result_tag.
 */
package kd.isc.iscb.formplugin.dc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.sql.Connection;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import kd.bos.db.DB;
import kd.isc.iscb.formplugin.HostTestCase;
import kd.isc.iscb.formplugin.dc.meta.MetaFixture;
import kd.isc.iscb.platform.core.debug.ScriptDebugCache;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;

/** The script console: scripts without the password (no connections, 3 s), with it on the links' connections and resources. */
public class ScriptExecuteFormPluginTest extends HostTestCase {
	private static final long BASE = 8860000;
	private static final String OPEN = "open isc_script_tool dc.ScriptExecuteFormPlugin";

	@BeforeClass
	public static void links() {
		MetaFixture.sources(BASE);
		MetaFixture.pg("drop table if exists con886", "create table con886 (id int primary key, name varchar(20))");
	}

	@AfterClass
	public static void drop() {
		MetaFixture.drop(BASE);
		MetaFixture.pg("drop table if exists con886");
		MetaFixture.h2("delete from t_isc_sql_exe_log where fsql like '%886%'");
	}

	@Before
	public void password() {
		System.setProperty("ISC_TEST_PASSWORD", "pw886");
	}

	@After
	public void clear() {
		System.clearProperty("ISC_TEST_PASSWORD");
		ScriptDebugCache.disableDebug();
	}

	/** The editor sends the script (lines separated by \n); its links serve a licensed resource. */
	private String script(String script) {
		return licensed("op execute_for_new", "event editor get_script_data " + script);
	}

	private String result() {
		return D.s(value("result_tag"));
	}

	@Test
	public void runsAScriptOnAPgsqlLinkWithThePassword() {
		// The password is entered on the form, then a connections row binds link BASE + 2 to the
		// alias pg, which the script uses as a variable.
		run(OPEN, "set password pw886", "op newentry connections", "set connection " + (BASE + 2) + " 0", "set alias pg 0");
		String out = script("execute_batch(pg, \"insert into con886 values (?, ?)\", [[1, \"apple\"], [2, \"pear\"]]);\\n"
				+ "return query_list(pg, \"select name from con886 where id < ? order by id\", [3]);");
		assertTrue(out, out.contains("success: 执行成功！"));
		assertTrue(result(), result().replaceAll("\\s", "").equals("[{\"name\":\"apple\"},{\"name\":\"pear\"}]"));
		assertTrue(D.s(value("result")).contains("耗时："));
		// the log of the run is saved in the background
		String sql = "select count(*) from t_isc_sql_exe_log where fdata_source = 'pg" + BASE + ";' and fsql like '%con886%'";
		// Polls up to 100 times at 20 ms, about two seconds; the data source column must equal pg,
		// then BASE, then a semicolon.
		for (int i = 0; i < 100 && count(sql) == 0; i++) {
			D.sleep(20);
		}
		assertEquals(1, count(sql));
		assertTrue(run("op viewlog").contains("form shown: list isc_sql_exe_log"));
	}

	@Test
	public void withoutThePasswordAScriptHasNoConnections() {
		// The same connection row as above, but with no password entered the alias stays unbound
		// and the script has no connections.
		run(OPEN, "op newentry connections", "set connection " + (BASE + 2) + " 0", "set alias pg 0");
		script("return encode(\"a b\", \"URL\") + decode(\"ODg2\", \"BASE64\");");
		assertTrue(result(), result().equals("a+b886"));
		String out = script("return query_list(\"select 1\");");
		assertTrue(out, out.contains("tip: 执行失败！"));
		assertTrue(result(), result().contains("脚本第1行：没有可用的数据库连接。"));
		script("return pg;");
		assertTrue(result(), result().contains("脚本第1行：未定义的变量 pg"));
	}

	@Test
	public void withoutThePasswordAScriptStopsAfterThreeSeconds() throws IOException {
		// The server listens on a free local port, and its handler sleeps 3.2 s, just past the
		// three-second limit for scripts run without the password, while the call itself allows 10
		// s.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/slow", exchange -> {
			D.sleep(3200);
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		try {
			run(OPEN);
			script("HttpAccess(\"http://127.0.0.1:" + server.getAddress().getPort() + "/slow\", \"GET\", null, \"UTF-8\", 10000, {});\\nreturn 886;");
			assertTrue(result(), result().contains("脚本第2行：脚本执行超时"));
		} finally {
			// Stopped with no delay even when an assertion fails, so the port is released.
			server.stop(0);
		}
	}

	@Test
	public void aWrongOrUnsetPasswordRunsNothing() {
		String out = run(OPEN, "set password nope", "op execute_for_new", "event editor get_script_data return 886;");
		assertTrue(out, out.contains("tip: 密码不正确!"));
		assertNull(value("result_tag"));
		// Clearing the property mid-test yields the message that the test password is not set; the
		// After method clears it again.
		System.clearProperty("ISC_TEST_PASSWORD");
		out = run("event editor get_script_data return 886;");
		assertTrue(out, out.contains("tip: 集成测试密码未设置!"));
	}

	@Test
	public void aSyntaxErrorNamesItsLine() {
		run(OPEN);
		String out = script("var a = 1;\\nvar b = ;\\nreturn a;");
		assertTrue(out, out.contains("tip: 执行失败！"));
		assertTrue(result(), result().contains("脚本第2行"));
	}

	@Test
	public void resourcesAndThisPlatformWithThePassword() {
		// A resources row binds data source BASE + 12 to the alias ds, so the script reaches
		// con886 through a resource rather than a connection.
		run(OPEN, "set password pw886", "op newentry resources", "set res_category isc_data_source 0", "set res_ref " + (BASE + 12) + " 0",
				"set res_alias ds 0");
		// Deleting id 9 first lets the insert succeed on every run, since con886 keeps its rows
		// until class teardown.
		script("execute_update(ds, \"delete from con886 where id = 9\");\\nexecute_update(ds, \"insert into con886 values (9, 'plum')\");\\n"
				+ "var rows = query_list(ds, \"select name from con886 where id = 9\");\\n"
				+ "return [rows[0].name, query_list(\"select fnumber from t_isc_data_source where fid = " + (BASE + 12) + "\")[0].fnumber, "
				+ "bizQuery(\"isc_data_source\", \"number\", {id: " + (BASE + 11) + "})[0].number, ORM.load(\"isc_data_source\", " + (BASE + 11) + ").name];");
		assertTrue(result(), result().replaceAll("\\s", "").equals("[\"plum\",\"pg_ds" + BASE + "\",\"self_ds" + BASE + "\",\"本系统" + BASE + "\"]"));
		// A connection under the same alias ds makes the next run fail with the duplicate-alias
		// message, even for a trivial script.
		run("op newentry connections", "set connection " + (BASE + 1) + " 0", "set alias ds 0");
		script("return 1;");
		assertTrue(result(), result().contains("别名【ds】存在重复值"));
	}

	@Test
	public void downloadsTheResult() {
		run(OPEN, "set isdownload true");
		String out = script("return {a: 886};");
		assertTrue(out, out.contains("url: ") && out.contains("download.do"));
	}

	@Test
	public void debugsAScriptWithTheDebugger() {
		// The debugger opens as a child; the parent sends the script asynchronously so the test
		// can step through it from the child.
		run(OPEN, "op debug", "open isc_script_debugger tools.ScriptDebuggerFormPlugin", "parent",
				"async event editor get_script_data var a = 2;\\nreturn a * 443;", "child isc_script_debugger");
		// For each of the two lines, polls the progress bar up to 200 times at 20 ms until the
		// first breakpoints row reports that line, then resumes.
		for (int line = 1; line <= 2; line++) {
			for (int i = 0; i < 200 && breakpointLine() != line; i++) {
				D.sleep(20);
				run("progress progressor");
			}
			assertEquals(line, breakpointLine());
			run("row breakpoints 0", "op resume");
		}
		// Back on the parent, waits for the asynchronous run to end; 2 * 443 gives the 886
		// asserted.
		String out = run("parent", "await 5000");
		assertTrue(out, out.contains("success: 执行成功！"));
		assertEquals("886", result());
	}

	private int breakpointLine() {
		// Zero while no breakpoint row is shown, which never matches a script line because lines
		// start at 1.
		return view().getModel().getEntryEntity("breakpoints").isEmpty() ? 0
				: D.i(view().getModel().getEntryEntity("breakpoints").get(0).get("breakpoint_line"));
	}

	private static long count(String sql) {
		Connection cn = DB.getConnection();
		try {
			return DbUtil.executeCount(cn, sql, null, null);
		} finally {
			DbUtil.close(cn);
		}
	}

}
