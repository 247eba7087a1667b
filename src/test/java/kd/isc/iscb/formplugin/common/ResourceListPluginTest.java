/*
 * Tests the history operations of the resource list. Two links and three history rows are inserted
 * over JDBC with fresh ids. show_history needs exactly one selected row and opens the history list
 * filtered to that resource. show_history2 does the same but passes hidden_restore.
 */
package kd.isc.iscb.formplugin.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.Types;
import java.util.Arrays;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.id.IDService;
import kd.bos.mvc.list.ListView;
import kd.isc.iscb.formplugin.HostTestCase;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;

public class ResourceListPluginTest extends HostTestCase {

	@Test
	public void showsTheHistoryOfOneSelectedResource() {
		long a = IDService.get().genLongId();
		long b = IDService.get().genLongId();
		insert("insert into t_isc_database_link (fid, fnumber) values (?, ?)", a, "hist_a_" + a);
		insert("insert into t_isc_database_link (fid, fnumber) values (?, ?)", b, "hist_b_" + b);
		long v1 = history(a, 1);
		long v2 = history(a, 2);
		history(b, 1);

		String out = run("list isc_database_link common.ResourceListPlugin", "op show_history");
		assertTrue(out, out.contains("message: 必须选择一行。"));
		out = run("select " + a + "," + b, "op show_history");
		assertTrue(out, out.contains("message: 只能选择一行。"));

		out = run("select " + a, "op show_history", "list isc_res_history");
		assertTrue(out, out.contains("form shown: list isc_res_history (bos_list) MainNewTabPage ADDNEW {} filter [resid = " + a + "]"));
		// Only the two versions of link a are listed, never b's.
		assertEquals(Arrays.asList(v1, v2), listed());

		out = run("close", "op show_history2", "list isc_res_history");
		assertTrue(out, out.contains("{hidden_restore=true} filter [resid = " + a + "]"));
		assertEquals(Arrays.asList(v1, v2), listed());
	}

	private java.util.List<Long> listed() {
		java.util.List<Long> ids = new java.util.ArrayList<>();
		for (DynamicObject row : ((ListView) view()).getList().getRows()) {
			ids.add(D.l(row.getPkValue()));
		}
		// The ids are sorted so the comparison does not depend on the order the list shows.
		java.util.Collections.sort(ids);
		return ids;
	}

	private static long history(long resid, int version) {
		long id = IDService.get().genLongId();
		// The version is concatenated into the SQL, while id and resid are bound parameters.
		insert("insert into t_isc_res_history (fid, fresid, fres_type, fversion, foperate_key) values (?, ?, 'isc_database_link', "
				+ version + ", 'save')", id, resid);
		return id;
	}

	private static void insert(String sql, Object... values) {
		// Each insert opens its own connection and closes it in finally, even if the update
		// throws.
		Connection cn = TX.getConnection("ISCB", true);
		try {
			// The first value is always bound as BIGINT. The second is bound as VARCHAR when it is
			// a String and as BIGINT otherwise.
			DbUtil.executeUpdate(cn, sql, Arrays.asList(values),
					Arrays.asList(Types.BIGINT, values[1] instanceof String ? Types.VARCHAR : Types.BIGINT));
		} finally {
			DbUtil.close(cn);
		}
	}
}
