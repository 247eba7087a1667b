/*
 * Fetches one solution from the cloud solution center by its primary key and saves it over the
 * local copy, as a background job. The key is stored both as the job's owner id and as the
 * solutionPk parameter, which the nested Factory reads back when it rebuilds a stored job.
 */
package kd.isc.iscb.platform.core.solution;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.imp.SolutionSyncCloudUtil;
import kd.isc.iscb.platform.core.job.AbstractJob;
import kd.isc.iscb.platform.core.job.JobContext;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 更新方案的资源列表：从云端重新获取方案，覆盖本地方案的主资源与依赖资源
 */
public class UpdateResourceListJob extends AbstractJob {
	private final String solutionPk;

	public UpdateResourceListJob(String title, String solutionPk) {
		super(Factory.class, title, D.l(solutionPk), Collections.<String, Object>singletonMap("solutionPk", solutionPk));
		this.solutionPk = solutionPk;
	}

	@Override
	public void run(JobContext ctx) {
		List<Map<String, Object>> solutions = PublicResourceUtil
				.queryListByGet("kapi/v2/kdec/iscb/isc_solution_center/query_solution_by_id?id=" + solutionPk, null);
		// An empty result means the cloud has no such solution, so the job fails instead of saving
		// nothing.
		if (solutions.isEmpty()) {
			throw new IscBizException(String.format(ResManager.loadKDString("云端不存在方案(%s)。", "UpdateResourceListJob_0",
					"isc-iscb-platform-formplugin"), solutionPk));
		}
		// Only the first returned row is saved.
		SolutionSyncCloudUtil.saveCloudSolution(solutions.get(0));
	}

	public static class Factory extends BaseFactory {
		public Factory() {
			// The lambda rebuilds the job from the stored title and the solutionPk parameter, the
			// same key the constructor puts in the params map.
			super("isc_solution_center", info -> new UpdateResourceListJob(info.getTitle(), D.s(info.getParams().get("solutionPk"))));
		}
	}
}
