/*
 * Base class for TaskManager tasks; getId is the key used to drop a task whose id is already
 * queued or running.
 */
package kd.isc.iscb.platform.core.task;

/**
 * 后台任务：同一标识的任务同时只运行一个
 */
public abstract class Task implements Runnable {

	public abstract String getId();
}
