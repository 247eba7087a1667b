/*
 * Holds a number, an EntityEnum and a list of RiskItem as given; the group is not stored but
 * derived from the EntityEnum on each call.
 */
package kd.isc.iscb.platform.core.rc;

import java.util.List;

/**
 * 检测项：一类资源的一组风险
 */
public class CheckItem {
	private final String number;
	private final EntityEnum entityName;
	private final List<RiskItem> riskItemList;

	public CheckItem(String number, EntityEnum entityName, List<RiskItem> riskItemList) {
		this.number = number;
		this.entityName = entityName;
		this.riskItemList = riskItemList;
	}

	public String getNumber() {
		return number;
	}

	public EntityEnum getEntityName() {
		return entityName;
	}

	public GroupEnum getGroupName() {
		return entityName.getGroup();
	}

	public List<RiskItem> getRiskItemList() {
		return riskItemList;
	}
}
