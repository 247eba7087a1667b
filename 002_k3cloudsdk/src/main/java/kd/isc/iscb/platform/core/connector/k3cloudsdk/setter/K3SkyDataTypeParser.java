/*
 * Chooses the setter that turns one cloud field value into model data, based on the type name at
 * index 0 of that field's entry in the type map. Reference and entry types get setters that look
 * things up through the context, while plain scalar types reuse the shared scalar setters. Any
 * unmatched type falls to the base setter. Context, type map, candidate keys and the insert flag
 * are passed only to the setters that take them.
 */
package kd.isc.iscb.platform.core.connector.k3cloudsdk.setter;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.k3cloud.setter.K3CloudBooleanSetter;
import kd.isc.iscb.platform.core.connector.k3cloud.setter.K3CloudDateSetter;
import kd.isc.iscb.platform.core.connector.k3cloud.setter.K3CloudDateTimeSetter;
import kd.isc.iscb.platform.core.connector.k3cloud.setter.K3CloudDecimalSetter;
import kd.isc.iscb.platform.core.connector.k3cloud.setter.K3CloudDoubleSetter;
import kd.isc.iscb.platform.core.connector.k3cloud.setter.K3CloudEnumSetter;
import kd.isc.iscb.platform.core.connector.k3cloud.setter.K3CloudFloatSetter;
import kd.isc.iscb.platform.core.connector.k3cloud.setter.K3CloudIntegerSetter;
import kd.isc.iscb.platform.core.connector.k3cloud.setter.K3CloudLongSetter;
import kd.isc.iscb.platform.core.connector.k3cloud.setter.K3CloudMLStringSetter;
import kd.isc.iscb.platform.core.connector.k3cloud.setter.K3CloudSetter;
import kd.isc.iscb.platform.core.connector.k3cloud.setter.K3CloudStringSetter;
import kd.isc.iscb.platform.core.connector.k3cloudsdk.K3SkyWebApiContext;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 数据类型的处理
 */
public class K3SkyDataTypeParser {
    /**
     * Exact, case-sensitive type names routed to the reference setter; a lowercase "ref" would
     * skip this set and end in the base setter.
     */
    private static final Set<String> f7TypeSet = new HashSet<>(4);

    static {
        f7TypeSet.add("REF");
        f7TypeSet.add("BILLTYPE");
        f7TypeSet.add("UNIT");
        f7TypeSet.add("LOT");
    }

    public static K3CloudSetter getSetter(K3SkyWebApiContext ctx, Map<String, Object> data, Map<Object, List<Object>> dataTypeMap,
                                          Map<String, List<String>> judgeFields, String cloudDataKey, Boolean isInsert) {
//        组装数据里对于每种类型的处理
        String type = null;
        // A missing key or a list without index 0 raises a runtime exception, which is rewrapped
        // as a business error naming the field.
        try {
            type = D.s(dataTypeMap.get(cloudDataKey).get(0));
        } catch (Exception e) {
            throw new IscBizException(String.format(ResManager.loadKDString("星空系统集成对象没有找到字段：%s,请确认集成对象数据或业务的正确性:",
                    "K3SkyDataTypeParser_4", "isc-iscb-connector-other"), cloudDataKey), e);
        }
        // When the stored type converts to null, the field is rejected with its name in the
        // message.
        if (null == type) {
            throw new IscBizException(String.format(ResManager.loadKDString("字段：%1$s 为：%2$s",
                    "K3SkyDataTypeParser_5", "isc-iscb-connector-other"), cloudDataKey, type));
        }
        // Checked first and by prefix, so any type starting with MultiREF, case-sensitively, goes
        // to the multi-reference setter, which is the only one that also gets the whole data map.
        if (type.startsWith("MultiREF")) {
            return new K3SkyMultiREFSetter(ctx, data, dataTypeMap);
        }
        if (f7TypeSet.contains(type)) {
            return new K3SkyF7Setter(ctx, dataTypeMap);
        }
        // Entries and sub-head entities are the only setters given the candidate keys and the
        // insert flag; from here on type names match ignoring case.
        if (type.equalsIgnoreCase("ENTRIES")) {
            return new K3SkyEntriesSetter(ctx, dataTypeMap, judgeFields, isInsert);
        }
        if (type.equalsIgnoreCase("SubHeadEntity")) {
            return new K3SkySubHeadEntitySetter(ctx, dataTypeMap, judgeFields, isInsert);
        }
        if (type.equalsIgnoreCase("ENUM")) {
            return new K3CloudEnumSetter();
        }
        if (type.equalsIgnoreCase("string")) {
            return new K3CloudStringSetter();
        }
        if (type.equalsIgnoreCase("ml_string_k3c")) {
            return new K3CloudMLStringSetter();
        }
        if (type.equalsIgnoreCase("integer")) {
            return new K3CloudIntegerSetter();
        }
        if (type.equalsIgnoreCase("boolean")) {
            return new K3CloudBooleanSetter();
        }
        if (type.equalsIgnoreCase("float")) {
            return new K3CloudFloatSetter();
        }
        if (type.equalsIgnoreCase("double")) {
            return new K3CloudDoubleSetter();
        }
        if (type.equalsIgnoreCase("datetime")) {
            return new K3CloudDateTimeSetter();
        }
        if (type.equalsIgnoreCase("decimal")) {
            return new K3CloudDecimalSetter();
        }
        if (type.equalsIgnoreCase("long")) {
            return new K3CloudLongSetter();
        }
        if (type.equalsIgnoreCase("date")) {
            return new K3CloudDateSetter();
        }

        // Unrecognised types end here, including those that differ only in case from the reference
        // set.
        return new K3SkyBaseSetter(ctx, dataTypeMap);

    }
}
