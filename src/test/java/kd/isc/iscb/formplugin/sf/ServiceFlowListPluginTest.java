/*
 * Drives the service flow list through command scripts passed to run and checks the returned text
 * and the rows written to the flow tables. Flows are built and released with SfFixture under fixed
 * ids, so each test can query its own definition, release and newest instance by id. The
 * class-level teardown removes them all, together with the metadata schemas and the category
 * inserted along the way. The tests cover manual starts with and without input parameters, the
 * release and enable guards, event-started flows tied to an integration object, and the compare,
 * history, export and category operations.
 */
package kd.isc.iscb.formplugin.sf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.formplugin.HostTestCase;

public class ServiceFlowListPluginTest extends HostTestCase {
	/**
	 * Fixed definition ids, one per scenario, so no two tests share a flow and drop() can remove
	 * them in one call; each flow's number becomes "sf" plus its id.
	 */
	private static final long PARAMS = 1209001, NONE = 1209002, NEW = 1209003, BROKEN = 1209004, EVENT = 1209005, OTHER = 1209006;
	/**
	 * Ids of rows not built by SfFixture.flow, deleted by SQL in drop().
	 */
	private static final long META = 1209901, QUERY = 1209902, CATEGORY = 1209911;
	/**
	 * Script command that opens the service flow list with the plugin under test; tests repeat it
	 * to reopen the list before selecting a flow.
	 */
	private static final String LIST = "list isc_service_flow sf.ServiceFlowListPlugin";

	@AfterClass
	public static void drop() {
		// Flows go first with their releases, instances, logs and jobs, then the two schemas and
		// the category; sql() skips a statement whose error mentions "not found".
		SfFixture.drop(PARAMS, NONE, NEW, BROKEN, EVENT, OTHER);
		SfFixture.sql("delete from t_isc_metadata_schema where fid in (" + META + ", " + QUERY + ")",
				"delete from t_isc_schema_category where fid = " + CATEGORY);
	}

	private static String one(String sql) {
		// Returns the first column of the first row as text; a query with no row gives the string
		// "null".
		return String.valueOf(SfFixture.scalar(sql));
	}

	@Test
	public void startsAReleasedFlowWithItsInputParametersOrAtOnce() {
		// Manual starter s feeds script node double, which sets twice to qty * 2, then End; qty is
		// the only input variable and twice the only output.
		SfFixture.release(SfFixture.flow(PARAMS, "MANUAL", true, SfFixture.diagram("1:ManualStarter:s", "3:Script:double",
				"{\"script\": \"twice = qty * 2;\"}", "2:End:e", "1>3", "3>2"), "qty:Integer:in", "twice:Integer:out"));
		// start_flow opens the parameter form because the flow has an input; 21 goes into row 0
		// (qty) and returndata submits it.
		String out = run(LIST, "select " + PARAMS, "op start_flow", "open isc_sf_manual_params sf.ManualStarterParamsFormPlugin", "set value 21 0",
				"op returndata");
		assertTrue(out, out.contains("name=qty, type=Integer, category=basic") && out.contains("success: 已经提交流程执行!"));
		// With 21 entered the script yields 42, so the instance context must hold both values.
		long proc = SfFixture.lastInstance(PARAMS);
		assertEquals("Complete", one("select fstate from t_isc_sf_proc_inst where fid = " + proc));
		assertTrue(one("select fcontext_tag from t_isc_sf_proc_inst where fid = " + proc),
				one("select fcontext_tag from t_isc_sf_proc_inst where fid = " + proc).contains("\"variables\":{\"qty\":21,\"twice\":42}"));

		// A flow with no diagram and no variables starts at once without the parameter form. Its
		// instance is polled until it ends, and Failed also ends the wait, so a failure shows as a
		// mismatch rather than a 10 s wait.
		SfFixture.release(SfFixture.flow(NONE, "MANUAL", false, null));
		assertTrue(run(LIST, "select " + NONE, "op start_flow").contains("success: 流程已触发！"));
		assertEquals("Complete", SfFixture.waitState(SfFixture.lastInstance(NONE), "Complete", "Failed"));
	}

	@Test
	public void releasesFromTheListAndStartsOrEnablesOnlyReleasedFlows() {
		SfFixture.flow(NEW, "MANUAL", false, null);
		// The flow was saved but never released, so both operations are refused and enable stays
		// "0" as SfFixture.flow saved it.
		String out = run(LIST, "select " + NEW, "op start_flow", "op enable");
		assertTrue(out, out.contains("所选流程未发布！") && out.contains("以下服务流程启用失败") && out.contains("服务流程未发布，不能启用。"));
		assertEquals("0", one("select fenable from t_isc_service_flow where fid = " + NEW));
		// the flow that failed to enable left the selection
		run("select " + NEW, "op release", "op enable");
		// Releasing creates version 1 of the definition, after which enable succeeds on the same
		// selection.
		assertEquals("1", one("select fversion from t_isc_service_flow_r where fflow = " + NEW));
		assertEquals("1", one("select fenable from t_isc_service_flow where fid = " + NEW));

		// Two nodes but no link, so release fails on the starter having no outgoing link.
		SfFixture.flow(BROKEN, "MANUAL", false, SfFixture.diagram("1:ManualStarter:s", "2:End:e"));
		assertTrue(run(LIST, "select " + BROKEN, "op release").contains("error: 服务流程 sf1209004 发布失败：节点“s”没有出去的连线"));
	}

	@Test
	public void anEventFlowIsStartedThroughTheEventParametersOfAQueryableObject() {
		// One ENTITY and one QUERY schema; the first event flow points at the entity, the second
		// at the query.
		SfFixture.sql("insert into t_isc_metadata_schema (fid, fnumber, fname, ffull_name, ftype) values (" + META
				+ ", 'bill', 'Bill', 'bill', 'ENTITY'), (" + QUERY + ", 'q', 'Query', 'q', 'QUERY')");
		SfFixture.release(SfFixture.flow(EVENT, "EVENT", false, SfFixture.diagram("1:EventStarter:s", "{\"meta\": " + META
				+ ", \"selector_entry\": [{\"field\": \"number\"}]}", "2:End:e", "1>2"), "bill:Map:in"));
		// start_flow opens the event parameter form modally, passing the schema, the flow id and
		// the selector entries from the starter node.
		String out = run(LIST, "select " + EVENT, "op start_flow");
		assertTrue(out, out.contains("isc_sf_event_param Modal ADDNEW") && out.contains("meta=" + META) && out.contains("flow_id=" + EVENT)
				&& out.contains("selector_entry=[{field=number}]"));
		// Closing that form with "success" is what submits the flow.
		assertTrue(run("open isc_sf_event_param", "close \"success\"").contains("success: 已经提交流程执行!"));

		// Dropped and recreated under the same id, now pointing at the QUERY schema; starting it
		// is refused because that kind of object can't be queried by condition.
		SfFixture.drop(EVENT);
		SfFixture.release(SfFixture.flow(EVENT, "EVENT", false, SfFixture.diagram("1:EventStarter:s", "{\"meta\": " + QUERY + "}", "2:End:e", "1>2")));
		assertTrue(run(LIST, "select " + EVENT, "op start_flow").contains("集成对象“Query”的种类为 QUERY，不能按条件查询数据，不支持事件触发补偿。"));
	}

	@Test
	public void comparesWithTheReleaseShowsInstancesHistoryAndMovesFlowsToACategory() {
		SfFixture.flow(OTHER, "MANUAL", false, null);
		// Comparing needs a release, so the unreleased flow only gets a message.
		assertTrue(run(LIST, "select " + OTHER, "op diff_comp").contains("message: 服务流程未发布，不能查看与已发布流程的差异。"));
		SfFixture.release(OTHER);
		// Renaming the definition after release makes the current definition differ from version
		// 1, and the diff form shows both.
		run("sql update t_isc_service_flow set fname = 'Renamed' where fid = " + OTHER);
		// These operations act on the list still open with OTHER selected; instances and history
		// open lists filtered on the flow, topology opens the topology view.
		String out = run("op diff_comp", "op view_flow_inst", "op view_flow_history", "op topology");
		assertTrue(out, out.contains("form shown: isc_diff_comp Modal") && out.contains("$version=版本 1") && out.contains("$version=当前定义")
				&& out.contains("name=Renamed") && out.contains("list isc_sf_proc_inst (bos_list) MainNewTabPage ADDNEW {} filter [flow.flow = " + OTHER)
				&& out.contains("list isc_service_flow_r (bos_list) MainNewTabPage ADDNEW {} filter [flow = " + OTHER)
				&& out.contains("isc_topology_view MainNewTabPage ADDNEW {type=isc_service_flow, id=" + OTHER));
		assertTrue(run("op export_flow").contains("url: "));

		// The category is saved through the platform under a fixed id, so picking it can be
		// asserted by id.
		DynamicObject category = BusinessDataServiceHelper.newDynamicObject("isc_schema_category");
		category.set("id", CATEGORY);
		category.set("number", "cat");
		SaveServiceHelper.save(new DynamicObject[] { category });
		// modify_flow_category opens the category list; picking the category and returning it
		// reassigns the selected flow, stored as the category id.
		out = run("op modify_flow_category", "list isc_schema_category", "select " + CATEGORY, "op returndata");
		assertTrue(out, out.contains("success: 批量修改服务流程分类成功！"));
		assertEquals(String.valueOf(CATEGORY), one("select fclassification from t_isc_service_flow where fid = " + OTHER));
	}
}
