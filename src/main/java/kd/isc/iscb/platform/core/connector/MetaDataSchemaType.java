/*
 * Lists integration object kinds, each with a Chinese label that getDesc returns localized.
 */
package kd.isc.iscb.platform.core.connector;

import kd.bos.dataentity.resource.ResManager;

/**
 * 集成对象的种类及其名称
 */
public enum MetaDataSchemaType {
	TABLE("数据表"), VIEW("视图"), ENTITY("实体"), ENUM("枚举"), STRUCT("结构"), SERVICE("加载服务"), QUERY("查询服务"), ELEMENT("元素"), EVT_RSC("事件源");

	private final String desc;

	MetaDataSchemaType(String desc) {
		this.desc = desc;
	}

	public String getDesc() {
		// The resource key uses ordinal(), e.g. VIEW looks up MetaDataSchemaType_1, so reordering
		// or inserting constants changes which key each one reads.
		return ResManager.loadKDString(desc, "MetaDataSchemaType_" + ordinal(), "isc-iscb-platform-formplugin");
	}
}
