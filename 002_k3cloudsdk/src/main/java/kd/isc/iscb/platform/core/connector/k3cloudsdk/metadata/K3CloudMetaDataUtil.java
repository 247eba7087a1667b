/*
 * Collects the ids of a K3 Cloud system's entities and enums into one map from id to MetaType by
 * paging through bill queries 2000 rows at a time, with recursion moving to the next page.
 * Entities are loaded first and enums second into the same map, so an id returned by both queries
 * ends up marked ENUM. A separate helper wraps request parameters in an envelope whose parameters
 * JSON has CJK characters escaped.
 */
package kd.isc.iscb.platform.core.connector.k3cloudsdk.metadata;

import com.kingdee.bos.webapi.sdk.K3CloudApi;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.isc.iscb.platform.core.connector.k3cloudsdk.K3SkyWebApiContext;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;

public class K3CloudMetaDataUtil {
    /**
     * @param ctx K3云连接上下文
     * @return Map<String, MetaType>
     */
    public static Map<String, MetaType> getMetaList(K3SkyWebApiContext ctx) {
        Map<String, MetaType> metas = new HashMap<>(16);
        // 获取实体list
        getEntityList(ctx, metas);
        // 获取枚举list
        getEnumList(ctx, metas);
        return metas;
    }

    /**
     * @param ctx   K3云连接上下文
     * @param metas Map<String, MetaType>
     */
    public static void getEnumList(K3SkyWebApiContext ctx, Map<String, MetaType> metas) {
        K3CloudApi cloudApi = ctx.getApi();
        int limit = 2000;
        int i = 0;
        int startRow = 0;
        getEnumList(metas, cloudApi, limit, startRow, i);
    }

    /**
     * 递归获取系统枚举
     *
     * @param metas    Map<String, MetaType>
     * @param cloudApi K3云API
     * @param limit    int
     * @param i        int
     */
    private static void getEnumList(Map<String, MetaType> metas, K3CloudApi cloudApi, int limit, int startRow, int i) {
        Map<String, Object> param = new HashMap<>(3);
        param.put("FormId", "BOS_EnumBill");
        param.put("FieldKeys", "fid");
        // The row offset grows by limit per page; with startRow 0 and limit 2000, page i = 2
        // starts at row 4000.
        param.put("StartRow", startRow + i * limit);

        List<List<Object>> enumList = new ArrayList<>();
        try {
            enumList = cloudApi.executeBillQuery(Json.toString(param, true));
        } catch (Exception e) {
            throw new IscBizException(e);
        }
        // Only an empty first page is an error; an empty later page just ends the paging.
        if (enumList.isEmpty() && i == 0) {
            throw new IscBizException("enumList size is :0");
        }
        for (List<?> enmu : enumList) {
            metas.put(enmu.get(0).toString(), MetaType.ENUM);
        }

        // A full page of 2000 rows leads to one more request (and one more stack frame); a shorter
        // page ends the recursion.
        if (enumList.size() < 2000) {
            return;
        }
        i++;

        getEnumList(metas, cloudApi, limit, startRow, i);
    }

    /**
     * @param ctx   K3云连接上下文
     * @param metas Map<String, MetaType>
     */
    public static void getEntityList(K3SkyWebApiContext ctx, Map<String, MetaType> metas) {
        K3CloudApi cloudApi = ctx.getApi();
        int limit = 2000;
        int i = 0;
        getEntityList(metas, cloudApi, limit, i);
    }

    /**
     * 递归获取系统所有实体
     * 
     * @param metas Map<String, MetaType>
     * @param cloudApi K3云API
     * @param limit  int
     * @param i int
     */
    private static void getEntityList(Map<String, MetaType> metas, K3CloudApi cloudApi, int limit, int i) {
        Map<String, Object> param = new HashMap<>(4);
        param.put("FormId", "BOS_ObjectType");
        param.put("FieldKeys", "fid");
        // Only object types matching this filter are listed; unlike the enum scan, an empty result
        // is not an error here.
        param.put("FilterString", "FMODELTYPEID in (100,400) and Fdevtype !=2");
        param.put("StartRow", i * limit);

        List<List<Object>> entityList = new ArrayList<>();
        try {
            entityList = cloudApi.executeBillQuery(Json.toString(param, true));
        } catch (Exception e) {
            throw new IscBizException(e);
        }

        for (List<?> entity : entityList) {
            metas.put(entity.get(0).toString(), MetaType.ENTITY);
        }

        if (entityList.size() < 2000) {
            return;
        }
        i++;

        getEntityList(metas, cloudApi, limit, i);
    }

    /**
     * rid is the String hash of a random UUID and so may be negative; timestamp uses Date.toString
     * format, and parameters is the JSON of paras passed through chinaToUnicode.
     */
    public static Object getRequestParams(Object paras) {

        Map<String, Object> params = new HashMap<>(6);
        UUID uuid = UUID.randomUUID();
        int hashCode = uuid.toString().hashCode();
        params.put("format", 1);
        params.put("useragent", "ApiClient");
        params.put("rid", hashCode);
        params.put("parameters", chinaToUnicode(Json.toString(paras, true)));
        params.put("timestamp", new Date().toString());
        params.put("v", "1.0");

        return params;
    }

    private static String chinaToUnicode(String str) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < str.length(); i++) {
            int chr1 = str.charAt(i);
            // 判断是否为中文字符
            if (chr1 >= 19968 && chr1 <= 171941) {
                // toHexString yields lowercase hex, and values at or above 0x4E00 always give
                // exactly four digits, so each escape is well formed.
                result.append("\\u").append(Integer.toHexString(chr1));
            }else{
                result.append(str.charAt(i));
            }
        }
        return result.toString();
    }
}
