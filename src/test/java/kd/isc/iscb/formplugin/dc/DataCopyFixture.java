package kd.isc.iscb.formplugin.dc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.formplugin.HostTestCase;
import kd.isc.iscb.formplugin.dc.meta.MetaFixture;
import kd.isc.iscb.platform.core.dc.DataCopyTask;
import kd.isc.iscb.util.dt.D;

/** Schemes, triggers and runs for the tests of the data copy. */
public class DataCopyFixture {

	/** A scheme from src to tar with mappings "src>tar[*][:rule]" (* a key; src "=value" a fixed value). */
	public static DynamicObject scheme(long id, long src, long tar, String script, String... mappings) {
		DynamicObject s = BusinessDataServiceHelper.newDynamicObject("isc_data_copy");
		s.set("id", id);
		s.set("number", "dc" + id);
		s.set("name", "dc" + id);
		s.set("source_schema", src);
		s.set("target_schema", tar);
		// Source and target systems come from the two metadata objects, so both must already
		// exist.
		s.set("data_source", BusinessDataServiceHelper.loadSingle(src, "isc_metadata_schema").get("group"));
		s.set("data_target", BusinessDataServiceHelper.loadSingle(tar, "isc_metadata_schema").get("group"));
		s.set("mapping_script", script);
		for (String m : mappings) {
			// "grade>grade:8613031" splits to [grade, grade, 8613031]; "=A>code*" gives the fixed
			// value A and the key column code.
			String[] w = m.split("[>:]");
			DynamicObject row = s.getDynamicObjectCollection("mapping_entries").addNew();
			row.set(w[0].startsWith("=") ? "fixed_value" : "mapping_src_column", w[0].startsWith("=") ? w[0].substring(1) : w[0]);
			row.set("mapping_tar_column", w[1].replace("*", ""));
			row.set("candidate_key", w[1].endsWith("*"));
			// A mapping without a rule stores 0.
			row.set("value_conver_rule", w.length > 2 ? D.l(w[2]) : 0L);
		}
		return s;
	}

	/** Saves the scheme and a manual trigger of it (id given) with params "name=value"; the trigger's id. */
	public static long trigger(DynamicObject scheme, long id, String... params) {
		SaveServiceHelper.save(new DynamicObject[] { scheme });
		// The trigger is written straight to the table, enabled and manual.
		MetaFixture.h2("insert into t_isc_data_copy_trigger (fid, fnumber, fname, ftrigger_type, fenable, fdata_copy) values (" + id + ", 't" + id
				+ "', 't" + id + "', 'manual', '1', " + scheme.getPkValue() + ")");
		for (int i = 0; i < params.length; i++) {
			// Entry ids are id * 10 + i: trigger 935 gets 9350, 9351 and so on, so ten or more
			// params reach the next trigger's ids. A value is cut at its next "=".
			MetaFixture.h2("insert into t_isc_data_copy_trigger_p (fentryid, fid, fseq, fparams_name, fparams_value) values (" + (id * 10 + i) + ", " + id
					+ ", " + i + ", '" + params[i].split("=")[0] + "', '" + params[i].split("=")[1] + "')");
		}
		return id;
	}

	/** Starts an execution of the trigger (or the execution again as a retry) and waits for its end. */
	public static DynamicObject execute(long triggerId, DynamicObject retry) {
		// A retry reuses the given execution; a new one starts with no arguments.
		DynamicObject execution = retry != null ? retry : DataCopyTask.create(triggerId, new HashMap<String, Object>());
		HostTestCase.licensed(() -> {
			DataCopyTask.start(execution, retry == null);
			return null;
		});
		return await(execution.getPkValue());
	}

	public static DynamicObject await(Object executionId) {
		// 300 polls of 100 ms give an execution about 30 seconds to end.
		for (int i = 0; i < 300; i++) {
			D.sleep(100);
			DynamicObject e = BusinessDataServiceHelper.loadSingle(executionId, "isc_data_copy_execution");
			// A final state alone is not enough; end_time must be written too.
			if (e != null && "SPFT".contains(D.s(e.get("state"))) && e.get("end_time") != null) {
				return e;
			}
		}
		throw new AssertionError("execution did not end");
	}

	/** The schemes in the id range, their triggers, executions and logs go. */
	public static void drop(long from, long to) {
		// Both ends of the range are included.
		drop("fid between " + from + " and " + to);
	}

	/** The schemes that meet the condition, their triggers, executions and logs go. */
	public static void drop(String where) {
		// The job and param deletes find their executions by subquery, so they run before the
		// executions go; the scheme rows go last because every other delete finds its rows through
		// them.
		String schemes = " in (select fid from t_iscb_data_copy where " + where + ")";
		String executions = "select fid from t_isc_data_copy_execution where fdata_copy_schama" + schemes;
		MetaFixture.h2("delete from t_isc_data_copy_exec_log where fdata_copy_schema" + schemes, "delete from t_isc_job_inst where fjob_owner in (" + executions + ")",
				"delete from t_isc_data_copy_exec_param where fid in (" + executions + ")",
				"delete from t_isc_data_copy_execution where fdata_copy_schama" + schemes,
				"delete from t_isc_data_copy_trigger_p where fid in (select fid from t_isc_data_copy_trigger where fdata_copy" + schemes + ")",
				"delete from t_isc_data_copy_trigger where fdata_copy" + schemes);
		for (String entry : new String[] { "mapping", "filter", "relation", "sort", "param", "action", "func" }) {
			MetaFixture.h2("delete from t_iscb_data_copy_" + entry + " where fid" + schemes);
		}
		MetaFixture.h2("delete from t_iscb_data_copy where " + where);
	}

	/** Rows of a query on the test PostgreSQL database, their columns joined by blanks. */
	public static String pgRows(String query) {
		List<String> rows = new ArrayList<>();
		// The port comes from the system property isc.test.pg.port.
		try (Connection cn = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:" + System.getProperty("isc.test.pg.port") + "/isc", "isc", "isc");
				ResultSet rs = cn.createStatement().executeQuery(query)) {
			while (rs.next()) {
				StringBuilder sb = new StringBuilder();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					// A null column appears as "null".
					sb.append(i > 1 ? " " : "").append(rs.getString(i));
				}
				rows.add(sb.toString());
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
		// List.toString gives "[a b, c d]" for two rows of two columns.
		return rows.toString();
	}
}
