/*
 * Builds service flow rows straight through the platform data services, releases them, and gives
 * the tests raw JDBC access for polling and cleanup. flow() saves a definition whose diagram JSON
 * usually comes from diagram(), and release() turns it into a released version. lastInstance(),
 * waitState() and waitJobs() poll the tables the engine writes while a flow runs, all through
 * scalar(). drop() and sql() remove everything again in an order that keeps the subqueries
 * resolvable.
 */
package kd.isc.iscb.formplugin.sf;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.sf.ServiceFlowReleaser;

/** Service flows, their releases and instances for the tests of the flow screens and engine. */
public class SfFixture {

	/** A flow definition; vars are "name:Type[:in][:out][:array][=init]", Type isc_metadata_schema#id for an integration object. */
	public static long flow(long id, String mode, boolean light, String diagram, String... vars) {
		// The id is set explicitly so tests and drop() can address the flow by it; number and name
		// derive from it, e.g. id 1209004 gives number sf1209004.
		DynamicObject flow = BusinessDataServiceHelper.newDynamicObject("isc_service_flow");
		flow.set("id", id);
		flow.set("number", "sf" + id);
		flow.set("name", "Flow " + id);
		flow.set("init_mode", mode);
		flow.set("is_light", light);
		// Every saved flow starts disabled; enabling is left to the screens under test.
		flow.set("enable", "0");
		flow.set("define_json_tag", diagram);
		for (String v : vars) {
			// The initial value is split off first, so "n:Integer=1:2" keeps "1:2" as the value;
			// the rest is split on colons into name, type and flags.
			String[] kv = v.split("=", 2);
			String[] w = kv[0].split(":");
			DynamicObject row = flow.getDynamicObjectCollection("variables").addNew();
			row.set("var_name", w[0]);
			// A type like "isc_metadata_schema#5" keeps the entity name as category and loads that
			// row as the variable's type; a plain type such as Integer sets only the category.
			String[] type = w[1].split("#");
			row.set("var_category", type[0]);
			if (type.length > 1) {
				row.set("var_type", BusinessDataServiceHelper.loadSingle(Long.valueOf(type[1]), type[0]));
			}
			// Flags are found by substring, so "qty:Integer:in" sets only is_input and the order
			// of flags doesn't matter.
			row.set("is_input", v.contains(":in"));
			row.set("is_output", v.contains(":out"));
			row.set("is_array", v.contains(":array"));
			row.set("init_value", kv.length > 1 ? kv[1] : null);
		}
		// The variables are rows of the flow's variables collection, saved with it in one call.
		SaveServiceHelper.save(new DynamicObject[] { flow });
		return id;
	}

	public static long release(long defId) {
		// Delegates to the platform releaser; the list test checks its effect through
		// t_isc_service_flow_r.
		return ServiceFlowReleaser.releaseDefine(defId);
	}

	/** A diagram: nodes "id:Type:title" (then "{json props}" as the next part, joined into that node) and links "a>b" or "a>b?condition". */
	public static String diagram(String... parts) {
		StringBuilder nodes = new StringBuilder();
		StringBuilder links = new StringBuilder();
		// Link ids are numbered from 101 in order of appearance.
		int link = 100;
		for (int i = 0; i < parts.length; i++) {
			String p = parts[i];
			// A part starting with "{" is properties, never a link, even if its JSON holds ">";
			// the node before it consumes it.
			if (p.contains(">") && !p.startsWith("{")) {
				// The condition is cut off before splitting on ">", so in "3>2?x>1" source and
				// target stay 3 and 2 and the condition is "x>1".
				String[] st = p.split("\\?", 2)[0].split(">");
				String cond = p.contains("?") ? p.substring(p.indexOf('?') + 1) : null;
				// A link with a condition becomes a ConditionTransition whose condition fastjson
				// writes as a JSON string, so quotes in it are escaped; other links are plain
				// Transitions.
				links.append(links.length() > 0 ? ", " : "").append('"').append(++link).append("\": {\"id\": \"").append(link)
						.append("\", \"type\": \"").append(cond == null ? "Transition" : "ConditionTransition").append("\", \"source\": \"")
						.append(st[0]).append("\", \"target\": \"").append(st[1]).append('"')
						.append(cond == null ? "" : ", \"condition\": " + com.alibaba.fastjson.JSON.toJSONString(cond)).append('}');
			} else if (!p.startsWith("{")) {
				// The limit of 3 keeps colons inside the title.
				String[] w = p.split(":", 3);
				// When the next part is properties, it loses its outer braces and its members are
				// appended to this node's object, as with the script props after node 3 in the
				// list test.
				String extra = i + 1 < parts.length && parts[i + 1].startsWith("{") ? ", " + parts[i + 1].substring(1, parts[i + 1].length() - 1) : "";
				nodes.append(nodes.length() > 0 ? ", " : "").append('"').append(w[0]).append("\": {\"id\": \"").append(w[0])
						.append("\", \"type\": \"").append(w[1]).append("\", \"title\": \"").append(w[2]).append('"').append(extra).append('}');
			}
		}
		// Example: ("1:ManualStarter:s", "2:End:e", "1>2") gives nodes "1" and "2" and one link
		// "101" of type Transition from 1 to 2.
		return "{\"nodes\": {" + nodes + "}, \"links\": {" + links + "}}";
	}

	/** The state of an instance once it is one of the states wanted (or after 10 s). */
	public static String waitState(long procInstId, String... wanted) {
		String state = null;
		// 200 polls 50 ms apart bound the wait to about 10 s; the last state read is returned even
		// if it is not wanted, and a missing instance reads as "null".
		for (int i = 0; i < 200; i++) {
			state = String.valueOf(scalar("select fstate from t_isc_sf_proc_inst where fid = " + procInstId));
			for (String w : wanted) {
				if (w.equals(state)) {
					return state;
				}
			}
			sleep();
		}
		return state;
	}

	/** Waits (up to 10 s) until the jobs of an owner that completed are n. */
	public static void waitJobs(long owner, int n) {
		// The count is re-read before each sleep; the loop ends when n jobs have completed or
		// after 200 polls, and nothing tells the caller which, so it has to check the count
		// itself.
		for (int i = 0; i < 200 && ((Number) scalar("select count(*) from t_isc_job_inst where fstate = 'COMPLETED' and fjob_owner = " + owner))
				.intValue() < n; i++) {
			sleep();
		}
	}

	private static void sleep() {
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
			// Turns the checked interruption into an unchecked error so the polling methods need
			// no throws clause.
			throw new IllegalStateException(e);
		}
	}

	/** The newest instance of a flow definition, 0 when none. */
	public static long lastInstance(long defId) {
		// max over no rows still yields one row holding NULL, which maps to 0; instances are
		// reached through any release of the definition.
		Object id = scalar("select max(i.fid) from t_isc_sf_proc_inst i join t_isc_service_flow_r r on r.fid = i.freleased_flow where r.fflow = " + defId);
		return id == null ? 0L : ((Number) id).longValue();
	}

	public static Object scalar(String sql) {
		// Each call takes a new connection, and the three resources close in reverse order when
		// the block ends.
		try (Connection cn = DB.getConnection(); Statement st = cn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			if (!rs.next()) {
				return null;
			}
			// Clob columns are read as strings so callers can match text such as a context tag
			// directly.
			return rs.getObject(1) instanceof java.sql.Clob ? rs.getString(1) : rs.getObject(1);
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The flows, their releases, instances, logs and jobs go. */
	public static void drop(long... defIds) {
		// Ids are joined with commas for the IN lists, e.g. 1209001,1209002.
		StringBuilder ids = new StringBuilder();
		for (long id : defIds) {
			ids.append(ids.length() > 0 ? "," : "").append(id);
		}
		// Instances are found through releases by subquery, so the rows that depend on instances
		// go first and releases are deleted only after the instances; otherwise the instance
		// subquery would match nothing.
		String released = "select fid from t_isc_service_flow_r where fflow in (" + ids + ")";
		String insts = "select fid from t_isc_sf_proc_inst where freleased_flow in (" + released + ")";
		// Jobs and operation logs may belong to a definition or to one of its instances, so both
		// id sets are checked; the definition row itself goes last.
		sql("delete from t_isc_sf_proc_log where fproc_inst in (" + insts + ")",
				"delete from t_isc_job_inst where fjob_owner in (" + insts + ") or fjob_owner in (" + ids + ")",
				"delete from t_isc_operation_log where fschemaid in (" + ids + ") or fschemaid in (" + insts + ")",
				"delete from t_isc_sf_proc_inst where fid in (" + insts + ")", "delete from t_isc_service_flow_r where fflow in (" + ids + ")",
				"delete from t_isc_service_flow_var where fid in (" + ids + ")", "delete from t_isc_service_flow_res where fid in (" + ids + ")",
				"delete from t_isc_service_flow where fid in (" + ids + ")");
	}

	/** Statements on the database; one on a table not created yet does nothing. */
	public static void sql(String... statements) {
		// All statements share one connection and run in order; any error other than "not found"
		// stops the rest and surfaces as IllegalStateException.
		try (Connection cn = DB.getConnection(); Statement st = cn.createStatement()) {
			for (String sql : statements) {
				try {
					st.execute(sql);
				} catch (SQLException e) {
					// Only the message text is checked, so any error whose message contains "not
					// found" is skipped.
					if (!e.getMessage().contains("not found")) {
						throw e;
					}
				}
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}
}
