/*
 * Tests that the system parameter form keeps a check box and its yes/no combo in step, with a tip
 * shown only on yes.
 */
package kd.isc.iscb.formplugin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.isc.iscb.formplugin.HostTestCase;

public class SystemParameterSettingFormPluginTest extends HostTestCase {
	@Test
	public void keepsTheCheckBoxesAndCombosInStep() {
		run("open isc_system_param app.SystemParameterSettingFormPlugin");
		assertEquals(Boolean.FALSE, value("ckb_allow_operation"));
		String out = run("set ckb_allow_operation true");
		assertEquals("allow_operation_yes", value("allow_operation"));
		assertTrue(out, out.contains("tip: 选择“是”，则允许用户对集成云资源进行新增/复制/删除操作"));
		out = run("set ckb_allow_operation false");
		assertEquals("allow_operation_no", value("allow_operation"));
		// Unchecking shows no tip, so the output is a single line.
		assertEquals(out, 1, out.split("\n").length);
	}
}
