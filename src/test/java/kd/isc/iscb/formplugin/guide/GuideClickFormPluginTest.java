/*
 * Tests two guide plug-ins. GuideClickFormPlugin rebuilds the login step of a connector from
 * cached JSON: scalar fields, a connection-type reference, entry rows and the code editor's text.
 * Without a cache, the step stays empty. DataLinkF7FormPlugin opens a link in a view form chosen
 * by the link's database type, or reports an error when the type is empty.
 */
package kd.isc.iscb.formplugin.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.isc.iscb.formplugin.HostTestCase;

public class GuideClickFormPluginTest extends HostTestCase {
	@Test
	public void restoresAGuideStepFromItsCachedJson() {
		run("sql insert into t_iscb_connection_type (fid, fnumber, fname) values (9324001, 'ct_guide_gc', 'Guide connector')");
		// The cache holds scalars, the id of connection type 9324001, two header rows, an empty
		// URL parameter list, one body row and the login script.
		run("open isc_script_to_contype guide.GuideClickFormPlugin guideTask=is_create_login stringFromCache='{\"conn\": 9324001, "
				+ "\"number\": \"ct_guide_gc\", \"method\": \"POST\", \"server_port\": 8090, \"is_refresh_same_login\": true, "
				+ "\"web_req_header\": [{\"req_h_param_name\": \"Content-Type\", \"req_h_param_value\": \"application/json\"}, "
				+ "{\"req_h_param_name\": \"Accept\", \"req_h_param_value\": \"*/*\"}], \"web_url_params\": [], "
				+ "\"web_req_body\": [{\"pid\": 0, \"req_b_param_name\": \"user\", \"is_body_used_in_link\": true}], \"web_resp_body\": [], "
				+ "\"login_codeedit\": \"$session.token = HttpAccess(url, method, data).token;\"}'");
		assertEquals("ct_guide_gc", value("number"));
		assertEquals("POST", value("method"));
		// The int literal is boxed to Integer, so the field must hold an Integer 8090.
		assertEquals(8090, value("server_port"));
		assertEquals(Boolean.TRUE, value("is_refresh_same_login"));
		// The cached id 9324001 is resolved into the seeded type row, which is why its name is
		// readable.
		assertEquals("Guide connector", ((DynamicObject) value("conn")).getString("name"));
		DynamicObjectCollection headers = (DynamicObjectCollection) value("web_req_header");
		assertEquals(2, headers.size());
		// Header rows keep the order of the JSON array, so Accept is the second row.
		assertEquals("Accept", headers.get(1).getString("req_h_param_name"));
		assertEquals("*/*", headers.get(1).getString("req_h_param_value"));
		assertEquals(Boolean.TRUE, ((DynamicObjectCollection) value("web_req_body")).get(0).get("is_body_used_in_link"));
		assertEquals(0, ((DynamicObjectCollection) value("web_url_params")).size());
		// The script is read from the code editor control's text state, not from the model.
		assertEquals("$session.token = HttpAccess(url, method, data).token;", state("login_codeedit", "text"));
	}

	@Test
	public void withoutTheCacheTheStepKeepsItsNewData() {
		run("open isc_script_to_contype guide.GuideClickFormPlugin guideTask=is_create_login");
		assertEquals(null, value("number"));
		assertEquals(0, ((DynamicObjectCollection) value("web_req_header")).size());
	}

	@Test
	public void viewingTheLinkOpensTheFormOfItsDatabaseType() {
		// The four links cover each branch: a k3cloud type, a type with its own fconfig_form,
		// mysql with no seeded type row, and a null type.
		run("sql insert into t_iscb_connection_type (fid, fnumber, fname, fconfig_form) values (9324011, 'own_form_gc', 'Own form type', 'isc_own_link_form')",
				"sql insert into t_isc_database_link (fid, fnumber, fdatabase_type) values (9324101, 'k3_gc', 'k3cloud'), "
						+ "(9324102, 'own_gc', 'own_form_gc'), (9324103, 'mysql_gc', 'mysql'), (9324104, 'none_gc', null)");
		run("open isc_conn_guide_basedata guide.DataLinkF7FormPlugin");
		String out = run("set link 9324101", "link link");
		// The k3cloud type opens its dedicated link form.
		assertTrue(out, out.contains("form shown: isc_database_link_k3cloud pk=9324101 Modal VIEW"));
		out = run("set link 9324102", "link link");
		// A type with fconfig_form set opens that form.
		assertTrue(out, out.contains("form shown: isc_own_link_form pk=9324102 Modal VIEW"));
		out = run("set link 9324103", "link link");
		// Any other type falls back to the common link form.
		assertTrue(out, out.contains("form shown: isc_database_link_common pk=9324103 Modal VIEW"));
		out = run("set link 9324104", "link link");
		// With a null type, the error is shown and no form opens.
		assertTrue(out, out.contains("error: 连接类型为空。"));
		assertTrue(out, !out.contains("form shown"));
	}
}
