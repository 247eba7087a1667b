/*
 * Copies a cloud field value into the model map for types the parser sends nowhere else, wrapping
 * it as a reference object when the field names a schema. The shared type map holds, for each
 * field, the type at index 0 and the schema at index 1.
 */
package kd.isc.iscb.platform.core.connector.k3cloudsdk.setter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.connector.k3cloud.setter.K3CloudSetter;
import kd.isc.iscb.platform.core.connector.k3cloudsdk.K3SkyWebApiAction;
import kd.isc.iscb.platform.core.connector.k3cloudsdk.K3SkyWebApiContext;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;

public class K3SkyBaseSetter implements K3CloudSetter {
    private Map<Object, List<Object>> dataTypeMap;
    private K3SkyWebApiContext ctx;

    public K3SkyBaseSetter(K3SkyWebApiContext ctx, Map<Object, List<Object>> dataTypeMap) {
        this.dataTypeMap = dataTypeMap;
        this.ctx = ctx;
    }

    @Override
    public void setObjValue(Map<String, Object> modelDataMap, Map.Entry<String, Object> cloudDataMap) {
        Map<String, Object> cloumMap = new HashMap<>();

        String key = cloudDataMap.getKey();
        Object value = cloudDataMap.getValue();
        // A null value is stored as null without reading the type map.
        if (null == value) {
            modelDataMap.put(key, null);
        } else {
            // With a non-empty schema the value becomes a one-entry map from that schema's primary
            // key field to the value as a string; e.g. value 42 gives {primaryKey: "42"}.
            Object schema = dataTypeMap.get(key).get(1);// 基础资料的模板
            if(!StringUtil.isEmpty(D.s(schema))) {
                Map<Object, List<Object>> entityEntryMetaDataToMap = K3SkyWebApiAction.getEntryMetaDate(ctx, schema);
                String fieldKey = K3SkyWebApiAction.getPrimaryKey(entityEntryMetaDataToMap);
                modelDataMap.put(key, cloumMap);
                cloumMap.put(fieldKey, D.s(value));
            } else {
                modelDataMap.put(cloudDataMap.getKey(), cloudDataMap.getValue());
            }
        }
    }
}
