/*
 * Each of the three groups is assigned to exactly one EntityEnum constant.
 */
package kd.isc.iscb.platform.core.rc;

/**
 * 健康检测的分组；名称即报告中该组控件标识的前缀（小写）
 */
public enum GroupEnum {
	connection, datacopy, serviceflow
}
