package kd.isc.iscb.platform.core.trace;

/**
 * 对对象所做的跟踪操作
 */
public enum TraceType {
	/** 新建集成方案执行记录 */
	NEW_DCE,
	/** 重新执行服务流程实例 */
	REDO_SFP
}
