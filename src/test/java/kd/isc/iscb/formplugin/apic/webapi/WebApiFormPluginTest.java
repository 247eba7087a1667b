/*
 * Tests the web API registration form end to end against a login server on loopback. Setup starts
 * LoginServer and inserts several rows: a web-API connection type whose login script posts
 * credentials to /login, a link of that type carrying the server's port, a link of another kind, a
 * data source for each link and a script resource. Most tests build an API through define(),
 * enable it, and call it through the test form. They then read field values or the output of the
 * steps. Teardown stops the server and deletes logs, statistics, APIs and fixtures.
 */
package kd.isc.iscb.formplugin.apic.webapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.isc.iscb.formplugin.HostTestCase;
import kd.isc.iscb.platform.core.api.LoginServer;
import kd.isc.iscb.util.dt.D;

/** The web API bill on a data source of a web-API link, against the login server on loopback. */
public class WebApiFormPluginTest extends HostTestCase {
	private static final String OPEN = "open isc_apic_webapi apic.webapi.WebApiFormPlugin";
	/**
	 * The escaped quotes make the header value the script text "Bearer " + $session.token. The
	 * generated invoke script embeds that text as an expression, not as a literal.
	 */
	private static final String BEARER = "{\"Authorization\": \"\\\"Bearer \\\" + $session.token\"}";
	/**
	 * Shared by every test in the class; its port feeds both the link config and the expected
	 * URLs.
	 */
	private static HttpServer server;

	/** A web-API type logging in to the server, a link of it and a data source; and a data source of another kind of link. */
	@BeforeClass
	public static void link() throws IOException {
		// The port actually bound is read back through getAddress().getPort() wherever the tests
		// need it.
		server = LoginServer.start(0);
		// The login script doubles its single quotes because it sits inside an SQL string literal.
		// It builds the URL from the link's http_protocal, server_ip and server_port. The link's
		// fattr_e1 config gives those three values plus vip true, which later serves as
		// $connection.vip.
		new WebApiFormPluginTest().run("sql insert into t_iscb_connection_type (fid, fnumber, fname, ffactory_class, fconfig_form, flogin_script_tag) values "
				+ "(7601001, 'ws76', 'Web 76', 'kd.isc.iscb.platform.core.connector.webapi.WebApiConnectionFactory', 'isc_database_link_common', "
				+ "'var r = String.ParseJson(HttpAccess(this.http_protocal + ''://'' + this.server_ip + '':'' + this.server_port + ''/login'', ''POST'', "
				+ "{\"user\": \"isc\", \"password\": \"secret\"}, ''UTF-8'', null, {\"Content-Type\": \"application/json\"}).result); return r;')",
				"sql insert into t_isc_database_link (fid, fnumber, fdatabase_type, fdum_link, fattr5, fattr_e1) values (7601101, 'ws76_link', 'ws76', 7601001, "
						+ "'@#is_custom_page', '{\"server_ip\": \"127.0.0.1\", \"http_protocal\": \"http\", \"server_port\": \"" + server.getAddress().getPort() + "\", \"vip\": true}'), "
						+ "(7601102, 'db76_link', 'none76', 0, null, null)",
				"sql insert into t_isc_data_source (fid, fnumber, fdblink) values (7601201, 'ws76_ds', 7601101), (7601202, 'db76_ds', 7601102)",
				"sql insert into t_isc_apic_script (fid, fnumber) values (7601301, 'scr76')");
	}

	@AfterClass
	public static void drop() {
		// The server is stopped first. Logs, statistics and APIs are then removed by the api76
		// prefix that every test number starts with.
		server.stop(0);
		new WebApiFormPluginTest().run("sql delete from t_iscb_apic_log where fapi_number like 'api76%'", "sql delete from t_isc_api_invoke_stat where fapi_number like 'api76%'",
				"sql delete from t_isc_apic_webapi where fnumber like 'api76%'", "sql delete from t_isc_data_source where fid in (7601201, 7601202)",
				"sql delete from t_isc_database_link where fid in (7601101, 7601102)", "sql delete from t_iscb_connection_type where fid = 7601001", "sql delete from t_isc_apic_script where fid = 7601301");
	}

	/** A GET of the orders with the given headers, saved. */
	private String define(String number, String headers) {
		// Chooses the web-API data source, imports header rows from the given JSON through the
		// content dialog, and saves. It returns the combined output so callers can check the save
		// message.
		return run(OPEN, "set group 7601201", "set number " + number, "set name Orders", "set url_path /orders", "op import_head_param",
				"open isc_data_content", "close " + headers, "op save");
	}

	private DynamicObjectCollection rows(String entry) {
		return view().getModel().getEntryEntity(entry);
	}

	@Test
	public void definesAWebApiAndTestsItOnTheServer() {
		String out = define("api76_get", BEARER);
		assertTrue(out, out.contains("success: save succeeded"));
		// Saving with the data source fills url_prefix from the link's protocol, IP and port, and
		// conn_type from the link's type.
		assertEquals("http://127.0.0.1:" + server.getAddress().getPort(), value("url_prefix"));
		assertEquals("ws76", ((DynamicObject) value("conn_type")).getString("number"));
		assertTrue((String) value("invoke_script_tag"), ((String) value("invoke_script_tag")).contains("\"Authorization\": \"Bearer \" + $session.token,"));
		// After saving, the save button stays hidden until the API is modified.
		assertEquals(false, state("bar_save", "visible"));
		// Testing an API that is not enabled yields only a tip.
		out = run("op test");
		assertTrue(out, out.contains("tip: 请先启用API后再执行测试。"));
		out = licensed("op enable", "op test", "open isc_webapi_test apic.webapi.WebApiTestFormPlugin", "op test");
		assertTrue(out, out.contains("form shown: isc_webapi_test Modal ADDNEW {webapi="));
		assertTrue(out, out.contains("success: 测试完成。"));
		// The reply is compared whole; its query is null because this API has no URL parameters
		// yet.
		assertEquals("{\"query\": null, \"orders\": [{\"no\": \"SO-1\", \"qty\": 2}, {\"no\": \"SO-2\", \"qty\": 5}]}", value("result"));
	}

	@Test
	public void sendsTheUrlParametersEncodedAndTheBodyTyped() {
		define("api76_typed", BEARER.replace("}", ", \"Content-Type\": \"application/json\"}"));
		// The imported line tag=x y&state= gives two URL parameters, the second one with an empty
		// value.
		run("op modify", "op import_url_param", "open isc_data_content", "close \"tag=x y&state=\"", "op save");
		licensed("op enable", "op test", "open isc_webapi_test apic.webapi.WebApiTestFormPlugin", "op test");
		// The space goes out as +, and the empty state parameter does not reach the query.
		assertTrue((String) value("result"), ((String) value("result")).startsWith("{\"query\": \"tag=x+y\","));
		// A JSON query given on the test form supplies state, and its & is sent as %26.
		licensed("set query {\"state\": \"a&b\"}", "op test");
		assertTrue((String) value("result"), ((String) value("result")).startsWith("{\"query\": \"tag=x+y&state=a%26b\","));
		// A query in URL form is read the same way: state=a%26b encodes as before. The at
		// parameter is not one of the API's, so it is dropped.
		licensed("set query state=a%26b&at=12:30", "op test");
		assertTrue((String) value("result"), ((String) value("result")).startsWith("{\"query\": \"tag=x+y&state=a%26b\","));
		// The API has to be disabled before it can be modified. Switching to POST and generating
		// the body model from this JSON creates typed rows.
		run("close", "op disable", "op modify", "set method POST", "op gen_req_model", "open isc_data_content", "close {\"qty\": 77.25, \"ok\": false, \"n\": 3, \"o\": {\"lvl\": 1, \"a\": [{\"tag\": \"x\"}]}}", "op save");
		licensed("op enable", "op test", "open isc_webapi_test apic.webapi.WebApiTestFormPlugin", "op test");
		// Numbers, booleans and nested objects keep their JSON types in the sent body, and the
		// reply adds id 1001.
		assertEquals("{\"qty\":77.25,\"ok\":false,\"n\":3,\"o\":{\"a\":[{\"tag\":\"x\"}],\"lvl\":1},\"id\":1001}", value("result"));
		// a typed row holding a variable of the session or the link sends its value, at any depth
		run("close", "op disable", "op modify", "set req_b_param_value $connection.vip 1", "set req_b_param_value $session.expires_in 2",
				"set req_b_param_value $connection.server_ip 5", "set req_b_param_value $session.expires_in 6", "op save");
		licensed("op enable", "op test", "open isc_webapi_test apic.webapi.WebApiTestFormPlugin", "op test");
		// Rows 1, 2, 5 and 6 are ok, n, tag and lvl. vip true sets ok to true, expires_in 900
		// fills both n and the nested lvl, and server_ip fills the tag inside the array.
		assertEquals("{\"qty\":77.25,\"ok\":true,\"n\":900,\"o\":{\"a\":[{\"tag\":\"127.0.0.1\"}],\"lvl\":900},\"id\":1001}", value("result"));
	}

	@Test
	public void countsEachCallInTheStatisticsOfTheHomeCards() {
		// The card is read first so the checks compare increases rather than counts left by other
		// tests.
		run("open isc_home_success_rate dc.home.newpage.SuccessRateCardFormPlugin");
		int total = D.i(value("api_invoke_count")), failed = D.i(value("api_err_count"));
		define("api76_stat", BEARER);
		licensed("op enable", "op test", "open isc_webapi_test apic.webapi.WebApiTestFormPlugin", "op test");
		// This call runs without the licensed wrapper, so it fails the licence check, yet it is
		// still counted.
		String out = run("op test");
		assertTrue(out, out.contains("没有集成管理模块的许可或者许可已失效"));
		run("open isc_home_focus_job dc.home.newpage.FocusJobCardFormPlugin", "tab tabap api_integrate");
		DynamicObject stat = rows("entry_api").stream().filter(r -> "api76_stat".equals(r.get("api_number"))).findFirst().get();
		// Two calls, one of them failed: the test-form call and the unlicensed one.
		assertEquals("isc_apic_webapi Orders 2 1", stat.get("api_type") + " " + stat.get("api_name") + " " + stat.get("api_invoke_count") + " " + stat.get("api_failed_count"));
		run("open isc_home_success_rate dc.home.newpage.SuccessRateCardFormPlugin");
		assertEquals(total + 2, D.i(value("api_invoke_count")));
		assertEquals(failed + 1, D.i(value("api_err_count")));
	}

	@Test
	public void showsTheErrorOfTheServer() {
		// The server rejects a constant bearer, so the test form shows HTTP 401 together with the
		// server's body.
		define("api76_bad", "{\"Authorization\": \"Bearer wrong\"}");
		String out = licensed("op enable", "op test", "open isc_webapi_test apic.webapi.WebApiTestFormPlugin", "op test");
		assertTrue(out, out.contains("行：HTTP 401：{\"error\": \"not logged in\"}"));
	}

	@Test
	public void offersTheVariablesOfTheLoggedInSession() {
		// Picking a variable before any data source is set yields only a tip.
		String out = run(OPEN, "op import_head_param", "open isc_data_content", "close {\"Authorization\": \"\"}", "double web_req_header 0 req_h_param_value");
		assertTrue(out, out.contains("tip: 请先保存数据源再选择变量"));
		// With the data source set, the picker opens with type ws76, the row and the login
		// response body that holds the token.
		out = licensed("set group 7601201", "double web_req_header 0 req_h_param_value");
		assertTrue(out, out.contains("form shown: isc_conn_variables Modal ADDNEW {conn_type=ws76, $row=0, webRespBodyStr={") && out.contains("\"token\":\""));
		// With a response body given, row 0 of the picker is $session.token, and that value is
		// written into header row 0.
		run("open isc_conn_variables apic.webapi.ConnectionVarsFormPlugin", "double var_list 0 var_name");
		assertEquals("$session.token", rows("web_req_header").get(0).get("req_h_param_value"));
	}

	@Test
	public void takesOnlyDataSourcesOfWebApiLinks() {
		String out = run(OPEN, "f7 group");
		// The F7 filter admits only ws76_ds among the two data sources seeded here.
		assertTrue(out, out.contains("form shown: list isc_data_source") && out.contains("filter [id in [7601201]]"));
		// Choosing the other link's data source is refused, and the earlier choice and its
		// url_prefix stay in place.
		out = run("set group 7601201", "set group 7601202");
		assertTrue(out, out.contains("error: 只允许选择连接类型为WebApi类的数据源"));
		assertEquals("ws76_ds", ((DynamicObject) value("group")).getString("number"));
		assertTrue((String) value("url_prefix"), ((String) value("url_prefix")).startsWith("http://127.0.0.1:"));
	}

	@Test
	public void aPostNeedsAConstantContentTypeItSupports() {
		define("api76_post", "{\"Accept\": \"*/*\"}");
		// The saves step through the rules for POST one by one. A Content-Type header must exist,
		// its value must be a constant, and that value must be a supported type;
		// application/x-www-form-urlencoded passes.
		String out = run("op modify", "set method POST", "set req_h_param_name Accept 1", "op save");
		assertTrue(out, out.contains("tip: 请求头中必须包含Content-Type，且参数值应使用常量赋值"));
		out = run("set req_h_param_name Content-Type 1", "set req_h_param_value $connection.type 1", "op save");
		assertTrue(out, out.contains("tip: 请求头中的Content-Type参数值应使用常量赋值"));
		out = run("set req_h_param_value text/plain 1", "op save");
		assertTrue(out, out.contains("tip: WebAPI登记只支持"));
		out = run("set req_h_param_value application/x-www-form-urlencoded 1", "op save");
		assertTrue(out, out.contains("success: save succeeded"));
	}

	@Test
	public void anEnabledApiIsDisabledBeforeItIsSavedOrModified() {
		define("api76_on", BEARER);
		// Saving an enabled API first asks to disable it; answering yes disables it and asks for
		// the save to be repeated.
		String out = run("op enable", "op save", "confirm save_disable_webapi yes");
		assertTrue(out, out.contains("confirm save_disable_webapi: WebAPI禁用后才能保存，是否禁用？"));
		assertTrue(out, out.contains("success: disable succeeded\n  message: WebAPI已禁用，请再次尝试保存。"));
		// Modify asks the same way; after yes, enable is 0 and the form is in EDIT state with the
		// save button shown.
		out = run("op enable", "op modify", "confirm modify_disable_webapi yes");
		assertTrue(out, out.contains("confirm modify_disable_webapi: WebAPI禁用后才能修改，是否禁用？"));
		assertEquals("0", value("enable"));
		assertEquals("EDIT", view().getStatus().name());
		assertEquals(true, state("bar_save", "visible"));
	}

	@Test
	public void keepsTheScriptOfScriptModeUntilReset() {
		define("api76_script", BEARER);
		// In script mode, the typed text replaces the generated invoke script.
		run("op modify", "set script_mode true", "text invoke_tap return 1;");
		assertEquals(true, state("advc_req_script", "visible"));
		// addNew adds the row straight to the model. Choosing the script resource then fills an
		// alias of one lowercase letter followed by seven lowercase letters or digits.
		rows("resources").addNew();
		run("set res_ref 7601301 0");
		assertTrue(String.valueOf(rows("resources").get(0).get("res_alias")).matches("[a-z][a-z0-9]{7}"));
		// An alias that starts with a digit blocks the save.
		String out = run("set res_alias 1x 0", "op save");
		assertTrue(out, out.contains("tip: 依赖资源分录第 1 行别名命名不规范") && !out.contains("succeeded"));
		out = run("set res_alias x1 0", "op save");
		assertTrue(out, out.contains("success: save succeeded"));
		// Saving keeps the hand-written script; only reset_script regenerates it from the model.
		assertEquals("return 1;", value("invoke_script_tag"));
		out = run("op reset_script", "confirm reset_script yes");
		assertTrue(out, out.contains("success: 已重新生成请求脚本。"));
		assertTrue((String) value("invoke_script_tag"), ((String) value("invoke_script_tag")).startsWith("var url = $connection.http_protocal"));
	}

	@Test
	public void formatsAndParsesAResultIntoTheResponseModel() {
		run(OPEN, "text result {\"data\": {\"total\": 1}}", "op format_result");
		// format_result indents with tabs and puts no space after colons.
		assertEquals("{\n\t\"data\":{\n\t\t\"total\":1\n\t}\n}", state("result", "text"));
		run("op parse_result");
		assertEquals("resp_param_tab", state("tabap1", "active"));
		// Parsing fills the response model and switches to its tab. Row 0 is data, so its child
		// total is row 1.
		assertEquals("total", rows("web_resp_body").get(1).get("resp_b_param_name"));
		run("op clear_result");
		assertEquals("", state("result", "text"));
		// Switching need_format_result on and then off leaves the response model empty.
		run("set need_format_result true", "set need_format_result false");
		assertTrue(rows("web_resp_body").isEmpty());
	}

	@Test
	public void importsModelsAndMakesACodeSnippet() {
		// The request model, response model and URL parameters each come from their own pass
		// through the content dialog.
		run(OPEN, "set group 7601201", "set url_path /orders", "op gen_req_model", "open isc_data_content", "close {\"customer\": \"C-1\"}",
				"op gen_resp_model", "open isc_data_content", "close {\"id\": 1}", "op import_url_param", "open isc_data_content", "close \"state=open\"");
		assertEquals("customer", rows("web_req_body").get(0).get("req_b_param_name"));
		assertEquals("id", rows("web_resp_body").get(0).get("resp_b_param_name"));
		assertEquals("open", rows("web_url_params").get(0).get("url_param_value"));
		// The snippet form receives the request as JSON, with the formatted body and the full URL
		// built from the prefix, path and parameters.
		String out = run("op gen_code");
		assertTrue(out, out.contains("form shown: isc_code_snippet Modal ADDNEW {httpItemStr={\"data\":\"{\\n\\t\\\"customer\\\":\\\"C-1\\\"\\n}\""));
		assertTrue(out, out.contains("\"url\":\"http://127.0.0.1:" + server.getAddress().getPort() + "/orders?state=open\""));
	}

	@Test
	public void logsTheCallsWithTheDigestOfTheirInput() {
		define("api76_log", BEARER);
		// The digest field opens the script editor in the webapi_digest_script environment with no
		// script yet.
		String out = run("op modify", "click in_digest");
		assertTrue(out, out.contains("form shown: isc_script_editor Modal ADDNEW {field=in_digest, env=webapi_digest_script, script=null} \"摘要脚本\""));
		// The digest script returns queryParam.state, so a test call with state open is logged
		// with request_tag=open.
		licensed("open isc_script_editor", "close {\"script\": \"return queryParam.state;\"}", "op save", "op enable", "op test",
				"open isc_webapi_test apic.webapi.WebApiTestFormPlugin", "set query {\"state\": \"open\"}", "op test", "close");
		out = run("op show_log", "list isc_apic_log", "show");
		assertTrue(out, out.contains("filter [(api_type = isc_apic_webapi) AND (api_number in [api76_log])]"));
		assertTrue(out, out.contains("list isc_apic_log: 1 rows") && out.contains("request_tag=open") && out.contains("state=S"));
	}

	@Test
	public void startsFromARequestImportedByCurl() {
		// The API's number is taken from the last path segment. The URL's scheme, host and port
		// become the prefix and the rest the path, and the POST with a body gains a Content-Type
		// header row.
		run(OPEN + " apiModelString='{\"urlItem\": {\"url\": \"http://h:8/api/orders?state=open\"}, \"httpMethod\": \"POST\", "
				+ "\"data\": \"{\\\"no\\\": \\\"SO-1\\\"}\"}'");
		assertEquals("orders", value("number"));
		assertEquals("/api/orders", value("url_path"));
		assertEquals("http://h:8", value("url_prefix"));
		assertEquals("POST", value("method"));
		assertEquals("Content-Type", rows("web_req_header").get(0).get("req_h_param_name"));
		assertEquals("state", rows("web_url_params").get(0).get("url_param_name"));
		assertEquals("SO-1", rows("web_req_body").get(0).get("req_b_param_value"));
	}
}
