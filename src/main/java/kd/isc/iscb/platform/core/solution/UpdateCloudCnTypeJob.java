/*
 * Pulls connection type resources from the market's connection_types endpoint, imports them in one
 * batch, then calls DatabaseType.resetEnvironment.
 */
package kd.isc.iscb.platform.core.solution;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.isc.iscb.platform.core.connector.DatabaseType;
import kd.isc.iscb.platform.core.dts.ImportDynamicObject;
import kd.isc.iscb.platform.core.job.AbstractJob;
import kd.isc.iscb.platform.core.job.JobContext;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

/**
 * 从方案市场更新连接类型：市场接口 connection_types 给出的连接类型资源逐个导入
 */
public class UpdateCloudCnTypeJob extends AbstractJob {

	public UpdateCloudCnTypeJob(String title, String id) {
		// The owner id is derived from id by ownerOf, and id is stored as the only param so
		// Factory can rebuild the job.
		super(Factory.class, title, ownerOf(id), Collections.<String, Object>singletonMap("id", id));
	}

	@Override
	public void run(JobContext ctx) {
		List<String> contents = new ArrayList<String>();
		for (Object res : PublicResourceUtil.queryListByGet("connection_types", null)) {
			// Each list item is turned back into a JSON string, the form innerImport takes.
			contents.add(Json.toString(res));
		}
		ImportDynamicObject.innerImport(contents);
		DatabaseType.resetEnvironment();
	}

	public static class Factory extends BaseFactory {
		public Factory() {
			super(null, info -> new UpdateCloudCnTypeJob(info.getTitle(), D.s(info.getParams().get("id"))));
		}
	}
}
