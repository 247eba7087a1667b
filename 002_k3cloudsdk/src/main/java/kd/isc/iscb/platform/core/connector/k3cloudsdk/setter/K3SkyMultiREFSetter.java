/*
 * Fills a multi-type reference field in an outgoing model map by resolving the referenced record's
 * ID. setObjValue reads the field's type descriptor, splits it on "?" and uses the second segment
 * to name a companion field. That field's value in the source data gives the target form.
 * buildRefData then either wraps a plain value directly or, for a map, runs an executeBillQuery
 * against that form with an equality filter built from the map. The ID is stored under the
 * primary-key property of the schema named by the descriptor's second element; the constructor's
 * data and dataTypeMap are read on each call.
 */
package kd.isc.iscb.platform.core.connector.k3cloudsdk.setter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.isc.iscb.platform.core.connector.k3cloud.setter.K3CloudSetter;
import kd.isc.iscb.platform.core.connector.k3cloudsdk.CheckResult;
import kd.isc.iscb.platform.core.connector.k3cloudsdk.K3SkyWebApiAction;
import kd.isc.iscb.platform.core.connector.k3cloudsdk.K3SkyWebApiContext;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

public class K3SkyMultiREFSetter implements K3CloudSetter {

	private Map<Object, List<Object>> dataTypeMap;
	private Map<String, Object> data;
	private K3SkyWebApiContext ctx;

	public K3SkyMultiREFSetter(K3SkyWebApiContext k3SkyWebApiContext, Map<String, Object> data, Map<Object, List<Object>> dataTypeMap) {
		this.data = data;
		this.dataTypeMap = dataTypeMap;
		this.ctx=k3SkyWebApiContext;
	}

	@Override
	public void setObjValue(Map<String, Object> modelDataMap, Map.Entry<String, Object> cloudDataMap) {

		String key = cloudDataMap.getKey();
		Object value = cloudDataMap.getValue();
		// 数据类型格式：以 ? 分隔，第二段为类型字段
		List<Object> properList = this.dataTypeMap.get(key);
		// The descriptor's first element is the type string; for example "A?FType" splits into two
		// segments and gives "FType" as the control field.
		String type = D.s(properList.get(0));
		if (StringUtil.isEmpty(type)) {      
			throw new IscBizException(String.format(ResManager.loadKDString("多类型基础资料：%1$s的数据类型格式是%2$s",
					"K3SkyMultiREFSetter_10", "isc-iscb-connector-other", new Object[0]), key, type));
		}
		String[] types = type.split("\\?");
		if (types.length < 2) {
			throw new IscBizException(String.format(ResManager.loadKDString("多类型基础资料：%1$s的数据类型格式是%2$s,请重新同步集成对象",
					"K3SkyMultiREFSetter_11", "isc-iscb-connector-other", new Object[0]), key, type));
		}
		String controlFieldKey = types[1]; // 类型字段
		// The literal text "null", compared ignoring case, is rejected the same way as an empty
		// segment.
		if (controlFieldKey.equalsIgnoreCase("null") || StringUtils.isEmpty(controlFieldKey)) {
			throw new IscBizException(String.format(ResManager.loadKDString("多类型基础资料：%s关联属性不能为空,请重新同步集成对象",
					"K3SkyMultiREFSetter_12", "isc-iscb-connector-other", new Object[0]), key));
		}
		String formId = D.s(this.data.get(controlFieldKey));
		// A missing form ID is allowed only when the value is null too; a null value then takes
		// the plain branch of buildRefData and becomes a one-entry map with a null ID.
		if (formId == null && value != null) {   
			throw new IscBizException(String.format(ResManager.loadKDString("多类型基础资料：%s类型字段未赋值，请检查集成方案是否配置了映射关系.",
					"K3SkyMultiREFSetter_13", "isc-iscb-connector-other", new Object[0]), controlFieldKey));
		}
		buildRefData(modelDataMap, cloudDataMap, formId);
	}

	@SuppressWarnings("unchecked")
	public void buildRefData(Map<String, Object> model, Map.Entry<String, Object> refData, String typeFormId) {

		String refProp = refData.getKey();
		Object refValue = refData.getValue();

		// The key under which the ID is stored comes from the schema in the descriptor's second
		// element, not from the target form's own primary key.
		String refPKProp = getRefPrimaryKeyProp(refProp);
		if (refValue instanceof Map) {
			buildRefDataFromMap(model, refProp, (Map<String, Object>) refValue, typeFormId, refPKProp);
		} else {
			// 简单类型为ID或标识
			Map<String, Object> refPKData = new HashMap<>(2);
			refPKData.put(refPKProp, refValue);
			model.put(refProp, refPKData);
		}

	}

	private String getRefPrimaryKeyProp(String refProp) {

		List<Object> properList = this.dataTypeMap.get(refProp);
		String entity = D.s(properList.get(1));
		return K3SkyWebApiAction.getPrimaryKeyBySchema(this.ctx, entity);

	}

	private void buildRefDataFromMap(Map<String, Object> model, String refProp, Map<String, Object> refValue,
			String typeFormId, String refPKProp) {

		// When every value renders to null through D.s, the field is set to null and no query is
		// made.
		if (isEmpty(refValue)) {
			// 所有值都为空
			model.put(refProp, null);
			return;
		}
		String typeFormPkProp = K3SkyWebApiAction.getPrimaryKeyBySchema(this.ctx, typeFormId);
		// Works on a copy, so removing the primary key and "$default" leaves the caller's map
		// unchanged.
		Map<String, Object> refData = new HashMap<>(refValue);
		Object pkValue = refData.remove(typeFormPkProp);
		Object defaultValue = refData.remove("$default");
		Map<String, Object> refPKData = new HashMap<>(2);
		// The lookup tries three things in order: the target form's primary-key value, then all
		// remaining entries as one combined filter, then "$default". For example, {FNumber:"A01",
		// $default:"x"} filters on FNumber only, because FNumber is not the key and remaining
		// entries take precedence over "$default".
		if (!ObjectUtils.isEmpty(pkValue)) {
			Object id = queryIdByData(typeFormId, typeFormPkProp, pkValue);
			refPKData.put(refPKProp, id);
		} else if (!refData.isEmpty()) {
			Object id = queryIdByData(typeFormId, typeFormPkProp, refData);
			refPKData.put(refPKProp, id);
		} else if (!ObjectUtils.isEmpty(defaultValue)) {
			Object id = queryIdByData(typeFormId, typeFormPkProp, defaultValue);
			refPKData.put(refPKProp, id);
		} else {
			throw new IscBizException(String.format(ResManager.loadKDString("多类别基础资料赋值失败，字段：【%1$s】,源单赋值为：%2$s",
					"K3SkyMultiREFSetter_14", "isc-iscb-connector-other", new Object[0]), refProp, refValue));
		}
		model.put(refProp, refPKData);
	}

	private boolean isEmpty(Map<String, Object> refValue) {
		for (Object value : refValue.values()) {
			String s = D.s(value);
			if (s != null) {
				return false;
			}
		}
		return true;
	}

	@SuppressWarnings("unchecked")
	private Object queryIdByData(String typeFormId, String typeFormPkProp, Object refData) {

		// The query returns only the primary-key column, and the first cell of the first row is
		// used, so if several records match, the first one wins.
		Object filter = getFilter(refData,typeFormPkProp);
		Map<String, Object> param = new HashMap<>(4);
		param.put("FormId", typeFormId);
		param.put("FieldKeys", typeFormPkProp);
		param.put("FilterString", filter);
		List<List<Object>> response = new ArrayList<>();
		try {
			String data = Json.toString(param,true);
			response = ctx.getApi().executeBillQuery(data);
			// The request JSON is passed to CheckResult, whose checked result replaces the raw
			// response; any failure in the call or the check is rethrown as IscBizException.
			CheckResult checkResult=new CheckResult(ctx,new Object[] { data },"ExecuteBillQuery");
			response=(List<List<Object>>) checkResult.check(response);
		} catch (Exception e) {
			throw new IscBizException(e);
		}
		if (ObjectUtils.isEmpty(response)) {
			throw new IscBizException(String.format(ResManager.loadKDString("基础资料： (%1$s) 中不存在条件为 (%2$s) 的数据",
					"K3SkyMultiREFSetter_15", "isc-iscb-connector-other", new Object[0]), typeFormId,filter));
		}
		return response.get(0).get(0);

	}

	@SuppressWarnings("unchecked")
	private Object getFilter(Object refData, String fieldKey) {
		StringBuilder filter =new StringBuilder();
		// A map becomes equality clauses joined by "and"; any other value is compared against the
		// primary-key field.
		if ( refData instanceof Map) {
			Map<String, Object> refDataMap= (Map<String, Object>) refData;
			return getFilterFromMap(refDataMap,filter);
		} else {
			filter.append(fieldKey).append(" = ").append('\'').append(escapeFilterValue(refData)).append('\'');
		}
		return filter;
	}

	private String getFilterFromMap(Map<String, Object> refData, StringBuilder filter) {
		int i=0;
		for (Map.Entry<String, Object> data : refData.entrySet()) {
			if(i>0) {
				filter.append(" and ");
			}			
			String key= data.getKey();
			// Each value is converted through getFieldValue before it is quoted.
			Object value=K3SkyWebApiAction.getFieldValue(ctx, data.getValue());
			filter.append(key).append(" = ").append('\'').append(escapeFilterValue(value)).append('\'');
			i++;
		}
		return filter.toString();
	}

	// 过滤条件中的单引号需转义
	private static String escapeFilterValue(Object value) {
		// Doubles each single quote, so O'Neil becomes 'O''Neil' inside the filter.
		return String.valueOf(value).replace("'", "''");
	}

}
