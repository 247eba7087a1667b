/*
 * Writes integration records into a cloud ERP form through its web API, choosing insert, update,
 * delete or no operation, and then runs a configured chain of save, submit, audit and unaudit
 * calls. doBizAction normalizes the action list. queryPrimaryKey then looks up the target record,
 * first by its primary-key value and then by the candidate-key fields listed under "$" in
 * judgeFields. The payload is built from form metadata (field type, schema and primary-key flag
 * per field) and wrapped with save options, the creator id and the IsDeleteEntry flag. Each action
 * passes the record id on to the next, so a save must come before submit or audit when no id
 * exists yet. Primary-key field names are cached in a static map shared by all calls, and the
 * creator id is cached per connection.
 */
package kd.isc.iscb.platform.core.connector.k3cloudsdk;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.cache.data.ConnectionConfig;
import kd.isc.iscb.platform.core.connector.k3cloud.setter.K3CloudSetter;
import kd.isc.iscb.platform.core.connector.k3cloudsdk.attachment.K3SkyAttachmentUtil;
import kd.isc.iscb.platform.core.connector.k3cloudsdk.setter.K3SkyDataTypeParser;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.util.connector.Response;
import kd.isc.iscb.util.connector.SaveDataType;
import kd.isc.iscb.util.connector.TableAction;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.Script;

public class K3SkyWebApiAction {

    /**
     * Keys of the ExecuteBillQuery request map: the form id, the comma-separated columns to
     * return, and a filter expression.
     */
    private static final String PARAM_FILTER_STRING = "FilterString";
    private static final String PARAM_FIELD_KEYS = "FieldKeys";
    private static final String PARAM_FORM_ID = "FormId";
    private final static Log log = LogFactory.getLog(K3SkyWebApiAction.class);
    /**
     * Service names passed to the API's execute call by doAction; SAVE serves only as the label
     * given to CheckResult, because saving goes through the API's save method instead.
     */
    private static final String DELETE = "Kingdee.BOS.WebApi.ServicesStub.DynamicFormService.Delete";
    private static final String SAVE = "Kingdee.BOS.WebApi.ServicesStub.DynamicFormService.SAVE";
    private static final String UnAudit = "Kingdee.BOS.WebApi.ServicesStub.DynamicFormService.UnAudit";
    private static final String Audit = "Kingdee.BOS.WebApi.ServicesStub.DynamicFormService.Audit";
    private static final String Submit = "Kingdee.BOS.WebApi.ServicesStub.DynamicFormService.Submit";

    /**
     * Entry point. An empty action list throws. A leading delete action (the _DELETE name, or
     * Delete in any casing) routes to deleteCloudAction and the remaining actions are not run.
     * Every other list goes through the existing-record lookup in bizCloudAction. For example,
     * [_SAVE, Submit] becomes [save, Submit] and is handled as an insert or an update.
     */
    public static Response doBizAction(K3SkyWebApiContext ctx, String entity, Map<String, Object> data, Map<String, List<String>> judgeFields, List<String> actions, Map<String, Object> targetActionParams, String proxy_user) {
        List<String> actionList = adjustActions(entity, actions);
        String firstAction = actionList.get(0);
        if (firstAction.equals(TableAction._DELETE.name()) || firstAction.equalsIgnoreCase("Delete")) {
            return deleteCloudAction(ctx, entity, data, judgeFields);
        } else {
            return bizCloudAction(ctx, entity, data, judgeFields, actionList, targetActionParams);
        }
    }

    /**
     * Copies the list so the caller's list is left unchanged, and renames only a leading _SAVE to
     * save, which doActions matches case-insensitively; a _SAVE elsewhere in the list is not
     * renamed.
     */
    private static List<String> adjustActions(String entity, List<String> actions) {
        if (CollectionUtils.isEmpty(actions)) {
            throw new IscBizException(String.format(ResManager.loadKDString("实体%s未指定操作!", "K3SkyWebApiAction_27", "isc-iscb-connector-other", new Object[0]), entity));
        }
        List<String> actionList = new ArrayList<>(actions);
        String firstAction = actionList.get(0);
        if (firstAction.equals(TableAction._SAVE.name())) {
            actionList.set(0, "save");
        }
        return actionList;
    }

    /**
     * Decides by whether the target already holds the record. A missing record with _UPDATE in the
     * actions, or an existing one with _INSERT, stores a reason under $reason in data and returns
     * NOP without calling the API. Otherwise a missing record is inserted and an existing one is
     * updated using the found id.
     */
    private static Response bizCloudAction(K3SkyWebApiContext ctx, String entity, Map<String, Object> data, Map<String, List<String>> judgeFields, List<String> actions, Map<String, Object> targetActionParams) {
        String id = queryPrimaryKey(ctx, entity, judgeFields, data);
        if (null == id) {
            if (actions.contains(TableAction._UPDATE.name())) {
                data.put("$reason", ResManager.loadKDString("待修改的数据在目标中不存在，故忽略。", "K3SkyWebApiAction_40", "isc-iscb-connector-other", new Object[0]));
                return new Response(null, SaveDataType.NOP, null);
            }
            return insertCloudData(ctx, entity, data, judgeFields, actions, targetActionParams);
        } else {
            if (actions.contains(TableAction._INSERT.name())) {
                data.put("$reason", ResManager.loadKDString("待插入的数据在目标中已存在，故忽略。", "K3SkyWebApiAction_41", "isc-iscb-connector-other", new Object[0]));
                return new Response(null, SaveDataType.NOP, null);
            }
            return updateCloudData(ctx, entity, data, id, judgeFields, actions, targetActionParams);
        }
    }

    /**
     * Runs the actions in list order and threads the id through them. A save-type action replaces
     * the id with the one the API returns and then binds attachments; submit, audit and unaudit
     * use the current id and return the id the API reports. Any other action name throws, but
     * earlier actions have already taken effect. With [save, Submit, Audit] on an insert, the id
     * starts null, comes from the save response, and is then used for both status changes.
     */
    public static Object doActions(K3SkyWebApiContext ctx, List<String> actions, String entity, Map<String, Object> params, Object id) {
        for (String action : actions) {
            if (action.equalsIgnoreCase("save") || action.equals(TableAction._INSERT.name()) || action.equals(TableAction._UPDATE.name())) {
                id = doSaveData(ctx, entity, params);
                K3SkyAttachmentUtil.bindAttachment(ctx, entity, id, params);
            } else if (action.equalsIgnoreCase("Submit")) {
                id = doSubmit(ctx, entity, id);
            } else if (action.equalsIgnoreCase("Audit")) {
                id = doAudit(ctx, entity, id);
            } else if (action.equalsIgnoreCase("UnAudit")) {
                id = doUnaudit(ctx, entity, id);
            } else {
                throw new UnsupportedOperationException(String.format(ResManager.loadKDString("集成方案暂不支持调用星空单据的操作：【%s】,可通过服务流程使用脚本的方式调用该操作。", "K3SkyWebApiAction_28", "isc-iscb-connector-other", new Object[0]), action));
            }
        }
        return id;
    }

    /**
     * Skips the unaudit call when the current document status is D (case-insensitive); any other
     * status, including null, triggers it.
     */
    private static Object doUnaudit(K3SkyWebApiContext ctx, String entity, Object id) {
        String state = checkRepeatOperation(ctx, entity, id);
        if (null == state || !state.equalsIgnoreCase("D")) {
            id = doAction(ctx, entity, id, UnAudit);
        }
        return id;
    }

    /**
     * Skips the audit call when the status is already C; any other status, including null, calls
     * Audit.
     */
    private static Object doAudit(K3SkyWebApiContext ctx, String entity, Object id) {
        String state = checkRepeatOperation(ctx, entity, id);
        if (null == state || !state.equalsIgnoreCase("C")) {
            id = doAction(ctx, entity, id, Audit);
        }
        return id;
    }

    /**
     * Skips submitting when the status is B or C, so a record already at either status is not
     * submitted again; a null status still submits.
     */
    private static Object doSubmit(K3SkyWebApiContext ctx, String entity, Object id) {
        String state = checkRepeatOperation(ctx, entity, id);
        if (null == state || (!state.equalsIgnoreCase("B") && !state.equalsIgnoreCase("C"))) {
            id = doAction(ctx, entity, id, Submit);
        }
        return id;
    }

    /**
     * Sends the wrapped payload (save options, Creator, IsDeleteEntry, Model) as JSON to the save
     * method, lets CheckResult.check inspect the parsed response, and reads Result.Id from the map
     * it returns. Any exception inside the try, including a missing Result map, is rethrown as
     * IscBizException.
     */
    private static Object doSaveData(K3SkyWebApiContext ctx, String entity, Map<String, Object> params) {
        try {
            String data = Json.toString(params, true);
            JSONObject object = JSON.parseObject(ctx.getApi().save(entity, data));
            CheckResult checkResult = new CheckResult(ctx, new Object[]{entity, data}, SAVE);
            Map<String, Object> updateResponse = (Map<String, Object>) checkResult.check(object);
            return ((Map<String, Object>) updateResponse.get("Result")).get("Id");
        } catch (Exception e) {
            throw new IscBizException(e);
        }
    }

    /**
     * Runs a named service stub on one record by sending {"Ids": id} as JSON together with the
     * form id. A null id throws before any call, with a hint to check the candidate keys. Failures
     * are logged and rethrown. The returned id is read from the success list of the response, not
     * taken from the id passed in.
     */
    public static Object doAction(K3SkyWebApiContext ctx, String entity, Object id, String api) {
        if (null == id) {
            throw new IscBizException(String.format(ResManager.loadKDString("单据：%1$sid = %2$s,请根据候选键确认该单据是否已同步到星空系统", "K3SkyWebApiAction_29", "isc-iscb-connector-other", new Object[0]), entity, id));
        }
        Map<String, Object> param = new HashMap<>(1);
        param.put("Ids", id);
        Map<String, Object> result = null;
        try {
            String data = Json.toString(param, true);
            Object res = Script.parseJson(ctx.getApi().execute(api, new Object[]{entity, data}));
            CheckResult checkResult = new CheckResult(ctx, new Object[]{entity, data}, api);
            result = (Map<String, Object>) checkResult.check(res);
        } catch (Exception e) {
            log.warn("调用实体" + entity + "操作" + api + "出错", e);
            throw new IscBizException(e);
        }
        return getResultId(result);
    }

    /**
     * Reads the current FDocumentStatus of a record so the status actions can skip repeats. A null
     * id throws with hints that a save action must come first and that the save must return an id.
     * A query that returns no rows also throws, carrying the request and response text. The first
     * column of the first row is returned as a string.
     */
    private static String checkRepeatOperation(K3SkyWebApiContext ctx, String entity, Object id) {
        if (id == null) {
            throw new IscBizException(String.format(ResManager.loadKDString("检查单据：【%s】的单据状态时，单据id为空。问题排查：", "K3SkyWebApiAction_30", "isc-iscb-connector-other", new Object[0]), entity) + "\n" + ResManager.loadKDString("1、请确认集成方案->目标数据处理->操作列表中是否按照先后顺序先配置了【保存】操作。", "K3SkyWebApiAction_31", "isc-iscb-connector-other", new Object[0]) + "\n" + String.format(ResManager.loadKDString("2、请确认单据：【%s】的保存接口是否会默认返回单据Id信息。", "K3SkyWebApiAction_32", "isc-iscb-connector-other", new Object[0]), entity));
        }
        String fieldKey = getFieldKey(ctx, entity);
        Map<String, Object> param = new HashMap<>(3);
        param.put(PARAM_FORM_ID, entity);
        param.put(PARAM_FIELD_KEYS, "FDocumentStatus");
        // 单引号转义，防止过滤条件被篡改
        param.put(PARAM_FILTER_STRING, fieldKey + " = '" + String.valueOf(id).replace("'", "''") + "'");
        List<List<Object>> result = new ArrayList<>();
        try {
            String data = Json.toString(param, true);
            List<List<Object>> response = ctx.getApi().executeBillQuery(data);
            CheckResult checkResult = new CheckResult(ctx, new Object[]{data}, "ExecuteBillQuery");
            result = (List<List<Object>>) checkResult.check(response);
            if (result.isEmpty()) {
                throw new IscBizException(String.format(ResManager.loadKDString("根据参数：%1$s,调用星空【单据查询接口】,结果是：%2$s", "K3SkyWebApiAction_33", "isc-iscb-connector-other", new Object[0]), data, response));
            }
        } catch (Exception e) {
            throw new IscBizException(e);
        }
        return D.s(result.get(0).get(0));
    }

    /**
     * Walks Result, then ResponseStatus, then SuccessEntitys, and takes the Id of the first
     * success entry. For {Result:{ResponseStatus:{SuccessEntitys:[{Id:100}]}}} it returns 100;
     * when several entries are present, only the first is read.
     */
    public static Object getResultId(Map<String, Object> result) {
        Map<String, Object> resultBody = (Map<String, Object>) result.get("Result");
        Map<String, Object> responseStatus = (Map<String, Object>) resultBody.get("ResponseStatus");
        List<Object> successEntitys = (List<Object>) responseStatus.get("SuccessEntitys");
        Map<String, Object> successEntity = (Map<String, Object>) successEntitys.get(0);
        return successEntity.get("Id");
    }

    /**
     * Builds the update payload with the found id written into the primary-key field, stores
     * [entity, payload] in data under $K3CloudBizData, then runs the actions. The response reports
     * the id found by the lookup, not the id the actions return.
     */
    public static Response updateCloudData(K3SkyWebApiContext ctx, String entity, Map<String, Object> data, String id, Map<String, List<String>> judgeFields, List<String> actions, Map<String, Object> targetActionParams) {
        List<Object> params = new ArrayList<>(2);
        Map<String, Object> updateData = getUpdateData(ctx, data, entity, judgeFields, id, targetActionParams);
        params.add(entity);
        params.add(updateData);
        data.put("$K3CloudBizData", params);
        doActions(ctx, actions, entity, updateData, id);
        return new Response(id, SaveDataType.UPDATE, null);
    }

    /**
     * Works like updateCloudData but without an id: the payload is built in insert mode, the
     * action chain starts with a null id, and the id returned after the last action becomes the
     * response id as a string.
     */
    public static Response insertCloudData(K3SkyWebApiContext ctx, String entity, Map<String, Object> data, Map<String, List<String>> judgeFields, List<String> actions, Map<String, Object> targetActionParams) {
        List<Object> params = new ArrayList<>(2);
        Map<String, Object> insertData = getInsertData(ctx, data, entity, judgeFields, targetActionParams);
        params.add(entity);
        params.add(insertData);
        data.put("$K3CloudBizData", params);
        Object id = doActions(ctx, actions, entity, insertData, null);
        return new Response(D.s(id), SaveDataType.INSERT, null);
    }

    /**
     * Converts the source fields into the Model map in update mode with the id, then wraps it with
     * the save options.
     */
    private static Map<String, Object> getUpdateData(K3SkyWebApiContext ctx, Map<String, Object> data, String entity, Map<String, List<String>> judgeFields, String id, Map<String, Object> targetActionParams) {
        Map<String, Object> updateModelData = getModelData(ctx, data, entity, judgeFields, id, Boolean.FALSE);
        return getModelData(ctx, updateModelData, targetActionParams);
    }

    /**
     * Builds the request body in key order. Entries from the Save map of targetActionParams come
     * first. Creator and IsDeleteEntry follow and overwrite any save option with the same name,
     * and Model comes last. IsDeleteEntry is removed from the model map so it is sent only at the
     * top level, converted by D.x. A non-Map value under Save is ignored.
     */
    private static Map<String, Object> getModelData(K3SkyWebApiContext ctx, Map<String, Object> modelData, Map<String, Object> targetActionParams) {
        final String CREATOR = "Creator";
        final String IS_DELETE_ENTRY = "IsDeleteEntry";
        Map<String, Object> data = new LinkedHashMap<>(12);
        Object saveParams = targetActionParams.get("Save");
        if (saveParams instanceof Map) {
            data.putAll((Map<? extends String, ?>) saveParams);
        }
        data.put(CREATOR, getCreator(ctx));
        data.put(IS_DELETE_ENTRY, D.x(modelData.remove(IS_DELETE_ENTRY)));
        data.put("Model", modelData);
        return data;
    }

    /**
     * Converts the source fields into the Model map in insert mode, without an id, then wraps it
     * with the save options.
     */
    private static Map<String, Object> getInsertData(K3SkyWebApiContext ctx, Map<String, Object> data, String entity, Map<String, List<String>> judgeFields, Map<String, Object> targetActionParams) {
        Map<String, Object> insertModelData = getModelData(ctx, data, entity, judgeFields, null, Boolean.TRUE);
        return getModelData(ctx, insertModelData, targetActionParams);
    }

    /**
     * Returns the user id sent as Creator, cached as a property of the ConnectionConfig found by
     * the connection's primary key. The first call for a connection queries the target system and
     * stores the result, so later saves reuse it without querying.
     */
    public static Object getCreator(K3SkyWebApiContext ctx) {
        String property = "Creator";
        ConnectionConfig connectionConfig = ConnectionConfig.getConnectionConfig(D.l(ctx.getConfig().getPkValue()));
        Object creator = connectionConfig.getProperty(property);
        if (creator == null) {
            creator = getCreatorFromXK(ctx);
            connectionConfig.setProperty(property, creator);
        }
        return creator;
    }

    /**
     * Looks up FUserID in the SEC_User form for the user whose FName equals the user in the
     * connection config, with single quotes doubled inside the literal. Only a single matching row
     * is accepted: zero or several rows throw with the filter text in the message. The first
     * column of that row is returned.
     */
    private static Object getCreatorFromXK(K3SkyWebApiContext ctx) {
        StringBuilder fname = new StringBuilder();
        // 单引号转义，防止过滤条件被篡改
        fname.append("FName = ").append('\'').append(String.valueOf(ctx.getConfig().get("user")).replace("'", "''")).append('\'');
        Map<String, Object> param = new HashMap<>(3);
        param.put(PARAM_FORM_ID, "SEC_User");
        param.put(PARAM_FIELD_KEYS, "FUserID");
        param.put(PARAM_FILTER_STRING, fname);
        List<List<Object>> createrResponse;
        try {
            createrResponse = ctx.getApi().executeBillQuery(Json.toString(param, true));
        } catch (Exception e) {
            throw new IscBizException(e);
        }
        int size = createrResponse.size();
        if (size > 1) {
            throw new IscBizException(String.format(ResManager.loadKDString("根据【连接配置】中【金蝶云·星空】的【登录用户】:%1$s,找到(%2$s)条用户信息。", "K3SkyWebApiAction_34", "isc-iscb-connector-other", new Object[0]), fname, size));
        } else if (size < 1) {
            throw new IscBizException(String.format(ResManager.loadKDString("请确认【连接配置】中【金蝶云·星空】的【登录用户】:%s,是否存在星空系统的用户表中。", "K3SkyWebApiAction_35", "isc-iscb-connector-other", new Object[0]), fname));
        }
        return createrResponse.get(0).get(0);
    }

    /**
     * Loads the form's field metadata and fills a fresh ordered map from data.
     */
    private static Map<String, Object> getModelData(K3SkyWebApiContext ctx, Map<String, Object> data, String entity, Map<String, List<String>> judgeFields, String id, Boolean isInsert) {
        Map<String, Object> modelDataMap = new LinkedHashMap<>();
        Map<Object, List<Object>> metaData = getEntityMetaDate(ctx, entity);
        return getModelData(ctx, metaData, data, judgeFields, modelDataMap, id, isInsert);
    }

    /**
     * Translates source fields into the target's model structure. With a non-null id, the
     * primary-key field is written first and any source value for that field is skipped, so the
     * found id wins. Keys beginning with $ or # are copied through unchanged. Every other key is
     * converted by the setter chosen from its metadata, and a setter failure is reported with the
     * field name and value. In insert mode with a null $pk, the primary-key field is removed after
     * each converted field, so the save request carries no key.
     */
    public static Map<String, Object> getModelData(K3SkyWebApiContext ctx, Map<Object, List<Object>> dataTypeMap, Map<String, Object> data, Map<String, List<String>> judgeFields, Map<String, Object> modelDataMap, String id, Boolean isInsert) {
        String fieldKey = getPrimaryKey(dataTypeMap);
        if (null != id) {
            modelDataMap.put(fieldKey, id);
        }
        String pk = D.s(data.get("$pk"));
        for (Map.Entry<String, Object> cloudDataMap : data.entrySet()) {
            String cloudDataKey = cloudDataMap.getKey();
            if (null != id && cloudDataKey.equals(fieldKey)) {
                continue;
            }
            if (!cloudDataKey.startsWith("$") && !cloudDataKey.startsWith("#")) {
                K3CloudSetter setter = K3SkyDataTypeParser.getSetter(ctx, data, dataTypeMap, judgeFields, cloudDataKey, isInsert);
                try {
                    setter.setObjValue(modelDataMap, cloudDataMap);
                } catch (Exception e) {
                    throw new IscBizException(String.format(ResManager.loadKDString("字段（%1$s）赋值（%2$s）出错，原因：%3$s", "K3SkyWebApiAction_36", "isc-iscb-connector-other", new Object[0]), cloudDataKey, cloudDataMap.getValue(), e.getMessage()), e);
                }
                if (isInsert && pk == null) {
                    // 新增且无$pk时，不传主键字段
                    modelDataMap.remove(fieldKey);
                }
            } else {
                modelDataMap.put(cloudDataKey, cloudDataMap.getValue());
            }
        }
        return modelDataMap;
    }

    /**
     * Maps an entity or entry schema name to its primary-key field name and is shared by all
     * callers, so both kinds of name share one key space. A null result is stored but still reads
     * as a miss, so the metadata is queried again next time.
     */
    private static Map<String, String> primaryKeyCacheMap = new HashMap<String, String>(200);

    @SuppressWarnings("unused")
    private void clean() {
        // 清理主键缓存
        primaryKeyCacheMap.clear();
    }

    /**
     * Returns the primary-key field name of a form, querying its metadata only on a cache miss.
     */
    public static String getFieldKey(K3SkyWebApiContext ctx, String entity) {
        String pk = primaryKeyCacheMap.get(entity);
        if (pk == null) {
            // 获取字段的数据类型等信息
            Map<Object, List<Object>> metaDataToMap = getEntityMetaDate(ctx, entity);
            // 获取主键字段
            pk = getPrimaryKey(metaDataToMap);
            primaryKeyCacheMap.put(entity, pk);
        }
        return pk;
    }

    /**
     * Uses the same cache as getFieldKey, but on a miss reads the metadata of an entry schema.
     */
    public static String getPrimaryKeyBySchema(K3SkyWebApiContext ctx, String schema) {
        String pk = primaryKeyCacheMap.get(schema);
        if (pk == null) {
            // 获取字段的数据类型等信息
            Map<Object, List<Object>> entityEntryMetaDataToMap = getEntryMetaDate(ctx, schema);
            // 获取主键字段
            pk = getPrimaryKey(entityEntryMetaDataToMap);
            primaryKeyCacheMap.put(schema, pk);
        }
        return pk;
    }

    /**
     * Returns the part of the entry's root full_name before the first dot; for A.B.C it returns A.
     * An empty schema throws.
     */
    public static String getFullNameBySchema(K3SkyWebApiContext ctx, String schema) {
        if (StringUtil.isEmpty(schema)) {
            throw new IscBizException(String.format(ResManager.loadKDString("分录的数据模型是：%s", "K3SkyWebApiAction_37", "isc-iscb-connector-other", new Object[0]), schema));
        }
        DynamicObjectCollection entryMeta = QueryCloudData.getEntryMeta(ctx, schema);
        DynamicObject rootEntity = entryMeta.getRootEntity();
        String fullName = rootEntity.getString("full_name");
        String[] split = fullName.split("\\.");
        String entityFullName = null;
        if (split.length > 0) {
            entityFullName = split[0];
        }
        return entityFullName;
    }

    /**
     * Fetches the form's field metadata and reshapes it into the per-field lists used by the
     * setters and getPrimaryKey; an empty form name throws.
     */
    public static Map<Object, List<Object>> getEntityMetaDate(K3SkyWebApiContext ctx, String entity) {
        if (StringUtil.isEmpty(entity)) {
            throw new IscBizException(ResManager.loadKDString("单据的全名是空。", "K3SkyWebApiAction_22", "isc-iscb-connector-other", new Object[0]));
        }
        DynamicObjectCollection metaData = QueryCloudData.getEntityMeta(ctx, entity);
        return getDataType(metaData);
    }

    /**
     * Does the same as getEntityMetaDate for an entry schema; an empty schema throws.
     */
    public static Map<Object, List<Object>> getEntryMetaDate(K3SkyWebApiContext ctx, Object schema) {
        if (ObjectUtils.isEmpty(schema)) {
            throw new IscBizException(String.format(ResManager.loadKDString("分录的数据模型是：%s", "K3SkyWebApiAction_37", "isc-iscb-connector-other", new Object[0]), schema));
        }
        DynamicObjectCollection metaData = QueryCloudData.getEntryMeta(ctx, schema);
        return getDataType(metaData);
    }

    /**
     * Maps each field's prop_name to a three-item list [data_type, data_schema, is_primary_key];
     * getPrimaryKey relies on index 2 being the flag. When a prop_name repeats, the last row wins.
     */
    private static Map<Object, List<Object>> getDataType(DynamicObjectCollection metaData) {
        Map<Object, List<Object>> entryDataTypeMap = new HashMap<>(metaData.size());
        List<Object> entryDataTypeList;
        for (DynamicObject field : metaData) {
            entryDataTypeList = new ArrayList<>(3);
                String prop_name = field.getString("prop_name");
                String data_type = field.getString("data_type");
                String data_schema = field.getString("data_schema");
                Boolean is_primary_key = field.getBoolean("is_primary_key");
                entryDataTypeMap.put(prop_name, entryDataTypeList);
                entryDataTypeList.add(data_type);
                entryDataTypeList.add(data_schema);
                entryDataTypeList.add(is_primary_key);
        }
        return entryDataTypeMap;
    }

    /**
     * Returns the name of a field flagged as primary key, or null if none is flagged. The map is a
     * HashMap, so if several fields were flagged, the one returned depends on iteration order.
     */
    public static String getPrimaryKey(Map<Object, List<Object>> dataTypeMap) {
        for (Map.Entry<Object, List<Object>> entry : dataTypeMap.entrySet()) {
            Boolean isPrimaryKey = (Boolean) entry.getValue().get(2);
            if (isPrimaryKey) {
                return entry.getKey().toString();
            }
        }
        return null;
    }

    /**
     * Looks up the record and calls the Delete service on it. When no record matches, a reason is
     * stored under $reason and NOP is returned with a null id.
     */
    private static Response deleteCloudAction(K3SkyWebApiContext ctx, String entity, Map<String, Object> data, Map<String, List<String>> judgeFields) {
        String id = queryPrimaryKey(ctx, entity, judgeFields, data);
        if (null == id) {
            data.put("$reason", ResManager.loadKDString("待删除的数据在目标中不存在，故忽略。", "K3SkyWebApiAction_42", "isc-iscb-connector-other", new Object[0]));
            return new Response(id, SaveDataType.NOP, null);
        }
        doAction(ctx, entity, id, DELETE);
        return new Response(id, SaveDataType.DELETE, null);
    }

    /**
     * Finds the target record id in two steps. When data holds a non-empty primary-key value, it
     * queries by that value and returns the first column of the single matching row. If that finds
     * nothing, it queries by equality on every candidate key listed under $ in judgeFields. Either
     * query throws if more than one row matches.
     */
    private static String queryPrimaryKey(K3SkyWebApiContext ctx, String entity, Map<String, List<String>> judgeFields, Map<String, Object> data) {
        // 优先按id查询，看是否存在
        String fieldKey = getFieldKey(ctx, entity);
        Object fieldValue = data.get(fieldKey);
        if (!ObjectUtils.isEmpty(fieldValue)) {
            Map<String, Object> paramsById = getParamsById(entity, fieldKey, fieldValue, judgeFields);
            List<List<Object>> objects = getObjects(ctx, paramsById);
            String id = getPrimaryKeyFromResponse(judgeFields, objects, entity);
            if (null != id) {
                return id;
            }
        }
        // 没有id或者按id查询不到，按候选键查询
        Map<String, Object> params = getParams(ctx, entity, judgeFields, data, fieldKey);
        List<List<Object>> objects = getObjects(ctx, params);
        return getPrimaryKeyFromResponse(judgeFields, objects, entity);
    }

    /**
     * Builds a query for the record whose primary key equals the given value, quoting the value
     * and doubling its single quotes; with key FID and value O'B the filter reads FID = 'O''B'.
     */
    private static Map<String, Object> getParamsById(String entity, String fieldKey, Object fieldValue, Map<String, List<String>> judgeFields) {
        Map<String, Object> param = new HashMap<>(3);
        param.put(PARAM_FORM_ID, entity);
        param.put(PARAM_FIELD_KEYS, getFieldKeys(entity, fieldKey, judgeFields));
        // 单引号转义，防止过滤条件被篡改
        param.put(PARAM_FILTER_STRING, fieldKey + " = '" + String.valueOf(fieldValue).replace("'", "''") + "'");
        return param;
    }

    /**
     * Builds the column list for the by-id query: the primary key first, then each candidate key
     * except the primary key, joined by commas with the trailing comma trimmed. With key FID and
     * candidates [FNumber, FID], the result is FID,FNumber. An empty candidate list throws.
     */
    private static Object getFieldKeys(String entity, final String fieldKey, Map<String, List<String>> judgeFields) {
        final String DOLLAR_SIGN = "$";
        List<String> fields = judgeFields.get(DOLLAR_SIGN);
        int size = fields.size();
        if (size < 1) {
            throw new IscBizException(String.format(ResManager.loadKDString("实体%s的候选键字段不存在!", "K3SkyWebApiAction_38", "isc-iscb-connector-other", new Object[0]), entity));
        }
        StringBuilder stringBuilder = new StringBuilder();
        // 把主键字段放在第一个位置
        if (fieldKey != null) {
            stringBuilder.append(fieldKey).append(',');
        }
        for (int i = 0; i < size; i++) {
            String field = fields.get(i);
            if (field.equals(fieldKey)) {
                continue;
            }
            stringBuilder.append(field).append(',');
        }
        if (stringBuilder.length() > 0) {
            stringBuilder.setLength(stringBuilder.length() - 1);
        }
        return stringBuilder;
    }

    /**
     * Runs ExecuteBillQuery with the map serialized as JSON; each returned row is a list of column
     * values in FieldKeys order.
     */
    private static List<List<Object>> getObjects(K3SkyWebApiContext ctx, Map<String, Object> params) {
        try {
            return ctx.getApi().executeBillQuery(Json.toString(params, true));
        } catch (Exception e) {
            throw new IscBizException(e);
        }
    }

    /**
     * No rows means no match and yields null. One row yields its first column as the id. Several
     * rows throw, naming the candidate keys, because the record cannot be identified uniquely.
     */
    private static String getPrimaryKeyFromResponse(Map<String, List<String>> judgeFields, List<List<Object>> objects, String entity) {
        int size = objects.size();
        if (size < 1) {
            return null;
        } else if (size == 1) {
            return getPrimaryKeyFromList(objects);
        } else {
            throw new IscBizException(
                    String.format(ResManager.loadKDString("实体 %1$s根据候选键%2$s查询到多条记录!", "K3SkyWebApiAction_39", "isc-iscb-connector-other", new Object[0]), entity,
                            String.join(",", judgeFields.get("$"))));
        }
    }

    /**
     * The primary key is always requested as the first column, so cell 0 of the only row is the
     * id.
     */
    private static String getPrimaryKeyFromList(List<List<Object>> objects) {
        List<Object> firstRow = objects.get(0);
        Object id = firstRow.get(0);
        return D.s(id);
    }

    /**
     * Builds the candidate-key query. Only the primary-key field is requested, so the first column
     * of a matching row is the id.
     */
    public static Map<String, Object> getParams(K3SkyWebApiContext ctx, String entity, Map<String, List<String>> judgeFields, Map<String, Object> data, String fieldKey) {
        Object filter = getFilter(ctx, data, entity, judgeFields);
        Map<String, Object> param = new HashMap<>(3);
        param.put(PARAM_FORM_ID, entity);
        param.put(PARAM_FIELD_KEYS, fieldKey);
        param.put(PARAM_FILTER_STRING, filter);
        return param;
    }

    /**
     * Joins one equality test per candidate key with AND, quoting each value and doubling its
     * single quotes. For keys [FNumber, FName] with values A01 and x'y, the filter is
     * FNumber='A01' AND FName='x''y'. A null or empty candidate list throws.
     */
    private static Object getFilter(K3SkyWebApiContext ctx, Map<String, Object> data, String entity, Map<String, List<String>> judgeFields) {
        List<String> fields = judgeFields.get("$");
        if (fields == null || fields.isEmpty()) {
            throw new IscBizException(String.format(ResManager.loadKDString("实体%s的候选键字段不存在!", "K3SkyWebApiAction_38", "isc-iscb-connector-other", new Object[0]), entity));
        }
        StringBuilder fieldParam = new StringBuilder();
        for (int i = 0; i < fields.size(); i++) {
            String field = fields.get(i);
            Object fieldValue = data.get(field);
            // 单引号转义，防止过滤条件被篡改
            fieldParam.append(field).append('=').append('\'').append(String.valueOf(getFieldValue(ctx, fieldValue)).replace("'", "''")).append('\'');
            if (i < fields.size() - 1) {
                fieldParam.append(" AND ");
            }
        }
        return fieldParam;
    }

    /**
     * A non-empty Map value is narrowed to its entry keyed by the connection's icid setting, so
     * the filter uses that entry's value. Other values, and empty maps, are returned as they are.
     */
    public static Object getFieldValue(K3SkyWebApiContext ctx, Object fieldValue) {
        if (!ObjectUtils.isEmpty(fieldValue) && fieldValue instanceof Map) {
            Map<String, Object> valueMap = (Map<String, Object>) fieldValue;
            Object icid = ctx.getConfig().get("icid");
            return valueMap.get(icid);
        } else {
            return fieldValue;
        }
    }
}
