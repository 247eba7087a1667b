/*
 * Base class for small jobs run by LightTaskManager; getId labels a failure in its log.
 */
package kd.isc.iscb.platform.core.task;

/**
 * 轻量任务：短小的异步工作（如写日志），按提交顺序逐个运行
 */
public abstract class LightTask implements Runnable {

	public abstract String getId();
}
