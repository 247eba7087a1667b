/*
 * Runs Task instances on a fixed pool of four daemon threads. Each task's id stays in TASKS from
 * submit until the task ends, so a second task with the same id is dropped.
 */
package kd.isc.iscb.platform.core.task;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 后台任务池：任务在后台线程中运行，排队或运行中的任务按标识去重
 */
public class TaskManager {
	private static final Log LOG = LogFactory.getLog(TaskManager.class);

	private static final Map<String, Task> TASKS = new ConcurrentHashMap<String, Task>();

	private static final ExecutorService POOL = Executors.newFixedThreadPool(4, threads("isc-task-"));

	/** 该标识的任务是否在排队或运行中 */
	public static boolean exists(String id) {
		return TASKS.containsKey(id);
	}

	/** 提交任务；同一标识的任务还在排队或运行时不再提交 */
	public static void submit(final Task task) {
		final String id = task.getId();
		// putIfAbsent makes the check and the claim one atomic step; a duplicate is dropped
		// without notice.
		if (TASKS.putIfAbsent(id, task) != null) {
			return;
		}
		try {
			POOL.execute(new Runnable() {
				@Override
				public void run() {
					try {
						task.run();
					} catch (Throwable e) {
						LOG.error("task " + id + " failed", e);
					} finally {
						// The two-argument remove clears the entry only if it still holds this
						// task.
						TASKS.remove(id, task);
					}
				}
			});
		} catch (RuntimeException e) {
			// If the pool rejects the task, the id is released so the task can be submitted again.
			TASKS.remove(id, task);
			throw e;
		}
	}

	/** Daemon threads named by a prefix and a number. */
	public static ThreadFactory threads(final String prefix) {
		// The counter belongs to each factory, so the first thread from threads("isc-task-") is
		// named isc-task-1.
		final AtomicInteger n = new AtomicInteger();
		return new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, prefix + n.incrementAndGet());
				t.setDaemon(true);
				return t;
			}
		};
	}
}
