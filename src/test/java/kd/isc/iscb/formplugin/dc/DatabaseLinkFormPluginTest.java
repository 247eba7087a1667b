/*
 * Drives the database link editor across connection types that setup registers with ids from
 * 7903001. It runs against a local pg database, a server started by eas.EasServer and an HTTP
 * login server. Setup chooses a free port for the eas server only when isc.eas.port is unset, so a
 * port already chosen in the same JVM is reused. The eas tests set the data centres and users in
 * system properties just before the form asks the server. Teardown removes every link numbered
 * dl79…, the extra data source, the nameless user and the types. Later run calls keep acting on
 * the form the earlier ones opened.
 */
package kd.isc.iscb.formplugin.dc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import kd.bos.form.ShowType;
import kd.isc.iscb.formplugin.HostTestCase;
import kd.isc.iscb.platform.core.api.LoginServer;
import kd.isc.iscb.platform.core.connector.eas.EasConnectionFactory;
import kd.isc.iscb.platform.core.connector.jdbc.JdbcConnectionFactory;
import kd.isc.iscb.platform.core.connector.self.SelfConnectionFactory;
import kd.isc.iscb.platform.core.connector.webapi.WebApiConnectionFactory;

public class DatabaseLinkFormPluginTest extends HostTestCase {
	private static final String PLUGIN = " dc.DatabaseLinkFormPlugin";
	/**
	 * Each opening command names the form variant, a type number and the connection type row
	 * (dum_link) that the link belongs to.
	 */
	private static final String PG = "open isc_database_link_pgsql" + PLUGIN + " number=pgsql dum_link=7903001";
	private static final String EAS = "open isc_database_link_eas" + PLUGIN + " number=eas dum_link=7903003";
	private static final String HOOK = "open isc_database_link_common" + PLUGIN + " number=hook79 dum_link=7903005";

	@BeforeClass
	public static void types() throws IOException {
		if (System.getProperty("isc.eas.port") == null) {
			// Port 0 lets the OS pick a free port; the socket is closed again before the eas
			// server binds it.
			try (ServerSocket free = new ServerSocket(0)) {
				System.setProperty("isc.eas.port", String.valueOf(free.getLocalPort()));
			}
		}
		eas.EasServer.start();
		// Each type's permits decide what the editor allows. ro79 has INSERT only, for the
		// hidden-save test. hook79 is given its factory as a class-name string with two
		// parameters: appkey, required with default demo, and timeout, optional. ws79 logs in
		// through a script that posts this.user to /login on its server_port parameter. User
		// 7903101 has no name.
		new DatabaseLinkFormPluginTest().run("sql insert into t_iscb_connection_type (fid, fnumber, fname, fpermit, ffactory_class) values "
				+ "(7903001, 'pgsql', 'PG', 'INSERT,UPDATE', '" + JdbcConnectionFactory.class.getName() + "'), "
				+ "(7903002, 'self', 'Self', 'INSERT,UPDATE', '" + SelfConnectionFactory.class.getName() + "'), "
				+ "(7903003, 'eas', 'EAS', 'INSERT,UPDATE', '" + EasConnectionFactory.class.getName() + "'), (7903004, 'ierp', 'iERP', 'INSERT,UPDATE', null), "
				+ "(7903005, 'hook79', 'Hook', 'INSERT,UPDATE', 'kd.isc.iscb.platform.core.connector.webapi.SupportWebhookWebApiFactory'), "
				+ "(7903006, 'ro79', 'Read only', 'INSERT', null)",
				"sql insert into t_iscb_connection_type_e (fentryid, fid, fseq, fparams_number, fparams_name, fparams_type, fdefault_value, fisrequired)"
						+ " values (7903051, 7903005, 1, 'appkey', 'App key', 'string', 'demo', '1'), (7903052, 7903005, 2, 'timeout', 'Timeout', 'long', null, '0')",
				"sql insert into t_sec_user (fid, fnumber) values (7903101, 'nameless79')",
				"sql insert into t_iscb_connection_type (fid, fnumber, fname, ffactory_class, flogin_script_tag) values (7903007, 'ws79', 'Web', '"
						+ WebApiConnectionFactory.class.getName() + "', 'return String.ParseJson(HttpAccess(''http://127.0.0.1:'' + this.server_port + ''/login'', ''POST'', "
						+ "{\"user\": this.user, \"password\": \"secret\"}, ''UTF-8'', null, {\"Content-Type\": \"application/json\"}).result);')",
				"sql insert into t_iscb_connection_type_e (fentryid, fid, fseq, fparams_number, fparams_name, fparams_type) values "
						+ "(7903053, 7903007, 1, 'server_port', 'Port', 'long'), (7903054, 7903007, 2, 'user', 'User', 'string')");
	}

	@AfterClass
	public static void drop() {
		new DatabaseLinkFormPluginTest().run("sql delete from t_isc_database_link where fnumber like 'dl79%'",
				"sql delete from t_isc_data_source where fid = 7903201", "sql delete from t_sec_user where fid = 7903101",
				"sql delete from t_iscb_connection_type_e where fid in (7903005, 7903007)",
				"sql delete from t_iscb_connection_type where fid between 7903001 and 7903099");
	}

	/**
	 * Saves a pg link to the database on isc.test.pg.port and leaves its form open for further
	 * commands.
	 */
	private String pgLink(String number) {
		return run(PG, "set number " + number, "set server_ip 127.0.0.1", "set server_port " + System.getProperty("isc.test.pg.port"),
				"set sql_database isc", "set user isc", "set newpwd isc", "op save");
	}

	/**
	 * Reads the stored test state of a link; the tests below expect S after a passing test and F
	 * after a failing one.
	 */
	private String state(String number) {
		return run("sql select fstate from t_isc_database_link where fnumber = '" + number + "'");
	}

	@Test
	public void setsTheDefaultsOfADatabaseType() {
		// Switching from oracle to eas replaces the port, sets the user and clears oracle_service.
		run("open isc_database_link" + PLUGIN, "set database_type oracle");
		assertEquals("1521", value("server_port"));
		assertEquals("orcl", value("oracle_service"));
		run("set database_type eas");
		assertEquals("6888", value("server_port"));
		assertEquals("db_proxy", value("user"));
		assertEquals(null, value("oracle_service"));
		assertEquals(true, state("btn_get_datacenter_list", "visible"));
	}

	@Test
	public void portAndProtocolFollowEachOther() {
		// Port 443 selects https; setting the IP afterwards falls back to http with a warning, and
		// clearing the port before choosing https fills in 443.
		run("open isc_database_link" + PLUGIN, "set server_port 443");
		assertEquals("https", value("http_protocal"));
		String out = run("set server_ip 10.1.2.3");
		assertEquals("http", value("http_protocal"));
		assertTrue(out, out.contains("message: http是不安全协议"));
		run("set server_port null", "set http_protocal https");
		assertEquals("443", value("server_port"));
	}

	@Test
	public void picksADataCentreOfTheEasServer() {
		// The second name contains a space, to show that names survive the list and the selection
		// unchanged.
		System.setProperty("isc.eas.datacenters", "dc79a,dc 79b");
		System.setProperty("isc.eas.users", "isc");
		String out = run(EAS, "set server_ip 127.0.0.1", "set server_port " + System.getProperty("isc.eas.port"), "click data_center");
		assertTrue(out, out.contains("form shown: isc_datacenter_list Modal ADDNEW {dc_list=[dc79a, dc 79b]}"));
		run("open isc_datacenter_list", "close {\"datacenter\": \"dc 79b\"}");
		assertEquals("dc 79b", value("data_center"));
		// The save and test use the data centre picked from the dialog and the user known to the
		// server.
		out = run("set number dl79_eas", "set user isc", "set ierp_proxy_user 1", "op save", "op test");
		assertTrue(out, out.contains("success: 连接成功。"));
	}

	@Test
	public void listsTheAccountsOfThisEnvironmentForIerp() {
		// For ierp the list shows this environment's account and tenant, while the data_center
		// field refuses to pick for types other than eas and k3cloud.
		String out = run("open isc_database_link_ierp" + PLUGIN + " number=ierp dum_link=7903004", "op get_datacenter_list", "click data_center");
		assertTrue(out, out.contains("isc_dc( isc_dc ) | isc} \"数据中心列表\""));
		assertTrue(out, out.contains("message: 非EAS、k3cloud连接类型暂不支持选择数据中心"));
	}

	@Test
	public void savesAndTestsAPgsqlLink() {
		String out = pgLink("dl79_pg");
		assertTrue(out, out.contains("success: save succeeded\n  message: 检查到许可失效，请及时续期或者购买许可。"));
		// After a successful test the state is S; an unsaved change makes the next test ask for a
		// save first.
		out = run("op test");
		assertTrue(out, out.contains("success: 连接成功。"));
		assertTrue(state("dl79_pg"), state("dl79_pg").contains("fstate=S"));
		out = run("set user other", "op test");
		assertTrue(out, out.contains("tip: 请先保存数据!"));
	}

	@Test
	public void aWrongPasswordIsRefusedByTheServer() {
		pgLink("dl79_bad");
		// The pg server's own authentication error is passed through, and the link's state becomes
		// F.
		String out = run("set newpwd wrong", "op save", "op test");
		assertTrue(out, out.contains("password authentication failed for user"));
		assertTrue(state("dl79_bad"), state("dl79_bad").contains("fstate=F"));
	}

	@Test
	public void keepsOneSelfLink() {
		// The self link is inserted directly and opened by pk; a second self link is refused on
		// save because one already exists.
		run("sql insert into t_isc_database_link (fid, fnumber, fdatabase_type, fdum_link) values (7903301, 'dl79_self', 'self', 7903002)");
		String out = run("open isc_database_link_self" + PLUGIN + " pk=7903301", "op test", "op modify", "set name Self 79", "op save");
		assertTrue(out, out.contains("success: 连接成功。"));
		assertTrue(out, out.contains("success: save succeeded"));
		out = run("open isc_database_link_self" + PLUGIN + " number=self dum_link=7903002", "set number dl79_self2", "op save");
		assertTrue(out, out.contains("tip: 已存在当前账套的连接配置，请复用该连接配置。"));
	}

	@Test
	public void checksTheFieldsEachFormNeeds() {
		// Each pair is a form suffix and a text that the save error must contain; the check also
		// requires that nothing was saved.
		String[][] forms = { { "k3cloud", "web应用名为必填项" }, { "ierpapi", "苍穹-API连接器" }, { "dm", "登录密码为必填项" },
				{ "curdb", "分库标识为必填项" }, { "eas", "请选择当前账套回调代理用户" }, { "ierp", "当前账套回调代理用户、登录用户" } };
		for (String[] f : forms) {
			String out = run("open isc_database_link_" + f[0] + PLUGIN + " number=" + f[0], "op save");
			assertTrue(out, out.contains("error: ") && out.contains(f[1]) && !out.contains("succeeded"));
		}
		// A proxy user without a user name is refused.
		String out = run(EAS, "set ierp_proxy_user 7903101", "op save");
		assertTrue(out, out.contains("error: 代理用户无用户名，请重新选择。"));
		// Account isc_dc and tenant isc are this environment's own, so saving them gives a tip
		// instead of an error.
		out = run("open isc_database_link_ierp" + PLUGIN + " number=ierp", "set account isc_dc", "set tenant isc", "op save");
		assertTrue(out, out.contains("tip: 检测到配置项为当前账套和租户"));
	}

	@Test
	public void showsTheAccessKeys() {
		// The four links differ only in database type; each type gets its own dialog caption.
		run("sql insert into t_isc_database_link (fid, fnumber, fdatabase_type) values (7903311, 'dl79_k1', 'eas'), "
				+ "(7903312, 'dl79_k2', 'db_proxy'), (7903313, 'dl79_k3', 'SAP-RFC-Proxy'), (7903314, 'dl79_k4', 'ierp')");
		String[] captions = { "EAS访问键", "数据库代理访问键", "SAP-RFC代理访问键", "远端苍穹访问键" };
		for (int i = 0; i < 4; i++) {
			// The pk is built as a string, giving 7903311 to 7903314 for i from 0 to 3.
			String out = run("open isc_database_link" + PLUGIN + " pk=790331" + (i + 1), "op view_access_key");
			assertTrue(out, out.contains("form shown: isc_text_content_dialog Modal ADDNEW {content=eyJ") && out.contains("\"" + captions[i] + "\""));
		}
	}

	@Test
	public void showsTheConnectorBuildOfAnEasServer() {
		System.setProperty("isc.eas.datacenters", "dc79a,dc79b");
		System.setProperty("isc.eas.users", "isc");
		// The build time comes from the eas server, which answers 403 for an unknown data centre
		// and for an unknown user; a pgsql link is refused locally.
		String out = run(EAS, "set server_ip 127.0.0.1", "set server_port " + System.getProperty("isc.eas.port"), "set data_center dc79x", "set user isc", "op get_sp_time");
		assertTrue(out, out.contains("{message=HTTP 403：数据中心“dc79x”不存在。"));
		out = run("set data_center dc79a", "set user nobody", "op get_sp_time");
		assertTrue(out, out.contains("{message=HTTP 403：用户“nobody”不存在。"));
		out = run("set user isc", "op get_sp_time");
		assertTrue(out, out.contains("{content=EAS integration connector (stand-in) for dc79a, data centres [dc79a, dc79b], 1 users, answer "));
		out = run(PG, "op get_sp_time");
		assertTrue(out, out.contains("error: 连接类型：pgsql，不支持查看sp包构建时间。"));
	}

	@Test
	public void createsADataSourceFromTheLink() {
		// An unsaved link cannot get a data source; after saving, the new data source form is
		// prefilled with the link's number and id.
		assertTrue(run(PG, "op create_data_source").contains("tip: 请先保存"));
		pgLink("dl79_ds");
		String out = run("op create_data_source");
		assertTrue(out, out.contains("form shown: isc_data_source Modal ADDNEW {name=null, number=dl79_ds, dblink="));
		// With a data source already pointing at the link, creating another needs a confirmation
		// first.
		run("sql insert into t_isc_data_source (fid, fnumber, fdblink) values (7903201, 'ds79', " + value("id") + ")");
		out = run("op create_data_source", "confirm create_data_source yes");
		assertTrue(out, out.contains("confirm create_data_source: 当前连接已经存在数据源，是否继续创建?\n> confirm create_data_source yes\n  form shown: isc_data_source"));
	}

	@Test
	public void theCallbackUrlComesFromAServiceNotDeployedHere() {
		// The hook type shows the callback URL button, and the URL request reports that the kem
		// application is not deployed.
		String out = run(HOOK, "set number dl79_hook", "op save", "op getcallbackurl");
		assertEquals(true, state("getcallbackurl", "visible"));
		assertTrue(out, out.contains("form shown: isc_biz_message Modal ADDNEW {message=application kem is not deployed here"));
	}

	@Test
	public void keepsTheParametersOfAGenericTypeInAttrE1() {
		// The params pane is built from the type's entry rows, with controls named config_ plus
		// the parameter number; appkey is mandatory and starts at demo.
		String out = run(HOOK, "set number dl79_gen", "set config_timeout 60", "show");
		assertTrue(out, out.contains("control params_pane {items=[{id=config_appkey, name=App key}, {id=config_timeout, name=Timeout}]}"));
		assertTrue(out, out.contains("control config_appkey {mustInput=true}"));
		assertEquals("demo", value("config_appkey"));
		// fattr_e1 is rewritten directly after the save, so reopening by pk shows that the form
		// reads its values from that JSON, with timeout as a Long.
		run("op save", "sql update t_isc_database_link set fattr_e1 = '{\"appkey\": \"k79\", \"timeout\": 5}' where fnumber = 'dl79_gen'");
		run("open isc_database_link_common" + PLUGIN + " pk=" + value("id"));
		assertEquals("k79", value("config_appkey"));
		assertEquals(5L, value("config_timeout"));
		// Saving writes the JSON back without spaces and marks fattr5 as a custom page.
		run("set config_appkey k80", "op save");
		out = run("sql select fattr_e1, fattr5 from t_isc_database_link where fnumber = 'dl79_gen'");
		assertTrue(out, out.contains("'{\"appkey\":\"k80\",\"timeout\":5}', fattr5=@#is_custom_page"));
	}

	@Test
	public void aSavedWebApiLinkLogsInAgainWithItsNewParameters() throws IOException {
		// The login server takes any free port; the link passes it to the login script through
		// config_server_port.
		HttpServer server = LoginServer.start(0);
		try {
			String out = run("open isc_database_link_common" + PLUGIN + " number=ws79 dum_link=7903007", "set number dl79_ws", "set config_user isc",
					"set config_server_port " + server.getAddress().getPort(), "op save", "op test");
			assertTrue(out, out.contains("success: 连接成功。"));
			// After modify and save the new user is sent at the next login, and the server's 401
			// body comes back in the output.
			out = run("op modify", "set config_user mallory", "op save", "op test");
			assertTrue(out, out.contains("HTTP 401：{\"error\": \"invalid user or password\"}"));
		} finally {
			// Stopped in finally so that a failed assert does not leave the port open.
			server.stop(0);
		}
	}

	@Test
	public void showsTheConnectionTypeModally() {
		// Clicking the type link opens the connection type by pk, and the form's show type must be
		// modal.
		String out = run(PG, "link dum_link");
		assertTrue(out, out.contains("form shown: isc_connection_type pk=7903001"));
		assertEquals(ShowType.Modal, view().getFormShowParameter().getOpenStyle().getShowType());
	}

	@Test
	public void aTypeWithoutUpdatePermitHidesSaving() {
		// ro79 permits INSERT only, so an existing link of that type hides both save and modify.
		run("sql insert into t_isc_database_link (fid, fnumber, fdatabase_type, fdum_link) values (7903321, 'dl79_ro', 'ro79', 7903006)",
				"open isc_database_link" + PLUGIN + " pk=7903321");
		assertEquals(false, state("bar_save", "visible"));
		assertEquals(false, state("bar_modify", "visible"));
	}

	@Test
	public void tellsTheGuideWhatWasSavedAndTested() {
		// An open dialog acts as the guide's parent page, whose page cache the guide-mode link
		// form writes into.
		run("open isc_text_content_dialog");
		String parent = view().getPageId();
		run(PG + " is_guide_mode=true update=true");
		assertEquals(false, state("bar_close", "visible"));
		assertEquals(true, state("bar_save", "visible"));
		run("set number dl79_guide", "set server_ip 127.0.0.1", "set server_port " + System.getProperty("isc.test.pg.port"),
				"set user isc", "set newpwd isc", "op save");
		// Saving records the mode and link id in the parent's cache; a passing test then records
		// teststate as true.
		assertEquals("view_link_form", view().getView(parent).getPageCache().get("current_mode"));
		assertEquals(String.valueOf(value("id")), view().getView(parent).getPageCache().get("wizard_data_base_link_id"));
		run("op test");
		assertEquals("true", view().getView(parent).getPageCache().get("teststate"));
	}
}
