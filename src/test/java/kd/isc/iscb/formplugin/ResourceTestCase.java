package kd.isc.iscb.formplugin;

import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;

import kd.bos.id.IDService;

/** Resources for the tests of import, export, solutions and the health report: rows, files, jobs, the market. */
public abstract class ResourceTestCase extends HostTestCase {
	/** The last id given before the test: the import bills and jobs the test made have greater ones. */
	private long mark;

	@Before
	public void mark() {
		// clean() deletes the job, import and compare rows with fid > mark, so this must run
		// before the test creates any of them.
		mark = IDService.get().genLongId();
	}

	/**
	 * A connection type, a link of it, a data source on the link, two integration objects of the source, a data copy
	 * scheme between them (two mappings, one a candidate key) and a flow using the scheme: ids base+1 .. base+7,
	 * numbers tag_type, tag_link, tag_ds, tag_src, tag_tar, tag_dc, tag_sf.
	 */
	protected void seed(long base, String tag) {
		// Every seeded row gets the same modify time.
		String t = "TIMESTAMP '2024-05-01 10:00:00'";
		// Parents are inserted before the rows that point at them: type, link, source, the two
		// objects, scheme, its mappings, flow, flow resource. Entry ids base+61, base+62 and
		// base+71 also fall within the base .. base+99 range.
		run("sql insert into t_iscb_connection_type (fid, fnumber, fname, fenable, fmodifytime) values (" + (base + 1) + ", '" + tag + "_type', 'Type', '1', " + t + ")",
				"sql insert into t_isc_database_link (fid, fnumber, fname, fdum_link, fenable, fmodifytime) values (" + (base + 2) + ", '" + tag + "_link', 'Link', " + (base + 1) + ", '1', " + t + ")",
				"sql insert into t_isc_data_source (fid, fnumber, fname, fdblink, fmodifytime) values (" + (base + 3) + ", '" + tag + "_ds', 'Source', " + (base + 2) + ", " + t + ")",
				"sql insert into t_isc_metadata_schema (fid, fnumber, fname, fgroup, fmodifytime) values (" + (base + 4) + ", '" + tag + "_src', 'Orders', " + (base + 3) + ", " + t
						+ "), (" + (base + 5) + ", '" + tag + "_tar', 'Order copy', " + (base + 3) + ", " + t + ")",
				"sql insert into t_iscb_data_copy (fid, fnumber, fname, fsource_schema, ftarget_schema, fenable, fmodifytime) values (" + (base + 6) + ", '" + tag + "_dc', 'Copy orders', "
						+ (base + 4) + ", " + (base + 5) + ", '1', " + t + ")",
				"sql insert into t_iscb_data_copy_mapping (fentryid, fid, fseq, fmapping_tar_column, fmapping_src_column, fcandidate_key) values (" + (base + 61) + ", " + (base + 6)
						+ ", 1, 'id', 'id', '1'), (" + (base + 62) + ", " + (base + 6) + ", 2, 'amount', 'amount', '0')",
				"sql insert into t_isc_service_flow (fid, fnumber, fname, fversion, fmodifytime) values (" + (base + 7) + ", '" + tag + "_sf', 'Order flow', '1.0', " + t + ")",
				"sql insert into t_isc_service_flow_res (fentryid, fid, fseq, fres_alias, fres_category, fresouce) values (" + (base + 71) + ", " + (base + 7)
						+ ", 1, 'copy', 'isc_data_copy', " + (base + 6) + ")");
	}

	/** The rows of seed made a solution tag_sol (the scheme and the flow its main resources) in the solution form, left open; its id. */
	protected long makeSolution(long base, String tag) {
		// The scheme (base+6) and the flow (base+7) must exist before the resource picker can
		// select them.
		seed(base, tag);
		// The picker first selects the scheme, then switches its tree to service flows and selects
		// the flow; both become main resources.
		run("open isc_solution_center_m solution.SolutionCenterManageFormPlugin", "set number " + tag + "_sol", "set name Order solution", "set version 1.0",
				"set group 1", "op add_main_res", "open isc_resource_f7 solution.ResourceF7FormPlugin", "select billlistap " + (base + 6),
				"node treeviewap isc_service_flow", "select billlistap " + (base + 7), "click btnok");
		// Saving answers the preset prompt and starts a job. The id is read only after finishJob
		// has asserted that the job completed.
		finishJob(run("op save", "confirm presetSave yes"));
		return ((Number) value("id")).longValue();
	}

	/** Drops the rows of seed (and those the tests made with numbers of the tag), with the import bills of the tag's files. */
	protected void clean(long base, String tag) {
		// The underscore is escaped so it matches only itself: tag "rc" matches "rc_type" but not
		// "rcxtype". The fid range catches rows of seed whose numbers do not carry the tag.
		String like = " where fnumber like '" + tag + "\\_%' escape '\\' or fid between " + base + " and " + (base + 99);
		for (String table : new String[] { "t_iscb_connection_type", "t_isc_database_link", "t_isc_data_source", "t_isc_metadata_schema", "t_iscb_data_copy",
				"t_isc_service_flow", "t_isc_solution_center", "t_isc_res_recycle", "t_isc_solution_domain", "t_isc_white_list" }) {
			run("sql delete from " + table + like);
		}
		// Entry rows are removed by orphaned fid, so this must run after their heads are deleted
		// above.
		run("sql delete from t_iscb_data_copy_mapping where fid not in (select fid from t_iscb_data_copy)",
				"sql delete from t_isc_service_flow_res where fid not in (select fid from t_isc_service_flow)",
				"sql delete from t_isc_solution_mr where fid not in (select fid from t_isc_solution_center)",
				"sql delete from t_isc_solution_rr where fid not in (select fid from t_isc_solution_center)");
		// These rows carry no tag number and are matched only by ids given after mark().
		for (String table : new String[] { "t_iscb_dts_imp_mrs2", "t_iscb_dts_imp_rrs2", "t_iscb_dts_imp2", "t_isc_job_inst", "t_isc_resource_compare", "t_isc_resource_compare_mr", "t_isc_resource_compare_rr" }) {
			run("sql delete from " + table + " where fid > " + mark);
		}
		// finterid is cast to bigint so it can be compared with mark as a number.
		run("sql delete from t_bos_attachment where fformid = 'isc_dts_imp' and cast(finterid as bigint) > " + mark);
	}

	/** Waits until the job whose form the output shows has ended; the user then closes that form. */
	protected String finishJob(String out) {
		// The job id is taken from the line that shows the modal executor form.
		Matcher m = Pattern.compile("isc_job_executor Modal ADDNEW \\{jobId=(\\d+)\\}").matcher(out);
		assertTrue(out, m.find());
		String state = "";
		// Polls at most 200 times, 50 ms apart (about 10 s), until a final state appears. If the
		// job never ends, the assert below fails and shows the last query output.
		for (int i = 0; i < 200 && !state.matches("(?s).*fstate=(COMPLETED|FAILED|CANCELLED).*"); i++) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				// Restores the interrupt flag; polling goes on.
				Thread.currentThread().interrupt();
			}
			state = run("sql select fstate, ferror_tag from t_isc_job_inst where fid = " + m.group(1));
		}
		assertTrue(state, state.contains("fstate=COMPLETED"));
		// Closes the executor form, as a user would after the job ends.
		return run("open isc_job_executor", "close");
	}

	/** A file of this content in a new folder. */
	protected static Path file(String name, String content) {
		try {
			// Each call gets a new folder, so files with the same name do not clash.
			Path f = Files.createTempDirectory("rc13").resolve(name);
			Files.write(f, content.getBytes(StandardCharsets.UTF_8));
			return f;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The file a URL the output shows (tempfile download) holds. */
	protected static Path downloaded(String out) {
		Matcher m = Pattern.compile("url: \\S+download\\.do\\?id=(\\S+)&name=(\\S+)").matcher(out);
		assertTrue(out, m.find());
		// Downloads are looked up under isc.tempfile.dir, or target/tempfiles when that property
		// is unset, in a subfolder named by the id.
		return Paths.get(System.getProperty("isc.tempfile.dir", "target/tempfiles"), m.group(1), m.group(2));
	}

	/** The folder of the market stand-in, started on it. */
	protected static Path market() {
		String dir = System.getProperty("isc.market.dir");
		try {
			// The folder is created once and kept in the system property, so later calls in the
			// same JVM reuse it.
			if (dir == null) {
				dir = Files.createTempDirectory("market").toString();
				System.setProperty("isc.market.dir", dir);
			}
			Files.createDirectories(Paths.get(dir, "solutions"));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		isc.market.MarketServer.start();
		return Paths.get(dir);
	}
}
