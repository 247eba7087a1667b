/*
 * Values of one job record row as JobEngine loads them, handed to factories to rebuild a job or to
 * report an interruption.
 */
package kd.isc.iscb.platform.core.job;

import java.util.Collections;
import java.util.Map;

/**
 * 作业记录（isc_job_inst）的内容
 */
public class JobInfo {
	private final long id;
	private final String type;
	private final String title;
	private final long ownerId;
	private final String state;
	private final Map<String, Object> params;

	JobInfo(long id, String type, String title, long ownerId, String state, Map<String, Object> params) {
		this.id = id;
		this.type = type;
		this.title = title;
		this.ownerId = ownerId;
		this.state = state;
		// params is never null, so factories can call get on it directly.
		this.params = params == null ? Collections.<String, Object>emptyMap() : params;
	}

	public long getId() {
		return id;
	}

	public String getType() {
		return type;
	}

	public String getTitle() {
		return title;
	}

	public long getOwnerId() {
		return ownerId;
	}

	/** CREATED、READY、WAITING、RUNNING、COMPLETED、FAILED、CANCELLED */
	public String getState() {
		return state;
	}

	public Map<String, Object> getParams() {
		return params;
	}
}
