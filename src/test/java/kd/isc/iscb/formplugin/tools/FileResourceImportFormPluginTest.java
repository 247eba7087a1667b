/*
 * Drives the resource import bill end to end. An exported data copy scheme, or a hand-written JSON
 * file, is uploaded and saved, which parses it into main resource rows and referenced resource
 * rows; the bill is then imported. Tests check each row's number, state and operation in the two
 * entry tables, the error and omission texts shown per row, and the force cover, diff compare and
 * reference mode operations. Rows seeded under the prefix fri are numbered from BASE and removed
 * after every test.
 */
package kd.isc.iscb.formplugin.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Path;

import org.junit.After;
import org.junit.Test;

import kd.isc.iscb.formplugin.ResourceTestCase;

public class FileResourceImportFormPluginTest extends ResourceTestCase {
	/**
	 * Base id of the seeded rows; BASE + 6 is the data copy scheme and BASE + 3 the data source.
	 */
	private static final long BASE = 9_413_100L;

	@After
	public void cleanUp() {
		// Runs after each test whether it passed or not, so rows seeded with the fri prefix never
		// reach the next test.
		clean(BASE, "fri");
	}

	/** The exported file of the scheme, uploaded and parsed into a new import bill. */
	private String parse(String entity, Path... files) {
		// The entity parameter sets the resource type the file's main rows must have; a row of
		// another type fails, as the service flow row below shows.
		run("open isc_dts_imp tools.FileResourceImportFormPlugin entity=" + entity);
		for (Path f : files) {
			run("upload attachmentpanel " + f);
		}
		// Saving parses the uploaded files, and the save output is passed through finishJob before
		// it is returned.
		return finishJob(run("op save"));
	}

	private Path export() {
		// Selects scheme BASE + 6 in the data copy list, exports it and returns the downloaded
		// file.
		return downloaded(run("list isc_data_copy dc.DataCopyListPlugin", "select " + (BASE + 6), "op exportschema", "close"));
	}

	private String imported() {
		return finishJob(run("op import", "confirm import yes"));
	}

	private String rows(String table) {
		// Rows of the given entry table for the current bill, in entry order, so tests can compare
		// the positions of numbers in the text.
		return run("sql select fnumber, fstate, foperation from " + table + " where fid = " + value("id") + " order by fseq");
	}

	@Test
	public void importsAnExportedSchemeWithTheResourcesItRefersTo() {
		seed(BASE, "fri");
		Path file = export();
		run("sql delete from t_iscb_data_copy where fid = " + (BASE + 6));
		String out = parse("isc_data_copy", file);
		assertTrue(out, out.contains("success: 请检查资源文件数据，确认后再点击“导入”。"));
		assertEquals("PARSED", value("progress"));
		assertTrue(rows("t_iscb_dts_imp_mrs2").contains("fnumber=fri_dc, fstate=READY, foperation=UPDATE"));
		out = rows("t_iscb_dts_imp_rrs2");
		// Referenced resources are listed in dependency order: type, then link, then data source,
		// then source schema.
		assertTrue(out, out.contains("fnumber=fri_type, fstate=READY, foperation=INSERT") && out.indexOf("fri_type") < out.indexOf("fri_link")
				&& out.indexOf("fri_link") < out.indexOf("fri_ds") && out.indexOf("fri_ds") < out.indexOf("fri_src"));

		imported();
		assertEquals("IMPORTED", value("progress"));
		assertEquals("SUCCESS", value("state"));
		assertTrue(rows("t_iscb_dts_imp_mrs2").contains("fnumber=fri_dc, fstate=SUCCESS"));
		// The data source already exists locally, so by default it is associated rather than
		// overwritten and its row is OMITTED.
		assertTrue(rows("t_iscb_dts_imp_rrs2").contains("fnumber=fri_ds, fstate=OMITTED"));
		out = run("sql select d.fid, s.fnumber, count(m.fentryid) n from t_iscb_data_copy d join t_isc_metadata_schema s on s.fid = d.fsource_schema"
				+ " join t_iscb_data_copy_mapping m on m.fid = d.fid where d.fnumber = 'fri_dc' group by d.fid, s.fnumber");
		// The scheme keeps id BASE + 6, points to the imported source schema and has both of its
		// mappings.
		assertTrue(out, out.contains("fid=" + (BASE + 6) + ", fnumber=fri_src, n=2"));
		out = run("row ref_resources 2", "op view_ref_res_omit");
		assertTrue(out, out.contains("导入方式为“关联”：本地已有资源 Integrated system(isc_data_source) fri_ds，使用本地的资源，不覆盖。"));
	}

	@Test
	public void rowsThatCannotBeImportedFailWithTheirError() {
		seed(BASE, "fri");
		// Four rows: a scheme whose source schema exists nowhere, a service flow in a data copy
		// import, and a scheme that refers to a schema row marked $isref, whose group fri_ds3 is
		// not present anywhere.
		Path broken = file("broken.json", "[{\"type\": \"isc_data_copy\", \"number\": \"fri_dc2\", \"data\": {\"number\": \"fri_dc2\", \"name\": \"Orphan\", "
				+ "\"source_schema\": \"fri_nowhere\"}}, {\"type\": \"isc_service_flow\", \"number\": \"fri_sf2\", \"data\": {\"number\": \"fri_sf2\"}},"
				+ " {\"type\": \"isc_data_copy\", \"number\": \"fri_dc3\", \"data\": {\"number\": \"fri_dc3\", \"source_schema\": \"fri_src3\"}},"
				+ " {\"type\": \"isc_metadata_schema\", \"number\": \"fri_src3\", \"$isref\": true, \"data\": {\"number\": \"fri_src3\", \"group\": \"fri_ds3\"}}]");
		// The second file is not a valid zip, so it yields a failed row with no number, which is
		// row 0.
		parse("isc_data_copy", broken, file("bad.zip", "not a zip"));
		String out = rows("t_iscb_dts_imp_mrs2");
		assertTrue(out, out.contains("fnumber=fri_dc2, fstate=FAILED") && out.contains("fnumber=fri_sf2, fstate=FAILED") && out.contains("fnumber=null, fstate=FAILED"));
		out = run("row main_resources 1", "show");
		assertTrue(out, out.contains("control btn_main_res_stacktrace {visible=true}"));
		out = run("op view_main_res_error");
		assertTrue(out, out.contains("引用的资源在资源文件与本地都不存在：Integration object(isc_metadata_schema) fri_nowhere"));
		assertTrue(run("row main_resources 2", "op view_main_res_error").contains("资源类型 Service flow(isc_service_flow) 与导入的类型 Data copy scheme(isc_data_copy) 不一致。"));
		assertTrue(run("row main_resources 0", "op view_main_res_error").contains("资源文件 bad.zip 无法解析"));
		// 引用的资源的行失败时，引用它的行同样失败
		assertTrue(rows("t_iscb_dts_imp_rrs2").contains("fnumber=fri_src3, fstate=FAILED") && rows("t_iscb_dts_imp_mrs2").contains("fnumber=fri_dc3, fstate=FAILED"));
		assertTrue(run("row main_resources 3", "op view_main_res_error").contains("引用的资源解析失败：Integration object(isc_metadata_schema) fri_src3"));

		imported();
		assertEquals("FAILED", value("state"));
		assertEquals("n=0", run("sql select count(*) n from t_iscb_data_copy where fnumber in ('fri_dc2', 'fri_dc3')").trim().split("\n")[1].trim());
	}

	@Test
	public void aSchemeChangedHereIsOmittedUntilItIsForcedOver() {
		seed(BASE, "fri");
		Path file = export();
		// The local modify time is later than the one stored in the exported file, so the import
		// omits the scheme rather than overwriting local changes.
		run("sql update t_iscb_data_copy set fname = 'Changed here', fmodifytime = TIMESTAMP '2024-06-01 08:00:00' where fid = " + (BASE + 6));
		parse("isc_data_copy", file);
		imported();
		assertTrue(rows("t_iscb_dts_imp_mrs2").contains("fnumber=fri_dc, fstate=OMITTED"));
		String out = run("row main_resources 0", "show");
		assertTrue(out, out.contains("control btn_main_force_cover {visible=true}"));
		out = run("op view_main_res_omit");
		assertTrue(out, out.contains("本地资源 Data copy scheme(isc_data_copy) fri_dc 修改于 2024-06-01 08:00:00，晚于资源文件中的 2024-05-01 10:00:00"));

		// After confirmation, force cover writes the file's content over the local scheme,
		// bringing back its exported name.
		out = run("op btn_main_force_cover", "confirm force_import yes");
		assertTrue(out, out.contains("success: 覆盖成功"));
		assertTrue(rows("t_iscb_dts_imp_mrs2").contains("fnumber=fri_dc, fstate=SUCCESS"));
		assertTrue(run("sql select fname from t_iscb_data_copy where fid = " + (BASE + 6)).contains("fname=Copy orders"));
	}

	@Test
	public void comparesARowWithTheLocalCopyAndReferencesCanBeOverwritten() {
		seed(BASE, "fri");
		Path file = export();
		run("sql update t_isc_data_source set fname = 'Renamed here' where fid = " + (BASE + 3));
		parse("isc_data_copy", file);
		String out = run("row main_resources 0", "op main_res_diff_comp");
		assertTrue(out, out.contains("form shown: isc_diff_comp Modal") && out.contains("$version=本地内容（旧）") && out.contains("$version=资源内容（新）"));

		// Reference row 2 is the data source; switching it to the overwrite mode makes the import
		// update it and restore its exported name.
		out = run("select ref_resources 2", "op ref_res_mode_update");
		assertTrue(out, out.contains("success: 选定的1个依赖资源已被设置为“覆盖”导入方式。"));
		imported();
		assertTrue(rows("t_iscb_dts_imp_rrs2").contains("fnumber=fri_ds, fstate=SUCCESS, foperation=UPDATE"));
		assertTrue(run("sql select fname from t_isc_data_source where fid = " + (BASE + 3)).contains("fname=Source"));
	}

	@Test
	public void whiteListsAlreadyHereAreNotImportedAgain() {
		// A white list with the same number already exists locally before the file is parsed.
		run("sql insert into t_isc_white_list (fid, fnumber, fname) values (" + (BASE + 80) + ", 'fri_wl_here', 'Here')");
		Path file = file("white.json", "[{\"type\": \"isc_white_list\", \"number\": \"fri_wl_here\", \"data\": {\"number\": \"fri_wl_here\", \"name\": \"Here\"}},"
				+ " {\"type\": \"isc_white_list\", \"number\": \"fri_wl_new\", \"data\": {\"number\": \"fri_wl_new\", \"name\": \"New\"}}]");
		parse("isc_white_list", file);
		String out = finishJob(run("op import", "confirm import yes"));
		out = rows("t_iscb_dts_imp_mrs2");
		assertTrue(out, out.contains("fnumber=fri_wl_here, fstate=OMITTED") && out.contains("fnumber=fri_wl_new, fstate=SUCCESS"));
		assertTrue(run("row main_resources 0", "op view_main_res_omit").contains("此白名单在当前环境中许可状态为正常，无需导入"));
	}
}
