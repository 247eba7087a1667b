/*
 * Tests the application parameter form: saving check boxes and numbers, reading them back after
 * reopening, and refusing ES log storage unless the console stores logs there.
 */
package kd.isc.iscb.formplugin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.isc.iscb.formplugin.HostTestCase;
import kd.isc.iscb.platform.core.app.AppParameterServiceHelper;

public class AppParameterFormPluginTest extends HostTestCase {

	@Test
	public void savesTheParametersAndShowsThemAgain() {
		run("open isc_app_parameter app.AppParameterFormPlugin", "set ckb_enable_control true", "set event_push_type mq",
				"set max_db_exist_days 30", "op save", "close", "open isc_app_parameter app.AppParameterFormPlugin");
		// The checked box is stored as the value yes, and event_push_type also reaches the
		// parameter cache.
		assertEquals("yes", value("enable_control"));
		assertEquals(true, value("ckb_enable_control"));
		assertEquals(30, value("max_db_exist_days"));
		assertEquals("mq", AppParameterServiceHelper.getParameterFromCache("event_push_type"));
	}

	@Test
	public void logsGoToEsOnlyWhenTheConsoleStoresThem() {
		String out = run("open isc_app_parameter app.AppParameterFormPlugin", "set ckb_enable_isc_es true");
		assertTrue(out, out.contains("error: 只有MC启用了ES存储"));
		// The refused check box is set back to false.
		assertEquals(false, value("enable_isc_es"));
	}
}
