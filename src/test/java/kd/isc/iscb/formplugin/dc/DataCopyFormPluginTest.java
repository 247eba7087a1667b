/*
 * Drives the data-copy scheme editor through HostTestCase's command scripts and checks the printed
 * output, the form model and the rows saved to the scheme tables. Class setup registers the
 * sources, two tables made through MetaFixture.pg, three metadata schemas and one value conversion
 * rule, all under ids offset from BASE, and class teardown removes them. Each script after the
 * first continues on the form the previous run left open, so a test's commands are
 * order-dependent. After each test every scheme numbered t8612_cust-… is deleted, so one test's
 * save cannot trip another's duplicate checks.
 */
package kd.isc.iscb.formplugin.dc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.isc.iscb.formplugin.HostTestCase;
import kd.isc.iscb.formplugin.dc.meta.MetaFixture;
import kd.isc.iscb.platform.core.meta.MetaSchemaUtil;

/** The scheme editor and its validator: objects, mappings, keys, filters, pickers, the index and table DDL, save, triggers. */
public class DataCopyFormPluginTest extends HostTestCase {
	/**
	 * SELF and PG are the data sources passed to MetaFixture.meta; SRC and OUT are tables on PG,
	 * TAR is the bd_customer entity on SELF, and RULE is the conversion rule row.
	 */
	private static final long BASE = 8612000, SELF = BASE + 11, PG = BASE + 12, SRC = BASE + 21, TAR = BASE + 22, OUT = BASE + 23, RULE = BASE + 31;
	private static final String OPEN = "open isc_data_copy dc.DataCopyFormPlugin";

	@BeforeClass
	public static void sources() {
		MetaFixture.sources(BASE);
		// amount is declared not null so that the generate_table check can find a not-null column
		// that receives default 0.
		MetaFixture.pg("drop table if exists t8612_cust, t8612_out", "create table t8612_cust (code varchar(20) primary key, cname varchar(80), level varchar(4), amount numeric(12,2) not null)",
				"create table t8612_out (code varchar(20) primary key, cname varchar(80) not null)");
		MetaFixture.meta(SRC, PG, "t8612_cust", "t8612_cust", "TABLE");
		MetaFixture.meta(TAR, SELF, "bd_customer", "bd_customer", "ENTITY");
		MetaFixture.meta(OUT, PG, "t8612_out", "t8612_out", "TABLE");
		// Each schema is synced only after all three are registered, so the mapping rows set by
		// fill can name their columns.
		for (long meta : new long[] { SRC, TAR, OUT }) {
			MetaSchemaUtil.syncMetaSchema(meta);
		}
		// The rule goes from PG to SELF, the same direction as a scheme from SRC to TAR, so that
		// row 1 of such a scheme can carry it.
		MetaFixture.h2("insert into t_isc_value_conver_rule (fid, fnumber, fname, frule_type, fsource_data_source, ftarget_data_source) values (" + RULE
				+ ", 'r8612', '等级', 'mapping', " + PG + ", " + SELF + ")");
	}

	@AfterClass
	public static void drop() {
		MetaFixture.drop(BASE);
		MetaFixture.pg("drop table t8612_cust", "drop table t8612_out");
		MetaFixture.h2("delete from t_isc_value_conver_rule where fid = " + RULE);
	}

	@After
	public void clean() {
		// The editor derives the number from the two table names, for example
		// t8612_cust-bd_customer, so this pattern covers every target used here.
		DataCopyFixture.drop("fnumber like 't8612_cust-%'");
	}

	/**
	 * Rows 0 and 1 map code and level; against TAR they go to number and grade, against any other
	 * target to code and cname. The extra commands in more follow these, and the whole script runs
	 * in one call that returns its output.
	 */
	private String fill(long target, String... more) {
		String[] commands = { OPEN, "set source_schema " + SRC, "set target_schema " + target, "op newentry mapping_entries", "set mapping_src_column code 0",
				"set mapping_tar_column " + (target == TAR ? "number" : "code") + " 0", "op newentry mapping_entries", "set mapping_src_column level 1",
				"set mapping_tar_column " + (target == TAR ? "grade" : "cname") + " 1" };
		String[] all = new String[commands.length + more.length];
		System.arraycopy(commands, 0, all, 0, commands.length);
		System.arraycopy(more, 0, all, commands.length, more.length);
		return run(all);
	}

	@Test
	public void aSchemeTakesItsSystemsFromItsObjectsAndIsSavedOnlyWithAKeyOfTheTarget() {
		// This first save has no candidate key, yet name, number and both data source ids are
		// already filled in from SRC and TAR.
		String out = fill(TAR, "set value_conver_rule " + RULE + " 1", "op save");
		assertTrue(out, out.contains("tip: 主表缺少候选键！"));
		assertEquals("订单库8612000-t8612_cust t8612_cust-bd_customer " + PG + " " + SELF,
				value("name") + " " + value("number") + " " + value("data_source_id") + " " + value("data_target_id"));
		// Marking row 0 as key on the still-open form lets the second save pass; the query returns
		// the mapping rows in fseq order.
		out = run("set candidate_key true 0", "op save", "sql select m.fmapping_src_column, m.fmapping_tar_column, m.fcandidate_key, m.fvalue_conver_rule"
				+ " from t_iscb_data_copy d join t_iscb_data_copy_mapping m on m.fid = d.fid where d.fnumber = 't8612_cust-bd_customer' order by m.fseq");
		assertTrue(out, out.contains("success: save succeeded") && out.contains("message: 检查到许可失效，请及时续期或者购买许可。"));
		// A conversion rule of 0 on row 0 stands for no rule, while row 1 keeps the RULE id set by
		// fill.
		assertTrue(out, out.contains("fmapping_src_column=code, fmapping_tar_column=number, fcandidate_key=1, fvalue_conver_rule=0\n"
				+ "  fmapping_src_column=level, fmapping_tar_column=grade, fcandidate_key=0, fvalue_conver_rule=" + RULE));
	}

	@Test
	public void aRefusedMasterTableIsClearedWithItsId() {
		// OUT is a table on PG, so TAR as master table (on SELF) is refused and cleared; SRC, also
		// on PG, is then accepted and saved.
		String out = fill(TAR, "set candidate_key true 0", "op newentry relation_mapping", "set relation_type entry_table 0", "set data_table " + OUT + " 0",
				"set master_table " + TAR + " 0", "set relation_alias o 0", "op save", "set master_table " + SRC + " 0", "op save",
				"sql select r.fmaster_table from t_iscb_data_copy_relation r join t_iscb_data_copy d on d.fid = r.fid where d.fnumber = 't8612_cust-bd_customer'");
		assertTrue(out, out.contains("message: 主数据表数据源与引用数据表数据源不同，请重新选择。") && out.contains("tip: 主数据表为空")
				&& out.contains("fmaster_table=" + SRC));
	}

	@Test
	public void aSaveIsRefusedWithTheMessageOfWhatIsWrong() {
		// Row 2 maps cname onto number again, which row 0 already fills; the message counts rows
		// from 1, so rows 0 and 2 appear as 1 and 3.
		String out = fill(TAR, "set candidate_key true 0", "op newentry mapping_entries", "set mapping_src_column cname 2", "set mapping_tar_column number 2",
				"op save");
		assertTrue(out, out.contains("保存失败，以下目标主表的字段都重复配置了，请检查：") && out.contains("第1、3行重复配置了字段：number"));
		out = run("set mapping_tar_column name 2", "op newentry filter_entries", "set filter_column level 0", "op save");
		assertTrue(out, out.contains("tip: 过滤条件第1行没有填写固定值或参数字段。"));
		// Each refused save leaves nothing behind, which the count n=0 confirms after the
		// duplicate parameter name lv.
		out = run("set filter_value_fixed A 0", "op newentry param_entries", "set params_name lv 0", "op newentry param_entries", "set params_name lv 1",
				"op save", "sql select count(*) n from t_iscb_data_copy where fnumber = 't8612_cust-bd_customer'");
		assertTrue(out, out.contains("tip: 第1行与第2行的“lv”重复，请修改！") && out.contains("n=0"));
		// a target entity of this platform (a link of the type self) that does not exist
		MetaFixture.h2("insert into t_iscb_connection_type (fid, fnumber, fname) values (" + (BASE + 71) + ", 'self', 'Self')",
				"insert into t_isc_database_link (fid, fnumber, fdatabase_type, fdum_link) values (" + (BASE + 72) + ", 'self8612', 'self', " + (BASE + 71) + ")",
				"insert into t_isc_data_source (fid, fnumber, fname, fdblink) values (" + (BASE + 73) + ", 'self_ds8612', 'Self8612', " + (BASE + 72) + ")");
		// The entity named by this schema does not exist on the self-type link, so the save is
		// refused with a tip about missing entity metadata.
		try {
			MetaFixture.meta(BASE + 74, BASE + 73, "bd_nosuch8612", "没有的实体", "ENTITY", "code:STRING", "cname:STRING");
			out = fill(BASE + 74, "set candidate_key true 0", "op save", "sql select count(*) n from t_iscb_data_copy where ftarget_schema = " + (BASE + 74));
			assertTrue(out, out.contains("tip: 集成对象没有的实体找不到实体元数据") && out.contains("n=0"));
		} finally {
			// Rows are deleted children first, schema entries before schema and data source before
			// link, and in finally so a failed assert still cleans up.
			MetaFixture.h2("delete from t_isc_metadata_schema_e where fid = " + (BASE + 74), "delete from t_isc_metadata_schema where fid = " + (BASE + 74),
					"delete from t_isc_data_source where fid = " + (BASE + 73), "delete from t_isc_database_link where fid = " + (BASE + 72),
					"delete from t_iscb_connection_type where fid = " + (BASE + 71));
		}
	}

	@Test
	public void checkSchemaShowsTheIndexThatTheTargetKeyLacksAndGenerateTableTheSourceTable() {
		// Row 1 makes cname a candidate key of t8612_out, which has only code indexed, so the
		// check offers a unique index on cname.
		String out = fill(OUT, "set candidate_key true 1", "op check_schema");
		assertTrue(out, out.contains("form shown: isc_text_content_dialog") && out.contains("其目标候选键字段：cname在目标系统数据库中没有建立索引")
				&& out.contains("create unique index IDX_T8612_OUT_") && out.contains(" on t8612_out(\"cname\");"));
		// The generated DDL is for the source table: code and amount keep not null, amount gains
		// default 0, and code stays the primary key.
		out = run("op generate_table");
		assertTrue(out, out.contains("\"创建表t8612_cust\"") && out.contains("create table t8612_cust(\n    \"code\" STRING not null ,\n")
				&& out.contains("\"amount\" DECIMAL not null  default 0,\n    primary key(code)\n    );"));
	}

	@Test
	public void thePickersAndTheScriptEditorWriteTheirValuesIntoTheScheme() {
		// Each picker is opened by a double-click or button and answers through close with a JSON
		// result addressed by $row or field; selecting tree row 2 fills row 1's source column with
		// level.
		String out = fill(TAR, "double mapping_entries 1 mapping_src_column", "open isc_meta_property_tree dc.tree.MetaPropertyTreePlugin",
				"select entryentity 2", "click btn_ok", "double mapping_entries 1 aggr_fn", "open isc_aggr_fn_selecor", "close {\"$row\": 1, \"aggr_fn\": \"join(,)\"}",
				"click edit_mapping_script", "open isc_script_editor", "close {\"field\": \"mapping_script\", \"remark\": \"tar.remark = src.cname;\"}",
				"op newentry filter_entries", "set filter_column level 0", "double filter_entries 0 filter_value_fixed", "open fixed_value_selector",
				"close {\"$row\": 0, \"expression\": \"#{TODAY}\"}", "op newentry param_entries", "set params_name lv 0");
		assertTrue(out, out.contains("form shown: isc_meta_property_tree Modal ADDNEW {relation_mapping=[], id=" + SRC + ", $row=1, $type=src}"));
		assertEquals("level level - STRING join(,)", value("mapping_src_column", 1) + " " + value("src_desc", 1) + " " + value("aggr_fn", 1));
		assertEquals("tar.remark = src.cname; #{TODAY}", value("mapping_script") + " " + value("filter_value_fixed", 0));
		// The parameter names entered in param_entries become the items of the filter's variable
		// combo.
		assertEquals("[lv=lv]", String.valueOf(state("filter_value_var", "items")));
	}

	@Test
	public void enabledTriggersAreDisabledBeforeTheSchemeIsModified() {
		String out = fill(TAR, "set candidate_key true 0", "op save", "op create_trigger");
		// The id exists only after the save, and both the trigger form and the trigger list are
		// keyed by it.
		Object id = view().getModel().getValue("id");
		assertTrue(out, out.contains("form shown: isc_data_copy_trigger MainNewTabPage EDIT {data_copy_id=" + id + "} \"新建启动方案\""));
		// The trigger is inserted already enabled so that modify has something to disable.
		MetaFixture.h2("insert into t_isc_data_copy_trigger (fid, fnumber, fname, ftrigger_type, fenable, fdata_copy) values (" + (BASE + 501)
				+ ", 't8612', 't8612', 'manual', '1', " + id + ")");
		// Answering yes to the confirmation disables the trigger before the editor is unlocked;
		// the list opened afterwards is filtered by this scheme.
		out = run("op modify", "confirm disable_trigger yes", "sql select fenable from t_isc_data_copy_trigger where fid = " + (BASE + 501), "op show_triggerlist");
		assertTrue(out, out.contains("confirm disable_trigger: 禁用启动方案才能修改集成方案，是否禁用？") && out.contains("关联的启动方案已全部禁用成功。")
				&& out.contains("fenable=0") && out.contains("form shown: list isc_data_copy_trigger (bos_list) MainNewTabPage ADDNEW {} filter [data_copy = " + id + "]"));
		// Disabling and then enabling the scheme leaves its own fenable at 1.
		out = run("op disable", "op enable", "sql select fenable from t_iscb_data_copy where fid = " + id);
		assertTrue(out, out.contains("fenable=1"));
	}

	/**
	 * Reads an entry-row value from the model of the form open at the moment.
	 */
	private Object value(String field, int row) {
		return view().getModel().getValue(field, row);
	}
}
