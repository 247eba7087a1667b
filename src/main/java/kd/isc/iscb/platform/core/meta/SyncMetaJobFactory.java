/*
 * Builds background jobs, owned by a data source, that list every integration object on the
 * source's connection and save each object with its subordinate objects through MetaSchemaUtil.
 * restore rebuilds a job from its stored owner id and title, so the owner id is the data source
 * id.
 */
package kd.isc.iscb.platform.core.meta;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.job.AbstractJob;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobContext;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.job.JobInfo;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.dt.D;

/**
 * 同步数据源全部元数据的作业：读取连接上的集成对象列表，逐个同步（列表中已有的不覆盖）。作业属于数据源
 */
public class SyncMetaJobFactory implements JobFactory {

	public static Job createJob(final long dataSourceId, final String title) {
		return new AbstractJob(SyncMetaJobFactory.class, title, dataSourceId, Collections.<String, Object>emptyMap()) {
			@Override
			public void run(JobContext ctx) {
				Map<String, MetaType> list = list(dataSourceId);
				// A snapshot of ids stored before this run; it decides which records may be
				// overwritten.
				Set<Long> listed = new HashSet<Long>();
				for (DynamicObject meta : BusinessDataServiceHelper.load("isc_metadata_schema", "id",
						new QFilter[] { new QFilter("group", "=", dataSourceId) })) {
					listed.add(meta.getLong("id"));
				}
				int i = 0;
				for (String name : list.keySet()) {
					// Cancellation is checked before each object; objects saved so far stay saved.
					if (ctx.isCancelled()) {
						return;
					}
					List<Map<String, Object>> infos = MetaSchemaUtil.read(dataSourceId, name, list.get(name).name());
					for (int k = 0; k < infos.size(); k++) {
						Map<String, Object> info = infos.get(k);
						// The id must match the one MetaSchemaUtil.save computes, so the snapshot
						// check and the save target the same record; children (k > 0) are never
						// overwritten.
						long id = MetaSchemaUtil.getHashId(MetaType.valueOf(D.s(info.get("type"))), dataSourceId, D.s(info.get("full_name")));
						// 同步前已在列表中的不覆盖；本次作为下级对象先存入的，同步到它自己时覆盖
						MetaSchemaUtil.save(dataSourceId, info, k == 0 && !listed.contains(id));
					}
					// Integer progress: with 3 objects it reports 33, 66, 100; an empty list skips
					// the loop, so there is no division by zero.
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
