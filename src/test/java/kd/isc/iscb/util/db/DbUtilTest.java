package kd.isc.iscb.util.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.Types;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.io.ObjectReader;

/**
 * What a screen saves through the ORM is what the raw SQL of the cards counts.
 */
public class DbUtilTest {

	@Test
	public void savedRowsAreWhatRawSqlAndQueriesSee() {
		// Rows are not deleted, so a unique suffix keeps numbers from clashing across runs.
		String suffix = String.valueOf(System.nanoTime());
		// Counting before and after makes rows left by earlier runs harmless.
		long before = countUnlicensed();

		DynamicObject type = BusinessDataServiceHelper.newDynamicObject("isc_connection_type");
		type.set("number", "mysql" + suffix);
		type.set("name", "MySQL");
		type.set("permit", "QUERY,DELETE");
		DynamicObject link = BusinessDataServiceHelper.newDynamicObject("isc_database_link");
		link.set("number", "link" + suffix);
		link.set("name", "Link");
		// Holds the connector's number, which the raw LEFT JOIN below matches on fnumber.
		link.set("database_type", "mysql" + suffix);
		link.set("dum_link", type);
		link.set("state", "S");
		link.set("license_info", "no");
		// The connector is saved first so that the link refers to a row that already has its key.
		SaveServiceHelper.save(new DynamicObject[] { type });
		SaveServiceHelper.save(new DynamicObject[] { link });
		long id = D.l(link.getPkValue());
		assertTrue(id > 0);

		// the card's raw SQL counts the saved row; the list's join finds its connector by number
		assertEquals(before + 1, countUnlicensed());
		Connection cn = TX.getConnection("ISCB", true);
		try {
			DataRow row = DbUtil.executeRow(cn, "SELECT a.fnumber,b.fpermit FROM t_isc_database_link a LEFT JOIN"
					+ " t_iscb_connection_type b ON a.fdatabase_type = b.fnumber WHERE a.fid = ?",
					Collections.singletonList(id), Collections.singletonList(Types.BIGINT));
			// "FNUMBER" and "fpermit" both resolve, so the test relies on DataRow keys ignoring
			// case.
			assertEquals("link" + suffix, row.get("FNUMBER"));
			assertEquals("QUERY,DELETE", row.get("fpermit"));
			assertEquals(D.l(type.getPkValue()), D.l(DbUtil.executeScalar(cn,
					"select fdum_link from t_isc_database_link where fid = ?", Arrays.asList(id), Arrays.asList(Types.BIGINT))));
		} finally {
			DbUtil.close(cn);
		}

		// a filter through the reference, result keys as selected
		DynamicObjectCollection rows = QueryServiceHelper.query("isc_database_link", "id, dum_link.number, dum_link",
				new QFilter[] { new QFilter("dum_link.number", "=", "mysql" + suffix) });
		assertEquals(1, rows.size());
		// The id comes back as a Long.
		assertEquals(Long.valueOf(id), rows.get(0).get("id"));
		assertEquals("mysql" + suffix, rows.get(0).getString("dum_link.number"));
		assertEquals(D.l(type.getPkValue()), rows.get(0).getLong("dum_link"));
		// dum_link_id filters on the stored key instead of going through the reference.
		assertTrue(QueryServiceHelper.exists("isc_database_link", new QFilter[] { new QFilter("dum_link_id", "=", type.getPkValue()) }));
		// The link's state is S, which is outside F and X.
		assertFalse(QueryServiceHelper.exists("isc_database_link", new QFilter[] {
				new QFilter("dum_link.number", "=", "mysql" + suffix).and("state", "in", Arrays.asList("F", "X")) }));

		// loaded back: the reference is the connector object
		DynamicObject loaded = BusinessDataServiceHelper.loadSingle(id, "isc_database_link");
		assertEquals("QUERY,DELETE", loaded.getDynamicObject("dum_link").getString("permit"));
		assertEquals(D.l(type.getPkValue()), loaded.getLong("dum_link_id"));
		// An id with no row gives null, not an exception.
		assertNull(BusinessDataServiceHelper.loadSingle(id + 1, "isc_database_link"));
	}

	@Test
	public void entriesAreRowsOfTheirTableAndTheReaderReadsThem() {
		DynamicObject execution = BusinessDataServiceHelper.newDynamicObject("isc_data_copy_execution");
		execution.set("number", "E" + System.nanoTime());
		execution.set("state", "F");
		// Entries are stored in their own table, keyed by the parent's fid and ordered by fseq.
		DynamicObjectCollection params = execution.getDynamicObjectCollection("params_entryentity");
		params.addNew().set("params_name", "a");
		params.addNew().set("params_name", "b");
		SaveServiceHelper.save(new DynamicObject[] { execution });

		Connection cn = TX.getConnection("ISCB", true);
		try {
			ObjectReader<DataRow> reader = DbUtil.executeQuery(cn,
					"select fparams_name from t_isc_data_copy_exec_param where fid = ? order by fseq",
					Collections.singletonList(execution.getPkValue()), Collections.singletonList(Types.BIGINT));
			List<DataRow> rows = DbUtil.toList(reader);
			// The reader is closed before its connection.
			DbUtil.close(reader);
			assertEquals(2, rows.size());
			assertEquals("b", rows.get(1).get("fparams_name"));
		} finally {
			DbUtil.close(cn);
		}
		DynamicObjectCollection found = QueryServiceHelper.query("isc_data_copy_execution", "id,params_entryentity.params_name",
				new QFilter[] { new QFilter("params_entryentity.params_name", "=", "b"), new QFilter("id", "=", execution.getPkValue()) });
		assertEquals(1, found.size());
		DynamicObject loaded = BusinessDataServiceHelper.loadSingle(execution.getPkValue(), "isc_data_copy_execution");
		assertEquals(2, loaded.getDynamicObjectCollection("params_entryentity").size());
		// seq counts from 1, so the second entry has 2.
		assertEquals(2, loaded.getDynamicObjectCollection("params_entryentity").get(1).getInt("seq"));
	}

	private static long countUnlicensed() {
		Connection cn = TX.__getConnection("ISCB", true);
		try {
			return D.l(DbUtil.executeRow(cn, "select  count(*) as num  from t_isc_database_link where flicense_info='no';",
					Collections.emptyList(), Collections.emptyList()).get("num"));
		} finally {
			DbUtil.close(cn);
		}
	}
}
