/*
 * Tests the wizard that builds a connection type step by step: it picks the tasks, turns a curl
 * command into a login or refresh script, saves the type, link, data source or WebAPI, and
 * finishes. Each page runs as a child form in a container. Commands alternate between a child page
 * ("open", "child") and the wizard ("parent"), which owns the step list, the progress bar and the
 * buttons. A local HTTP login server on an ephemeral port answers the scripts' tests, and its port
 * becomes part of the generated scripts and parameters. Steps pass ids to one another through the
 * wizard's page cache.
 */
package kd.isc.iscb.formplugin.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.isc.iscb.formplugin.HostTestCase;
import kd.isc.iscb.platform.core.api.LoginServer;

/** The connection-type wizard with its steps, against the login server on loopback. */
public class ConnTypeGuideFormPluginTest extends HostTestCase {
	private static final String OPEN = "open isc_conn_guide guide.ConnTypeGuideFormPlugin";
	private static HttpServer server;
	private static String url;

	@BeforeClass
	public static void startServer() throws IOException {
		// Port 0 lets the system choose a free port, which is then read back to build the URL.
		server = LoginServer.start(0);
		url = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	/** The wizard at its login step, the type's page made from a curl; the user and password become the link's. */
	private String toLoginPage(String number, String... tasks) {
		// Extra task settings are applied on the task page before moving on, so callers can drop
		// steps.
		run(OPEN, "open isc_conn_guide_task");
		run(tasks);
		// After conversion, rows 0 and 1 of the request body (user and password) become link
		// parameters, and row 1 is marked as the password.
		return run("parent", "op next_step", "open isc_guide_conn_gencode",
				"text src_code_editor curl -X POST '" + url + "/login' -H 'Content-Type: application/json' -d '{\"user\": \"isc\", \"password\": \"secret\"}'",
				"parent", "op convert", "open isc_script_to_contype guide.ConvertScriptFormPlugin", "set number " + number, "set name Type " + number,
				"set is_body_used_in_link true 0", "set is_body_used_in_link true 1", "set is_body_used_pwd true 1");
	}

	@Test
	public void startsWithTheDefaultTasksOnTheTaskPage() {
		String out = run(OPEN);
		assertTrue(out, out.contains("form shown: isc_conn_guide_task InContainer ADDNEW {}"));
		assertEquals("[{title=设置向导任务, status=process}, {title=生成登录脚本, status=wait}, {title=生成刷新脚本, status=wait}, "
				+ "{title=创建连接配置, status=wait}, {title=创建数据源, status=wait}, {title=完成, status=wait}]", String.valueOf(state("wizardap", "setWizardStepsOptions")));
		assertEquals(1, state("wizardap", "visualStyle"));
		// 17 and, later, 33 and 100 match the current step out of six steps as a rounded
		// percentage.
		assertEquals(17, state("progressbarap", "percent"));
		assertEquals(true, state("next_step", "visible"));
		assertEquals(false, state("save_obj", "visible"));
	}

	@Test
	public void theTickedTasksBecomeTheSteps() {
		// Unticking refresh drops its step and ticking WebAPI adds one before "完成", so there are
		// still six steps.
		String out = run(OPEN, "open isc_conn_guide_task", "set is_create_refresh false", "set is_create_webapi true", "parent", "op next_step");
		assertTrue(out, out.contains("form shown: isc_guide_conn_gencode InContainer ADDNEW {}"));
		assertEquals("[{title=设置向导任务, status=finish}, {title=生成登录脚本, status=process}, {title=创建连接配置, status=wait}, "
				+ "{title=创建数据源, status=wait}, {title=创建WebAPI, status=wait}, {title=完成, status=wait}]", String.valueOf(state("wizardap", "setWizardStepsOptions")));
		assertEquals(33, state("progressbarap", "percent"));
		assertEquals(true, state("convert", "visible"));
		run("open isc_guide_conn_gencode");
		// The refresh page hides "is_refresh_same_login" when no refresh step was chosen.
		assertEquals(false, state("is_refresh_same_login", "visible"));
	}

	@Test
	public void aCurlBecomesTheLoginScript() {
		toLoginPage("ct75_curl");
		assertEquals("/login", value("url_path"));
		assertEquals(server.getAddress().getPort(), value("server_port"));
		// The host, port and protocol become `this.` link parameters, and the body values become
		// `this.b_user` and `this.b_password`. A map result gets a refresh time 900000 ms (15
		// minutes) ahead.
		assertEquals("var url = this.http_protocal + '://' + this.server_ip + ':' + this.server_port  + '/login'  ;\n"
				+ "var httpMethod = \"POST\";\nvar header = {\n    \"Content-Type\":\"application/json\"\n};\n"
				+ "var data = {\n    \"user\": this.b_user,\n    \"password\": this.b_password\n};\n"
				+ "var result = String.ParseJson(HttpAccess(url, httpMethod, data, \"UTF-8\", null, header).result);\n"
				+ "if(result is Map){ \n  result.$refreshTime = L(NOW) + 900000 ;\n}\nreturn result ;\n", state("login_codeedit", "text"));
		// Once converted, the wizard hides convert and shows save and test.
		run("parent");
		assertEquals(false, state("convert", "visible"));
		assertEquals(true, state("save_obj", "visible"));
		assertEquals(true, state("test", "visible"));
	}

	@Test
	public void anEmptyScriptCannotBeConverted() {
		String out = run(OPEN, "op next_step", "open isc_guide_conn_gencode", "set src_code_type isc", "parent", "op convert");
		assertTrue(out, out.contains("message: 传入的集成云脚本为空"));
	}

	@Test
	public void theLoginStepSavesTheTypeAndTestsItsScriptOnTheServer() {
		toLoginPage("ct75_login");
		String out = run("parent", "op save_obj", "op test");
		assertTrue(out, out.contains("success: 连接类型保存成功") && out.contains("success: 脚本运行成功，测试结果已格式化到响应体分录。"));
		out = run("sql select t.ffactory_class, t.fconfig_form, t.ftest_script_tag, e.fparams_number, e.fparams_type, e.fdefault_value from t_iscb_connection_type t "
				+ "join t_iscb_connection_type_e e on e.fid = t.fid where t.fnumber = 'ct75_login' order by e.fseq");
		// The saved type uses the WebAPI factory and the common link form, and its parameters keep
		// the curl's port as their default. The password has no default stored.
		assertTrue(out, out.contains("ffactory_class=kd.isc.iscb.platform.core.connector.webapi.WebApiConnectionFactory, fconfig_form=isc_database_link_common"));
		assertTrue(out, out.contains("fparams_number=server_port, fparams_type=long, fdefault_value=" + server.getAddress().getPort()));
		assertTrue(out, out.contains("fparams_number=b_password, fparams_type=password, fdefault_value=null"));
		// The test response, a token with `expires_in` 900 plus the added refresh time, is cached
		// for the response entry. The body parameters are cached as JSON.
		assertTrue(view().getPageCache().get("webRespBodyStr").matches("\\{\"token\":\"[-0-9a-f]{36}\",\"expires_in\":900,\"\\$refreshTime\":\\d+}"));
		assertEquals("{\n\t\"b_user\":\"isc\",\n\t\"b_password\":\"secret\"\n}", view().getPageCache().get("conn_params_json_str"));
	}

	@Test
	public void theLoginStepNeedsTheSavedTypeAndShowsTheServersRefusal() {
		toLoginPage("ct75_refused");
		// Moving on without saving the type is refused.
		String out = run("parent", "op next_step");
		assertTrue(out, out.contains("message: 必须生成连接类型后才能进行下一步"));
		// Changing the example password in row 1 makes the server answer 401, and the message
		// gives the script line and the server's body.
		out = run("child isc_script_to_contype", "set req_b_param_example wrong 1", "parent", "op test");
		assertTrue(out, out.contains("message: 脚本第10行：HTTP 401：{\"error\": \"invalid user or password\"}"));
	}

	@Test
	public void aRefreshLikeTheLoginIsRelogin() {
		toLoginPage("ct75_relogin");
		// Choosing a refresh equal to the login generates only a call to Relogin(), and the test
		// button stays hidden.
		run("parent", "op save_obj", "op test", "op next_step", "open isc_guide_conn_gencode", "set is_refresh_same_login true", "parent", "op convert");
		assertEquals(false, state("test", "visible"));
		run("open isc_script_to_contype guide.ConvertScriptFormPlugin");
		assertEquals("Relogin();", state("login_codeedit", "text"));
		String out = run("parent", "op save_obj", "sql select frefresh_script_tag, frefresh_script from t_iscb_connection_type where fnumber = 'ct75_relogin'");
		assertTrue(out, out.contains("success: 刷新脚本保存成功。") && out.contains("'Relogin();', frefresh_script=刷新脚本与登录脚本相同"));
	}

	@Test
	public void aRefreshTakesTheSessionsTokenFromAPickedVariable() {
		toLoginPage("ct75_refresh");
		run("parent", "op save_obj", "op test", "op next_step", "open isc_guide_conn_gencode",
				"text src_code_editor curl '" + url + "/orders?status=open' -H 'Authorization: Bearer x'", "parent", "op convert",
				"open isc_script_to_contype guide.ConvertScriptFormPlugin");
		// Double-clicking the header value opens a floating variable list with the session token
		// first and the link parameters after it.
		String out = run("double web_req_header 0 req_h_param_value", "open isc_guide_conn_variables guide.tasks.VarSelectGuideFormPlugin");
		assertTrue(out, out.contains("form shown: isc_guide_conn_variables Floating"));
		DynamicObjectCollection vars = (DynamicObjectCollection) value("var_list");
		assertEquals("$session.token", vars.get(0).getString("var_name"));
		assertEquals("this.b_password", vars.get(5).getString("var_name"));
		// Double-clicking a variable writes it into the header of the generated script. Selecting
		// row 0 afterwards replaces it with the session token.
		run("double var_list 5 var_name");
		assertTrue(String.valueOf(state("login_codeedit", "text")).contains("\"Authorization\":this.b_password,"));
		run("double web_req_header 0 req_h_param_value", "open isc_guide_conn_variables guide.tasks.VarSelectGuideFormPlugin", "row var_list 0", "op select");
		assertTrue(String.valueOf(state("login_codeedit", "text")).contains("\"Authorization\":$session.token,"));
		out = run("parent", "op save_obj", "op test", "child isc_script_to_contype");
		assertTrue(out, out.contains("success: 刷新脚本保存成功。") && out.contains("success: 脚本运行成功"));
		// The response body of the orders call is analysed into entries, with `orders` typed as
		// ARRAY.
		assertTrue(String.valueOf(value("web_resp_body")), String.valueOf(value("web_resp_body")).contains("resp_b_param_name=orders, resp_b_param_desc=orders, resp_b_param_type=ARRAY"));
	}

	@Test
	public void clickingAFinishedStepOpensItsPageAgain() {
		toLoginPage("ct75_back");
		// Clicking finished step 1 reopens its page from the wizard's cache, with the saved number
		// and script.
		String out = run("parent", "op save_obj", "op next_step", "step wizardap 1");
		assertTrue(out, out.contains("form shown: isc_script_to_contype InContainer ADDNEW {stringFromCache={"));
		assertEquals(1, state("wizardap", "currentStep"));
		assertEquals(true, state("next_step", "visible"));
		assertEquals(false, state("convert", "visible"));
		run("open isc_script_to_contype guide.ConvertScriptFormPlugin");
		assertEquals("ct75_back", value("number"));
		assertTrue(String.valueOf(state("login_codeedit", "text")).contains("\"password\": this.b_password"));
	}

	@Test
	public void theWebApiStepSavesAnEnabledApiThatCanBeTestedOnceSaved() {
		// The type, link and data source are written with SQL, because their steps are skipped
		// below.
		run("sql insert into t_iscb_connection_type (fid, fnumber, fname, ffactory_class) values (7510301, 'ct75_api', 'API type', 'kd.isc.iscb.platform.core.connector.webapi.WebApiConnectionFactory')",
				"sql insert into t_isc_database_link (fid, fnumber, fdatabase_type, fserver_ip, fserver_port, fhttp_protocal) values "
						+ "(7510321, 'gl75_api', 'ct75_api', '127.0.0.1', '" + server.getAddress().getPort() + "', 'http')",
				"sql insert into t_isc_data_source (fid, fnumber, fname, fdblink) values (7510311, 'gs75_api', 'API source', 7510321)");
		run(OPEN, "open isc_conn_guide_task", "set is_create_login false", "set is_create_refresh false", "set is_create_link false",
				"set is_create_source false", "set is_create_webapi true", "parent");
		// the steps before saved the type and the data source
		view().getPageCache().put("conn_id", "7510301");
		view().getPageCache().put("source_id", "7510311");
		// A WebAPI cannot be tested before it is saved.
		String out = run("op next_step", "open isc_guide_conn_gencode", "text src_code_editor curl '" + url + "/orders?status=open'", "parent", "op convert", "op test");
		assertTrue(out, out.contains("form shown: isc_conn_guide_weiapi InContainer ADDNEW {") && out.contains("tip: 请先保存后再测试。"));
		out = run("open isc_conn_guide_weiapi apic.webapi.WebApiFormPlugin", "parent", "op save_obj", "op test",
				"sql select fnumber, fenable, fgroup, fconn_type from t_isc_apic_webapi where fgroup = 7510311");
		assertTrue(out, out.contains("success: WebAPI保存成功。") && out.contains("form shown: isc_webapi_test Modal"));
		// The saved API takes its number from the URL path, is enabled, and belongs to the cached
		// source and type.
		assertTrue(out, out.contains("fnumber=orders, fenable=1, fgroup=7510311, fconn_type=7510301"));
	}

	@Test
	public void theLinkAndTheSourceStepsCarryTheirIdsToTheLastPage() {
		toLoginPage("ct75_link", "set is_create_refresh false");
		// The second next_step, on the link page, is refused until the link is saved.
		String out = run("parent", "op save_obj", "op next_step", "op next_step");
		assertTrue(out, out.contains("form shown: isc_conn_guide_link InContainer ADDNEW {conn_id=") && out.contains("message: 必须生成连接配置后才能进行下一步"));
		run("open isc_conn_guide_link guide.DataBaseLinkGuideFormPlugin", "set number gl75_link", "set name Link", "set http_protocal http",
				"set server_ip 127.0.0.1", "set config_b_user isc", "set config_b_password secret", "parent", "op save_obj", "op next_step",
				"open isc_conn_guide_source guide.DataBaseSourceGuideFormPlugin", "set number gs75_source", "parent", "op save_obj");
		// The last page shows the ids carried through the cache as the saved type, link and
		// source.
		out = run("op next_step", "open isc_conn_guide_basedata guide.BaseDataGuideFormPlugin", "show");
		assertTrue(out, out.contains("field conn = #") && out.contains("(ct75_link)"));
		assertTrue(out, out.contains("(gl75_link)") && out.contains("(gs75_source)"));
		run("parent");
		assertEquals(100, state("progressbarap", "percent"));
		assertEquals(true, state("complete", "visible"));
	}
}
