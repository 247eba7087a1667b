/*
 * Turns data objects and resource-file items into content maps, which are field values plus id,
 * $entityname and $isref, and reads those maps back. It finds the local record that matches a
 * content map and parses a source key by the entity's key type. It lists the resources a map
 * references through its basedata fields, entry rows included. loadReferences chains
 * getReferences, a lookup by number and toContent into a depth-first walk that collects every
 * resource reached transitively. setEntryState writes an import entry's state and message into the
 * given table on its own connection.
 */
package kd.isc.iscb.platform.core.imp;

import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.tx.TX;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.util.DynamicObjectUtil;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 资源文件的辅助方法。
 * <p>
 * 资源内容（导入单、方案包分录的 content）是数据的 Map（DynamicObjectUtil.object2Map：引用写作编码），另有
 * id（来源环境的主键）、$entityname（实体）、$isref（是否为被引用的资源）。
 * 资源是集成云的基础资料：isc_ 开头、有表、有编码的实体；资源之间的引用即其引用字段（含分录中的）。
 */
public class FileResourceUtil {
	/**
	 * Key that names the entity of a content map; toContent(Map) treats any map holding it as
	 * content already.
	 */
	public static final String ENTITY_NAME = "$entityname";
	public static final String IS_REF = "$isref";

	/**
	 * 实体的标题：显示名(实体标识)
	 */
	public static String getEntityTitle(String entity) {
		return EntityMetadataCache.getDataEntityType(entity).getDisplayName() + "(" + entity + ")";
	}

	/** 标题“显示名(实体标识)”中的实体标识 */
	public static String getEntityName(String title) {
		if (title == null) {
			return null;
		}
		int l = title.lastIndexOf('(');
		int r = title.lastIndexOf(')');
		// Takes the text between the last '(' and the last ')', so "Order(isc_order)" gives
		// "isc_order"; with no '(' or with the ')' before the '(' the whole title comes back.
		return l >= 0 && r > l ? title.substring(l + 1, r) : title;
	}

	/** 主键文本按实体主键的类型转换：文本主键原样，其余为长整数 */
	public static Object parseResPK(String pk, String entity) {
		if (D.s(pk) == null) {
			return null;
		}
		// Only a VarcharProp key keeps the text; every other key type goes through D.l.
		if (EntityMetadataCache.getDataEntityType(entity).getPrimaryKey() instanceof VarcharProp) {
			return pk;
		}
		return D.l(pk);
	}

	/** 导入单分录（表 table）的状态与错误信息 */
	public static void setEntryState(String table, long entryId, String state, String msg) {
		Connection cn = TX.getConnection("ISCB", true);
		try {
			// The message is bound as a CLOB and the row is matched by fentryid only; the
			// connection is closed in finally even when the update throws.
			DbUtil.executeUpdate(cn, "UPDATE " + table + " SET fstate = ?, fstack_trace = ? WHERE fentryid = ?",
					Arrays.<Object>asList(state, msg, entryId), Arrays.asList(Types.VARCHAR, Types.CLOB, Types.BIGINT));
		} finally {
			DbUtil.close(cn);
		}
	}

	/** 是否为资源：isc_ 开头、有表、有编码的实体 */
	public static boolean isResource(String entity) {
		// exists is checked before getDataEntityType, so an unknown name answers false without a
		// metadata lookup.
		if (entity == null || !entity.startsWith("isc_") || !EntityMetadataCache.exists(entity)) {
			return false;
		}
		MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
		return type.getTable() != null && type.getProperties().containsKey("number");
	}

	/** 数据的资源内容 */
	public static Map<String, Object> toContent(DynamicObject obj, boolean isRef) {
		Map<String, Object> content = DynamicObjectUtil.object2Map(obj);
		// These three keys are put after object2Map, so they override any same-named keys it
		// produced.
		content.put("id", obj.getPkValue());
		content.put(ENTITY_NAME, obj.getDataEntityType().getName());
		content.put(IS_REF, isRef);
		return content;
	}

	/** 资源文件中的一项（{type, number, name, data}，或资源内容）的资源内容 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> toContent(Map<String, Object> item) {
		// Such a map is returned as the same object, not a copy.
		if (item.containsKey(ENTITY_NAME)) {
			return item;
		}
		Map<String, Object> content = new LinkedHashMap<String, Object>();
		if (item.get("data") instanceof Map) {
			content.putAll((Map<String, Object>) item.get("data"));
		}
		// Fields inside data win, and the item's own number and name only fill gaps; id,
		// $entityname and $isref are always taken from the item.
		if (!content.containsKey("number")) {
			content.put("number", item.get("number"));
		}
		if (!content.containsKey("name")) {
			content.put("name", item.get("name"));
		}
		content.put("id", item.get("id"));
		content.put(ENTITY_NAME, item.get("type"));
		content.put(IS_REF, D.x(item.get(IS_REF)));
		return content;
	}

	/** 资源内容中来源的主键：id，没有时 $id */
	public static Object getContentId(Map<String, Object> content) {
		Object id = content.get("id");
		// Falls back to $id when D.s of id is null.
		return D.s(id) == null ? content.get("$id") : id;
	}

	/** 本地的同一资源：主键相同的，没有时编码相同的 */
	public static DynamicObject findLocal(String entity, Object id, String number) {
		DynamicObject local = null;
		// The key lookup runs only when D.l(id) is nonzero; if it finds nothing or is skipped, a
		// non-null number is tried with an equality filter.
		if (D.l(id) != 0) {
			local = BusinessDataServiceHelper.loadSingle(parseResPK(D.s(id), entity), entity);
		}
		if (local == null && number != null) {
			local = BusinessDataServiceHelper.loadSingle(entity, new QFilter[] { new QFilter("number", "=", number) });
		}
		return local;
	}

	/** 资源内容直接引用的资源：实体与编码 */
	public static List<String[]> getReferences(Map<String, Object> content) {
		List<String[]> refs = new ArrayList<String[]>();
		String entity = D.s(content.get(ENTITY_NAME));
		if (entity != null && EntityMetadataCache.exists(entity)) {
			collect(EntityMetadataCache.getDataEntityType(entity), content, refs);
		}
		return refs;
	}

	@SuppressWarnings("unchecked")
	private static void collect(DynamicObjectType type, Map<String, Object> data, List<String[]> refs) {
		for (IDataEntityProperty p : type.getProperties()) {
			Object value = data.get(p.getName());
			if (p instanceof EntryProp && value instanceof List) {
				for (Object row : (List<Object>) value) {
					if (row instanceof Map) {
						// Entry rows are read with the entry's own item type and add to the same
						// list, so references at any nesting depth are collected.
						collect(((EntryProp) p).getItemType(), (Map<String, Object>) row, refs);
					}
				}
			} else if (p instanceof BasedataProp && D.s(value) != null) {
				// For an ItemClassProp the target entity comes from the sibling type field in the
				// same map, otherwise from the field's fixed base entity; targets that are not
				// resources are dropped.
				String ref = p instanceof ItemClassProp ? D.s(data.get(((ItemClassProp) p).getTypePropName()))
						: ((BasedataProp) p).getBaseEntityId();
				if (isResource(ref)) {
					refs.add(new String[] { ref, D.s(value) });
				}
			}
		}
	}

	/**
	 * 本地数据引用的全部资源（逐层），被引用的在前；不含数据本身
	 */
	public static List<DynamicObject> loadReferences(DynamicObject obj) {
		List<DynamicObject> list = new ArrayList<DynamicObject>();
		Set<String> visited = new HashSet<String>();
		// The root is marked visited first, so a reference cycle back to it never adds it to the
		// result.
		visited.add(obj.getDataEntityType().getName() + '#' + obj.getPkValue());
		walk(toContent(obj, false), visited, list);
		return list;
	}

	private static void walk(Map<String, Object> content, Set<String> visited, List<DynamicObject> list) {
		// Children are walked before their parent is added, so if A references B and B references
		// C the list is [C, B]. The entity#pk key stops a resource reached twice from being added
		// twice, and a number with no local record is skipped.
		for (String[] ref : getReferences(content)) {
			DynamicObject o = BusinessDataServiceHelper.loadSingle(ref[0], new QFilter[] { new QFilter("number", "=", ref[1]) });
			if (o != null && visited.add(ref[0] + '#' + o.getPkValue())) {
				walk(toContent(o, true), visited, list);
				list.add(o);
			}
		}
	}

	/** 资源的描述：实体标题与编码 */
	public static String describe(String entity, Object number) {
		// With an empty entity only the number is returned and no metadata is read.
		return StringUtil.isEmpty(entity) ? D.s(number) : getEntityTitle(entity) + " " + D.s(number);
	}
}
