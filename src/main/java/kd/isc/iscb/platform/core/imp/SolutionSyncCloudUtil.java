/*
 * Fetches the market's solution catalogue and categories through PublicResourceUtil and stores
 * them with ImportDynamicObject.executeImport. A downloaded solution is imported as
 * isc_solution_center content that keeps the local deployment flag.
 */
package kd.isc.iscb.platform.core.imp;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.dts.ImportDynamicObject;
import kd.isc.iscb.platform.core.solution.PublicResourceUtil;
import kd.isc.iscb.util.dt.D;

/**
 * 与方案市场（云端）同步方案：市场的方案目录与分类，下载的方案存入“我的方案”（isc_solution_center）
 */
public class SolutionSyncCloudUtil {
	public static final String QUERY_SOLUTIONS = "kapi/v2/kdec/iscb/isc_solution_center/query_solutions";
	public static final String QUERY_DOMAINS = "kapi/v2/kdec/iscb/isc_solution_domain/query_domains";

	/**
	 * 市场的方案目录：{data: 方案的列表}；param 中 search_condition 为搜索的文本，group 为分类的 id。
	 * 先同步市场的方案分类（isc_solution_domain，沿用市场的 id）
	 */
	public static Map<String, Object> getCloudSolution(Map<String, Object> param) {
		// Categories are synced on every catalogue query, before the query itself.
		syncDomains();
		return PublicResourceUtil.queryDataByGet(QUERY_SOLUTIONS, param);
	}

	/** 市场的方案分类存入本地 */
	public static void syncDomains() {
		for (Map<String, Object> domain : PublicResourceUtil.queryListByGet(QUERY_DOMAINS, null)) {
			// Setting $entityname on each category tells the import which entity to write.
			domain.put(FileResourceUtil.ENTITY_NAME, "isc_solution_domain");
			ImportDynamicObject.executeImport(domain);
		}
	}

	/** 云端的方案（方案的资源内容）存入“我的方案”，本地已有的按编码覆盖（含其资源列表），保留本地的部署状态 */
	public static DynamicObject saveCloudSolution(Map<String, Object> solution) {
		// The copy means the keys added below do not change the caller's map.
		Map<String, Object> content = new LinkedHashMap<String, Object>(solution);
		content.put(FileResourceUtil.ENTITY_NAME, "isc_solution_center");
		// 云端方案的资源列表即方案的全部资源：没有的一项为空
		for (String entry : new String[] { "main_resources", "ref_resources" }) {
			if (!(content.get(entry) instanceof java.util.List)) {
				content.put(entry, new java.util.ArrayList<Object>());
			}
		}
		DynamicObject local = FileResourceUtil.findLocal("isc_solution_center", null, D.s(content.get("number")));
		// is_deployed is taken from the local record found by number, or false when there is none,
		// and overrides any value sent from the cloud.
		content.put("is_deployed", local != null && D.x(local.get("is_deployed")));
		return ImportDynamicObject.executeImport(content);
	}
}
