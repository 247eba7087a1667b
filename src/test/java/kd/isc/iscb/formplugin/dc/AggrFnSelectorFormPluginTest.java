/*
 * Tests the aggregate function picker: it lists 11 functions and shows the markdown tip of the
 * selected row. OK, or a double click on a row, returns a map with that row's function and the
 * $row value given when the form was opened.
 */
package kd.isc.iscb.formplugin.dc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

import kd.bos.mvc.form.FormView;
import kd.isc.iscb.formplugin.HostTestCase;

public class AggrFnSelectorFormPluginTest extends HostTestCase {
	@Test
	public void aRowShowsItsTipAndOkReturnsItsFunction() {
		// Row 1 is the second row, avg, and its tip starts with the function name as a heading.
		run("open isc_aggr_fn_selecor dc.AggrFnSelectorFormPlugin $row=2", "row entryentity 1");
		FormView v = view();
		assertEquals(11, v.getModel().getEntryEntity("entryentity").size());
		assertTrue(String.valueOf(state("markdownap", "text")).startsWith("#### avg\n\n求平均值"));
		run("click btnok");
		assertEquals("avg", ((Map<?, ?>) v.getReturnData()).get("aggr_fn"));
		// $row comes back as the string it was given in the open command.
		assertEquals("2", ((Map<?, ?>) v.getReturnData()).get("$row"));
	}

	@Test
	public void aDoubleClickReturnsTheRowsFunction() {
		run("open isc_aggr_fn_selecor dc.AggrFnSelectorFormPlugin");
		FormView v = view();
		// Row 4 holds "[n]". A double click both returns the value and closes the form, without a
		// click on OK.
		run("double entryentity 4");
		assertEquals("[n]", ((Map<?, ?>) v.getReturnData()).get("aggr_fn"));
		assertTrue(v.isClosed());
	}
}
