/*
 * Implements the job engine's job contract with a factory. The public constructor builds params
 * from its arguments. The engine hands title, owner and params back through JobInfo to
 * Factory.restore, which rebuilds the job through the package-private constructor. run either
 * fails once per tag or waits.
 */
package kd.isc.iscb.formplugin.job;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobContext;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.job.JobInfo;
import kd.isc.iscb.util.dt.D;

/**
 * A job for the job screens' tests and runner scripts: waits params.millis (until cancelled);
 * with params.fail_once = tag its first run with that tag fails. Owned by a connection
 * (isc_database_link).
 */
public class WaitJob implements Job {
	/**
	 * Static and concurrent, so a tag fails only once per JVM, even across the new instances that
	 * restore creates.
	 */
	private static final Set<String> FAILED_ONCE = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

	private final String title;
	private final long owner;
	private final Map<String, Object> params;

	public WaitJob(String title, long owner, long millis, String failOnce) {
		this.title = title;
		this.owner = owner;
		this.params = new HashMap<String, Object>();
		// millis is boxed as a Long, but run reads it through D.l, so a restored map holding
		// another number type still works.
		params.put("millis", millis);
		if (failOnce != null) {
			params.put("fail_once", failOnce);
		}
	}

	/**
	 * Used by Factory.restore; it takes the params map from JobInfo as is.
	 */
	WaitJob(JobInfo info) {
		this.title = info.getTitle();
		this.owner = info.getOwnerId();
		this.params = info.getParams();
	}

	@Override
	public String getType() {
		// The type string is the factory's class name, which the job form shows as type_number.
		return Factory.class.getName();
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public long getOwnerId() {
		return owner;
	}

	@Override
	public Map<String, Object> getParams() {
		return params;
	}

	@Override
	public void run(JobContext ctx) throws Exception {
		String tag = D.s(params.get("fail_once"));
		// Set.add returns true only the first time a tag is added, so the first run throws and
		// later runs go on to wait.
		if (tag != null && FAILED_ONCE.add(tag)) {
			throw new IllegalStateException("wait job " + tag + " fails on its first run");
		}
		long end = System.currentTimeMillis() + D.l(params.get("millis"));
		// Checking cancellation every 20 ms lets a cancel end the job within about one sleep.
		while (System.currentTimeMillis() < end && !ctx.isCancelled()) {
			Thread.sleep(20);
		}
	}

	public static class Factory implements JobFactory {
		@Override
		public String getOwnerEntity() {
			// Owner ids of these jobs are opened as isc_database_link records.
			return "isc_database_link";
		}

		@Override
		public Job restore(JobInfo info) {
			return new WaitJob(info);
		}
	}
}
