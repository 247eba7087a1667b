/*
 * Tracks cancel flags by id with a reference count, so several tasks under one id share one flag.
 * Every method locks the class, which keeps the two collections consistent with each other.
 */
package kd.isc.iscb.platform.core.task;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 取消信号：运行中的任务以标识（用户、执行记录等）登记，取消信号只发给已登记的标识，
 * 任务通过 isCancelled 查询；该标识的任务全部结束时信号清除
 */
public class SignalManager {
	private static final Map<String, Integer> RUNNING = new HashMap<String, Integer>();
	private static final Set<String> CANCELLED = new HashSet<String>();

	public static synchronized void registerTask(String id) {
		Integer n = RUNNING.get(id);
		RUNNING.put(id, n == null ? 1 : n + 1);
	}

	public static synchronized void unregisterTask(String id) {
		Integer n = RUNNING.get(id);
		// The flag is cleared only when the last task of the id leaves. Register twice, cancel,
		// unregister once, and isCancelled stays true; the second unregister clears it.
		if (n == null || n <= 1) {
			RUNNING.remove(id);
			CANCELLED.remove(id);
		} else {
			RUNNING.put(id, n - 1);
		}
	}

	public static synchronized void sendCancelSignal(String id) {
		// Unknown ids are ignored, so a task that registers later never sees an old signal.
		if (RUNNING.containsKey(id)) {
			CANCELLED.add(id);
		}
	}

	public static synchronized boolean isCancelled(String id) {
		return CANCELLED.contains(id);
	}
}
