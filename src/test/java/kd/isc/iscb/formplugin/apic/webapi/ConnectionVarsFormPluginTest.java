/*
 * Tests the form that lists the session and connection variables a web API can use. Class setup
 * inserts a connection type with two typed parameters, host and port, and teardown deletes them.
 * Each test opens the form with a type and a row index, then reads the var_list entry through
 * vars(). It then checks what the form passes back to its parent when a row is chosen.
 */
package kd.isc.iscb.formplugin.apic.webapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.formplugin.HostTestCase;

/** The variables a web API may use: of the session and of the link. */
public class ConnectionVarsFormPluginTest extends HostTestCase {
	private static final String OPEN = "open isc_conn_variables apic.webapi.ConnectionVarsFormPlugin";

	@BeforeClass
	public static void type() {
		// The entry rows carry sequence 1 and 2 under the type id, so host is listed before port.
		new ConnectionVarsFormPluginTest().run("sql insert into t_iscb_connection_type (fid, fnumber, fname, fconfig_form) values (7602001, 'cv76', 'Vars 76', 'isc_database_link_common')",
				"sql insert into t_iscb_connection_type_e (fentryid, fid, fseq, fparams_number, fparams_name, fparams_type) values "
						+ "(7602051, 7602001, 1, 'host', 'Host', 'string'), (7602052, 7602001, 2, 'port', 'Port', 'long')");
	}

	@AfterClass
	public static void drop() {
		// The entry rows go before their type row, the reverse of the insert order.
		new ConnectionVarsFormPluginTest().run("sql delete from t_iscb_connection_type_e where fid = 7602001", "sql delete from t_iscb_connection_type where fid = 7602001");
	}

	private List<String> vars() {
		// Each row becomes name:type, so the whole list compares as one string, such as
		// $connection.port:long.
		List<String> vars = new ArrayList<>();
		for (DynamicObject row : view().getModel().getEntryEntity("var_list")) {
			vars.add(row.getString("var_name") + ":" + row.getString("var_type"));
		}
		return vars;
	}

	@Test
	public void listsTheSessionAndTheTypesParametersAndReturnsTheChosenOne() {
		// The given response body supplies the session variables. Only token and user.name appear
		// in the expected list, as strings, and expires_in does not.
		run(OPEN + " conn_type=cv76 $row=3 webRespBodyStr='{\"token\": \"t\", \"expires_in\": 900, \"user\": {\"name\": \"isc\"}}'");
		assertEquals("[$session.token:string, $session.user.name:string, $connection:STRUCT, $connection.host:string, $connection.port:long]", vars().toString());
		// Row 4, counted from zero, is $connection.port. The map returned to the parent also
		// carries back the $row 3 given on opening.
		String out = run("row var_list 4", "op select");
		assertTrue(out, out.contains("returned to parent: {var_desc=Port, var_type=long, $row=3, var_name=$connection.port}\n  closed"));
	}

	@Test
	public void offersTheFieldsOfTheLinkFormOfAType() {
		// pgsql is a type this class does not seed, so its connection variables come from its link
		// form's fields.
		run(OPEN + " conn_type=pgsql $row=0");
		List<String> vars = vars();
		assertEquals("$session:STRUCT", vars.get(0));
		assertTrue(vars.toString(), vars.contains("$connection.server_ip:STRING"));
		// The expected list holds the string field server_ip but leaves out the REF field
		// dum_link.
		assertFalse(vars.toString(), vars.contains("$connection.dum_link:REF"));
		// Double-clicking row 0 returns the whole $session struct rather than one of its fields.
		String out = run("double var_list 0 var_name");
		assertTrue(out, out.contains("returned to parent: {var_desc=会话信息, var_type=STRUCT, $row=0, var_name=$session}"));
	}
}
