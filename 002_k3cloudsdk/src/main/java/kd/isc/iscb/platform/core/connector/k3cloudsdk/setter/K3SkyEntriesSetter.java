/*
 * Converts an entry (child row) field of a cloud record into a list of model rows, resolving each
 * row's id through the remote system when updating. setObjValue dispatches on the shape of the
 * value. buildEntryData first runs the id handling, then converts the row through getModelData
 * with the entry's own metadata. checkOperationType stores that metadata in a field which
 * getFilter reads later, so it must run first; on update the header id is read from the model map
 * as filled so far.
 */
package kd.isc.iscb.platform.core.connector.k3cloudsdk.setter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.k3cloud.K3CloudBizAction;
import kd.isc.iscb.platform.core.connector.k3cloud.setter.K3CloudSetter;
import kd.isc.iscb.platform.core.connector.k3cloudsdk.K3SkyQueryBillObject;
import kd.isc.iscb.platform.core.connector.k3cloudsdk.K3SkyWebApiAction;
import kd.isc.iscb.platform.core.connector.k3cloudsdk.K3SkyWebApiContext;
import kd.isc.iscb.platform.core.connector.k3cloudsdk.QueryCloudData;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public class K3SkyEntriesSetter implements K3CloudSetter {

    private Map<Object, List<Object>> dataTypeMap;

    private Boolean isInsert;

    private K3SkyWebApiContext ctx;


    /**
     * 分录候选键
     */
    private Map<String, List<String>> judgeFields;

    /**
     * Metadata of the entry being processed; overwritten for each row by checkOperationType.
     */
    private Map<Object, List<Object>> entryMetaDate;

    public K3SkyEntriesSetter(K3SkyWebApiContext ctx, Map<Object, List<Object>> dataTypeMap, Map<String, List<String>> judgeFields, Boolean isInsert) {
        this.dataTypeMap = dataTypeMap;
        this.isInsert = isInsert;
        this.ctx = ctx;
        this.judgeFields = judgeFields;
    }

    @Override
    public void setObjValue(Map<String, Object> modelDataMap, Map.Entry<String, Object> cloudDataMap) {
        String key = cloudDataMap.getKey();
        Object value = cloudDataMap.getValue();
        // A single map is treated as a one-row entry; any other non-list value is copied through
        // unchanged.
        if (value instanceof Map) { // 分录是map的情况
            getEntryFromMap(modelDataMap, key, (Map)value);
        } else if (value instanceof List) { //分录是list的情况。
            getEntryFromList(modelDataMap, key, value);
        } else {
            modelDataMap.put(key, value);
        }
    }

    /**
     * Each element is judged on its own: one carrying Key or Value stores the original list as-is
     * under the key, and any other is converted and appended to a list shared across the loop,
     * which buildEntryData stores under the same key.
     */
    private void getEntryFromList(Map<String, Object> modelDataMap, String key, Object value) {
        List<Map<String, Object>> entryList = new ArrayList<>(((List) value).size());
        for (Map<String, Object> m : (List<Map<String, Object>>) value) {
            if (m.containsKey("Key") || m.containsKey("Value")) { //body<k,v>
                modelDataMap.put(key, value);
            } else {
                buildEntryData(modelDataMap, key, entryList, m);
            }
        }
    }

    private void getEntryFromMap(Map<String, Object> modelDataMap, String key, Map<String, Object> value) {
        List<Map<String, Object>> entryList = new ArrayList<>(value.size());
        buildEntryData(modelDataMap, key, entryList, value);
    }

    private void buildEntryData(Map<String, Object> modelDataMap, String key, List<Map<String, Object>> entryList, Map<String, Object> value) {
        // Id handling runs first because it may remove or set the id field in the row map that
        // getModelData then reads.
        checkOperationType(modelDataMap, key, value);
        Map<String, Object> entryEntityCloum = new LinkedHashMap<>(16);
        modelDataMap.put(key, entryList);
        Map<Object, List<Object>>  entityEntryMetaDataToMap = K3SkyWebApiAction.getEntryMetaDate(ctx, dataTypeMap.get(key).get(1));
        entryList.add(K3SkyWebApiAction.getModelData(ctx, entityEntryMetaDataToMap, value, judgeFields, entryEntityCloum, null, isInsert));
    }

    private void checkOperationType(Map<String, Object> modelDataMap, String entryKey, Map<String, Object> entryValue) {
        List<String> judgeField = judgeFields.get(entryKey);
        if (null == judgeField || judgeField.size() < 1) {
            //分录（%s）未设置候选键!
            throw new IscBizException(String.format(ResManager.loadKDString("分录（%s）未设置候选键!",
                    "K3SkyEntriesSetter_8", "isc-iscb-connector-other"), entryKey));
        }
        List<Object> entryType = dataTypeMap.get(entryKey);
        String schema = D.s(entryType.get(1));
        entryMetaDate = K3SkyWebApiAction.getEntryMetaDate(ctx, schema);
        String entryPk = D.s(entryValue.get("$pk"));
        // A row-level $pk names the id field explicitly; otherwise the entry metadata's primary
        // key is used.
        entryPk = entryPk == null ? K3CloudBizAction.getPrimaryKey(entryMetaDate) : entryPk;
        String entityFullName = K3SkyWebApiAction.getFullNameBySchema(ctx,schema);
        // On insert the id field is dropped from the row; on update it is looked up by the
        // candidate keys.
        if (isInsert) {
            entryValue.remove(entryPk);
        } else {
            checkEntryOperationType(modelDataMap, entryKey, entryValue, judgeField, entryPk, entityFullName);
        }
    }

    private void checkEntryOperationType(Map<String, Object> modelDataMap, String key, Map<String, Object> value, List<String> judgeField, String fieldKey, String entityFullName){
        // The header's primary key comes from the parent type map, and its current value in the
        // model map limits the lookup to this record's rows.
        String entityPK = K3CloudBizAction.getPrimaryKey(dataTypeMap);
        entryUpdate(key, value, judgeField, fieldKey, entityFullName, entityPK, modelDataMap.get(entityPK));
    }

    private void entryUpdate(String key, Map<String, Object> value, List<String> judgeField, String fieldKey, String entityFullName, String entityPK, Object entityId) {
        Map<String, Object> filterMap = new HashMap<>(1);
        filterMap.put(entityPK, entityId);
        Object entryFilter = getFilter(value, judgeField, filterMap);
        Object entryFieldKeys = getFieldKeys(key, fieldKey);
        List<List<Object>> entryPks = new K3SkyQueryBillObject(ctx, entityFullName, entryFieldKeys, entryFilter).invoke();
        int entrySize = entryPks.size();
        // No match removes the id so the row is sent without one; one match writes the found id;
        // more than one is rejected as ambiguous.
        if (entrySize < 1) {
            value.remove(fieldKey);
        } else if (entrySize > 1) {
            throw new IscBizException(String.format(ResManager.loadKDString("分录(%1$s)根据候选键条件：%2$s查出分录数据%3$s条",
                    "K3SkyEntriesSetter_9", "isc-iscb-connector-other"), key, entryFilter, entrySize));
        } else {
            Object entryId = entryPks.get(0).get(0);
            value.put(fieldKey, entryId);
        }
    }

    /**
     * Builds the query column as entry key, underscore, id field, e.g. FEntity and FEntryID give
     * FEntity_FEntryID; a null id field gives an empty string.
     */
    private StringBuilder getFieldKeys(String pk, String fieldKey) {
        StringBuilder stringBuilder = new StringBuilder();
        if(null != fieldKey) {
            stringBuilder.append(pk).append('_').append(fieldKey);
        }
        return stringBuilder;
    }

    /**
     * 分录的过滤
     */
    private Object getFilter(Map<String, Object> entryMap, List<String> judgeField, Map<String, Object> filterMap) {
        // Every candidate key needs a value in the row. Each value is converted by getFilterByType
        // using its type from the entry metadata (null if absent), single-quoted and joined with
        // and, then the header condition is appended. E.g. FSeq 1, FName O'Neil and FID 100 give
        // FSeq = '1' and FName = 'O''Neil' and FID = '100'.
        StringBuilder stringBuilder = new StringBuilder();
        int size = judgeField.size();
        for (int i = 0; i < size; i++) {
            String key = judgeField.get(i);
            Object entryValue = entryMap.get(key);
            if (null == entryValue) {
                //分录候选键 (%s) 未赋值
                throw new IscBizException(String.format(ResManager.loadKDString("分录候选键 (%s) 未赋值",
                        "K3SkyEntriesSetter_10", "isc-iscb-connector-other"), key));
            }
            List<Object> objects = entryMetaDate.get(key);
            Object fieldType = null;
            if(objects != null) {
                fieldType = objects.get(0);
            }
            Object filterValue = QueryCloudData.getFilterByType(ctx, entryValue, fieldType);
            stringBuilder.append(key).append(" = ").append('\'').append(escapeLiteral(filterValue)).append('\'');
            if (i < size - 1) {
                stringBuilder.append(" and ");
            }
        }
        if(filterMap != null) {
            for (Map.Entry<String, Object> m : filterMap.entrySet()) {
                stringBuilder.append(" and ").append(m.getKey()).append(" = ").append('\'').append(escapeLiteral(m.getValue())).append('\'');
            }
        }
        return stringBuilder;
    }

    /**
     * Doubles single quotes so a quote inside a value stays part of the literal.
     */
    private static String escapeLiteral(Object value) {
        return String.valueOf(value).replace("'", "''");
    }

}
