/*
 * Base for jobs whose factory, title, owner and parameters are fixed at construction. The job type
 * is the factory's class name, which the engine loads by name to rebuild the job. BaseFactory lets
 * a subclass pass its owner entity and rebuild function to the constructor instead of overriding
 * methods.
 */
package kd.isc.iscb.platform.core.job;

import java.util.Map;
import java.util.function.Function;

/**
 * 作业的基类：类型（重建它的工厂类）、标题、所属对象与参数在创建时给定
 */
public abstract class AbstractJob implements Job {
	private final Class<? extends JobFactory> factory;
	private final String title;
	private final long ownerId;
	private final Map<String, Object> params;

	protected AbstractJob(Class<? extends JobFactory> factory, String title, long ownerId, Map<String, Object> params) {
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

	/** 以一个字符串为所属对象：同一字符串的作业同时只有一个 */
	protected static long ownerOf(String key) {
		// Masks the hash to a non-negative long, so a hashCode of -1 gives 2147483647; different
		// strings with equal hashes get the same owner.
		return key.hashCode() & 0x7fffffffL;
	}

	/**
	 * 工厂的基类：所属对象的实体与从记录重建作业的方法在创建时给定（子类有公共无参构造方法，类名即作业类型）
	 */
	public abstract static class BaseFactory implements JobFactory {
		private final String ownerEntity;
		private final Function<JobInfo, Job> restorer;

		protected BaseFactory(String ownerEntity, Function<JobInfo, Job> restorer) {
			this.ownerEntity = ownerEntity;
			this.restorer = restorer;
		}

		@Override
		public String getOwnerEntity() {
			return ownerEntity;
		}

		@Override
		public Job restore(JobInfo info) {
			return restorer.apply(info);
		}
	}
}
