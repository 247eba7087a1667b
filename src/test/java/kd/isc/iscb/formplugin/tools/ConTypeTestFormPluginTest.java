/*
 * Tests the connection type script tester form against a loopback HTTP login server, which is
 * started once for the whole class. Class setup inserts three connection types and three links.
 * One type has login, refresh and test scripts that call the server, another has plain scripts
 * used for saving, and the third has no links. Each test opens the form for a type, picks a link,
 * switches tabs and runs execute. It then checks the result text and the page cache key session,
 * which a login run fills and the refresh and test runs read.
 */
package kd.isc.iscb.formplugin.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import kd.isc.iscb.formplugin.HostTestCase;
import kd.isc.iscb.platform.core.api.LoginServer;

/** The connection type's script tester on the links of the type, against the login server on loopback. */
public class ConTypeTestFormPluginTest extends HostTestCase {
	/**
	 * Command prefix for opening the form in edit status; each test appends the connection type
	 * id.
	 */
	private static final String OPEN = "open isc_con_type_test tools.ConTypeTestFormPlugin status=EDIT con_type=";
	/**
	 * Login script: posts the link's user and password as JSON to /login, parses the answer and
	 * sets $refreshTime 600000 ms ahead, which the result text reports as 600 seconds, or 599 once
	 * a second has passed.
	 */
	private static final String LOGIN = "var r = String.ParseJson(HttpAccess(this.http_protocal + \"://\" + this.server_ip + \":\" + this.server_port + \"/login\", \"POST\", "
			+ "{\"user\": this.user, \"password\": this.password}, \"UTF-8\", null, {\"Content-Type\": \"application/json\"}).result); r.$refreshTime = L(NOW) + 600000; return r;";
	/**
	 * Test script: calls /orders with the cached session's token as a bearer header and returns
	 * only the orders array of the answer.
	 */
	private static final String TEST = "return String.ParseJson(HttpAccess(this.http_protocal + \"://\" + this.server_ip + \":\" + this.server_port + \"/orders\", \"GET\", null, "
			+ "\"UTF-8\", null, {\"Authorization\": \"Bearer \" + $session.token}).result).orders;";
	/**
	 * Shared by every test and stopped once in stopServer.
	 */
	private static HttpServer server;

	@BeforeClass
	public static void typesAndLinks() throws IOException {
		// Port 0 lets the system choose a free port; the port actually bound is read back into the
		// link parameters below.
		server = LoginServer.start(0);
		// Common start of the link parameter JSON; each link row appends its own password and the
		// closing brace, so the right and the wrong link differ only in the password.
		String params = "'{\"server_ip\": \"127.0.0.1\", \"http_protocal\": \"http\", \"server_port\": " + server.getAddress().getPort() + ", \"user\": \"isc\", \"password\": ";
		// Both SQL statements embed the scripts and parameters in single quotes, so none of them
		// may contain a single quote.
		new ConTypeTestFormPluginTest().run("sql insert into t_iscb_connection_type (fid, fnumber, fname, ffactory_class, flogin_script_tag, frefresh_script_tag, ftest_script_tag) values "
				+ "(7510001, 'ct75_tt', 'Tested type', 'kd.isc.iscb.platform.core.connector.webapi.WebApiConnectionFactory', '" + LOGIN + "', "
				+ "'return {\"token\": $session.token, \"$refreshTime\": L(NOW) + 60000};', '" + TEST + "'), "
				+ "(7510002, 'ct75_tt2', 'Saved type', 'kd.isc.iscb.platform.core.connector.webapi.WebApiConnectionFactory', 'return 1;', 'return 2;', 'return true;'), "
				+ "(7510003, 'ct75_none', 'Type without links', null, null, null, null)",
				"sql insert into t_isc_database_link (fid, fnumber, fname, fdatabase_type, fdum_link, fattr5, fattr_e1) values "
						+ "(7510101, 'tt75_ok', 'Right', 'ct75_tt', 7510001, '@#is_custom_page', " + params + "\"secret\"}'), "
						+ "(7510102, 'tt75_bad', 'Wrong', 'ct75_tt', 7510001, '@#is_custom_page', " + params + "\"wrong\"}'), "
						+ "(7510201, 'tt75_saved', 'Saved', 'ct75_tt2', 7510002, null, null)");
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	@Test
	public void theLoginScriptLogsInWithTheLinksParameters() {
		run(OPEN + "7510001");
		assertEquals(false, state("execute_login", "enabled"));
		assertEquals("[7510101=tt75_ok(Right), 7510102=tt75_bad(Wrong)]", String.valueOf(state("link", "items")));
		String out = licensed("set link 7510101", "tab tabap login", "op execute");
		assertTrue(out, out.contains("success: 脚本的登录session已加入缓存，下次执行将使用session作为上下文。"));
		// The token is a 36 character UUID-like string, and the interval is the 600 s set by the
		// login script minus the time already elapsed.
		assertTrue(String.valueOf(state("result", "text")).matches("(?s)脚本的返回结果是：\n\\{\n\t\"token\":\"[-0-9a-f]{36}\",.*\n}\n脚本刷新的执行时间间隔：(599|600)秒"));
		assertTrue(view().getPageCache().get("session").contains("\"expires_in\":900"));
	}

	@Test
	public void theRefreshScriptRunsWithTheCachedSession() {
		licensed(OPEN + "7510001", "set link 7510101", "tab tabap login", "op execute");
		// The first 48 characters of the cached session are the token entry; because the refresh
		// script copies $session.token, the new session must start with the same text.
		String token = view().getPageCache().get("session").substring(0, 48);
		licensed("tab tabap refresh", "op execute");
		// The refresh script sets $refreshTime 60000 ms ahead, shown as 60 s, or 59 when a second
		// has passed.
		assertTrue(String.valueOf(state("result", "text")).matches("(?s).*脚本刷新的执行时间间隔：(59|60)秒"));
		assertTrue(view().getPageCache().get("session").startsWith(token));
	}

	@Test
	public void theTestScriptCallsTheServerWithTheSession() {
		licensed(OPEN + "7510001", "set link 7510101", "tab tabap login", "op execute", "tab tabap test", "op execute");
		assertEquals("测试脚本执行成功，脚本执行返回的结果是：\n[\n\t{\n\t\t\"no\":\"SO-1\",\n\t\t\"qty\":2\n\t},\n\t{\n\t\t\"no\":\"SO-2\",\n\t\t\"qty\":5\n\t}\n]",
				state("result", "text"));
	}

	@Test
	public void aWrongPasswordIsRefusedWithTheServersAnswer() {
		// Link 7510102 carries the wrong password, so the server answers 401 and nothing is put in
		// the page cache.
		licensed(OPEN + "7510001", "set link 7510102", "tab tabap login", "op execute");
		assertTrue(String.valueOf(state("result", "text")).contains("HTTP 401：{\"error\": \"invalid user or password\"}"));
		assertEquals(null, view().getPageCache().get("session"));
	}

	@Test
	public void savingStoresTheEditedScriptsAndReturnsThem() {
		// Type 7510002 has a single link, 7510201, which is selected when the form opens.
		run(OPEN + "7510002");
		assertEquals("7510201", value("link"));
		String out = run("text login_editor return 10;", "text test_editor return false;", "op returndata",
				"sql select flogin_script_tag, frefresh_script_tag, ftest_script_tag from t_iscb_connection_type where fid = 7510002");
		// refresh_editor still returns its saved script, because only the login and test editors
		// were changed.
		assertTrue(out, out.contains("returned to parent: {refresh_editor=return 2;, login_editor=return 10;, test_editor=return false;}"));
		assertTrue(out, out.contains("'return 10;', frefresh_script_tag=") && out.contains("'return false;'"));
	}

	@Test
	public void theViewStatusOnlyTestsAndShowsTheLinksConfig() {
		// In VIEW status, clicking view opens the selected link's configuration read only, and the
		// OK button and editors are disabled.
		String out = run("open isc_con_type_test tools.ConTypeTestFormPlugin status=VIEW con_type=7510002", "click view");
		assertTrue(out, out.contains("tip: 当前页面查看态只能测试，不能修改脚本。"));
		assertTrue(out, out.contains("form shown: isc_database_link_common pk=7510201 Modal VIEW"));
		assertEquals(false, state("btnok", "visible"));
		assertEquals(false, state("login_editor", "enabled"));
	}

	@Test
	public void withoutALinkNothingRuns() {
		// Type 7510003 has no links, so opening shows a tip asking for one, executing shows
		// another, and the view button stays disabled.
		String out = run(OPEN + "7510003", "tab tabap login", "op execute");
		assertTrue(out, out.contains("tip: 需要为当前连接类型选择一个连接配置测试登录脚本"));
		assertTrue(out, out.contains("tip: 请先选择一个连接配置。"));
		assertEquals(false, state("view", "enabled"));
	}
}
