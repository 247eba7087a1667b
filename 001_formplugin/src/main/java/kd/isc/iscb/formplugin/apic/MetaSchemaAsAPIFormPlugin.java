/*
 * Backs the edit form for an API built on an integration metadata schema, whose input, output and
 * custom-filter entry grids describe the API's parameters. Picking a metadata record reloads the
 * operation combo and group, clears both parameter grids and, for EXECUTE or user-defined event
 * sources, refills them from the schema. Double-clicking a field cell opens a property picker, and
 * closedCallBack merges the chosen properties into the clicked grid; pasted text imports go
 * through the same callback. On Save, beforeDoOperation validates and trims the grids by operation
 * kind and may rewrite outputs. The model's entry collections and the page-cache key errorFields
 * are the state these steps share.
 */
package kd.isc.iscb.formplugin.apic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.util.Assert;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.connector.apic.doc.ExportDocForMetaSchemaAPI;
import kd.isc.iscb.platform.core.connector.apic.doc.JsonSampleUtil;
import kd.isc.iscb.platform.core.connector.apic.doc.apixml.ExportMetaApiToXml;
import kd.isc.iscb.platform.core.connector.apic.doc.meta.MetaApiDocBuilder;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.platform.core.util.ExportAndImportFormUtil;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 元数据接口
 */
public class MetaSchemaAsAPIFormPlugin extends AbstractApiFormPlugin implements CellClickListener {

    /**
     * Keys of form fields, entry grids, entry columns and metadata-schema properties; several
     * pairs hold the same string, e.g. INPUTS and INPUTS2 are both "inputs", so either name
     * reaches the same model field.
     */
    private static final String DATA_SCHEMA = "data_schema";
    private static final String INPUT_IS_JUDGE_KEY = "input_is_judge_key";
    private static final String INPUT_IS_REQUIRED = "input_is_required";
    private static final String INPUT_IS_PK = "input_is_pk";
    private static final String FULL_NAME = "full_name";
    private static final String CACHE_ERROR_FIELDS = "errorFields";
    private static final String FILL_INPUT_FIELDS = "fill_input_fields";
    private static final String TYPE_STRING = "string";
    private static final String TYPE2 = "type";
    private static final String PROP_LABEL = "prop_label";
    private static final String PROP_NAME = "prop_name";
    private static final String ENTRIES_PROP_ENTRYENTITY = "prop_entryentity";
    private static final String PARAM_TYPE_FIELD_SUFFIX = "_field";
    private static final String ISC_APIC_BY_META_SCHEMA = "isc_apic_by_meta_schema";
    private static final String FILTER_VALUE = "filter_value";
    private static final String TAB_CUS_FILTER = "tabcusfilter";
    private static final String METADATA2 = "metadata";
    private static final String ENTRIES2 = "ENTRIES";
    private static final String REQUIRED = "required";
    private static final String IS_PRIMARY_KEY2 = "is_primary_key";
    private static final String DATA_TYPE2 = "data_type";
    private static final String OUTPUT_DESCRIPTION2 = "output_description";
    private static final String INPUT_DESCRIPTION2 = "input_description";
    private static final String OUTPUT_FIELD2 = "output_field";
    private static final String INPUT_FIELD2 = "input_field";
    private static final String OUTPUT_DATA_TYPE2 = "output_data_type";
    private static final String INPUT_DATA_TYPE2 = "input_data_type";
    private static final String OUTPUTS2 = "outputs";
    private static final String INPUTS2 = "inputs";
    /**
     * Description text of the extra output row that resetOutputsByNotQueryAction appends;
     * removeSaveDataType finds that row by matching this exact text, so both must use the same
     * value.
     */
    private static final String OP_RESULT_TYPE = "操作结果类型";
    private static final String BATCH_ADD = "batch_add";
    private static final String INPUTS = "inputs";
    private static final String OUTPUTS = "outputs";
    private static final String INPUT = "input";
    private static final String OUTPUT = "output";
    private static final String IS_PRIMARY_KEY = "is_primary_key";
    private static final String OUTPUT_DATA_TYPE = "output_data_type";
    private static final String INPUT_DATA_TYPE = "input_data_type";
    private static final String METADATA_ID = "metadata_id";
    /**
     * Parameter and return-map key that tells the property picker and its callback whether the
     * rows belong to the input or the output grid.
     */
    private static final String TYPE = "$type";
    private static final String OPERATOR = "operation";
    private static final String OUTPUT_DESCRIPTION = "output_description";
    private static final String INPUT_DESCRIPTION = "input_description";
    private static final String INPUT_FIELD = "input_field";
    private static final String OUTPUT_FIELD = "output_field";
    private static final String ISC_METADATA_SCHEMA = "isc_metadata_schema";
    private static final String DATA_TYPE = "data_type";
    private static final String FULL_NUMBER = "full_number";
    private static final String ENTRIES = "ENTRIES";
    private static final String DISABLE_API = "disableApi";
    private static final String METADATA = "metadata";
    private static final String FILTER_ENTRIES = "filter_entries";
    private static final String FILTER_FIELD = "filter_column";
    /**
     * Display time in milliseconds for the tip notifications raised by validation.
     */
    private static final int SHOW_TIP_MS = 5000;

    /**
     * Subscribes this plugin to cell events of the input, output and filter grids, where the
     * double-click handler does the work. The filter-value combo is rebuilt each time the
     * custom-filter tab is selected, so its choices follow whatever the input grid holds at that
     * moment.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid inputs = getView().getControl(INPUTS);
        EntryGrid outputs = getView().getControl(OUTPUTS);
        inputs.addCellClickListener(this);
        outputs.addCellClickListener(this);

        EntryGrid filterEntries = getView().getControl(FILTER_ENTRIES);
        filterEntries.addCellClickListener(this);

        Tab tab = getView().getControl("tabap");
        tab.addTabSelectListener(new TabSelectListener() {
            @Override
            public void tabSelected(TabSelectEvent event) {
                if (TAB_CUS_FILTER.equals(event.getTabKey())) {
                    setFilterValueCombo();
                }
            }
        });
    }

    /**
     * 删除分录字段前后的空白
     */
    private void trimEntryFiled(String entryName, String filed) {
        // Passes each row's value through D.s and writes the result back only when it differs from
        // the stored value, recording that a change happened.
        DynamicObjectCollection collection = getModel().getDataEntity(true).getDynamicObjectCollection(entryName);
        boolean hasBlank = false;
        for (DynamicObject object : collection) {
            String field = object.getString(filed);
            String trimField = D.s(field);
            if (!Objects.equals(field, trimField)) {
                object.set(filed, trimField);
                hasBlank = true;
            }
        }
        // The grid is refreshed once and only when some row changed.
        if (hasBlank) {
            getView().updateView(entryName);
        }
    }


    /**
     * Acts only on Save. Both grids first pass the structural checks of checkEntity, then field
     * names and filter values are trimmed, then the rules depend on the operation: QUERY and
     * SQL_EXECUTE_R, EXECUTE, and every other operation. Each failed rule shows a tip, cancels the
     * save and returns at once.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof Save) {
            // The input grid is checked first; thanks to the short-circuit the output grid is not
            // checked once the inputs fail, so at most one message shows.
            if (!checkEntity(INPUT) || !checkEntity(OUTPUT)) {
                args.setCancel(true);
                return;
            }
            // 删除自定义筛选条件前后的空白
            trimEntryFiled(FILTER_ENTRIES, FILTER_VALUE);
            trimEntryFiled(FILTER_ENTRIES, FILTER_FIELD);

            // 删除输入字段前后的空白
            trimEntryFiled(INPUTS, INPUT_FIELD);
            // 删除输出字段前后的空白
            trimEntryFiled(OUTPUTS, OUTPUT_FIELD);


            // Trimming runs before these rules, so the filter-value membership test below compares
            // trimmed names on both sides.
            Object value = getModel().getValue(OPERATOR);
            if (OPERATION.QUERY.name().equals(value) || OPERATION.SQL_EXECUTE_R.name().equals(value)) {
                DynamicObjectCollection outputs = getModel().getDataEntity(true).getDynamicObjectCollection(OUTPUTS);
                // A query-style operation must declare at least one output.
                if (outputs == null || outputs.isEmpty()) {
                    getView().showTipNotification(String.format(ResManager.loadKDString("%s操作输出参数不能为空",
                            "MetaSchemaAsAPIFormPlugin_0", "isc-iscb-platform-formplugin"), OPERATION.getDesc(D.s(value))), SHOW_TIP_MS);
                    args.setCancel(true);
                    return;
                }

                // hasJudgeInput rejects entries-typed inputs and dotted sub-field names, since
                // query-style operations accept only flat inputs.
                if (hasJudgeInput()) {
                    getView().showTipNotification(String.format(ResManager.loadKDString("%s操作输入不支持分录数据类型字段",
                            "MetaSchemaAsAPIFormPlugin_1", "isc-iscb-platform-formplugin"), OPERATION.getDesc(D.s(value))), SHOW_TIP_MS);
                    args.setCancel(true);
                    return;
                }
                if (hasJudgeOutput(outputs)) {
                    getView().showTipNotification(String.format(ResManager.loadKDString("%s操作输出不支持分录数据类型字段",
                            "MetaSchemaAsAPIFormPlugin_2", "isc-iscb-platform-formplugin"), OPERATION.getDesc(D.s(value))), SHOW_TIP_MS);
                    args.setCancel(true);
                    return;
                }

                // Every filter row needs both a column and a value, and the value must equal one
                // input field name; e.g. value "billno" passes only if some input row has
                // input_field "billno".
                DynamicObjectCollection filters = getModel().getDataEntity(true).getDynamicObjectCollection(FILTER_ENTRIES);
                if (!CollectionUtils.isEmpty(filters)) {
                    DynamicObjectCollection inputs = getModel().getDataEntity(true).getDynamicObjectCollection(INPUTS);
                    Set<String> set = new HashSet<>(inputs.size());
                    for (DynamicObject input : inputs) {
                        set.add(input.getString(INPUT_FIELD));
                    }
                    for (DynamicObject filter : filters) {
                        String filterColumn = filter.getString(FILTER_FIELD);
                        String filterValue = filter.getString(FILTER_VALUE);
                        if (StringUtil.isEmpty(filterColumn) || StringUtil.isEmpty(filterValue)) {
                            getView().showTipNotification(ResManager.loadKDString("自定义条件的条件字段和比较变量不能为空",
                                    "MetaSchemaAsAPIFormPlugin_3", "isc-iscb-platform-formplugin"), SHOW_TIP_MS);
                            args.setCancel(true);
                            return;
                        }
                        if (!set.contains(filterValue)) {
                            getView().showTipNotification(String.format(ResManager.loadKDString("自定义条件的条件字段“%s”比较变量不存在",
                                    "MetaSchemaAsAPIFormPlugin_4", "isc-iscb-platform-formplugin"), filterColumn), SHOW_TIP_MS);
                            args.setCancel(true);
                            return;
                        }
                    }
                }


                // Drops the result-type output row that an earlier non-query operation may have
                // added, since query-style outputs do not carry it.
                removeSaveDataType();
            } else if (OPERATION.EXECUTE.name().equals(value)) {
                // For EXECUTE the outputs are replaced with the schema's declared result entries,
                // except for query-type metadata, where the method returns and keeps the user's
                // outputs and shows no message.
                long metadataId = getModel().getDataEntity().getLong(METADATA_ID);
                DynamicObject meta = BusinessDataServiceHelper.loadSingle(metadataId,
                        ISC_METADATA_SCHEMA);
                String typeName = meta.getString(TYPE2);
                if (MetaType.QUERY.name().equalsIgnoreCase(typeName)) {
                    return;
                }
                resetOutputsByExecuteAction(meta);
                getView().showMessage(
                        String.format(ResManager.loadKDString("%s操作会自动带出所有输出参数",
                                "MetaSchemaAsAPIFormPlugin_5", "isc-iscb-platform-formplugin"), value));
            } else {
                // checkInputs cancels the save itself on failure; on success the outputs are
                // rebuilt to the primary key plus the result-type row.
                if (!checkInputs(args)) return;
                resetOutputsByNotQueryAction(value);
            }
        }
    }

    /**
     * Validates one grid; type "input" or "output" gives the column "input_field" or
     * "output_field". Empty names fail. A dotted name fails unless some row sits at its parent's
     * depth. Duplicate names only raise a tip and still return true, so the save goes on.
     */
    private boolean checkEntity(String type) {
        String title = INPUT.equals(type) ? ResManager.loadKDString("输入", "MetaSchemaAsAPIFormPlugin_6", "isc-iscb-platform-formplugin")
                : ResManager.loadKDString("输出", "MetaSchemaAsAPIFormPlugin_7", "isc-iscb-platform-formplugin");
        String field = type + PARAM_TYPE_FIELD_SUFFIX;
        DynamicObjectCollection entries = getFieldEntries(type);

        // This runs before the loop, so the loop body works only with non-empty names.
        if (entries.stream().anyMatch(it -> StringUtil.isEmpty(it.getString(field)))) {
            getView().showTipNotification(String.format(ResManager.loadKDString("%s参数存在字段名为空", "MetaSchemaAsAPIFormPlugin_8", "isc-iscb-platform-formplugin"), title), SHOW_TIP_MS);
            return false;
        }

        Set<String> set = new HashSet<>(entries.size());
        Set<String> existSet = new HashSet<>(entries.size());
        for (DynamicObject entity : entries) {
            String fieldValue = entity.getString(field);
            if (!set.add(fieldValue)) existSet.add(fieldValue);
            if (!fieldValue.contains(".")) continue;

            String parentPath = fieldValue.substring(0, fieldValue.lastIndexOf('.'));

            // points is the number of dots in the parent path, i.e. the parent's depth counted
            // from zero.
            int points = StringUtil.count(parentPath, ".");
            Supplier<Stream<String>> supplier = () -> entries.stream().map(it -> it.getString(field));

            boolean found;
            // For "a.b" the parent "a" has depth 0, so any undotted row satisfies it.
            if (points == 0) {
                found = supplier.get().anyMatch(it -> !it.contains("."));
            } else {
                // For "a.b.c" the parent "a.b" has one dot, so a row that starts with "a" and has
                // exactly one dot, such as "a.b" or "a.x", satisfies it.
                found = supplier.get().anyMatch(it -> it.startsWith(parentPath.substring(0, parentPath.lastIndexOf('.'))) && StringUtil.count(it, ".") == points);
            }
            if (!found) {
                getView().showTipNotification(String.format(ResManager.loadKDString("%1$s参数：%2$s 没有添加上级字段，请至少添加一个和%3$s相同层级的字段。",
                        "MetaSchemaAsAPIFormPlugin_9", "isc-iscb-platform-formplugin"), title, fieldValue, parentPath), SHOW_TIP_MS);
                return false;
            }
        }

        // existSet holds each name that appeared more than once, collected in the loop above.
        if (!existSet.isEmpty()) {
            getView().showTipNotification(String.format(ResManager.loadKDString("%1$s参数：%2$s 存在重复字段", "MetaSchemaAsAPIFormPlugin_10", "isc-iscb-platform-formplugin"), title, Arrays.toString(existSet.toArray())), SHOW_TIP_MS);
        }
        return true;
    }

    /**
     * Removes only the first output row whose description equals the result-type text, then writes
     * the collection back and refreshes the output grid.
     */
    private void removeSaveDataType() {
        DynamicObjectCollection outputs = getModel().getDataEntity(true).getDynamicObjectCollection(OUTPUTS);
        Iterator<DynamicObject> iterator = outputs.iterator();
        while (iterator.hasNext()) {
            DynamicObject obj = iterator.next();
            if (OP_RESULT_TYPE.equals(obj.getString(OUTPUT_DESCRIPTION))) {
                iterator.remove();
                break;
            }
        }
        getModel().getDataEntity(true).set(OUTPUTS, outputs);
        getView().updateView(OUTPUTS);
    }

    /**
     * Rules for operations other than query and EXECUTE: inputs must be non-empty, each
     * entries-typed input needs a direct child row, and, unless the operation is EXECUTE or the
     * metadata is an event source, at least one top-level input must be marked as candidate key.
     */
    private boolean checkInputs(BeforeDoOperationEventArgs args) {
        DynamicObjectCollection inputs = getModel().getDataEntity(true).getDynamicObjectCollection(INPUTS);
        if (inputs == null || inputs.isEmpty()) {
            getView().showTipNotification(String.format(ResManager.loadKDString("%s操作的输入参数不能为空", "MetaSchemaAsAPIFormPlugin_11", "isc-iscb-platform-formplugin"), getModel().getValue(OPERATOR)), SHOW_TIP_MS);
            args.setCancel(true);
            return false;
        }
        for (DynamicObject input : inputs) {
            // For an entries input "items", a row like "items.qty" counts as a direct child, but
            // "items.sub.qty" alone does not, because the remainder after the prefix must contain
            // no dot.
            if (input.getString(INPUT_DATA_TYPE).contains(ENTRIES)) {
                String prefix = input.getString(INPUT_FIELD) + '.';
                if (inputs.stream().noneMatch(it -> it.getString(INPUT_FIELD).startsWith(prefix) && !it.getString(INPUT_FIELD).replaceFirst(prefix, "").contains("."))) {
                    getView().showTipNotification(String.format(ResManager.loadKDString("%1$s操作的输入参数中分录%2$s请选择具体的分录属性", "MetaSchemaAsAPIFormPlugin_12", "isc-iscb-platform-formplugin"),
                            getModel().getValue(OPERATOR), input.get(INPUT_FIELD)), SHOW_TIP_MS);
                    args.setCancel(true);
                    return false;
                }
            }
        }
        long metadataId = getModel().getDataEntity().getLong(METADATA_ID);
        DynamicObject meta = BusinessDataServiceHelper.loadSingle(metadataId, ISC_METADATA_SCHEMA);
        if (!OPERATION.EXECUTE.name().equals(getModel().getValue(OPERATOR)) && !MetaType.EVT_RSC.name().equals(meta.getString(TYPE2))) {
            // hasJudgeKey puts every top-level row under one shared key, so a FALSE entry means no
            // top-level row is a candidate key; an empty map (no top-level rows) passes this
            // check.
            Map<String, Boolean> hasJudgeKeyMap = hasJudgeKey(inputs);
            Set<String> set = new HashSet<>();
            for (Map.Entry<String, Boolean> entry : hasJudgeKeyMap.entrySet()) {
                if (Boolean.FALSE.equals(entry.getValue())) {
                    set.add(entry.getKey());
                }
            }
            if (!set.isEmpty()) {
                getView().showTipNotification(String.format(ResManager.loadKDString("%s操作的输入参数未选择候选键",
                        "MetaSchemaAsAPIFormPlugin_13", "isc-iscb-platform-formplugin"), getModel().getValue(OPERATOR)), SHOW_TIP_MS);
                args.setCancel(true);
                return false;
            }
        }
        return true;
    }

    /**
     * True when any input is entries-typed or has a dotted name; a null collection yields false.
     */
    private boolean hasJudgeInput() {
        DynamicObjectCollection inputs = getModel().getDataEntity(true).getDynamicObjectCollection("inputs");
        if (inputs == null) {
            return false;
        }
        for (DynamicObject input : inputs) {
            if (input.getString("input_data_type").contains("ENTRIES")) {
                return true;
            }
            String inputField = input.getString("input_field");
            if (inputField.contains(".")) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when any output row's data type contains ENTRIES; null or empty outputs yield false.
     */
    private boolean hasJudgeOutput(DynamicObjectCollection outputs) {
        if (outputs == null || outputs.isEmpty()) {
            return false;
        }
        for (DynamicObject output : outputs) {
            if (output.getString("output_data_type").contains("ENTRIES")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every top-level row writes to the single key "ISC_$pk", so the map holds at most one entry.
     * The value is overwritten only while it is still FALSE, so once any row is a candidate key it
     * stays true: rows (a,false),(b,true),(c,false) give false, then true, then true. Dotted rows
     * are skipped.
     */
    private Map<String, Boolean> hasJudgeKey(DynamicObjectCollection inputs) {
        Map<String, Boolean> hasJudgeKeyMap = new HashMap<>();
        for (DynamicObject input : inputs) {
            String inputField = input.getString(INPUT_FIELD);
            final String key = "ISC_$pk";

            if (inputField.contains(".")) {
                continue;
            }
            Boolean hasJudgeKey = hasJudgeKeyMap.get(key);

            boolean inputIsJudgeKey = input.getBoolean(INPUT_IS_JUDGE_KEY);
            if (hasJudgeKey == null) {
                hasJudgeKeyMap.put(key, inputIsJudgeKey);
            } else if (Boolean.FALSE.equals(hasJudgeKey)) {
                hasJudgeKeyMap.put(key, inputIsJudgeKey);
            }
        }
        return hasJudgeKeyMap;
    }

    /**
     * Replaces all inputs with the schema's entries: the property entry for an event source,
     * otherwise the service parameter entry, each mapped to field name, type and description
     * columns.
     */
    private void resetInputsByExecuteAction(DynamicObject meta, boolean isEvtRscType) {
        DynamicObjectCollection inputs = getModel().getDataEntity(true).getDynamicObjectCollection(INPUTS);
        inputs.clear();
        if (isEvtRscType) {
            addInputsByMetaEntry(inputs, meta, ENTRIES_PROP_ENTRYENTITY, PROP_NAME, DATA_TYPE2, PROP_LABEL);
        } else {
            addInputsByMetaEntry(inputs, meta, "param_entryentity", "param_number", "param_type", "param_remark");
        }
        getModel().getDataEntity(true).set(INPUTS, inputs);
        getView().updateView(INPUTS);
    }

    /**
     * Copies one schema entry collection into the input grid, reading the given name, type and
     * title columns from each row.
     */
    private void addInputsByMetaEntry(DynamicObjectCollection inputs, DynamicObject meta, String entryName, String propName, String propType, String propTitle) {
        DynamicObjectCollection props = meta.getDynamicObjectCollection(entryName);
        for (DynamicObject prop : props) {
            addInPutEntry(inputs, prop.getString(propName), prop.getString(propType), prop.getString(propTitle));
        }
    }

    /**
     * Replaces all outputs with the schema's result entries, mapping result_number, result_type
     * and result_remark to field, type and description.
     */
    private void resetOutputsByExecuteAction(DynamicObject meta) {
        DynamicObjectCollection outputs = getModel().getDataEntity(true).getDynamicObjectCollection(OUTPUTS);
        outputs.clear();
        DynamicObjectCollection props = meta.getDynamicObjectCollection("result_entryentity");
        for (DynamicObject prop : props) {
            addOutPutEntry(outputs, prop.getString("result_number"), prop.getString("result_type"),
                    prop.getString("result_remark"));
        }
        getModel().getDataEntity(true).set(OUTPUTS, outputs);
        getView().updateView(OUTPUTS);
    }

    /**
     * Rebuilds outputs as the schema's first primary-key property plus a "type" string row; later
     * primary keys are ignored, and with no primary key the outputs end up empty. A backup of the
     * old rows decides whether to tell the user that rows were dropped.
     */
    private void resetOutputsByNotQueryAction(Object value) {
        DynamicObjectCollection outputs = getModel().getDataEntity().getDynamicObjectCollection(OUTPUTS);
        DynamicObjectCollection baks = (DynamicObjectCollection) outputs.clone();
        outputs.clear();

        long metadataId = getModel().getDataEntity().getLong(METADATA_ID);
        DynamicObject meta = BusinessDataServiceHelper.loadSingle(metadataId, ISC_METADATA_SCHEMA);
        DynamicObjectCollection props = meta.getDynamicObjectCollection(ENTRIES_PROP_ENTRYENTITY);
        List<String> filedList = new ArrayList<>();
        for (DynamicObject prop : props) {
            if (prop.getBoolean(IS_PRIMARY_KEY2)) {
                addOutPutEntry(outputs, prop.getString(PROP_NAME), prop.getString(DATA_TYPE2),
                        prop.getString(PROP_LABEL));
                addOutPutEntry(outputs, TYPE2, TYPE_STRING, OP_RESULT_TYPE);
                filedList.add(prop.getString(PROP_NAME));
                filedList.add(TYPE2);
                break;
            }
        }
        getModel().getDataEntity(true).set(OUTPUTS, outputs);
        getView().updateView(OUTPUTS);
        // A changed row count triggers the message; e.g. old outputs [id, name, qty] against new
        // [id, type].
        if (baks.size() != outputs.size()) {
            getView().showMessage(value + getOutputTip());
        }
        // Equal counts can still differ in content: old [id, name] against new [id, type] has the
        // same size but "name" is missing, so the message is shown here; both checks can fire for
        // one save.
        boolean notEqual = false;
        for (DynamicObject bak : baks) {
            if (!filedList.contains(bak.getString(OUTPUT_FIELD2))) {
                notEqual = true;
                break;
            }
        }
        if (notEqual) {
            getView().showMessage(value + getOutputTip());
        }

    }

    /**
     * The two import operations open the same field-import form; only the action id differs, and
     * closedCallBack uses it to choose the input or output grid.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String operationKey = evt.getOperateKey();
        if ("importinputfields".equals(operationKey)) {
            Map<String, Object> param = new HashMap<>();
            FormOpener.showForm(this, "isc_apic_meta_importfield",
                    ResManager.loadKDString("导入字段", "MetaSchemaAsAPIFormPlugin_15", "isc-iscb-platform-formplugin"), param,
                    FILL_INPUT_FIELDS);
        } else if ("importoutputfields".equals(operationKey)) {
            Map<String, Object> param = new HashMap<>();
            FormOpener.showForm(this, "isc_apic_meta_importfield",
                    ResManager.loadKDString("导入字段", "MetaSchemaAsAPIFormPlugin_15", "isc-iscb-platform-formplugin"), param,
                    "fill_output_fields");
        }
    }

    /**
     * Shows the message and returns true when the condition holds, so callers can write `if
     * (checkData(...)) return;`.
     */
    private boolean checkData(boolean condition, String message) {
        if (condition) {
            getView().showTipNotification(message, 5000);
            return true;
        }
        return false;
    }

    /**
     * For a record with metadata, the operation combo is repopulated from the schema. The operator
     * is read before loadOperations and set back afterwards, so the stored operation stays
     * selected after the combo items are replaced; the filter tab then follows it.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        long metadataId = getModel().getDataEntity().getLong(METADATA_ID);
        if (metadataId > 0) {
            String operator = D.s(getModel().getValue(OPERATOR));
            DynamicObject meta = BusinessDataServiceHelper.loadSingle(metadataId, "isc_metadata_schema");
            loadOperations(meta);
            getModel().setValue(OPERATOR, operator);
            getView().updateView(OPERATOR);

            initTab(operator);
        }
    }

    /**
     * Shows the custom-filter tab only for QUERY and SQL_EXECUTE_R, the operations whose save path
     * validates filters, and always opens on the input tab.
     */
    private void initTab(String operator) {
        Tab tab = getView().getControl("tabap");
        if (OPERATION.QUERY.name().equals(operator) || OPERATION.SQL_EXECUTE_R.name().equals(operator)) {
            // 作为webapi输出 自定义筛选条件页签恢复显示
            getView().setVisible(true, TAB_CUS_FILTER);
        } else {
            // 不作为webapi输出 自定义筛选条件页签隐藏
            getView().setVisible(false, TAB_CUS_FILTER);
        }
        //默认激活输入参数页签
        tab.activeTab("tabinput");
    }

    /**
     * Turns off the unsaved-change prompt before the base class handles closing.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        e.setCheckDataChange(false);
        super.beforeClosed(e);
    }


    /**
     * Reacts only to the metadata and operation fields. A metadata change reloads operations and
     * group, clears both grids and prefills them for EXECUTE or event sources. Either change
     * clears the filters, resets the tabs and derives name and number from metadata plus
     * operation. Any exception, including the null-operator assertion, is shown as an error
     * instead of propagating.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if (!METADATA2.equals(name) && !OPERATOR.equals(name)) return;
        try {
            if (METADATA2.equals(name)) {
                handleMetaDataField();
                clearInOutPut();
                long metadataId = getModel().getDataEntity().getLong(METADATA_ID);
                if (metadataId > 0) {
                    DynamicObject meta = BusinessDataServiceHelper.loadSingle(metadataId, ISC_METADATA_SCHEMA);
                    // EXECUTE is checked first, so an event-source schema under EXECUTE gets
                    // parameter-based inputs rather than event properties.
                    if (OPERATION.EXECUTE.name().equals(getModel().getValue(OPERATOR))) {
                        resetInputsByExecuteAction(meta, false);
                        resetOutputsByExecuteAction(meta);
                    } else if (MetaType.EVT_RSC.name().equals(meta.getString(TYPE2))) {
                        reloadByEvtSrc(meta);
                    }
                }
            }
            String operator = D.s(getModel().getValue(OPERATOR));

            Assert.notNull(operator, ResManager.loadKDString("操作类型不能为空", "MetaSchemaAsAPIFormPlugin_16", "isc-iscb-platform-formplugin"));
            // Filters refer to input names, so they are cleared whenever metadata or operation
            // changes.
            getModel().getDataEntity(true).getDynamicObjectCollection(FILTER_ENTRIES).clear();
            getView().updateView(FILTER_ENTRIES);

            initTab(operator);

            // Ensures exactly one leading underscore separates the metadata part from the
            // operation, e.g. "QUERY" becomes "_QUERY".
            operator = operator.startsWith("_") ? operator : '_' + operator;
            DynamicObject metadata = (DynamicObject) getModel().getValue(METADATA);
            getModel().setValue("name", metadata == null ? "" : metadata.get("name") + operator);
            // Characters other than letters, digits, underscore and hyphen become underscores:
            // metadata number "sal.order" with QUERY gives "sal_order_QUERY".
            getModel().setValue("number", metadata == null ? "" : metadata.getString("number").replaceAll("[^0-9a-zA-Z_-]", "_") + operator);
        } catch (Exception e1) {
            FormOpener.showErrorMessage(getView(), e1);
        }
    }

    /**
     * Only event sources whose full name starts with "isc_user_defined_event/" get inputs from
     * their properties; others throw, and propertyChanged shows that as an error.
     */
    private void reloadByEvtSrc(DynamicObject meta) {
        String fullName = meta.getString(FULL_NAME);
        if (fullName.startsWith("isc_user_defined_event/")) {
            resetInputsByExecuteAction(meta, true);
            return;
        }
        throw new IscBizException(
                String.format(ResManager.loadKDString("只支持自定义类型的事件源（全名以\"%s\"开头）", "MetaSchemaAsAPIFormPlugin_36",
                        "isc-iscb-platform-formplugin"), "isc_user_defined_event/"));
    }

    /**
     * Combo choices are the top-level, non-entries input names. Filter rows whose value is no
     * longer among them are blanked. With no inputs the combo gets no items and every filter value
     * is cleared, because inputFieldList stays empty.
     */
    private void setFilterValueCombo() {
        DynamicObjectCollection inputList = getModel().getDataEntity(true).getDynamicObjectCollection(INPUTS);
        ComboEdit comboFilterValue = getView().getControl(FILTER_VALUE);
        List<String> inputFieldList = new ArrayList<>(inputList.size());
        if (!CollectionUtils.isEmpty(inputList)) {
            List<ComboItem> items = new ArrayList<>(16);
            for (DynamicObject input : inputList) {
                String inputField = input.getString(INPUT_FIELD);
                String inputDataType = input.getString(INPUT_DATA_TYPE);
                if (inputField.contains(".") || inputDataType != null && inputDataType.contains(ENTRIES)) {
                    continue;
                }
                ComboItem item = new ComboItem();
                item.setCaption(new LocaleString(inputField));
                item.setValue(inputField);
                items.add(item);
                inputFieldList.add(inputField);
            }
            comboFilterValue.setComboItems(items);
        } else {
            comboFilterValue.setComboItems(null);
        }

        // 删除不在下拉框里的值
        DynamicObjectCollection filters = getModel().getDataEntity(true).getDynamicObjectCollection(FILTER_ENTRIES);
        if (!CollectionUtils.isEmpty(filters)) {
            for (DynamicObject filter : filters) {
                String filterValue = filter.getString(FILTER_VALUE);
                if (!inputFieldList.contains(filterValue)) {
                    filter.set(FILTER_VALUE, null);
                }
            }
        }
        getModel().getDataEntity(true).set(FILTER_ENTRIES, filters);
        getView().updateView(FILTER_ENTRIES);
    }


    /**
     * Empties both parameter grids and refreshes them, so nothing from the previous metadata
     * survives.
     */
    private void clearInOutPut() {
        DynamicObjectCollection inputList = getModel().getDataEntity().getDynamicObjectCollection(INPUTS);
        inputList.clear();
        DynamicObjectCollection outputList = getModel().getDataEntity().getDynamicObjectCollection(OUTPUTS);
        outputList.clear();
        getModel().getDataEntity(true).set(INPUTS, inputList);
        getModel().getDataEntity(true).set(OUTPUTS, outputList);
        getView().updateView(INPUTS);
        getView().updateView(OUTPUTS);
    }

    /**
     * Does nothing until a metadata record is chosen (id above zero).
     */
    private void handleMetaDataField() {
        long metadataId = getModel().getDataEntity().getLong(METADATA_ID);
        if (metadataId > 0) {
            DynamicObject meta = BusinessDataServiceHelper.loadSingle(metadataId, ISC_METADATA_SCHEMA);
            loadOperations(meta);

            updateGroup(meta);
        }
    }

    /**
     * Appends one input row with name, type and description; other columns keep their defaults.
     */
    private void addInPutEntry(DynamicObjectCollection inputs, String fieldName, String dataType, String desc) {
        DynamicObject entry = inputs.addNew();
        entry.set(INPUT_FIELD, fieldName);
        entry.set(INPUT_DATA_TYPE, dataType);
        entry.set(INPUT_DESCRIPTION, desc);
    }

    /**
     * Appends one output row with name, type and description.
     */
    private void addOutPutEntry(DynamicObjectCollection outputs, String fieldName, String dataType, String desc) {
        DynamicObject entry = outputs.addNew();
        entry.set(OUTPUT_FIELD, fieldName);
        entry.set(OUTPUT_DATA_TYPE, dataType);
        entry.set(OUTPUT_DESCRIPTION, desc);
    }

    /**
     * Copies the schema's group id into the form's group field.
     */
    private void updateGroup(DynamicObject meta) {
        getModel().setValue("group", meta.getLong("group_id"));
        getView().updateView("group");
    }

    /**
     * The schema's type string selects an ObjType constant, which supplies the operation items and
     * the default. The default is applied only when no operation is set yet, so an existing choice
     * is kept.
     */
    private void loadOperations(DynamicObject meta) {
        ObjType type = ObjType.valueOf(meta.getString(TYPE2));
        String operator = D.s(getModel().getValue(OPERATOR));
        ComboEdit combo = getView().getControl(OPERATOR);
        List<ComboItem> comboList = type.getComboList(meta);
        combo.setComboItems(comboList);

        if (operator == null) {
            getModel().setValue(OPERATOR, type.getDefaultOperation(comboList));
            getView().updateView(OPERATOR);
        }
    }

    /**
     * Single clicks are ignored; cellDoubleClick does the work.
     */
    @Override
    public void cellClick(CellClickEvent cellClickEvent) {
    }

    /**
     * Routes child-form results by action id: "get_property" merges picked properties,
     * "filter_column" fills one filter row, and the two fill actions import pasted field names. A
     * null return, i.e. a cancelled child form, changes nothing.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String action = evt.getActionId();
        Object operation = getModel().getValue(OPERATOR);
        Object returnData = evt.getReturnData();
        if (returnData == null) {
            return;
        }
        if ("get_property".equals(action)) {
            // The property picker must return a list whose first item carries $type and $row.
            if (!(returnData instanceof List)) {
                throw new IllegalArgumentException(returnData.getClass().getName());
            }
            returnList(evt, operation);
        } else if (FILTER_FIELD.equals(action)) {
            setReturnValues(action, (Map) returnData);
        } else if (FILL_INPUT_FIELDS.equals(action) || "fill_output_fields".equals(action)) {
            Object metadataId = getModel().getValue(METADATA_ID);
            // Import needs a chosen metadata record; D.l turns a missing id into a value of zero
            // or below.
            if (D.l(metadataId) <= 0) {
                getView()
                        .showMessage(
                                ResManager.loadKDString("请先选择集成对象。", "MetaSchemaAsAPIFormPlugin_19", "isc-iscb-platform-formplugin"));
                return;
            }
            DynamicObject metadataSchema = BusinessDataServiceHelper.loadSingle(metadataId, ISC_METADATA_SCHEMA);
            if (returnData instanceof Map) {
                Map<?, ?> data = (Map) returnData;
                String inputStr = D.s(data.get("inputStr"));
                if (inputStr == null) return;
                try {
                    List<Map<String, Object>> list = getImportFieldsProp(metadataSchema, inputStr);
                    Map<String, Map<String, Object>> newMap = propListToMap(list);
                    setImportFieldsByType(newMap, FILL_INPUT_FIELDS.equals(action));
                    // 处理错误
                    String errorFields = D.s(getPageCache().get(CACHE_ERROR_FIELDS));
                    // getImportFieldsProp leaves the collected errors in the page cache; they are
                    // shown once and removed so the next import starts clean.
                    if (errorFields != null) {
                        getView().showMessage(errorFields);
                        getPageCache().remove(CACHE_ERROR_FIELDS);
                    }
                } catch (Exception e) {
                    FormOpener.showErrorMessage(getView(), e);
                }
            }
        }
    }

    /**
     * Keys each property map by its full dotted name; a repeated name keeps the later map, and
     * rows are later added in hash order, not in input order.
     */
    private Map<String, Map<String, Object>> propListToMap(List<Map<String, Object>> list) {
        Map<String, Map<String, Object>> newMap = new HashMap<>(list.size());
        for (Map<String, Object> map : list) {
            newMap.put(D.s(map.get("name")), map);
        }
        return newMap;
    }

    /**
     * Turns pasted field names into property maps. Names are grouped by parent path, each path is
     * resolved to a nested schema, and each field is looked up there. Unknown fields or paths add
     * to errorInfo, which is stored in the page cache for closedCallBack; e.g. "billno" and
     * "entry.qty" give groups "$" → [billno] and "entry" → [qty].
     */
    private List<Map<String, Object>> getImportFieldsProp(DynamicObject metadataSchema, String inputStr) {
        StringBuilder errorInfo = new StringBuilder();
        // 处理字段
        Map<String, List<String>> listMap = parseImportFields(inputStr, errorInfo);
        // 获取对应的属性列表对象
        Map<String, Map<String, DynamicObject>> metaMap = initMetaMap(metadataSchema, listMap, errorInfo);


        List<Map<String, Object>> list = new ArrayList<>(listMap.size());


        for (Map.Entry<String, List<String>> entry : listMap.entrySet()) {
            String key = entry.getKey();
            Map<String, DynamicObject> head = metaMap.get(key);
            // Paths that initMetaMap could not resolve are skipped here; their errors were already
            // recorded.
            if (head == null) continue;
            // Builds the parent's label path with a trailing dot, e.g. "Lines.", so full_name
            // becomes "Lines.Qty"; top-level fields get no prefix.
            String parent = key.equals("$") ? "" : getFullName(metadataSchema, key, "");

            for (String s : entry.getValue()) {
                DynamicObject item = head.get(s);
                if (item == null) {
                    errorInfo.append(ResManager.loadKDString("字段", "MetaSchemaAsAPIFormPlugin_20", "isc-iscb-platform-formplugin"))
                            .append(key.equals("$") ? s : key + '.' + s).append(ResManager.loadKDString("不存在!请修改后重新导入;", "MetaSchemaAsAPIFormPlugin_21", "isc-iscb-platform-formplugin"))
                            .append("\r\n");
                    continue;
                }
                Map<String, Object> map = new HashMap<>(4);
                map.put("name", key.equals("$") ? s : key + "." + s);
                map.put("title", item.getString(PROP_LABEL));
                map.put("data_type", item.getString("data_type"));
                map.put("is_primary_key", item.getString("is_primary_key"));
                map.put(REQUIRED, item.getString(REQUIRED));
                // Imported fields never start as candidate keys; the user must mark them.
                map.put("is_judge_key", Boolean.FALSE);
                // 放上级的描述
                map.put(FULL_NAME, parent + item.getString(PROP_LABEL));
                list.add(map);
            }
        }

        getPageCache().put(CACHE_ERROR_FIELDS, D.s(errorInfo));
        return list;
    }

    /**
     * Appends imported fields to the input or output grid, skipping names already present. Dotted
     * names take the full label path as description, others the plain title. Only input rows get
     * primary-key, required and candidate-key flags.
     */
    private void setImportFieldsByType(Map<String, Map<String, Object>> hashMap, boolean isInput) {
        DynamicObjectCollection inputs = getModel().getDataEntity(true).getDynamicObjectCollection(isInput ? INPUTS : OUTPUTS);
        Map<String, DynamicObject> oldMap = new HashMap<>(inputs.size());
        for (DynamicObject input : inputs) {
            oldMap.put(input.getString(isInput ? INPUT_FIELD : OUTPUT_FIELD), input);
        }
        for (Map.Entry<String, Map<String, Object>> entry : hashMap.entrySet()) {
            String s = entry.getKey();
            if (oldMap.containsKey(s)) {
                continue;
            }
            Map<String, Object> map = entry.getValue();
            DynamicObject item = inputs.addNew();
            item.set(isInput ? INPUT_FIELD : OUTPUT_FIELD, map.get("name"));
            item.set(isInput ? INPUT_DATA_TYPE : OUTPUT_DATA_TYPE, map.get(DATA_TYPE2));
            // 有点 分录的时候取的是全名 描述
            item.set(isInput ? INPUT_DESCRIPTION : OUTPUT_DESCRIPTION, s.contains(".") ? map.get(FULL_NAME) : map.get("title"));
            if (isInput) {
                item.set(INPUT_IS_PK, map.get("is_primary_key"));
                item.set(INPUT_IS_REQUIRED, map.get(REQUIRED));
                item.set(INPUT_IS_JUDGE_KEY, map.get("is_judge_key"));
            }
        }

        getView().updateView(isInput ? INPUTS : OUTPUTS);
    }

    /**
     * Fills the clicked filter row with the chosen property's number and name. Results without a
     * $row are ignored and entries-typed properties are refused; only the filter_column action is
     * handled.
     */
    private void setReturnValues(String action, Map<String, Object> map) {
        Object row = map.get("$row");
        if (row != null) {
            String dataType = D.s(map.get("data_type"));
            if (dataType != null && dataType.contains(ENTRIES)) {
                getView().showTipNotification(ResManager.loadKDString("不支持分录字段", "MetaSchemaAsAPIFormPlugin_22", "isc-iscb-platform-formplugin"));
                return;
            }
            int index = D.i(row);

            switch (action) {
                case FILTER_FIELD:
                    String field = D.s(map.get("number"));
                    DynamicObject entry = getModel().getEntryRowEntity(FILTER_ENTRIES, index);
                    entry.set(FILTER_FIELD, field);
                    entry.set("filter_label", map.get("name"));
                    getView().updateView(FILTER_ENTRIES);
                    break;
                default:
                    //do nothing
            }
        }
    }

    /**
     * The first picked item carries $type and $row for the whole selection. Picked fields are
     * merged into the matching grid, rows left with no name are removed, and the grid is
     * refreshed.
     */
    private void returnList(ClosedCallBackEvent evt, Object operation) {
        List<Map<String, Object>> list = getReturnData(evt, operation);
        if (list != null) {
            Map<String, Object> item = list.get(0);
            String type = D.s(item.get(TYPE));
            int index = D.i(item.get("$row"));
            DynamicObjectCollection fieldEntries = getFieldEntries(type);
            if (fieldEntries != null) {
                String numberField = type + PARAM_TYPE_FIELD_SUFFIX;
                appendFields(list, type, fieldEntries, numberField, index);
                deleteEmptyFields(fieldEntries, numberField);
                updateView(type);
            }
        }
    }

    /**
     * Walks backwards so removing a row does not shift rows not yet visited. Removal uses seq - 1,
     * so it relies on each row's seq matching its 1-based position.
     */
    private void deleteEmptyFields(DynamicObjectCollection fieldEntries, String numberField) {
        for (int i = fieldEntries.size() - 1; i >= 0; i--) {
            DynamicObject dy = fieldEntries.get(i);
            String f = D.s(dy.get(numberField));
            if (f == null) {
                fieldEntries.remove(D.i(dy.get("seq")) - 1);
            }
        }
    }

    /**
     * Only QUERY is screened, and only by the first picked item: dotted or entries inputs and
     * entries outputs are refused by returning null, which makes returnList do nothing.
     */
    private List<Map<String, Object>> getReturnData(ClosedCallBackEvent evt, Object operation) {
        List<Map<String, Object>> list = (List) evt.getReturnData();
        Map<?, ?> map = list.get(0);
        Object type = map.get(TYPE);

        if (OPERATION.QUERY.name().equals(operation)) {
            if (INPUT.equals(type) && hasEntryFieldSelected(map)) {
                list = null;
                getView().showTipNotification(ResManager.loadKDString("查询操作文档输入属性不支持分录字段", "MetaSchemaAsAPIFormPlugin_23",
                        "isc-iscb-platform-formplugin"), SHOW_TIP_MS);
            } else if (OUTPUT.equals(type) && ENTRIES.equals(map.get(DATA_TYPE))) {
                list = null;
                getView().showTipNotification(ResManager.loadKDString("查询操作文档输出属性不支持分录字段，请选择具体的分录属性",
                        "MetaSchemaAsAPIFormPlugin_24", "isc-iscb-platform-formplugin"), SHOW_TIP_MS);
            }
        }
        return list;
    }

    /**
     * Maps "input" and "output" to their grids; any other type gets an empty, unattached
     * collection and a tip, so writes to it change nothing.
     */
    private DynamicObjectCollection getFieldEntries(Object type) {
        DynamicObjectCollection fieldEntries;
        if (INPUT.equals(type)) {
            fieldEntries = getModel().getDataEntity(true).getDynamicObjectCollection(INPUTS);
        } else if (OUTPUT.equals(type)) {
            fieldEntries = getModel().getDataEntity(true).getDynamicObjectCollection(OUTPUTS);
        } else {
            fieldEntries = new DynamicObjectCollection();
            getView().showTipNotification(ResManager.loadKDString("未知的参数类型", "MetaSchemaAsAPIFormPlugin_25", "isc-iscb-platform-formplugin"), SHOW_TIP_MS);
        }
        return fieldEntries;
    }

    /**
     * Items already in the grid are skipped. The first new item overwrites the clicked row. Each
     * later item advances the index and fills that row if it exists and is empty, otherwise it is
     * appended. Example: clicked index 2, picks [a, b, c], index 3 empty, size 4: a → 2, b → 3, c
     * appended.
     */
    private void appendFields(List<Map<String, Object>> list, String type, DynamicObjectCollection fieldEntries,
                              String numberField, int index) {
        for (int i = 0; i < list.size(); i++) {
            Map<String, Object> item = list.get(i);
            if (hasField(fieldEntries, item, numberField)) {
                continue;
            }
            if (i != 0) {
                index++;
                if (!nextFieldEmpty(fieldEntries, numberField, index)) {
                    appendField(type, item, fieldEntries, null);
                    continue;
                }
            }
            setSingleField(type, fieldEntries, item, index);
        }
    }

    /**
     * True only when the index is inside the grid and that row's field name is empty.
     */
    private boolean nextFieldEmpty(DynamicObjectCollection fieldEntries, String numberField, int index) {
        if (index < fieldEntries.size() && D.s(fieldEntries.get(index).get(numberField)) == null) {
            return true;
        }
        return false;
    }

    /**
     * Writes the item into the existing row at index, overwriting whatever it held.
     */
    private void setSingleField(String type, DynamicObjectCollection fieldEntries, Map<String, Object> item, int index) {
        DynamicObject field = fieldEntries.get(index);
        appendField(type, item, fieldEntries, field);
    }

    /**
     * A null row means a new row is appended. Input rows also get required and primary-key flags
     * stored as 'Y' or 'N' from D.x on the picked values.
     */
    private void appendField(String type, Map<String, Object> item, DynamicObjectCollection fieldEntries,
                             DynamicObject field) {
        DynamicObject entry = field == null ? fieldEntries.addNew() : field;
        if (INPUT.equals(type)) {
            entry.set(INPUT_FIELD, item.get(FULL_NUMBER));
            entry.set(INPUT_DATA_TYPE, getSpecificType(item));
            entry.set(INPUT_DESCRIPTION, getDesc(item));
            entry.set(INPUT_IS_REQUIRED, D.x(item.get(REQUIRED)) ? 'Y' : 'N');
            entry.set(INPUT_IS_PK, D.x(item.get(IS_PRIMARY_KEY2)) ? 'Y' : 'N');
        } else {
            String outputField = D.s(item.get(FULL_NUMBER));
            entry.set(OUTPUT_FIELD, outputField);
            entry.set(OUTPUT_DATA_TYPE, getSpecificType(item));
            entry.set(OUTPUT_DESCRIPTION, getDesc(item));
        }
    }

    /**
     * Anything other than "input" refreshes the output grid.
     */
    private void updateView(Object type) {
        if (INPUT.equals(type)) {
            getView().updateView(INPUTS);
        } else {
            getView().updateView(OUTPUTS);
        }
    }

    /**
     * Compares each row's name with the item's full_number; this is how appendFields avoids
     * duplicates.
     */
    private boolean hasField(DynamicObjectCollection entries, Map<String, Object> item, String numberField) {
        return entries.stream().anyMatch(x -> x.getString(numberField).equals(item.get(FULL_NUMBER)));
    }

    /**
     * A dotted full number or an ENTRIES type marks a property as an entry field.
     */
    private boolean hasEntryFieldSelected(Map<?, ?> map) {
        return D.s(map.get(FULL_NUMBER)).contains(".") || ENTRIES.equals(map.get(DATA_TYPE));
    }

    /**
     * ENUM, REF and ENTRIES types get their data_schema appended, e.g. "REF(x)" when data_schema
     * is x; other types pass through.
     */
    private String getSpecificType(Map<?, ?> map) {
        String type = D.s(map.get(DATA_TYPE));
        if ("ENUM".equals(type) || "REF".equals(type) || ENTRIES.equals(type)) {
            type = type + "(" + map.get(DATA_SCHEMA) + ")";
        }
        return type;
    }

    private String getDesc(Map<?, ?> map) {
        return D.s(map.get(FULL_NAME));
    }

    /**
     * Opens a picker for the double-clicked cell once metadata is chosen. Under EXECUTE,
     * query-type schemas block input cells and service-type schemas block output cells, since
     * resetOutputsByExecuteAction and resetInputsByExecuteAction fill those grids from the schema.
     * Field cells open the property tree in batch-add mode; filter-column cells open the property
     * list. Both pass the row so the callback knows where to write.
     */
    public void cellDoubleClick(CellClickEvent cellClickEvent) {
        long metadataId = getModel().getDataEntity().getLong(METADATA_ID);
        // 检查是否可以点击
        if (checkData(metadataId == 0, ResManager.loadKDString("请先选择集成对象",
                "MetaSchemaAsAPIFormPlugin_26", "isc-iscb-platform-formplugin"))) return;

        String fieldKey = cellClickEvent.getFieldKey();

        if (OPERATION.EXECUTE.name().equals(getModel().getValue(OPERATOR))) {
            DynamicObject meta = BusinessDataServiceHelper.loadSingle(metadataId, ISC_METADATA_SCHEMA, "type");
            if (MetaType.QUERY.name().equalsIgnoreCase(meta.getString(TYPE2)) && INPUT_FIELD.equals(fieldKey)) {
                return;
            }
            if (MetaType.SERVICE.name().equalsIgnoreCase(meta.getString(TYPE2)) && OUTPUT_FIELD.equals(fieldKey)) {
                return;
            }
        }

        if (INPUT_FIELD.equals(fieldKey)
                || OUTPUT_FIELD.equals(fieldKey)) {
            Map<String, Object> param = new HashMap<>();
            param.put("id", getModel().getValue(METADATA_ID));
            if (INPUT_FIELD.equals(fieldKey)) {
                param.put(TYPE, INPUT);
            } else {
                param.put(TYPE, OUTPUT);
            }
            param.put(OPERATOR, BATCH_ADD);
            param.put("$row", cellClickEvent.getRow());
            FormOpener.showForm(this, "isc_meta_property_tree", ResManager.loadKDString("选择对象属性", "MetaSchemaAsAPIFormPlugin_27",
                    "isc-iscb-platform-formplugin"), param, "get_property");
        } else if (FILTER_FIELD.equals(fieldKey)) {
            Map<String, Object> param = new HashMap<>(2);
            param.put("id", metadataId);
            param.put("$row", cellClickEvent.getRow());
            FormOpener.showForm(this, "isc_meta_properties", ResManager.loadKDString("选择元数据属性",
                    "MetaSchemaAsAPIFormPlugin_28", "isc-iscb-platform-formplugin"), param, FILTER_FIELD);
        }

    }

    /**
     * 解析导入的字段
     */
    private Map<String, List<String>> parseImportFields(String str, StringBuilder errorInfo) {
        // Splits pasted text into lines, skipping blank ones. An undotted name goes under "$"; a
        // dotted one splits at its last dot, so "a.b.c" adds "c" under key "a.b". A line that
        // begins with a dot is reported in errorInfo.
        Map<String, List<String>> fields = new HashMap<>();
        String[] splits = str.split("\n");
        for (String split : splits) {
            String s = D.s(split);
            if (s == null) {
                continue;
            }
            s = s.trim();
            int index = s.lastIndexOf('.');
            if (index < 0) {
                List<String> list = fields.computeIfAbsent("$", (v) -> new ArrayList<>());
                list.add(s);
            } else {
                if (StringUtil.isEmpty(s.split("\\.")[0])) {
                    errorInfo.append(ResManager.loadKDString("不存在属性", "MetaSchemaAsAPIFormPlugin_29", "isc-iscb-platform-formplugin")).append(s).append(ResManager.loadKDString("! 请修改后重新导入;",
                            "MetaSchemaAsAPIFormPlugin_30", "isc-iscb-platform-formplugin")).append("\r\n");
                } else {
                    String key = s.substring(0, index);
                    String field = s.substring(index + 1);
                    List<String> list = fields.computeIfAbsent(key, (v) -> new ArrayList<>());
                    list.add(field);
                }
            }
        }
        return fields;
    }

    /**
     * 初始化集成对象对应字段 属性组的数据
     */
    public Map<String, Map<String, DynamicObject>> initMetaMap(DynamicObject meta, Map<String, List<String>> fieldMap, StringBuilder errorInfo) {
        Map<String, Map<String, DynamicObject>> metaMap = new HashMap<>();
        Map<String, DynamicObject> propMap = getPropertyMap(meta);
        metaMap.put("$", propMap);
        for (String key : fieldMap.keySet()) {
            if (key.equals("$")) continue;
            Map<String, DynamicObject> sub = recurive(meta, propMap, key, errorInfo, key);
            if (sub == null) continue;
            metaMap.put(key, sub);
        }
        return metaMap;
    }

    /**
     * Resolves a dotted path one segment at a time: each segment must be a property whose
     * data_schema points to another schema, whose properties are searched for the next segment.
     * For "entry.sub" it returns the properties of sub's schema. The original key is passed only
     * for error messages.
     */
    private Map<String, DynamicObject> recurive(DynamicObject meta, Map<String, DynamicObject> parent, String fieldName, StringBuilder errorInfo, String key) {
        int index = fieldName.indexOf('.');
        if (index > 0) {
            String parentKey = fieldName.substring(0, index);
            DynamicObject temp = getRefMeta(meta, parent, parentKey, errorInfo, key);
            if (temp == null) {
                return null;
            }
            Map<String, DynamicObject> propertyMap = getPropertyMap(temp);
            return recurive(meta, propertyMap, fieldName.substring(index + 1), errorInfo, key);
        } else {
            DynamicObject temp = getRefMeta(meta, parent, fieldName, errorInfo, key);
            if (temp == null) {
                return null;
            }
            return getPropertyMap(temp);
        }
    }

    /**
     * Builds the label path of a parent key, each label followed by a dot: for "entry.sub" with
     * labels "Lines" and "Sub" it recurses with prefix "Lines." and returns "Lines.Sub.".
     */
    private String getFullName(DynamicObject meta, String s, String name) {
        Map<String, DynamicObject> entriesProps = getEntriesProps(meta);
        int index = s.indexOf('.');
        if (index > 0) {
            String substring = s.substring(0, index);
            DynamicObject object = entriesProps.get(substring);
            String dataSchema = object.getString(DATA_SCHEMA);
            DynamicObject item = JsonSampleUtil.findMetaByDataSchema(meta, dataSchema);
            // 放上级数据的名称
            String prop_label = object.getString(PROP_LABEL) + '.';
            name = name + getFullName(item, s.substring(index + 1), prop_label);
        } else {
            name = name + entriesProps.get(s).getString(PROP_LABEL) + '.';
        }
        return name;
    }

    private Map<String, DynamicObject> getEntriesProps(DynamicObject meta) {
        Map<String, DynamicObject> map = new HashMap<>();
        DynamicObjectCollection prop_entryentity = meta.getDynamicObjectCollection(ENTRIES_PROP_ENTRYENTITY);
        for (DynamicObject object : prop_entryentity) {
            map.put(object.getString(PROP_NAME), object);
        }
        return map;
    }


    /**
     * Returns the schema that a property refers to, or null after recording why: the property is
     * missing, its data_schema is empty, or the schema lookup returns an object without an id.
     */
    private DynamicObject getRefMeta(DynamicObject meta, Map<String, DynamicObject> parent, String field, StringBuilder errorInfo, String fieldName) {
        DynamicObject prop = parent.get(field);
        if (prop == null) {
            errorInfo.append(ResManager.loadKDString("不存在属性", "MetaSchemaAsAPIFormPlugin_29", "isc-iscb-platform-formplugin")).append(field).append(ResManager.loadKDString("! 请修改后重新导入;",
                    "MetaSchemaAsAPIFormPlugin_30", "isc-iscb-platform-formplugin")).append("\r\n");
            return null;
        }
        String dataSchema = D.s(prop.getString(DATA_SCHEMA));
        if (dataSchema == null) {
            errorInfo.append(fieldName).append(ResManager.loadKDString("所关联的数据模型为空! 请修改后重新导入;", "MetaSchemaAsAPIFormPlugin_31",
                    "isc-iscb-platform-formplugin")).append("\r\n");
            return null;
        }
        DynamicObject item = JsonSampleUtil.findMetaByDataSchema(meta, dataSchema);
        if (item.get("id") == null) {
            errorInfo.append(fieldName).append(ResManager.loadKDString("中未找到", "MetaSchemaAsAPIFormPlugin_32", "isc-iscb-platform-formplugin")).append(dataSchema).append(ResManager.loadKDString("对应的集成对象! 请修改后重新导入;", "MetaSchemaAsAPIFormPlugin_33",
                    "isc-iscb-platform-formplugin")).append("\r\n");
            return null;
        }
        return item;
    }

    /**
     * Indexes the schema's properties by name; a repeated name keeps the later row.
     */
    private Map<String, DynamicObject> getPropertyMap(DynamicObject meta) {
        DynamicObjectCollection properties = meta.getDynamicObjectCollection("prop_entryentity");
        Map<String, DynamicObject> map = new HashMap<>(properties.size());
        for (DynamicObject item : properties) {
            map.put(item.getString("prop_name"), item);
        }
        return map;
    }

    /**
     * Builds the test-call input. The input rows are passed to MetaApiDocBuilder together with the
     * map `requires`. For EXECUTE, or when the API has filters, that map is the input itself;
     * otherwise it is passed with the schema id to JsonSampleUtil to build the sample object.
     */
    @Override
    protected Map<String, Object> getTestInputParams(DynamicObject api) {
        DynamicObjectCollection inputs = api.getDynamicObjectCollection(INPUTS2);

        Map<String, Object> requires = new HashMap<>();
        if (!inputs.isEmpty()) {
            MetaApiDocBuilder.existInputsOrOutputs(inputs, requires, INPUT_DATA_TYPE2, INPUT_FIELD2);
        }
        Map<String, Object> inputData;
        if (OPERATION.EXECUTE.name().equals(api.get(OPERATOR)) || MetaApiDocBuilder.hasFilter(api)) {
            inputData = requires;
        } else {
            Object metadataId = api.get(METADATA_ID);
            DynamicObject metaSchema = BusinessDataServiceHelper.loadSingle(metadataId, ISC_METADATA_SCHEMA);
            inputData = JsonSampleUtil.toJSONObject(metaSchema.getLong("id"), requires);

        }
        return inputData;
    }

    /**
     * Loads the saved APIs by id and exports each as XML; a failure on one API is shown and the
     * loop moves on to the rest.
     */
    @Override
    protected void generateXml(List<Object> successPkIds, IFormView view) {
        DynamicObject[] metaApis =
                BusinessDataServiceHelper.load(
                        successPkIds.toArray(), EntityMetadataCache.getDataEntityType(ISC_APIC_BY_META_SCHEMA));

        for (DynamicObject api : metaApis) {
            try {
                new ExportMetaApiToXml(api).export(view);
            } catch (Exception e) {
                FormOpener.showErrorMessage(view, e);
            }
        }
    }

    /**
     * Generates and downloads a PDF per saved API, named from getDownloadFileName plus ".pdf"; a
     * failure on one API is shown and the rest still run.
     */
    @Override
    protected void generatePdf(List<Object> successPkIds, IFormView view) {
        DynamicObject[] apis =
                BusinessDataServiceHelper.load(
                        successPkIds.toArray(), EntityMetadataCache.getDataEntityType(ISC_APIC_BY_META_SCHEMA));

        for (DynamicObject api : apis) {
            try {
                String file = ExportDocForMetaSchemaAPI.generateDoc(api);
                ExportAndImportFormUtil.download(view, file, ExportAndImportFormUtil.getDownloadFileName(api) + ".pdf");
            } catch (Exception e) {
                FormOpener.showErrorMessage(view, e);
            }
        }
    }

    /**
     * Message text that follows the operation name when outputs were rewritten to primary key plus
     * result type.
     */
    private static String getOutputTip() {
        return ResManager.loadKDString("操作只会返回主键及操作保存类型，不符合要求的输出参数分录会自动删除",
                "MetaSchemaAsAPIFormPlugin_34", "isc-iscb-platform-formplugin");
    }
}
