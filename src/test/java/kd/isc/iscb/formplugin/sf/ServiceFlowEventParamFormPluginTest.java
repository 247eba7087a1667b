/*
 * Tests starting an event-started flow by hand through the event parameter form. The class fixture
 * registers data sources, metadata over the data source table with id, number and name, and a
 * released event flow whose starter refers to that metadata. The filter grid's key field starts as
 * number and can be switched to name through the property picker. start_flow succeeds only when
 * the typed key value matches exactly one record. No match and several matches each give their own
 * message.
 */
package kd.isc.iscb.formplugin.sf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.isc.iscb.formplugin.HostTestCase;
import kd.isc.iscb.formplugin.dc.meta.MetaFixture;

/** Starting an event-started flow by hand: the source record the typed keys find is the event's data. */
public class ServiceFlowEventParamFormPluginTest extends HostTestCase {
	/**
	 * BASE is passed to MetaFixture.sources and seeds record ids such as BASE + 11 and BASE + 12;
	 * META is the metadata id named in the form's arguments and in the starter node.
	 */
	private static final long BASE = 8870000, META = 8870101;
	/**
	 * The node config lists name as its selector field, yet the grid's first filter starts on
	 * number, as the first test checks.
	 */
	private static final String OPEN = "open isc_sf_event_param sf.ServiceFlowEventParamFormPlugin meta:=" + META
			+ " flow_id:=3000000887 node:='{\"selector_entry\": [{\"field\": \"name\"}]}'";

	@BeforeClass
	public static void source() {
		MetaFixture.sources(BASE);
		MetaFixture.meta(META, BASE + 11, "isc_data_source", "集成系统", "ENTITY", "id:INTEGER", "number:STRING", "name:STRING");
		SfFixture.flow(3000000887L, "EVENT", true, SfFixture.diagram("1:EventStarter:s", "{\"meta\": " + META + "}", "2:End:e", "1>2"), "bill:Map:in");
		SfFixture.release(3000000887L);
	}

	@AfterClass
	public static void drop() {
		SfFixture.drop(3000000887L);
		MetaFixture.drop(BASE);
	}

	@Test
	public void startsTheFlowWithTheRecordTheKeysFind() {
		run(OPEN);
		assertEquals("number", view().getModel().getEntryEntity("filters").get(0).get("field"));
		// pg_ds followed by BASE is the number of one fixture source, so exactly one record is
		// found and the form returns success to its parent.
		String out = licensed("set value pg_ds" + BASE + " 0", "op start_flow");
		assertTrue(out, out.contains("returned to parent: success"));
	}

	@Test
	public void refusesKeysThatFindNoRecordOrMany() {
		// No source has the number nothing887, so the start is refused and the message asks for a
		// filter that finds exactly 1 record.
		String out = licensed(OPEN, "set value nothing887 0", "op start_flow");
		assertTrue(out, out.contains("没有找到记录，请修改过滤条件，确保有1条数据。"));
		// Choosing the name property in the picker switches the filter field from number to name.
		run("click field", "open isc_meta_properties", "close {\"number\": \"name\", \"name\": \"名称\", \"data_type\": \"STRING\"}");
		assertEquals("name", view().getModel().getEntryEntity("filters").get(0).get("field"));
		assertTrue(licensed("set value 本系统" + BASE + " 0", "op start_flow").contains("returned to parent: success"));
		// Giving two sources the same name makes the name filter match two records, which is
		// refused.
		MetaFixture.h2("update t_isc_data_source set fname = 'twin887' where fid in (" + (BASE + 11) + ", " + (BASE + 12) + ")");
		out = licensed(OPEN, "click field", "open isc_meta_properties", "close {\"number\": \"name\", \"name\": \"名称\", \"data_type\": \"STRING\"}",
				"set value twin887 0", "op start_flow");
		assertTrue(out, out.contains("查到多条记录"));
	}
}
