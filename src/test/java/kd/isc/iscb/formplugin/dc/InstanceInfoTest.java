/*
 * Evaluates a script made only of the variable InstanceInfo, bound to a new InstanceInfo, and
 * checks the map it yields.
 */
package kd.isc.iscb.formplugin.dc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;

import kd.isc.iscb.platform.core.IscScript;

public class InstanceInfoTest {
	@Test
	public void isTheNodesInformationAsAScriptsValue() {
		System.setProperty("isc_ISC_BATCH_PUSHER_ENABLED", "true");
		Map<?, ?> info = (Map<?, ?>) IscScript.compile("InstanceInfo").eval(Collections.<String, Object>singletonMap("InstanceInfo", new InstanceInfo()));
		assertTrue(((Number) info.get("Runtime.maxMemory")).longValue() > 0);
		assertEquals("local", info.get("Instance.getClusterName"));
		assertEquals("true", info.get("ISC_BATCH_PUSHER_ENABLED"));
		// The property set above comes back as the string "true", while this switch comes back as
		// boolean false.
		assertEquals(false, info.get("ISC_SCHEDULE_ENABLE"));
	}
}
