/*
 * Tests the auto mapping utility on a data copy form. Class setup builds a source and a target
 * object, each with an INTEGER id, a qty of a different type on each side, a unit referring to its
 * own unit object, and one column unique to each side. createMapping fills the mapping entries.
 * For the selected row, doCreateConvertRule returns null on a plain column, and on a reference it
 * creates a value conversion rule once and sets it on the row.
 */
package kd.isc.iscb.formplugin.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.formplugin.HostTestCase;
import kd.isc.iscb.formplugin.dc.meta.MetaFixture;

/** The columns of a data copy scheme mapped by name and type, and a value conversion rule made for a mapped reference. */
public class AutoMappingUtilTest extends HostTestCase {
	/**
	 * SRC and TAR are the objects being mapped; 7970103 and 7970104 are the unit objects their
	 * unit columns refer to.
	 */
	private static final long BASE = 7970000, SELF = BASE + 11, SRC = 7970101, TAR = 7970102;

	@BeforeClass
	public static void objects() {
		MetaFixture.sources(BASE);
		MetaFixture.meta(SRC, SELF, "am797_a", "订单A", "TABLE", "id:INTEGER", "qty:DECIMAL", "unit:REF:am797_ua", "note:STRING");
		MetaFixture.meta(TAR, SELF, "am797_b", "订单B", "TABLE", "id:INTEGER", "qty:INTEGER", "unit:REF:am797_ub", "memo:STRING");
		MetaFixture.meta(7970103, SELF, "am797_ua", "单位A", "TABLE", "id:INTEGER", "name:STRING");
		MetaFixture.meta(7970104, SELF, "am797_ub", "单位B", "TABLE", "id:INTEGER", "name:STRING");
	}

	@AfterClass
	public static void drop() {
		// Deletes the rule and base schema rows made by the test before the fixture itself is
		// dropped.
		MetaFixture.h2("delete from t_isc_value_conver_rule where fsource_data_schema = 7970103",
				"delete from t_isc_base_schema where fdata_schema in (7970103, 7970104)");
		MetaFixture.drop(BASE);
	}

	@Test
	public void columnsMapByNameAndTypeAndAMappedReferenceGetsAManualMappingRule() {
		run("open isc_data_copy");
		AutoMappingUtil.createMapping(SRC, TAR, view(), false);
		List<String> rows = new ArrayList<>();
		for (DynamicObject row : view().getModel().getEntryEntity("mapping_entries")) {
			rows.add(row.get("mapping_tar_column") + "<-" + row.get("mapping_src_column"));
		}
		// One entry per target column: qty is DECIMAL on the source and INTEGER on the target so
		// it stays unmapped, memo has no source column of that name, and note is not used.
		assertEquals("[id<-id, qty<-null, unit<-unit, memo<-null]", rows.toString());
		assertEquals("unit - REF", view().getModel().getEntryRowEntity("mapping_entries", 2).get("tar_desc"));

		run("row mapping_entries 0");
		// Row 0 is id, not a reference, so no rule is made.
		assertNull(AutoMappingUtil.doCreateConvertRule(SRC, TAR, view()));
		run("row mapping_entries 2");
		DynamicObject rule = AutoMappingUtil.doCreateConvertRule(SRC, TAR, view());
		assertEquals("mapping", rule.get("rule_type"));
		assertEquals("DATA_DATA", rule.get("mapping_type"));
		assertEquals(rule, view().getModel().getEntryRowEntity("mapping_entries", 2).get("value_conver_rule"));
		String out = run("sql select fname from t_isc_value_conver_rule where fsource_data_schema = 7970103 and ftarget_data_schema = 7970104",
				"sql select count(*) n from t_isc_base_schema where fdata_schema in (7970103, 7970104)");
		// The rule name joins the names of the two unit objects and their systems, and n=2 shows
		// both unit objects got a base schema row.
		assertTrue(out, out.contains("fname=单位A-单位B(本系统7970000-本系统7970000)") && out.contains("n=2"));
		// the rule is made once
		assertEquals(rule.getPkValue(), AutoMappingUtil.doCreateConvertRule(SRC, TAR, view()).getPkValue());
	}
}
