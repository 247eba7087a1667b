/*
 * Risk levels ranked from the most severe, Critical, down to Normal.
 */
package kd.isc.iscb.platform.core.rc;

/**
 * 风险等级：高风险、中风险、低风险、关注、正常；序号即报告中的类型，越小越严重
 */
public enum RiskRank {
	Critical, Warn, Recommend, NoSuggestion, Normal
}
