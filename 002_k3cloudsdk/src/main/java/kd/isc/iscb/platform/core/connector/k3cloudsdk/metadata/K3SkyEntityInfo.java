/*
 * Builds a list of integration metadata maps for one remote form from its QueryBusinessInfo reply.
 * The form's own meta comes first, then one meta per non-head entry. Next comes one meta per
 * looked-up form other than itself, and last the enums met on the way. Each meta comes from meta()
 * with a props list that pk, prop and addFields fill. The lookups set and enums map are passed
 * down as shared accumulators so repeats collapse. Every referenced form costs another
 * QueryBusinessInfo call through getRefInfo, and failures surface as IscBizException.
 */
package kd.isc.iscb.platform.core.connector.k3cloudsdk.metadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.k3cloudsdk.CheckResult;
import kd.isc.iscb.platform.core.connector.k3cloudsdk.K3SkyWebApiContext;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.script.Script;

/**
 * 星空实体（表单）的元数据：经 QueryBusinessInfo 读取表单的单据头、单据体与子单据头，转为集成对象的信息。
 * 第一项是实体本身（第一个属性是主键，prop_remark 为星空单据数据中的属性名），其后是单据体与子单据头
 * （全名为 表单.分录标识，编码同全名）、所引用的基础资料（全名与编码为其表单标识，含主键与简单字段）和下拉列表的枚举
 */
public class K3SkyEntityInfo {
	/**
	 * Resource app name used for every localized message in this class.
	 */
	private static final String APP = "isc-iscb-connector-other";

	@SuppressWarnings("unchecked")
	public static List<Map<String, Object>> getEntityInfo(K3SkyWebApiContext ctx, String name) {
		// The raw reply is kept as well as its NeedReturnData part, because addFields hands it to
		// the enum lookup.
		Map<String, Object> response = queryBusinessInfo(ctx, name);
		Map<String, Object> form = needReturnData(response, name);
		List<Map<String, Object>> metas = new ArrayList<>();
		Map<String, Object> main = meta(name, getTitle(form.get("Name")), null);
		List<Map<String, Object>> props = (List<Map<String, Object>>) main.get("props");
		// The key is added before any field, so it is the first prop of the main meta.
		props.add(pk(D.s(form.get("PkFieldName"))));
		metas.add(main);
		Set<String> lookups = new LinkedHashSet<>();
		Map<String, Map<String, Object>> enums = new LinkedHashMap<>();
		// A missing Entrys list fails here with a NullPointerException when the loop starts.
		for (Map<String, Object> entry : (List<Map<String, Object>>) form.get("Entrys")) {
			String entryKey = D.s(entry.get("Key"));
			String entityType = D.s(entry.get("EntityType"));
			// The head entry only supplies the main meta's table name and fields. It gets no meta
			// of its own.
			if ("HeadEntity".equals(entityType)) {
				main.put("table_name", entry.get("TableName"));
				addFields(ctx, response, name, entry, props, lookups, enums);
				continue;
			}
			// 单据体、子单据头：下级集成对象
			String fullName = name + '.' + entryKey;
			String title = getTitle(entry.get("Name"));
			// Sub-head entries keep SubHeadEntity as their data type, and every other non-head
			// entity type becomes ENTRIES. E.g. form A with entry E gives full name A.E.
			String type = "SubHeadEntity".equals(entityType) ? "SubHeadEntity" : "ENTRIES";
			// The entry becomes a prop of the main meta whose data_schema is the entry's full
			// name, which links parent to child meta.
			props.add(prop(entryKey, title, D.s(entry.get("PropertyName")), type, fullName, false, false));
			Map<String, Object> sub = meta(fullName, title, D.s(entry.get("TableName")));
			List<Map<String, Object>> subProps = (List<Map<String, Object>>) sub.get("props");
			// Each entry meta starts with its own key taken from EntryPkFieldName, followed by its
			// fields.
			subProps.add(pk(D.s(entry.get("EntryPkFieldName"))));
			addFields(ctx, response, name, entry, subProps, lookups, enums);
			metas.add(sub);
		}
		// 引用的基础资料：主键与简单字段
		for (String lookup : lookups) {
			// A form that looks itself up is skipped because its meta is already first.
			// LinkedHashSet keeps lookups unique in first-seen order, so each referenced form is
			// queried once.
			if (!lookup.equals(name)) {
				metas.add(getRefInfo(ctx, lookup));
			}
		}
		// Enums are unique by full_name. A later one with the same full_name replaces the earlier
		// value but keeps its first position.
		metas.addAll(enums.values());
		return metas;
	}

	private static Map<String, Object> queryBusinessInfo(K3SkyWebApiContext ctx, String formId) {
		Map<String, Object> param = new HashMap<>(1);
		param.put("FormId", formId);
		try {
			// The request body is just {FormId: formId} serialized as JSON.
			String data = Json.toString(param, true);
			Object response = Script.parseJson(ctx.getApi().queryBusinessInfo(data));
			CheckResult checkResult = new CheckResult(ctx, new Object[]{data}, "QueryBusinessInfo");
			// CheckResult is given the request data and the API name, and whatever its check
			// returns is used as the reply map.
			return (Map<String, Object>) checkResult.check(response);
		} catch (IscBizException e) {
			throw e;
		} catch (Exception e) {
			throw new IscBizException(e);
		}
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> needReturnData(Map<String, Object> response, String formId) {
		// Walks Result, then NeedReturnData. A null reply, a non-map Result and a non-map
		// NeedReturnData all end in the same error, which includes the whole reply.
		Object result = response == null ? null : response.get("Result");
		Object data = result instanceof Map ? ((Map<String, Object>) result).get("NeedReturnData") : null;
		if (!(data instanceof Map)) {
			throw new IscBizException(String.format(ResManager.loadKDString("星空没有返回表单（%1$s）的元数据，返回结果是：%2$s",
					"K3SkyEntityInfo_0", APP), formId, response));
		}
		return (Map<String, Object>) data;
	}

	/** 单据头或分录的字段 */
	@SuppressWarnings("unchecked")
	private static void addFields(K3SkyWebApiContext ctx, Map<String, Object> response, String formId, Map<String, Object> entry,
			List<Map<String, Object>> props, Set<String> lookups, Map<String, Map<String, Object>> enums) {
		String entryKey = D.s(entry.get("Key"));
		for (Map<String, Object> field : (List<Map<String, Object>>) entry.get("Fields")) {
			String key = D.s(field.get("Key"));
			String elementType = D.s(field.get("ElementType"));
			// Holds the FormId inside LookUpObject, or null when that entry is not a map.
			String lookup = getLookUpFormId(field);
			String dataType = getDataType(elementType);
			String dataSchema = null;
			// ENUM fields take their schema from the enum info's name and register the info by
			// full_name. When no enum info is found, the field stays ENUM with a null schema.
			if ("ENUM".equals(dataType)) {
				Map<String, Object> enumInfo = K3CloudEnumInfo.getEnumByEnumId(response, formId, entryKey, key, ctx.getApi());
				if (enumInfo != null) {
					dataSchema = D.s(enumInfo.get("name"));
					enums.put(D.s(enumInfo.get("full_name")), enumInfo);
				}
			} else if (dataType.startsWith("MultiREF")) {
				dataType = dataType + '?' + D.s(field.get("ControlFieldKey"));
				dataSchema = lookup;
			} else if (lookup != null) {
				dataSchema = lookup;
			}
			// Every lookup is recorded whatever the field type, so getEntityInfo later builds a
			// meta for it.
			if (lookup != null) {
				lookups.add(lookup);
			}
			// required is true only when D.i of MustInput equals 1.
			props.add(prop(key, getTitle(field.get("Name")), D.s(field.get("PropertyName")), dataType, dataSchema, false,
					D.i(field.get("MustInput")) == 1));
		}
	}

	@SuppressWarnings("unchecked")
	private static String getLookUpFormId(Map<String, Object> field) {
		Object lookup = field.get("LookUpObject");
		return lookup instanceof Map ? D.s(((Map<String, Object>) lookup).get("FormId")) : null;
	}

	/** 星空字段类型对应的数据类型 */
	private static String getDataType(String elementType) {
		// A trailing Field suffix is stripped once, so DecimalField and Decimal both map to
		// decimal. A null type becomes the empty string and falls to string, as does any unknown
		// type.
		String type = elementType == null ? "" : elementType.replaceFirst("Field$", "");
		// Lower-case results are simple values, and the upper-case ones ENUM, REF, BILLTYPE, UNIT,
		// LOT and MultiREF mark references. getRefInfo depends on this split.
		switch (type) {
			case "MultiLangText":
				return "ml_string_k3c";
			case "Integer":
				return "integer";
			case "Decimal":
			case "Qty":
			case "Price":
			case "Amount":
				return "decimal";
			case "Date":
				return "date";
			case "DateTime":
				return "datetime";
			case "CheckBox":
				return "boolean";
			case "Combo":
				return "ENUM";
			case "BaseData":
				return "REF";
			case "BillType":
				return "BILLTYPE";
			case "Unit":
				return "UNIT";
			case "Lot":
				return "LOT";
			case "ItemClass":
				return "MultiREF";
			default:
				return "string";
		}
	}

	/** 引用的基础资料：主键与其简单字段（其下拉列表、引用的基础资料在同步其本身时取得） */
	@SuppressWarnings("unchecked")
	private static Map<String, Object> getRefInfo(K3SkyWebApiContext ctx, String formId) {
		// Costs one more QueryBusinessInfo call for each referenced form.
		Map<String, Object> form = needReturnData(queryBusinessInfo(ctx, formId), formId);
		Map<String, Object> meta = meta(formId, getTitle(form.get("Name")), null);
		List<Map<String, Object>> props = (List<Map<String, Object>>) meta.get("props");
		props.add(pk(D.s(form.get("PkFieldName"))));
		for (Map<String, Object> entry : (List<Map<String, Object>>) form.get("Entrys")) {
			// Only the head entry of a referenced form is read, and its other entries are not
			// described.
			if (!"HeadEntity".equals(entry.get("EntityType"))) {
				continue;
			}
			meta.put("table_name", entry.get("TableName"));
			for (Map<String, Object> field : (List<Map<String, Object>>) entry.get("Fields")) {
				String dataType = getDataType(D.s(field.get("ElementType")));
				// The result is never empty because the default is string, so charAt(0) cannot
				// fail. E.g. a Decimal field is kept, while Combo (ENUM) or a field with a lookup
				// is dropped.
				if (Character.isLowerCase(dataType.charAt(0)) && getLookUpFormId(field) == null) {
					props.add(prop(D.s(field.get("Key")), getTitle(field.get("Name")), D.s(field.get("PropertyName")), dataType, null, false,
							D.i(field.get("MustInput")) == 1));
				}
			}
		}
		return meta;
	}

	private static Map<String, Object> meta(String fullName, String title, String tableName) {
		// name and full_name hold the same string, and type is always ENTITY, entry metas
		// included. props starts empty and is filled in place by callers.
		Map<String, Object> meta = new HashMap<>(8);
		meta.put("full_name", fullName);
		meta.put("name", fullName);
		meta.put("title", title);
		meta.put("type", "ENTITY");
		meta.put("table_name", tableName);
		meta.put("props", new ArrayList<Map<String, Object>>());
		return meta;
	}

	/** 主键：星空单据数据中的属性名为 Id */
	private static Map<String, Object> pk(String key) {
		// The key prop gets remark Id, data type long and is_primary_key true, and it is never
		// required.
		return prop(key, ResManager.loadKDString("内码", "K3SkyEntityInfo_1", APP), "Id", "long", null, true, false);
	}

	private static Map<String, Object> prop(String name, String label, String remark, String dataType, String dataSchema,
			boolean isPrimaryKey, boolean required) {
		// Every prop carries the same seven keys, with null where a value does not apply.
		Map<String, Object> prop = new HashMap<>(8);
		prop.put("name", name);
		prop.put("label", label);
		prop.put("remark", remark);
		prop.put("data_type", dataType);
		prop.put("data_schema", dataSchema);
		prop.put("is_primary_key", isPrimaryKey);
		prop.put("required", required);
		return prop;
	}

	/** 多语言名称（[{Key, Value}]）中的简体中文，没有时取第一个 */
	@SuppressWarnings("unchecked")
	private static String getTitle(Object name) {
		// An empty list or a non-list value falls through to D.s of the value itself.
		if (name instanceof List && !((List<?>) name).isEmpty()) {
			for (Map<String, Object> item : (List<Map<String, Object>>) name) {
				// An item whose Key is 2052 wins. Otherwise the first item's Value is used, e.g.
				// [{Key:1033, Value:A}] gives A.
				if (D.i(item.get("Key")) == 2052) {
					return D.s(item.get("Value"));
				}
			}
			return D.s(((List<Map<String, Object>>) name).get(0).get("Value"));
		}
		return D.s(name);
	}
}
