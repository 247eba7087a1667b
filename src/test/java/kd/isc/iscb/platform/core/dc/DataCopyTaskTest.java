/*
 * Runs the data copy engine end to end. Class setup builds PostgreSQL tables, integration-object
 * metadata for them and a self entity, a mapping rule (A to gold, B to silver) and a custom
 * function in the H2 platform tables. Each test builds a scheme, binds it to its own trigger,
 * executes it and checks the execution's state and counts and the copied rows. Per-test cleanup
 * removes copied rows, the extra mapping and every scheme, and class teardown drops the rest. All
 * ids derive from BASE, so fixtures are found and removed by range.
 */
package kd.isc.iscb.platform.core.dc;

import static kd.isc.iscb.formplugin.dc.DataCopyFixture.execute;
import static kd.isc.iscb.formplugin.dc.DataCopyFixture.scheme;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.formplugin.HostTestCase;
import kd.isc.iscb.formplugin.dc.DataCopyFixture;
import kd.isc.iscb.formplugin.dc.meta.MetaFixture;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.dc.e.DataCopyDebugger;
import kd.isc.iscb.platform.core.debug.ScriptDebugCache;
import kd.isc.iscb.platform.core.debug.ScriptDebugSignal;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.platform.core.meta.MetaSchemaUtil;

/** The copy engine: a pgsql table to a self entity and back, by the keys, with rules, scripts, filters and retries. */
public class DataCopyTaskTest extends HostTestCase {
	/**
	 * Scheme ids run from SCHEME to SCHEME + 8, inside the range that clean drops; triggers follow
	 * the same offsets from TRIGGER.
	 */
	private static final long BASE = 8611000, SELF = BASE + 11, PG = BASE + 12, SRC = BASE + 21, TAR = BASE + 22, OUT = BASE + 23, RULE = BASE + 31,
			SCHEME = BASE + 41, TRIGGER = BASE + 51;

	@BeforeClass
	public static void sources() {
		MetaFixture.sources(BASE);
		// t8611xout: a table that the name t8611_out would match as a pattern
		MetaFixture.pg("drop table if exists t8611_cust, t8611_out, t8611xout, t8611_rg, t8611_ord",
				"create table t8611_rg (rcode varchar(20) primary key, manager varchar(20))", "insert into t8611_rg values ('east', 'Ann'), ('west', 'Bob')",
				"create table t8611_ord (ocode varchar(20) primary key, cust varchar(20), qty int)",
				"insert into t8611_ord values ('O1', 'K1', 2), ('O2', 'K1', 3), ('O3', 'K2', 4)", "create table t8611xout (tag int, other_col int)", "create table t8611_cust (code varchar(20) primary key, cname varchar(80), level varchar(4), amount numeric(12,2), region varchar(20))",
				"insert into t8611_cust values ('K1', 'acme', 'A', 120.5, 'east'), ('K2', 'globex', 'B', 80, 'west'), ('K3', 'initech', 'X', 5, 'east')",
				"create table t8611_out (code varchar(20) primary key, cname varchar(80), amount numeric(12,2), tag varchar(40))");
		MetaFixture.meta(SRC, PG, "t8611_cust", "t8611_cust", "TABLE");
		MetaFixture.meta(TAR, SELF, "bd_customer", "bd_customer", "ENTITY");
		MetaFixture.meta(OUT, PG, "t8611_out", "t8611_out", "TABLE");
		MetaFixture.meta(BASE + 25, PG, "t8611_rg", "t8611_rg", "TABLE", "rcode:STRING", "manager:STRING");
		MetaFixture.meta(BASE + 26, PG, "t8611_ord", "t8611_ord", "TABLE", "ocode:STRING", "cust:STRING", "qty:INTEGER");
		// Only these three are synced from their tables; rg and ord get their columns listed
		// explicitly in the meta calls above.
		for (long meta : new long[] { SRC, TAR, OUT }) {
			MetaSchemaUtil.syncMetaSchema(meta);
		}
		// No mapping exists for 'X', so customer K3 (level X) fails until a later step adds one.
		// The function mark wraps its argument in angle brackets, e.g. 'acme' gives '<acme>';
		// quotes in its script are doubled for SQL.
		MetaFixture.h2("insert into t_isc_value_conver_rule (fid, fnumber, fname, frule_type) values (" + RULE + ", 'r8611', '等级', 'mapping')",
				"insert into t_isc_mapping_data (fid, fmapping_rule, fsrc_value, ftar_value) values (" + (RULE + 1) + ", " + RULE + ", 'A', 'gold'), ("
						+ (RULE + 2) + ", " + RULE + ", 'B', 'silver')",
				"insert into t_isc_custom_function (fid, fnumber, fname, fscript) values (" + (BASE + 61) + ", 'mark', 'mark', 'return ''<'' + args[0] + ''>'';')");
	}

	@AfterClass
	public static void drop() {
		MetaFixture.drop(BASE);
		MetaFixture.pg("drop table t8611_cust", "drop table t8611_out", "drop table t8611xout", "drop table t8611_rg", "drop table t8611_ord");
		MetaFixture.h2("delete from t_isc_mapping_data where fmapping_rule = " + RULE, "delete from t_isc_value_conver_rule where fid = " + RULE,
				"delete from t_isc_custom_function where fid = " + (BASE + 61));
	}

	@After
	public void clean() {
		MetaFixture.pg("delete from t8611_out");
		// RULE + 3 is the X mapping added by the retry test; removing it keeps K3's level unmapped
		// for the next run.
		MetaFixture.h2("delete from t_bd_customer where fnumber like 'K%'", "delete from t_isc_mapping_data where fid = " + (RULE + 3));
		DataCopyFixture.drop(SCHEME, SCHEME + 9);
	}

	private static long trigger(DynamicObject scheme, String... params) {
		// The trigger id follows the scheme's offset, e.g. scheme SCHEME + 5 gets trigger TRIGGER
		// + 5, so each scheme has its own trigger.
		return DataCopyFixture.trigger(scheme, TRIGGER + (Long) scheme.getPkValue() - SCHEME, params);
	}

	@Test
	public void aRunCopiesTheRowsByTheirKeysAndARetryCopiesTheFailedRowOnceItsCauseIsFixed() {
		DynamicObject scheme = scheme(SCHEME, SRC, TAR, "tar.remark = mark(src.cname) + '@' + src.region;", "code>number*", "cname>name",
				"level>grade:" + RULE, "amount>amount");
		// The target script calls mark, so the scheme must list the custom function among its
		// functions.
		DynamicObject fn = scheme.getDynamicObjectCollection("function_entryentity").addNew();
		fn.set("res_category", "isc_custom_function");
		fn.set("custom_function", BASE + 61);
		fn.set("function_number", "mark");
		long trigger = trigger(scheme);
		DynamicObject execution = execute(trigger, null);
		// Three source rows: K1 and K2 succeed, and K3 fails on its unmapped level X, giving state
		// P with 2 successes and 1 failure.
		assertEquals("P 3 2 1", execution.get("state") + " " + execution.get("total_count") + " " + execution.get("success_count") + " "
				+ execution.get("failed_count"));
		String out = run("sql select fnumber, fgrade, fremark, famount from t_bd_customer where fnumber like 'K%' order by fnumber");
		// K1's remark is mark('acme') + '@' + 'east' = '<acme>@east'. K3 must not reach the
		// target.
		assertTrue(out, out.contains("fnumber=K1, fgrade=gold, fremark=<acme>@east, famount=120.5") && out.contains("fnumber=K2, fgrade=silver")
				&& !out.contains("K3"));
		out = run("sql select fstate, fsource_id, cast(fmessage_tag as varchar) fmessage_tag from t_isc_data_copy_exec_log where fdata_copy_execution = " + execution.getPkValue()
				+ " order by fsource_id");
		assertTrue(out, out.contains("fstate=S, fsource_id=K1") && out.contains("fstate=F, fsource_id=K3, fmessage_tag=值转换规则“等级”中找不到源值“X”"));

		// With X mapped to bronze, passing the previous execution retries it rather than starting
		// a new one. Successes rise from 2 to 3, the state becomes S and execute_count reaches 2.
		MetaFixture.h2("insert into t_isc_mapping_data (fid, fmapping_rule, fsrc_value, ftar_value) values (" + (RULE + 3) + ", " + RULE + ", 'X', 'bronze')");
		execution = execute(trigger, execution);
		assertEquals("S 3 3 2", execution.get("state") + " " + execution.get("total_count") + " " + execution.get("success_count") + " "
				+ execution.get("execute_count"));
		out = run("sql select fnumber, fgrade from t_bd_customer where fnumber = 'K3'");
		assertTrue(out, out.contains("fgrade=bronze"));
	}

	@Test
	public void aSelfEntityIsReadWithTheFilterAndItsParamsAndATableIsWrittenByItsKeys() {
		// K8 is named 'skip' for the reader script, and K9 has grade tin, which the gold filter
		// excludes.
		MetaFixture.h2("insert into t_bd_customer (fid, fnumber, fname, fgrade, famount) values (8611901, 'K7', 'seven', 'gold', 7), "
				+ "(8611902, 'K8', 'skip', 'gold', 8), (8611903, 'K9', 'nine', 'tin', 9)");
		// The "=#{...}" source is an expression, e.g. name 'seven' and grade 'gold' give the tag
		// 'seven/gold'.
		DynamicObject scheme = scheme(SCHEME + 1, TAR, OUT, null, "number>code*", "name>cname", "amount>amount", "=#{name + '/' + grade}>tag");
		// Setting #_IGNORE_TAG makes the row count as ignored instead of copied.
		scheme.set("reader_script", "if (src.name == 'skip') {\n  #_IGNORE_TAG = true;\n}");
		DynamicObject filter = scheme.getDynamicObjectCollection("filter_entries").addNew();
		filter.set("filter_column", "grade");
		filter.set("filter_compare", "=");
		// The compared value comes from the trigger parameter lv. With lv=gold and amount > 0, K7
		// and K8 are read: K7 is copied and K8 ignored, giving total 2, success 1, ignored 1.
		filter.set("filter_value_var", "lv");
		filter.set("filter_left_bracket", "(");
		filter.set("filter_right_bracket", ")");
		filter = scheme.getDynamicObjectCollection("filter_entries").addNew();
		filter.set("filter_column", "amount");
		filter.set("filter_compare", ">");
		filter.set("filter_value_fixed", "0");
		long trigger = trigger(scheme, "lv=gold");
		DynamicObject execution = execute(trigger, null);
		assertEquals("S 2 1 1", execution.get("state") + " " + execution.get("total_count") + " " + execution.get("success_count") + " "
				+ execution.get("ignored_count"));
		// a param * drops its condition: all rows, the one copied before updated
		MetaFixture.h2("update t_bd_customer set famount = 70 where fid = 8611901", "update t_isc_data_copy_trigger_p set fparams_value = '*' where fid = "
				+ trigger);
		execution = execute(trigger, null);
		assertEquals("S 3 2", execution.get("state") + " " + execution.get("total_count") + " " + execution.get("success_count"));
		String out = run("sql select ftarget_id from t_isc_data_copy_exec_log where fdata_copy_execution = " + execution.getPkValue() + " order by fsource_id");
		assertTrue(out, out.contains("ftarget_id=UPDATE:K7") && out.contains("ftarget_id=INSERT:K9"));
		// The numeric(12,2) column renders amounts with two decimals.
		assertEquals("[K7 seven 70.00 seven/gold, K9 nine 9.00 nine/tin]", DataCopyFixture.pgRows("select code, cname, amount, tag from t8611_out order by code"));
		// The target table's schema lists its four columns in order, tag included.
		out = run("sql select group_concat(fprop_name order by fseq) props from t_isc_metadata_schema_e where fid = " + OUT);
		assertTrue(out, out.contains("props=code,cname,amount,tag\n"));
	}

	@Test
	public void aRelationMappingCarriesTheRelatedRowOfAReferenceTableAndTheRowsOfAnEntryTable() {
		DynamicObject scheme = scheme(SCHEME + 5, SRC, TAR, null, "code>number*", "rg.manager>remark", "ords.qty>amount");
		// Index 2 is the ords.qty mapping, so each customer's order quantities are summed.
		scheme.getDynamicObjectCollection("mapping_entries").get(2).set("aggr_fn", "sum");
		// Each row holds relation type, master field, related table field and alias. The ref_table
		// joins region to rcode for the manager, and the entry_table joins code to cust for the
		// orders.
		String[][] relations = { { "ref_table", "region", "rcode", "rg" }, { "entry_table", "code", "cust", "ords" } };
		for (int i = 0; i < 2; i++) {
			DynamicObject rel = scheme.getDynamicObjectCollection("relation_mapping").addNew();
			rel.set("relation_type", relations[i][0]);
			rel.set("master_table", SRC);
			rel.set("master_ref_field", relations[i][1]);
			rel.set("data_table", BASE + 25 + i);
			rel.set("master_field", relations[i][2]);
			rel.set("relation_alias", relations[i][3]);
		}
		DynamicObject execution = execute(trigger(scheme), null);
		assertEquals("S 3", execution.get("state") + " " + execution.get("success_count"));
		String out = run("sql select fnumber, fremark, famount from t_bd_customer where fnumber like 'K%' order by fnumber");
		// K1 sums orders 2 + 3 = 5 and K2 has 4. K3, with no orders, is matched only on the prefix
		// famount=0E.
		assertTrue(out, out.contains("fnumber=K1, fremark=Ann, famount=5.0") && out.contains("fnumber=K2, fremark=Bob, famount=4.0")
				&& out.contains("fnumber=K3, fremark=Ann, famount=0E"));
	}

	@Test
	public void anEmptyNotInListOfATableKeepsTheOtherFilters() {
		DynamicObject scheme = scheme(SCHEME + 8, SRC, TAR, null, "code>number*", "cname>name");
		DynamicObject filter = scheme.getDynamicObjectCollection("filter_entries").addNew();
		filter.set("filter_column", "amount");
		// amount > 50 keeps K1 (120.5) and K2 (80) and drops K3 (5). The not-in filter with no
		// value must not remove that condition, so 2 rows succeed.
		filter.set("filter_compare", ">");
		filter.set("filter_value_fixed", "50");
		filter = scheme.getDynamicObjectCollection("filter_entries").addNew();
		filter.set("filter_column", "level");
		filter.set("filter_compare", "not in");
		filter.set("filter_link", "AND");
		DynamicObject execution = execute(trigger(scheme), null);
		assertEquals("S 2", execution.get("state") + " " + execution.get("success_count"));
	}

	@Test
	public void anExecutionWhoseJobARestartCutOffEndsFailedAndIsRetried() throws ReflectiveOperationException {
		long trigger = trigger(scheme(SCHEME + 6, SRC, TAR, null, "code>number*"));
		// The execution is forced into state R with a RUNNING job owned by it and no node, as if a
		// run had been cut off by a restart.
		Object id = DataCopyTask.create(trigger, new HashMap<String, Object>()).getPkValue();
		MetaFixture.h2("update t_isc_data_copy_execution set fstate = 'R' where fid = " + id, "insert into t_isc_job_inst (fid, fname, ftype, fjob_owner, fstate) values ("
				+ (BASE + 71) + ", 'cut', '" + DataCopyTask.class.getName() + "', " + id + ", 'RUNNING')");
		// a job that another node of the cluster runs
		MetaFixture.h2("insert into t_isc_job_inst (fid, fname, ftype, fjob_owner, fstate, fnode) values (" + (BASE + 72) + ", 'elsewhere', '"
				+ DataCopyTask.class.getName() + "', 0, 'RUNNING', 'node-b')");
		// the restart: the engine recovers the jobs that were running
		Method recover = JobEngine.class.getDeclaredMethod("recover");
		recover.setAccessible(true);
		// recover is private and static, so it is called by reflection with a null target to act
		// as the restart.
		recover.invoke(null);
		String out = run("sql select fstate, cast(ferror_tag as varchar) ferror_tag from t_isc_data_copy_execution where fid = " + id);
		assertTrue(out, out.contains("fstate=F, ferror_tag=服务重启，作业运行被中断。"));
		out = run("sql select fstate from t_isc_job_inst where fid = " + (BASE + 72));
		// The other node's job is deleted before the assertion so a failure leaves no stray row.
		// It must still be RUNNING, as recovery only ends this node's jobs.
		MetaFixture.h2("delete from t_isc_job_inst where fid = " + (BASE + 72));
		assertTrue(out, out.contains("fstate=RUNNING"));
		// The redo operation runs from the execution list under a licence, and the retried run is
		// then awaited until it copies all three rows.
		out = licensed("list isc_data_copy_execution dc.DataCopyExecutionListPlugin", "select " + id, "op redo");
		assertTrue(out, out.contains("success: 重试成功：1个。"));
		DynamicObject execution = DataCopyFixture.await(id);
		assertEquals("S 3", execution.get("state") + " " + execution.get("success_count"));
	}

	@Test
	public void fixedFilterValuesOfThePickerAreEvaluatedTheSchemesDateAndTheTriggersEnvironmentVariable() {
		MetaFixture.h2("insert into t_isc_evn_variable (fid, fnumber, fname, fvalue) values (" + (BASE + 81) + ", 'G8611', '等级', 'gold')",
				"insert into t_bd_customer (fid, fnumber, fname, fgrade, fcreatetime) values (8611904, 'K4', 'new gold', 'gold', dateadd('DAY', -1, now())), "
						+ "(8611905, 'K5', 'old gold', 'gold', dateadd('DAY', -9, now())), (8611906, 'K6', 'new tin', 'tin', now())");
		try {
			DynamicObject scheme = scheme(SCHEME + 7, TAR, OUT, null, "number>code*", "name>cname");
			DynamicObject filter = scheme.getDynamicObjectCollection("filter_entries").addNew();
			filter.set("filter_column", "createtime");
			filter.set("filter_compare", ">=");
			filter.set("filter_value_fixed", "<%TODAY-3天%>");
			long trigger = trigger(scheme);
			// The grade filter is added to the trigger's own filter entries, with the environment
			// variable G8611 as its value.
			MetaFixture.h2("insert into t_isc_data_copy_trigger_f (fentryid, fid, fseq, ffilter_column, ffilter_compare, ffilter_value_fixed) values ("
					+ (BASE + 82) + ", " + trigger + ", 1, 'grade', '=', '<%ISC_ENV.G8611%>')");
			DynamicObject execution = execute(trigger, null);
			assertEquals("S 1", execution.get("state") + " " + execution.get("success_count"));
			assertEquals("[K4 new gold]", DataCopyFixture.pgRows("select code, cname from t8611_out order by code"));
		} finally {
			// The environment variable and the trigger filter row are removed here because clean
			// does not cover them.
			MetaFixture.h2("delete from t_isc_evn_variable where fid = " + (BASE + 81), "delete from t_isc_data_copy_trigger_f where fentryid = " + (BASE + 82));
		}
	}

	@Test
	public void anExecutionWhoseSourceCannotBeReadFailsWithItsError() {
		// The table t8611_gone is never created, so reading the source fails. The error must name
		// the table, and the execution's job must end FAILED.
		MetaFixture.meta(SRC + 3, PG, "t8611_gone", "t8611_gone", "TABLE", "code:STRING");
		DynamicObject execution = execute(trigger(scheme(SCHEME + 2, SRC + 3, TAR, null, "code>number*")), null);
		assertEquals("F", execution.get("state"));
		assertTrue(execution.getString("error_tag"), execution.getString("error_tag").contains("t8611_gone"));
		String out = run("sql select fstate from t_isc_job_inst where fjob_owner = " + execution.getPkValue());
		assertTrue(out, out.contains("fstate=FAILED"));
	}

	@Test
	public void aRunOnLinksWithoutALicenceFailsWithTheLicenceMessageAndCopiesNothing() {
		DynamicObject execution = DataCopyTask.create(trigger(scheme(SCHEME + 4, SRC, TAR, null, "code>number*", "cname>name")), new HashMap<String, Object>());
		// Unlike the other runs, this one starts outside licensed(...), so the licence check on
		// the PG link fails before any row is copied.
		DataCopyTask.start(execution, true);
		execution = DataCopyFixture.await(execution.getPkValue());
		assertEquals("F 0", execution.get("state") + " " + execution.get("success_count"));
		assertTrue(execution.getString("error_tag"), execution.getString("error_tag").contains("检查到连接“PG(pg8611000)”没有集成管理模块的许可或者许可已失效"));
		// The regular expression keeps only the number after "n=" in the query output.
		assertEquals("0", run("sql select count(*) n from t_bd_customer where fnumber like 'K%'").replaceAll("(?s).*n=(\\d+).*", "$1"));
	}

	@Test
	public void aDebugRunStopsInItsScriptAndARunForTypedKeysInsertsOnlyAndAggregatesEntryValues() {
		// source: integration objects (self entity isc_metadata_schema), their properties joined and counted
		MetaFixture.meta(BASE + 24, SELF, "isc_metadata_schema", "isc_metadata_schema", "ENTITY");
		MetaSchemaUtil.syncMetaSchema(BASE + 24);
		// A target row keyed t8611_out already exists, so an insert-only run must leave it
		// untouched.
		MetaFixture.pg("insert into t8611_out (code, cname) values ('t8611_out', 'kept')");
		DynamicObject scheme = scheme(SCHEME + 3, BASE + 24, OUT, null, "number>code*", "name>cname", "prop_entryentity.prop_name>tag",
				"prop_entryentity.prop_name>amount");
		// join(,) joins the property names with commas and count counts them. t8611_cust has five
		// columns, giving tag "code,cname,level,amount,region" and amount 5.00.
		scheme.getDynamicObjectCollection("mapping_entries").get(2).set("aggr_fn", "join(,)");
		scheme.getDynamicObjectCollection("mapping_entries").get(3).set("aggr_fn", "count");
		// With only _INSERT allowed, the existing t8611_out row is ignored rather than updated,
		// giving total 2, success 1, ignored 1.
		scheme.getDynamicObjectCollection("target_actions").addNew().set("tar_action_number", "_INSERT");
		long trigger = trigger(scheme);
		Map<String, Object> params = new HashMap<>();
		// The two items keep objects numbered t8611_cust or t8611_out and starting with t8611. The
		// first item has no link.
		params.put("$filter_items", Arrays.asList(item("in", "[t8611_cust, t8611_out]", null), item("STARTS_WITH", "t8611", "AND")));
		// The debug flag is set only around create so that the new execution is marked for
		// debugging, and it is cleared even if create fails.
		DataCopyDebugger.setDebug(true);
		DynamicObject execution;
		try {
			execution = DataCopyTask.create(trigger, params);
		} finally {
			DataCopyDebugger.unsetDebug();
		}
		assertTrue(DataCopyDebugger.isDebug(execution.getString("number")));
		// the debugger is open: the script of each row stops at its first statement until resumed
		scheme.set("target_script", "\nvar x = 1;");
		SaveServiceHelper.save(new DynamicObject[] { scheme });
		ScriptDebugCache.enableDebug();
		try {
			final DynamicObject debugged = execution;
			licensed(() -> {
				DataCopyTask.start(debugged);
				return null;
			});
			int resumed = 0;
			// Polls every 50 ms, up to 200 times (about 10 seconds), resuming each stop. Two rows
			// reach the script, so two stops are expected.
			for (int i = 0; resumed < 2 && i < 200; i++) {
				D.sleep(50);
				for (Map<String, Object> b : ScriptDebugCache.getBreakpoints(0)) {
					assertEquals(2, b.get("line"));
					ScriptDebugSignal.resume((String) b.get("id"));
					resumed++;
				}
			}
			assertEquals(2, resumed);
			execution = DataCopyFixture.await(execution.getPkValue());
		} finally {
			// Disabled in finally so later tests do not stop at breakpoints.
			ScriptDebugCache.disableDebug();
		}
		assertEquals("S 2 1 1", execution.get("state") + " " + execution.get("total_count") + " " + execution.get("success_count") + " "
				+ execution.get("ignored_count"));
		// The copied object carries the joined and counted properties, while the pre-existing row
		// keeps its 'kept' name and null values.
		assertEquals("[t8611_cust t8611_cust 5.00 code,cname,level,amount,region, t8611_out kept null null]",
				DataCopyFixture.pgRows("select code, cname, amount, tag from t8611_out order by code"));
	}

	/**
	 * Builds one filter on the number column from a compare operator, a value and a link to the
	 * previous item.
	 */
	private static Map<String, Object> item(String compare, String value, String link) {
		Map<String, Object> item = new HashMap<>();
		item.put("filter_column", "number");
		item.put("filter_compare", compare);
		item.put("filter_value", value);
		item.put("filter_link", link);
		return item;
	}
}
