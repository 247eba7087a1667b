/*
 * Turns integration-platform queries into calls against a K3 Cloud Web API and maps the returned
 * documents into field maps keyed by integration property codes. A read starts in get: the
 * configured filter and sort rows are rendered into a FilterString and an OrderString,
 * ExecuteBillQuery is called page by page to collect the first column of every row as document
 * ids, and those ids go to K3SkyObjectReader together with the requested fields. getBillInfo
 * fetches one document through the View call, and getSrcData walks the integration object's
 * property metadata to copy and convert the fields named in requires. Metadata lookups go through
 * the data sources bound to the connection configuration held by the context.
 */
package kd.isc.iscb.platform.core.connector.k3cloudsdk;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.isc.iscb.platform.core.cache.data.DataSource;
import kd.isc.iscb.platform.core.cache.data.MetaDataSchema;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Json;

/**
 * Stateless holder of static helpers; its only fields are constants, so calls share nothing except
 * the context passed in.
 */
public class QueryCloudData {
    
    
    /**
     * Key of the text inside each multilingual entry; the language of that text is read from the
     * entry's "Key" element.
     */
    private static final String KEY_VALUE = "Value";

    /**
     * JSON中 存放查询结果对象的key
     */
    private static final String KEY_RESULT = "Result";

    /**
     * 单引号字符
     */
    public static final char SINGLE_QUOTE = '\'';

    /**
     * Runs the whole id query eagerly before returning, so every page of ids is already in memory
     * when the reader is built; requires is passed on unchanged to the reader.
     */
    public static ObjectReader<Map<String, Object>> get(K3SkyWebApiContext ctx, String entity,
            Map<String, Object> requires, List<Map<String, Object>> filter,
            List<Map<String, String>> orderBy) {
        
        // Filter and order rows are turned into K3 query text here; the returned ids come from the
        // first result column of each page.
        List<Object> ids = getBillCode(ctx, filter, orderBy, entity);

        return new K3SkyObjectReader(ctx, requires, ids, entity);
    }

    /**
     * 获取对象的元数据信息
     *
     * @param entityName 集成对象编码
     * @param ctx        星空连接器上下文
     */
    public static DynamicObjectCollection getEntityMeta(K3SkyWebApiContext ctx,
            String entityName) {
        // A null or empty name yields an empty collection without touching the data sources.
        if (null == entityName || entityName.isEmpty()) {
            return new DynamicObjectCollection();
        }
        // Every data source linked to the connection is searched, so the integration object may
        // exist under any one of them.
        List<DynamicObject> dataSource = getDataSource(ctx);
        List<Long> dataSourceIds = new ArrayList<>(dataSource.size());
        for (DynamicObject source : dataSource) {
            dataSourceIds.add(source.getLong("id"));
        }
        // Looks the object up by its full name, unlike getEntryMeta, which looks it up by number;
        // "prop_entryentity" then holds one row per property.
        DynamicObject dynamicObject = MetaDataSchema.getOne(dataSourceIds, entityName,
                new String[]{"ENTITY"});
        if (dynamicObject == null) {
            // 找不到 集成对象
            String dataSourceName = getAllDataSourceName(dataSource);
            throw new IscBizException(String.format(ResManager.loadKDString(
                    "在以下数据源（%1$s）找不到全名为（%2$s）的集成对象，请去集成对象列表新建并同步该集成对象。（若这里提示的数据源有多个，"
                            + "只需要在任意一个数据源下新增并同步）",
                    "QueryCloudData_0", "isc-iscb-connector-other", new Object[0]), dataSourceName,
                    entityName));
        }
        return dynamicObject.getDynamicObjectCollection("prop_entryentity");
    }

    /**
     * Joins the data source names for error messages, putting a separator character between names
     * but none after the last, so two sources "A" and "B" give "A" + separator + "B" and one
     * source gives its bare name.
     */
    private static String getAllDataSourceName(List<DynamicObject> dataSource) {
        StringBuilder name = new StringBuilder();
        for (int i = 0; i < dataSource.size(); i++) {
            DynamicObject object = dataSource.get(i);
            // The last element is appended without a separator; an empty list returns an empty
            // string.
            if (i == dataSource.size() - 1) {
                name.append(object.getString("name"));
            } else {
                name.append(object.getString("name")).append((char) 65292);
            }
        }
        return name.toString();
    }

    /**
     * Resolves the connection configuration's id to its data sources and returns each one's
     * configuration object; this method throws rather than returning an empty list.
     */
    private static List<DynamicObject> getDataSource(K3SkyWebApiContext ctx) {
        DynamicObject link = ctx.getConfig();
        // The connection configuration's "id" links it to its data sources.
        List<DataSource> dataSources = DataSource.getAllByDbLink(link.getLong("id"));
        if (dataSources.isEmpty()) {
            String number = link.getString("number");
            throw new IscBizException(String.format(ResManager.loadKDString(
                    "根据编码为（%s）的连接配置没有找到关联的数据源。", "QueryCloudData_1",
                    "isc-iscb-connector-other", new Object[0]), number));
        }
        // Only the configuration objects are kept, since callers read their "id" and "name".
        List<DynamicObject> dynamicObjects = new ArrayList<>(dataSources.size());
        for (DataSource dataSource : dataSources) {
            dynamicObjects.add(dataSource.getConfig());
        }
        return dynamicObjects;
    }

    /**
     * 获取实体的元数据
     */
    public static DynamicObjectCollection getEntryMeta(K3SkyWebApiContext ctx, Object dataSchema) {
        // Same data source resolution as getEntityMeta, but the object is found by number taken
        // from the field's data schema, which is how nested entries and referenced objects name
        // their metadata.
        List<DynamicObject> dataSource = getDataSource(ctx);
        List<Long> dataSourceIds = new ArrayList<>(dataSource.size());
        for (DynamicObject source : dataSource) {
            dataSourceIds.add(source.getLong("id"));
        }
        // D.s turns the schema value into a string before the number lookup.
        DynamicObject dynamicObject = MetaDataSchema.getOneByNumber(dataSourceIds,
                D.s(dataSchema), new String[]{"ENTITY"});
        if (dynamicObject == null) {
            // 找不到 集成对象
            String dataSourceName = getAllDataSourceName(dataSource);
            throw new IscBizException(String.format(ResManager.loadKDString(
                    "找不到关联数据源（%1$s）且编码为（%2$s）的集成对象；", "QueryCloudData_2",
                    "isc-iscb-connector-other", new Object[0]), dataSourceName,
                    dataSchema) + "\r\n" + ResManager.loadKDString("问题排查步骤：",
                    "QueryCloudData_3", "isc-iscb-connector-other", new Object[0])
                    + "\r\n" + String.format(ResManager.loadKDString(
                            "1、请用编码（%s)到集成对象列表中查找集成对象，存在则打开集成对象点击按钮【修改】->【保存】；",
                            "QueryCloudData_4", "isc-iscb-connector-other", new Object[0]),
                    dataSchema) + "\r\n" + String.format(ResManager.loadKDString(
                            "2、如果第1步没有找到集成对象，请找到报错的【集成方案】打开【源对象】或者【目标对象】点击按钮【修改】->【同步】"
                                    + "->【保存】；", "QueryCloudData_5",
                            "isc-iscb-connector-other", new Object[0]))
                    + "\r\n" + String.format(ResManager.loadKDString(
                            "3、如果第2步没有找到集成对象，请到【集成元数据】->【集成对象】"
                                    + "选择你自己创建的星空数据源点击【批量同步元数据】按钮；", "QueryCloudData_6",
                            "isc-iscb-connector-other", new Object[0])));
        }
        return dynamicObject.getDynamicObjectCollection("prop_entryentity");
    }

    /**
     * 获取配置对象中的数据
     *
     * @param ctx            星空连接器上下文
     * @param billInfo       星空中读取的数据
     * @param metaData       数据库元数据
     * @param requires       requires
     * @return srcData 元数据结构
     */
    public static Map<String, Object> getSrcData(K3SkyWebApiContext ctx,
            Map<String, Object> billInfo, DynamicObjectCollection metaData,
            Map<String, Object> requires) {
        // A null bill or null metadata yields an empty map, so nested calls on absent
        // sub-documents produce empty records instead of failing.
        if (null == billInfo || null == metaData) {
            return new HashMap<>(1);
        }
        //查询单据返回结果嵌套在Result中
        Object result = billInfo.get(KEY_RESULT);
        // When a non-empty Result is present, the payload is read from Result.Result and the outer
        // map is dropped; nested entry maps without Result are used as given.
        if(!ObjectUtils.isEmpty(result)){
            billInfo = (Map<String, Object>) ((Map<?, ?>) result).get(KEY_RESULT);
        }
        //返回数据
        Map<String, Object> srcData = new LinkedHashMap<>(16);
        // Each metadata row describes one property; the order of srcData follows the metadata
        // order because a LinkedHashMap is used.
        for (DynamicObject field : metaData) {
            //prop_name为属性编码，prop_remark为星空返回数据中的字段名。
            // requires中只包含需要的字段
            String prop_name = field.getString("prop_name");
            // requires acts as a field selector: properties whose code has no entry, or a null
            // entry, are skipped; a Map entry also carries the selection for nested fields.
            Object requiresValue = requires.get(prop_name);
            if (null == requiresValue) {
                continue;
            }

            // prop_remark names the key under which the API returns this property, so without it
            // the value cannot be located and the read stops with the troubleshooting message.
            String fieldRemark = D.s(field.getString("prop_remark"));
            if (fieldRemark == null) {
                throw new IscBizException(
                        String.format(ResManager.loadKDString(
                                "星空实体对象中属性编码为：[%s]的字段,"
                                        + "属性备注为空。问题排查思路：",
                                "QueryCloudData_7",
                                "isc-iscb-connector-other", new Object[0]), prop_name) + "\n"
                                + String.format(
                                        ResManager.loadKDString(
                                                "1、请确认该字段是否是自己添加的字段，"
                                                        + "则需要手动维护备注属性。",
                                                "QueryCloudData_8",
                                                "isc-iscb-connector-other", new Object[0]) + "\n"
                                + String.format(ResManager.loadKDString(
                                        "2、请重新同步该集成对象，确认属性编码[%s]的备注属性是否有值。",
                                        "QueryCloudData_9", "isc-iscb-connector-other",
                                        new Object[0]), prop_name) + "\n"
                                + String.format(ResManager.loadKDString(
                                        "3、请确认是否存在多个星空数据源有相同编码的集成对象，"
                                                + "则都需要维护该字段属性。",
                                        "QueryCloudData_10",
                                        "isc-iscb-connector-other", new Object[0]) + "\n"
                                + String.format(ResManager.loadKDString(
                                        "4、请确定星空WEBAPI元数据查询接口获取的元数据信息中"
                                                + "该字段属性的PropertyName是否有值，"
                                                + "有值请与集成开发同事联系确认，"
                                                + "没有值则需要星空开发同事确认。",
                                        "QueryCloudData_11",
                                        "isc-iscb-connector-other", new Object[0])))));
            }

            String fieldType = field.getString("data_type");
            String fieldSchema = field.getString("data_schema");
            // The value is looked up by its API field name but stored under the integration
            // property code, for example remark "FNumber" read from the bill and stored under the
            // property's own code.
            Object billValue = billInfo.get(fieldRemark);

            srcData.put(D.s(prop_name),
                    format(ctx, billValue, requiresValue, fieldType, fieldSchema));
        }
        // 补充id和主键信息
        DynamicObject dynamicObject = metaData.get(0);
        Object pkId = dynamicObject.get("prop_remark");
        srcData.put("$id", billInfo.get(pkId));
        srcData.put("$pk", dynamicObject.get("prop_name"));

        return srcData;
    }

    /**
     * 格式化数据
     *
     * @param ctx            星空连接器上下文
     * @param billProperty   单据属性数据
     * @param requiresValue  requiresValue
     * @param fieldType      字段类型
     * @param fieldSchema    字段模式
     */
    public static Object format(K3SkyWebApiContext ctx, Object billProperty, Object requiresValue,
            Object fieldType, Object fieldSchema) {
        // Null and empty values pass straight through, so no conversion step below sees them.
        if (ObjectUtils.isEmpty(billProperty)) {
            return billProperty;
        }

        // Multilingual text arrives as a list of Key/Value entries and becomes a map of locale
        // codes.
        if ("ml_string_k3c".equals(fieldType)) {
            return formatMultiLang(billProperty, requiresValue);
        }

        // Child entries and sub-head entities are expanded into lists of records only when a
        // nested selection is requested; otherwise just their Id is returned.
        if ("ENTRIES".equals(fieldType) || "SubHeadEntity".equals(fieldType)) {
            return formatEntityAndSubHeadEntity(ctx, billProperty, requiresValue, fieldSchema);
        }

        if ("REF".equals(fieldType)) {
            return getREF(ctx, billProperty, requiresValue, fieldSchema);
        }

        // Remaining types are kept as returned unless the value is a Map, which is then handled
        // like a reference.
        return formatOtherType(ctx, billProperty, requiresValue, fieldSchema);
    }

    private static Object formatOtherType(K3SkyWebApiContext ctx, Object billProperty,
            Object requiresValue, Object fieldSchema) {
        // A map-valued field of an untyped property is treated as referenced data, either expanded
        // or reduced to its Id.
        if (billProperty instanceof Map) {
            return getREF(ctx, billProperty, requiresValue, fieldSchema);
        }
        return billProperty;
    }

    private static Object formatEntityAndSubHeadEntity(K3SkyWebApiContext ctx, Object billProperty,
            Object requiresValue, Object fieldSchema) {
        // A Map requirement means nested fields were requested, so the child rows are turned into
        // records through the schema's metadata.
        if (requiresValue instanceof Map) {
            return format(ctx, billProperty, requiresValue, fieldSchema);
        }
        return getIdFromBill(billProperty);
    }

    private static Object getREF(K3SkyWebApiContext ctx,
            Object billProperty, Object requiresValue,
            Object fieldSchema) {
        // With a Map requirement the referenced record is expanded with its own metadata; any
        // other requirement keeps only its Id.
        if (requiresValue instanceof Map) {
            return formatREF(ctx, billProperty, requiresValue, fieldSchema);
        }
        return getIdFromBill(billProperty);
    }

    /**
     * 组装基础资料对象格式入参
     *
     * @param ctx            星空连接器上下文
     * @param billProperty   单据属性数据
     * @param requiresValue  requiresValue
     * @param fieldSchema    字段模式
     */
    private static Object formatREF(K3SkyWebApiContext ctx, Object billProperty,
            Object requiresValue, Object fieldSchema) {
        // A single referenced object is mapped through getSrcData using the metadata found by the
        // field's schema number.
        if (billProperty instanceof Map<?, ?>) {
            Map<String, Object> billInfo = (Map<String, Object>) billProperty;
            DynamicObjectCollection metaData = getEntryMeta(ctx, fieldSchema);
            return getSrcData(ctx, billInfo, metaData, (Map<String, Object>) requiresValue);
        } else if (billProperty instanceof List) {
            throw new IscBizException(
                    ResManager.loadKDString(
                            "基础资料暂不支持一对多关系赋值", "QueryCloudData_12",
                            "isc-iscb-connector-other",
                            new Object[0]));
        } else {
            throw new IscBizException(String.format(ResManager.loadKDString(
                    "基础资料赋值对象非map结构，数据为：%s", "QueryCloudData_13",
                    "isc-iscb-connector-other", new Object[0]), billProperty));
        }
    }

    /**
     * 获取基础资料
     *
     * @param billProperty 星空中获取到的简单类型字段属性值
     * @return 返回基础资料
     */
    public static Object getIdFromBill(Object billProperty) {
        // Referenced data in map form is reduced to its "Id" entry; scalars fall through unchanged
        // at the end.
        if (billProperty instanceof Map) {
            // 说明值是map，取内部id
            Map<?, ?> map = (Map<?, ?>) billProperty;
            return map.get("Id");
        }
        if (billProperty instanceof List) {
            // 说明值是list，取第一个Id
            List<Map<String, Object>> billList = (List<Map<String, Object>>) billProperty;
            // Only the first element of a list decides the shape and supplies the Id.
            Map<String, Object> billMap = billList.get(0);
            // A first element with a "Key" entry marks multilingual text, so the whole list
            // becomes a locale map instead of an Id.
            if (billMap.containsKey("Key")) {
                return formatMultiLang(billList);
            }
            return billMap.get("Id");
        }
        return billProperty;
    }

    /**
     * The value must be a list of Key/Value maps; when requires is a Map, only the locales it
     * names are kept.
     */
    private static Object formatMultiLang(Object billProperty, Object requiresValue) {
        Map<String, Object> multiLangMap = formatMultiLang((List<Map<String, Object>>) billProperty);
        // A Map requirement lists the wanted locale codes; any other requirement returns every
        // recognised locale.
        if (requiresValue instanceof Map) {
            Map<String, Object> req = (Map<String, Object>) requiresValue;
            return filterMultiLang(req, multiLangMap);
        }
        return multiLangMap;
    }

    /**
     * 根据requires的Key过滤多语言
     *
     * @param requiresValue requiresValue
     * @param multiLangMap  多语言map
     * @return 过滤后的多语言map
     */
    private static Map<String, Object> filterMultiLang(
            Map<String, Object> requiresValue,
            Map<String, Object> multiLangMap) {
        // Every requested locale appears in the result, with null where the source had no text, so
        // {zh_CN:..., en_US:...} requested against Chinese-only text gives en_US null.
        Map<String, Object> filterMultiLang = new HashMap<>(4);
        for (Map.Entry<String, Object> en : requiresValue.entrySet()) {
            String key = en.getKey();
            filterMultiLang.put(key, multiLangMap.get(key));
        }
        return filterMultiLang;
    }

    /**
     * Maps numeric language keys to locale codes, for example [{Key:2052, Value:"A"}, {Key:1033,
     * Value:"B"}] gives {zh_CN:"A", en_US:"B"}; entries with other keys are dropped.
     */
    private static Map<String, Object> formatMultiLang(List<Map<String, Object>> billProperty) {
        Map<String, Object> map = new HashMap<>(3);
        for (Map<String, Object> m : billProperty) {
            Object key = m.get("Key");
            Object value = m.get(KEY_VALUE);
            // Keys are compared as Integer objects, so a key parsed as another numeric type or as
            // a string would match none of the branches.
            if (key.equals(2052)) {
                map.put("zh_CN", value);
            } else if (key.equals(1033)) {
                map.put("en_US", value);
            } else if (key.equals(3076)) {
                map.put("zh_TW", value);
            }
        }
        return map;
    }

    /**
     * 组装复杂类型字段的数据，返回的数据类型为Map列表
     *
     * @param ctx           星空连接器上下文
     * @param billProperty  星空中获取到的复杂类型字段属性值
     * @param requiresValue requiresValue
     * @param fieldSchema   字段模式
     * @return billPropertys 返回复杂类型的数据
     */
    private static Object format(
            K3SkyWebApiContext ctx,
            Object billProperty,
            Object requiresValue,
            Object fieldSchema) {
        // A single child object still yields a one-element list, so callers always receive a list
        // for entry fields.
        if (billProperty instanceof Map) {
            Map<String, Object> billPropertys = (Map<String, Object>) billProperty;
            List<Object> items = new ArrayList<>(billPropertys.size());
            //获取元数据
            DynamicObjectCollection metaData = getEntryMeta(ctx, fieldSchema);
            //获取数据和元数据，遍历数据
            items.add(getSrcData(ctx, billPropertys, metaData, (Map<String, Object>) requiresValue));
            return items;
        }
        
        // Each list element is mapped with the same schema and requires, keeping the source order.
        if (billProperty instanceof List) {
            List<Map<String, Object>> billPropertyList = (List<Map<String, Object>>) billProperty;
            List<Object> items = new ArrayList<>(billPropertyList.size());
            // The metadata is fetched again for every element, so a list of n entries costs n
            // metadata lookups.
            for (Map<String, Object> billInfo : billPropertyList) {
                //获取元数据
                DynamicObjectCollection metaData = getEntryMeta(ctx, fieldSchema);
                //获取数据和元数据，遍历数据
                items.add(getSrcData(ctx, billInfo, metaData, (Map<String, Object>) requiresValue));
            }
            return items;
        }

        // A scalar that is neither map nor list is wrapped unchanged in a one-element list.
        List<Object> items = new ArrayList<>(1);
        items.add(billProperty);
        return items;
    }

    /**
     * 在星空中根据id查询单据，列出所有单据内容
     * @param ctx      星空连接器上下文
     * @param id       单据id
     * @param entity   表名
     * @return JSONObject       单据内容
     */
    public static Map<String, Object> getBillInfo(K3SkyWebApiContext ctx, Object id,
            String entity) {
        //组装map入参
        Map<String, Object> param = new HashMap<>(1);
        // The View request body carries only the document Id; the entity is passed separately as
        // the form id.
        param.put("Id", id);

        Map<String, Object> checkData = new HashMap<>();
        try {
            String data = Json.toString(param, true);
            //根据单据id调用view接口
            JSONObject object = JSON.parseObject(ctx.getApi().view(entity, data));
            //处理返回值
            CheckResult checkResult = new CheckResult(ctx, new Object[]{entity, data}, "View");
            checkData = (Map<String, Object>) checkResult.check(object);
        } catch (Exception e) {
            // Any failure in serialising, calling, parsing or checking is rethrown as
            // IscBizException with the original as cause.
            throw new IscBizException(e);
        }
        
        return checkData;
    }

    /**
     * 通过合成单据查询语句查询单据编码集合
     *
     * @param ctx            星空连接器上下文
     * @param filterList     过滤参数集合
     * @param orderBy        单据查询字段分组排序条件
     * @param entity  表名
     * @return List 单据编码集合
     */
    private static List<Object> getBillCode(K3SkyWebApiContext ctx,
            List<Map<String, Object>> filterList, List<Map<String, String>> orderBy,
            String entity) {
        //组装filter查询语句
        Object parseFilter = parseFilter(ctx, entity, filterList);
        //组装解析orderBy查询语句
        String parseOrderBy = parseOrderBy(orderBy);
        // The query's field keys come from K3SkyWebApiAction for this entity; only the first
        // returned column is kept as the id.
        String fieldKey = K3SkyWebApiAction.getFieldKey(ctx, entity);
        Map<String, Object> param = getParam(entity, parseFilter, parseOrderBy, fieldKey);

        List<Object> resultList = new ArrayList<>();

        // Paging starts at page zero; getBillCodeList advances it itself.
        int i = 0;
        getBillCodeList(ctx, param, resultList, i);

        return resultList;
    }

    /**
     * 查询单据编码集合
     *
     * @param ctx         星空连接器上下文
     * @param param       报文内容
     * @param resultList  包含单据编码数据集合
     * @param i           计数器,记录从第几页开始
     */
    private static void getBillCodeList(K3SkyWebApiContext ctx, Map<String, Object> param,
            List<Object> resultList, int i) {
        // Pages are fixed at 2000 rows; StartRow is the page number times that, so page 2 starts
        // at row 4000.
        int limit = 2000;
        // The same param map is updated on each page, so after the call it holds the last page's
        // StartRow.
        param.put("StartRow", i * limit);
        param.put("Limit", limit);

        List<List<Object>> ids = new ArrayList<>();
        try {
            String data = Json.toString(param, true);
            //调用executeBillQuery接口
            ids = ctx.getApi().executeBillQuery(data);

            CheckResult checkResult = new CheckResult(ctx, new Object[]{data}, "ExecuteBillQuery");
            // CheckResult validates the raw response and returns the rows to use, replacing the
            // unchecked result.
            ids = (List<List<Object>>) checkResult.check(ids);

        } catch (Exception e) {
            throw new IscBizException(e);
        }

        //取查询结果的第一列
        for (List<Object> s : ids) {
            resultList.add(s.get(0));
        }
        
        // A full page means more rows may follow, so the next page is fetched recursively; 4500
        // matching rows give pages of 2000, 2000 and 500, stopping after the third, while exactly
        // 4000 rows need a third call that returns none.
        if(ids.size() >= limit) {
            i++;
            getBillCodeList(ctx, param, resultList, i);
        }

    }

    /**
     * 转换数据集成中配置的filter至星空中query调用时的查询参数
     *
     * @param ctx        星空连接器上下文
     * @param entity     表名
     * @param filterList filter
     * @return object    filter转换后的结果
     */
    private static Object parseFilter(K3SkyWebApiContext ctx, String entity,
            List<Map<String, Object>> filterList) {
        // No filter rows means null, which getParam turns into a request without FilterString.
        if (filterList == null || filterList.isEmpty()) {
            return null;
        }
        StringBuilder filterStr = new StringBuilder();

        // Field types are read once for the entity and reused for every filter row.
        Map<Object, List<Object>> entityMetaDate = K3SkyWebApiAction.getEntityMetaDate(ctx, entity);

        parseFilter(ctx, entityMetaDate, filterStr, filterList, entity);

        return filterStr;
    }

    /**
     * 组装成星空query的filter样式
     *
     * @param filterStr    星空filter格式语句
     * @param filterList   数据集成中的filter语句
     * @param entityMetaDate    包含着字段key:类型
     */
    public static void parseFilter(K3SkyWebApiContext ctx,
            Map<Object, List<Object>> entityMetaDate, StringBuilder filterStr,
            List<Map<String, Object>> filterList, String entity) {
        // Rows are rendered in order into one expression, with the connective between two rows
        // taken from the later row's filter_link.
        int size = filterList.size();

        for (int i = 0; i < size; i++) {
            Map<String, Object> filterMap = filterList.get(i);
            Object filter_column = filterMap.get("filter_column");
            String filter_compare = filterMap.get("filter_compare").toString();
            // 下一行的 filter_link 连接它与本行的条件
            Object filter_link = i + 1 < size ? filterList.get(i + 1).get("filter_link") : null;
            Object filter_left_bracket = filterMap.get("filter_left_bracket");
            Object filter_right_bracket = filterMap.get("filter_right_bracket");
            List<Object> fieldInfos = entityMetaDate.get(filter_column);
            if (fieldInfos == null || fieldInfos.isEmpty()) {
                throw new IscBizException(String.format(ResManager.loadKDString(
                        "编码为【%1$s】的星空连接配置存在以下数据源【%2$s】,"
                                + "在这些数据源下任意选择的全名为【%3$s】集成对象中"
                                + "找不到属性：【%4$s】。"
                                + "1、请确定该属性字段是否属于该集成对象。"
                                + "2、这些数据源下可能存在多个全名相同的集成对象（部分未同步成功），"
                                + "请在集成对象列表过滤该全名的集成对象，选中后重新同步",
                        "QueryCloudData_14",
                        "isc-iscb-connector-other", new Object[0]),
                        ctx.getConfig().get("number"), getAllDataSourceName(getDataSource(ctx)),
                        entity, filter_column));
            }
            // The first element of the field info is the field type, which decides how the value
            // is converted and quoted.
            Object filter_type = fieldInfos.get(0);

            //根据filter_type去拼接filter_value的形式
            Object filter_value = getFilterByType(ctx, filterMap.get("filter_value"), filter_type);

            if (filter_left_bracket != null) {
                filterStr.append(filter_left_bracket);
            }
            // Bracket text is appended exactly as configured, so balancing brackets across rows is
            // the caller's responsibility; for example rows FNumber "=" "A01" (string) and FStatus
            // "in" ["a","b"] joined with OR give FNumber = 'A01' OR FStatus in ('a','b').
            filterStr.append(filter_column).append(' ');

            buildFilter(filterStr, filter_compare, filter_value, D.s(filter_type));

            if (filter_right_bracket != null) {
                filterStr.append(filter_right_bracket);
            }

            // No connective follows the last row; anything other than "OR" joins with AND,
            // including a missing link.
            if (i != size - 1) {
                filterStr.append("OR".equals(filter_link) ? " OR " : " AND ");
            }

        }
    }

    private static void buildFilter(StringBuilder filter, String compare, Object value,
            String type) {
        // The platform's compare codes map to SQL-like operators; LIKE patterns get their
        // wildcards from the prefix and suffix arguments.
        switch (compare) {
            case "STARTS_WITH":
                //like 'value%'
                setFilterParam(filter, "like", null, value, '%', type);
                break;
            case "CONTAINS":
                //like '%value%'
                setFilterParam(filter, "like", '%', value, '%', type);
                break;
            case "NOT_STARTS_WITH":
                //not like 'value%'
                setFilterParam(filter, "not like", null, value, '%', type);
                break;
            case "NOT_ENDS_WITH":
                //not like '%value'
                setFilterParam(filter, "not like", '%', value, null, type);
                break;
            case "IS_NULL":
                //is null
                filter.append("is null");
                break;
            case "IS_NOT_NULL":
                //is not null
                filter.append("is not null");
                break;
            case "ENDS_WITH":
                //like '%value'
                setFilterParam(filter, "like", '%', value, null, type);
                break;
            case "NOT_CONTAINS":
                //not like '%value%'
                setFilterParam(filter, "not like", '%', value, '%', type);
                break;
            case "<>":
                //<> 'value'
                setFilterParam(filter, "<>", null, value, null, type);
                break;
            // in and not in append the value unquoted, relying on getFilterByType to have produced
            // a parenthesised, quoted list.
            case "in":
                //in "('a','b','c')"
                filter.append("in").append(' ').append(value);
                break;
            case "not in":
                //not in "('a','b','c')"
                filter.append("not in").append(' ').append(value);
                break;
            // Any other code, such as "=", ">" or "<=", is written as the operator itself.
            default:
                setFilterParam(filter, compare, null, value, null, type);
        }
    }

    /**
     * Types whose filter values are written without quotes.
     */
    private static final Set<String> NO_QUOTATION_TYPE = new HashSet<>(
            Arrays.asList("datetime",
                    "date",
                    "long",
                    "integer",
                    "decimal"));

    private static void setFilterParam(StringBuilder filter, String qcp, Character prefix,
            Object value, Character suffix, String type) {
        // Unquoted types ignore prefix and suffix, so a CONTAINS test on a long field is written
        // as a plain comparison with the number.
        if (NO_QUOTATION_TYPE.contains(type)) {
            filter.append(qcp).append(' ').append(value);
        } else {
            setSingleQuoteByType(filter, type, qcp, prefix, value, suffix);
        }

    }

    private static void setSingleQuoteByType(StringBuilder filter, String type, String qcp,
            Character prefix, Object value, Character suffix) {
        // A REF value made only of digits is written unquoted as an internal id; anything else is
        // quoted as text.
        if ("REF".equals(type)) {
            if (D.isLong(D.s(value))) {
                filter.append(qcp).append(' ').append(value);
            } else {
                setSingleQuote(filter, qcp, prefix, value, suffix);
            }
        } else {
            setSingleQuote(filter, qcp, prefix, value, suffix);
        }
    }

    private static void setSingleQuote(StringBuilder filter, String qcp, Character prefix,
            Object value, Character suffix) {
        // Single quotes wrap the value and any wildcards, so CONTAINS on ab'c gives like
        // '%ab''c%'.
        filter.append(qcp).append(' ').append(SINGLE_QUOTE);
        if (prefix != null) {
            filter.append(prefix);
        }
        // Embedded single quotes are doubled so the value cannot end the literal early.
        filter.append(String.valueOf(value).replace("'", "''"));
        if (suffix != null) {
            filter.append(suffix);
        }
        filter.append(SINGLE_QUOTE);
    }

    /**
     * 对数据集成中的filterValue根据type做处理
     *
     * @param ctx         星空连接器上下文
     * @param filterValue filter中的参数值
     * @param filterType  类型
     * @return object     转换后的结果
     */
    public static Object getFilterByType(K3SkyWebApiContext ctx, Object filterValue,
            Object filterType) {
        // A null value stays null; buildFilter then appends it as the text "null" for comparisons
        // on unquoted types, and quoted as 'null' for other types.
        if (filterValue == null) {
            return null;
        }

        // A list value becomes a quoted, parenthesised list for in and not in.
        if (filterValue instanceof List) {
            List<Object> value = (List<Object>) filterValue;
            return getFilterValueFromList(value);
        }

        return valueIsString(ctx, filterValue, filterType);
    }

    private static Object valueIsString(K3SkyWebApiContext ctx, Object filterValue,
            Object filterType) {
        String value = filterValue.toString();
        // Text already in parentheses is passed on as an in-list, with double quotes turned into
        // single quotes, so ("a","b") becomes ('a','b').
        if (value.startsWith("(") && value.endsWith(")")) {
            return value.trim().replace('"', SINGLE_QUOTE);
        }
        // Text in square brackets is parsed as a JSON array and rendered like a list value.
        if (value.startsWith("[") && value.endsWith("]")) {
            List<Object> valueList = JSON.parseObject(value, List.class);
            return getFilterValueFromList(valueList);
        }
        // Only plain scalar text reaches the type-specific conversion.
        return parseValueByType(ctx, filterType, filterValue, value);
    }

    private static Object parseValueByType(K3SkyWebApiContext ctx, Object filterType,
            Object filterValue, String value) {
        String type = D.s(filterType);
        try {
            // Unknown types, as well as nulls returned by D.s, fall to default and keep the
            // original value.
            switch (type) {
                case "string":
                    return value;
                case "boolean":
                    return getFilterBooleanValue(value);
                case "datetime":
                case "date":
                    return getDataTime(value);
                case "long":
                    return D.l(value);
                case "integer":
                    return D.i(value);
                case "decimal":
                    return D.n(value);
                // Multilingual filters compare against one language, chosen by the connection's
                // "icid".
                case "ml_string_k3c":
                    return getMlString(filterValue, ctx);
                // REF values made only of digits become numbers, matching the unquoted rendering
                // in setSingleQuoteByType.
                case "REF":
                    boolean aLong = D.isLong(value);
                    if (aLong) {
                        return D.l(value);
                    }
                    return value;
                default:
                    return filterValue;
            }
        } catch (Exception e) {
            throw new IllegalArgumentException(String.format(
                    ResManager.loadKDString("无法将值%1$s转换为%2$s类型", "QueryCloudData_15",
                            "isc-iscb-connector-other", new Object[0]), filterValue,
                    filterType), e);
        }
    }

    private static Object getMlString(Object filter_value, K3SkyWebApiContext ctx) {
        // The connection configuration's "icid" selects the entry to compare; a map or JSON object
        // text without that key yields null.
        Object icid = ctx.getConfig().get("icid");
        if (filter_value instanceof Map) {
            Map<String, Object> value = (Map<String, Object>) filter_value;
            return value.get(icid);
        } else if (D.s(filter_value).startsWith("{") && D
                .s(filter_value).endsWith("}")) {
            Map<String, Object> value = (Map<String, Object>) JSON.parseObject(D.s(filter_value),
                    Map.class);
            return value.get(icid);
        }
        return filter_value;
    }

    /**
     * Builds ('v1','v2',...) with quotes doubled inside each item; an empty list gives "()".
     */
    private static Object getFilterValueFromList(List<Object> value) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append('(');
        for (int i = 0; i < value.size(); i++) {
            // Items are converted with String.valueOf, so numbers are quoted too, for example [1,
            // "a'b"] gives ('1','a''b').
            stringBuilder.append(SINGLE_QUOTE).append(String.valueOf(value.get(i)).replace("'", "''")).append(SINGLE_QUOTE);
            if (i != value.size() - 1) {
                stringBuilder.append(',');
            }
        }
        // A StringBuilder is returned, which the callers only append or convert to text.
        return stringBuilder.append(')');
    }

    /**
     * 布尔类型解析
     *
     * @param b 布尔
     * @return 0或者1
     */
    private static Object getFilterBooleanValue(Object b) {
        // Null and blank input count as false, returning 0.
        if (null == b) {
            return 0;
        }
        String s = b.toString().trim();
        if (s.length() == 0) {
            return 0;
        }
        // Matching is case-insensitive after trimming, so " TRUE " gives 1 and "0" gives 0;
        // anything else, such as "yes", raises a business error.
        if ("false".equalsIgnoreCase(s) || "0".equalsIgnoreCase(s)) {
            return 0;
        } else if ("true".equalsIgnoreCase(s) || "1".equalsIgnoreCase(s)) {
            return 1;
        } else {
            throw new IscBizException(String.format(
                    ResManager.loadKDString("异常的布尔类型数据 '%s'.", "QueryCloudData_16",
                            "isc-iscb-connector-other", new Object[0]),
                    s));
        }
    }

    /**
     * 日期时间类型处理
     *
     * @param dateTime 日期时间
     * @return {ts'yyyy-MM-dd HH:mm:ss'}
     */
    private static String getDataTime(Object dateTime) {
        // A new SimpleDateFormat per call avoids sharing that non-thread-safe formatter; D.t
        // converts the input to a date first.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return "{ts" + SINGLE_QUOTE + df.format(D.t(dateTime)) + SINGLE_QUOTE + '}';
    }

    /**
     * 返回封装好的参数
     *
     * @param entity   表名
     * @param parseFilter filter
     * @param parseOrderBy orderBy
     * @param fieldKey fieldKey
     * @return param      参数集合
     */
    public static Map<String, Object> getParam(String entity,
            Object parseFilter, String parseOrderBy, String fieldKey) {
        Map<String, Object> param = new HashMap<>(4);
        param.put("FormId", entity);
        param.put("FieldKeys", fieldKey);
        // FilterString is omitted when there is no filter, which returns the rows without a
        // condition.
        if (null != parseFilter) {
            param.put("FilterString", parseFilter);
        }
        // parseOrderBy returns an empty string rather than null, so OrderString is always present
        // and is empty when no order is configured.
        if (null != parseOrderBy) {
            param.put("OrderString", parseOrderBy);
        }
        return param;
    }

    /**
     * 转换数据集成中配置的orderBy成星空query需要的格式
     *
     * @param orderBy orderBy
     * @return orderbystr orderByStr
     */
    private static String parseOrderBy(List<Map<String, String>> orderBy) {
        StringBuilder orderByStr = new StringBuilder();
        // Null or empty input yields an empty string.
        if (null != orderBy && orderBy.size() > 0) {
            for (int i = 0; i < orderBy.size(); i++) {
                Map<String, String> od = orderBy.get(i);
                String sort_field = od.get("sort_field");
                String sort_mode = od.get("sort_mode");
                // Entries are joined with commas and no trailing comma, so rows FNumber ASC and
                // FDate DESC give "FNumber ASC,FDate DESC"; missing field or mode values are
                // appended as "null".
                if (i + 1 < orderBy.size()) {
                    orderByStr.append(sort_field).append(' ').append(sort_mode).append(',');
                } else {
                    orderByStr.append(sort_field).append(' ').append(sort_mode);
                }
            }
        }
        return orderByStr.toString();
    }
}
