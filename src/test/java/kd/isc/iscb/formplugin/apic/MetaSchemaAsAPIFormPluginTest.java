/*
 * Integration tests drive the form that publishes integration objects as APIs through runner
 * commands. A class fixture creates data sources under BASE and five metadata objects, all grouped
 * under SELF: a table, an entity whose lines refer to the table, a service with one parameter and
 * one result, and an event source. The class teardown deletes these along with every API saved
 * under that group. Tests cover operation lists and defaults, picking and importing fields, save
 * checks for queries and saves, the sample test input, and XML and PDF export.
 */
package kd.isc.iscb.formplugin.apic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.isc.iscb.formplugin.HostTestCase;
import kd.isc.iscb.formplugin.dc.meta.MetaFixture;

/** Integration objects published as APIs: a table, an entity with lines, a service and a system event source. */
public class MetaSchemaAsAPIFormPluginTest extends HostTestCase {
	private static final String FORM = "open isc_apic_by_meta_schema apic.MetaSchemaAsAPIFormPlugin";
	/**
	 * SELF is the group shared by every fixture object and saved API, so teardown can delete by
	 * group.
	 */
	private static final long BASE = 7960000, SELF = BASE + 11, TABLE = 7960101, ENTITY = 7960102, SERVICE = 7960104;

	@BeforeClass
	public static void objects() {
		MetaFixture.sources(BASE);
		MetaFixture.meta(TABLE, SELF, "api796_t", "单位796", "TABLE", "id:INTEGER", "number:STRING", "name:STRING");
		MetaFixture.meta(ENTITY, SELF, "api796_e", "订单796", "ENTITY", "id:INTEGER", "number:STRING", "status:STRING", "lines:ENTRIES:api796_e.lines");
		// The lines structure named by ENTITY's lines:ENTRIES field; its unit field refers to the
		// table object.
		MetaFixture.meta(7960103, SELF, "api796_e.lines", "lines", "STRUCT", "qty:DECIMAL", "unit:REF:api796_t");
		MetaFixture.meta(SERVICE, SELF, "api796_s", "过账796", "SERVICE");
		MetaFixture.meta(7960105, SELF, "api796_evt", "系统事件796", "EVT_RSC", "bill:STRING");
		// Parameter and result rows for the service, which the first test reads back as its
		// default input and output rows.
		MetaFixture.h2("insert into t_isc_metadata_schema_p (fentryid, fid, fseq, fparam_number, fparam_type, fparam_remark) values (7960201, " + SERVICE
				+ ", 1, 'billno', 'STRING', '单号')", "insert into t_isc_metadata_schema_r (fentryid, fid, fseq, fresult_number, fresult_type, fresult_remark) values (7960202, "
				+ SERVICE + ", 1, 'posted', 'BOOLEAN', '已过账')");
	}

	@AfterClass
	public static void drop() {
		// Children go first: the API input, output and filter rows are found through their
		// parent's group before the parents are removed.
		MetaFixture.h2("delete from t_isc_metadata_schema_p where fid = " + SERVICE, "delete from t_isc_metadata_schema_r where fid = " + SERVICE,
				"delete from t_isc_apic_meta_input where fid in (select fid from t_isc_apic_by_meta_schema where fgroup = " + SELF + ")",
				"delete from t_isc_apic_meta_output where fid in (select fid from t_isc_apic_by_meta_schema where fgroup = " + SELF + ")",
				"delete from t_isc_apic_meta_filter where fid in (select fid from t_isc_apic_by_meta_schema where fgroup = " + SELF + ")",
				"delete from t_isc_apic_by_meta_schema where fgroup = " + SELF);
		MetaFixture.drop(BASE);
	}

	/** An order API saving the number and the lines' quantity, keyed by the number. */
	private String orderSaveApi() {
		// Imports three input names for the entity's SAVE; lines.nope does not exist, so the
		// output carries an error for it and only the other two become inputs.
		return run(FORM, "set metadata " + ENTITY, "set operation SAVE", "op importinputfields", "open isc_apic_meta_importfield",
				"close {\"inputStr\": \"number\\nlines.qty\\nlines.nope\"}");
	}

	private static String download(String out, String ext) throws IOException {
		// Captures the temp file id and the file name from the printed download URL; the files sit
		// under isc.tempfile.dir, target/tempfiles by default.
		Matcher m = Pattern.compile("url: .*download\\.do\\?id=([-0-9a-f]+)&name=(\\S+\\." + ext + ")").matcher(out);
		assertTrue(out, m.find());
		// ISO-8859-1 maps each byte to one char, so the text can be turned back into the exact
		// bytes, as the XML check does to read UTF-8 and the PDF check does to match raw markers.
		return new String(Files.readAllBytes(Paths.get(System.getProperty("isc.tempfile.dir", "target/tempfiles"), m.group(1), m.group(2))),
				StandardCharsets.ISO_8859_1);
	}

	@Test
	public void theObjectGivesTheOperationsTheNameAndTheGroup() {
		run(FORM, "set metadata " + ENTITY);
		// Choosing an entity fills six operations, and the default number joins the object number
		// with QUERY.
		assertEquals("[QUERY=查询, SAVE=保存, DELETE=删除, SUBMIT=提交, AUDIT=审核, UNAUDIT=反审核]", String.valueOf(state("operation", "items")));
		assertEquals("api796_e_QUERY", value("number"));
		assertEquals(SELF, view().getModel().getDataEntity().getLong("group_id"));
		run("set operation SAVE");
		// The name follows the operation: object name, an underscore, then the operation code.
		assertEquals("订单796_SAVE", value("name"));
		// a service is executed with its parameters and results
		run(FORM, "set metadata " + SERVICE);
		// A service offers EXECUTE, and its parameter and result become the first input and output
		// rows.
		assertEquals("EXECUTE", value("operation"));
		assertEquals("billno", view().getModel().getEntryRowEntity("inputs", 0).get("input_field"));
		assertEquals("posted", view().getModel().getEntryRowEntity("outputs", 0).get("output_field"));
		String out = run(FORM, "set metadata 7960105");
		// The event source object is refused with this message.
		assertTrue(out, out.contains("只支持自定义类型的事件源（全名以\"isc_user_defined_event/\"开头）"));
	}

	@Test
	public void fieldsArePickedFromThePropertyTree() {
		// Double-clicking an output field opens the property tree as a modal, with the object id,
		// the row and the kind passed as parameters.
		String out = run(FORM, "set metadata " + TABLE, "op newentry outputs", "double outputs 0 output_field");
		assertTrue(out, out.contains("form shown: isc_meta_property_tree Modal ADDNEW {id=" + TABLE + ", $row=0, operation=batch_add, $type=output}"));
		// Closing the modal with two picked properties fills the output entry with both, in order.
		run("open isc_meta_property_tree", "close [{\"full_number\": \"number\", \"data_type\": \"STRING\", \"full_name\": \"编码\", \"$type\": \"output\", \"$row\": 0}, "
				+ "{\"full_number\": \"name\", \"data_type\": \"STRING\", \"full_name\": \"名称\", \"$type\": \"output\", \"$row\": 0}]");
		assertEquals("[number, name]", fields("outputs", "output_field"));
		// a query gives no lines as a whole
		out = run("double outputs 0 output_field", "open isc_meta_property_tree",
				"close [{\"full_number\": \"lines\", \"data_type\": \"ENTRIES\", \"full_name\": \"lines\", \"$type\": \"output\", \"$row\": 0}]");
		assertTrue(out, out.contains("tip: 查询操作文档输出属性不支持分录字段，请选择具体的分录属性"));
	}

	private String fields(String entry, String field) {
		java.util.List<Object> list = new java.util.ArrayList<>();
		// Reads one field from each row of an entry, in row order, and returns the list as text.
		for (kd.bos.dataentity.entity.DynamicObject row : view().getModel().getEntryEntity(entry)) {
			list.add(row.get(field));
		}
		return list.toString();
	}

	@Test
	public void importedFieldsAreFoundThroughTheLines() {
		String out = orderSaveApi();
		assertTrue(out, out.contains("message: 字段lines.nope不存在!请修改后重新导入;"));
		assertEquals("[number, lines.qty]", fields("inputs", "input_field"));
		// The imported line field's description is its full path.
		assertEquals("lines.qty", view().getModel().getEntryRowEntity("inputs", 1).get("input_description"));
	}

	@Test
	public void aQueryNeedsOutputsAndFiltersOnItsInputs() {
		String out = run(FORM, "set metadata " + TABLE, "op importinputfields", "open isc_apic_meta_importfield", "close {\"inputStr\": \"number\"}");
		// number exists on the table, so the import reports no message.
		assertFalse(out, out.contains("message:"));
		// Save is blocked while the outputs are empty.
		assertTrue(run("op save").contains("tip: 查询操作输出参数不能为空"));
		run("op importoutputfields", "open isc_apic_meta_importfield", "close {\"inputStr\": \"id\\nname\"}", "op newentry filter_entries",
				"double filter_entries 0 filter_column", "open isc_meta_properties", "close {\"$row\": 0, \"number\": \"name\", \"name\": \"名称\"}");
		// A filter whose comparison variable is not an input fails the save.
		assertTrue(run("set filter_value name 0", "op save").contains("tip: 自定义条件的条件字段“name”比较变量不存在"));
		run("tab tabap tabcusfilter");
		// On the custom-filter tab, the value list offers only the imported input number.
		assertEquals("[number=number]", String.valueOf(state("filter_value", "items")));
		assertTrue(run("set filter_value number 0", "op save").contains("success: save succeeded"));
	}

	@Test
	public void aSaveNeedsACandidateKeyAndReturnsTheKeyAndTheResultType() {
		orderSaveApi();
		// With no candidate key among the inputs the save is refused; marking row 0, number, as
		// the key lets it through.
		assertTrue(run("op save").contains("tip: SAVE操作的输入参数未选择候选键"));
		String out = run("set input_is_judge_key true 0", "op save");
		assertTrue(out, out.contains("message: SAVE操作只会返回主键及操作保存类型") && out.contains("success: save succeeded"));
		// The save operation's outputs are replaced by the key and the operation type.
		assertEquals("[id, type]", fields("outputs", "output_field"));
	}

	@Test
	public void aTestStartsFromASampleInputAndDocumentsAreExported() throws IOException {
		// Testing needs a saved API first.
		assertTrue(run(FORM, "op test").contains("tip: 请先保存API。"));
		orderSaveApi();
		String out = run("set input_is_judge_key true 0", "op save", "op test");
		// Whitespace is stripped before matching; the sample gives empty text for the string field
		// and 0.0 for the decimal line quantity.
		assertTrue(out, out.contains("form shown: isc_apic_test") && out.replaceAll("\\s", "").contains("input={\"number\":\"\",\"lines\":[{\"qty\":0.0}]}"));
		// Re-encoded to bytes and decoded as UTF-8 to read the Chinese text of the XML.
		String xml = new String(download(run("op export_xml"), "xml").getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
		// number carries the candidate key flag set before the save, and lines.qty does not.
		assertTrue(xml, xml.contains("<object_type>实体</object_type>") && xml.contains("field=\"lines.qty\" judge_key=\"false\"")
				&& xml.contains("field=\"number\" judge_key=\"true\""));
		String pdf = download(run("op export_pdf"), "pdf");
		// a PDF in the reader's Chinese font, its text in UCS-2: 输入参数 is among it
		assertTrue(pdf.startsWith("%PDF-1.4") && pdf.contains("/BaseFont /STSong-Light /Encoding /UniGB-UCS2-H") && pdf.contains("<8F93516553C26570>"));
	}
}
