/*
 * Tests the list plugin of connection types. Rows are inserted with fixed ids and the list is
 * opened. The tests check the rendered logo and domain, refusals for preset and API-published
 * types, and the reload of cached connector factories on enable. They also cover export to a
 * downloadable file, the pages opened by navigation operations, and the background jobs of rebuild
 * and market update. waitForJob polls the job table until the job the output names has completed.
 */
package kd.isc.iscb.formplugin.dc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.list.ListView;
import kd.isc.iscb.formplugin.HostTestCase;
import kd.isc.iscb.platform.core.connector.DatabaseType;
import kd.isc.iscb.platform.core.connector.jdbc.JdbcConnectionFactory;
import kd.isc.iscb.platform.core.connector.self.SelfConnectionFactory;
import kd.isc.iscb.util.misc.NetUtil;

public class ConnectionTypeListPluginTest extends HostTestCase {
	private static final String LIST = "list isc_connection_type dc.ConnectionTypeListPlugin";
	private static final String SELF = SelfConnectionFactory.class.getName();

	/**
	 * more lists extra column names, each with a leading comma. values gives fpreset, fenable and
	 * then those extra columns' values, in the same order. The name becomes "Type " plus the
	 * number.
	 */
	private String type(long id, String number, String more, String values) {
		return run("sql insert into t_iscb_connection_type (fid, fnumber, fname, fpreset, fenable" + more + ") values (" + id + ", '"
				+ number + "', 'Type " + number + "', " + values + ")");
	}

	/**
	 * Finds the row on the list's current page whose pk equals the boxed long id; null if the row
	 * isn't shown.
	 */
	private DynamicObject listed(long id) {
		List<DynamicObject> rows = ((ListView) view()).getList().getRows();
		for (DynamicObject row : rows) {
			if (row.getPkValue().equals(id)) {
				return row;
			}
		}
		return null;
	}

	/**
	 * Index of the row on the current page, or -1 when listed returns null.
	 */
	private int rowOf(long id) {
		return ((ListView) view()).getList().getRows().indexOf(listed(id));
	}

	/** Waits for the job whose form the output shows to complete. */
	private void waitForJob(String out) throws InterruptedException {
		// The job id comes from the executor form shown in the output. fstate is then polled every
		// 100 ms, at most 100 times (about 10 s), before COMPLETED is asserted.
		Matcher m = Pattern.compile("isc_job_executor Modal ADDNEW \\{jobId=(\\d+)\\}").matcher(out);
		assertTrue(out, m.find());
		for (int i = 0; i < 100 && !out.contains("COMPLETED"); i++) {
			Thread.sleep(100);
			out = run("sql select fstate from t_isc_job_inst where fid = " + m.group(1));
		}
		assertTrue(out, out.contains("fstate=COMPLETED"));
	}

	@Test
	public void rowsShowLogoAddressesAndTheDefaultDomain() {
		type(7811001, "ct78_plain", "", "'0', '1'");
		type(7811002, "ct78_logo", ", flogo, fdomain", "'0', '1', 'x.png', 'B'");
		run(LIST);
		String logo = String.valueOf(listed(7811001).get("logo"));
		// A type without a logo gets the default logo under this host's local address, and a null
		// domain shows as F.
		assertTrue(logo, logo.startsWith("http://" + NetUtil.getLocalAddress()) && logo.endsWith("/kingdee/isc/connection_type_logo/default_logo.png"));
		assertEquals("F", String.valueOf(listed(7811001).get("domain")));
		assertTrue(String.valueOf(listed(7811002).get("logo")).endsWith("/connection_type_logo/x.png"));
		assertEquals("B", listed(7811002).get("domain"));
	}

	@Test
	public void presetTypesAreNotDeleted() {
		type(7811011, "ct78_preset", "", "'1', '1'");
		type(7811012, "ct78_own", "", "'0', '1'");
		// Selecting a preset type makes the whole delete fail, so even the non-preset row stays.
		// Deleting it alone then works.
		String out = run(LIST, "select 7811011,7811012", "op delete");
		assertTrue(out, out.contains("error: 预置连接类型不允许删除。"));
		assertTrue(listed(7811012) != null);
		run("select 7811012", "op delete");
		assertEquals(null, listed(7811012));
		assertTrue(listed(7811011) != null);
	}

	@Test
	public void typesPublishedFromApisAreNotEnabledAndEnablingReloadsConnectors() {
		// The API type's config form has isc_cn_config as its parent form, which marks the type as
		// published from a third-party API.
		run("sql insert into t_meta_formdesign values ('m78_cfg', 'isc_cn_config', null), ('m78_api', 'ct78_api_form', 'm78_cfg')");
		type(7811021, "ct78_api", ", fconfig_form", "'0', '0', 'ct78_api_form'");
		type(7811022, "ct78_reset", ", fconfig_form, ffactory_class", "'0', '0', 'isc_database_link', '" + SELF + "'");
		// The factory is looked up while the row names SelfConnectionFactory. Changing the column
		// afterwards doesn't change the factory that find returns until an enable goes through.
		assertTrue(DatabaseType.find("ct78_reset") instanceof SelfConnectionFactory);
		run("sql update t_iscb_connection_type set ffactory_class = '" + JdbcConnectionFactory.class.getName() + "' where fid = 7811022");
		String out = run(LIST, "select 7811021", "op enable");
		assertTrue(out, out.contains("error: 第三方接口发布到集成管理的连接类型，不允许启用/禁用。"));
		assertEquals("0", listed(7811021).get("enable"));
		// The refused enable leaves both the enable flag and the cached factory as they were.
		assertTrue(DatabaseType.find("ct78_reset") instanceof SelfConnectionFactory);
		run("select 7811022", "op enable");
		assertEquals("1", listed(7811022).get("enable"));
		// A successful enable reloads the connectors, so find now returns the JDBC factory written
		// into the row.
		assertTrue(DatabaseType.find("ct78_reset") instanceof JdbcConnectionFactory);
	}

	@Test
	public void exportWritesTheSelectedTypesToAFileForDownload() throws Exception {
		type(7811031, "ct78_export", ", fpermit", "'0', '1', 'INSERT'");
		String out = run(LIST, "select 7811031", "op exporttype");
		// The download URL carries the temp file's folder id and file name, which locate the file
		// under the temp file directory.
		Matcher m = Pattern.compile("url: \\S+download\\.do\\?id=(\\S+)&name=(\\S+)").matcher(out);
		assertTrue(out, m.find());
		Path file = Paths.get(System.getProperty("isc.tempfile.dir", "target/tempfiles"), m.group(1), m.group(2));
		// Whitespace is removed so the checks don't depend on how the JSON is formatted.
		String json = new String(Files.readAllBytes(file), StandardCharsets.UTF_8).replaceAll("\\s", "");
		assertTrue(json, json.contains("\"type\":\"isc_connection_type\",\"number\":\"ct78_export\""));
		assertTrue(json, json.contains("\"permit\":\"INSERT\""));
		assertTrue(json, json.contains("\"logo\":null"));
	}

	@Test
	public void importZipExportHistoryGuideAndNumberLinkOpenTheirPages() {
		type(7811041, "ct78_nav", "", "'0', '1'");
		String out = run(LIST, "op importtype", "select 7811041", "op exportzip", "op show_history", "op guide_new");
		// The number link is addressed by row index, hence rowOf.
		out += run("link number " + rowOf(7811041));
		assertTrue(out, out.contains("form shown: isc_dts_imp Modal ADDNEW {entity=isc_connection_type}"));
		assertTrue(out, out.contains("form shown: isc_export_progress Modal ADDNEW {data=7811041, entity=isc_connection_type} \"导出zip包\""));
		assertTrue(out, out.contains("form shown: list isc_operation_log (bos_list) MainNewTabPage ADDNEW {} \"操作日志\" filter [number = ct78_nav]"));
		assertTrue(out, out.contains("form shown: isc_conn_guide MainNewTabPage"));
		assertTrue(out, out.contains("form shown: isc_connection_type pk=7811041 MainNewTabPage VIEW"));
	}

	@Test
	public void rebuildImportsThePresetTypesInTheBackgroundOnceAtATime() throws Exception {
		// Answering no to the confirm starts no job.
		String out = run(LIST, "op rebuild", "confirm updateLinkType no");
		assertFalse(out, out.contains("isc_job_executor"));
		String presets = "from t_iscb_connection_type where fnumber in ('self', 'pgsql', 'mysql', 'eas')";
		StringBuilder before = new StringBuilder("0");
		// Records the fids of the four preset numbers that exist before the rebuild. The leading
		// "0" keeps the later not-in list valid when there are none.
		for (Matcher m = Pattern.compile("fid=(\\d+)").matcher(run("sql select fid " + presets)); m.find();) {
			before.append(',').append(m.group(1));
		}
		waitForJob(run("op rebuild", "confirm updateLinkType yes"));
		out = run("sql select count(*) n " + presets + " and fpreset = '1'");
		assertTrue(out, out.contains("n=4"));
		// the types the job added go again: the tests that follow find the table as it was
		run("sql delete " + presets + " and fid not in (" + before + ")");
		// a rebuild still running is shown again, not started twice
		long owner = "isc/iscb/connector".hashCode() & 0x7fffffffL;
		run("sql insert into t_isc_job_inst (fid, fname, fjob_owner, fstate) values (7811061, 'rebuild', " + owner + ", 'RUNNING')");
		// The inserted job row is deleted in the same run, so it stays only while the rebuild
		// looks for it.
		out = run("op rebuild", "confirm updateLinkType yes", "sql delete from t_isc_job_inst where fid = 7811061");
		assertTrue(out, out.contains("form shown: isc_job_executor Modal ADDNEW {jobId=7811061}"));
	}

	@Test
	public void updateFromTheMarketImportsItsTypesExceptInProduction() throws Exception {
		// Reuses a market directory that is already set; otherwise creates a temp directory and
		// sets the property to it.
		String dir = System.getProperty("isc.market.dir");
		if (dir == null) {
			dir = Files.createTempDirectory("market").toString();
			System.setProperty("isc.market.dir", dir);
		}
		// The market file holds one connection type, ct78_cloud, with name Cloud and domain C. The
		// final query checks for exactly these values.
		Files.write(Paths.get(dir, "connection_types.json"), ("[{\"type\": \"isc_connection_type\", \"number\": \"ct78_cloud\", "
				+ "\"data\": {\"number\": \"ct78_cloud\", \"name\": \"Cloud\", \"domain\": \"C\", \"enable\": \"1\"}}]").getBytes(StandardCharsets.UTF_8));
		isc.market.MarketServer.start();
		// isc.proc.env=true marks a production environment, in which the update is refused. The
		// finally block clears the property so the second run is allowed.
		System.setProperty("isc.proc.env", "true");
		try {
			String out = run(LIST, "op update_cloud_res");
			assertTrue(out, out.contains("error: 生产环境不允许执行该操作。"));
		} finally {
			System.clearProperty("isc.proc.env");
		}
		waitForJob(run("op update_cloud_res"));
		String out = run("sql select fname, fdomain from t_iscb_connection_type where fnumber = 'ct78_cloud'");
		assertTrue(out, out.contains("fname=Cloud, fdomain=C"));
	}
}
