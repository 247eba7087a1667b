/*
 * Builds an enum metadata description (full_name, name, type, title, table_name, consts) for a K3
 * Cloud data source from either a standalone enum id or a dotted form.entry.field path. A
 * standalone id is looked up with a bill query on the enum bill form, and its rows become one
 * header plus one constant per row. A dotted path fetches the form's business info, walks its
 * entries and fields to the matching field, and builds the constants from that field's Extends
 * list or falls back to the standalone lookup through its enum object id. Every remote failure is
 * rethrown as IscBizException.
 */
package kd.isc.iscb.platform.core.connector.k3cloudsdk.metadata;

import com.kingdee.bos.webapi.sdk.K3CloudApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.isc.iscb.platform.core.connector.k3cloudsdk.K3SkyWebApiContext;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.script.Script;

/**
 * K3cloud枚举元数据
 */
public class K3CloudEnumInfo {

    /**
     * 获取枚举值
     * @param name 实体属性 枚举属性ID
     */
    public static Map<String, Object> getEnumInfo(K3SkyWebApiContext ctx,String name) {
        K3CloudApi cloudApi = ctx.getApi();

        Map<String, Object> enumInfo = null;
        //实体属性 枚举属性ID
        String[] split = name.split("\\.");
        //单独枚举查询
        if (split.length < 3) {
            // A name with fewer than three dot-separated parts, such as "abc" or "a.b", is passed
            // whole as an enum id; "F.E.K" is split into form F, entry E and field K, and any
            // parts after the third are ignored.
            enumInfo = getEnumByEnumId(cloudApi,name);
        }else {
            //混合枚举查询
            enumInfo = getEnumByEntityId(cloudApi,split[0], split[1], split[2]);
        }

        return enumInfo;
    }

    /**
     * 单独枚举查询
     */
    private static Map<String, Object> getEnumByEnumId(K3CloudApi cloudApi, Object enumId) {

        String fiedValue = "fid, fname, fvalue, FCaption";
        // Single quotes are doubled so the id stays one string literal in the filter, e.g. O'K
        // becomes 'O''K'.
        String filterValue = "fid = '" + String.valueOf(enumId).replace("'", "''") + "'";
        Map<String, Object> param = new HashMap<>(3);
        param.put("FormId", "BOS_EnumBill");
        param.put("FieldKeys", fiedValue);
        param.put("FilterString", filterValue);

        List<List<Object>> result = new ArrayList<>();
        try {
            // Each returned row holds the four requested keys in order (fid, fname, fvalue,
            // FCaption), and getEnum and getEnumConsts read them by position 0 to 3.
            result = cloudApi.executeBillQuery(Json.toString(param, true));
        } catch (Exception e) {

            throw new IscBizException(e);
        }
        return getEnum(result);
    }

    /**
     * Header values come from the first row only, with the enum id used as both full_name and name
     * and fname as title; constants are built from every row, and an empty result is rejected.
     */
    public static Map<String, Object> getEnum(List<List<Object>> result) {
        Map<String, Object> enumMap = new HashMap<>(result.size());
        if (result.size() < 1) {
            throw new IscBizException("EnumList is null");
        }
        List<Object> enumlis = result.get(0);
        enumMap.put("full_name", enumlis.get(0));
        enumMap.put("name", enumlis.get(0));
        enumMap.put("type", "ENUM");
        enumMap.put("title", enumlis.get(1));
        enumMap.put("table_name", null);
        enumMap.put("consts", getEnumConsts(result));
        return enumMap;
    }

    private static List<Map<String, Object>> getEnumConsts(List<List<Object>> result) {
        List<Map<String, Object>> mapList = new ArrayList<>(result.size());
        int indexx = 1;
        for (List<?> lis : result) {
            if (lis.size() < 1) {
                throw new IscBizException("Enum is null");
            }
            Map<String, Object> map = new HashMap<>(3);
            // Indexes start at 1 and follow row order; name is the fvalue column and label the
            // FCaption column.
            map.put("index", indexx++);
            map.put("name", lis.get(2));
            map.put("label", lis.get(3));
            mapList.add(map);
        }
        return mapList;
    }

    /**
     * 混合枚举查询
     */
    private static Map<String, Object> getEnumByEntityId(K3CloudApi cloudApi, String entityId, String entyrsId,
        String enumId) {

        Map<String, Object> param = new HashMap<>(1);

        // The request carries only the form id, so the whole form's metadata comes back and is
        // searched locally for the entry and field.
        param.put("FormId", entityId);

        Map<String, Object> result = new HashMap<>();
        try {
            result = (Map<String, Object>)Script.parseJson(cloudApi.queryBusinessInfo(Json.toString(param, true)));
        } catch (Exception e) {

            throw new IscBizException(e);
        }

        return getEnumByEnumId(result, entityId, entyrsId, enumId, cloudApi);
    }

    public static Map<String, Object> getEnumByEnumId(Map<String, Object> result, String entityId, String entyrsId,
        String enumId, K3CloudApi cloudApi) {

        // The response is read as Result.NeedReturnData.Entrys, each entry having Key and Fields,
        // and each field having Key, Name (a list whose first element's Value is the title),
        // Extends and EnumObjectId.
        result = (Map<String, Object>)result.get("Result");

        Map<String, Object> enumMap = null;

        Map<String, Object> returnData = (Map<String, Object>)result.get("NeedReturnData");

        List<Map<String, Object>> entrys = (List<Map<String, Object>>)returnData.get("Entrys");

        // 查找该枚举所在的实体
        for (Map<String, Object> entry : entrys) {
            Object entryKey = entry.get("Key");
            if (entyrsId.equals(entryKey)) {
                List<Map<String, Object>> fields = (List<Map<String, Object>>)entry.get("Fields");
                // 查找该枚举
                for (Map<String, Object> field : fields) {

                    Object fieldKey = field.get("Key");
                    if (enumId.equals(fieldKey)) {
                        enumMap = new HashMap<>(6);

                        List<Map<String, Object>> name = (List<Map<String, Object>>)field.get("Name");
                        Object title = name.get(0).get("Value");
                        // extens中就是枚举值
                        Object anExtends = field.get("Extends");
                        Object enumObjectId = field.get("EnumObjectId");
                        int count = 0;

                        // Extends takes priority over EnumObjectId when a field has both.
                        if (!ObjectUtils.isEmpty(anExtends)) {
                            count++;
                            List<Map<String, Object>> extens = (List<Map<String, Object>>)anExtends;
                            String full_name = entityId + "." + entyrsId + "." + fieldKey;
                            enumMap.put("full_name", full_name);
                            // Here name is the hash of the dotted full_name, whereas the
                            // standalone path uses the enum id itself as name.
                            enumMap.put("name", Hash.mur32(full_name));
                            enumMap.put("type", "ENUM");
                            enumMap.put("title", title);
                            enumMap.put("table_name", null);
                            enumMap.put("consts", getEnumConstByEnumId(extens));
                        } else {

                            // With no Extends, the field's EnumObjectId is resolved by the
                            // standalone query and returned at once, so the result's full_name is
                            // that enum id rather than the dotted path.
                            if (!ObjectUtils.isEmpty(enumObjectId)) {
                                count++;
                                // 混合枚举调用单独枚举查询方法
                                return getEnumByEnumId(cloudApi, enumObjectId);
                            }
                        }

                        // count reaches 1 only after the Extends branch, which stops the field
                        // loop; the loop over entries still continues.
                        if (count == 1) {
                            break;
                        }
                    }
                }
            }
        }
        // Null when no entry and field matched; an empty map when the matched field had neither
        // Extends nor EnumObjectId.
        return enumMap;
    }

    /**
     * 混合枚举调值
     */
    public static List<Map<String, Object>> getEnumConstByEnumId(List<Map<String, Object>> extens) {

        // Each Extends element gives one constant, with Value as name and Caption as label,
        // indexed from 1 in list order.
        List<Map<String, Object>> enumConst = new ArrayList<>(extens.size());
        // 解析枚举值
        int index = 1;
        for (Map<String, Object> enten : extens) {
            Map<String, Object> map = new HashMap<>(3);

            map.put("index", index++);
            map.put("name", enten.get("Value"));
            map.put("label", enten.get("Caption"));
            enumConst.add(map);
        }
        return enumConst;
    }

}
