/*
 * Rebuilds a solution's main and dependent resource rows from local data. The owner id is the
 * solution id read from the json param. run reloads the solution, refreshes each main row whose
 * resource still exists and refills the dependent rows from the references of those resources.
 * Resource count and package size are then recomputed and the solution is saved once at the end.
 */
package kd.isc.iscb.platform.core.solution;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.imp.FileResourceUtil;
import kd.isc.iscb.platform.core.job.AbstractJob;
import kd.isc.iscb.platform.core.job.JobContext;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;

/**
 * 更新方案的引用资源：按本地的数据重新生成方案主资源的内容，主资源引用的资源（逐层）作为依赖资源，
 * 重算资源数与方案包大小。参数 json：{id 方案, main_resources [{main_res_pk, main_res_type, main_res_number}], size}
 */
public class UpdateRefResourceJob extends AbstractJob {

	/** 同一方案同时只有一个 */
	@SuppressWarnings("unchecked")
	public UpdateRefResourceJob(String title, String json) {
		// Only id is read here; the whole json is kept as the param so Factory can rebuild the
		// job.
		super(Factory.class, title, D.l(((Map<String, Object>) Json.toObject(json)).get("id")),
				Collections.<String, Object>singletonMap("json", json));
	}

	@Override
	public void run(JobContext ctx) {
		long id = getOwnerId();
		DynamicObject solution = BusinessDataServiceHelper.loadSingle(id, "isc_solution_center_m");
		if (solution == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("方案(%s)不存在。", "UpdateRefResourceJob_0",
					"isc-iscb-platform-formplugin"), id));
		}
		// Keys of all main resources, so a main resource referenced by another main is not added
		// again as a dependent.
		Set<String> mains = new HashSet<String>();
		DynamicObjectCollection mainRows = solution.getDynamicObjectCollection("main_resources");
		for (DynamicObject row : mainRows) {
			mains.add(SolutionUtil.getFullKey(D.s(row.getDynamicObject("main_res_type").getPkValue()), row.get("main_res_pk")));
		}
		DynamicObjectCollection refRows = solution.getDynamicObjectCollection("ref_resources");
		// Dependent rows are rebuilt from scratch on each run.
		refRows.clear();
		// refs removes duplicates across main resources: a resource referenced by two mains gets
		// one row.
		Set<String> refs = new HashSet<String>();
		for (int i = 0; i < mainRows.size(); i++) {
			DynamicObject row = mainRows.get(i);
			String entity = D.s(row.getDynamicObject("main_res_type").getPkValue());
			DynamicObject res = BusinessDataServiceHelper.loadSingle(FileResourceUtil.parseResPK(D.s(row.get("main_res_pk")), entity), entity);
			if (res == null) {
				// A main row whose resource no longer exists is left unchanged, adds no
				// dependents, and still counts in res_count.
				continue;
			}
			fill(row, "main_", res, false);
			for (DynamicObject ref : FileResourceUtil.loadReferences(res)) {
				String key = SolutionUtil.getFullKey(ref.getDataEntityType().getName(), ref.getPkValue());
				if (!mains.contains(key) && refs.add(key)) {
					fill(refRows.addNew(), "ref_", ref, true);
				}
			}
			// Progress example: 4 main rows report 25, 50, 75 and 100.
			ctx.setProgress((i + 1) * 100 / mainRows.size());
		}
		// Example: 2 main rows and 3 dependent rows give 5.
		solution.set("res_count", mainRows.size() + refRows.size());
		// Size is computed after fill so it reflects the new contents.
		SolutionUtil.evalPackageSize(solution);
		SaveServiceHelper.save(new DynamicObject[] { solution });
	}

	private static void fill(DynamicObject row, String prefix, DynamicObject res, boolean isRef) {
		String entity = res.getDataEntityType().getName();
		// The resource type is the object type record whose key is the entity name.
		row.set(prefix + "res_type", BusinessDataServiceHelper.loadSingleFromCache(entity, "bos_objecttype"));
		row.set(prefix + "res_number", res.getString("number"));
		row.set(prefix + "res_name", res.getString("name"));
		row.set(prefix + "res_pk", D.s(res.getPkValue()));
		row.set(prefix + "res_time", res.get(SolutionUtil.getTimeField(entity)));
		row.set(prefix + "res_remark", SolutionUtil.getRemark(res));
		// isRef tells toContent whether to build the content as a dependent or a main resource.
		row.set(prefix + "res_content_tag", Json.toString(FileResourceUtil.toContent(res, isRef)));
	}

	public static class Factory extends BaseFactory {
		public Factory() {
			super("isc_solution_center_m", info -> new UpdateRefResourceJob(info.getTitle(), D.s(info.getParams().get("json"))));
		}
	}
}
