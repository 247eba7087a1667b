/*
 * Tests the guide step that saves a data source for link 7709101. Opening fills number and name
 * from the link, and the first save inserts a t_isc_data_source row. A second save updates that
 * row, and source_id or cached JSON refill the step.
 */
package kd.isc.iscb.formplugin.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.formplugin.HostTestCase;

public class DataBaseSourceGuideFormPluginTest extends HostTestCase {
	private static final String OPEN = "open isc_conn_guide_source guide.DataBaseSourceGuideFormPlugin conn_id=7709001 link_id=7709101";

	@Test
	public void savesTheDataSourceOfTheLinkAndThenUpdatesIt() {
		run("sql insert into t_iscb_connection_type (fid, fnumber, fname) values (7709001, 'ct77_gs', 'Guide source type')",
				"sql insert into t_isc_database_link (fid, fnumber, fname) values (7709101, 'gs77_link', 'Source link')");
		run(OPEN);
		assertEquals("gs77_link", value("number"));
		assertEquals("Source link", value("name"));
		String sql = "sql select fnumber, fname, fdblink, fconnection_type, fisv, fenable, fcreator from t_isc_data_source where fdblink = 7709101";
		// Only the number is changed, so the saved name is still the link's name.
		String out = run("set number gs77_src", "op save_source", sql);
		assertTrue(out, out.contains("fnumber=gs77_src, fname=Source link, fdblink=7709101, fconnection_type=ct77_gs, fisv=kingdee, fenable=1, fcreator=1"));
		// The saved source's key is kept so the form can be reopened with source_id.
		Object id = ((DynamicObject) value("source")).getPkValue();
		out = run("set name Renamed", "op save_source", sql);
		// One row with this number means the rename updated the existing source instead of adding
		// one.
		assertEquals(out, 1, out.split("fnumber=gs77_src").length - 1);
		assertTrue(out, out.contains("fname=Renamed"));
		run(OPEN + " source_id=" + id);
		assertEquals("gs77_src", value("number"));
		assertEquals(id, ((DynamicObject) value("source")).getPkValue());
		// A cached number overrides the number taken from the link.
		run(OPEN + " stringFromCache='{\"number\": \"gs77_cached\"}'");
		assertEquals("gs77_cached", value("number"));
	}
}
