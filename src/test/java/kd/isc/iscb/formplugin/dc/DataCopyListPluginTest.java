/*
 * Exercises the scheme list plugin on two schemes over the bd_customer entity that setup saves in
 * one call. SCHEME carries a mapping with RULE and one enabled manual trigger. SCHEME + 1 has
 * neither, so it is the case for a missing conversion rule and for a modify that needs no
 * confirmation. Each test selects rows by primary key, runs list operations and checks the forms
 * shown, with the filters they got, and the stored columns. Class teardown removes the schemes,
 * the metadata, the rule and the category that the category test inserts.
 */
package kd.isc.iscb.formplugin.dc;

import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.formplugin.HostTestCase;
import kd.isc.iscb.formplugin.dc.meta.MetaFixture;

/** The list of schemes: what each shows, export and import, triggers disabled before a modify. */
public class DataCopyListPluginTest extends HostTestCase {
	/**
	 * Ids are offsets from BASE, kept apart from the range of the editor test.
	 */
	private static final long BASE = 8613000, SELF = BASE + 11, SRC = BASE + 21, RULE = BASE + 31, SCHEME = BASE + 41;
	private static final String LIST = "list isc_data_copy dc.DataCopyListPlugin";

	@BeforeClass
	public static void scheme() {
		MetaFixture.sources(BASE);
		MetaFixture.meta(SRC, SELF, "bd_customer", "bd_customer", "ENTITY", "number:STRING", "grade:STRING");
		MetaFixture.h2("insert into t_isc_value_conver_rule (fid, fnumber, fname, frule_type) values (" + RULE + ", 'r8613', '等级', 'mapping')");
		// Both the source and the target schema are SRC; only the first scheme names RULE.
		DynamicObject scheme = DataCopyFixture.scheme(SCHEME, SRC, SRC, null, "number>number*", "grade>grade:" + RULE);
		SaveServiceHelper.save(new DynamicObject[] { scheme, DataCopyFixture.scheme(SCHEME + 1, SRC, SRC, null, "number>number*") });
		// Only SCHEME gets a trigger, and it is enabled, so the modify test sees a confirmation
		// for one scheme and not the other.
		MetaFixture.h2("insert into t_isc_data_copy_trigger (fid, fnumber, fname, ftrigger_type, fenable, fdata_copy) values (" + (BASE + 51)
				+ ", 't8613', 't8613', 'manual', '1', " + SCHEME + ")");
	}

	@AfterClass
	public static void drop() {
		DataCopyFixture.drop(SCHEME, SCHEME + 9);
		MetaFixture.drop(BASE);
		// The category is created inside a test but removed here, so it goes even when that test
		// fails after inserting it.
		MetaFixture.h2("delete from t_isc_value_conver_rule where fid = " + RULE, "delete from t_iscb_schema_category where fid = " + (BASE + 61));
	}

	@Test
	public void schemesAndTheirTriggersAreMovedToAnotherCategory() {
		MetaFixture.h2("insert into t_iscb_schema_category (fid, fnumber, fname) values (" + (BASE + 61) + ", 'c8613', '分类8613')");
		// Both schemes are selected, a category is picked from the category list and returned, and
		// then the scheme rows and the trigger row are queried.
		String out = run(LIST, "select " + SCHEME + "," + (SCHEME + 1), "op modify_schema_category", "list isc_schema_category", "select " + (BASE + 61),
				"op returndata", "sql select fschema_category, fmodifierid from t_iscb_data_copy where fid in (" + SCHEME + ", " + (SCHEME + 1) + ")",
				"sql select fschema_category from t_isc_data_copy_trigger where fid = " + (BASE + 51));
		assertTrue(out, out.contains("success: 批量修改集成方案分类成功，集成方案对应的启动方案也修改分类成功！"));
		// Splitting on the matching text gives three pieces only when exactly two scheme rows show
		// the new category with modifier 1; the trigger's category is checked by its name.
		assertTrue(out, out.split("fschema_category=" + (BASE + 61) + ", fmodifierid=1").length == 3 && out.contains("fschema_category=分类8613"));
	}

	@Test
	public void eachOperationShowsWhatBelongsToTheScheme() {
		// Each operation opens a list or form limited to the selected scheme; the conversion rule
		// list is filtered to the rule ids of its mappings.
		String out = run(LIST, "select " + SCHEME, "op show_executions", "op show_logs", "op show_triggerlist", "op view_conver_rule", "op topology",
				"op create_trigger", "op new");
		assertTrue(out, out.contains("list isc_data_copy_execution (bos_list) MainNewTabPage ADDNEW {} filter [data_copy_schama = " + SCHEME + "]"));
		assertTrue(out, out.contains("list isc_data_copy_exec_log (bos_list) MainNewTabPage ADDNEW {} filter [data_copy_schema = " + SCHEME + "]"));
		assertTrue(out, out.contains("list isc_data_copy_trigger (bos_list) MainNewTabPage ADDNEW {} filter [data_copy = " + SCHEME + "]"));
		assertTrue(out, out.contains("list isc_value_conver_rule (bos_list) MainNewTabPage ADDNEW {} filter [id in [" + RULE + "]]"));
		assertTrue(out, out.contains("form shown: isc_topology_view MainNewTabPage ADDNEW {type=isc_data_copy, id=" + SCHEME + "} \"拓扑图 - dc" + SCHEME));
		assertTrue(out, out.contains("form shown: isc_data_copy_trigger MainNewTabPage EDIT {data_copy_id=" + SCHEME + "} \"新建启动方案\""));
		assertTrue(out, out.contains("form shown: isc_data_copy MainNewTabPage EDIT {schema_category_id=0} \"数据集成方案\""));
		// The second scheme has no conversion rule, so view_conver_rule answers with a tip instead
		// of a list.
		out = run("select " + (SCHEME + 1), "op view_conver_rule");
		assertTrue(out, out.contains("tip: 该集成方案未配置值转换规则。"));
	}

	@Test
	public void schemesAreExportedToAFileAndImportedFromOne() {
		// Export returns a download url for a file named after isc_data_copy; import opens the
		// modal import dialog for the same entity.
		String out = run(LIST, "select " + SCHEME, "op exportschema", "op importschema");
		assertTrue(out, out.contains("url: ") && out.contains("isc_data_copy_"));
		assertTrue(out, out.contains("form shown: isc_dts_imp Modal ADDNEW {entity=isc_data_copy}"));
	}

	@Test
	public void aModifyOfASchemeWithEnabledTriggersDisablesThemFirst() {
		// SCHEME's enabled trigger forces a confirmation before modify, while SCHEME + 1 has no
		// trigger and opens straight into edit.
		String out = run(LIST, "select " + SCHEME, "op modify", "confirm disable_trigger yes",
				"sql select fenable from t_isc_data_copy_trigger where fid = " + (BASE + 51), "select " + (SCHEME + 1), "op modify");
		assertTrue(out, out.contains("confirm disable_trigger: 禁用启动方案才能修改集成方案，是否禁用？") && out.contains("tip: 关联的启动方案已全部禁用成功。")
				&& out.contains("fenable=0"));
		assertTrue(out, out.contains("form shown: isc_data_copy pk=" + SCHEME + " MainNewTabPage EDIT") && out.contains("form shown: isc_data_copy pk="
				+ (SCHEME + 1) + " MainNewTabPage EDIT"));
	}
}
