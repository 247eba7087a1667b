/*
 * Tests the form that runs a data-copy trigger once for record keys the user types in. The rows of
 * "filter_entry" are the candidate key columns, or, after switching "filter_button" to id, the
 * primary key alone. Executing checks every row, creates an execution whose `fsource_data_tag`
 * holds the filters as JSON and plans one job for it. The form then returns the execution id to
 * its parent and closes. Each test keeps a handle on the form before executing, because the return
 * data is read from it after it has closed.
 */
package kd.isc.iscb.formplugin.dc.trigger;

import static kd.isc.iscb.formplugin.dc.DcFixture.scalar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.mvc.form.FormView;
import kd.isc.iscb.formplugin.HostTestCase;
import kd.isc.iscb.formplugin.dc.DcFixture;

public class EventTriggerParamFormPluginTest extends HostTestCase {
	private static final String OPEN = "open isc_dc_event_param dc.trigger.EventTriggerParamFormPlugin triggerId=" + DcFixture.TRIGGER;

	@BeforeClass
	public static void fixture() {
		DcFixture.create(new EventTriggerParamFormPluginTest().runner);
	}

	@AfterClass
	public static void dropFixture() {
		DcFixture.drop(new EventTriggerParamFormPluginTest().runner);
	}

	/** The execution the form returned to its parent when it closed. */
	private static String execution(FormView form) {
		// The return data is a map whose `id` is the new execution's id.
		return String.valueOf(((Map<?, ?>) form.getReturnData()).get("id"));
	}

	@Test
	public void theTriggerRunsForTheCandidateKeysTypedAsTheUserChosen() {
		run(OPEN);
		assertEquals("code", view().getModel().getValue("name", 0));
		assertEquals("Organisation", view().getModel().getValue("title", 1));
		// Filling only row 0 leaves the `org` key empty, so execute is refused.
		String out = run("set value A-1 0", "op execute");
		assertTrue(out, out.contains("message=候选键[org]的值未填写"));
		// The handle is taken before execute, because after the form closes `view()` no longer
		// gives this form.
		FormView form = view();
		out = run("set value O-1 1", "set exe_job_user " + DcFixture.USER, "op execute");
		assertTrue(out, out.contains("returned to parent: {#DEBUG=null, id=") && out.contains("closed"));
		String id = execution(form);
		String tag = scalar("select fsource_data_tag from t_isc_data_copy_execution where fid = " + id);
		// The filters are joined with AND, and each one records its column, comparison and typed
		// value.
		assertTrue(tag, tag.contains("\"filter_column\":\"code\"") && tag.contains("\"filter_value\":\"O-1\"") && tag.contains("\"filter_link\":\"AND\""));
		assertEquals(String.valueOf(DcFixture.USER), scalar("select fcreator from t_isc_data_copy_execution where fid = " + id));
		// The `qty` parameter value 5 comes from the fixture's trigger, not from this form.
		assertEquals("5", scalar("select fparams_value from t_isc_data_copy_exec_param where fid = " + id + " and fparams_name = 'qty'"));
		// The job created for the execution is owned by the execution id.
		assertEquals("1", scalar("select count(*) from t_isc_job_inst where fjob_owner = " + id));
	}

	@Test
	public void thePrimaryKeyTakesOneValueOrAList() {
		// Choosing id replaces the candidate keys with one row for the primary key.
		run(OPEN, "set filter_button id");
		assertEquals(1, view().getModel().getEntryEntity("filter_entry").size());
		assertEquals("Order id", view().getModel().getValue("title", 0));
		FormView form = view();
		// A bracketed list is stored as the text "[1,2]" with the comparison "in".
		run("set value [1,2] 0", "op execute");
		String tag = scalar("select fsource_data_tag from t_isc_data_copy_execution where fid = " + execution(form));
		assertTrue(tag, tag.contains("\"filter_column\":\"id\"") && tag.contains("\"filter_compare\":\"in\"") && tag.contains("\"filter_value\":\"[1,2]\""));
	}
}
