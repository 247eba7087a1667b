/*
 * Builds and edits the field-mapping grid ("mapping_entries") of an integration form from two
 * integration metadata schemas, and creates value conversion rules for a selected row.
 * createMapping loads the source schema's properties into lookup maps, then walks the target
 * schema to add one row per target main, entry or attachment property, pairing a source column
 * when names and types line up. Other public methods set a single row from a picker result, append
 * picked target columns, or resolve a selected row's two columns to schemas and reuse or save an
 * "isc_value_conver_rule" record. All state lives in the view's model and the database; the class
 * keeps no fields that change.
 */
package kd.isc.iscb.formplugin.util;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.isc.iscb.platform.core.constant.MappingType;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.syndata.MapDataUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Hash;

/**
 * Holds only static helpers and constant field keys, so every call works on the view and the
 * records passed in.
 */
public class AutoMappingUtil implements Const {

    /**
     * Field and entity keys used when reading metadata schema records and writing mapping rows and
     * conversion rules.
     */
    private static final String RULE_TYPE = "rule_type";
    private static final String SOURCE_DATA_SOURCE = "source_data_source";
    private static final String TARGET_DATA_SOURCE = "target_data_source";
    private static final String ISC_VALUE_CONVER_RULE2 = "isc_value_conver_rule";
    private static final String TARGET_DATA_SCHEMA = "target_data_schema";
    private static final String SOURCE_DATA_SCHEMA = "source_data_schema";
    private static final String FULL_NUMBER2 = "full_number";
    private static final String PROP_LABEL = "prop_label";
    private static final String GROUP_ID = "group_id";
    private static final String NUMBER2 = "number";
    private static final String GROUP = "group";
    private static final String TYPE_ENTRIES = "ENTRIES";
    private static final String TYPE_ENUM = "ENUM";
    private static final String TYPE_REF = "REF";
    private static final String PROP_NAME = "prop_name";
    private static final String DATA_SCHEMA2 = "data_schema";
    private static final String DATA_TYPE2 = "data_type";
    private static final String PROP_ENTRYENTITY2 = "prop_entryentity";
    private static final String ISC_METADATA_SCHEMA2 = "isc_metadata_schema";
    private static final String MAPPING_ENTRIES2 = "mapping_entries";

    private static final String MAPPING_ENTRIES = "mapping_entries";
    private static final String MAPPING_TAR_COLUMN = "mapping_tar_column";
    private static final String TAR_DESC = "tar_desc";
        private static final String SRC_DESC = "src_desc";
    private static final String MAPPING_SRC_COLUMN = "mapping_src_column";
    private static final String CANDIDATE_KEY = "candidate_key";
    /**
     * Pseudo source column key that stands for a source attachment list; it is stored in the
     * source maps in place of the attachment property's own name and is matched against target
     * attachment rows.
     */
    public static final String FILE_LIST = "$file_list.tarAttachId";

    /**
     * Each id is used only when greater than zero: without a source id the source maps stay empty
     * and no target row gets a source column; without a target id the grid is left untouched.
     * supportFile decides whether attachment properties on either side produce mapping entries or
     * are skipped.
     */
    public static void createMapping(long source_schema_id,
            long target_schema_id,
            IFormView view, boolean supportFile) {

        DynamicObjectType entityType = EntityMetadataCache.getDataEntityType(ISC_METADATA_SCHEMA2);

        // source columns
        Map<String, String> src_columns = new HashMap<>();
        // Entry (sub-table) source columns, keyed by both the entry's data schema number and its
        // property name, each mapping inner property name to its description.
        Map<String, Map<String, String>> src_entry_columns = new HashMap<>();
        //我们需要记录主字段和分录字段的值类型
        Map<String, String> src_dt = new HashMap<>();
        // Inner property data types for each source entry, under the same two keys as
        // src_entry_columns.
        Map<String, Map<String, String>> src_entry_dt = new HashMap<>();
        if (source_schema_id > 0) {
            DynamicObject source_schema = BusinessDataServiceHelper.loadSingle(source_schema_id, entityType);
            DynamicObjectCollection src_props = source_schema.getDynamicObjectCollection(PROP_ENTRYENTITY2);
            initSrcColumns(src_columns, src_entry_columns, source_schema, src_props, src_dt, src_entry_dt, supportFile);
        }

        // target columns
        if (target_schema_id > 0) {
            DynamicObject target_schema = BusinessDataServiceHelper.loadSingle(target_schema_id, entityType);
            DynamicObjectCollection mapping_entries = view.getModel().getDataEntity().getDynamicObjectCollection(MAPPING_ENTRIES);
            // Existing rows are dropped, so each call rebuilds the grid from scratch and any
            // manual pairings are lost.
            mapping_entries.clear();
            List<DynamicObject> entryList = new ArrayList<>();
            // Main properties are added first and entry properties are collected into entryList,
            // so every main row comes before every entry row in the grid.
            initMainProp(src_columns, target_schema, mapping_entries, entryList, src_dt, supportFile);
            initEntryProp(src_entry_columns, target_schema, mapping_entries, entryList, src_entry_dt);

            // The rebuilt collection is written back to the model and the grid is refreshed so the
            // new rows show.
            view.getModel().getDataEntity(true).set(MAPPING_ENTRIES, mapping_entries);
            view.updateView(MAPPING_ENTRIES);
        }
    }

    /**
     * Fills the four source maps in one pass over the source schema's properties; nothing is
     * written to the form here.
     */
    private static void initSrcColumns(Map<String, String> src_columns,
                                       Map<String, Map<String, String>> src_entry_columns,
                                       DynamicObject source_schema,
                                       DynamicObjectCollection src_props,
                                       Map<String, String> src_dt,
                                       Map<String, Map<String, String>> src_entry_dt, boolean supportFile) {
        // fill main source columns
        for (DynamicObject src_prop : src_props) {
            String data_type = src_prop.getString(DATA_TYPE2);
            String data_schema = src_prop.getString(DATA_SCHEMA2);
            String prop_name = src_prop.getString(PROP_NAME);
            // Attachment properties never become ordinary columns; with supportFile they collapse
            // to the single FILE_LIST pseudo column, whatever the property's name.
            if (isAttachmentField(data_schema)) {
                if (supportFile){
                    src_columns.put(FILE_LIST, ResManager.loadKDString("目标附件id - string", "AutoMappingUtil_0", "isc-iscb-platform-formplugin"));
                    src_dt.put(FILE_LIST, "string");
                } else {
                    //跳过不存在的属性
                }
            } else if (TYPE_ENTRIES.equals(data_type)||"SubHeadEntity".equals(data_type)) {
                // Entry and sub-head properties point to another schema in the same group (data
                // source); getSchema throws if that schema is missing or not unique, which aborts
                // the whole mapping.
                DynamicObject entrySchema = getSchema(src_prop, source_schema.getLong(GROUP_ID));
                HashMap<String, String> entryPropMap = new HashMap<>();
                HashMap<String, String> entry_dt_map = new HashMap<>();
                DynamicObjectCollection entryProps = entrySchema.getDynamicObjectCollection(PROP_ENTRYENTITY2);
                for (DynamicObject entryProp : entryProps) {
                    entryPropMap.put(entryProp.getString(PROP_NAME),
                            getDescription(entryProp, src_prop.getString(PROP_LABEL)));
                    entry_dt_map.put(entryProp.getString(PROP_NAME), entryProp.getString(DATA_TYPE2));
                }
                // The source entry's own path prefix is kept in the column map under a reserved
                // key; initEntryProp reads it to build the full source path, e.g. entry "lines"
                // gives "lines." and inner "qty" becomes "lines.qty".
                entryPropMap.put("main_entry_prefix", src_prop.getString(PROP_NAME) + ".");

                src_entry_columns.put(src_prop.getString(DATA_SCHEMA2), entryPropMap);
                // Registered under the property name as well, so a target entry can match either
                // by its referenced schema number or by having the same property name.
                src_entry_columns.put(prop_name, entryPropMap);
                src_entry_dt.put(src_prop.getString(DATA_SCHEMA2), entry_dt_map);
                src_entry_dt.put(prop_name, entry_dt_map);
            } else {
                // Plain properties are keyed by property name, which initMainProp compares with
                // the target property name.
                src_columns.put(prop_name, getDescription(src_prop));
                src_dt.put(prop_name, data_type);
            }
        }
    }

    /**
     * True for either of the two attachment schema numbers used on both sides of the mapping.
     */
    private static boolean isAttachmentField(String data_schema) {
        return "bd_attachment".equals(data_schema) || "bos_attachment".equals(data_schema);
    }

    /**
     * Adds one grid row per plain target property, with candidate key off, and defers entry and
     * sub-head properties to entryList for initEntryProp.
     */
    private static void initMainProp(Map<String, String> src_columns,
                                     DynamicObject target_schema,
                                     DynamicObjectCollection mapping_entries,
                                     List<DynamicObject> entryList,
                                     Map<String, String> src_dt,
                                     boolean supportFile) {
        DynamicObjectCollection tar_props = target_schema.getDynamicObjectCollection(PROP_ENTRYENTITY2);
        for (DynamicObject prop : tar_props) {
            String data_type = prop.getString(DATA_TYPE2);
            String data_schema = prop.getString(DATA_SCHEMA2);
            if (isAttachmentField(data_schema)) {
                if (supportFile){
                    setAttachmentProp(src_columns, mapping_entries, prop, src_dt, target_schema);
                }else {
                    //跳过不存在的属性
                }
            } else if (!TYPE_ENTRIES.equals(data_type)&&!"SubHeadEntity".equals(data_type)) {
                String prop_name = prop.getString(PROP_NAME);
                //排除掉单据本身的主键字段
                if(isPkFiled(prop, target_schema)){
                    continue;
                }
                DynamicObject item = mapping_entries.addNew();
                item.set(MAPPING_TAR_COLUMN, prop_name);
                String tar_desc = getDescription(prop);
                item.set(TAR_DESC, tar_desc);
                item.set(CANDIDATE_KEY, Boolean.FALSE);

                String srcDesc = src_columns.get(prop_name);
                // A source column is filled in only when a source property has the exact same name
                // and the exact same data type string; for example target "amount" of type
                // "BigDecimal" pairs only with a source "amount" whose type is also "BigDecimal",
                // otherwise the row keeps an empty source.
                if (src_columns.size() > 0 && srcDesc != null) {
                    String dt = src_dt.get(prop_name);
                    //这里需要进行类型的判断了
                    if (dt != null && dt.equals(data_type)) {
                        item.set(MAPPING_SRC_COLUMN, prop_name);
                        item.set(SRC_DESC, srcDesc);
                    }
                }
            } else {
                entryList.add(prop);
            }
        }
    }
    /**
     * True when the property is flagged as primary key and the given schema's type is "ENTITY";
     * initEntryProp passes the top-level target schema here, not the entry schema.
     */
    private static boolean isPkFiled(DynamicObject prop, DynamicObject target_schema) {
      return  D.x(prop.get("is_primary_key")) && ("ENTITY".equals(target_schema.get("type")));
    }

    /**
     * Adds one row for a target attachment property, whose target column is the property name plus
     * ".id", e.g. "files" becomes "files.id".
     */
    private static void setAttachmentProp(Map<String, String> src_columns,
                                          DynamicObjectCollection mapping_entries,
                                          DynamicObject prop,
                                          Map<String, String> src_dt,
                                          DynamicObject target_schema) {
        // The attachment property's referenced schema must resolve within the target group before
        // the row is added.
        DynamicObject schema = getSchema(prop, target_schema.getLong(GROUP_ID));
        if (schema == null) {
            throw new IscBizException(String.format(ResManager.loadKDString("目标系统没有编码为%s的集成对象，请手工新增或全量同步集成对象。", "AutoMappingUtil_23", "isc-iscb-platform-formplugin"), prop.getString(DATA_SCHEMA2)));
        }

        //目标属性有附件字段
        DynamicObject item = mapping_entries.addNew();
        String prop_name = prop.getString(PROP_NAME);
        item.set(MAPPING_TAR_COLUMN, prop_name + ".id");
        item.set(TAR_DESC, ResManager.loadKDString("附件id - string", "AutoMappingUtil_3", "isc-iscb-platform-formplugin"));
        String src_desc = src_columns.get(FILE_LIST);
        // FILE_LIST is present in the source map only when the source schema has an attachment
        // property and supportFile was true.
        if (src_desc != null) {
            String dt = src_dt.get(FILE_LIST);
            // Pairs the row only when the stored source description contains the recorded data
            // type text, which is the case for the pair written by initSrcColumns.
            if (src_desc.contains(dt)) {
                item.set(MAPPING_SRC_COLUMN, FILE_LIST);
                item.set(SRC_DESC, src_desc);
            }
        }
    }

    /**
     * Resolves the schema a property references by its data schema number within the given group.
     * Exactly one match is reloaded by primary key and returned; zero or several matches throw
     * IscBizException with a message naming the owning schema, the property and the number, so
     * callers never get null.
     */
    public static DynamicObject getSchema(DynamicObject entryProp, long groupId) {
        String number = entryProp.getString(DATA_SCHEMA2);
        String name = entryProp.getString(PROP_NAME);
        QFilter filter = new QFilter(NUMBER2, "=", number)
                .and(new QFilter(GROUP, "=", groupId));
        DynamicObject[] schemas = BusinessDataServiceHelper.load(ISC_METADATA_SCHEMA2, "", new QFilter[]{filter}, null);

        if (schemas.length == 1) {
            return BusinessDataServiceHelper.loadSingle(schemas[0].getPkValue(), ISC_METADATA_SCHEMA2);
        }

        StringBuilder errorMsg = constructErrorMsg(entryProp, number, name);

        if (schemas.length == 0) {
            errorMsg.append(ResManager.loadKDString("未找到！", "AutoMappingUtil_4", "isc-iscb-platform-formplugin"));
        } else {
            errorMsg.append(ResManager.loadKDString("不唯一，找到了", "AutoMappingUtil_5", "isc-iscb-platform-formplugin")).append(schemas.length).append(ResManager.loadKDString("个！", "AutoMappingUtil_6", "isc-iscb-platform-formplugin"));
        }

        throw new IscBizException(errorMsg.toString());
    }

    /**
     * The property row's parent is the schema record that owns it; its number and name open the
     * error text, and getSchema adds the not-found or not-unique ending.
     */
    private static StringBuilder constructErrorMsg(DynamicObject entryProp, String number, String name) {
        DynamicObject parent = (DynamicObject) entryProp.getParent();
        String parentNumber = parent.getString("number");
        String parentName = parent.getString("name");

        StringBuilder errorMsg = new StringBuilder();
        errorMsg.append(String.format(
                ResManager.loadKDString("集成对象（编码：%1$s，名称：%2$s）的分录属性（%3$s）引用的编码是（%4$s）的元数据", "AutoMappingUtil_7", "isc-iscb-platform-formplugin"),
                parentNumber, parentName, name, number));
        return errorMsg;
    }

    /**
     * Builds "label - type" with an optional "prefix." in front and one suffix, where primary key
     * takes precedence over required; e.g. prefix "Lines", label "Qty", type "Integer", required
     * gives "Lines.Qty - Integer" plus the localized required suffix.
     */
    public static String getDescription(DynamicObject prop, String prefix) {
        StringBuilder sb = new StringBuilder();
        if (prefix != null) {
            sb.append(prefix).append('.');
        }
        sb.append(prop.getString(PROP_LABEL)).append(" - ").append(prop.getString(DATA_TYPE2));
        if (prop.getBoolean("is_primary_key")) {
            sb.append(ResManager.loadKDString(" - 主键", "AutoMappingUtil_12", "isc-iscb-platform-formplugin"));
        } else if (prop.getBoolean("required")) {
            sb.append(ResManager.loadKDString(" - 必填", "AutoMappingUtil_13", "isc-iscb-platform-formplugin"));
        }
        return sb.toString();
    }

    private static String getDescription(DynamicObject prop) {
        return getDescription(prop, null);
    }

    /**
     * Adds rows for each deferred target entry property: target columns are "entryName.innerName",
     * target descriptions are prefixed with the entry's label, and primary keys and nested ENTRIES
     * properties are skipped.
     */
    private static void initEntryProp(Map<String, Map<String, String>> src_entry_columns,
                                      DynamicObject target_schema,
                                      DynamicObjectCollection mapping_entries,
                                      List<DynamicObject> entryList,
                                      Map<String, Map<String, String>> src_entry_dt) {
        // fill mapping_entries
        for (DynamicObject prop : entryList) {
            String prefix = prop.getString(PROP_NAME) + '.';
            String data_schema = prop.getString(DATA_SCHEMA2);
            DynamicObject entrySchema = getSchema(prop, target_schema.getLong(GROUP_ID));
            DynamicObjectCollection entryProps = entrySchema.getDynamicObjectCollection(PROP_ENTRYENTITY2);

            // The source entry is found by the referenced schema number first and by the same
            // property name second; if neither exists, rows are still added but with no source
            // column.
            Map<String, String> refSrcEntryColumn = src_entry_columns.get(data_schema);
            if (refSrcEntryColumn == null) {
                refSrcEntryColumn = src_entry_columns.get(prop.getString(PROP_NAME));
            }
            for (DynamicObject entryProp : entryProps) {
                String data_type = entryProp.getString(DATA_TYPE2);
                if (TYPE_ENTRIES.equals(data_type)) {
                    continue;
                }

                String entryPropName = entryProp.getString(PROP_NAME);
                if(isPkFiled(entryProp, target_schema)){
                    continue;
                }

                DynamicObject item = mapping_entries.addNew();
                String entryPropNameAndPrefix = prefix + entryPropName;
                item.set(MAPPING_TAR_COLUMN, entryPropNameAndPrefix);
                String tar_desc = getDescription(entryProp, prop.getString(PROP_LABEL));
                item.set(TAR_DESC, tar_desc);
                item.set(CANDIDATE_KEY, Boolean.FALSE);

                // Unlike main properties, entry columns pair on inner property name alone, with no
                // data type check. The source path is the source entry's stored prefix plus the
                // name, e.g. target "items.qty" paired from source entry "lines" becomes
                // "lines.qty".
                if (refSrcEntryColumn != null && refSrcEntryColumn.containsKey(entryPropName)) {
                    item.set(MAPPING_SRC_COLUMN, refSrcEntryColumn.get("main_entry_prefix") + entryPropName);
                    item.set(SRC_DESC, refSrcEntryColumn.get(entryPropName));
                }

            }
        }
    }

    /**
     * Same format as getDescription(DynamicObject, String) but read from a picker result map,
     * using its "full_name" instead of a label.
     */
    private static String getDescription(Map<?, ?> map) {
        StringBuilder sb = new StringBuilder();

        sb.append(map.get("full_name")).append(" - ").append(map.get("data_type"));
        if (D.x(map.get("is_primary_key"))) {
            sb.append(ResManager.loadKDString(" - 主键", "AutoMappingUtil_12", "isc-iscb-platform-formplugin"));
        } else if (D.x(map.get("required"))) {
            sb.append(ResManager.loadKDString(" - 必填", "AutoMappingUtil_13", "isc-iscb-platform-formplugin"));
        }
        return sb.toString();
    }

    /**
     * Fills one side of the row at the given index from a picker result: "$type" "src" sets the
     * source column and description, "tar" the target ones, and any other value changes nothing
     * but the grid refresh. "$type" must be present in data.
     */
    public static void setMappingColumnValues(Map<?, ?> data, int index, IFormView view) {
        DynamicObject row = view.getModel().getEntryRowEntity(MAPPING_ENTRIES, index);
        if (data.get("$type").toString().equals("src")) {
            row.set(MAPPING_SRC_COLUMN, data.get(FULL_NUMBER2));
            row.set(SRC_DESC, getDescription(data));
        } else if (data.get("$type").toString().equals("tar")) {
            row.set(MAPPING_TAR_COLUMN, data.get(FULL_NUMBER2));
            row.set(TAR_DESC, getDescription(data));
        }
        view.updateView(MAPPING_ENTRIES);
    }

    /**
     * Appends a row for each picked target column that is not already in the grid, leaving source
     * columns empty.
     */
    public static void setReturnListValues(List<Map<String, Object>> data, IFormView view) {
        DynamicObjectCollection fieldEntries = view.getModel().getDataEntity(true).getDynamicObjectCollection("mapping_entries");
        for (Map<String, Object> item : data) {
            //如果存在，就过滤掉
            if (hasField(fieldEntries, item)) {
                continue;
            }
            DynamicObject entry = fieldEntries.addNew();
            entry.set("mapping_tar_column", item.get(FULL_NUMBER2));
            entry.set("tar_desc", getDescription(item));
        }

        view.updateView("mapping_entries");
    }

    /**
     * Compares the picked "full_number" with each existing row's target column.
     */
    private static boolean hasField(DynamicObjectCollection entries, Map<String, Object> item) {
        return entries.stream().anyMatch(x -> x.getString("mapping_tar_column").equals(item.get(FULL_NUMBER2)));
    }

    /**
     * Creates or reuses a conversion rule for the one selected grid row and stores it on that row.
     * It returns null after a message when the selection or columns are invalid, when the two
     * schema ids are equal, or silently when either id is not above zero or the columns resolve to
     * no rule.
     */
    public static DynamicObject doCreateConvertRule(long srcId, long tarId, IFormView view) {

        EntryGrid mapping_entries = view.getControl(MAPPING_ENTRIES);
        int[] selectRows = mapping_entries.getSelectRows();
        if (selectRows.length != 1) {
            view.showMessage(ResManager.loadKDString("请选择 1 条记录!", "AutoMappingUtil_14", "isc-iscb-platform-formplugin"));
            return null;
        }

        DynamicObject rule = null;
        DynamicObject entryRowEntity = view.getModel().getEntryRowEntity(MAPPING_ENTRIES, selectRows[0]);
        String tar_desc = entryRowEntity.getString("tar_desc");
        String src_desc = entryRowEntity.getString("src_desc");
        // Continues only if at least one description contains "ENUM" or "REF"; when both are empty
        // or both lack those markers, the tip is shown and nothing is created.
        if (isRefOrEnum(tar_desc) && isRefOrEnum(src_desc)) {
            view.showTipNotification(ResManager.loadKDString("源对象字段或目标对象字段为ref或enum类型且字段不为空才能直接创建值转换规则！", "AutoMappingUtil_15", "isc-iscb-platform-formplugin"), 10000);
            return null;
        }
        if (srcId > 0 && tarId > 0) {
            if (srcId == tarId) {
                view.showTipNotification(ResManager.loadKDString("源对象和目标对象是同一个，不需要创建转换规则", "AutoMappingUtil_16", "isc-iscb-platform-formplugin"));
                return null;
            }

            String mapping_tar_column = entryRowEntity.getString("mapping_tar_column");
            String mapping_src_column = entryRowEntity.getString("mapping_src_column");
            if (StringUtils.isNotEmpty(mapping_src_column) && StringUtils.isNotEmpty(mapping_tar_column)) {
                // Each side's column is resolved to the schema of the value it holds; a null means
                // the column name matched no property in that schema.
                DynamicObject src_column_schema = getColumnDataSchema(srcId, mapping_src_column);
                DynamicObject tar_column_schema = getColumnDataSchema(tarId, mapping_tar_column);
                if (src_column_schema == null || tar_column_schema == null) {
                    return null;
                }

                long src_data_schema_id = src_column_schema.getLong("id");
                long tar_data_schema_id = tar_column_schema.getLong("id");
                // Two object-valued columns get a schema-to-schema mapping rule; when only one
                // side is an object the other side is a basic type and a type-based rule is used;
                // when both are basic no rule is made.
                if (src_data_schema_id > 0 && tar_data_schema_id > 0) {
                    rule = createBaseSchemaAndMappingRule(src_data_schema_id, tar_data_schema_id);
                } else if (src_data_schema_id > 0 || tar_data_schema_id > 0) {
                    rule = createOtherMappingRule(src_column_schema, tar_column_schema);
                }

                if (rule != null) {
                    //单据body上保存映射关系
                    entryRowEntity.set("value_conver_rule", rule);
                    //循环赋值生效
                    DynamicObjectCollection mappingEntries = view.getModel().getDataEntity().getDynamicObjectCollection("mapping_entries");
                    // The changed row is set back into the collection and the collection into the
                    // model so the row's new rule reference takes effect in the model.
                    mappingEntries.set(selectRows[0], entryRowEntity);
                    view.getModel().getDataEntity(true).set("mapping_entries", mappingEntries);
                }
            } else {
                if (StringUtils.isEmpty(mapping_src_column)) {
                    view.showTipNotification(ResManager.loadKDString("源对象字段为空", "AutoMappingUtil_17", "isc-iscb-platform-formplugin"));
                    return null;
                }
                if (StringUtils.isEmpty(mapping_tar_column)) {
                    view.showTipNotification(ResManager.loadKDString("目标对象字段为空", "AutoMappingUtil_18", "isc-iscb-platform-formplugin"));
                    return null;
                }
            }

        }

        return rule;
    }

    /**
     * Returns true when the description is empty or mentions neither "ENUM" nor "REF", i.e. when
     * the column cannot hold a conversion rule.
     */
    private static boolean isRefOrEnum(String desc) {
        return StringUtils.isEmpty(desc) ? true : !(desc.contains(TYPE_ENUM) || desc.contains(TYPE_REF));
    }

    /**
     * Finds the value schema behind a column of the schema with schemaId, returning a record
     * holding only "id" for REF and ENUM properties, recursing for entry columns, and returning a
     * transient record for basic types.
     */
    private static DynamicObject getColumnDataSchema(long schemaId, String columnName) {
        DynamicObject source_schema = BusinessDataServiceHelper.loadSingle(schemaId, ISC_METADATA_SCHEMA2);
        DynamicObjectCollection prop_entryentity = source_schema.getDynamicObjectCollection(PROP_ENTRYENTITY2);

        DynamicObject dynamicObject = null;
        String[] split = null;
        // Only two-part names are split: "lines.qty" looks up "lines" here and "qty" in the entry
        // schema; a name with more dots is kept whole and searched as one property name.
        if (columnName.contains(".")) {
            split = columnName.split("\\.");
            if (split.length == 2) {
                columnName = split[0];
            }
        }

        for (DynamicObject prop : prop_entryentity) {
            if (columnName.equals(prop.getString(PROP_NAME))) {
                String data_schema = prop.getString(DATA_SCHEMA2);
                long data_source_id = source_schema.getLong(GROUP_ID);
                String data_type = prop.getString(DATA_TYPE2);
                QFilter qFilter = new QFilter(GROUP, "=", data_source_id);
                // Object-valued properties are looked up by their schema number inside the same
                // data source group as the containing schema; a missing schema throws rather than
                // returning null.
                if (TYPE_REF.equals(data_type) || TYPE_ENUM.equals(data_type) || TYPE_ENTRIES.equals(data_type)) {
                    qFilter.and(NUMBER2, "=", data_schema);
                    dynamicObject = BusinessDataServiceHelper.loadSingle(ISC_METADATA_SCHEMA2, "id", new QFilter[]{qFilter});
                    if (dynamicObject == null) {
                        throw new IscBizException(String.format(ResManager.loadKDString("字段[%1$s]根据数据模型%2$s找不到对应的集成对象", "AutoMappingUtil_24", "isc-iscb-platform-formplugin"), columnName, data_schema));
                    }

                    if (TYPE_ENTRIES.equals(data_type)) {
                        if (null != split && split.length == 2) {
                            // For an entry, the recursion resolves the inner column against the
                            // entry schema, so the result is the inner property's schema, not the
                            // entry's.
                            return getColumnDataSchema(dynamicObject.getLong("id"), split[1]);
                        }
                        throw new IscBizException(String.format(ResManager.loadKDString("字段[%s]名称异常", "AutoMappingUtil_25", "isc-iscb-platform-formplugin"), columnName));
                    }

                } else {
                    // Basic-type columns get an unsaved schema record carrying only the type and
                    // the group; no id is set on it, so the caller's id checks see this side as
                    // the non-object side.
                    DynamicObject basicSchema = BusinessDataServiceHelper.newDynamicObject("isc_metadata_schema");
                    basicSchema.set("type", data_type);
                    basicSchema.set("group", data_source_id);
                    basicSchema.set(GROUP_ID, data_source_id);
                    return basicSchema;
                }
                return dynamicObject;
            }
        }
        return null;
    }

    /**
     * Makes sure both schemas have their base schemas via MapDataUtil, then returns the rule
     * already linking these two schemas or saves a new one.
     */
    private static DynamicObject createBaseSchemaAndMappingRule(long src_data_schema_id, long tar_data_schema_id) {
        //检查多对象的基础对象是否存在
        MapDataUtil.createBaseSchemaIfNotExists(src_data_schema_id);
        MapDataUtil.createBaseSchemaIfNotExists(tar_data_schema_id);

        //检查映射规则是否存在，不存在就创建一个
        QFilter qFilter = new QFilter(SOURCE_DATA_SCHEMA, "=", src_data_schema_id);
        qFilter.and(TARGET_DATA_SCHEMA, "=", tar_data_schema_id);
        DynamicObject obj = BusinessDataServiceHelper.loadSingle("isc_value_conver_rule", "id", new QFilter[]{qFilter});
        if (obj == null) {
            return createMappingRule(src_data_schema_id, tar_data_schema_id);
        } else {
            return obj;
        }
    }

    /**
     * Handles a pair where one column is an object schema and the other a basic type; it looks for
     * a rule from the same schema to the same data source whose number ends or starts with the
     * basic type, and creates one if none exists. Both ids set or both zero return null.
     */
    private static DynamicObject createOtherMappingRule(DynamicObject src_column_schema, DynamicObject tar_column_schema) {
        long src_schema_id = src_column_schema.getLong("id");
        long tar_schema_id = tar_column_schema.getLong("id");
        // 单个字段多对象的场景
        if (src_schema_id > 0 && tar_schema_id == 0) {
            // The record from getColumnDataSchema carries only "id", so it is reloaded in full to
            // get the name used when a new rule is built.
            src_column_schema = BusinessDataServiceHelper.loadSingle(src_schema_id, ISC_METADATA_SCHEMA2);

            QFilter qFilter = new QFilter(SOURCE_DATA_SCHEMA, "=", src_schema_id);
            qFilter.and(TARGET_DATA_SOURCE, "=", tar_column_schema.getLong(GROUP_ID));
            // Matches the number format innerCreateRule writes for this direction, e.g. target
            // type "string" gives the pattern "%TOstring".
            qFilter.and(NUMBER2, "like", "%TO" + tar_column_schema.getString("type"));
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(ISC_VALUE_CONVER_RULE2, "id", new QFilter[]{qFilter});
            if (obj == null) {
                return innerCreateRule(src_column_schema, tar_column_schema, src_schema_id, tar_schema_id);
            }
            return obj;
        } else if (src_schema_id == 0 && tar_schema_id > 0) {
            tar_column_schema = BusinessDataServiceHelper.loadSingle(tar_schema_id, ISC_METADATA_SCHEMA2);

            QFilter qFilter = new QFilter(TARGET_DATA_SCHEMA, "=", tar_schema_id);
            qFilter.and(SOURCE_DATA_SOURCE, "=", src_column_schema.getLong(GROUP_ID));
            // Mirror of the above for a basic source type, e.g. "string" gives "stringTO%".
            qFilter.and(NUMBER2, "like", src_column_schema.getString("type") + "TO%");
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(ISC_VALUE_CONVER_RULE2, "id", new QFilter[]{qFilter});
            if (obj == null) {
                return innerCreateRule(src_column_schema, tar_column_schema, src_schema_id, tar_schema_id);
            }
            return obj;
        }

        return null;

    }

    /**
     * Builds and saves a type-based rule; exactly one id is above zero on the paths from
     * createOtherMappingRule. The object side contributes its name to the hashed part of the
     * number and the basic side its type text, e.g. source object "Customer" to type "string"
     * gives name "Customer-string" and number mur32 of that name plus "TOstring".
     */
    private static DynamicObject innerCreateRule(DynamicObject src_column_schema, DynamicObject tar_column_schema, long src_schema_id, long tar_schema_id) {
        DynamicObject newObject = BusinessDataServiceHelper.newDynamicObject(ISC_VALUE_CONVER_RULE2);
        String name = null;
        String number = null;
        if (src_schema_id > 0) {
            newObject.set("source_data_schema", src_schema_id);
            name = src_column_schema.getString("name") + '-' + tar_column_schema.getString("type");
            number = Hash.mur32(name) + "TO" + tar_column_schema.getString("type");
        }
        if (tar_schema_id > 0) {
            newObject.set("target_data_schema", tar_schema_id);
            name = src_column_schema.getString("type") + '-' + tar_column_schema.getString("name");
            number = src_column_schema.getString("type") + "TO" + Hash.mur32(name);
        }
        // Truncation comes after the number is built, so the number uses the hash of the full name
        // while the stored name is cut to 50 characters.
        if (null != name && name.length() > 50) {
            name = name.substring(0, 50);
        }
        newObject.set(NUMBER2, number);
        newObject.set(SOURCE_DATA_SOURCE, src_column_schema.get(GROUP_ID));
        newObject.set(TARGET_DATA_SOURCE, tar_column_schema.get(GROUP_ID));
        // "tlb" is chosen when either side's type is ENUM; every other pair gets "sql".
        if (TYPE_ENUM.equals(src_column_schema.getString("type")) || TYPE_ENUM.equals(tar_column_schema.getString("type"))) {
            newObject.set(RULE_TYPE, "tlb");
        } else {
            newObject.set(RULE_TYPE, "sql");
        }
        newObject.set("name", name);
        newObject.set("mapping_type", MappingType.UNKNOWN.getType());
        newObject.set("enable", "1");
        newObject.set("status", "C");
        newObject.set("createtime", new Timestamp(System.currentTimeMillis()));
        newObject.set("modifytime", new Timestamp(System.currentTimeMillis()));
        // Saved at once, so the rule exists in the database before the caller attaches it to the
        // grid row.
        SaveServiceHelper.save(new DynamicObject[]{newObject});
        return newObject;
    }

    /**
     * Builds and saves a schema-to-schema rule of type "mapping", naming it
     * "srcName-tarName(srcGroup-tarGroup)".
     */
    private static DynamicObject createMappingRule(long src_data_schema_id, long tar_data_schema_id) {
        DynamicObject newObject = BusinessDataServiceHelper.newDynamicObject(ISC_VALUE_CONVER_RULE2);
        DynamicObject src_data_schema = BusinessDataServiceHelper.loadSingle(src_data_schema_id, ISC_METADATA_SCHEMA2);
        DynamicObject tar_data_schema = BusinessDataServiceHelper.loadSingle(tar_data_schema_id, ISC_METADATA_SCHEMA2);
        newObject.set("source_data_schema", src_data_schema_id);
        newObject.set(TARGET_DATA_SCHEMA, tar_data_schema_id);
        newObject.set(SOURCE_DATA_SOURCE, src_data_schema.get(GROUP_ID));
        newObject.set(TARGET_DATA_SOURCE, tar_data_schema.get(GROUP_ID));
        newObject.set(RULE_TYPE, "mapping");
        String name = src_data_schema.getString("name") + "-" + tar_data_schema.getString("name");
        name += "(" + src_data_schema.getDynamicObject(GROUP).getString("name") + "-" + tar_data_schema.getDynamicObject(GROUP).getString("name") + ")";
        // Here the name is cut to 50 characters before hashing, so the number is the hash of the
        // stored name.
        if (name.length() > 50) {
            name = name.substring(0, 50);
        }
        newObject.set(NUMBER2, Hash.mur32(name));
        newObject.set("name", name);
        MappingType mappingType = generateMappingType(src_data_schema, tar_data_schema);
        newObject.set("mapping_type", mappingType.getType());
        newObject.set("enable", "1");
        newObject.set("status", "C");
        newObject.set("createtime", new Timestamp(System.currentTimeMillis()));
        newObject.set("modifytime", new Timestamp(System.currentTimeMillis()));
        SaveServiceHelper.save(new DynamicObject[]{newObject});
        return newObject;
    }

    /**
     * Looks up the mapping type from the two schema type strings joined by an underscore, e.g.
     * types "A" and "B" give the key "A_B".
     */
    private static MappingType generateMappingType(DynamicObject source_data_schema, DynamicObject target_data_schema) {
        String sourceType = source_data_schema.getString("type");
        String targetType = target_data_schema.getString("type");
        return MappingType.getType(sourceType + "_" + targetType);
    }
}
