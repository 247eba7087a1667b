/*
 * Reads integration object descriptions from a data source's connection and stores them as
 * isc_metadata_schema records. Record ids derive from getHashId over type, data source id and full
 * name, which lets save find the record of an object saved earlier. read wraps each connection use
 * in pushResLicense and popResLicense. save either leaves an existing record untouched or rewrites
 * its fields and all its property rows. The same helpers report which target properties hold
 * attachments and create the per-source $file_list structure.
 */
package kd.isc.iscb.platform.core.meta;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.cache.data.MetaDataSchema;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Hash;

/**
 * 集成对象的同步：经数据源的连接读取对象信息，保存为元数据。元数据的 id 由种类、数据源与全名确定
 */
public class MetaSchemaUtil {
	private static final String ENTITY = "isc_metadata_schema";

	public static long getHashId(MetaType type, long groupId, String fullName) {
		// The two Hash.mur32 strings are joined and parsed as one unsigned base-16 number; masking
		// with Long.MAX_VALUE clears the sign bit so the id is never negative, and a zero result
		// becomes 1.
		long id = Long.parseUnsignedLong(Hash.mur32(type.name(), groupId) + Hash.mur32(fullName), 16) & Long.MAX_VALUE;
		return id == 0 ? 1 : id;
	}

	/** 同步一个集成对象：覆盖它自己，新增（但不覆盖）它的下级对象 */
	public static void syncMetaSchema(Object id) {
		DynamicObject meta = MetaDataSchema.get(D.l(id));
		long group = meta.getLong("group_id");
		// The stored type selects the enum path in read. The first info is the object itself and
		// is saved under its existing id with overwrite. The following infos are subordinate
		// objects, saved under hash ids only when absent. read must return at least one info for
		// get(0).
		List<Map<String, Object>> infos = read(group, meta.getString("full_name"), meta.getString("type"));
		save(D.l(id), group, infos.get(0), true);
		for (int i = 1; i < infos.size(); i++) {
			save(group, infos.get(i), false);
		}
	}

	/** 经数据源的连接读取集成对象的信息 */
	static List<Map<String, Object>> read(long group, String fullName) {
		return read(group, fullName, null);
	}

	/** 经数据源的连接读取集成对象（种类为 type，枚举读取其枚举值）的信息 */
	static List<Map<String, Object>> read(long group, String fullName, String type) {
		DynamicObject ds = BusinessDataServiceHelper.loadSingle(group, "isc_data_source");
		// The connection is checked before the license is pushed, so a failing check needs no pop.
		ConnectionManager.checkConnection(ds);
		ConnectionManager.pushResLicense(true);
		// try-with-resources closes the connection before the finally block pops the license, and
		// the pop also runs when getConnection or the factory throws, keeping push and pop paired.
		try (ConnectionWrapper cn = ConnectionManager.getConnection(ds.getLong("dblink_id"))) {
			if (MetaType.ENUM.name().equals(type)) {
				// An enum yields one info, wrapped in a list so callers handle both kinds alike; a
				// null or other type takes the entity path, which may return several infos.
				return Collections.singletonList(cn.getFactory().getEnumInfo(cn, fullName));
			}
			return cn.getFactory().getEntityInfo(cn, fullName);
		} finally {
			ConnectionManager.popResLicense();
		}
	}

	/** 集成对象的信息保存为元数据；已有的不覆盖时不动 */
	static DynamicObject save(long group, Map<String, Object> info, boolean overwrite) {
		// The info's type must name a MetaType constant; the id is recomputed from type, data
		// source and full name, not taken from the info.
		return save(getHashId(MetaType.valueOf(D.s(info.get("type"))), group, D.s(info.get("full_name"))), group, info, overwrite);
	}

	/** 保存为这个 id 的元数据（同步已有的集成对象时是它自己的 id） */
	@SuppressWarnings("unchecked")
	private static DynamicObject save(long id, long group, Map<String, Object> info, boolean overwrite) {
		String fullName = D.s(info.get("full_name"));
		DynamicObject meta = BusinessDataServiceHelper.loadSingle(id, ENTITY);
		// Without overwrite, an existing record is returned as loaded and nothing is saved.
		if (meta != null && !overwrite) {
			return meta;
		}
		if (meta == null) {
			meta = BusinessDataServiceHelper.newDynamicObject(ENTITY);
			// A new record gets the given id explicitly so later lookups by the hash id find it.
			meta.set("id", id);
		}
		meta.set("number", info.get("name"));
		meta.set("name", info.get("title"));
		meta.set("full_name", fullName);
		meta.set("type", info.get("type"));
		meta.set("table_name", info.get("table_name"));
		meta.set("group", BusinessDataServiceHelper.loadSingle(group, "isc_data_source"));
		DynamicObjectCollection props = meta.getDynamicObjectCollection("prop_entryentity");
		// Property rows are replaced, not merged: rows missing from the new info disappear.
		props.clear();
		for (Map<String, Object> p : info.get("props") != null ? (List<Map<String, Object>>) info.get("props") : consts(info)) {
			DynamicObject row = props.addNew();
			row.set("prop_name", p.get("name"));
			row.set("prop_label", p.get("label"));
			row.set("prop_remark", p.get("remark"));
			row.set("data_type", p.get("data_type"));
			row.set("data_schema", p.get("data_schema"));
			row.set("is_primary_key", D.x(p.get("is_primary_key")));
			row.set("required", D.x(p.get("required")));
		}
		SaveServiceHelper.save(new DynamicObject[] { meta });
		return meta;
	}

	/** 枚举的值（consts 的 name、label）作为其属性 */
	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> consts(Map<String, Object> info) {
		List<Map<String, Object>> props = new ArrayList<Map<String, Object>>();
		// No consts gives an empty list, so such an enum is stored without property rows; each
		// constant becomes a string property without remark or key flags.
		if (info.get("consts") != null) {
			for (Map<String, Object> c : (List<Map<String, Object>>) info.get("consts")) {
				Map<String, Object> p = new HashMap<String, Object>();
				p.put("name", c.get("name"));
				p.put("label", c.get("label"));
				p.put("data_type", "string");
				props.add(p);
			}
		}
		return props;
	}

	/** 附件属性（引用附件 bos_attachment 的属性）：源对象的系统能读附件时，目标对象的附件属性名到其 prop_name、prop_label、data_type */
	public static Map<String, Map<String, Object>> getAttachmentPropInfo(long srcMetaId, long tarMetaId) {
		Map<String, Map<String, Object>> props = new java.util.LinkedHashMap<String, Map<String, Object>>();
		DynamicObject ds = BusinessDataServiceHelper.loadSingle(MetaDataSchema.get(srcMetaId).getLong("group_id"), "isc_data_source");
		ConnectionManager.pushResLicense(true);
		try (ConnectionWrapper cn = ConnectionManager.getConnection(ds.getLong("dblink_id"))) {
			// Only the source system's capability is checked; the connection is closed and the
			// license popped before the target metadata is scanned.
			if (!cn.getFactory().supportsAttachment(cn)) {
				return props;
			}
		} finally {
			ConnectionManager.popResLicense();
		}
		for (DynamicObject p : getAttachmentProps(MetaDataSchema.get(tarMetaId))) {
			Map<String, Object> info = new java.util.HashMap<String, Object>();
			info.put("prop_name", p.getString("prop_name"));
			info.put("prop_label", p.getString("prop_label"));
			info.put("data_type", p.getString("data_type"));
			// Keyed by prop_name in row order; a repeated name keeps the later row's info.
			props.put(p.getString("prop_name"), info);
		}
		return props;
	}

	private static List<DynamicObject> getAttachmentProps(DynamicObject meta) {
		List<DynamicObject> list = new java.util.ArrayList<DynamicObject>();
		for (DynamicObject p : meta.getDynamicObjectCollection("prop_entryentity")) {
			if ("bos_attachment".equals(p.getString("data_schema"))) {
				list.add(p);
			}
		}
		return list;
	}

	/** 数据源的虚拟附件信息表 $file_list（集成方案复制附件时作为源对象的分录表），没有时新建 */
	public static DynamicObject createVirtualFileListMeta(DynamicObject dataSource) {
		long group = D.l(dataSource.getPkValue());
		Map<String, Object> info = new java.util.HashMap<String, Object>();
		info.put("full_name", "$file_list");
		info.put("name", "$file_list");
		info.put("title", kd.bos.dataentity.resource.ResManager.loadKDString("附件信息表", "MetaSchemaUtil_0",
				"isc-iscb-platform-formplugin"));
		info.put("type", MetaType.STRUCT.name());
		List<Map<String, Object>> props = new java.util.ArrayList<Map<String, Object>>();
		// Seven fixed columns; id is the only primary key, and each label equals its name.
		for (String[] p : new String[][] { { "id", "INTEGER" }, { "name", "STRING" }, { "size", "INTEGER" }, { "type", "STRING" },
				{ "url", "STRING" }, { "create_time", "DATETIME" }, { "tarAttachId", "STRING" } }) {
			Map<String, Object> prop = new java.util.HashMap<String, Object>();
			prop.put("name", p[0]);
			prop.put("label", p[0]);
			prop.put("data_type", p[1]);
			prop.put("is_primary_key", "id".equals(p[0]));
			props.add(prop);
		}
		info.put("props", props);
		// overwrite is false, so an existing $file_list for this data source is returned
		// unchanged; the hash id gives one such record per source.
		return save(group, info, false);
	}
}
