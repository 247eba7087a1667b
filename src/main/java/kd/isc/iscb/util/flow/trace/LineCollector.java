/*
 * Lists the two granularities at which flow debugging can pause.
 */
package kd.isc.iscb.util.flow.trace;

/**
 * 流程调试时暂停的粒度：每个节点（脚本的第一条语句）或每条脚本语句
 */
public enum LineCollector {
	NODE_LINE, COMMAND_LINE
}
