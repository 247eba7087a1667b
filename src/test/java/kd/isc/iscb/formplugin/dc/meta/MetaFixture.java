/*
 * Builds shared fixtures for the metadata screen tests: a self connection and a PostgreSQL
 * connection with their data sources, at ids derived from a base number. It also saves integration
 * objects through the platform's data services and runs raw SQL on the platform database or on the
 * test PostgreSQL database. A test class calls sources at start and drop at the end with the same
 * base, and calls meta in between for each object it needs.
 */
package kd.isc.iscb.formplugin.dc.meta;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.connector.jdbc.JdbcConnectionFactory;
import kd.isc.iscb.platform.core.connector.self.SelfConnectionFactory;

/** Data sources and integration objects for the tests of the metadata screens. */
public class MetaFixture {

	/** A self data source base + 11 (link base + 1) and a pgsql one base + 12 (link base + 2, database isc). */
	public static void sources(long base) {
		// Connection types are merged by key, so every class that shares them can call sources,
		// and drop does not remove them. The links get base + 1 and base + 2 and the data sources
		// get base + 11 and base + 12, with names that carry the base.
		h2("merge into t_iscb_connection_type (fid, fnumber, fname, ffactory_class) key (fid) values (8450001, 'self_m845', 'Self', '"
				+ SelfConnectionFactory.class.getName() + "'), (8450002, 'pgsql', 'PG', '" + JdbcConnectionFactory.class.getName() + "')",
				"insert into t_isc_database_link (fid, fnumber, fname, fdatabase_type, fdum_link, fserver_ip, fserver_port, fuser, fpassword, fsql_database) values ("
						+ (base + 1) + ", 'self" + base + "', 'Self', 'self_m845', 8450001, null, null, null, null, null), (" + (base + 2) + ", 'pg"
						+ base + "', 'PG', 'pgsql', 8450002, '127.0.0.1', '" + System.getProperty("isc.test.pg.port") + "', 'isc', 'isc', 'isc')",
				"insert into t_isc_data_source (fid, fnumber, fname, fdblink) values (" + (base + 11) + ", 'self_ds" + base + "', '本系统" + base + "', "
						+ (base + 1) + "), (" + (base + 12) + ", 'pg_ds" + base + "', '订单库" + base + "', " + (base + 2) + ")");
	}

	/** The data sources, their objects and what was logged of them go. */
	public static void drop(long base) {
		// The objects of the two data sources are found through their group.
		String metas = "select fid from t_isc_metadata_schema where fgroup in (" + (base + 11) + ", " + (base + 12) + ")";
		// Dependent rows go first: object histories and property rows, then the objects, then the
		// jobs and logs owned by the data sources, then the data sources, and the links last.
		h2("delete from t_isc_res_history where fresid in (" + metas + ")", "delete from t_isc_metadata_schema_e where fid in (" + metas + ")",
				"delete from t_isc_metadata_schema where fgroup in (" + (base + 11) + ", " + (base + 12) + ")",
				"delete from t_isc_job_inst where fjob_owner in (" + (base + 11) + ", " + (base + 12) + ")",
				"delete from t_isc_operation_log where fschemaid in (" + (base + 11) + ", " + (base + 12) + ")",
				"delete from t_isc_data_source where fid in (" + (base + 11) + ", " + (base + 12) + ")",
				"delete from t_isc_database_link where fid in (" + (base + 1) + ", " + (base + 2) + ")");
	}

	/** An integration object (its number is its full name) with properties "name:DATA_TYPE[:data_schema]". */
	public static void meta(long id, long group, String number, String name, String type, String... props) {
		DynamicObject meta = BusinessDataServiceHelper.newDynamicObject("isc_metadata_schema");
		meta.set("id", id);
		meta.set("number", number);
		meta.set("name", name);
		meta.set("full_name", number);
		meta.set("type", type);
		// The group is the data source loaded by id, so sources must already have run for it.
		meta.set("group", BusinessDataServiceHelper.loadSingle(group, "isc_data_source"));
		for (String p : props) {
			// Each spec splits on colons into a name, a data type and an optional referenced
			// object; a spec without a colon fails with an index error at w[1].
			String[] w = p.split(":");
			DynamicObject row = meta.getDynamicObjectCollection("prop_entryentity").addNew();
			row.set("prop_name", w[0]);
			row.set("prop_label", w[0]);
			row.set("data_type", w[1]);
			row.set("data_schema", w.length > 2 ? w[2] : null);
			// Only a property named id is marked as a primary key.
			row.set("is_primary_key", "id".equals(w[0]));
		}
		SaveServiceHelper.save(new DynamicObject[] { meta });
	}

	public static void h2(String... statements) {
		// Runs on the platform database connection and rethrows SQL errors unchecked, so the
		// fixtures need no throws clause.
		try (Connection cn = DB.getConnection()) {
			run(cn, statements);
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Statements on the test PostgreSQL database. */
	public static void pg(String... statements) {
		// Connects to the local PostgreSQL server on the port given in isc.test.pg.port, using
		// database isc with user and password isc.
		try (Connection cn = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:" + System.getProperty("isc.test.pg.port") + "/isc", "isc", "isc")) {
			run(cn, statements);
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void run(Connection cn, String... statements) throws SQLException {
		// One statement object runs each string in order, and the first failure stops the rest.
		try (Statement st = cn.createStatement()) {
			for (String s : statements) {
				st.execute(s);
			}
		}
	}
}
