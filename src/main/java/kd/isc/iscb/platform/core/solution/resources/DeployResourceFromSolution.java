/*
 * Builds an in-memory index of a saved solution's main and dependency resource rows, then resolves
 * the transitive dependencies of one row from that same solution. The constructor loads the
 * solution and copies every entry row into rows. loadMain finds a row by entry id, and
 * loadDependencies follows the references in each row's content, returning dependencies before the
 * rows that need them. No database access happens after construction.
 */
package kd.isc.iscb.platform.core.solution.resources;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.imp.FileResourceUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;

/**
 * 从已下载的方案中部署资源：方案的一行资源（主资源或依赖资源），及其依赖的方案中的资源（逐层，被依赖的在前）。
 * 返回的行是方案分录的行，资源类型（main_res_type、ref_res_type）为实体标识的文本
 */
public class DeployResourceFromSolution {
	private final DynamicObject solution;
	/** 方案中的资源：实体#编码 -> 行 */
	private final Map<String, DynamicObject> rows = new LinkedHashMap<String, DynamicObject>();

	public DeployResourceFromSolution(String solutionNumber) {
		solution = BusinessDataServiceHelper.loadSingle("isc_solution_center", new QFilter[] { new QFilter("number", "=", solutionNumber) });
		if (solution == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("方案(%s)不存在。", "DeployResourceFromSolution_0",
					"isc-iscb-platform-formplugin"), solutionNumber));
		}
		// Main rows are indexed first, then dependency rows. A dependency row with the same
		// type#number key replaces the main row's value but keeps the main row's earlier position
		// in the LinkedHashMap.
		for (String prefix : new String[] { "main_", "ref_" }) {
			for (DynamicObject row : solution.getDynamicObjectCollection(prefix + "resources")) {
				DynamicObject plain = plain(row, prefix);
				// The key uses the copy's res_type, which plain has already turned into text, so
				// it can match the entity and number pairs returned by
				// FileResourceUtil.getReferences.
				rows.put(plain.getString(prefix + "res_type") + '#' + plain.getString(prefix + "res_number"), plain);
			}
		}
	}

	/** 分录 id 的行 */
	public DynamicObject loadMain(long entryId) {
		// Linear scan: each row's primary key is passed through D.l and compared with entryId.
		for (DynamicObject row : rows.values()) {
			if (D.l(row.getPkValue()) == entryId) {
				return row;
			}
		}
		throw new IscBizException(String.format(ResManager.loadKDString("方案(%1$s)中没有资源(%2$s)。", "DeployResourceFromSolution_1",
				"isc-iscb-platform-formplugin"), solution.get("number"), entryId));
	}

	/** 分录 id 的资源依赖的方案中的资源 */
	public List<DynamicObject> loadDependencies(long entryId) {
		DynamicObject main = loadMain(entryId);
		List<DynamicObject> list = new ArrayList<DynamicObject>();
		Set<DynamicObject> visited = new HashSet<DynamicObject>();
		// The starting row is marked visited up front, so it never lands in its own dependency
		// list, even when references loop back to it.
		visited.add(main);
		walk(main, visited, list);
		return list;
	}

	@SuppressWarnings("unchecked")
	private void walk(DynamicObject row, Set<DynamicObject> visited, List<DynamicObject> list) {
		// Copies keep their original entry type, so the type's name tells which column prefix to
		// read.
		String prefix = "main_resources".equals(row.getDataEntityType().getName()) ? "main_" : "ref_";
		Map<String, Object> content = (Map<String, Object>) Json.toObject(row.getString(prefix + "res_content_tag"));
		// A row whose content tag parses to null has no references and ends this branch.
		if (content == null) {
			return;
		}
		for (String[] ref : FileResourceUtil.getReferences(FileResourceUtil.toContent(content))) {
			DynamicObject dep = rows.get(ref[0] + '#' + ref[1]);
			// visited.add both checks and marks the row, so each dependency is listed once and
			// reference cycles stop. References not found in this solution are skipped.
			if (dep != null && visited.add(dep)) {
				walk(dep, visited, list);
				// A row is added after its own dependencies are walked, so for A -> B -> C the
				// list is C, B.
				list.add(dep);
			}
		}
	}

	/** 分录行的副本，资源类型为实体标识 */
	private static DynamicObject plain(DynamicObject row, String prefix) {
		// Rows in the index are detached copies, so rewriting res_type below leaves the loaded
		// solution unchanged.
		DynamicObject copy = new DynamicObject(row.getDataEntityType());
		copy.getValues().putAll(row.getValues());
		Object type = row.get(prefix + "res_type");
		// A referenced type object is replaced by its primary key as text; any other value is
		// passed through D.s.
		copy.set(prefix + "res_type", type instanceof DynamicObject ? D.s(((DynamicObject) type).getPkValue()) : D.s(type));
		return copy;
	}
}
