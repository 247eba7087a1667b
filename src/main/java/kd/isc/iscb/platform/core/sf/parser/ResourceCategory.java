/*
 * Lists the resource kinds a service flow script can depend on. Each kind is tied to the entity
 * that stores it and builds its matching Resource subclass. of resolves a kind from a stored
 * entity identifier. create(number) queries that entity by number and passes the row's id, number
 * and name to the kind's own create override.
 */
package kd.isc.iscb.platform.core.sf.parser;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.platform.core.sf.Resource;
import kd.isc.iscb.platform.core.sf.res.DataSourceResource;
import kd.isc.iscb.platform.core.sf.res.MetaSchemaResource;
import kd.isc.iscb.platform.core.sf.res.WebApiResource;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 依赖资源的类别：名称为资源实体的大写（res_category 的值为实体标识），创建脚本中引用的资源
 */
public enum ResourceCategory {
	/** 集成系统（数据源）：经其系统连接访问数据库 */
	ISC_DATA_SOURCE("isc_data_source") {
		@Override
		public Resource create(long id, String number, String name) {
			return new DataSourceResource(id, number, name);
		}
	},
	/** 集成对象：读取其数据 */
	ISC_METADATA_SCHEMA("isc_metadata_schema") {
		@Override
		public Resource create(long id, String number, String name) {
			return new MetaSchemaResource(id, number, name);
		}
	},
	/** WebAPI：以别名调用 */
	ISC_APIC_WEBAPI("isc_apic_webapi") {
		@Override
		public Resource create(long id, String number, String name) {
			return new WebApiResource(id, number, name);
		}
	};

	private final String entity;

	ResourceCategory(String entity) {
		this.entity = entity;
	}

	public String getEntity() {
		return entity;
	}

	/**
	 * Each constant overrides this to choose its Resource subclass; the number-based overload
	 * below funnels into it after the lookup.
	 */
	public abstract Resource create(long id, String number, String name);

	/** 按编码找到该类别的资源 */
	public Resource create(String number) {
		// Only id, number and name are fetched, which are exactly the three values the abstract
		// factory takes.
		DynamicObject obj = QueryServiceHelper.queryOne(entity, "id,number,name", new QFilter[] { new QFilter("number", "=", number) });
		if (obj == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("资源 %1$s（%2$s）不存在。", "ResourceCategory_0",
					"isc-iscb-platform-formplugin"), number, entity));
		}
		return create(obj.getLong("id"), obj.getString("number"), obj.getString("name"));
	}

	/** 资源实体（res_category）对应的类别 */
	public static ResourceCategory of(String entity) {
		for (ResourceCategory c : values()) {
			// The comparison ignores case, so a stored value such as ISC_DATA_SOURCE also
			// resolves; an unmatched or null entity falls through to the exception.
			if (c.entity.equalsIgnoreCase(entity)) {
				return c;
			}
		}
		throw new IscBizException(String.format(ResManager.loadKDString("不支持的资源类别：%s", "ResourceCategory_1",
				"isc-iscb-platform-formplugin"), entity));
	}
}
