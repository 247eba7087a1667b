/*
 * Pairs a risk number with an entity name; number is also readable directly as a public final
 * field.
 */
package kd.isc.iscb.platform.core.rc;

/**
 * 检测项中的一项风险：编号与风险数据所在的实体
 */
public class RiskItem {
	public final String number;
	private final String entity;

	public RiskItem(String number, String entity) {
		this.number = number;
		this.entity = entity;
	}

	public String getNumber() {
		return number;
	}

	public String getEntity() {
		return entity;
	}
}
