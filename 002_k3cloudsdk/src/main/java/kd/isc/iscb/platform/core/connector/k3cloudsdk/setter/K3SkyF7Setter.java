/*
 * Fills a reference field with a one-entry map from the referenced schema's primary key field to
 * an id. A plain value is used directly as the id. A map value is resolved in order: its own
 * primary key value, else a remote query over its remaining fields, else its $default value. The
 * query builds a filter from the map, sends it as ExecuteBillQuery through the context's API,
 * passes the reply through CheckResult.check and takes the first column of the first row.
 */
package kd.isc.iscb.platform.core.connector.k3cloudsdk.setter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.isc.iscb.platform.core.connector.k3cloud.setter.K3CloudSetter;
import kd.isc.iscb.platform.core.connector.k3cloudsdk.CheckResult;
import kd.isc.iscb.platform.core.connector.k3cloudsdk.K3SkyWebApiAction;
import kd.isc.iscb.platform.core.connector.k3cloudsdk.K3SkyWebApiContext;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;

public class K3SkyF7Setter implements K3CloudSetter {
    private Map<Object, List<Object>> dataTypeMap;
    private K3SkyWebApiContext ctx;

    public K3SkyF7Setter(K3SkyWebApiContext ctx, Map<Object, List<Object>> dataTypeMap) {
        this.dataTypeMap = dataTypeMap;
        this.ctx = ctx;
    }

    @Override
    public void setObjValue(Map<String, Object> modelDataMap, Map.Entry<String, Object> cloudDataMap) {
        Map<String, Object> cloumMap = new HashMap<>(16);

        String cloudDataMapKey = cloudDataMap.getKey();
        Object cloudDataMapValue = cloudDataMap.getValue();

        // Index 1 of the field's type entry holds the referenced schema, whose primary key field
        // name is looked up through K3SkyWebApiAction.
        String entity = D.s(dataTypeMap.get(cloudDataMapKey).get(1));  // 基础资料的模板
        String fieldKey = K3SkyWebApiAction.getPrimaryKeyBySchema(ctx, entity); // 获取基础资料对应的主键字段
        if (cloudDataMapValue instanceof Map) {
            setRefFromMap(modelDataMap, cloumMap, cloudDataMapKey, (Map<String, Object>) cloudDataMapValue, entity, fieldKey);
        } else {
            // A non-map value, null included, is wrapped as the id without any lookup.
            modelDataMap.put(cloudDataMapKey, cloumMap);
            cloumMap.put(fieldKey, cloudDataMapValue);
        }
    }

    private void setRefFromMap(Map<String, Object> modelDataMap, Map<String, Object> cloumMap, String cloudDataMapKey,
            Map<String, Object> cloudDataMapValue, String entity, String fieldKey) {
        // A map with no entries, or whose values are all null or empty strings, sets the field to
        // null.
        if (isEmpty(cloudDataMapValue)) {
            modelDataMap.put(cloudDataMapKey, null);
            return;
        }
        // Working on a copy leaves the caller's map unchanged while the id and $default keys are
        // removed.
        Map<String, Object> data = new HashMap<>(cloudDataMapValue);
        Object fieldValue = data.remove(fieldKey);
        Object defaultValue = data.remove("$default");
        // If none of the three branches applies, the field is left unset in the model map.
        if (!ObjectUtils.isEmpty(fieldValue)) {
            modelDataMap.put(cloudDataMapKey, cloumMap);
            cloumMap.put(fieldKey, fieldValue);
        } else if (!data.isEmpty()) {
            Object id = queryIdByData(entity, data, fieldKey);
            modelDataMap.put(cloudDataMapKey, cloumMap);
            cloumMap.put(fieldKey, id);
        } else if (!ObjectUtils.isEmpty(defaultValue)) {
            modelDataMap.put(cloudDataMapKey, cloumMap);
            cloumMap.put(fieldKey, defaultValue);
        }
    }

    private boolean isEmpty(Map<String, Object> cloudDataMapValue) {
        boolean b = true;
        for (Object value : cloudDataMapValue.values()) {
            if (value != null && !"".equals(value)) {
                b = false;
                break;
            }
        }
        return b;
    }

    /**
     * Only called with a non-empty field map, so the filter always has at least one condition.
     */
    private Object queryIdByData(String entity, Map<String, Object> data, String fieldKey) {
        String url = ctx.getRemoteURL() +
                "Kingdee.BOS.WebApi.ServicesStub.DynamicFormService.ExecuteBillQuery.common.kdsvc";
        Map<String, Object> param = new HashMap<>(3);
        param.put("FormId", entity);
        param.put("FieldKeys", fieldKey);
        param.put("FilterString", getFilter(data));
        List<List<Object>> obj = new ArrayList<>();
        try {
            String dataStr = Json.toString(param, true);
            obj = ctx.getApi().executeBillQuery(dataStr);
            CheckResult checkResult = new CheckResult(ctx, new Object[]{dataStr}, "ExecuteBillQuery");
            obj = (List<List<Object>>) checkResult.check(obj);
        } catch (Exception e) {
            throw new IscBizException(e);
        }

        // An empty reply fails with the schema and search fields in the message; with several rows
        // only the first is used.
        if (ObjectUtils.isEmpty(obj)) {
            throw new IscBizException(String.format(ResManager.loadKDString("基础资料： (%1$s) 中不存在条件为 (%2$s) 的数据",
                    "K3SkyF7Setter_3", "isc-iscb-connector-other"), entity, data));
        }
        return obj.get(0).get(0);

    }

    private Object getFilter(Map<String, Object> data) {
        StringBuilder stringBuilder = new StringBuilder();
        // Each value is converted by getFieldValue, quoted and followed by and; cutting the last
        // five characters drops the trailing " and ". E.g. {FNumber: 01} becomes FNumber = '01'.
        for (Map.Entry<String, Object> m : data.entrySet()) {
            stringBuilder.append(m.getKey()).append(" = ").append('\'').append(escapeLiteral(K3SkyWebApiAction.getFieldValue(ctx, m.getValue()))).append('\'').append(" and ");
        }
        return stringBuilder.substring(0, stringBuilder.length() - 5);
    }

    private static String escapeLiteral(Object value) {
        return String.valueOf(value).replace("'", "''");
    }


}
