/*
 * Checks the licence resource list plugin. Adding a service flow that is already listed is refused
 * as already present. Adding a new flow is refused when it would exceed the licence total, shown
 * as 0 in the tip. The number link of a listed row opens its flow in view status.
 */
package kd.isc.iscb.formplugin.tools;

import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.list.ListView;

import kd.isc.iscb.formplugin.HostTestCase;

public class IscResourceLicenseListPluginTest extends HostTestCase {

	@Test
	public void addingFlowsIsRefusedBeyondTheLicenceCountAndListedOnesOpen() {
		run("sql insert into t_isc_service_flow (fid, fnumber, fname) values (7402001, 'lic_flow', 'Licensed flow')",
				"sql insert into t_isc_lic_resource (fid, ftype, fnumber, fname, fresourceid) values (7402002, 'isc_service_flow', 'lic_flow', 'Licensed flow', 7402001)");
		String out = run("list isc_lic_resource tools.IscResourceLicenseListPlugin", "op add_service_flow", "list isc_service_flow",
				"select 7402001", "op returndata");
		assertTrue(out, out.contains("tip: 本次选择的资源都已在方案许可列表中。"));
		run("sql insert into t_isc_service_flow (fid, fnumber, fname) values (7402003, 'new_flow', 'New flow')");
		out = run("op add_service_flow", "list isc_service_flow", "select 7402003", "op returndata");
		assertTrue(out, out.contains("tip: 拟已分配方案许可的资源数超过了方案许可总数（0），请删除部分资源后再添加。"));
		// Finds the list row whose key is licence row 7402002, since the test does not fix the
		// list order; if no row has that key, the loop runs past the end and throws.
		List<DynamicObject> rows = ((ListView) view()).getList().getRows();
		int row = 0;
		while (!Long.valueOf(7402002L).equals(rows.get(row).getPkValue())) {
			row++;
		}
		out = run("link number " + row);
		assertTrue(out, out.contains("form shown: isc_service_flow pk=7402001 Modal VIEW"));
	}
}
