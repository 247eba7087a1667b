package kd.isc.iscb.platform.core.syndata;

import java.util.Map;

import kd.isc.iscb.platform.core.job.Job;

/**
 * 集成基础数据的作业：类型（重建它的工厂）、标题、所属对象与参数在创建时给定
 */
abstract class BaseDataJob implements Job {
	private final Class<?> factory;
	private final String title;
	private final long ownerId;
	private final Map<String, Object> params;

	BaseDataJob(Class<?> factory, String title, long ownerId, Map<String, Object> params) {
		this.factory = factory;
		this.title = title;
		this.ownerId = ownerId;
		this.params = params;
	}

	@Override
	public String getType() {
		return factory.getName();
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public long getOwnerId() {
		return ownerId;
	}

	@Override
	public Map<String, Object> getParams() {
		return params;
	}
}
