/*
 * Tests JdbcDataAccess on in-memory H2 databases, each test with its own database name so their
 * tables never meet. A save with null actions must choose insert for an unseen key and update once
 * the key exists. A connection whose table was read through JdbcDataAccess must become collectable
 * once it is closed and dropped.
 */
package kd.isc.iscb.platform.core.connector.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.ref.WeakReference;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.isc.iscb.util.connector.SaveDataType;

/** A table's rows written without actions; the columns read once for a connection, while it lives. */
public class JdbcDataAccessTest {

	@Test
	public void aSaveWithoutActionsInsertsThenUpdates() throws Exception {
		try (Connection cn = DriverManager.getConnection("jdbc:h2:mem:jda1")) {
			cn.createStatement().execute("create table t_jda (code varchar(20) primary key, cname varchar(20))");
			// Keys map the "$" entry to the code column. The table is named in upper case, as H2
			// stores unquoted names.
			Map<String, List<String>> keys = Collections.singletonMap("$", Arrays.asList("code"));
			Map<String, Object> row = new HashMap<String, Object>();
			row.put("code", "A");
			row.put("cname", "one");
			// No row has code A yet, so the first save inserts. The second save, with the same key
			// and a new cname, updates.
			assertEquals(SaveDataType.INSERT, JdbcDataAccess.of(cn, "T_JDA").save(row, keys, null).getType());
			row.put("cname", "two");
			assertEquals(SaveDataType.UPDATE, JdbcDataAccess.of(cn, "T_JDA").save(row, keys, null).getType());
		}
	}

	@Test
	public void aClosedConnectionIsNotHeldByItsTables() throws Exception {
		Connection cn = DriverManager.getConnection("jdbc:h2:mem:jda2");
		cn.createStatement().execute("create table t_jda (code varchar(20) primary key)");
		// The query makes JdbcDataAccess read and keep the table's columns for this connection
		// before the connection is released.
		JdbcDataAccess.of(cn, "T_JDA").query(Collections.<String, Object>emptyMap(), null, null).close();
		WeakReference<Connection> ref = new WeakReference<Connection>(cn);
		cn.close();
		cn = null;
		// Collection is not immediate: up to 100 tries 10 ms apart, about a second, stopping as
		// soon as the reference clears.
		for (int i = 0; ref.get() != null && i < 100; i++) {
			System.gc();
			Thread.sleep(10);
		}
		// A cleared reference means nothing left reachable, including what JdbcDataAccess.of kept,
		// still holds the connection strongly.
		assertNull(ref.get());
	}
}
