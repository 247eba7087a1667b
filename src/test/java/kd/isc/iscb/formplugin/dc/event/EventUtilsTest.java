/*
 * Inserts one data-copy trigger and one service flow, then checks that getTriggerName reads the
 * name from the table its type selects, for a Long or a String id. The rows are removed in
 * finally.
 */
package kd.isc.iscb.formplugin.dc.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import kd.isc.iscb.formplugin.HostTestCase;

public class EventUtilsTest extends HostTestCase {
	@Test
	public void anEventNamesTheSchemeItStartsByItsType() {
		run("sql insert into t_isc_data_copy_trigger (fid, fnumber, fname) values (9351401, 'evt9351401', 'Orders on save')",
				"sql insert into t_isc_service_flow (fid, fnumber, fname) values (9351402, 'sf9351402', 'Order approval')");
		try {
			assertEquals("Orders on save", EventUtils.getTriggerName(9351401L, "DataCopyTrigger"));
			assertEquals("Order approval", EventUtils.getTriggerName("9351402", "serviceflowtrigger"));
			// A missing id or an unknown type yields the id plus a note that the scheme name does
			// not exist; a null id yields null.
			assertEquals("9351403（方案名称不存在）", EventUtils.getTriggerName(9351403L, "DataCopyTrigger"));
			assertEquals("9351404（方案名称不存在）", EventUtils.getTriggerName(9351404L, "NoSuchTrigger"));
			assertNull(EventUtils.getTriggerName(null, "DataCopyTrigger"));
		} finally {
			run("sql delete from t_isc_data_copy_trigger where fid = 9351401", "sql delete from t_isc_service_flow where fid = 9351402");
		}
	}
}
