package kd.isc.iscb.platform.core.solution;

import java.util.Collections;
import java.util.Map;

import kd.isc.iscb.platform.core.imp.SolutionSyncCloudUtil;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobContext;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.job.JobInfo;
import kd.isc.iscb.util.dt.D;

/**
 * 下载云端方案：市场接口 url（query_solution_by_id?id=..）给出的方案存入“我的方案”
 */
public class UpdateCloudSolutionJob implements Job {
	private final String title;
	private final String url;

	public UpdateCloudSolutionJob(String title, String url) {
		this.title = title;
		this.url = url;
	}

	@Override
	public String getType() {
		return Factory.class.getName();
	}

	@Override
	public String getTitle() {
		return title;
	}

	/** 同一批方案的下载同时只有一个 */
	@Override
	public long getOwnerId() {
		return url.hashCode() & 0x7fffffffL;
	}

	@Override
	public Map<String, Object> getParams() {
		return Collections.<String, Object>singletonMap("url", url);
	}

	@Override
	public void run(JobContext ctx) {
		java.util.List<Map<String, Object>> solutions = PublicResourceUtil.queryListByGet(url, null);
		for (int i = 0; i < solutions.size(); i++) {
			SolutionSyncCloudUtil.saveCloudSolution(solutions.get(i));
			ctx.setProgress((i + 1) * 100 / solutions.size());
		}
	}

	public static class Factory implements JobFactory {
		@Override
		public String getOwnerEntity() {
			return null;
		}

		@Override
		public Job restore(JobInfo info) {
			return new UpdateCloudSolutionJob(info.getTitle(), D.s(info.getParams().get("url")));
		}
	}
}
