/*
 * Immutable holder for a selectable variable: its name, its description or value, and its type.
 */
package kd.isc.iscb.formplugin.apic.webapi;

/**
 * 可选的变量：名称、说明（或值）与类型
 */
public class VarItem {
	private final String name;
	private final String desc;
	private final String type;

	public VarItem(String name, String desc, String type) {
		this.name = name;
		this.desc = desc;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public String getDesc() {
		return desc;
	}

	public String getType() {
		return type;
	}
}
