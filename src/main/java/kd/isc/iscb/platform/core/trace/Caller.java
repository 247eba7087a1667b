package kd.isc.iscb.platform.core.trace;

/**
 * 跟踪的发起方
 */
public enum Caller {
	/** 界面上的用户操作 */
	Front
}
