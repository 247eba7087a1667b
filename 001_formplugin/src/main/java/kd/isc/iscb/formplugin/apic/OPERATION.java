/*
 * Lists the operations an integration-object API can expose, each with a localized display name.
 */
package kd.isc.iscb.formplugin.apic;

import kd.bos.dataentity.resource.ResManager;

/**
 * 集成对象 API 的操作
 */
public enum OPERATION {
	QUERY("查询"), SAVE("保存"), DELETE("删除"), SUBMIT("提交"), AUDIT("审核"), UNAUDIT("反审核"), EXECUTE("执行"),
	SQL_EXECUTE_R("执行SQL（返回结果）"), TRIGGER("触发事件");

	private final String desc;

	OPERATION(String desc) {
		this.desc = desc;
	}

	public String getDesc() {
		// The resource key comes from the ordinal, so reordering the constants changes which
		// translation each one gets.
		return ResManager.loadKDString(desc, "OPERATION_" + ordinal(), "isc-iscb-platform-formplugin");
	}

	/** 操作（按名称）的名称，不是操作时原样返回 */
	public static String getDesc(String name) {
		for (OPERATION op : values()) {
			if (op.name().equals(name)) {
				return op.getDesc();
			}
		}
		return name;
	}
}
