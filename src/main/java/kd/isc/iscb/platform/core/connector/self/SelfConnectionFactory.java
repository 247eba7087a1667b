/*
 * Connector factory for the platform's own database that exposes every platform entity as an
 * integration object. getEntityInfo turns an entity's metadata into schema maps, one for the
 * entity and one STRUCT per entry, and adds attachment panels as extra properties. Reads and
 * writes go to a fresh SelfDataAccess per call, and attachment bytes go through AttachmentUtil so
 * that a later save can bind them.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.jdbc.JdbcConnectionFactory;
import kd.isc.iscb.util.connector.Response;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.io.AbstractOutputStream;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 当前账套连接器：本平台自己的数据库；其集成对象是平台的实体（分录为下级的结构，附件面板为引用附件 bos_attachment 的属性）
 */
public class SelfConnectionFactory extends JdbcConnectionFactory {
	@Override
	protected Connection open(DynamicObject cfg) {
		return DB.getConnection();
	}

	@Override
	public Map<String, MetaType> getMetaList(ConnectionWrapper cn) {
		// A TreeMap keeps the list sorted by entity number.
		Map<String, MetaType> list = new TreeMap<String, MetaType>();
		for (String entity : MetadataServiceHelper.getEntityNumbers()) {
			list.put(entity, MetaType.ENTITY);
		}
		return list;
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<Map<String, Object>> getEntityInfo(ConnectionWrapper cn, String name) {
		MainEntityType type = MetadataServiceHelper.getDataEntityType(name);
		List<Map<String, Object>> metas = new ArrayList<Map<String, Object>>();
		// meta adds entry structs to metas while it runs, so the main entity is inserted at index
		// 0 afterwards: entity e with entry items gives [e, e.items].
		Map<String, Object> meta = meta(name, type.getDisplayName().toString(), MetaType.ENTITY, type, metas);
		// 附件面板：引用附件的属性
		for (String panel : AttachmentUtil.getAttachmentPanels(name)) {
			((List<Map<String, Object>>) meta.get("props")).add(prop(panel, "STRING", "bos_attachment", false));
		}
		metas.add(0, meta);
		return metas;
	}

	/**
	 * Builds one schema map and recurses into entries; each entry is added to metas only after its
	 * own nested entries, so deeper structs come before their parent entry in the list.
	 */
	private static Map<String, Object> meta(String name, String title, MetaType metaType, DynamicObjectType type,
			List<Map<String, Object>> metas) {
		Map<String, Object> meta = new HashMap<String, Object>();
		meta.put("full_name", name);
		meta.put("name", name);
		meta.put("title", title);
		meta.put("type", metaType.name());
		meta.put("table_name", TableInfo.getTable(name));
		List<Map<String, Object>> props = new ArrayList<Map<String, Object>>();
		// A synthetic id key comes first, and the type's own id property is skipped below so that
		// it is not listed twice.
		props.add(prop("id", "INTEGER", null, true));
		for (IDataEntityProperty p : type.getProperties()) {
			if (p instanceof EntryProp) {
				String entry = name + '.' + p.getName();
				props.add(prop(p.getName(), "ENTRIES", entry, false));
				metas.add(meta(entry, p.getName(), MetaType.STRUCT, ((EntryProp) p).getItemType(), metas));
			} else if (p instanceof BasedataProp) {
				// The schema of a reference is the id of the referenced base entity.
				props.add(prop(p.getName(), "REF", ((BasedataProp) p).getBaseEntityId(), false));
			} else if (!"id".equals(p.getName())) {
				props.add(prop(p.getName(), dataType(((DynamicProperty) p).getFieldType()), null, false));
			}
		}
		meta.put("props", props);
		return meta;
	}

	/**
	 * The label copies the name, and required follows the key flag, so within this class only id
	 * is required.
	 */
	private static Map<String, Object> prop(String name, String dataType, String schema, boolean key) {
		Map<String, Object> prop = new HashMap<String, Object>();
		prop.put("name", name);
		prop.put("label", name);
		prop.put("data_type", dataType);
		prop.put("data_schema", schema);
		prop.put("is_primary_key", key);
		prop.put("required", key);
		return prop;
	}

	/**
	 * Maps the platform field type to a schema type: int and long become INTEGER, and any type not
	 * listed becomes STRING.
	 */
	private static String dataType(String fieldType) {
		switch (fieldType) {
		case "int":
		case "long":
			return "INTEGER";
		case "decimal":
			return "DECIMAL";
		case "boolean":
			return "BOOLEAN";
		case "datetime":
			return "DATETIME";
		default:
			return "STRING";
		}
	}

	/** 实体的数据，经平台的查询读取 */
	@Override
	public List<Map<String, Object>> query(ConnectionWrapper cn, String fullName, List<String> props) {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		// The select list drops duplicate names but keeps their order; each row map then holds
		// every requested name, read back from the result row.
		for (DynamicObject obj : QueryServiceHelper.query(fullName, StringUtil.join(new LinkedHashSet<String>(props), ","), null)) {
			Map<String, Object> row = new HashMap<String, Object>();
			for (String prop : props) {
				row.put(prop, obj.get(prop));
			}
			rows.add(row);
		}
		return rows;
	}

	/** 数据集成读取实体的数据 */
	@Override
	public ObjectReader<Map<String, Object>> query(ConnectionWrapper cn, String entity, Map<String, Object> requires,
			List<Map<String, Object>> filter, List<Map<String, String>> orderBy) {
		// Each call builds a new SelfDataAccess, which first checks that the entity exists.
		return new SelfDataAccess(entity).query(requires, filter, orderBy);
	}

	/** 数据集成按候选键写入实体的一行 */
	@Override
	public Response doBizAction(ConnectionWrapper cn, String entity, Map<String, Object> data,
			Map<String, List<String>> judgeFields, List<String> actions, Map<String, Object> targetActionParams, String proxy_user) {
		// The result comes from SelfDataAccess.save, which finds the row by the candidate keys
		// under $ in judgeFields.
		return new SelfDataAccess(entity).save(data, judgeFields, actions);
	}

	@Override
	public boolean supportsAttachment(ConnectionWrapper cn) {
		return true;
	}

	/** 数据集成写入的附件，保存实体行时绑定到其附件面板 */
	@Override
	public AbstractOutputStream getAttachmentWriter(ConnectionWrapper cn, Map<String, Object> fileInfo) {
		return AttachmentUtil.newWriter(fileInfo);
	}

	@Override
	public boolean hasMetaData(String fullName, String type, ConnectionWrapper cn) {
		// True only for the ENTITY type name; the full name is not checked.
		return MetaType.ENTITY.name().equals(type);
	}
}
