/*
 * Drives the fixed-value selector form through the host runner. It seeds one type label and one
 * environment variable, opens the form, and checks that OK with nothing chosen only warns. It then
 * picks tree nodes and checks the rows and the expression that is returned.
 */
package kd.isc.iscb.formplugin.dc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.util.Map;

import org.junit.Test;

import kd.bos.mvc.form.FormView;
import kd.isc.iscb.formplugin.HostTestCase;

public class FixedValueSelectorFormPluginTest extends HostTestCase {
	@Test
	public void treeNodesFilterTheVariablesAndOkReturnsTheExpression() {
		String out = run("sql insert into t_isc_type_simple_value_l values (1, 'zh_CN', '字符串')",
				"sql insert into t_isc_evn_variable values (101, 'tenant', '租户', null, '0', 'T001', 1)",
				"open fixed_value_selector dc.FixedValueSelectorFormPlugin", "click btnok", "node treeviewap isc$PRESET");
		// Clicking OK before any row is chosen answers a tip asking for at least one row.
		assertTrue(out, out.contains("tip: 请至少选择一行。"));
		FormView v = view();
		assertEquals(5, v.getModel().getEntryEntity("entryentity").size());
		assertEquals("<%TODAY-3天%>", v.getModel().getValue("expression", 4));
		// The sample for TODAY-3 is today's date minus three days at midnight, quoted, so this
		// check follows the clock.
		assertEquals("\"" + LocalDate.now().minusDays(3) + " 00:00:00\"", v.getModel().getValue("sample_value", 4));
		run("node treeviewap 101");
		assertEquals("字符串", v.getModel().getValue("type", 0));
		run("row entryentity 0", "click btnok");
		assertEquals("<%ISC_ENV.tenant%>", ((Map<?, ?>) v.getReturnData()).get("expression"));
	}
}
