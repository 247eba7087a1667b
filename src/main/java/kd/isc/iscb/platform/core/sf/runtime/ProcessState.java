/*
 * States stored in a process instance record; only Complete and Terminated count as closed.
 */
package kd.isc.iscb.platform.core.sf.runtime;

/**
 * 流程实例（isc_sf_proc_inst）的状态
 */
public enum ProcessState {
	Created, Waiting, Running, Failed, Complete, Terminated, Ignored, Interrupted;

	/** 已结束（完成或撤销），不能再执行 */
	public boolean isClosed() {
		return this == Complete || this == Terminated;
	}
}
