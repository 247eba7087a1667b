/*
 * Checks the settings of a data-copy scheme form before it is saved or run, and builds SQL hints
 * for the user. It reads the source and target schema ids and entry collections from the data
 * model and loads matching records of the metadata schema entity. Most checks show a tip or dialog
 * and return a boolean the calling plugin acts on; the entry candidate-key check throws
 * IscBizException instead. The index checks open a connection through the schema's data source
 * link, collect the existing index columns and offer a create-index statement for uncovered
 * fields. Entry candidate keys are checked by walking their dot-separated paths through nested
 * ENTRIES schemas.
 */
package kd.isc.iscb.formplugin.dc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.cache.data.MetaDataSchema;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.dc.e.DataCopyParam;
import kd.isc.iscb.platform.core.dc.e.SQLUtil;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.db.Index;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * Each check reads the model values at call time, so the results reflect the form as it is when
 * the check is called.
 */
public class DataCopyValidator {

    /**
     * The first three keys name the metadata schema's table column, property name and property
     * entry collection; the candidate and target-column keys name columns of the mapping entries;
     * the last two are the scheme's source and target schema id fields.
     */
    private static final String TABLE_NAME = "table_name";
    private static final String PROP_NAME = "prop_name";
    private static final String PROP_ENTRYENTITY = "prop_entryentity";
    private static final String CANDIDATE_KEY2 = "candidate_key";
    private static final String MAPPING_TAR_COLUMN2 = "mapping_tar_column";
    private static final String ISC_METADATA_SCHEMA = "isc_metadata_schema";
    private static final String SOURCE_SCHEMA_ID = "source_schema_id";
    private static final String TARGET_SCHEMA_ID = "target_schema_id";

    /**
     * Used to open dialogs through FormOpener and, in integrityValidate, to reach its own view.
     */
    private AbstractFormPlugin form;
    private IFormView view;

    private IDataModel model;

    /**
     * Stores the references as given; no argument is checked.
     */
    public DataCopyValidator(AbstractFormPlugin form, IDataModel model, IFormView view) {
        this.form = form;
        this.model = model;
        this.view = view;
    }

    /**
     * D.l turns the field value into a long, and zero means no scheme was chosen; returning false
     * here lets checkSource and checkTarget stop before any metadata is loaded.
     */
    private boolean integrityValidate() {
        if (D.l(getModel().getValue(SOURCE_SCHEMA_ID)) == 0 || D.l(getModel().getValue(TARGET_SCHEMA_ID)) == 0) {
            form.getView().showMessage(ResManager.loadKDString("方案未填写完整!", "DataCopyValidator_0", "isc-iscb-platform-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    IFormView getView() {
        return view;
    }

    IDataModel getModel() {
        return model;
    }

    AbstractFormPlugin getForm() {
        return form;
    }

    /**
     * 判定源或目标元数据是否找不到
     */
    public boolean hasEntry() {
        // Unlike integrityValidate these ids are read by a direct cast, so both schema fields are
        // expected to hold a value before this is called.
        long tar = (long) getModel().getValue(TARGET_SCHEMA_ID);
        long src = (long) getModel().getValue(SOURCE_SCHEMA_ID);
        DynamicObject tarMeta = BusinessDataServiceHelper.loadSingle(tar, ISC_METADATA_SCHEMA, "full_name,type,group,name");
        DynamicObject srcMeta = BusinessDataServiceHelper.loadSingle(src, ISC_METADATA_SCHEMA, "full_name,type,group,name");
        // Returns true when either side's metadata cannot be resolved, so true means failure; the
        // source is checked first and the target is skipped if the source already fails.
        if (isMetaNotFound(srcMeta)) return true;
        if (isMetaNotFound(tarMeta)) return true;
        return false;
    }

    /**
     * Only an ENTITY-type schema whose data source link has a dum_link numbered "self" is looked
     * up in the entity metadata cache; every other schema returns false. Any Throwable raised on
     * the way, including a missing data source or link record, is reported as not found in a tip
     * shown for 5000 ms.
     */
    public boolean isMetaNotFound(DynamicObject meta) {
        try {
            // 校验实体元数据是否存在
            DynamicObject group = meta.getDynamicObject("group");
            if (group != null && "ENTITY".equals(meta.getString("type"))) {
                DynamicObject source = BusinessDataServiceHelper.loadSingle(group.getPkValue(), "isc_data_source", "dblink");
                DynamicObject source_link = source.getDynamicObject("dblink");
                if (source_link != null) {
                    DynamicObject link = BusinessDataServiceHelper.loadSingle(source_link.getPkValue(), "isc_database_link", "dum_link");
                    DynamicObject dum_link = link.getDynamicObject("dum_link");
                    if (dum_link != null && "self".equals(dum_link.getString("number"))) {
                        // The returned type is discarded; the call matters only because a failed
                        // lookup throws into the catch below.
                        EntityMetadataCache.getDataEntityType(meta.getString("full_name"));
                    }
                }
            }
        } catch (Throwable e) {
            view.showTipNotification(String.format(ResManager.loadKDString("集成对象%s找不到实体元数据，可能是使用了分录(分录实体不支持作为源或目标集成)或填错了集成对象的全名", "DataCopyValidator_49", "isc-iscb-platform-formplugin", new Object[0]), meta.getString("name")), 5 * 1000);
            return true;
        }
        return false;
    }

    /**
     * If any target action is a delete, it must be the only action, and the mappings are then
     * checked for columns a delete does not need. For example, actions [insert, delete] fail with
     * a tip, while a single delete passes only if hasUnnecessaryMappings finds nothing. With no
     * delete action the check passes.
     */
    public boolean checkDeleteOp() {
        DynamicObjectCollection ops = getModel().getEntryEntity("target_actions");
        for (DynamicObject op : ops) {
            if ("delete".equalsIgnoreCase(op.getString("tar_action_type"))) {
                if (ops.size() > 1) {
                    getView().showTipNotification(ResManager.loadKDString("方案配置了删除操作之外的其他操作，请检查方案!", "DataCopyValidator_1", "isc-iscb-platform-formplugin", new Object[0]));
                    return false;
                }
                return !hasUnnecessaryMappings();
            }
        }
        return true;
    }

    /**
     * SERVICE-type targets and empty mappings always pass. Otherwise at least one mapping with a
     * non-empty target column and no dot must be flagged as a candidate key; dotted columns are
     * entry fields and are left to the entry candidate-key checks. For example, a flagged "number"
     * passes, while only a flagged "entry.seq" fails.
     */
    public boolean hasCandidateKeys() {
        long id = (long) getModel().getValue(TARGET_SCHEMA_ID);
        DynamicObject srcMeta = BusinessDataServiceHelper.loadSingle(id, ISC_METADATA_SCHEMA, "type");
        if ("SERVICE".equals(srcMeta.getString("type"))) return true;
        DynamicObjectCollection mappings = getModel().getEntryEntity("mapping_entries");
        if (CollectionUtils.isEmpty(mappings)) {
            return true;
        }
        return mappings.stream()
                .filter(f -> D.s(f.get(MAPPING_TAR_COLUMN2)) != null && !f.getString(MAPPING_TAR_COLUMN2).contains("."))
                .anyMatch(f -> D.x(f.get(CANDIDATE_KEY2)));
    }

    /**
     * Looks up the target schema's primary key once, then reports only the first mapping
     * isUnnecessary rejects and stops there.
     */
    private boolean hasUnnecessaryMappings() {
        DynamicObjectCollection mappings = getModel().getEntryEntity("mapping_entries");
        Object tarMeta = getModel().getValue("target_schema");
        String pk = getPrimaryKey((DynamicObject) tarMeta);
        for (DynamicObject item : mappings) {
            if (isUnnecessary(item, pk)) {
                String tar = item.getString("mapping_tar_column");
                getView().showTipNotification(String.format(ResManager.loadKDString("删除方案中，只配置主键和候选键, 目标字段%s不需要配置映射，建议移除!", "DataCopyValidator_26", "isc-iscb-platform-formplugin", new Object[0]), tar));
                return true;
            }
        }
        return false;
    }

    /**
     * A candidate-key mapping is always kept. For example, with primary key "id", a mapping from
     * "fid" to "id" is kept, while one from "fname" to "name" is flagged. A fixed value is flagged
     * unless DataCopyParam treats it as an identifier field.
     */
    private boolean isUnnecessary(DynamicObject item, String pk) {
        if (item.getBoolean(CANDIDATE_KEY2)) {
            return false;
        }

        String src = item.getString("mapping_src_column");
        String tar = item.getString(MAPPING_TAR_COLUMN2);

        if (!tar.equals(pk) && !StringUtil.isEmpty(tar) && !StringUtil.isEmpty(src)) {
            return true;
        }

        String fixedValue = item.getString("fixed_value");
        if (!StringUtil.isEmpty(fixedValue) && !DataCopyParam.isIdentifierField(fixedValue)) {
            return true;
        }
        return false;
    }

    /**
     * Loads the full schema from cache and returns the name of the first property flagged as
     * primary key. With a composite key only that first name is returned; it returns null when the
     * argument is null or no property is flagged.
     */
    public static String getPrimaryKey(DynamicObject object) {
        if (object == null) {
            return null;
        }
        DynamicObject meta = BusinessDataServiceHelper.loadSingleFromCache(object.getPkValue(), ISC_METADATA_SCHEMA);
        DynamicObjectCollection properties = meta.getDynamicObjectCollection(PROP_ENTRYENTITY);
        for (DynamicObject dynamicObject : properties) {
            if (dynamicObject.getBoolean("is_primary_key")) {
                return dynamicObject.getString(PROP_NAME);
            }
        }
        return null;
    }

    /**
     * Every relation row needs an alias and a master table, the alias must not equal a field of
     * that master table, and no two rows may share an alias; checking stops at the first problem.
     * The master table id is checked before isMetaField uses it to load the schema. Alias
     * comparison is case-sensitive because a plain HashSet is used.
     */
    public boolean checkRelationTable() {
        DynamicObjectCollection relationMapping = getModel().getEntryEntity("relation_mapping");
        Set<String> aliasSet = new HashSet<>();
        for (DynamicObject relation : relationMapping) {
            String alias = D.s(relation.getString("relation_alias"));
            if (alias == null) {
                getView().showTipNotification(ResManager.loadKDString("存在关系映射未设置别名", "DataCopyValidator_4", "isc-iscb-platform-formplugin", new Object[0]));
                return false;
            }

            if (D.l(relation.get("master_table_id")) == 0L) {
                getView().showTipNotification(ResManager.loadKDString("主数据表为空", "DataCopyValidator_5", "isc-iscb-platform-formplugin", new Object[0]));
                return false;
            }

            if (isMetaField(D.l(relation.get("master_table_id")), alias)) {
                getView().showTipNotification(String.format(ResManager.loadKDString("别名%1$s不能与主数据表%2$s的字段重复", "DataCopyValidator_27", "isc-iscb-platform-formplugin", new Object[0])
                        , alias, relation.getString("master_table.name")));
                return false;
            }

            if (aliasSet.contains(alias)) {
                getView().showTipNotification(String.format(ResManager.loadKDString("关系映射存在相同别名%s", "DataCopyValidator_28", "isc-iscb-platform-formplugin", new Object[0]), alias));
                return false;
            }
            aliasSet.add(alias);
        }
        return true;
    }

    /**
     * Compares property names by exact, case-sensitive equality.
     */
    private boolean isMetaField(long metaId, String field) {
        DynamicObject masterTable = BusinessDataServiceHelper.loadSingleFromCache(metaId, ISC_METADATA_SCHEMA);
        DynamicObjectCollection properties = masterTable.getDynamicObjectCollection(PROP_ENTRYENTITY);
        return properties.stream().anyMatch(p -> p.getString(PROP_NAME).equals(field));
    }

    /**
     * 检查源对象的过滤条件字段是否已建立索引
     */
    public boolean checkSource() {
        if (!integrityValidate()) {
            return false;
        }
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("filter_entries");
        Set<String> filters = new HashSet<>();
        // Only filters with one of these operators and a non-empty column are collected; columns
        // used with any other operator are never checked for an index.
        Set<String> set = new HashSet<>(Arrays.asList(new String[]{"=", "STARTS_WITH", "in", ">", ">=", "<", "<="}));
        for (DynamicObject entry : entryEntity) {
            if (set.contains(entry.getString("filter_compare")) && D.s(entry.getString("filter_column")) != null) {
                filters.add(entry.getString("filter_column"));
            }
        }

        return checkIndex(SOURCE_SCHEMA_ID, "source", filters);
    }

    /**
     * 检查目标端候选键字段是否已建立索引
     */
    public boolean checkTarget() {
        if (!integrityValidate()) {
            return false;
        }
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("mapping_entries");
        // Target columns of all mappings flagged as candidate keys; the set below is merged into
        // them before the index check.
        Set<String> candidateKeys = entryEntity.stream()
                .filter(c -> c.getBoolean(CANDIDATE_KEY2))
                .map(c -> c.getString(MAPPING_TAR_COLUMN2))
                .collect(Collectors.toSet());
        Set<String> md5Columns = entryEntity
                .stream()
                .filter(c -> {
                    String fixedValue = c.getString("fixed_value");
                    return StringUtil.isEmpty(fixedValue) && DataCopyParam.isIdentifierField(fixedValue);
                })
                .map(x -> x.getString(MAPPING_TAR_COLUMN2))
                .collect(Collectors.toSet());
        candidateKeys.addAll(md5Columns);
        return checkIndex(TARGET_SCHEMA_ID, "target", candidateKeys);
    }

    /**
     * 对目标及源头对象判定索引，缺少索引时给出建索引语句
     */
    private boolean checkIndex(String schemaId, String tag, Set<String> fields) {
        // Loads the schema selected by the given model field; schemaId names that field and tag
        // picks the wording of the hint.
        Object id = getModel().getValue(schemaId);
        DynamicObject meta = BusinessDataServiceHelper.loadSingle(id, ISC_METADATA_SCHEMA, "type, group, table_name");
        try {

            //非数据表不需要创建索引
            String type = meta.getString("type");
            // Any schema type other than TABLE passes without opening a database connection.
            if (!type.equals(MetaType.TABLE.name())) {
                return true;
            }
            //去除已有的索引字段
            Set<String> noIndexKeys = excludeIndexColumns(fields, meta);

            // The hint dialog is opened before the result is returned; an empty field set leaves
            // nothing unindexed, so it returns true and opens no dialog. Any exception is wrapped
            // in IscBizException.
            createIndex(meta, tag, noIndexKeys, fields);
            return noIndexKeys.isEmpty();
        } catch (Exception e) {
            throw new IscBizException(e);
        }
    }

    private Set excludeIndexColumns(Set<String> fields, DynamicObject meta) {
        // The connection is taken from the dblink of the data source that owns the schema, and the
        // push of the resource license is always undone in the finally block.
        DynamicObject dataSource = BusinessDataServiceHelper.loadSingle(meta.getLong("group_id"), "isc_data_source", "dblink");
        ConnectionManager.pushResLicense(true);
        try (ConnectionWrapper cn = ConnectionManager.getConnection(D.l(dataSource.get("dblink_id")))) {
            Set<String> noIndexKeys = new HashSet<>(fields);
            String table_name = meta.getString(TABLE_NAME);
            // The table name is tried in lower case first and in upper case only when the first
            // attempt returns no index.
            Map<String, Index> indices = ConnectionManager.GetIndexInfo(cn, StringUtil.toLowerCase(table_name));
            if (indices.isEmpty()) {
                indices = ConnectionManager.GetIndexInfo(cn, StringUtil.toUpperCase(table_name));
            }

            Set<String> indexColumns = new HashSet<>();

            for (Index value : indices.values()) {
                // Every column of every index counts as indexed, whatever its position within the
                // index.
                List<String> collect = value.getColumns().stream().map(Pair::getA).collect(Collectors.toList());
                indexColumns.addAll(collect);
            }

            //不同数据库，大小写不一样
            for (String s : indexColumns) {
                noIndexKeys.remove(s.toLowerCase());
                noIndexKeys.remove(s.toUpperCase());
            }
            return noIndexKeys;
        } finally {
            ConnectionManager.popResLicense();
        }
    }

    /**
     * Shows the dialog only when some fields lack an index. The generated statement covers all
     * checked fields, not just the missing ones.
     */
    private void createIndex(DynamicObject meta, String tag, Set<String> noIndexKeys, Set<String> fields) {
        if (!CollectionUtils.isEmpty(noIndexKeys)) {
            Map<String, Object> params = new HashMap<>();
            params.put("content", prepareIndex(meta, tag, noIndexKeys, fields));
            FormOpener.showForm(form, "isc_text_content_dialog", String.format(ResManager.loadKDString("优化提示：为表%s添加索引", "DataCopyValidator_29", "isc-iscb-platform-formplugin", new Object[0]),
                    meta.getString(TABLE_NAME)),
                    params, null);
        }
    }

    /**
     * Builds the statement from the description, the index name, the table name without its '@'
     * suffix and a quoted column list. For example, table "t_bd_material@x" with fields number and
     * name gives IDX_BD_MATERIAL_<hash> on t_bd_material("number","name"). The column order
     * follows the iteration order of the field set.
     */
    private String prepareIndex(DynamicObject meta, String tag, Set<String> noIndexKeys, Set<String> fields) {

        String tableName = meta.getString(TABLE_NAME);
        StringBuilder fs = new StringBuilder();
        // The unquoted comma-joined list is used only as the input to the hash in the index name.
        for (Object field : fields) {
            if (fs.length() > 0)
                fs.append(',');
            fs.append(field);
        }

        //有引号
        StringBuilder compositeColumns = new StringBuilder();
        for (Object field : fields) {
            if (compositeColumns.length() > 0) {
                compositeColumns.append(',');
            }
            compositeColumns.append('"').append(field).append('"');
        }
        StringBuilder sb = getDescByTag(tag, noIndexKeys);
        sb.append(generateIndexName(tableName, fs).append(" on ")).append(getTableName(tableName))
                .append('(').append(compositeColumns).append(')').append(";\n")
                .append('\n').append(ResManager.loadKDString("注意：", "DataCopyValidator_30", "isc-iscb-platform-formplugin", new Object[0])).append('\n')
                .append(ResManager.loadKDString("1.请根据需要生成单字段索引还是组合索引；", "DataCopyValidator_31", "isc-iscb-platform-formplugin", new Object[0])).append('\n')
                .append(ResManager.loadKDString("2.不同数据库为规避关键字，可能需要在字段加上“或”字符进行包裹，请根据需要进行调整。", "DataCopyValidator_32", "isc-iscb-platform-formplugin", new Object[0]));

        return sb.toString();
    }

    /**
     * 根据标识获取索引描述
     *
     * @param tag          源或目标标识
     */
    private StringBuilder getDescByTag(String tag, Set<String> noIndexKeys) {
        StringBuilder sb = new StringBuilder();
        if ("source".equals(tag)) {
            sb.append(ResManager.loadKDString("检测到集成方案源对象为数据表类型，其过滤条件字段：", "DataCopyValidator_13", "isc-iscb-platform-formplugin", new Object[0]))
                    .append(StringUtil.join(noIndexKeys))
                    .append(ResManager.loadKDString("在源系统数据库中没有建立索引，在大数据量数据同步或节点资源受限情况下会严重影响同步性能，可根据实际情况，按需参考以下sql语句为过滤条件字段建立索引以提升取数性能。", "DataCopyValidator_33", "isc-iscb-platform-formplugin", new Object[0]))
                    .append('\n')
                    .append("create index ");
        } else if ("target".equals(tag)) {
            sb.append(ResManager.loadKDString("检测到集成方案目标对象为数据表类型，其目标候选键字段：", "DataCopyValidator_16", "isc-iscb-platform-formplugin", new Object[0]))
                    .append(StringUtil.join(noIndexKeys))
                    .append(ResManager.loadKDString("在目标系统数据库中没有建立索引，在大数据量数据同步或节点资源受限情况下会严重影响同步性能，可根据实际情况，按需参考以下sql语句对组合候选键字段建立唯一索引以提升写数性能和保证数据唯一性。", "DataCopyValidator_34", "isc-iscb-platform-formplugin", new Object[0]))
                    .append('\n')
                    .append("create unique index ");
        } else {
            throw new IllegalArgumentException(String.format(ResManager.loadKDString("不支持的判断标识：%s", "DataCopyValidator_35", "isc-iscb-platform-formplugin", new Object[0]), tag));
        }
        return sb;
    }

    /**
     * Strips the '@' suffix, upper-cases the name, removes the first "T_" wherever it occurs and
     * keeps at most 13 characters. The suffix is a mur24 hash of the upper-cased field list, so
     * the same table and fields always give the same name. For example, "t_bd_material" becomes
     * "BD_MATERIAL", 11 characters, giving IDX_BD_MATERIAL_ followed by the hash.
     */
    private StringBuilder generateIndexName(String table, StringBuilder indices) {
        StringBuilder sb = new StringBuilder();
        sb.append("IDX_");
        table = getTableName(table).toUpperCase().replaceFirst("T_", "");
        if (table.length() > 13) {
            sb.append(table, 0, 13);
        } else {
            sb.append(table);
        }
        sb.append('_');
        String s = indices.toString().toUpperCase();
        return sb.append(Hash.mur24(s));
    }

    /**
     * 生成创建表语句给用户
     */
    void createTableSql(long id) {
        DynamicObject meta = BusinessDataServiceHelper.loadSingle(id, ISC_METADATA_SCHEMA);
        String type = meta.getString("type");
        if ("ENUM".equals(type) || "ENTITY".equals(type)) {
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("content", prepareTableSql(meta));
        FormOpener.showForm(form, "isc_text_content_dialog",
                String.format(ResManager.loadKDString("创建表%s", "DataCopyValidator_36", "isc-iscb-platform-formplugin", new Object[0]), meta.getString(TABLE_NAME)),
                params, null);
    }

    /**
     * Only an '@' after the first character cuts the name; one at position 0 is kept.
     */
    private String getTableName(String table) {
        //去掉表名中@及其之后的部分
        int p = table.indexOf('@');
        if (p > 0) {
            table = table.substring(0, p);
        }
        return table;
    }

    /**
     * Writes each property as a quoted name and its type, adding "not null" and a default when it
     * is required, and ends every line with ",\n". With primary keys, the key clause is added with
     * a trailing comma that the final deleteCharAt removes.
     */
    private String prepareTableSql(DynamicObject meta) {
        DynamicObjectCollection fields = meta.getDynamicObjectCollection(PROP_ENTRYENTITY);
        StringBuilder builder = new StringBuilder();
        builder.append("create table ").append(getTableName(meta.getString(TABLE_NAME))).append("(\n");
        List<String> primaryKeys = new ArrayList<>();
        for (DynamicObject field : fields) {
            String name = field.getString(PROP_NAME);
            String dataType = field.getString("data_type");
            boolean required = field.getBoolean("required");
            builder.append('"').append(name).append('"').append(' ').append(dataType);
            if (required) {
                builder.append(" not null ");
                builder.append(getDefaultValue(dataType, required));
            }
            builder.append(",\n");
            //判定主键,
            if (field.getBoolean("is_primary_key")) {
                primaryKeys.add(name);
            }
        }

        // Trace with fields a (int, required, primary key) and b: after the loop the text ends
        // with "\"b\" varchar,\n". The primary key clause appends "primary key(a),", the comma is
        // then removed, and "\n);" closes the statement.
        if (!primaryKeys.isEmpty()) {
            builder.append("primary key(").append(String.join(",", primaryKeys)).append(')').append(',');
        } else if (!fields.isEmpty()) {
            // 去掉最后一个字段后的换行，下面再去掉逗号
            builder.deleteCharAt(builder.length() - 1);
        }

        builder.deleteCharAt(builder.length() - 1);
        builder.append("\n);");
        return builder.toString();
    }


    /**
     * Returns an empty builder unless the type is non-null and the column is required. Matching is
     * by lower-case substring in order, so "bigint" gets default 0, "varchar(50)" gets a space
     * string, and any unmatched type gets no default.
     */
    private StringBuilder getDefaultValue(String type, boolean required) {
        StringBuilder sb = new StringBuilder();
        if (type != null && required) {
            type = type.toLowerCase();
        } else {
            return sb;
        }
        if (type.contains("varchar")) {
            sb.append(" default  ").append("' '");
        } else if (type.contains("int") || type.contains("long") || type.contains("decimal")) {
            sb.append(" default ").append(0);
        } else if (type.contains("datetime")) {
            sb.append("  default ").append("1970-01-01 00:00:00");
        }
        return sb;
    }

    /**
     * 核查分录候选键是否存在异常，存在异常时抛出异常
     *
     * @param id                  获取schema 用来 判定是否是单据类型
     * @param entryCandidateKeys 分录候选键
     */
    public void checkCandidateKey(long id, Set<String> entryCandidateKeys) {
        DynamicObject targetSchema = MetaDataSchema.get(id);
        if ("ENTITY".equals(targetSchema.get("type"))) {
            // 将entryCandidateKeys的key按照.处理成多级key
            Map<String, Object> multiLevelCandiKey = initEntryCandidateKeyMap(entryCandidateKeys);
            // 遍历多级candiKey的数据模型,判定分录字段是否是元数据的
            Set<String> errorFields = new HashSet<>();
            innerCheckMultiLevelKey(targetSchema, "", multiLevelCandiKey, errorFields);
            if (errorFields.size() > 0) {
                throw new IscBizException(buildTipMsg(entryCandidateKeys, errorFields));
            }
        }
    }

    /**
     * Collects dotted values of the column from rows whose flag column is true. The TreeSet
     * removes duplicates and keeps the keys sorted, which fixes their order in later messages.
     */
    public Set<String> getEntryCandidateKeysByLogo(String entity, String column, String logo) {
        DynamicObjectCollection mapping_entries = model.getDataEntity(true).getDynamicObjectCollection(entity);
        Set<String> entryCandidateKeys = new TreeSet<>();
        for (DynamicObject object : mapping_entries) {
            String tar_column = D.s(object.get(column));
            if (tar_column != null && tar_column.contains(".") && D.x(object.get(logo))) {
                entryCandidateKeys.add(tar_column);
            }
        }
        return entryCandidateKeys;
    }


    /**
     * Same as getEntryCandidateKeysByLogo, but takes every dotted value regardless of any flag.
     */
    public Set<String> getEntryCandidateKeys(String entity, String column) {
        DynamicObjectCollection mapping_entries = model.getDataEntity(true).getDynamicObjectCollection(entity);
        Set<String> entryCandidateKeys = new TreeSet<>();
        for (DynamicObject object : mapping_entries) {
            String tar_column = D.s(object.get(column));
            if (tar_column != null && tar_column.contains(".")) {
                entryCandidateKeys.add(tar_column);
            }
        }
        return entryCandidateKeys;
    }

    /**
     * Only map-valued nodes, the segments followed by deeper levels, are checked; leaf values are
     * not checked here. For "entry.sub.seq", "entry" must be an ENTRIES property of the target,
     * and "sub" an ENTRIES property of entry's schema. A non-entry segment is recorded by its full
     * dotted path and its subtree is not walked.
     */
    private void innerCheckMultiLevelKey(DynamicObject schema, String prefix, Map<String, Object> multiLevelCandiKey, Set<String> errorFields) {
        Map<String, String> entriesSchema = initEntriesSchema(schema);
        for (Map.Entry<String, Object> entry : multiLevelCandiKey.entrySet()) {
            String fieldName = entry.getKey();
            Object value = entry.getValue();
            if (value instanceof Map) {
                String entrySchemaNumber = entriesSchema.get(fieldName);
                String fullName = prefix + fieldName;
                if (entrySchemaNumber != null) {
                    innerCheckMultiLevelKey(queryEntrySchema(schema, entrySchemaNumber, fullName), fullName + ".", (Map<String, Object>) value, errorFields);
                } else {
                    // 非分录字段，记为错误
                    errorFields.add(fullName);
                }
            }
        }
    }

    /**
     * Finds the child schema with the given number in the same data source group as the parent,
     * then loads it fully so the recursion can read its properties. If none exists, it throws with
     * a message naming the field path and schema number.
     */
    private DynamicObject queryEntrySchema(DynamicObject schema, String schemaNumber, String fullName) {
        long dsId = schema.getLong("group_id");
        QFilter qFilter = new QFilter("group", "=", dsId).and("number", "=", schemaNumber);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(ISC_METADATA_SCHEMA, "id", new QFilter[]{qFilter});
        if (dynamicObject == null) {
            throw new IscBizException(String.format(ResManager.loadKDString("目标分录字段【%1$s】对应的编码为【%2$s】的集成对象不存在，请重新同步元数据",
                    "DataCopyValidator_37", "isc-iscb-platform-formplugin", new Object[0]), fullName, schemaNumber));
        }
        return BusinessDataServiceHelper.loadSingle(dynamicObject.get("id"), ISC_METADATA_SCHEMA);
    }

    /**
     * Maps each ENTRIES property name to the number of the schema that describes its rows; other
     * data types are ignored.
     */
    private Map<String, String> initEntriesSchema(DynamicObject schema) {
        DynamicObjectCollection prop_entryentity = schema.getDynamicObjectCollection(PROP_ENTRYENTITY);
        Map<String, String> entriesSchema = new HashMap<>();
        for (DynamicObject object : prop_entryentity) {
            if ("ENTRIES".equals(object.get("data_type"))) {
                entriesSchema.put(D.s(object.get(PROP_NAME)), D.s(object.get("data_schema")));
            }
        }
        return entriesSchema;
    }

    /**
     * Splits each key on literal dots; merging the segments into the nested map is left to
     * SQLUtil.addEntryProperty.
     */
    private Map<String, Object> initEntryCandidateKeyMap(Set<String> entryCandidateKeys) {
        Map<String, Object> multiLevelCandiKey = new HashMap<>();
        for (String entryCandidateKey : entryCandidateKeys) {
            SQLUtil.addEntryProperty(multiLevelCandiKey, entryCandidateKey.split("\\."));
        }
        return multiLevelCandiKey;
    }

    /**
     * A key is listed once for each error field it starts with. The match is a plain string
     * prefix, so error field "entry" also matches "entry2.x". The message ends with a line stating
     * the dot rule.
     */
    private String buildTipMsg(Set<String> entryCandidateKeys, Set<String> errorFields) {
        StringBuilder sb = new StringBuilder(ResManager.loadKDString("以下候选键可能导致方案失败：", "DataCopyValidator_24", "isc-iscb-platform-formplugin", new Object[0]));
        for (String entryCandidateKey : entryCandidateKeys) {
            for (String errorField : errorFields) {
                if (entryCandidateKey.startsWith(errorField)) {
                    sb.append("\r\n");
                    sb.append(entryCandidateKey);
                }
            }
        }
        sb.append("\r\n").append(ResManager.loadKDString("所有层级除了分录字段，其他字段后缀均不能有“.”",
                "DataCopyValidator_38", "isc-iscb-platform-formplugin", new Object[0]));
        return sb.toString();
    }

    /**
     * Looks only at flagged dotted candidate keys ending in "seq". For an ENTITY target with the
     * record_oid_mappings option on, it shows an error listing them; otherwise it returns
     * silently.
     */
    public void checkCandidateKeyEntrySeq(BeforeDoOperationEventArgs args) {
        Set<String> keys = getEntryCandidateKeysByLogo("mapping_entries", "mapping_tar_column", "candidate_key");
        if (keys.size() <= 0) {
            return;
        }

        // Drops every key that does not end with "seq"; a suffix match, so "entry.fseq" is also
        // kept.
        Iterator<String> it = keys.iterator();
        while (it.hasNext()) {
            if (!it.next().endsWith("seq")) {
                it.remove();
            }
        }

        if (keys.isEmpty()) return;

        DynamicObject targetSchema = MetaDataSchema.get(D.l(getModel().getValue(TARGET_SCHEMA_ID)));

        if ("ENTITY".equals(targetSchema.get("type"))) {
            if (D.x(model.getValue("record_oid_mappings"))) {
                StringBuilder sb = new StringBuilder();
                for (String k : keys) {
                    sb.append(k).append('\n');
                }

                String title = ResManager.loadKDString("在开启‘记录源单/目标单ID关联关系’时使用分录行号作为候选键可能导致数据异常，请按提示修改：", "DataCopyValidator_39", "isc-iscb-platform-formplugin", new Object[0]);

                String detail = ResManager.loadKDString("请修改以下分录的候选键或是关闭‘记录源单/目标单ID关联关系’。\n%s", "DataCopyValidator_40", "isc-iscb-platform-formplugin", new Object[0]);
                detail = String.format(detail, sb);
                FormOpener.showErrorMessage(getView(), title, detail);
            }
        }
    }

}
