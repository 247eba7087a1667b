package kd.isc.iscb.platform.core.meta;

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
		long id = Long.parseUnsignedLong(Hash.mur32(type.name(), groupId) + Hash.mur32(fullName), 16) & Long.MAX_VALUE;
		return id == 0 ? 1 : id;
	}

	/** 同步一个集成对象：覆盖它自己，新增（但不覆盖）它的下级对象 */
	public static void syncMetaSchema(Object id) {
		DynamicObject meta = MetaDataSchema.get(D.l(id));
		long group = meta.getLong("group_id");
		List<Map<String, Object>> infos = read(group, meta.getString("full_name"));
		for (int i = 0; i < infos.size(); i++) {
			save(group, infos.get(i), i == 0);
		}
	}

	/** 经数据源的连接读取集成对象的信息 */
	static List<Map<String, Object>> read(long group, String fullName) {
		DynamicObject ds = BusinessDataServiceHelper.loadSingle(group, "isc_data_source");
		ConnectionManager.checkConnection(ds);
		ConnectionManager.pushResLicense(true);
		try (ConnectionWrapper cn = ConnectionManager.getConnection(ds.getLong("dblink_id"))) {
			return cn.getFactory().getEntityInfo(cn, fullName);
		} finally {
			ConnectionManager.popResLicense();
		}
	}

	/** 集成对象的信息保存为元数据；已有的不覆盖时不动 */
	@SuppressWarnings("unchecked")
	static DynamicObject save(long group, Map<String, Object> info, boolean overwrite) {
		String fullName = D.s(info.get("full_name"));
		long id = getHashId(MetaType.valueOf(D.s(info.get("type"))), group, fullName);
		DynamicObject meta = BusinessDataServiceHelper.loadSingle(id, ENTITY);
		if (meta != null && !overwrite) {
			return meta;
		}
		if (meta == null) {
			meta = BusinessDataServiceHelper.newDynamicObject(ENTITY);
			meta.set("id", id);
		}
		meta.set("number", info.get("name"));
		meta.set("name", info.get("title"));
		meta.set("full_name", fullName);
		meta.set("type", info.get("type"));
		meta.set("table_name", info.get("table_name"));
		meta.set("group", BusinessDataServiceHelper.loadSingle(group, "isc_data_source"));
		DynamicObjectCollection props = meta.getDynamicObjectCollection("prop_entryentity");
		props.clear();
		for (Map<String, Object> p : (List<Map<String, Object>>) info.get("props")) {
			DynamicObject row = props.addNew();
			row.set("prop_name", p.get("name"));
			row.set("prop_label", p.get("label"));
			row.set("data_type", p.get("data_type"));
			row.set("data_schema", p.get("data_schema"));
			row.set("is_primary_key", D.x(p.get("is_primary_key")));
			row.set("required", D.x(p.get("required")));
		}
		SaveServiceHelper.save(new DynamicObject[] { meta });
		return meta;
	}
}
