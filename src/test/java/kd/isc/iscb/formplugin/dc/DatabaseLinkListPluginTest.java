/*
 * Drives the database link list over six links and five connection types that setup inserts under
 * 7701… and 7702…. It checks row decoration, the form each link opens in, tests, enable and
 * disable, permit-checked delete, remote actions and toolbar forms. The two pg links differ only
 * in password. self77 has the self type, eas77 points at the eas server on isc.eas.port, plain77
 * is stored without a type id, and del77's type permits DELETE only. run waits for the list's
 * background licence refresh, and row and link find rows by primary key, so no check depends on
 * row order or on a refresh still running.
 */
package kd.isc.iscb.formplugin.dc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.list.ListView;
import kd.isc.iscb.formplugin.HostTestCase;
import kd.isc.iscb.platform.core.connector.eas.EasConnectionFactory;
import kd.isc.iscb.platform.core.connector.jdbc.JdbcConnectionFactory;
import kd.isc.iscb.platform.core.connector.self.SelfConnectionFactory;
import kd.isc.iscb.platform.core.task.TaskManager;

public class DatabaseLinkListPluginTest extends HostTestCase {
	private static final String LIST = "list isc_database_link dc.DatabaseLinkListPlugin";

	@BeforeClass
	public static void links() throws IOException {
		if (System.getProperty("isc.eas.port") == null) {
			try (ServerSocket free = new ServerSocket(0)) {
				System.setProperty("isc.eas.port", String.valueOf(free.getLocalPort()));
			}
		}
		eas.EasServer.start();
		// Host, port and user shared by both pg links; each row then adds its own password and the
		// isc database.
		String pg = "'127.0.0.1', '" + System.getProperty("isc.test.pg.port") + "', 'isc', ";
		new DatabaseLinkListPluginTest().run("sql insert into t_iscb_connection_type (fid, fnumber, fname, fpermit, ffactory_class, flogo) values "
				+ "(7701001, 'pgsql', 'PG', 'INSERT,UPDATE,DELETE', '" + JdbcConnectionFactory.class.getName() + "', null), "
				+ "(7701002, 'self', 'Self', 'INSERT,UPDATE', '" + SelfConnectionFactory.class.getName() + "', null), "
				+ "(7701003, 'eas', 'EAS', 'INSERT,DELETE', '" + EasConnectionFactory.class.getName() + "', null), "
				+ "(7701004, 'ct77_plain', 'Plain', null, null, 'plain.png'), (7701005, 'ct77_del', 'Deletable', 'DELETE', null, null)",
				"sql insert into t_isc_database_link (fid, fnumber, fdatabase_type, fdum_link, fserver_ip, fserver_port, fuser, fpassword, fsql_database) values "
						+ "(7702001, 'pg_ok77', 'pgsql', 7701001, " + pg + "'isc', 'isc'), (7702002, 'pg_bad77', 'pgsql', 7701001, " + pg + "'nope', 'isc'), "
						+ "(7702003, 'self77', 'self', 7701002, null, null, null, null, null), "
						+ "(7702004, 'eas77', 'eas', 7701003, '127.0.0.1', '" + System.getProperty("isc.eas.port") + "', null, null, null), "
						+ "(7702005, 'plain77', 'ct77_plain', 0, null, null, null, null, null), (7702006, 'del77', 'ct77_del', 7701005, null, null, null, null, null)");
	}

	@AfterClass
	public static void dropLinks() {
		new DatabaseLinkListPluginTest().run("sql delete from t_isc_database_link where fid between 7702001 and 7702099",
				"sql delete from t_iscb_connection_type where fid between 7701001 and 7701099");
	}

	/** Runs the commands, then waits for the list's licence refresh in the background. */
	@Override
	protected String run(String... commands) {
		String out = super.run(commands);
		// Spins until the RefreshConnectionLicenseInfo task is gone, so queries and row checks see
		// what it wrote.
		while (TaskManager.exists("RefreshConnectionLicenseInfo")) {
			Thread.yield();
		}
		return out;
	}

	/**
	 * Compares each row's pk with the boxed long id and fails the test when none matches.
	 */
	private DynamicObject row(long id) {
		List<DynamicObject> rows = ((ListView) view()).getList().getRows();
		for (DynamicObject row : rows) {
			if (row.getPkValue().equals(id)) {
				return row;
			}
		}
		throw new AssertionError("no row " + id);
	}

	/**
	 * Builds the command that clicks the number hyperlink in the row's current list position.
	 */
	private String link(long id) {
		return "link number " + ((ListView) view()).getList().getRows().indexOf(row(id));
	}

	@Test
	public void rowsGetTheirTypeTheirLogoAndTheirLicenceState() {
		run(LIST);
		// plain77 was stored with type id 0; after the list loads, both the row and the table
		// carry type 7701004, found by its number.
		DynamicObject plain = row(7702005L);
		assertEquals("ct77_plain", plain.get("dum_link.number"));
		// A type logo is looked up under the connection-type logo path, and a type without one
		// gets the default logo.
		assertTrue(plain.getString("logo"), plain.getString("logo").endsWith("/kingdee/isc/connection_type_logo/plain.png"));
		assertTrue(row(7702001L).getString("logo").endsWith("/default_logo.png"));
		assertEquals("no", plain.get("license_info"));
		String out = run("sql select fdum_link, flicense_info, flicense_sn from t_isc_database_link where fid = 7702005");
		assertTrue(out, out.contains("fdum_link=7701004, flicense_info=no, flicense_sn=null"));
	}

	@Test
	public void aLinkOpensInItsTypesFormForEditOnlyWithTheUpdatePermit() {
		run(LIST);
		// pgsql has the UPDATE permit and opens for edit; eas and ct77_plain lack it and open
		// read-only, the plain link in the common form.
		String out = run(link(7702001L), link(7702004L), link(7702005L));
		assertTrue(out, out.contains("form shown: isc_database_link_pgsql pk=7702001 Modal EDIT"));
		assertTrue(out, out.contains("form shown: isc_database_link_eas pk=7702004 Modal VIEW {disable_view_trace=false, update=false}"));
		assertTrue(out, out.contains("form shown: isc_database_link_common pk=7702005 Modal VIEW"));
	}

	@Test
	public void testRecordsTheStateOfEachLink() {
		String out = run(LIST, "select 7702001", "op test", "select 7702003", "op test", "select 7702002", "op test",
				"sql select fnumber, fstate from t_isc_database_link where fid in (7702001, 7702002, 7702003) order by fid");
		// Splitting on the success text and subtracting one counts two passing tests, from pg_ok77
		// and self77.
		assertEquals(out, 2, out.split("success: 连接成功。").length - 1);
		assertTrue(out, out.contains("message=FATAL: password authentication failed"));
		assertTrue(out, out.contains("fnumber=pg_ok77, fstate=S\n  fnumber=pg_bad77, fstate=F\n  fnumber=self77, fstate=S"));
	}

	@Test
	public void enableAndDisableSetTheFlag() {
		String out = run(LIST, "select 7702002", "op disable", "sql select fenable from t_isc_database_link where fid = 7702002", "op enable",
				"sql select fenable from t_isc_database_link where fid = 7702002");
		assertTrue(out, out.contains("fenable=0") && out.contains("fenable=1"));
	}

	@Test
	public void deleteNeedsTheDeletePermitOfTheType() {
		// The self type lacks DELETE, so self77 stays while del77 is removed; del77 is then
		// inserted again for other tests and teardown.
		String out = run(LIST, "select 7702003", "op delete", "select 7702006", "op delete",
				"sql select fid from t_isc_database_link where fid in (7702003, 7702006)");
		assertTrue(out, out.contains("error: 编码为:(self77)的连接配置没有删除权限。"));
		assertTrue(out, out.contains("fid=7702003") && !out.contains("fid=7702006"));
		run("sql insert into t_isc_database_link (fid, fnumber, fdatabase_type, fdum_link) values (7702006, 'del77', 'ct77_del', 7701005)");
	}

	@Test
	public void remoteWorkNeedsAConnectorThatDeploysRemotely() {
		// pgsql supports none of the four remote actions; self supports only init_env; eas opens a
		// form for each.
		String out = run(LIST, "select 7702001", "op deploy", "op view_permit", "op push_permit", "op init_env");
		for (String what : new String[] { "远程部署", "管理授权", "推送授权", "环境初始化" }) {
			assertTrue(out, out.contains("message=该连接不支持" + what + "！"));
		}
		out = run("select 7702003", "op init_env", "op deploy");
		assertTrue(out, out.contains("form shown: isc_init_panel Modal ADDNEW {id=7702003}"));
		assertTrue(out, out.contains("message=该连接不支持远程部署！"));
		out = run("select 7702004", "op deploy", "op view_permit", "op push_permit", "op init_env");
		assertTrue(out, out.contains("form shown: isc_eas_connector_deploy Modal ADDNEW {id=7702004} \"连接器部署\""));
		assertTrue(out, out.contains("form shown: list isc_connector_permit (bos_list) MainNewTabPage ADDNEW {} filter [data_source.dblink = 7702004]"));
		assertTrue(out, out.contains("form shown: isc_connector_pusher Modal ADDNEW {id=7702004}"));
		assertTrue(out, out.contains("form shown: isc_init_panel Modal ADDNEW {id=7702004}"));
	}

	@Test
	public void undeployNeedsATestedLinkNoDataSourceUses() {
		// The state is forced to F so that undeploy first asks for a passing test, then refuses
		// while a data source uses the link.
		run("sql update t_isc_database_link set fstate = 'F' where fid = 7702004");
		String out = run(LIST, "select 7702004", "op undeploy");
		assertTrue(out, out.contains("message=连接状态异常,请先测试通过后再进行反部署"));
		out = run("op test", "sql insert into t_isc_data_source (fid, fnumber, fdblink) values (7703001, 'src77', 7702004)", "op undeploy");
		assertTrue(out, out.contains("success: 连接成功。"));
		assertTrue(out, out.contains("message=存在数据源引用该连接,请先删除数据源引用再进行反部署"));
		out = run("sql delete from t_isc_data_source where fid = 7703001", "op undeploy");
		assertTrue(out, out.contains("form shown: isc_eas_database_undeploy Modal ADDNEW {id=7702004} \"连接器反部署\""));
	}

	@Test
	public void eventsAndConnectorInfoAreForConnectorsThatHaveThem() {
		// pgsql has no event log, event binding, deploy check or build time; the eas link opens
		// each of them, with its build time shown as text.
		String out = licensed(LIST, "select 7702001", "op show_evt_que", "op evt_bind", "op check_deploy_info", "op get_sp_time");
		assertTrue(out, out.contains("tip: 该连接类型不支持查看“触发日志”。"));
		assertTrue(out, out.contains("tip: 该连接类型不支持查看“事件绑定”。"));
		assertTrue(out, out.contains("message=当前连接类型不支持检查部署信息。"));
		assertTrue(out, out.contains("error: 连接类型：pgsql，不支持查看sp包构建时间。"));
		out = licensed("select 7702004", "op show_evt_que", "op evt_bind", "op check_deploy_info", "op get_sp_time");
		assertTrue(out, out.contains("form shown: isc_con_evt_que MainNewTabPage ADDNEW {name=null, dblink=7702004, frompage=databaseLink}"));
		assertTrue(out, out.contains("form shown: isc_con_evt_bnd MainNewTabPage ADDNEW {dblink=7702004}"));
		assertTrue(out, out.contains("form shown: isc_connector_info Modal ADDNEW {id=7702004}"));
		assertTrue(out, out.contains("form shown: isc_text_content_dialog Modal ADDNEW {content=EAS integration connector (stand-in)"));
	}

	@Test
	public void theToolbarOpensItsForms() {
		// Each toolbar operation opens its form for the selected link, and guideadd starts the
		// guide from that link's id and type.
		String out = run(LIST, "select 7702001", "op network_test", "op notice_config", "op cur_account_info", "op notice_manage",
				"op show_udf_event_list", "op addnew", "op guideadd");
		assertTrue(out, out.contains("form shown: isc_check_network_panel Modal ADDNEW {id=7702001}"));
		assertTrue(out, out.contains("form shown: isc_link_notification Modal EDIT {link=7702001} \"连接通知\""));
		assertTrue(out, out.contains("{content=账套ID：isc_dc\n    租户ID：isc}"));
		assertTrue(out, out.contains("form shown: list isc_link_notification (bos_list) MainNewTabPage ADDNEW {} filter [id > 0]"));
		assertTrue(out, out.contains("form shown: list isc_user_defined_event (bos_list)"));
		assertTrue(out, out.contains("form shown: isc_database_link_chose Modal ADDNEW {}"));
		assertTrue(out, out.contains("form shown: isc_data_link_guide MainNewTabPage ADDNEW {update=true, wizard_data_base_link_id=7702001, linkTypeNumber=pgsql}"));
		// With a notification already stored, notice_config opens it in view mode; the self link
		// needs no network test.
		out = run("sql insert into t_isc_link_notification (fid, fdblink) values (7703002, 7702001)", "op notice_config", "select 7702003",
				"op network_test", "sql delete from t_isc_link_notification where fid = 7703002");
		assertTrue(out, out.contains("form shown: isc_link_notification pk=7703002 Modal VIEW"));
		assertTrue(out, out.contains("message=当前账套不需要网络测试"));
		// guideadd refuses two selected rows, and on a fresh list without a selection it opens an
		// empty guide.
		out = run("select 7702001,7702003", "op guideadd", "list isc_database_link dc.DatabaseLinkListPlugin", "op guideadd");
		assertTrue(out, out.contains("message: 只能选择一行。"));
		assertTrue(out, out.contains("form shown: isc_data_link_guide MainNewTabPage ADDNEW {}"));
	}

	@Test
	public void aClickedRowShowsTheButtonsOfItsType() {
		// Button visibility follows the clicked row's type: eas shows deploy and build time, and
		// self shows init_env but hides deploy and network test.
		run(LIST, "select 7702004");
		assertEquals(true, state("deploy", "visible"));
		assertEquals(true, state("get_sp_time", "visible"));
		run("select 7702003");
		assertEquals(false, state("deploy", "visible"));
		assertEquals(true, state("init_env", "visible"));
		assertEquals(false, state("network_test", "visible"));
		assertFalse((Boolean) state("show_udf_event_list", "visible"));
	}
}
