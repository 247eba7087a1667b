/*
 * Opens the operation-parameter selector with an op_param JSON and checks three things: the given
 * keys appear as rows, a key outside the presets is described as user-added, and OK returns the
 * chosen row's value as indented JSON.
 */
package kd.isc.iscb.formplugin.dc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

import kd.bos.mvc.form.FormView;
import kd.isc.iscb.formplugin.HostTestCase;
import kd.isc.iscb.util.misc.Json;

public class OpParamsSelectorFormPluginTest extends HostTestCase {
	@Test
	public void ticksTheGivenParamsAndReturnsTheChosenOnes() {
		run("open isc_op_params_selecor dc.OpParamsSelectorFormPlugin op_param='{\"ignorewarn\":false,\"mykey\":1}'");
		FormView v = view();
		// The given mykey adds a fifth row to the four presets that the later open shows alone.
		assertEquals(5, v.getModel().getEntryEntity("entryentity").size());
		assertTrue(String.valueOf(state("markdownap", "text")).contains("mykey：非集成云提供，用户手动添加"));
		assertEquals("{ignorewarn=false, mykey=1}", String.valueOf(Json.toObject((String) state("codeeditap", "text"))));
		run("row entryentity 2", "click btnok");
		assertEquals("{\n\t\"ignoreValidation\":\"true\"\n}", ((Map<?, ?>) v.getReturnData()).get("op_param"));
		// another form starts again from the presets
		run("open isc_op_params_selecor dc.OpParamsSelectorFormPlugin");
		// mykey is gone, and the first preset row holds ignorewarn as its default.
		assertEquals(4, view().getModel().getEntryEntity("entryentity").size());
		assertEquals("{\"ignorewarn\": \"true\"}", view().getModel().getValue("default", 0));
	}
}
