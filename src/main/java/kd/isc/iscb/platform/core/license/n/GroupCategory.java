package kd.isc.iscb.platform.core.license.n;

/**
 * 许可分组的类别：按连接的系统划分
 */
public enum GroupCategory {
	/** 其它业务系统 */
	BIZ_OTHER
}
