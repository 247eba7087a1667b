/*
 * Handle given to a running job: progress goes straight to the job record through JobEngine, and
 * cancellation is a flag the job polls.
 */
package kd.isc.iscb.platform.core.job;

/**
 * 运行中作业的上下文：汇报进度，查询是否已被取消
 */
public class JobContext {
	private final long jobId;
	private final Thread thread;
	/**
	 * volatile because cancel runs on a different thread from the job that reads the flag.
	 */
	private volatile boolean cancelled;

	JobContext(long jobId, Thread thread) {
		this.jobId = jobId;
		this.thread = thread;
	}

	public long getJobId() {
		return jobId;
	}

	/** 进度，0 到 100 */
	public void setProgress(int progress) {
		JobEngine.setProgress(jobId, progress);
	}

	/** 作业被取消后为 true；作业应尽快结束 */
	public boolean isCancelled() {
		return cancelled;
	}

	void cancel() {
		cancelled = true;
	}

	Thread getThread() {
		return thread;
	}
}
