/*
 * Tests the value conversion rule form and list against one fixture: a PostgreSQL table of codes
 * as the source object and the connection-type entity as the target, on data sources that
 * MetaFixture builds at BASE. Most tests save a fresh manual rule through newRule, then drive
 * buttons or operations on it and assert on the output text, on database rows or on the shown
 * forms. Background jobs for auto matching and base data sync are awaited with waitJobs by their
 * owner id. Everything created is removed once after the class, children before their parents.
 */
package kd.isc.iscb.formplugin.dc.mapping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.formplugin.HostTestCase;
import kd.isc.iscb.formplugin.dc.meta.MetaFixture;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.syndata.MapDataUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Hash;

/** Value conversion rules (form and list): a pgsql table of codes mapped onto the platform's connection types. */
public class MappingSchemaPluginsTest extends HostTestCase {
	private static final String FORM = "open isc_value_conver_rule dc.mapping.MappingSchemaFormPlugin";
	private static final String LIST = "list isc_value_conver_rule dc.mapping.MappingSchemaListPlugin";
	/**
	 * SELF and PG match the ids that MetaFixture.sources gives its two data sources for this base;
	 * SRC and TAR are the ids of the source and target objects.
	 */
	private static final long BASE = 7950000, SELF = BASE + 11, PG = BASE + 12, SRC = 7950101, TAR = 7950102;
	/**
	 * These subqueries serve the cleanup: RULES finds every rule on the source object, and BASES
	 * finds the base schemas built for either object.
	 */
	private static final String RULES = "select fid from t_isc_value_conver_rule where fsource_data_schema = " + SRC;
	private static final String BASES = "select fid from t_isc_base_schema where fdata_schema in (" + SRC + ", " + TAR + ")";

	@BeforeClass
	public static void objects() {
		MetaFixture.sources(BASE);
		// Among the source codes, mp795_a equals a connection type number, MP795-X matches no
		// number but has the name Beta795, and mp795_z matches neither.
		MetaFixture.pg("create table mp795_src (code varchar(20) primary key, name varchar(50))",
				"insert into mp795_src values ('mp795_a', '甲'), ('MP795-X', 'Beta795'), ('mp795_z', 'Zed')");
		MetaFixture.h2("insert into t_iscb_connection_type (fid, fnumber, fname) values (7950201, 'mp795_a', 'Alpha795'), (7950202, 'mp795_b', 'Beta795')",
				"insert into t_iscb_data_copy (fid, fnumber, fsource_schema, ftarget_schema) values (7950301, 'dc795', " + SRC + ", " + TAR + ")");
		// The property specs use MetaFixture's name:DATA_TYPE form.
		MetaFixture.meta(SRC, PG, "mp795_src", "源编码", "TABLE", "code:STRING", "name:STRING");
		MetaFixture.meta(TAR, SELF, "isc_connection_type", "连接类型", "ENTITY", "id:INTEGER", "number:STRING", "name:STRING");
	}

	@AfterClass
	public static void drop() {
		// The deletes follow dependencies: mapping data, logs and jobs of the rules and base
		// schemas go first, then base data, base schemas and rules, then the data copy scheme and
		// the connection types, and the data sources last.
		MetaFixture.h2("delete from t_isc_mapping_data where fmapping_rule in (" + RULES + ")", "delete from t_isc_sync_data_log where fmapping_rule in (" + RULES + ")",
				"delete from t_isc_job_inst where fjob_owner in (" + RULES + ") or fjob_owner in (" + BASES + ")",
				"delete from t_isc_base_data where fbase_schema in (" + BASES + ")", "delete from t_isc_base_schema where fid in (" + BASES + ")",
				"delete from t_isc_value_conver_rule where fid in (" + RULES + ")", "delete from t_iscb_data_copy_mapping where fid = 7950301",
				"delete from t_iscb_data_copy where fid = 7950301", "delete from t_iscb_connection_type where fid in (7950201, 7950202)");
		MetaFixture.drop(BASE);
		MetaFixture.pg("drop table mp795_src");
	}

	/** A saved manual mapping rule of the two objects. */
	private long newRule() {
		run(FORM, "set source_data_schema " + SRC, "set target_data_schema " + TAR, "op save");
		return D.l(value("id"));
	}

	private static void waitJobs(long owner) {
		// Polls every 50 ms for at most 400 rounds, about 20 seconds, until no job has this owner;
		// on timeout it returns quietly, and the assertions that follow fail instead.
		for (int i = 0; i < 400 && !JobEngine.getJobsWithOwnerId(owner).isEmpty(); i++) {
			D.sleep(50);
		}
	}

	@Test
	public void theObjectsGiveTheSourcesNameNumberAndMappingType() {
		run(FORM, "set source_data_schema " + SRC, "set target_data_schema " + TAR);
		// The name joins the two object names with their data source names, which carry the base
		// number.
		String name = "源编码-连接类型(订单库7950000-本系统7950000)";
		assertEquals(name, value("name"));
		// The number is the mur32 hash of that name.
		assertEquals(Hash.mur32(name), value("number"));
		assertEquals("DATA_DATA", value("mapping_type"));
		assertEquals(PG, ((DynamicObject) value("source_data_source")).getPkValue());
		// a rule by candidate keys takes its objects from its data copy scheme
		run(FORM, "set rule_type auto", "set data_copy_schema 7950301");
		// With rule type auto, the objects come from data copy scheme 7950301, whose source and
		// target are SRC and TAR.
		assertEquals(SRC, D.l(value("source_data_schema_id")));
		assertEquals(TAR, D.l(value("target_data_schema_id")));
	}

	@Test
	public void scriptAndSqlAreEditedInTheirEditors() {
		String out = run(FORM, "set rule_type script", "click view_script_btn");
		assertTrue(out, out.contains("form shown: isc_script_editor") && out.contains("env=value_convert_script"));
		// The editor is closed with JSON holding a remark and a script, and the script text lands
		// in isc_script.
		run("open isc_script_editor", "close {\"remark\": \"return param;\", \"script\": \"return param;\"}");
		assertEquals("return param;", value("isc_script"));
		out = run("set rule_type sql", "click sql_editor", "open isc_sql_editor", "close {\"remark\": \"select 1\", \"script\": \"select 1\"}");
		// A SQL script without "as result" is accepted, but with a warning tip.
		assertTrue(out, out.contains("tip: 警告：SQL脚本没有设置返回值as result."));
		assertEquals("select 1", value("sql_editor"));
	}

	@Test
	public void aManualMappingNeedsBothObjectsAndGetsTheirBaseDataModelsAndIsEditedOnModify() {
		// A manual rule with only a source object is refused on save.
		assertTrue(run(FORM, "set source_data_schema " + SRC, "op save").contains("message: 人工和候选键映射的源和目标对象必填"));
		run("set target_data_schema " + TAR, "op save");
		// saved, the rule is viewed: it can be modified, not saved
		assertEquals("VIEW true false", view().getStatus() + " " + state("bar_modify", "visible") + " " + state("bar_save", "visible"));
		// Reopening the saved rule by its pk shows the same view state.
		run(FORM + " pk=" + value("id"));
		assertEquals("VIEW true false", view().getStatus() + " " + state("bar_modify", "visible") + " " + state("bar_save", "visible"));
		// modified, it is edited: it can be saved
		run("op modify");
		assertEquals("EDIT false true", view().getStatus() + " " + state("bar_modify", "visible") + " " + state("bar_save", "visible"));
		// Saving created base schemas for both objects: the table uses code as its value and
		// number field and name as its name field, and the entity uses id, number and name.
		String out = run("sql select fnumber, fvalue_field, fnumber_field, fname_field from t_isc_base_schema where fid in (" + BASES + ") order by fnumber");
		assertTrue(out, out.contains("fnumber=pg_ds7950000.mp795_src, fvalue_field=code, fnumber_field=code, fname_field=name")
				&& out.contains("fnumber=self_ds7950000.isc_connection_type, fvalue_field=id, fnumber_field=number, fname_field=name"));
	}

	@Test
	public void aCompositeRuleTakesNoCompositeSubRules() {
		run(FORM, "set rule_type composite", "set source_data_schema " + SRC, "op save");
		// The first save gives a composite rule; the second composite rule points its first sub
		// rule at the first one and is refused.
		String out = run(FORM, "set rule_type composite", "set source_data_schema " + SRC, "op newentry sub_rules", "set sub_rule " + value("id") + " 0", "op save");
		assertTrue(out, out.contains("error: 当前规则集下不允许引用组合规则类型的值转换规则，请检查。"));
	}

	@Test
	public void autoMatchSyncsBothSidesAndMapsEqualNumbersThenUniqueNames() {
		long rule = newRule();
		assertTrue(licensed("op auto_map").contains("isc_job_executor"));
		waitJobs(rule);
		String out = run("sql select fsrc_value, ftar_value, fmap_type from t_isc_mapping_data where fmapping_rule = " + rule + " order by fsrc_value");
		// mp795_a matches 7950201 by equal number, MP795-X matches 7950202 through the unique name
		// Beta795, and mp795_z stays unmatched, which the log reports as 2 matched and 1 left.
		assertTrue(out, out.endsWith("fsrc_value=MP795-X, ftar_value=7950202, fmap_type=auto\n  fsrc_value=mp795_a, ftar_value=7950201, fmap_type=auto\n"));
		out = run("sql select cast(fmessage as varchar(200)) m from t_isc_sync_data_log where fmapping_rule = " + rule + " and foperation = 'auto_map'");
		assertTrue(out, out.contains("自动匹配了 2 个值，1 个源值没有匹配到目标值。"));
		// matched values stay as they are
		licensed("op auto_map");
		waitJobs(rule);
		// A second run adds nothing, so the two rows remain.
		assertTrue(run("sql select count(*) n from t_isc_mapping_data where fmapping_rule = " + rule).contains("n=2"));
	}

	@Test
	public void autoMatchWaitsForARunningSyncOfItsBaseData() {
		newRule();
		// A RUNNING job owned by the source's base schema stands for a sync in progress; it is
		// deleted within the same run call, after auto_map has seen it.
		run("sql insert into t_isc_job_inst (fid, fname, fjob_owner, fstate) select 7950401, 'sync', fid, 'RUNNING' from t_isc_base_schema where fdata_schema = " + SRC);
		String out = run("op auto_map", "sql delete from t_isc_job_inst where fid = 7950401");
		assertTrue(out, out.contains("源集成基础数据尚未同步完成") && out.contains("pg_ds7950000.mp795_src"));
	}

	@Test
	public void modifyingARuleADataCopyOrAFlowUsesAsksFirstAndTheListFindsTheFlow() {
		long rule = newRule();
		// A data copy mapping row that references the rule makes modify ask for confirmation with
		// one scheme counted, and the row is removed right after.
		run("sql insert into t_iscb_data_copy_mapping (fentryid, fid, fseq, fvalue_conver_rule) values (7950302, 7950301, 1, " + rule + ")");
		String out = run(FORM + " pk=" + rule, "op modify", "sql delete from t_iscb_data_copy_mapping where fentryid = 7950302");
		assertTrue(out, out.contains("confirm modify_rule: 当前值转换规则已被引用（集成方案1个，服务流程0个，组合规则0个）"));
		// A service flow with the rule as a resource raises the flow count to 1, and the list's
		// find_service_flow opens the flows filtered by that flow's id; both flow rows are deleted
		// in the same call.
		run("open isc_service_flow sf.ServiceFlowFormPlugin", "set number sf795", "op newentry resources", "set res_alias rule 0",
				"set res_category isc_value_conver_rule 0", "set res_ref " + rule + " 0", "op save");
		Object flow = value("id");
		out = run(FORM + " pk=" + rule, "op modify", LIST, "select " + rule, "op find_service_flow", "sql delete from t_isc_service_flow_res where fid = " + flow,
				"sql delete from t_isc_service_flow where fid = " + flow);
		assertTrue(out, out.contains("（集成方案0个，服务流程1个，组合规则0个）") && out.contains("list isc_service_flow (bos_list) MainNewTabPage ADDNEW {} filter [id in [" + flow + "]]"));
	}

	@Test
	public void buttonsOpenTheRulesDataLogsModelsAndUsers() {
		long rule = newRule();
		// Each operation opens its own form: the data and log lists filtered by the rule, the
		// source base schema, the data mapping screen, the data copy list filtered to an empty id
		// set, and the property tree of the target.
		String out = run("op view_data", "op view_log", "op view_src_model", "op data_map", "op find_dc_schema", "click value_attribute");
		assertTrue(out, out.contains("list isc_mapping_data (bos_list) MainNewTabPage ADDNEW {} filter [mapping_rule = " + rule + "]"));
		assertTrue(out, out.contains("list isc_sync_data_log (bos_list) MainNewTabPage ADDNEW {} filter [mapping_rule = " + rule + "]"));
		assertTrue(out, out.matches("(?s).*form shown: isc_base_schema pk=\\d+ Modal VIEW.*"));
		assertTrue(out, out.contains("form shown: isc_data_mapping MainNewTabPage ADDNEW {rule_id=" + rule));
		assertTrue(out, out.contains("list isc_data_copy (bos_list) MainNewTabPage ADDNEW {} filter [id in []]"));
		assertTrue(out, out.contains("form shown: isc_meta_property_tree Modal ADDNEW {id=" + TAR + "}"));
		// Closing the property tree with a full_number fills value_attribute.
		run("open isc_meta_property_tree", "close {\"full_number\": \"number\"}");
		assertEquals("number", value("value_attribute"));
	}

	@Test
	public void theListSyncsBaseDataInTheBackground() {
		long rule = newRule();
		// The sync runs in the background, so the message says it is in progress and the test
		// waits for the jobs of both base schemas.
		assertTrue(licensed(LIST, "select " + rule, "op sync_base_data").contains("message: 基础数据目前正在同步中"));
		waitJobs(MapDataUtil.getBaseSchema(SRC).getLong("id"));
		waitJobs(MapDataUtil.getBaseSchema(TAR).getLong("id"));
		String out = run("sql select fdata_value, fdata_name from t_isc_base_data where fbase_schema in (" + BASES + ") and fdata_number like '%795%' order by fdata_value",
				"sql select count(*) n from t_isc_sync_data_log where fmapping_rule = " + rule + " and foperation = 'sync' and fstate = 'S'");
		// Both sides have base data: the connection types keyed by id, the source codes keyed by
		// code, and one successful sync log per side.
		assertTrue(out, out.contains("fdata_value=7950201, fdata_name=Alpha795\n  fdata_value=7950202, fdata_name=Beta795\n  fdata_value=MP795-X, fdata_name=Beta795\n"
				+ "  fdata_value=mp795_a, fdata_name=甲\n  fdata_value=mp795_z, fdata_name=Zed\n") && out.contains("n=2"));
	}

	@Test
	public void theListMatchesOnlyManualMappings() {
		// A rule of type sql is saved, and the list refuses both auto matching and data matching
		// for it.
		run(FORM, "set source_data_schema " + SRC, "set rule_type sql", "op save");
		String out = run(LIST, "select " + value("id"), "op auto_map", "op data_map");
		assertTrue(out, out.contains("message: 只有人工映射类型的值转换规则才能触发自动匹配"));
		assertTrue(out, out.contains("tip: 数据匹配只支持人工映射类型的值转换规则！"));
	}
}
