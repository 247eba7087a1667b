/*
 * Constant names double as entity numbers: RiskHandler queries by name(), so renaming a constant
 * changes the queried entity.
 */
package kd.isc.iscb.platform.core.rc;

/**
 * 健康检测的资源类别：实体与其所属的分组
 */
public enum EntityEnum {
	isc_database_link(GroupEnum.connection), isc_data_copy(GroupEnum.datacopy), isc_service_flow(GroupEnum.serviceflow);

	private final GroupEnum group;

	EntityEnum(GroupEnum group) {
		this.group = group;
	}

	public GroupEnum getGroup() {
		return group;
	}
}
