package kd.isc.iscb.formplugin.dc;

import java.sql.Connection;

import kd.bos.db.tx.TX;
import kd.bos.runner.Runner;
import kd.isc.iscb.platform.core.connector.self.SelfConnectionFactory;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;

/**
 * The rows the execution and trigger tests share (ids 935xxxx): a source system on this platform's
 * own database, an integration object with two events and its key, a scheme from it with a parameter
 * and candidate keys, a scheme from an event source, two manual triggers, their executions and a second user.
 */
public final class DcFixture {
	/**
	 * All ids lie in 9350000–9359999, which drop() deletes by range.
	 */
	public static final long SCHEME = 9350001L;
	public static final long EVT_SCHEME = 9350002L;
	public static final long TRIGGER = 9350401L;
	public static final long USER = 9350301L;

	private DcFixture() {
	}

	public static void create(Runner runner) {
		runner.run("sql insert into t_sec_user (fid, fnumber, fname) values (9350301, 'jane935', 'Jane')");
		runner.run("sql insert into t_iscb_connection_type (fid, fnumber, fname, ffactory_class) values (9350201, 'self935', 'Self', '"
				+ SelfConnectionFactory.class.getName() + "')");
		// fdum_link points at connection type 9350201, so the link uses SelfConnectionFactory.
		runner.run("sql insert into t_isc_database_link (fid, fnumber, fdatabase_type, fdum_link) values (9350202, 'self935', 'self935', 9350201)");
		runner.run("sql insert into t_isc_data_source (fid, fnumber, fname, fdblink) values (9350203, 'ds935', 'Orders system', 9350202)");
		runner.run("sql insert into t_isc_metadata_schema (fid, fnumber, fname, ffull_name, ftype, fgroup) values "
				+ "(9350101, 'orders935', 'Orders', 'orders935', 'TABLE', 9350203), (9350102, 'evt935', 'Order events', 'evt935', 'EVT_RSC', 9350203)");
		runner.run("sql insert into t_isc_metadata_schema_e (fentryid, fid, fseq, fprop_name, fprop_label, fis_primary_key) values "
				+ "(9350111, 9350101, 1, 'id', 'Order id', '1'), (9350112, 9350101, 2, 'code', 'Code', '0')");
		runner.run("sql insert into t_isc_metadata_schema_ev (fentryid, fid, fseq, fevent_number, fevent_label) values "
				+ "(9350121, 9350101, 1, 'save', 'Saved'), (9350122, 9350101, 2, 'delete', 'Deleted')");
		runner.run("sql insert into t_iscb_data_copy (fid, fnumber, fname, fsource_schema, fdata_source, fenable) values "
				+ "(9350001, 'dc935', 'Orders copy', 9350101, 9350203, '1'), (9350002, 'dcevt935', 'Order events copy', 9350102, 9350203, '1')");
		runner.run("sql insert into t_iscb_data_copy_param (fentryid, fid, fseq, fparams_name, fparams_label, fparams_data_type) values "
				+ "(9350011, 9350001, 1, 'qty', 'Quantity', 'int')");
		runner.run("sql insert into t_iscb_data_copy_mapping (fentryid, fid, fseq, fmapping_src_column, fsrc_desc, fcandidate_key, fmapping_tar_column) values "
				+ "(9350021, 9350001, 1, 'code', 'Order code', '1', 'number'), (9350022, 9350001, 2, 'org', 'Organisation', '1', 'org'), "
				+ "(9350023, 9350001, 3, 'qty', 'Quantity', '0', 'qty')");
		runner.run("sql insert into t_isc_data_copy_trigger (fid, fnumber, fname, ftrigger_type, fenable, fdata_copy) values "
				+ "(9350401, 'tr935', 'Orders nightly', 'manual', '1', 9350001)");
		runner.run("sql insert into t_isc_data_copy_trigger_p (fentryid, fid, fseq, fparams_name, fparams_label, fparams_data_type, fparams_value) values "
				+ "(9350411, 9350401, 1, 'qty', 'Quantity', 'int', '5')");
		// a failed execution (9350501), a finished one (9350502) and one reading its source (9350503, of another trigger)
		runner.run("sql insert into t_isc_data_copy_trigger (fid, fnumber, fname, ftrigger_type, fenable, fdata_copy) values "
				+ "(9350402, 'tr935b', 'Orders hourly', 'manual', '1', 9350001)");
		// 9350501's fhost matches the instance id of server row 9350601, and its three source keys
		// match ftotal_count 3. 9350503 is still running, so its counts are -1.
		runner.run("sql insert into t_isc_data_copy_execution (fid, fnumber, fname, fstate, fdata_copy_trigger, fdata_copy_schama, fcreator, fmodifytime,"
				+ " ftotal_count, fsuccess_count, ffailed_count, fhost, fsource_data) values "
				+ "(9350501, 'tr935-1', 'Orders nightly', 'F', 9350401, 9350001, 9350301, '2026-01-05 10:00:00', 3, 2, 1, 'node935', '[\"A-1\",\"A-2\",\"A-3\"]'), "
				+ "(9350502, 'tr935-2', 'Orders nightly', 'S', 9350401, 9350001, 1, '2026-01-06 10:00:00', 3, 3, 0, null, null), "
				+ "(9350503, 'tr935b-1', 'Orders hourly', 'R', 9350402, 9350001, 1, '2026-01-06 11:00:00', -1, -1, -1, null, null)");
		runner.run("sql insert into t_iscb_server_instance (fid, finstance_id, fip) values (9350601, 'node935', '10.0.9.35')");
	}

	/** Removes the rows, the triggers, executions, logs and jobs made from the schemes, once their runs have ended. */
	public static void drop(Runner runner) {
		// Selected by scheme, so this also catches triggers the tests created, not only 9350401
		// and 9350402.
		String triggers = "select fid from t_isc_data_copy_trigger where fdata_copy between 9350001 and 9350099";
		String executions = "select fid from t_isc_data_copy_execution where fdata_copy_trigger in (" + triggers + ")";
		// the runs started end first: a run still going would write its execution again
		waitFor("select count(*) from t_isc_job_inst where (fjob_owner in (" + triggers + ") or fjob_owner in (" + executions
				+ ")) and fstate in ('READY', 'WAITING', 'RUNNING')", "0");
		// Deleted child before parent: jobs, logs and params go before executions, and trigger
		// entry tables before triggers.
		runner.run("sql delete from t_isc_job_inst where fjob_owner in (" + triggers + ") or fjob_owner in (" + executions + ")");
		runner.run("sql delete from t_isc_data_copy_exec_log where fdata_copy_execution in (" + executions + ")");
		runner.run("sql delete from t_isc_data_copy_exec_param where fid in (" + executions + ")");
		runner.run("sql delete from t_isc_data_copy_execution where fid in (" + executions + ")");
		for (String t : new String[] { "t_isc_data_copy_trigger_p", "t_isc_data_copy_trigger_f", "t_isc_data_copy_trigger_n" }) {
			runner.run("sql delete from " + t + " where fid in (" + triggers + ")");
		}
		runner.run("sql delete from t_isc_data_copy_trigger where fid in (" + triggers + ")");
		for (String t : new String[] { "t_iscb_data_copy_param", "t_iscb_data_copy_mapping", "t_iscb_data_copy", "t_isc_metadata_schema_e",
				"t_isc_metadata_schema_ev", "t_isc_metadata_schema", "t_isc_data_source", "t_isc_database_link", "t_iscb_connection_type", "t_sec_user", "t_iscb_server_instance" }) {
			// For entry tables fid is the parent id, which is also in range, so their rows go too.
			runner.run("sql delete from " + t + " where fid between 9350000 and 9359999");
		}
	}

	/** The first column of the first row, as text. */
	public static String scalar(String sql) {
		// A new connection for each call, closed even when the query throws.
		Connection cn = TX.getConnection("ISCB", true);
		try {
			return D.s(DbUtil.executeScalar(cn, sql));
		} finally {
			DbUtil.close(cn);
		}
	}

	/** Waits until n runs of the owner's jobs have ended (completed or failed). */
	public static void waitForRuns(Object owner, int n) {
		// Counts every ended run of the owner so far, not just those since the call. n must be the
		// running total.
		waitFor("select count(*) from t_isc_job_inst where fjob_owner = " + owner + " and fstate in ('COMPLETED', 'FAILED')", String.valueOf(n));
	}

	/** Waits (up to 20 s) until the query answers the value. */
	public static void waitFor(String sql, String value) {
		// Polls every 50 ms for up to 20 s. The values are compared as text, so a count must be
		// given as "0", not 0.
		long end = System.currentTimeMillis() + 20000L;
		while (!value.equals(scalar(sql))) {
			if (System.currentTimeMillis() > end) {
				// Queries again for the message, so it shows the latest answer, which can differ
				// from the one just compared.
				throw new AssertionError(sql + " answers " + scalar(sql) + ", not " + value);
			}
			D.sleep(50);
		}
	}
}
