package kd.isc.iscb.platform.core.job;

/**
 * 一类作业的工厂：从作业记录重建作业。实现类须有公共无参构造方法，类名即作业类型。
 */
public interface JobFactory {

	/** 作业所属对象（job_owner）的实体，没有时为 null */
	String getOwnerEntity();

	/** 按记录（所属对象、标题、参数）重建作业 */
	Job restore(JobInfo info);

	/** 服务重启时运行中的作业被中断（已记为失败，error 为其错误）：所属对象随之结束 */
	default void interrupted(JobInfo info, String error) {
	}
}
