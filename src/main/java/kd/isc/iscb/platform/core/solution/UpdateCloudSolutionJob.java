/*
 * Downloads solutions from the market endpoint given as url, saves each through
 * SolutionSyncCloudUtil and reports progress after every one.
 */
package kd.isc.iscb.platform.core.solution;

import java.util.Collections;
import java.util.Map;

import kd.isc.iscb.platform.core.imp.SolutionSyncCloudUtil;
import kd.isc.iscb.platform.core.job.AbstractJob;
import kd.isc.iscb.platform.core.job.JobContext;
import kd.isc.iscb.util.dt.D;

/**
 * 下载云端方案：市场接口 url（query_solution_by_id?id=..）给出的方案存入“我的方案”
 */
public class UpdateCloudSolutionJob extends AbstractJob {
	private final String url;

	/** 同一批方案的下载同时只有一个 */
	public UpdateCloudSolutionJob(String title, String url) {
		super(Factory.class, title, ownerOf(url), Collections.<String, Object>singletonMap("url", url));
		this.url = url;
	}

	@Override
	public void run(JobContext ctx) {
		java.util.List<Map<String, Object>> solutions = PublicResourceUtil.queryListByGet(url, null);
		for (int i = 0; i < solutions.size(); i++) {
			SolutionSyncCloudUtil.saveCloudSolution(solutions.get(i));
			// Integer percentage after each save: 3 solutions report 33, 66 and 100; an empty list
			// reports nothing.
			ctx.setProgress((i + 1) * 100 / solutions.size());
		}
	}

	public static class Factory extends BaseFactory {
		public Factory() {
			super(null, info -> new UpdateCloudSolutionJob(info.getTitle(), D.s(info.getParams().get("url"))));
		}
	}
}
