/*
 * Tests the guide step that builds a database link from a connection type. The type's parameter
 * rows become config_ fields, and saving writes a t_isc_database_link row. A second save updates
 * that same row, and an existing link or cached JSON refills the step. Both tests rely on
 * connection type 7708001 and its two parameter rows, which are seeded once in type().
 */
package kd.isc.iscb.formplugin.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.formplugin.HostTestCase;

public class DataBaseLinkGuideFormPluginTest extends HostTestCase {
	/**
	 * The tests append link_id or stringFromCache to this command; conn_id points at the type
	 * seeded in type().
	 */
	private static final String OPEN = "open isc_conn_guide_link guide.DataBaseLinkGuideFormPlugin conn_id=7708001";

	@BeforeClass
	public static void type() {
		// type() is static under @BeforeClass, so it builds an instance to reach run. It seeds
		// appkey as a required string with no default, and timeout as an optional long with
		// default '30'.
		new DataBaseLinkGuideFormPluginTest().run("sql insert into t_iscb_connection_type (fid, fnumber, fname) values (7708001, 'ct77_gl', 'Guide API')",
				"sql insert into t_iscb_connection_type_e (fentryid, fid, fseq, fparams_number, fparams_name, fparams_type, fdefault_value, fisrequired) "
						+ "values (7708011, 7708001, 1, 'appkey', 'App key', 'string', null, '1'), (7708012, 7708001, 2, 'timeout', 'Timeout', 'long', '30', '0')");
	}

	@Test
	public void theTypesParametersBecomeFieldsAndTheLinkIsSavedWithThem() {
		run(OPEN);
		// Each parameter number is prefixed with config_ to form its field id, in fseq order.
		assertEquals("[{id=config_appkey, name=App key}, {id=config_timeout, name=Timeout}]", String.valueOf(state("params_pane", "items")));
		// The text default '30' of a long parameter arrives as a Long.
		assertEquals(30L, value("config_timeout"));
		assertEquals(true, state("config_appkey", "mustInput"));
		run("set number gl77_api", "set name API", "set http_protocal HTTPS", "set server_ip 127.0.0.1", "set config_appkey k-1", "op save_link");
		String sql = "sql select fnumber, fdatabase_type, fdum_link, fenable, fisv, fserver_port, fattr_e1, fattr5, fcurrent_account from t_isc_database_link where fnumber = 'gl77_api'";
		String out = run(sql);
		// Port 443 is expected though the port was never set, only the HTTPS protocol. The
		// parameter values are stored as JSON in fattr_e1, with timeout as the number 30.
		assertTrue(out, out.contains("fnumber=gl77_api, fdatabase_type=ct77_gl, fdum_link=7708001, fenable=1, fisv=kingdee, fserver_port=443, "
				+ "fattr_e1=clob") && out.contains("'{\"appkey\":\"k-1\",\"timeout\":30}', fattr5=@#is_custom_page, fcurrent_account=isc_dc"));
		out = run("set config_timeout 60", "set server_port 8443", "op save_link", sql);
		// Splitting on the row's marker yields one more piece than there are matches, so exactly
		// one row means the second save updated rather than inserted.
		assertEquals(out, 1, out.split("fnumber=gl77_api,").length - 1);
		assertTrue(out, out.contains("fserver_port=8443, fattr_e1=clob") && out.contains("\"timeout\":60"));
	}

	@Test
	public void aSavedLinkAndTheCachedValuesFillTheStep() {
		run("sql insert into t_isc_database_link (fid, fnumber, fname) values (7708101, 'gl77_old', 'Old link')");
		run(OPEN + " link_id=7708101");
		assertEquals("gl77_old", ((DynamicObject) value("link")).getString("number"));
		assertEquals("Old link", value("name"));
		// Cached keys carry no config_ prefix but still land on the config_ fields, and the 5
		// comes back as a Long.
		run(OPEN + " stringFromCache='{\"number\": \"gl77_back\", \"appkey\": \"k-2\", \"timeout\": 5}'");
		assertEquals("gl77_back", value("number"));
		assertEquals("k-2", value("config_appkey"));
		assertEquals(5L, value("config_timeout"));
	}
}
