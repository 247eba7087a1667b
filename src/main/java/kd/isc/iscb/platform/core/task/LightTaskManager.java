/*
 * Runs LightTask instances one at a time on a single daemon thread, in submission order.
 */
package kd.isc.iscb.platform.core.task;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 轻量任务队列：一个后台线程按提交顺序运行
 */
public class LightTaskManager {
	private static final Log LOG = LogFactory.getLog(LightTaskManager.class);

	/**
	 * One worker thread means tasks never overlap; thread names start with isc-light-task-.
	 */
	private static final ExecutorService QUEUE = Executors.newSingleThreadExecutor(TaskManager.threads("isc-light-task-"));

	public static void submit(final LightTask task) {
		QUEUE.execute(new Runnable() {
			@Override
			public void run() {
				try {
					task.run();
				} catch (Throwable e) {
					LOG.error("light task " + task.getId() + " failed", e);
				}
			}
		});
	}
}
