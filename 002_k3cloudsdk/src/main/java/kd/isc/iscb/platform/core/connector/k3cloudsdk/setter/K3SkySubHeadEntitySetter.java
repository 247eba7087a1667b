/*
 * Writes a sub-header entity value into the model map, choosing the handling by the value's type.
 * A map first has the sub-schema's primary key removed. It is then converted by getModelData using
 * the entry metadata of the schema in the field's descriptor, and the judgeFields and isInsert
 * given to the constructor are forwarded. A list may hold at most one row. A row containing "Key"
 * or "Value" is stored as the whole list; any other row is handled like a map. Any other value is
 * stored unchanged.
 */
package kd.isc.iscb.platform.core.connector.k3cloudsdk.setter;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.k3cloud.setter.K3CloudSetter;
import kd.isc.iscb.platform.core.connector.k3cloudsdk.K3SkyWebApiAction;
import kd.isc.iscb.platform.core.connector.k3cloudsdk.K3SkyWebApiContext;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public class K3SkySubHeadEntitySetter implements K3CloudSetter {

	private Map<Object, List<Object>> dataTypeMap;
	/**
	 * Neither isInsert nor judgeFields is read here; both are only forwarded to getModelData.
	 */
	private Boolean isInsert;
	private K3SkyWebApiContext ctx;
	private Map<String, List<String>> judgeFields;

	public K3SkySubHeadEntitySetter(K3SkyWebApiContext k3SkyWebApiContext, Map<Object, List<Object>> dataTypeMap,
			Map<String, List<String>> judgeFields, Boolean isInsert) {
		this.dataTypeMap = dataTypeMap;
		this.isInsert = isInsert;
		this.ctx = k3SkyWebApiContext;
		this.judgeFields = judgeFields;
	}

	@Override
	public void setObjValue(final Map<String, Object> modelDataMap, final Map.Entry<String, Object> cloudDataMap) {

		String key = cloudDataMap.getKey();

		Object value = cloudDataMap.getValue();
		if (value instanceof Map) {
			getSubHeadEntityFromMap(modelDataMap, key, (Map) value);

		} else if (value instanceof List) {
			getSubHeadEntityFromList(modelDataMap, key, (List) value);

		} else {
			// 设置简单叶子节点属性的值
			modelDataMap.put(key, value);

		}
	}

	@SuppressWarnings("unchecked")
	private void getSubHeadEntityFromList(Map<String, Object> modelDataMap, String key, List<Map<String, Object>> value) {
		int size = value.size();
		// A list with more than one row is an error, while an empty list leaves the model without
		// this key.
		if (size > 1) {
			throw new IscBizException(String.format(ResManager.loadKDString("子单据头：(%1$s), 存在数据行数：(%2$s).",
					"K3SkySubHeadEntitySetter_2", "isc-iscb-connector-other", new Object[0]), key,size));
		}
		if (size == 0) {
			return;
		}
		Map<String, Object> valueMap = value.get(0);
		// A row with a "Key" or "Value" entry is stored as the original list without conversion.
		if(valueMap.containsKey("Key")||valueMap.containsKey("Value")) {
			modelDataMap.put(key, value);
		}else {
			getSubHeadEntityFromMap(modelDataMap,key,valueMap);
		}
	}
	@SuppressWarnings("unchecked")
	private void getSubHeadEntityFromMap(Map<String, Object> modelDataMap, String key, Map<String, Object> valueMap) {
		// The primary key is removed from the caller's own map before conversion, not from a copy.
		checkEntityOperationType(modelDataMap, key, valueMap);
		Map<String, Object> entryEntityCloum = new LinkedHashMap<>(16);
		// The descriptor's second element names the sub-schema, the same one whose primary key
		// checkEntityOperationType removes.
		Map<Object, List<Object>> entityEntryMetaDataToMap = K3SkyWebApiAction.getEntryMetaDate(this.ctx,
				this.dataTypeMap.get(key).get(1));
		modelDataMap.put(key, K3SkyWebApiAction.getModelData(this.ctx, entityEntryMetaDataToMap, valueMap,
				this.judgeFields, entryEntityCloum, null, this.isInsert));
	}

	private void checkEntityOperationType(Map<String, Object> modelDataMap, String key, Map<String, Object> value) {
		List<Object> entryInfo = this.dataTypeMap.get(key);
		String schemaNumber = D.s(entryInfo.get(1));
		String fieldKey = K3SkyWebApiAction.getPrimaryKeyBySchema(this.ctx, schemaNumber);
		value.remove(fieldKey);
	}

}
