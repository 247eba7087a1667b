package kd.isc.iscb.platform.core.meta;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.job.AbstractJob;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobContext;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.job.JobInfo;
import kd.isc.iscb.util.connector.server.MetaType;

/**
 * 同步数据源全部元数据的作业：读取连接上的集成对象列表，逐个同步（列表中已有的不覆盖）。作业属于数据源
 */
public class SyncMetaJobFactory implements JobFactory {

	public static Job createJob(final long dataSourceId, final String title) {
		return new AbstractJob(SyncMetaJobFactory.class, title, dataSourceId, Collections.<String, Object>emptyMap()) {
			@Override
			public void run(JobContext ctx) {
				Map<String, MetaType> list = list(dataSourceId);
				int i = 0;
				for (String name : list.keySet()) {
					if (ctx.isCancelled()) {
						return;
					}
					List<Map<String, Object>> infos = MetaSchemaUtil.read(dataSourceId, name, list.get(name).name());
					for (int k = 0; k < infos.size(); k++) {
						MetaSchemaUtil.save(dataSourceId, infos.get(k), false);
					}
					ctx.setProgress(++i * 100 / list.size());
				}
			}
		};
	}

	private static Map<String, MetaType> list(long dataSourceId) {
		DynamicObject ds = BusinessDataServiceHelper.loadSingle(dataSourceId, "isc_data_source");
		ConnectionManager.checkConnection(ds);
		ConnectionManager.pushResLicense(true);
		try (ConnectionWrapper cn = ConnectionManager.getConnection(ds.getLong("dblink_id"))) {
			return cn.getFactory().getMetaList(cn);
		} finally {
			ConnectionManager.popResLicense();
		}
	}

	@Override
	public String getOwnerEntity() {
		return "isc_data_source";
	}

	@Override
	public Job restore(JobInfo info) {
		return createJob(info.getOwnerId(), info.getTitle());
	}
}
