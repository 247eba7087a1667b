/*
 * Immutable result of RiskHandler.calcRiskInfo; when no resource is at risk, the suggestion is an
 * empty string rather than null.
 */
package kd.isc.iscb.platform.core.rc;

/**
 * 一项风险的评定：等级（没有可检测的资源时为空）、结果描述与建议
 */
public class RiskInfo {
	private final RiskRank riskRank;
	private final String resultDesc;
	private final String suggestion;

	public RiskInfo(RiskRank riskRank, String resultDesc, String suggestion) {
		this.riskRank = riskRank;
		this.resultDesc = resultDesc;
		this.suggestion = suggestion;
	}

	public RiskRank getRiskRank() {
		return riskRank;
	}

	public String getResultDesc() {
		return resultDesc;
	}

	public String getSuggestion() {
		return suggestion;
	}
}
