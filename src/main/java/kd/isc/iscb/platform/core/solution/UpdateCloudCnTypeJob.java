package kd.isc.iscb.platform.core.solution;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.connector.DatabaseType;
import kd.isc.iscb.platform.core.dts.ImportDynamicObject;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobContext;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.job.JobInfo;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

/**
 * 从方案市场更新连接类型：市场接口 connection_types 给出的连接类型资源逐个导入
 */
public class UpdateCloudCnTypeJob implements Job {
	private final String title;
	private final String id;

	public UpdateCloudCnTypeJob(String title, String id) {
		this.title = title;
		this.id = id;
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
		return id.hashCode() & 0x7fffffffL;
	}

	@Override
	public Map<String, Object> getParams() {
		return Collections.<String, Object>singletonMap("id", id);
	}

	@Override
	public void run(JobContext ctx) {
		List<String> contents = new ArrayList<String>();
		for (Object res : PublicResourceUtil.queryListByGet("connection_types", null)) {
			contents.add(Json.toString(res));
		}
		ImportDynamicObject.innerImport(contents);
		DatabaseType.resetEnvironment();
	}

	public static class Factory implements JobFactory {
		@Override
		public String getOwnerEntity() {
			return null;
		}

		@Override
		public Job restore(JobInfo info) {
			return new UpdateCloudCnTypeJob(info.getTitle(), D.s(info.getParams().get("id")));
		}
	}
}
