package kd.isc.iscb.platform.core.job;

import java.util.Map;

/**
 * 后台作业：提交给 JobEngine 后记录为一条 isc_job_inst，在后台线程中运行。
 * 作业的类型是能从记录重建它的 JobFactory 的类名，重建所需的参数以 JSON 存在记录上，
 * 失败重试、立即执行时作业由工厂重建。
 */
public interface Job {

	/** 重建本作业的 JobFactory 的类名 */
	String getType();

	/** 标题，"{none}" 表示没有标题 */
	String getTitle();

	/** 作业所属对象的 id，0 表示不属于任何对象 */
	long getOwnerId();

	/** 工厂重建作业所需的参数（可转为 JSON 的值） */
	Map<String, Object> getParams();

	/** 作业的工作；抛出异常即失败，堆栈记入作业记录 */
	void run(JobContext ctx) throws Exception;
}
