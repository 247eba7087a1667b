/*
 * Drives the integration object list through its operations on two data sources at base 8451000
 * and a PostgreSQL table t8451_item. The operations covered are syncing a data source as a job,
 * syncing selected objects with history, the 100-row limit, export and import, related objects,
 * topology and logs, and the attachment cache reset. Objects are saved with MetaFixture.meta, and
 * listed reads the list as number:type strings. The sources and the table are made once before the
 * class and removed after it.
 */
package kd.isc.iscb.formplugin.dc.meta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.list.ListView;
import kd.isc.iscb.formplugin.HostTestCase;
import kd.isc.iscb.platform.core.meta.MetaSchemaUtil;
import kd.isc.iscb.util.connector.server.MetaType;

public class MetadataSchemaListPluginTest extends HostTestCase {
	private static final String LIST = "list isc_metadata_schema dc.meta.MetadataSchemaListPlugin";
	/**
	 * These are the data source ids that MetaFixture.sources gives for base 8451000.
	 */
	private static final long SELF = 8451011, PG = 8451012;

	@BeforeClass
	public static void sources() {
		MetaFixture.sources(8451000);
		MetaFixture.pg("create table t8451_item (id bigint primary key, code varchar(20) not null, qty int)");
	}

	@AfterClass
	public static void drop() {
		MetaFixture.drop(8451000);
		MetaFixture.pg("drop table t8451_item");
	}

	private List<String> listed() {
		List<String> rows = new ArrayList<>();
		for (DynamicObject row : ((ListView) view()).getList().getRows()) {
			rows.add(row.getString("number") + ":" + row.getString("type"));
		}
		return rows;
	}

	@Test
	public void syncOfADataSourceRunsAsAJobAndTheListShowsItsObjectsAfter() throws InterruptedException {
		assertTrue(run(LIST, "op syncmetalist").contains("message: 请选择一个数据源！"));
		// an object already listed, edited by the user, is left as it is
		long edited = MetaSchemaUtil.getHashId(MetaType.ENTITY, SELF, "isc_data_source");
		MetaFixture.meta(edited, SELF, "isc_data_source", "已编辑", "ENTITY", "number:STRING");
		String out = run("node treeview " + SELF, "op syncmetalist", "confirm syncmetalist yes");
		// The job id is read from the shown executor form.
		Matcher job = Pattern.compile("isc_job_executor Modal ADDNEW \\{jobId=(\\d+)\\}").matcher(out);
		assertTrue(out, job.find());
		// Polls the job state every 100 ms for at most 100 rounds, about 10 seconds, and stops as
		// soon as the output mentions COMPLETED.
		for (int i = 0; i < 100 && !out.contains("COMPLETED"); i++) {
			Thread.sleep(100);
			out = run("sql select fstate from t_isc_job_inst where fid = " + job.group(1));
		}
		// Opening and closing the executor returns to the list, which then shows the synced
		// objects.
		run("open isc_job_executor", "close");
		assertTrue(listed().toString(), listed().contains("isc_data_source:ENTITY") && listed().contains("isc_metadata_schema.prop_entryentity:STRUCT"));
		assertTrue(run("sql select count(*) n from t_isc_operation_log where fschemaid = " + SELF).contains("n=1"));
		out = run("sql select m.fname, count(*) n from t_isc_metadata_schema m join t_isc_metadata_schema_e e on e.fid = m.fid where m.fid = " + edited
				+ " group by m.fname");
		// The edited object keeps both its name and its single property.
		assertTrue(out, out.contains("fname=已编辑, n=1"));
		// a sync of the data source still running is shown again
		run("sql insert into t_isc_job_inst (fid, fname, fjob_owner, fstate) values (8451901, 'sync', " + SELF + ", 'RUNNING')");
		assertTrue(run("op syncmetalist").contains("form shown: isc_job_executor Modal ADDNEW {jobId=8451901}"));
	}

	@Test
	public void syncOfSelectedObjectsOverwritesThemKeepsAHistoryAndRefusesKindsTheConnectorCannotRead() {
		// The table object starts with a stale property named old; the struct object has no
		// properties and cannot be synced.
		MetaFixture.meta(8451101, PG, "t8451_item", "item", "TABLE", "old:STRING");
		MetaFixture.meta(8451102, SELF, "isc_data_source.x", "x", "STRUCT");
		String out = run(LIST, "select 8451101,8451102", "op syncmetaschema", "confirm syncmetaschema yes",
				"sql select fprop_name, fdata_type, frequired from t_isc_metadata_schema_e where fid = 8451101 order by fseq",
				"sql select fversion from t_isc_res_history where fresid = 8451101");
		assertTrue(out, out.contains("tip: 集成对象不支持同步，类型：[结构], 编码：[isc_data_source.x];"));
		// The properties are replaced from the live table: bigint id and int qty are read as
		// INTEGER, and not null or primary key makes a property required. The first sync writes
		// history version 1 and the second writes version 2.
		assertTrue(out, out.contains("fprop_name=id, fdata_type=INTEGER, frequired=1\n  fprop_name=code, fdata_type=STRING, frequired=1\n"
				+ "  fprop_name=qty, fdata_type=INTEGER, frequired=0\n") && out.endsWith("fversion=1\n"));
		out = run("select 8451101", "op syncmetaschema", "confirm syncmetaschema yes", "sql select max(fversion) v from t_isc_res_history where fresid = 8451101");
		assertTrue(out, out.contains("success: 同步成功！") && out.contains("v=2"));
	}

	@Test
	public void atMostAHundredRowsAreSyncedOrExportedAtOnce() {
		// Inserts 101 objects, ids 8451201 to 8451301, through H2's system_range.
		run("sql insert into t_isc_metadata_schema (fid, fnumber, ftype, fgroup) select 8451200 + x, 'many' || x, 'TABLE', " + PG
				+ " from system_range(1, 101)");
		StringBuilder all = new StringBuilder("select 8451201");
		for (int i = 2; i <= 101; i++) {
			all.append(",").append(8451200 + i);
		}
		// Selecting 101 rows exceeds the limit of 100, so both operations refuse with a tip, and
		// no confirmation or download follows.
		String out = run(LIST, "node treeview " + PG, all.toString(), "op syncmetaschema", "op exportschema");
		assertTrue(out, out.contains("tip: 请不要选择超过100条，大批量同步建议选择同步元数据列表!") && out.contains("tip: 单次最多导出100行!"));
		assertFalse(out, out.contains("confirm") || out.contains("url:"));
		run("sql delete from t_isc_metadata_schema where fid between 8451201 and 8451301");
	}

	@Test
	public void anObjectExportsAsResourcesAndAsADocumentWithItsEntries() throws Exception {
		// The order table has a reference and an entries property whose structure is the lines
		// object.
		MetaFixture.meta(8451111, SELF, "t8451_order", "订单", "TABLE", "id:INTEGER", "customer:REF:t8451_customer", "lines:ENTRIES:t8451_order.lines");
		MetaFixture.meta(8451112, SELF, "t8451_order.lines", "lines", "STRUCT", "qty:DECIMAL");
		String out = run(LIST, "select 8451111", "op exportschema", "op exportword");
		assertTrue(out, out.contains("&name=isc_metadata_schema_"));
		Matcher doc = Pattern.compile("download.do\\?id=([^&]+)&name=(t8451_order_\\d+\\.xml)").matcher(out);
		assertTrue(out, doc.find());
		// The document is read from the temp folder of the download, named by the id in the link.
		String xml = new String(Files.readAllBytes(Paths.get("target/tempfiles", doc.group(1), doc.group(2))), "UTF-8");
		assertTrue(xml, xml.contains("<schema number=\"t8451_order\" name=\"订单\" full_name=\"t8451_order\" type=\"数据表\" data_source=\"本系统8451000(self_ds8451000)\">"));
		// The entries property nests the properties of its structure inside its own element.
		assertTrue(xml, xml.contains("  <property name=\"customer\" label=\"customer\" data_type=\"引用\" data_schema=\"t8451_customer\" is_primary_key=\"false\" required=\"false\"/>\n"
				+ "  <property name=\"lines\" label=\"lines\" data_type=\"分录\" data_schema=\"t8451_order.lines\" is_primary_key=\"false\" required=\"false\">\n"
				+ "    <property name=\"qty\" label=\"qty\" data_type=\"小数\" is_primary_key=\"false\" required=\"false\"/>\n  </property>"));
		out = run("op importschema", "op exportzip");
		assertTrue(out, out.contains("form shown: isc_dts_imp Modal ADDNEW {entity=isc_metadata_schema}")
				&& out.contains("form shown: isc_export_progress Modal ADDNEW {data=8451111, entity=isc_metadata_schema} \"导出zip包\""));
	}

	@Test
	public void relatedObjectsTopologySyncLogAndTheObjectAreShown() {
		MetaFixture.meta(8451121, PG, "t8451_customer", "客户", "TABLE", "id:INTEGER");
		MetaFixture.meta(8451122, PG, "t8451_sale", "销售", "TABLE", "buyer:REF:t8451_customer");
		String out = run(LIST, "node treeview " + PG, "select 8451121", "op relation_query", "op topology", "op open_log");
		// Related objects are those of the same data source that have a property referring to the
		// selected object.
		assertTrue(out, out.contains("form shown: list isc_metadata_schema (isc_related_metadata) MainNewTabPage ADDNEW {} \"关联集成对象\" filter [(group = "
				+ PG + ") AND (prop_entryentity.data_schema = t8451_customer)]"));
		assertTrue(out, out.contains("form shown: isc_topology_view MainNewTabPage ADDNEW {type=isc_metadata_schema, id=8451121} \"拓扑图 - 客户(t8451_customer)\""));
		// With no sync job for the data source yet there is no log to show, but once a completed
		// job exists it is opened.
		assertTrue(out, out.contains("tip: 暂无同步日志。"));
		run("sql insert into t_isc_job_inst (fid, fname, fjob_owner, fstate) values (8451902, 'sync', " + PG + ", 'COMPLETED')");
		assertTrue(run("op open_log").contains("form shown: isc_job_inst pk=8451902 MainNewTabPage VIEW"));
		// The root tree node selects no data source.
		assertTrue(run("node treeview root", "op open_log").contains("tip: 请选择一个数据源。"));
		assertTrue(run("select 8451121,8451122", "op relation_query").contains("tip: 只能选择一行！"));
		// The link addresses the row by its position in the current list.
		int row = listed().indexOf("t8451_sale:TABLE");
		assertTrue(run("link number " + row).contains("form shown: isc_metadata_schema pk=8451122 MainNewTabPage VIEW"));
		run("list isc_metadata_schema");
		assertEquals("[t8451_sale:TABLE]", listed().toString());
	}

	@Test
	public void theAttachmentTagCacheIsResetWithALogAndNotOfferedInProduction() {
		// The reset writes an operation log row, which is deleted afterwards.
		String out = run(LIST, "op reset_attachmenttag_cache", "confirm reset_attachmenttag_cache yes",
				"sql select fnumber, ftype, fcreator from t_isc_operation_log where foperation_code = 'reset_attachmenttag_cache'");
		assertTrue(out, out.contains("success: 重置当前账套附件面板/附件字段元数据标识缓存成功。") && out.contains("fnumber=-, ftype=isc_metadata_schema, fcreator=1"));
		run("sql delete from t_isc_operation_log where foperation_code = 'reset_attachmenttag_cache'");
		assertEquals(true, state("reset_attachmenttag_cache", "visible"));
		// With isc.proc.env set to true, the reset button is hidden; the property is cleared in
		// finally so that other tests see it unset.
		System.setProperty("isc.proc.env", "true");
		try {
			run(LIST);
			assertEquals(false, state("reset_attachmenttag_cache", "visible"));
		} finally {
			System.clearProperty("isc.proc.env");
		}
	}
}
