/*
 * Lets scripts read an integration object's data. query takes the cached schema and finds its
 * integration system through the group reference. It turns the requested properties into a
 * requires map and each filter entry into an equality condition. It then runs the query on a
 * connection to that system and collects every row.
 */
package kd.isc.iscb.platform.core.sf.res;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.cache.data.DataSource;
import kd.isc.iscb.platform.core.cache.data.MetaDataSchema;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.platform.core.sf.Resource;
import kd.isc.iscb.platform.core.sf.parser.ResourceCategory;

/**
 * 集成对象资源：别名.query(属性列表[, 过滤条件]) 经其集成系统的连接读取数据；过滤条件为 属性 到 值 的 Map（相等）
 */
public class MetaSchemaResource extends Resource {

	public MetaSchemaResource(long id, String number, String name) {
		super(id, number, name);
	}

	@Override
	public ResourceCategory getCategory() {
		return ResourceCategory.ISC_METADATA_SCHEMA;
	}

	public String getFullName() {
		return MetaDataSchema.get(getId()).getString("full_name");
	}

	public List<Map<String, Object>> query(List<String> props) {
		// Without filters, no condition is passed to the query.
		return query(props, Collections.<String, Object>emptyMap());
	}

	public List<Map<String, Object>> query(List<String> props, Map<String, Object> filter) {
		DynamicObject meta = MetaDataSchema.get(getId());
		// The group reference names the integration system; its primary key serves below as the
		// data source id.
		DynamicObject group = meta.getDynamicObject("group");
		if (group == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("集成对象 %s 没有所属的集成系统。", "MetaSchemaResource_0",
					"isc-iscb-platform-formplugin"), getNumber()));
		}
		Map<String, Object> requires = new LinkedHashMap<String, Object>();
		for (String prop : props) {
			requires.put(prop, 1);
		}
		List<Map<String, Object>> filters = new ArrayList<Map<String, Object>>();
		// Example: filter {status: A} becomes one entry with filter_column status, filter_compare
		// = and filter_value A.
		for (Map.Entry<String, Object> e : filter.entrySet()) {
			Map<String, Object> f = new LinkedHashMap<String, Object>();
			f.put("filter_column", e.getKey());
			f.put("filter_compare", "=");
			f.put("filter_value", e.getValue());
			filters.add(f);
		}
		// Unlike DataSourceResource.getConnection, this connection is opened and closed within
		// each call by try-with-resources. The cast requires the group's primary key to be a Long.
		try (ConnectionWrapper cn = ConnectionManager.getConnection(DataSource.get((Long) group.getPkValue()).getDbLink())) {
			ObjectReader<Map<String, Object>> reader = ConnectionManager.query(cn, meta.getString("full_name"), requires, filters, null);
			try {
				// All rows are collected into a list before the reader is closed.
				return DbUtil.toList(reader);
			} finally {
				DbUtil.close(reader);
			}
		}
	}
}
