/*
 * Exercises the K3Cloud connector, registered here as a connection type whose factory class is
 * K3CloudWebApiFactory, against a K3CloudServer built from erp.json. erp() creates the server,
 * inserts the connection type, two database links that differ only in their app secret, a data
 * source over the good link and the SAL_SaleOrder schema, then syncs that schema; drop() deletes
 * those rows and removes the server again. Helpers build on each other: cn() opens a connection
 * for LINK, factory(), view() and save() go through it, and error() turns a thrown exception into
 * its message. Bills saved in one test stay on the server for the whole class, so each test uses
 * its own bill numbers and each data copy test its own id base.
 */
package kd.isc.iscb.platform.core.connector.k3cloudsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import k3cloud.K3CloudServer;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.formplugin.HostTestCase;
import kd.isc.iscb.formplugin.dc.DataCopyFixture;
import kd.isc.iscb.formplugin.dc.meta.MetaFixture;
import kd.isc.iscb.platform.core.connector.ConnectionFactory;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.meta.MetaSchemaUtil;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.connector.Response;
import kd.isc.iscb.util.connector.SaveDataType;
import kd.isc.iscb.util.dt.i.Hex;
import kd.isc.iscb.util.io.AbstractOutputStream;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.NetUtil;

/** The K3Cloud connector over the ERP stand-in of src/test/resources/k3cloud/erp.json. */
public class K3CloudWebApiFactoryTest extends HostTestCase {
	/**
	 * The same host, port and web app are written into both link rows in erp(), and drop() passes
	 * this URL to K3CloudServer.remove.
	 */
	static final String URL = "http://127.0.0.1:18094/k3cloud/";
	/**
	 * Fixed ids so drop() deletes exactly these rows: the link with the right secret, the link
	 * with the wrong one, and the data source over LINK.
	 */
	static final long LINK = 14140011, BAD = 14140012, DS = 14140021;
	/**
	 * Kept in a field so a test can restart the server and end every open session.
	 */
	static K3CloudServer erp;

	@BeforeClass
	public static void erp() throws Exception {
		// The resource is read as text and handed to K3CloudServer.create; try-with-resources
		// closes the stream.
		try (InputStream in = K3CloudWebApiFactoryTest.class.getResourceAsStream("/k3cloud/erp.json")) {
			erp = K3CloudServer.create(NetUtil.readText(in));
		}
		// One column list serves both link rows; cfg fills the columns from fdatabase_type to
		// fappid, and each row appends its own secret, data center and language.
		String link = "insert into t_isc_database_link (fid, fnumber, fname, fdatabase_type, fdum_link, fhttp_protocal, fserver_ip, fserver_port, "
				+ "fweb_app, fuser, fnewpwd, fappid, fappsecret_new, fdata_center, ficid) values ";
		// 'k3c14' and 14140001 are the number and id of the connection type inserted below, and
		// both links share host, port, web app, user, password and app id, so the app secret
		// ('k3-secret' for LINK, 'wrong' for BAD) is their only difference.
		String cfg = "'k3c14', 14140001, 'http', '127.0.0.1', '18094', '/k3cloud/', 'demo', 'pw', 'isc_k3', ";
		// Order matters: the connection type comes first, the links refer to it, the data source
		// refers to LINK, and the schema row sits under the data source through fgroup = DS.
		new K3CloudWebApiFactoryTest().run("sql insert into t_iscb_connection_type (fid, fnumber, fname, ffactory_class) values (14140001, 'k3c14', '星空', '"
				+ K3CloudWebApiFactory.class.getName() + "')",
				"sql " + link + "(" + LINK + ", 'k3_ok14', '星空14', " + cfg + "'k3-secret', 'dc01', 'zh_CN'), (" + BAD + ", 'k3_bad14', '星空14b', " + cfg
						+ "'wrong', 'dc01', 'zh_CN')",
				"sql insert into t_isc_data_source (fid, fnumber, fname, fdblink) values (" + DS + ", 'k3_ds14', '星空数据源', " + LINK + ")",
				"sql insert into t_isc_metadata_schema (fid, fnumber, ffull_name, ftype, fgroup) values (14140031, 'SAL_SaleOrder', 'SAL_SaleOrder', 'ENTITY', "
						+ DS + ")");
		// Reads the SAL_SaleOrder metadata from the server through LINK, so it must run after the
		// server and all rows above exist.
		MetaSchemaUtil.syncMetaSchema(14140031L);
	}

	@AfterClass
	public static void drop() {
		// Reused as a subquery so child rows of the schemas under DS are deleted before the schema
		// rows themselves.
		String metas = "select fid from t_isc_metadata_schema where fgroup = " + DS;
		// Also deletes what the tests leave behind: job instances and operation logs from the
		// metadata sync, and temp attachments named after the files uploaded below.
		new K3CloudWebApiFactoryTest().run("sql delete from t_isc_res_history where fresid in (" + metas + ")",
				"sql delete from t_isc_metadata_schema_e where fid in (" + metas + ")", "sql delete from t_isc_metadata_schema where fgroup = " + DS,
				"sql delete from t_isc_job_inst where fjob_owner = " + DS, "sql delete from t_isc_operation_log where fschemaid = " + DS,
				"sql delete from t_isc_data_source where fid = " + DS, "sql delete from t_isc_database_link where fid in (" + LINK + ", " + BAD + ")",
				"sql delete from t_iscb_connection_type where fid = 14140001", "sql delete from t_isc_attachment_temp where fname in ('合同.txt', '附录.pdf')");
		// Removes the server created in erp() by the same URL the links point to.
		K3CloudServer.remove(URL);
	}

	/**
	 * Nothing is cached: each call asks ConnectionManager for a new wrapper for LINK inside
	 * licensed, so view() and save() open a connection on every call.
	 */
	static ConnectionWrapper cn() {
		return licensed(() -> ConnectionManager.getConnection(LINK));
	}

	static ConnectionFactory factory() {
		return cn().getFactory();
	}

	/**
	 * Callers pass only JSON object text, so the cast to a map holds for every call in this class.
	 */
	@SuppressWarnings("unchecked")
	static Map<String, Object> map(String json) {
		return (Map<String, Object>) Json.toObject(json);
	}

	/** The bill of that number as View gives it. */
	@SuppressWarnings("unchecked")
	static Map<String, Object> view(String number) {
		// View takes #data as a list of the form id and a map with the bill number; the bill sits
		// three levels deep under result, Result, Result, and the delete test expects null there
		// once the bill is gone.
		Map<String, Object> params = new HashMap<>();
		params.put("#data", Arrays.asList("SAL_SaleOrder", map("{\"Number\": \"" + number + "\"}")));
		Map<String, Object> res = (Map<String, Object>) factory().callService(cn(), "View", params, null);
		return (Map<String, Object>) ((Map<String, Object>) ((Map<String, Object>) res.get("result")).get("Result")).get("Result");
	}

	/**
	 * The pieces go into the JSON unescaped, so none may hold a quote; FDate gets a midnight time,
	 * and entries is raw JSON for the rows, where an empty string means no rows.
	 */
	static Map<String, Object> sale(String number, String date, String customer, String note, String entries) {
		return map("{\"FBillNo\": \"" + number + "\", \"FDate\": \"" + date + " 00:00:00\", \"FCustId\": {\"FNumber\": \"" + customer + "\"}, \"FNote\": \""
				+ note + "\", \"FSaleOrderEntry\": [" + entries + "]}");
	}

	/** Writes the bill, found by its number and its entry rows by their notes. */
	static Response save(Map<String, Object> data, String... actions) {
		// The key "$" names the bill head's candidate key fields and an entry's name names the
		// fields that match its rows; each list may hold several fields, as the insert-only test
		// does with FBillNo and FID.
		Map<String, List<String>> judge = new HashMap<>();
		judge.put("$", Collections.singletonList("FBillNo"));
		judge.put("FSaleOrderEntry", Collections.singletonList("FEntryNote"));
		ConnectionWrapper cn = cn();
		// The actions run in the given order, for example _SAVE then Submit then Audit in a single
		// call.
		return cn.getFactory().doBizAction(cn, "SAL_SaleOrder", data, judge, Arrays.asList(actions), null);
	}

	/**
	 * Returns the message of the RuntimeException the call throws; a call that returns normally
	 * fails the test with AssertionError.
	 */
	static String error(Runnable call) {
		try {
			call.run();
		} catch (RuntimeException e) {
			return e.getMessage();
		}
		throw new AssertionError("no error");
	}

	@Test
	public void aLinkSignsInAndAWrongSecretFailsUntilTheLinkIsEdited() {
		// Tests LINK, then BAD, from the list plugin; the output of both steps lands in one
		// string, which must hold both the success text and the login error for app id isc_k3.
		String out = run("list isc_database_link dc.DatabaseLinkListPlugin", "select " + LINK, "op test", "select " + BAD, "op test");
		assertTrue(out, out.contains("success: 连接成功。"));
		assertTrue(out, out.contains("登录信息错误，请检查。错误码：500,应用ID（isc_k3）或应用密钥不正确，登录失败。"));
		// Opens BAD in its form, switches to edit, sets the right secret, saves and tests again;
		// fstate S in the table shows the link is now marked good.
		out = run("open isc_database_link_k3cloud dc.DatabaseLinkFormPlugin pk=" + BAD, "op modify", "set appsecret_new k3-secret", "op save", "op test",
				"sql select fstate from t_isc_database_link where fid = " + BAD);
		assertTrue(out, out.contains("success: 连接成功。") && out.contains("fstate=S"));
	}

	@Test
	public void theDataSourcesSyncListsTheErpsFormsAndEnumsAndReadsTheirMetadata() throws InterruptedException {
		// Syncing the list starts a job, and its id appears in the modal that opens for the job
		// executor.
		String out = run("list isc_metadata_schema dc.meta.MetadataSchemaListPlugin", "node treeview " + DS, "op syncmetalist", "confirm syncmetalist yes");
		// Keeps only the digits of jobId; if the modal is missing, replaceAll finds no match and
		// returns the whole output, and the SQL below fails.
		String job = out.replaceAll("(?s).*isc_job_executor Modal ADDNEW \\{jobId=(\\d+)\\}.*", "$1");
		// Polls up to 100 times at 100 ms, about ten seconds, until the job row reads COMPLETED;
		// the first check is made on the output of the sync command itself.
		for (int i = 0; i < 100 && !out.contains("COMPLETED"); i++) {
			Thread.sleep(100);
			out = run("sql select fstate from t_isc_job_inst where fid = " + job);
		}
		// Field rows are sorted by schema number and then by fseq, so the checks below can expect
		// two fields on adjacent lines, joined by a newline and two spaces.
		out = run("open isc_job_executor", "close", "sql select fnumber, ftype from t_isc_metadata_schema where fgroup = " + DS + " order by fnumber",
				"sql select e.fprop_name, e.fprop_label, e.fprop_remark, e.fdata_type, e.fdata_schema, e.fis_primary_key, e.frequired"
						+ " from t_isc_metadata_schema_e e join t_isc_metadata_schema m on m.fid = e.fid where m.fgroup = " + DS
						+ " and m.fnumber in ('SAL_SaleOrder', 'e_grade', 'SAL_SaleOrder.FSaleOrderEntry') order by m.fnumber, e.fseq");
		// Every form the server offers is listed as an ENTITY, entries and the finance part as
		// schemas of their own, and e_grade as the only ENUM.
		for (String meta : new String[] { "BD_Customer, ftype=ENTITY", "BD_MATERIAL, ftype=ENTITY", "SAL_SaleOrder, ftype=ENTITY",
				"SAL_SaleOrder.FSaleOrderEntry, ftype=ENTITY", "SAL_SaleOrder.FSaleOrderFinance, ftype=ENTITY", "SEC_User, ftype=ENTITY", "e_grade, ftype=ENUM" }) {
			assertTrue(out, out.contains("fnumber=" + meta));
		}
		// FID must come first and be the only primary key, with FBillNo directly after it.
		assertTrue(out, out.contains("fprop_name=FID, fprop_label=内码, fprop_remark=Id, fdata_type=long, fdata_schema=null, fis_primary_key=1, frequired=0\n"
				+ "  fprop_name=FBillNo, fprop_label=单据编号, fprop_remark=BillNo, fdata_type=string"));
		assertTrue(out, out.contains("fprop_name=FCustId, fprop_label=客户, fprop_remark=CustId, fdata_type=REF, fdata_schema=BD_Customer, fis_primary_key=0, frequired=1"));
		assertTrue(out, out.contains("fprop_name=FSaleOrderEntry, fprop_label=订单明细, fprop_remark=SaleOrderEntry, fdata_type=ENTRIES, fdata_schema=SAL_SaleOrder.FSaleOrderEntry"));
		assertTrue(out, out.contains("fprop_name=FEntryID, fprop_label=内码, fprop_remark=Id, fdata_type=long, fdata_schema=null, fis_primary_key=1"));
		// An enum's items become properties named by their values: value 1 comes first and value 2
		// directly after it.
		assertTrue(out, out.contains("fprop_name=1, fprop_label=普通, fprop_remark=null, fdata_type=string, fdata_schema=null, fis_primary_key=0, frequired=0\n"
				+ "  fprop_name=2, fprop_label=重要"));
		// The business type field refers to an enum schema with an eight-character hex name, so
		// only the shape of the name is checked.
		assertTrue(out, out.matches("(?s).*fprop_name=FBusinessType, fprop_label=业务类型, fprop_remark=BusinessType, fdata_type=ENUM, fdata_schema=[0-9a-f]{8},.*"));
		// BD_Customer was listed (as the order's base data) before the bulk sync, which leaves it: synced by itself it gets all its fields
		MetaSchemaUtil.syncMetaSchema(MetaSchemaUtil.getHashId(MetaType.ENTITY, DS, "BD_Customer"));
		// The first query expects the schema holding an item named NORMAL to carry the business
		// type label as its name; the second expects the resynced BD_Customer to give FGrade the
		// schema e_grade.
		out = run("sql select m.fnumber, m.fname from t_isc_metadata_schema m join t_isc_metadata_schema_e e on m.fid = e.fid where m.fgroup = " + DS
				+ " and e.fprop_name = 'NORMAL'", "sql select e.fdata_schema from t_isc_metadata_schema_e e join t_isc_metadata_schema m on m.fid = e.fid"
						+ " where m.fgroup = " + DS + " and m.fnumber = 'BD_Customer' and e.fprop_name = 'FGrade'");
		assertTrue(out, out.contains("fname=业务类型") && out.contains("fdata_schema=e_grade"));
	}

	/** 不足三段（表单.实体.字段）的名称按单独的枚举（BOS_EnumBill）查询 */
	@Test
	public void anEnumNamedByFormAndFieldIsLookedUpAsAnEnumOfItsOwn() {
		// The two-part name fails with the server's EnumList message, while the one-part name
		// e_grade and the three-part form.head.field name both resolve to an enum with a title.
		assertEquals("EnumList is null", error(() -> factory().getEnumInfo(cn(), "SAL_SaleOrder.FBusinessType")));
		assertEquals("客户等级", factory().getEnumInfo(cn(), "e_grade").get("title"));
		assertEquals("业务类型", factory().getEnumInfo(cn(), "SAL_SaleOrder.FBillHead.FBusinessType").get("title"));
	}

	@Test
	public void aDataCopySchemeCopiesSelfRowsIntoTheErpFormInsertingThenUpdatingAndAuditing() {
		// Each data copy test keeps its fixture rows in its own range, here base up to base + 59,
		// so the finally block can drop them by range.
		long base = 14148000;
		MetaFixture.sources(base);
		// Source schema over the local bd_customer table; the target, inserted next under DS, is
		// the ERP's BD_Customer form.
		MetaFixture.meta(base + 21, base + 11, "bd_customer", "bd_customer", "ENTITY");
		MetaSchemaUtil.syncMetaSchema(base + 21);
		run("sql insert into t_isc_metadata_schema (fid, fnumber, ffull_name, ftype, fgroup) values (" + (base + 22)
				+ ", 'BD_Customer', 'BD_Customer', 'ENTITY', " + DS + ")", "sql insert into t_bd_customer (fid, fnumber, fname) values (" + (base + 31)
				+ ", 'C14', 'first name')");
		MetaSchemaUtil.syncMetaSchema(base + 22);
		// Copies number to FNumber and name to FName from the single source row inserted above.
		long trigger = DataCopyFixture.trigger(DataCopyFixture.scheme(base + 41, base + 21, base + 22, null, "number>FNumber*", "name>FName"), base + 51);
		try {
			// With no target actions yet, the first run inserts customer C14 into the ERP.
			assertEquals("S", DataCopyFixture.execute(trigger, null).get("state"));
			// Renames the source row so the second run has a change to write to the existing
			// customer.
			run("sql update t_bd_customer set fname = 'second name' where fid = " + (base + 31));
			// Stored with fseq 0, 1 and 2 so the three actions run in this order; their entry ids
			// base + 42 to base + 44 stay inside the dropped range.
			String[] actions = { "save", "Submit", "Audit" };
			for (int i = 0; i < actions.length; i++) {
				run("sql insert into t_iscb_data_copy_action (fentryid, fid, fseq, ftar_action_number) values (" + (base + 42 + i) + ", " + (base + 41)
						+ ", " + i + ", '" + actions[i] + "')");
			}
			assertEquals("S", DataCopyFixture.execute(trigger, null).get("state"));
			// Read the customer back by number straight from the ERP through the connector's
			// query.
			Map<String, Object> filter = map("{\"filter_column\": \"FNumber\", \"filter_compare\": \"=\", \"filter_value\": \"C14\"}");
			ObjectReader<Map<String, Object>> reader = factory().query(cn(), "BD_Customer", map("{\"FNumber\": 1, \"FName\": 1, \"FDocumentStatus\": 1}"),
					Collections.singletonList(filter), null);
			// One row only: the second run updated C14 rather than inserting a second customer.
			assertEquals(1, reader.getTotalCount());
			Map<String, Object> row = reader.read();
			// Checked through String.valueOf and contains, so the test also passes when FName
			// comes back as a value per language.
			assertTrue(String.valueOf(row.get("FName")).contains("second name"));
			// C is the audited status, the same as after Submit and Audit in the save tests.
			assertEquals("C", row.get("FDocumentStatus"));
		} finally {
			// Runs in finally so a failed assertion still removes the scheme, the source row, the
			// target schema and the fixtures.
			DataCopyFixture.drop(base + 41, base + 59);
			run("sql delete from t_bd_customer where fid = " + (base + 31), "sql delete from t_isc_metadata_schema_e where fid = " + (base + 22),
					"sql delete from t_isc_metadata_schema where fid = " + (base + 22));
			MetaFixture.drop(base);
		}
	}

	@Test
	public void aQueryReadsTheBillsItsFilterSelectsInItsOrder() {
		// A value of 1 picks a field; a nested map picks fields of a reference or of each entry
		// row, and FName is asked for by language.
		Map<String, Object> requires = map("{\"FBillNo\": 1, \"FDate\": 1, \"FCustId\": {\"FNumber\": 1, \"FName\": {\"zh_CN\": 1}},"
				+ " \"FSaleOrderEntry\": {\"FMaterialId\": 1, \"FQty\": 1}, \"FSaleOrderFinance\": {\"FSettleCurr\": 1}, \"FUrgent\": 1}");
		List<Map<String, Object>> filter = new ArrayList<>();
		// The brackets on the first two rows keep the OR between the note and the number inside
		// them, so the two date rows narrow the result to bills dated from 2024-02-25 up to, but
		// not including, 2024-04-01.
		filter.add(map("{\"filter_column\": \"FNote\", \"filter_compare\": \"CONTAINS\", \"filter_value\": \"单\", \"filter_left_bracket\": \"(\"}"));
		// 一行的 filter_link 连接它与上一行的条件，如过滤条件分录与引擎
		filter.add(map("{\"filter_column\": \"FBillNo\", \"filter_compare\": \"=\", \"filter_value\": \"SO-002\", \"filter_right_bracket\": \")\","
				+ " \"filter_link\": \"OR\"}"));
		filter.add(map("{\"filter_column\": \"FDate\", \"filter_compare\": \">=\", \"filter_value\": \"2024-02-25\"}"));
		filter.add(map("{\"filter_column\": \"FDate\", \"filter_compare\": \"<\", \"filter_value\": \"2024-04-01\"}"));
		Map<String, String> order = new HashMap<>();
		order.put("sort_field", "FDate");
		order.put("sort_mode", "desc");
		// Sorted by FDate descending, so SO-002 of 2024-03-05 is read before SO-001.
		ObjectReader<Map<String, Object>> reader = factory().query(cn(), "SAL_SaleOrder", requires, filter, Collections.singletonList(order));
		assertEquals(2, reader.getTotalCount());
		Map<String, Object> first = reader.read();
		assertEquals("SO-002", first.get("FBillNo"));
		assertEquals("2024-03-05T00:00:00", first.get("FDate"));
		assertEquals(true, first.get("FUrgent"));
		// A reference comes back as a map carrying $id after the picked fields, and the regex
		// strips that tail before comparing.
		assertEquals("{FNumber=C002, FName={zh_CN=华北实业}", first.get("FCustId").toString().replaceAll(", \\$id.*", ""));
		// Each entry row carries its $id and $pk=FEntryID, which are removed so only the picked
		// fields are compared.
		assertEquals("[{FMaterialId=100011, FQty=5}, {FMaterialId=100012, FQty=8}]", first.get("FSaleOrderEntry").toString().replaceAll(", \\$id=\\d+, \\$pk=FEntryID", ""));
		// Every bill row names its key field in $pk.
		assertEquals("FID", first.get("$pk"));
		Map<String, Object> second = reader.read();
		assertEquals("SO-001", second.get("FBillNo"));
		assertEquals("CNY", ((Map<?, ?>) ((List<?>) second.get("FSaleOrderFinance")).get(0)).get("FSettleCurr"));
		// read() returns null after the last row instead of throwing.
		assertNull(reader.read());
		// Without brackets the OR on the second row joins it to the first, so both SO-001 and
		// SO-003 match.
		List<Map<String, Object>> either = new ArrayList<>();
		either.add(map("{\"filter_column\": \"FBillNo\", \"filter_compare\": \"=\", \"filter_value\": \"SO-001\"}"));
		either.add(map("{\"filter_column\": \"FBillNo\", \"filter_compare\": \"=\", \"filter_value\": \"SO-003\", \"filter_link\": \"OR\"}"));
		assertEquals(2, factory().query(cn(), "SAL_SaleOrder", requires, either, null).getTotalCount());
		// Index 3 is the upper date bound; renaming its field to one the form lacks makes the
		// server reject the whole query with its missing-property message.
		filter.get(3).put("filter_column", "FNoSuchField");
		assertTrue(error(() -> factory().query(cn(), "SAL_SaleOrder", requires, filter, null)).contains("找不到属性：【FNoSuchField】"));
	}

	/** 映射到分录中引用的编码（分录.引用.FNumber）：分录行的引用也取一个 Map */
	@SuppressWarnings("unchecked")
	@Test
	public void aDataCopyMapsAReferenceInsideAnEntryByItsNumber() {
		// Own id range, as in the other data copy tests, with a table po1414 in the database the
		// fixtures set up holding one bill.
		long base = 14147000;
		MetaFixture.sources(base);
		MetaFixture.pg("drop table if exists po1414", "create table po1414 (bill_no varchar(20) primary key, bill_date date, cust_no varchar(20), mat_no varchar(20), qty int)",
				"insert into po1414 values ('SO-1414', '2024-08-01', 'C002', 'M002', 6)");
		MetaFixture.meta(base + 21, base + 12, "po1414", "po1414", "TABLE");
		MetaSchemaUtil.syncMetaSchema(base + 21);
		// The target is the SAL_SaleOrder schema synced in erp(); cust_no fills the head's
		// customer by number, while mat_no and qty fill fields of an entry row, with the material
		// also set by number.
		long trigger = DataCopyFixture.trigger(DataCopyFixture.scheme(base + 41, base + 21, 14140031, null, "bill_no>FBillNo*", "bill_date>FDate",
				"cust_no>FCustId.FNumber", "mat_no>FSaleOrderEntry.FMaterialId.FNumber", "qty>FSaleOrderEntry.FQty*"), base + 51);
		try {
			DynamicObject e = DataCopyFixture.execute(trigger, null);
			// The failure message carries the error tag and the exec log tags, so a failed run
			// shows why.
			assertEquals(e.getString("error_tag") + run("sql select fmessage_tag from t_isc_data_copy_exec_log where fdata_copy_schema = " + (base + 41)), "S", e.get("state"));
			// View answers with keys without the F prefix, so the entry list is SaleOrderEntry and
			// the material is a map holding its Number.
			Map<String, Object> row = ((List<Map<String, Object>>) view("SO-1414").get("SaleOrderEntry")).get(0);
			assertEquals("M002 6", ((Map<String, Object>) row.get("MaterialId")).get("Number") + " " + row.get("Qty"));
		} finally {
			DataCopyFixture.drop(base + 41, base + 59);
			MetaFixture.pg("drop table if exists po1414");
			MetaFixture.drop(base);
		}
	}

	/** ConnectionManager.query（脚本控制台的资源、服务流程的数据读取）经星空连接器的读取：引用的下级属性，分录每行一行 */
	@Test
	public void theScriptConsolesResourceReadsTheErpsBillsEntryRowByEntryRow() {
		// Matches the password typed into the console form below; it is cleared in finally so no
		// later test sees it.
		System.setProperty("ISC_TEST_PASSWORD", "pw1414");
		try {
			// Adds a resource row of category metadata schema that points at the SAL_SaleOrder
			// schema 14140031, under the alias po used by the script.
			run("open isc_script_tool dc.ScriptExecuteFormPlugin", "set password pw1414", "op newentry resources", "set res_category isc_metadata_schema 0",
					"set res_ref 14140031 0", "set res_alias po 0");
			// Dotted names read a field of a reference and a field of the entry rows; the second
			// argument filters on FNote.
			String out = licensed("op execute_for_new", "event editor get_script_data return po.query([\"FBillNo\", \"FCustId.FNumber\", "
					+ "\"FSaleOrderEntry.FQty\"], {FNote: \"补货\"});");
			assertTrue(out, out.contains("success: 执行成功！"));
			// SO-002 has two entry rows, quantities 5 and 8, so the result has two rows with the
			// head fields repeated, plus FNote, the filter field; whitespace is removed before the
			// compare.
			assertEquals("[{\"FBillNo\":\"SO-002\",\"FNote\":\"补货\",\"FCustId.FNumber\":\"C002\",\"FSaleOrderEntry.FQty\":5},"
					+ "{\"FBillNo\":\"SO-002\",\"FNote\":\"补货\",\"FCustId.FNumber\":\"C002\",\"FSaleOrderEntry.FQty\":8}]", String.valueOf(value("result_tag")).replaceAll("\\s", ""));
		} finally {
			System.clearProperty("ISC_TEST_PASSWORD");
		}
	}

	@SuppressWarnings("unchecked")
	@Test
	public void aSaveInsertsThenUpdatesTheBillOfItsCandidateKeyAndItsEntryRows() {
		// One entry row with note a; the finance part is given as a single map rather than a list.
		Map<String, Object> data = sale("SO-901", "2024-04-01", "C002", "新单", "{\"FMaterialId\": {\"FNumber\": \"M002\"}, \"FQty\": 3, \"FEntryNote\": \"a\"}");
		data.put("FSaleOrderFinance", map("{\"FSettleCurr\": \"USD\", \"FExchangeRate\": 7.1}"));
		Response insert = save(data, "_SAVE");
		// No bill numbered SO-901 exists yet, so the save inserts and returns the new id.
		assertEquals(SaveDataType.INSERT, insert.getType());
		Map<String, Object> bill = view("SO-901");
		assertEquals(insert.getId(), bill.get("Id").toString());
		assertEquals("A", bill.get("DocumentStatus"));
		assertEquals(100008, bill.get("CreatorId_Id"));
		assertEquals("USD", ((Map<String, Object>) ((List<?>) bill.get("SaleOrderFinance")).get(0)).get("SettleCurr"));
		// Row a's id is kept so the update can be shown to change this row in place.
		Object rowA = ((Map<String, Object>) ((List<?>) bill.get("SaleOrderEntry")).get(0)).get("Id");
		// Same number, so this updates: the head changes, row a is matched by its note and
		// updated, and row b is added.
		Response update = save(sale("SO-901", "2024-04-02", "C001", "改单", "{\"FMaterialId\": {\"FNumber\": \"M001\"}, \"FQty\": 4, \"FEntryNote\": \"a\"},"
				+ " {\"FMaterialId\": {\"FNumber\": \"M001\"}, \"FQty\": 1, \"FEntryNote\": \"b\"}"), "_SAVE");
		assertEquals(SaveDataType.UPDATE, update.getType());
		assertEquals(insert.getId(), update.getId());
		bill = view("SO-901");
		assertEquals("改单 2024-04-02T00:00:00 C001", bill.get("Note") + " " + bill.get("Date") + " " + ((Map<String, Object>) bill.get("CustId")).get("Number"));
		List<Map<String, Object>> rows = (List<Map<String, Object>>) bill.get("SaleOrderEntry");
		assertEquals(2, rows.size());
		// Row a keeps its id, so it was updated in place, not deleted and written anew.
		assertEquals(rowA, rows.get(0).get("Id"));
		assertEquals("a 4 M001 / b 1", rows.get(0).get("EntryNote") + " " + rows.get(0).get("Qty") + " " + ((Map<String, Object>) rows.get(0).get("MaterialId")).get("Number")
				+ " / " + rows.get(1).get("EntryNote") + " " + rows.get(1).get("Qty"));
		// 集成对象中没有的字段、星空的必录项与不存在的基础资料
		Map<String, Object> odd = sale("SO-902", "2024-04-03", "C001", "x", "");
		// A field the form lacks is rejected by the connector with its own message.
		odd.put("FNoSuch", 1);
		assertTrue(error(() -> save(odd, "_SAVE")).contains("星空系统集成对象没有找到字段：FNoSuch"));
		odd.remove("FNoSuch");
		// Without FDate the server reports the date as a required field.
		odd.remove("FDate");
		assertTrue(error(() -> save(odd, "_SAVE")).contains("“日期”是必填项。"));
		// A customer number the ERP lacks fails with the base data message naming the filter
		// {FNumber=C404}.
		assertTrue(error(() -> save(sale("SO-902", "2024-04-03", "C404", "x", ""), "_SAVE")).contains("基础资料： (BD_Customer) 中不存在条件为 ({FNumber=C404}) 的数据"));
	}

	@Test
	public void submitAuditAndUnauditMoveTheDocumentStatusAndASubmittedBillIsNotChanged() {
		// Save, Submit and Audit in one call leave the bill audited, status C.
		Response r = save(sale("SO-911", "2024-05-01", "C001", "审核", "{\"FMaterialId\": {\"FNumber\": \"M001\"}, \"FQty\": 2, \"FEntryNote\": \"a\"}"),
				"_SAVE", "Submit", "Audit");
		assertEquals("C", view("SO-911").get("DocumentStatus"));
		// An audited bill can no longer be saved, and the server's message says so.
		assertTrue(error(() -> save(sale("SO-911", "2024-05-01", "C001", "再改", ""), "_SAVE")).contains("销售订单“SO-911”的状态为已审核，不能修改。"));
		// Auditing an audited bill again is no error and returns the same id.
		assertEquals(r.getId(), save(sale("SO-911", "2024-05-01", "C001", "", ""), "Audit").getId());
		// UnAudit moves the bill to status D, after which it can be saved again.
		save(sale("SO-911", "2024-05-01", "C001", "", ""), "UnAudit");
		assertEquals("D", view("SO-911").get("DocumentStatus"));
		// Save and Submit together move it to B and keep the new note.
		save(sale("SO-911", "2024-05-01", "C001", "重审", ""), "_SAVE", "Submit");
		assertEquals("B 重审", view("SO-911").get("DocumentStatus") + " " + view("SO-911").get("Note"));
		// SO-912 is new, so Audit without Submit fails on a bill still in the created state.
		assertTrue(error(() -> save(sale("SO-912", "2024-05-01", "C001", "", ""), "_SAVE", "Audit")).contains("的状态为创建，不能审核。"));
		// Close is not among the actions the connector accepts, and it fails with its own message.
		assertTrue(error(() -> save(sale("SO-912", "2024-05-01", "C001", "", ""), "Close")).contains("集成方案暂不支持调用星空单据的操作：【Close】"));
	}

	@Test
	public void anInsertOnlyOrUpdateOnlyActionWritesTheBillOrPassesOverIt() {
		// _INSERT writes only a bill that does not exist yet.
		Response r = save(sale("SO-941", "2024-06-11", "C001", "插入", ""), "_INSERT");
		assertEquals(SaveDataType.INSERT + " 插入", r.getType() + " " + view("SO-941").get("Note"));
		// The bill exists now, so a second _INSERT is a NOP and the note stays as it was.
		assertEquals(SaveDataType.NOP, save(sale("SO-941", "2024-06-11", "C001", "再插", ""), "_INSERT").getType());
		// _UPDATE writes only an existing bill; for SO-942, which does not exist, it is a NOP.
		assertEquals(SaveDataType.UPDATE, save(sale("SO-941", "2024-06-11", "C001", "修改", ""), "_UPDATE").getType());
		assertEquals("修改", view("SO-941").get("Note"));
		assertEquals(SaveDataType.NOP, save(sale("SO-942", "2024-06-11", "C001", "", ""), "_UPDATE").getType());
		// 候选键中有内码（不在首位）：按内码找到的是这张单据
		Map<String, Object> data = sale("SO-941", "2024-06-11", "C001", "按内码", "");
		// FID carries the id returned by the insert, and FID is the second field of the candidate
		// key.
		data.put("FID", r.getId());
		Map<String, List<String>> judge = new HashMap<>();
		judge.put("$", Arrays.asList("FBillNo", "FID"));
		assertEquals(r.getId(), cn().getFactory().doBizAction(cn(), "SAL_SaleOrder", data, judge, Collections.singletonList("_SAVE"), null).getId());
		assertEquals("按内码", view("SO-941").get("Note"));
	}

	@Test
	public void deleteRemovesTheBillOfTheCandidateKeyAndPassesOverAMissingOne() {
		// Deleting needs only the candidate key, so the data holds just the bill number.
		Response r = save(sale("SO-921", "2024-06-01", "C001", "删", ""), "_SAVE");
		Map<String, Object> data = map("{\"FBillNo\": \"SO-921\"}");
		Response deleted = save(data, "_DELETE");
		// The result carries DELETE and the id of the bill that was removed, the same id the save
		// returned.
		assertEquals(SaveDataType.DELETE + ":" + r.getId(), deleted.getType() + ":" + deleted.getId());
		assertNull(view("SO-921"));
		// A second delete, here through the plain Delete action, finds nothing and is a NOP; the
		// reason is written into the data map passed in.
		assertEquals(SaveDataType.NOP, save(data, "Delete").getType());
		assertEquals("待删除的数据在目标中不存在，故忽略。", data.get("$reason"));
	}

	@SuppressWarnings("unchecked")
	@Test
	public void aServiceOfTheErpIsCalledWithItsData() {
		// #data holds the service's single argument, a query map for materials sorted by number in
		// descending order, so M002 comes first.
		Map<String, Object> params = new HashMap<>();
		params.put("#data", Collections.singletonList(map("{\"FormId\": \"BD_MATERIAL\", \"FieldKeys\": \"FNumber, FName\", \"OrderString\": \"FNumber desc\"}")));
		params.put("#needCheckAuthInfo", true);
		Map<String, Object> res = (Map<String, Object>) factory().callService(cn(), "Kingdee.BOS.WebApi.ServicesStub.DynamicFormService.ExecuteBillQuery.common.kdsvc",
				params, null);
		assertEquals("[[M002, 螺母], [M001, 螺丝]]", res.get("result").toString());
		// The short service name with empty parameters is refused by this connection type.
		assertTrue(error(() -> factory().callService(cn(), "ExecuteBillQuery", new HashMap<String, Object>(), null)).contains("SDK方式的连接类型不支持http函数调用"));
		assertTrue(error(() -> factory().getServiceInfo(cn(), "x")).contains("星空连接器不支持获取API元数据"));
	}

	@Test
	public void anAttachmentIsUploadedInBlocksBoundToABillDownloadedAndCompared() throws Exception {
		// The text is 14 characters of 3 bytes each in UTF-8, 42 bytes, so a 16-byte block size
		// makes the writer upload three blocks of 16, 16 and 10 bytes.
		byte[] bytes = "星空附件的内容，分几块上传。".getBytes(StandardCharsets.UTF_8);
		System.setProperty("isc.attachment.block.size", "16");
		AbstractOutputStream out;
		try {
			Map<String, Object> file = map("{\"name\": \"合同\", \"type\": \"txt\"}");
			out = factory().getAttachmentWriter(cn(), file);
			for (byte b : bytes) {
				out.write(b);
			}
			out.close();
		} finally {
			// Cleared in finally, after the writer is closed, so other tests keep the normal block
			// size.
			System.clearProperty("isc.attachment.block.size");
		}
		Map<String, Object> data = sale("SO-931", "2024-07-01", "C001", "附件", "");
		// A $file_list entry with the upload's attachId binds that attachment to the bill when it
		// is saved.
		data.put("$file_list", Collections.singletonList(Collections.singletonMap("attachId", out.getAttachmentId())));
		Response r = save(data, "_SAVE");
		// $supports_file_copy in the requires makes the query return the bill's $file_list.
		Map<String, Object> requires = map("{\"FBillNo\": 1, \"$supports_file_copy\": 1}");
		Map<String, Object> filter = map("{\"filter_column\": \"FBillNo\", \"filter_compare\": \"=\", \"filter_value\": \"SO-931\"}");
		Map<String, Object> bill = factory().query(cn(), "SAL_SaleOrder", requires, Collections.singletonList(filter), null).read();
		@SuppressWarnings("unchecked")
		Map<String, Object> info = (Map<String, Object>) ((List<?>) bill.get("$file_list")).get(0);
		// srcBillId is the id of the saved bill; the size comes back as a Double and is rounded
		// before the compare.
		assertEquals("合同 txt " + r.getId() + " " + bytes.length, info.get("name") + " " + info.get("type") + " " + info.get("srcBillId") + " "
				+ Math.round((Double) info.get("bytes")));
		try (InputStream in = factory().getAttachmentReader(cn(), info)) {
			assertEquals(new String(bytes, StandardCharsets.UTF_8), NetUtil.readText(in));
		}
		Map<String, Object> check = new HashMap<>();
		check.put("checkFileId", info.get("srcAttachId"));
		// The MD5 of the same bytes reports no change, while the MD5 of one zero byte reports a
		// change.
		String md5 = Hex.encode(MessageDigest.getInstance("MD5").digest(bytes));
		assertFalse(factory().isAttachmentChanged(cn(), check, md5));
		assertTrue(factory().isAttachmentChanged(cn(), check, Hex.encode(MessageDigest.getInstance("MD5").digest(new byte[1]))));
		// 再次保存时附件列表中没有的附件解除绑定
		AbstractOutputStream other = factory().getAttachmentWriter(cn(), map("{\"name\": \"附录\", \"type\": \"pdf\"}"));
		other.write('%');
		other.close();
		// The second save lists only the new upload, so the first one is unbound and the list
		// shows only 附录.pdf.
		data.put("$file_list", Collections.singletonList(Collections.singletonMap("attachId", other.getAttachmentId())));
		save(data, "_SAVE");
		bill = factory().query(cn(), "SAL_SaleOrder", requires, Collections.singletonList(filter), null).read();
		// The regex keeps just the name and type of the single entry left in the list.
		assertEquals("[附录.pdf]", bill.get("$file_list").toString().replaceAll(".*name=(\\S+), .*type=(\\w+).*", "[$1.$2]"));
	}

	@Test
	public void aDataCopySchemeCarriesTheBillsDateAndAttachmentIntoASelfRowAndItsAttachmentPanel() throws Exception {
		// Own id range; the target is a local entity whose rows and attachment panel receive the
		// bill and its file.
		long base = 14149000;
		MetaFixture.sources(base);
		MetaFixture.meta(base + 21, base + 11, "isc_dts_solution_deploy", "isc_dts_solution_deploy", "ENTITY");
		MetaSchemaUtil.syncMetaSchema(base + 21);
		// The form names the scheme after source and target, so this filter finds it for the
		// trigger below and for cleanup.
		String scheme = "fnumber = 'SAL_SaleOrder-isc_dts_solution_deploy'";
		try {
			// Maps FBillNo to billno as candidate key and FDate to createtime, with file copy on;
			// the trigger row is then inserted with the id of the scheme just saved.
			run("open isc_data_copy dc.DataCopyFormPlugin", "set source_schema 14140031", "set target_schema " + (base + 21), "set supports_file_copy true",
					"op newentry mapping_entries", "set mapping_src_column FBillNo 1", "set mapping_tar_column billno 1", "set candidate_key true 1", "op newentry mapping_entries",
					"set mapping_src_column FDate 2", "set mapping_tar_column createtime 2", "op save",
					"sql insert into t_isc_data_copy_trigger (fid, fnumber, fname, ftrigger_type, fenable, fdata_copy) select " + (base + 51)
							+ ", 't14149', 't', 'manual', '1', fid from t_iscb_data_copy where " + scheme);
			// The execution's primary key selects the row whose attachment logs are opened next.
			Object execution = DataCopyFixture.execute(base + 51, null).getPkValue();
			String out = run("list isc_data_copy_execution dc.DataCopyExecutionListPlugin", "select " + execution, "op attach_logs", "list isc_attachment_log", "show");
			assertTrue(out, out.contains("file_name=图纸.txt") && out.contains("state=S"));
			// The bill date arrives in the target row's createtime column.
			out = run("sql select fcreatetime from t_iscb_dts_imp2 where fbillno = 'SO-001'");
			assertTrue(out, out.contains("fcreatetime=2024-03-01 00:00:00"));
			// The file is bound to the target row through finterid, the row's fid cast to text, in
			// the panel named attachmentpanel.
			out = run("sql select a.fname, a.furl from t_bos_attachment a join t_iscb_dts_imp2 d on a.finterid = cast(d.fid as varchar)"
					+ " where a.fformid = 'isc_dts_solution_deploy' and a.fattachmentpanel = 'attachmentpanel' and d.fbillno = 'SO-001'");
			assertTrue(out, out.contains("fname=图纸.txt"));
			// The temp file cache key is taken from furl in the output, and the content read from
			// it must match the bill's file.
			try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(out.replaceAll("(?s).*furl=(\\S+).*", "$1"))) {
				assertEquals("SO-001 的图纸", NetUtil.readText(in));
			}
		} finally {
			DataCopyFixture.drop(scheme);
			// Removes the target rows of every SO bill, their attachments and the temp file left
			// by the copy.
			run("sql delete from t_bos_attachment where finterid in (select cast(fid as varchar) from t_iscb_dts_imp2 where fbillno like 'SO-%')",
					"sql delete from t_iscb_dts_imp2 where fbillno like 'SO-%'", "sql delete from t_isc_attachment_temp where fname = '图纸'");
			MetaFixture.drop(base);
		}
	}

	@Test
	public void aCallWhoseSessionWasLostIsMadeAgainAfterSigningIn() throws Exception {
		// A context of its own from the link's config, removed in finally.
		K3SkyWebApiContext ctx = new K3SkyWebApiContext(cn().getConfig());
		try {
			String query = "{\"FormId\": \"BD_Customer\", \"FieldKeys\": \"FNumber\", \"FilterString\": \"FNumber = 'C002'\"}";
			assertEquals("[[\"C002\"]]", ctx.getApi().executeBillQuery(query).toString());
			// Restarting the server ends its sessions, so the next call gets the session-lost text
			// back as data instead of an exception.
			erp.restart();
			List<List<Object>> lost = ctx.getApi().executeBillQuery(query);
			assertTrue(lost.toString(), lost.toString().contains("会话信息已丢失，请重新登录"));
			// CheckResult gets the original arguments and service name; given the lost result, it
			// signs in again and repeats the call, which returns the customer.
			Object again = new CheckResult(ctx, new Object[] { query }, "ExecuteBillQuery").check(lost);
			assertEquals("C002", ((List<?>) ((List<?>) again).get(0)).get(0));
			// After a second restart, View of a missing customer is checked the same way, and the
			// check fails with the server's message that the bill does not exist.
			erp.restart();
			String view = ctx.getApi().view("BD_Customer", "{\"Number\": \"C404\"}");
			assertTrue(error(() -> new CheckResult(ctx, new Object[] { "BD_Customer", "{\"Number\": \"C404\"}" }, "View").check(Json.toObject(view)))
					.contains("单据不存在"));
		} finally {
			ctx.remove();
		}
	}
}
