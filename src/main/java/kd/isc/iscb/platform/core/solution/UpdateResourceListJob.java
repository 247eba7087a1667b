package kd.isc.iscb.platform.core.solution;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.imp.SolutionSyncCloudUtil;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobContext;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.job.JobInfo;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 更新方案的资源列表：从云端重新获取方案，覆盖本地方案的主资源与依赖资源
 */
public class UpdateResourceListJob implements Job {
	private final String title;
	private final String solutionPk;

	public UpdateResourceListJob(String title, String solutionPk) {
		this.title = title;
		this.solutionPk = solutionPk;
	}

	@Override
	public String getType() {
		return Factory.class.getName();
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public long getOwnerId() {
		return D.l(solutionPk);
	}

	@Override
	public Map<String, Object> getParams() {
		return Collections.<String, Object>singletonMap("solutionPk", solutionPk);
	}

	@Override
	public void run(JobContext ctx) {
		List<Map<String, Object>> solutions = PublicResourceUtil
				.queryListByGet("kapi/v2/kdec/iscb/isc_solution_center/query_solution_by_id?id=" + solutionPk, null);
		if (solutions.isEmpty()) {
			throw new IscBizException(String.format(ResManager.loadKDString("云端不存在方案(%s)。", "UpdateResourceListJob_0",
					"isc-iscb-platform-formplugin"), solutionPk));
		}
		SolutionSyncCloudUtil.saveCloudSolution(solutions.get(0));
	}

	public static class Factory implements JobFactory {
		@Override
		public String getOwnerEntity() {
			return "isc_solution_center";
		}

		@Override
		public Job restore(JobInfo info) {
			return new UpdateResourceListJob(info.getTitle(), D.s(info.getParams().get("solutionPk")));
		}
	}
}
