/*
 * Backs the editing form of a data-copy integration scheme and keeps its entries consistent: field
 * mappings, relation mappings, filters, sorts, query parameters, dependent functions and target
 * actions. Event handlers read the source and target schema ids from the form model, load schema
 * metadata through the business data service, write derived values back into entry rows and then
 * refresh the affected grid. Pickers and editors open as child forms with a callback action id.
 * closedCallBack routes what they return by that id, and usually writes it into the row index
 * carried under "$row". Saving runs a chain of checks in beforeDoOperation, any of which can
 * cancel; after a save, license and trigger state are checked. Enabled start schemes block save
 * and modify until the user agrees to disable them, which runs disable_trigger and then modify.
 */
package kd.isc.iscb.formplugin.dc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.StringUtils;
import kd.isc.iscb.formplugin.dc.file.CommonPluginUtil;
import kd.isc.iscb.formplugin.dc.trigger.DataCopyTriggerListPlugin;
import kd.isc.iscb.formplugin.util.AutoMappingUtil;
import kd.isc.iscb.formplugin.util.CssSetter;
import kd.isc.iscb.formplugin.util.CustomFunctionUtil;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.formplugin.util.ScriptCommonUtil;
import kd.isc.iscb.formplugin.util.SetFilterUtil;
import kd.isc.iscb.platform.core.apic.ExternalApiMeta;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.license.IscLicenseUtil;
import kd.isc.iscb.platform.core.meta.MetaSchemaUtil;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.platform.core.util.CommonUtil;
import kd.isc.iscb.platform.core.util.DynamicObjectUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 数据复制
 */
public class DataCopyFormPlugin extends AbstractFormPlugin
        implements BeforeF7SelectListener, AfterF7SelectListener, RowClickEventListener, CellClickListener,IDataModelChangeListener {

    /**
     * The constants from here to TYPE_QUERY name model fields, entry entities, entity numbers,
     * control keys and callback action ids used below. Several names ending in 2 hold the same
     * string as a public constant further down; SRC_DESC2 and SRC_DESC are both "src_desc". Either
     * name reaches the same model property.
     */
    private static final String PARAM_TYPE = "param_type";
    private static final String PLUGIN_NAME = "plugin_name";
    private static final String REMARK = "remark";
    private static final String SRC_RETRIEVE_SCRIPT = "src_retrieve_script";
    private static final String TARGET_SCRIPT = "target_script";
    private static final String MAPPING_SCRIPT = "mapping_script";
    private static final String FIELD = "field";
    private static final String SCRIPT = "script";
    private static final String READER_SCRIPT = "reader_script";
    private static final String ENABLE = "enable";
    private static final String DATA_COPY = "data_copy";
    private static final String ISC_META_PROPERTIES = "isc_meta_properties";
    private static final String GET_SCRIPT = "get_script";
    private static final String GET_SORT = "get_sort";
    private static final String GET_RELATION = "get_relation";
    private static final String GET_FILTER = "get_filter";
    private static final String PARAM_LABEL = "param_label";
    private static final String PARAM_REMARK = "param_remark";
    private static final String PARAM_NUMBER = "param_number";
    private static final String PARAM_ENTRYENTITY = "param_entryentity";
    private static final String PARAMS_REMARK = "params_remark";
    private static final String PARAMS_DATA_TYPE = "params_data_type";
    private static final String PARAMS_LABEL = "params_label";
    private static final String PROP_ENTRYENTITY2 = "prop_entryentity";
    private static final String PROP_NAME = "prop_name";
    private static final String FILTER_VALUE_FIXED = "filter_value_fixed";
    private static final String FILTER_VALUE_VAR = "filter_value_var";
    private static final String NUMBER = "number";
    private static final String SUPPORTS_FILE_COPY = "supports_file_copy";
    private static final String SORT_FIELD = "sort_field";
    private static final String DATA_TABLE_ID2 = "data_table_id";
    private static final String ISC_DATA_COPY_TRIGGER = "isc_data_copy_trigger";
    private static final String REL_REF_TABLE = "ref_table";
    private static final String REL_ENTRY_TABLE = "entry_table";
    private static final String VALUE_CONVER_RULE = "value_conver_rule";
    private static final String TABLE_DATA_SOURCE = "table_data_source";
    private static final String DATA_TARGET_ID = "data_target_id";
    private static final String DB_LINK_ID = "dblink_id";
    private static final String ISC_DATA_SOURCE = "isc_data_source";
    private static final String DB_LINK = "dblink";
    private static final String DATA_SOURCE_ID = "data_source_id";
    private static final String IS_CUSTOMIZED = "is_customized";
    private static final String DISABLE_TRIGGER = "disable_trigger";
    private static final String ISC_META_PROPERTY_TREE = "isc_meta_property_tree";
    private static final String GET_PROPERTY = "get_property";
    /**
     * Key carried both in child-form parameters and in returned data. For the property tree it is
     * "src" or "tar". For the relation field picker it holds the relation column being edited, and
     * setRelationMappingColumnValues uses the returned value as the name of the row property to
     * set.
     */
    private static final String DATA_COPY_DIRECTION_TYPE = "$type";
    private static final String TARGET_SCHEMA_ID = "target_schema_id";
    /**
     * Schema type values that choose the layout in initSrcDataRelatedCtrl. STRUCT shows the source
     * retrieve-script panel and hides filter and sort. QUERY shows filter only and also drives the
     * parameter rows. Any other type shows filter and sort.
     */
    private static final String TYPE_STRUCT = "STRUCT";
    private static final String SOURCE_SCHEMA_ID = "source_schema_id";
    private static final String SELECT_TAB = "select_tab";
    private static final String OPER_CREATE_MAP = "oper_create_map";
    private static final String PARAM_ENTRIES = "param_entries";
    private static final String TYPE_QUERY = "QUERY";

    // 映射实体标识
    private static final String MASTER_TABLE_SOURCE2 = "master_table_source";
    private static final String ISC_METADATA_SCHEMA = "isc_metadata_schema";
    private static final String SRC_DESC2 = "src_desc";
    private static final String TAR_DESC2 = "tar_desc";
    private static final String MAPPING_TAR_COLUMN2 = "mapping_tar_column";

    private static final String MASTER_REF_FIELD2 = "master_ref_field";
    private static final String MASTER_FIELD2 = "master_field";

    private static final String SORT_ENTRIES2 = "sort_entries";
    private static final String RELATION_MAPPING2 = "relation_mapping";
    private static final String FILTER_ENTRIES2 = "filter_entries";
    private static final String MAPPING_ENTRIES2 = "mapping_entries";
    private static final String PARAMS_NAME2 = "params_name";
    private static final String RELATION_ALIAS_2 = "relation_alias";


    // 实体标识
    public static final String TARGET_SCHEMA = "target_schema";
    public static final String SOURCE_SCHEMA = "source_schema";
    public static final String MASTER_TABLE = "master_table";
    public static final String DATA_TABLE = "data_table";

    public static final String RELATION_ALIAS = "relation_alias";

    public static final String PARAMS_NAME = "params_name";
    public static final String MAPPING_ENTRIES = "mapping_entries";
    public static final String FILTER_ENTRIES = "filter_entries";
    public static final String RELATION_MAPPING = "relation_mapping";
    public static final String SORT_ENTRIES = "sort_entries";
    public static final String MASTER_FIELD = "master_field";
    public static final String MASTER_REF_FIELD = "master_ref_field";
    public static final String MAPPING_TAR_COLUMN = "mapping_tar_column";
    public static final String MAPPING_SRC_COLUMN = "mapping_src_column";
    public static final String CANDIDATE_KEY = "candidate_key";
    public static final String WRITE_BACK_RULE = "write_back_rule";
    public static final String TAR_DESC = "tar_desc";
    public static final String SRC_DESC = "src_desc";
    public static final String FILTER_COLUMN = "filter_column";
    public static final String FILTER_LABEL = "filter_label";
    public static final String RELATION_TYPE = "relation_type";

    // 额外属性
    public static final String BATCH_ADD = "batch_add";

    /**
     * Entry of dependent resources. Each row has a res_category; rows marked as external APIs also
     * get res_ds set to the API group name.
     */
    private static final String FUNCTION_ENTRY = "function_entryentity";
    private static final String FUNCTION_NUMBER = "function_number";
    private static final String CUSTOM_FUNCTION = "custom_function";

    /**
     * Container keys whose visibility depends on the source schema type; see the load*Setting
     * methods.
     */
    private static final String SORT_PANEL = "advconap4";
    private static final String FILTER_PANEL = "advconap1";
    private static final String SRC_RETRIEVE_PANEL = "src_retrieve_panel";
    /**
     * res_category value that marks a function row as an external API rather than a custom
     * function.
     */
    private static final String ISC_APIC_FOR_EXTERNAL_API = "isc_apic_for_external_api";

    private static final Log LOGGER = LogFactory.getLog(DataCopyFormPlugin.class);

    /**
     * Before the data is bound, fills each relation row's master table data source from the cached
     * metadata schema's group. checkMasterAndSubTable later compares master_table_source_id with
     * table_data_source_id, so rows left without this value skip that comparison.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        
        DynamicObjectCollection relations = getModel().getDataEntity(true).getDynamicObjectCollection("relation_mapping");
        for (DynamicObject relation : relations) {
            DynamicObject obj = relation.getDynamicObject("master_table");
            // Relation rows without a master table keep an empty master source.
            if (obj == null)
                continue;

            Object pkValue = obj.getPkValue();
            DynamicObject meta = BusinessDataServiceHelper.loadSingleFromCache(pkValue, ISC_METADATA_SCHEMA);
            relation.set(MASTER_TABLE_SOURCE2, meta.getDynamicObject("group"));
        }
        
        resetResEntries();
    }

    /**
     * Normalises the dependent-resource rows. A row with a custom function id but no res_category
     * is given the category isc_custom_function, and its function object is loaded into
     * custom_function. External API rows get res_ds refreshed from their API group. A row with
     * function id 0 and no category is left as it is.
     */
    private void resetResEntries() {
        DynamicObjectCollection resEntries = getModel().getDataEntity().getDynamicObjectCollection(FUNCTION_ENTRY);
        for (DynamicObject resEntry : resEntries) {
            long resId = D.l(resEntry.get("custom_function_id"));
            String resType = D.s(resEntry.get("res_category"));
            if (resId != 0L && resType == null) {
                resEntry.set("res_category", "isc_custom_function");
                DynamicObject resObj = BusinessDataServiceHelper.loadSingle(resId, "isc_custom_function");
                resEntry.set("custom_function", resObj);
            } else if(ISC_APIC_FOR_EXTERNAL_API.equals(resType)) {
                resEntry.set("res_ds", getExtAPIGroupName(resId));
            }
        }
    }

    /**
     * Reads the external API meta by id, takes its group object and returns the group's name
     * passed through StringUtil.trim with a limit of 255.
     */
    private String getExtAPIGroupName(long resId) {
        DynamicObject externalApi = ExternalApiMeta.get(resId).getDynamicObject();
        DynamicObject group = externalApi.getDynamicObject("group");
        return StringUtil.trim(group.getString("name"), 255);
    }

    /**
     * Runs after the data has been bound. In edit status with a QUERY source schema, it first
     * rebuilds the parameter rows from the schema's current parameters merged with the scheme's
     * own rows, so parameters added to or removed from the schema show up. It then fills the
     * target-action combo and the filter-variable combo and locks the schema-derived parameter
     * rows. It applies the category, hides the create-map operation, sets the panels for the
     * source type and activates the first tab once.
     */
    @Override
    public void afterBindData(EventObject e) {

        BillShowParameter billShowParameter = (BillShowParameter) getView().getFormShowParameter();
        if (billShowParameter.getBillStatus().equals(BillOperationStatus.EDIT)) {
            Object schemaId = getModel().getValue(SOURCE_SCHEMA_ID);
            // A null schema id, or one that converts to 0, means no source is chosen yet, so no
            // parameter rebuild happens.
            if (schemaId != null && D.i(schemaId) != 0) {
                DynamicObject metadataSchema = BusinessDataServiceHelper.loadSingle(schemaId, ISC_METADATA_SCHEMA);
                if (TYPE_QUERY.equals(metadataSchema.getString("type"))) {
                    resetParamsEntryData(metadataSchema);
                    getView().updateView(PARAM_ENTRIES);
                }
            }
        }

        super.afterBindData(e);
        // Passing null makes initCombo behave as on first load: it refreshes the action combo
        // whenever a target schema is set.
        initCombo(null);
        initFilterParamsCombo();
        // Must run after the parameter rows exist, because it locks cells row by row.
        setParamsEntryStyle();

        setCategory();

        // 初始隐藏
        getView().setVisible(false, OPER_CREATE_MAP);

        // Hides or shows panels for the current source type; propertyChanged repeats this when the
        // source schema changes.
        initSrcDataRelatedCtrl();

        selectTab();

    }

    /**
     * Activates "tabpageap" once per page. After the first call the page cache holds SELECT_TAB as
     * "true", so later rebinds do not pull the user back to the first tab.
     */
    private void selectTab() {

        if (!D.x(getPageCache().get(SELECT_TAB))) {
            Tab tabCtrl = this.getView().getControl("tabap");
            tabCtrl.activeTab("tabpageap");
            getPageCache().put(SELECT_TAB, "true");
        }
    }

    /**
     * 初始化源对象数据相关控件
     */
    private void initSrcDataRelatedCtrl() {

        // Loads the source schema to read its type. STRUCT, QUERY and any other type each get
        // their own panel layout. With no source schema the default layout applies, in which
        // filter and sort are shown and the retrieve panel is hidden.
        Object srcSchemaId = getModel().getValue(SOURCE_SCHEMA_ID);
        if (D.l(srcSchemaId) != 0L) {
            DynamicObject dataSchema = BusinessDataServiceHelper.loadSingle(srcSchemaId, ISC_METADATA_SCHEMA);
            String type = dataSchema.getString("type");
            if (TYPE_STRUCT.equals(type)) {
                loadSrcIsStructCtrlSetting();
            } else if (TYPE_QUERY.equals(type)) {
                loadSrcIsQueryCtrlSetting();
            } else {
                loadDefaultVisbleSetting();
            }

        } else {
            loadDefaultVisbleSetting();
        }
    }

    /**
     * QUERY source: sorting is not offered, and filtering stays available.
     */
    private void loadSrcIsQueryCtrlSetting() {
        // 源-数据表：隐藏
        getView().setVisible(false, SRC_RETRIEVE_PANEL);

        // 过滤条件：显示
        getView().setVisible(true, FILTER_PANEL);
        // 排序字段：隐藏
        getView().setVisible(false, SORT_PANEL);
    }

    /**
     * STRUCT source: only the retrieve-script panel is shown. Any filter rows are also dropped on
     * save by clearFilterEntriesIfSrcSchemaIsStruct.
     */
    private void loadSrcIsStructCtrlSetting() {
        // 源-类型（数据表：显示）
        getView().setVisible(true, SRC_RETRIEVE_PANEL);

        // 过滤条件：隐藏
        getView().setVisible(false, FILTER_PANEL);
        // 排序字段：隐藏
        getView().setVisible(false, SORT_PANEL);
    }

    /**
     * 默认：可修改控件均显示
     */
    private void loadDefaultVisbleSetting() {
        // 源-数据表：隐藏
        getView().setVisible(false, SRC_RETRIEVE_PANEL);

        // 过滤条件：显示
        getView().setVisible(true, FILTER_PANEL);
        // 排序字段：显示
        getView().setVisible(true, SORT_PANEL);
    }

    /**
     * 传入所属分类参数
     */
    private void setCategory() {
        // Copies the schema_category_id custom parameter into schema_category when the form was
        // opened with a non-empty value, so the scheme starts in that category.
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        Object nodeId = params.get("schema_category_id");
        if (!ObjectUtils.isEmpty(nodeId)) {
            getModel().setValue("schema_category", nodeId);
        }
    }

    /**
     * True when the description text contains "ENUM" or "REF" anywhere. For example, "Customer -
     * REF" gives true, while null or an empty text gives false. Descriptions have the form "label
     * - type", as in appendAttachmentMapping.
     */
    private boolean isRefOrEnum(String desc) {

        return StringUtils.isNotEmpty(desc) && (desc.contains("ENUM") || desc.contains("REF"));
    }

    /**
     * 行点击
     */
    public void entryRowClick(RowClickEvent evt) {
        // Ignores clicks with a negative row index. Reads the grid's first selected row rather
        // than the event row, and shows the create-map operation only when the source or target
        // field is a reference or enum. Otherwise it hides that operation again.
        if (evt.getRow() < 0)
            return;
        EntryGrid entryGrid = (EntryGrid) evt.getSource();
        DynamicObject entryRowEntity = getModel().getEntryRowEntity(MAPPING_ENTRIES, entryGrid.getSelectRows()[0]);
        if (entryRowEntity != null) {
            String tar_desc = entryRowEntity.getString(TAR_DESC);
            String src_desc = entryRowEntity.getString(SRC_DESC);

            if (!isRefOrEnum(tar_desc) && !isRefOrEnum(src_desc)) {

                getView().setVisible(false, OPER_CREATE_MAP);
            } else {
                getView().setVisible(true, OPER_CREATE_MAP);
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The four script buttons are handled in click(). Each handler below fires only for the
        // controls registered here.
        addClickListeners("edit_mapping_script", "edit_reader_script", "edit_target_script",
                "edit_src_retrieve_script");

        BasedataEdit srcBasedata = this.getView().getControl(SOURCE_SCHEMA);
        srcBasedata.addBeforeF7SelectListener(this);

        BasedataEdit tarBasedata = this.getView().getControl(TARGET_SCHEMA);
        tarBasedata.addBeforeF7SelectListener(this);

        BasedataEdit masterTable = this.getView().getControl(MASTER_TABLE);
        masterTable.addBeforeF7SelectListener(this);

        BasedataEdit dataTable = this.getView().getControl(DATA_TABLE);
        dataTable.addBeforeF7SelectListener(this);
        // Only data_table also gets an after-select hook, which fills the row's table data source
        // right after a pick.
        dataTable.addAfterF7SelectListener(this);

        // 增加回写规则基础资料过滤
        BasedataEdit write_back_rule = (BasedataEdit) getView().getControl(WRITE_BACK_RULE);
        write_back_rule.addBeforeF7SelectListener(this);

        EntryGrid mappingEntries = this.getView().getControl(MAPPING_ENTRIES);
        mappingEntries.addRowClickListener(this);
        // The row click on mapping entries drives the create-map operation's visibility. Cell
        // listeners on this and the next four grids deliver the double clicks handled in
        // cellDoubleClick.
        mappingEntries.addCellClickListener(this);

        EntryGrid filterEntries = this.getView().getControl(FILTER_ENTRIES);
        filterEntries.addCellClickListener(this);

        EntryGrid relationEntries = this.getView().getControl(RELATION_MAPPING);
        relationEntries.addCellClickListener(this);

        EntryGrid sortEntries = this.getView().getControl(SORT_ENTRIES);
        sortEntries.addCellClickListener(this);

        EntryGrid target_actions_entries = this.getView().getControl("target_actions");
        target_actions_entries.addCellClickListener(this);

        Toolbar mbar = this.getView().getControl("advcontoolbarap");
        // Toolbar items of the mapping panel, such as batch_add, arrive in itemClick.
        mbar.addItemClickListener(this);
    }

    /**
     * 工具栏按钮点击事件
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // 批量添加
        if (BATCH_ADD.equals(evt.getItemKey())) {
            // The value is cast to Long; 0 means no target schema is selected, which stops the
            // action with a message.
            long tarId = (Long) getModel().getValue("target_schema_id");
            if (tarId == 0L) {
                getView().showMessage(
                        ResManager.loadKDString("请选择目标对象。", "DataCopyFormPlugin_0", "isc-iscb-platform-formplugin"));
                return;
            }
            Map<String, Object> param = new HashMap<String, Object>();
            param.put("operation", "batch_add");
            param.put("id", tarId);
            param.put(DATA_COPY_DIRECTION_TYPE, "tar");
            param.put(RELATION_MAPPING, DynamicObjectUtil.objectCollection2List(getModel().getEntryEntity(RELATION_MAPPING)));
            FormOpener.showForm(this, ISC_META_PROPERTY_TREE,
                    ResManager.loadKDString("选择目标对象属性", "DataCopyFormPlugin_1", "isc-iscb-platform-formplugin"), param,
                    GET_PROPERTY);
        }
    }

    /**
     * Gatekeeper for operations. Only AbstractOperate sources are handled. For "save" the checks
     * run in a fixed order, and the first failure cancels and returns. Warnings that do not cancel
     * come next, then target-field duplicates and candidate-key checks. Filter rows are cleared
     * for STRUCT sources at the end. Any exception anywhere cancels the operation and shows the
     * error.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        try {
            if (!(args.getSource() instanceof AbstractOperate)) {
                return;
            }
            AbstractOperate oper = (AbstractOperate) args.getSource();
            String operateKey = oper.getOperateKey();
            if ("save".equals(operateKey)) {
                // One validator is built per save and shared by the validation steps below.
                DataCopyValidator validator = new DataCopyValidator(this, getModel(), getView());
                if (validator.hasEntry()) {
                    args.setCancel(true);
                    return;
                }

                // At least one candidate key must be marked in the mappings of the main table,
                // otherwise the save stops with a three-second tip.
                if (!validator.hasCandidateKeys()) {
                    getView().showTipNotification(
                            ResManager.loadKDString("主表缺少候选键！", "DataCopyFormPlugin_2", "isc-iscb-platform-formplugin"),
                            3000);
                    args.setCancel(true);
                    return;
                }
                if (CommonPluginUtil.checkFilterEntries(getView(), getModel())) {
                    args.setCancel(true);
                    return;
                }

                if (!validator.checkRelationTable()) {
                    args.setCancel(true);
                    return;
                }
                if (!validator.checkDeleteOp()) {
                    args.setCancel(true);
                    return;
                }

                // Enabled start schemes ("1") block the save. If the user confirms,
                // confirmCallBack runs disable_trigger, and afterDoOperation then disables the
                // triggers and invokes modify.
                if (hasTriggerByEnable("1")) {
                    args.setCancel(true);
                    String tips =
                            ResManager.loadKDString("禁用启动方案才能保存集成方案，是否禁用？", "DataCopyFormPlugin_3", "isc-iscb-platform-formplugin");
                    showConfirm(tips);
                    return;
                }

                // Relation rows that point at a table with no primary key cannot be saved; see
                // hasNoPKEntries for which table each relation type needs.
                if (hasNoPKEntries()) {
                    getView().showTipNotification(
                            ResManager.loadKDString("关系映射中存在无主键值数据表!", "DataCopyFormPlugin_4", "isc-iscb-platform-formplugin"),
                            3000);
                    args.setCancel(true);
                    return;
                }

                // The first call checks duplicate function numbers with the default message. The
                // second checks duplicate function objects with its own message, and the third
                // checks duplicate parameter names.
                if (CustomFunctionUtil.isEntryDuplicate(FUNCTION_ENTRY, FUNCTION_NUMBER, getModel(), getView())) {
                    args.setCancel(true);
                    return;
                }
                if (CustomFunctionUtil.isEntryDuplicate(FUNCTION_ENTRY, CUSTOM_FUNCTION, getModel(), getView(),
                        ResManager.loadKDString("依赖函数不允许重复，请修改！", "DataCopyFormPlugin_5", "isc-iscb-platform-formplugin"))) {
                    args.setCancel(true);
                    return;
                }
             // 检查参数字段
                if (CustomFunctionUtil.isEntryDuplicate(PARAM_ENTRIES, PARAMS_NAME, getModel(), getView())) {
                    args.setCancel(true);
                    return;
                }
                
                // These findings only warn; the save is not cancelled. Each text already ends in
                // two newlines, so two findings render as "1.<first>\n\n2.<second>\n\n" inside a
                // single error dialog.
                if(!args.isCancel()) {
                	List<String> warnTexts = checkConverRuleOnSave();
                	warnTexts.addAll(checkRelationMappingOnSave());
                	if(!warnTexts.isEmpty()) {
                		StringBuilder sb = new StringBuilder();
                		for(int i=0; i<warnTexts.size(); i++) {
                			sb.append(i+1).append('.').append(warnTexts.get(i));
                		}
                		FormOpener.showErrorMessage(getView(), ResManager.loadKDString("方案保存成功，但如下值转换规则或关系映射对象可能出错，请检查!", "DataCopyFormPlugin_6", "isc-iscb-platform-formplugin"), sb.toString());
                	}
                }

                // Duplicated main-table target columns cancel here; duplicated entry columns only
                // warn.
                checkTarField(args);
                if (!args.isCancel()) {
                    validator.checkCandidateKeyEntrySeq(args);
                }

                // Checks that every candidate key of the target schema is mapped. Nothing here
                // sets the cancel flag directly, so a failure surfaces as an exception that the
                // catch below turns into a cancel with an error dialog.
                if (!args.isCancel()) {
                    // 校验所有的候选键均被映射
                    validator.checkCandidateKey((Long) getModel().getValue(TARGET_SCHEMA_ID),
                            validator.getEntryCandidateKeysByLogo(MAPPING_ENTRIES, MAPPING_TAR_COLUMN, CANDIDATE_KEY));
                }

                // 当来源对象为“数据表”时，则忽略“过滤字段”
                clearFilterEntriesIfSrcSchemaIsStruct();
                // The filter clearing just above runs even if the tail steps cancelled the save.
                return;
            } else if ("check_schema".equals(operateKey) || "update_field_desc".equals(operateKey)) {
                DataCopyValidator validator = new DataCopyValidator(this, getModel(), getView());
                if (validator.checkSource() && validator.checkTarget()) {
                    return;
                } else {
                    args.setCancel(true);
                    return;
                }
            } else if ("deleteentry3".equals(operateKey)) {
                // Deleting a parameter row that came from the schema (is_customized false) is
                // refused. If no row is current, the lookup throws, and the catch cancels the
                // operation.
                int currentRow = getModel().getEntryCurrentRowIndex(PARAM_ENTRIES);
                DynamicObjectCollection entryEntity = getModel().getEntryEntity(PARAM_ENTRIES);
                if (Boolean.FALSE.equals(((DynamicObject) entryEntity.get(currentRow)).get(IS_CUSTOMIZED))) {
                    getView().showTipNotification(ResManager.loadKDString("非自定义参数字段不允许删除！",
                            "DataCopyFormPlugin_7", "isc-iscb-platform-formplugin"));

                    args.setCancel(true);
                }
                return;
            } else if ("modify".equals(operateKey) && hasTriggerByEnable("1")) {
                args.setCancel(true);
                String tips = ResManager.loadKDString("禁用启动方案才能修改集成方案，是否禁用？",
                        "DataCopyFormPlugin_8", "isc-iscb-platform-formplugin");
                showConfirm(tips);
                return;
            }
        } catch (Exception e) {
            args.setCancel(true);
            FormOpener.showErrorMessage(getView(), e);
        }

    }

    /**
     * Runs the source and target schema checks and turns two Oracle errors, ORA-00942 and
     * ORA-01702, found in the cause message, into two-second tips saying that saving is not
     * affected. Other exceptions are only logged.
     */
    private void checkIndex(DataCopyValidator validator) {
        try {
            validator.checkSource();
            validator.checkTarget();
        } catch (Exception e) {
            LOGGER.warn(e);
            String message = e.getCause().getMessage();
            String msg = null;
            if (message.contains("ORA-00942")) {
                msg =
                        ResManager.loadKDString("检查索引信息时发生异常：ORA-00942，未定义的表或视图。此异常不影响集成方案的保存。",
                                "DataCopyFormPlugin_63", "isc-iscb-platform-formplugin");
                getView().showTipNotification(msg, 2000);
            } else if (message.contains("ORA-01702")) {
                msg =
                        ResManager.loadKDString("检查索引信息时发生异常：ORA-01702，可能是数据库视图，不支持获取索引信息。此异常不影响集成方案的保存。",
                                "DataCopyFormPlugin_64", "isc-iscb-platform-formplugin");
                getView().showTipNotification(msg, 2000);
            }
        }
    }

    /**
     * A STRUCT source ignores filter fields, so its rows are dropped from the entity being saved.
     * Testing for an empty collection first avoids loading the schema when there is nothing to
     * clear.
     */
    private void clearFilterEntriesIfSrcSchemaIsStruct() {
        DynamicObjectCollection filterEntries = getModel().getDataEntity().getDynamicObjectCollection(FILTER_ENTRIES);
        if (!filterEntries.isEmpty() && srcSchemaTypeIsStruct()) {
            filterEntries.clear();
        }
    }

    /**
     * Loads only the "type" property. Returns false when no source schema is set.
     */
    private boolean srcSchemaTypeIsStruct() {
        Object srcSchemaId = getModel().getValue(SOURCE_SCHEMA_ID);
        if (D.l(srcSchemaId) != 0L) {
            DynamicObject dataSchema = BusinessDataServiceHelper.loadSingle(srcSchemaId, ISC_METADATA_SCHEMA, "type");
            return TYPE_STRUCT.equals(dataSchema.getString("type"));
        }
        return false;
    }

    /**
     * Groups the mapping rows by target column. A main-table column (no dot) mapped twice shows an
     * error and cancels the save. Only when there is no such duplicate are entry columns (with a
     * dot) checked; their duplicates produce a warning with an explanatory text appended, and the
     * save goes on.
     */
    private void checkTarField(BeforeDoOperationEventArgs args) {
        if (!args.isCancel()) {
            DynamicObjectCollection mappings = this.getModel().getDataEntity(true).getDynamicObjectCollection(MAPPING_ENTRIES);
            Pair<Map<String, List<DynamicObject>>, Map<String, List<DynamicObject>>> tarFieldGroup = groupEntryByTarFieldName(mappings);

            StringBuilder tipsBill = generateTipMessage(tarFieldGroup.getA());
            if (tipsBill.length() > 0) {
                FormOpener
                        .showErrorMessage(getView(),
                                ResManager.loadKDString("保存失败，以下目标主表的字段都重复配置了，请检查：",
                                        "DataCopyFormPlugin_9", "isc-iscb-platform-formplugin"),
                                tipsBill.toString());
                args.setCancel(true);
            } else {
                StringBuilder tipsEntry = generateTipMessage(tarFieldGroup.getB());
                if (tipsEntry.length() > 0) {
                	tipsEntry.append("如果目标分录重复配置，方案执行时会自动对目标分录行进行拆分，详细使用说明请查看以下链接的场景6："
            			+ "https://community.example/article/154170613559360256?productLineId=29&isKnowledge=2");
                    FormOpener.showErrorMessage(getView(),
                    		ResManager.loadKDString("以下目标分录的字段都重复配置了，请检查是否误填：", 
                    				"DataCopyFormPlugin_10", "isc-iscb-platform-formplugin"), 
                    		tipsEntry.toString());
                }
            }
        }
    }

    /**
     * Adds one line for each target column that occurs on more than one row. HashMap iteration
     * decides the order of the lines.
     */
    private StringBuilder generateTipMessage(Map<String, List<DynamicObject>> tarFieldGroup) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, List<DynamicObject>> entry : tarFieldGroup.entrySet()) {
            List<DynamicObject> list = entry.getValue();
            if (list.size() > 1) {
                appendMsg(sb, entry, list);
            }
        }
        return sb;
    }

    /**
     * Produces, for example, "第2、5" followed by the localised "rows duplicated field:" text,
     * "name" and CRLF when rows 2 and 5 both target "name". Row numbers come from each row's seq
     * value.
     */
    private void appendMsg(StringBuilder sb, Map.Entry<String, List<DynamicObject>> entry, List<DynamicObject> list) {
        sb.append('第');
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) {
                sb.append('、');
            }
            sb.append(list.get(i).get("seq"));
        }
        sb.append(ResManager.loadKDString("行重复配置了字段：", "DataCopyFormPlugin_11",
                "isc-iscb-platform-formplugin")).append(entry.getKey()).append("\r\n");
    }

    /**
     * Rows with no target column are skipped. A dot in the column name, as in "entry.qty", puts
     * the row in the entry group; any other name goes to the main-table group. Lists start small
     * because most columns occur once.
     */
    private Pair<Map<String, List<DynamicObject>>, Map<String, List<DynamicObject>>>
    groupEntryByTarFieldName(DynamicObjectCollection mappings) {
        Map<String, List<DynamicObject>> tarFieldGroupBill = new HashMap<String, List<DynamicObject>>();
        Map<String, List<DynamicObject>> tarFieldGroupEntry = new HashMap<String, List<DynamicObject>>();
        for (DynamicObject mapping : mappings) {
            String tarField = D.s(mapping.get(MAPPING_TAR_COLUMN));
            if (tarField != null) {
                if (tarField.contains(".")) {
                    List<DynamicObject> list = tarFieldGroupEntry.get(tarField);
                    if (list == null) {
                        list = new ArrayList<DynamicObject>(1);
                    }
                    list.add(mapping);
                    tarFieldGroupEntry.put(tarField, list);
                } else {
                    List<DynamicObject> list = tarFieldGroupBill.get(tarField);
                    if (list == null) {
                        list = new ArrayList<DynamicObject>(1);
                    }
                    list.add(mapping);
                    tarFieldGroupBill.put(tarField, list);
                }
            }

        }
        // getA() gives the main-table groups and getB() the entry groups; checkTarField relies on
        // this order.
        return new Pair(tarFieldGroupBill, tarFieldGroupEntry);
    }

    /**
     * The Yes/No answer comes back to confirmCallBack under DISABLE_TRIGGER.
     */
    private void showConfirm(String tips) {
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(DISABLE_TRIGGER, this);
        getView().showConfirm(tips, MessageBoxOptions.YesNo, confirmCallBacks);
    }

    /**
     * Called after a successful save. A license held by this scheme ends the check at once.
     * Otherwise an expired tenant license gives a message and stops. If not expired, the source
     * and target data sources are loaded with their dblink, their connections are checked, and
     * each link must hold a license. Exceptions from the connection checks reach
     * afterDoOperation's catch.
     */
    private void checkLicense() {

        // 集成方案
        if (IscLicenseUtil.resHasLicense("isc_data_copy", D.l(getModel().getValue("id")))) {
            return;
        } else if (IscLicenseUtil.getTenantLicenseInfo().isExpired()) {
            getView().showMessage(ResManager.loadKDString("检查到许可失效，请及时续期或者购买许可。",
                    "DataCopyFormPlugin_12", "isc-iscb-platform-formplugin"));
            return;
        }

        // 源系统
        long ds = D.l(getModel().getValue(DATA_SOURCE_ID));
        DynamicObject src = BusinessDataServiceHelper.loadSingle(ds, ISC_DATA_SOURCE, DB_LINK);
        ConnectionManager.checkConnection(src);
        if (!IscLicenseUtil.hasLicense(src.getLong(DB_LINK_ID))) {
            getView().showMessage(ResManager.loadKDString("检查到源系统没有集成管理模块的许可或者数量不足，请及时购买许可。",
                    "DataCopyFormPlugin_13", "isc-iscb-platform-formplugin"));
            return;
        }

        // 目标系统
        long dt = D.l(getModel().getValue(DATA_TARGET_ID));
        DynamicObject tar = BusinessDataServiceHelper.loadSingle(dt, ISC_DATA_SOURCE, DB_LINK);
        ConnectionManager.checkConnection(tar);
        if (!IscLicenseUtil.hasLicense(tar.getLong(DB_LINK_ID))) {
            getView().showMessage(ResManager.loadKDString("检查到目标系统没有集成管理模块的许可或者数量不足，请及时购买许可。",
                    "DataCopyFormPlugin_14", "isc-iscb-platform-formplugin"));
            return;
        }
    }

    /**
     * 保存前检查关系映射：主数据表是否为源对象或目标对象，引用数据表与主数据表的数据源是否一致
     *
     * @return 返回检查结果字符串列表。
     */
    private List<String> checkRelationMappingOnSave() {
        // The loop counts i from 1 so that i is the displayed row number, while the row itself is
        // read at i-1. All "master table is not the source or target" messages come before the
        // "data source mismatch" messages in the result.
        DynamicObjectCollection mapEntry = getModel().getEntryEntity(RELATION_MAPPING);
        String sourceSchemaId = D.s(getModel().getValue(SOURCE_SCHEMA_ID));
        String targetSchemaId = D.s(getModel().getValue(TARGET_SCHEMA_ID));
        
        List<String> masterMessages = new ArrayList<>();
        List<String> mappingMessages = new ArrayList<>();
        for (int i = 1; i-1 < mapEntry.size(); i++) {
        	DynamicObject o = (DynamicObject) mapEntry.get(i-1);
            DynamicObject dataTableSource = o.getDynamicObject(TABLE_DATA_SOURCE);
            DynamicObject masterTable = o.getDynamicObject(MASTER_TABLE);
            // 主数据表不是源或目标对象时仅作提示，不阻止保存
            if (masterTable != null && !sourceSchemaId.equals(masterTable.getString("id")) && !targetSchemaId.equals(masterTable.getString("id"))) {
            	masterMessages.add(String.format(ResManager.loadKDString("高级设置中的关系映射第%s行：主数据表不是源对象或目标对象；",
             		   "DataCopyFormPlugin_56", "isc-iscb-platform-formplugin"), i) + "\n\n");
            }
            if (dataTableSource != null && masterTable != null) {
               // Reloads the master table schema to read its group_id and compares it with the id
               // of the row's table data source.
               DynamicObject tmpMasterTable = BusinessDataServiceHelper.loadSingle(masterTable.getPkValue(), ISC_METADATA_SCHEMA);
 			   if (!dataTableSource.getString("id").equals(tmpMasterTable.getString("group_id"))) {
 				   mappingMessages.add(String.format(ResManager.loadKDString("高级设置中的关系映射第%s行：引用数据表与主数据表的数据源不一致；",
 						   "DataCopyFormPlugin_57", "isc-iscb-platform-formplugin"), i) + "\n\n");
 			   }
            }
        }
        masterMessages.addAll(mappingMessages);
        return masterMessages;
    }

    /**
     * For every mapping row with a value conversion rule, loads the rule's source and target data
     * source ids from the cache and compares them with the scheme's. The comparison uses equals on
     * the raw values, so ids held as different types count as a mismatch. A row with both
     * mismatches yields one tip whose two texts are joined by "、".
     */
    private List<String> checkConverRuleOnSave() {

        DynamicObjectCollection mapEntry = getModel().getEntryEntity(MAPPING_ENTRIES);
        Object dataSourceId = getModel().getValue(DATA_SOURCE_ID);
        Object dataTargetId = getModel().getValue(DATA_TARGET_ID);

        List<String> tips = new ArrayList<>();
        // Inside the lambda, return only skips rows without a rule.
        mapEntry.forEach(o -> {
            DynamicObject tmprule = o.getDynamicObject(VALUE_CONVER_RULE);
            if (tmprule == null) {
                return;
            }

            DynamicObject rule = BusinessDataServiceHelper.loadSingleFromCache(
                    tmprule.getPkValue(), "isc_value_conver_rule", "source_data_source_id, target_data_source_id");
            String localStr = "";

            if (!dataSourceId.equals(rule.get("source_data_source_id"))) {
                localStr += ResManager.loadKDString("源系统与方案的源系统不一致", "DataCopyFormPlugin_19",
                        "isc-iscb-platform-formplugin");
            }

            if (!dataTargetId.equals(rule.get("target_data_source_id"))) {
                localStr += (localStr.length() != 0 ? "、" : "");
                localStr += ResManager.loadKDString("目标系统与方案的目标系统不一致", "DataCopyFormPlugin_20",
                        "isc-iscb-platform-formplugin");
            }
            if (!StringUtil.isEmpty(localStr)) {
                tips.add(String.format(
                        ResManager.loadKDString("目标对象字段%1$s的值转换规则：%2$s；", "DataCopyFormPlugin_58",
                                "isc-iscb-platform-formplugin"),
                        o.getString(MAPPING_TAR_COLUMN), localStr) + "\n\n");
            }
        });
        return tips;
    }

    /**
     * 检查关系表的 主键值是否为空
     *
     * @return 主键值为空则返回 {@code true} , 否则返回 {@code false}
     */
    private boolean hasNoPKEntries() {
        // An "entry_table" relation needs a primary key on its master table, and a "ref_table"
        // relation needs one on its data table. A null collection also counts as missing. The
        // first failing row ends the scan with true.
        DynamicObjectCollection collection = getModel().getDataEntity(true).getDynamicObjectCollection(RELATION_MAPPING);
        if (collection == null) {
            return true;
        }
        for (DynamicObject entry : collection) {
            DynamicObject masterTable = entry.getDynamicObject(MASTER_TABLE);
            DynamicObject dataTable = entry.getDynamicObject(DATA_TABLE);
            if ((REL_ENTRY_TABLE.equals(entry.get(RELATION_TYPE)) && getPrimaryKey(masterTable) == null) ||
                    (REL_REF_TABLE.equals(entry.get(RELATION_TYPE)) && getPrimaryKey(dataTable) == null)) {
                return true;
            }

        }
        return false;
    }

    /**
     * Enlarges the F7 window for the schema and table pickers. The write-back rule list is limited
     * to rules with this scheme's source and target schema, but only when both are chosen;
     * otherwise the list is unfiltered.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String field = evt.getProperty().getName();
        if (field.equalsIgnoreCase(SOURCE_SCHEMA) || field.equalsIgnoreCase(TARGET_SCHEMA) || field.equalsIgnoreCase(MASTER_TABLE)
                || field.equalsIgnoreCase(DATA_TABLE)) {
            CssSetter.setF7WindowSize(evt);
        }

        // 增加回写规则基础资料过滤
        if (field.equalsIgnoreCase(WRITE_BACK_RULE)) {
            // Unboxing casts: the values are expected to be Long, with 0 when empty.
            long source_schema_id = (long) getModel().getValue("source_schema_id");
            long target_schema_id = (long) getModel().getValue("target_schema_id");

            if (source_schema_id > 0l && target_schema_id > 0l) {
                QFilter qFilter = new QFilter("source_data_schema", "=", source_schema_id);
                qFilter.and("target_data_schema", "=", target_schema_id);
                ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
                showParameter.getListFilterParameter().setFilter(qFilter);
            }
        }
    }

    /**
     * Only for data_table picks. Uses the first selected row, loads its schema from the cache and
     * stores its group as the row's table data source, so the master and data-table sources can be
     * compared. The row index comes from the event.
     */
    @Override
    public void afterF7Select(AfterF7SelectEvent evt) {
        int index = evt.getCurrentRowIndex();
        ListSelectedRowCollection collection = evt.getListSelectedRowCollection();
        if (collection.size() > 0 && ((BasedataEdit) evt.getSource()).getFieldKey().equals(DATA_TABLE)) {
            Object pk = collection.get(0).getPrimaryKeyValue();
            DynamicObject meta = BusinessDataServiceHelper.loadSingleFromCache(pk, ISC_METADATA_SCHEMA);
            DynamicObject relation = getModel().getEntryEntity(RELATION_MAPPING).get(index);
            relation.set(TABLE_DATA_SOURCE, meta.getDynamicObject("group"));
            getView().updateView();
        }
    }

    /**
     * Answers other than Yes are ignored. "createMapping" comes from the auto-mapping confirmation
     * and DISABLE_TRIGGER from a blocked save or modify.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        if (evt.getResult() != MessageBoxResult.Yes) {
            return;
        }

        try {
            String callback = evt.getCallBackId();
            if ("createMapping".equals(callback)) {
                createMapping();
            } else if (DISABLE_TRIGGER.equals(callback)) {
                getView().invokeOperation("disable_trigger");
            }
        } catch (Exception e) {
            FormOpener.showErrorMessage(getView(), e);
        }

    }

    /**
     * Opens the field mapping form with the two schema ids and the two data source ids. Its result
     * returns under "write_mapping", and writeMapping then replaces all mapping rows with it.
     */
    private void createMappingExt() {
        long source_schema_id = (long) getModel().getValue("source_schema_id");
        long target_schema_id = (long) getModel().getValue("target_schema_id");
        long data_source_id = (long) getModel().getValue("data_source_id");
        long data_target_id = (long) getModel().getValue("data_target_id");

        Map<String, Object> param = new HashMap<String, Object>();
        param.put("source_schema_id", source_schema_id);
        param.put("target_schema_id", target_schema_id);
        param.put("data_source_id", data_source_id);
        param.put("data_target_id", data_target_id);
        FormOpener.showForm(this, "isc_field_mapping", "", param, "write_mapping");
    }

    /**
     * Runs after an operation completes, dispatching on the operation key. Most keys match
     * ignoring case; "create_trigger" and "create_mapping_ext" must match exactly. Errors are
     * shown in a dialog instead of propagating.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {

        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();

        try {
            // Auto-mapping overwrites the existing mapping rows, so it only asks for confirmation
            // here; the work happens in confirmCallBack through createMapping.
            if ("createmapping".equalsIgnoreCase(operateKey)) {
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("createMapping", this);
                getView().showConfirm(ResManager.loadKDString("自动映射会将原有的映射配置内容覆盖，请确定是否需要执行",
                        "DataCopyFormPlugin_23", "isc-iscb-platform-formplugin"), MessageBoxOptions.YesNo,
                        confirmCallBacks);
            } else if ("generate_table".equalsIgnoreCase(operateKey)) {
                DataCopyValidator validator = new DataCopyValidator(this, getModel(), getView());
                validator.createTableSql(D.l(getModel().getValue(SOURCE_SCHEMA_ID)));
            } else if ("create_convert_rule".equalsIgnoreCase(operateKey)) {
                doCreateConvertRule();
            } else if ("update_field_desc".equalsIgnoreCase(operateKey)) {
                doUpdateFieldDesc();
                getView().showSuccessNotification(ResManager.loadKDString("刷新成功!", "DataCopyFormPlugin_24",
                        "isc-iscb-platform-formplugin"));
            } else if ("show_triggerlist".equalsIgnoreCase(operateKey) || "enable_trigger".equalsIgnoreCase(operateKey)) {
                openDataCopyTriggerList();
            } else if ("disable_trigger".equalsIgnoreCase(operateKey)) {
                disableTrigger();
                getView().invokeOperation("modify");
            } else if ("save".equalsIgnoreCase(operateKey)) {
                // Both checks run only after a successful save. A disabled start scheme ("0")
                // triggers a reminder that it must be enabled by hand.
                checkLicense();
                if (hasTriggerByEnable("0")) {
                    getView().showRobotMessage(
                            ResManager.loadKDString("相关“启动方案”需要手动启用才能生效.", "DataCopyFormPlugin_25",
                                    "isc-iscb-platform-formplugin"), 3000);
                }
            } else if ("create_trigger".equals(operateKey)) {
                Map<String, Object> params = new HashMap<String, Object>();
                // The new start scheme opens in a tab with this scheme's id preset.
                params.put("data_copy_id", getModel().getValue("id"));
                FormOpener.showTabBill(this, ISC_DATA_COPY_TRIGGER,
                        ResManager.loadKDString("新建启动方案", "DataCopyFormPlugin_26", "isc-iscb-platform-formplugin"), params,
                        null);
            } else if ("convert_rule".equalsIgnoreCase(operateKey)) {
                openValueConvertRuleList();
            } else if("create_mapping_ext".equals(operateKey)) {
            	createMappingExt();
            }
        } catch (Exception e) {
            FormOpener.showErrorMessage(getView(), e);
        }
    }

    /**
     * Collects the ids of the conversion rules used by mapping rows, plus the attachment creator
     * rule if set, and lists only those rules. A rule used by several rows adds its id several
     * times, which an "in" filter tolerates.
     */
    private void openValueConvertRuleList() {
        List<Long> list = new ArrayList<Long>();
        DynamicObjectCollection mapping_entries = getModel().getDataEntity().getDynamicObjectCollection(MAPPING_ENTRIES);
        for (DynamicObject obj : mapping_entries) {
            DynamicObject rule = (DynamicObject) obj.get(VALUE_CONVER_RULE);
            if (rule != null) {
                list.add(rule.getLong("id"));
            }
        }
        DynamicObject attachCreatorRule = getModel().getDataEntity().getDynamicObject("attach_creator_rule");
        if(attachCreatorRule != null)
            list.add(attachCreatorRule.getLong("id"));
        QFilter filter = new QFilter("id", "in", list);
        FormOpener.showList(this, "isc_value_conver_rule", filter);
    }

    /**
     * Rebuilds the description columns from current metadata. Target descriptions come from the
     * target schema. Source descriptions come from the source schema plus the relation tables
     * keyed by alias, so "alias.field" resolves. Filter and sort labels use the source schema
     * without aliases. The collections are set back on the entity before the view refresh.
     */
    private void doUpdateFieldDesc() {
        DynamicObjectCollection mapping_entries = getModel().getDataEntity().getDynamicObjectCollection(MAPPING_ENTRIES);
        DynamicObjectType entityType =
                EntityMetadataCache.getDataEntityType(ISC_METADATA_SCHEMA);
        long target_schema_id = getModel().getDataEntity().getLong(TARGET_SCHEMA_ID);
        refreshDesc(mapping_entries, entityType, target_schema_id, MAPPING_TAR_COLUMN, TAR_DESC);

        long source_schema_id = getModel().getDataEntity().getLong(SOURCE_SCHEMA_ID);
        DynamicObject source_schema = BusinessDataServiceHelper.loadSingle(source_schema_id, entityType);
        DynamicObjectCollection relation_mapping = getModel().getDataEntity().getDynamicObjectCollection(RELATION_MAPPING);
        Map<String, DynamicObject> relationTableMap = new HashMap<String, DynamicObject>();
        // One schema load per relation row. When two rows share an alias, the later row's table
        // wins in the map.
        for (DynamicObject entry_table : relation_mapping) {
            long data_table_id = entry_table.getLong(DATA_TABLE_ID2);
            String relation_alias = entry_table.getString(RELATION_ALIAS_2);
            DynamicObject relation_table = BusinessDataServiceHelper.loadSingle(data_table_id, entityType);
            relationTableMap.put(relation_alias, relation_table);
        }
        refreshDesc(mapping_entries, source_schema, MAPPING_SRC_COLUMN, SRC_DESC, relationTableMap);

        DynamicObjectCollection filter_entries = getModel().getDataEntity().getDynamicObjectCollection(FILTER_ENTRIES);
        refreshDesc(filter_entries, source_schema, FILTER_COLUMN, FILTER_LABEL);

        DynamicObjectCollection sort_entries = getModel().getDataEntity().getDynamicObjectCollection(SORT_ENTRIES);
        refreshDesc(sort_entries, source_schema, SORT_FIELD, "sort_field_label");

        getModel().getDataEntity(true).set(MAPPING_ENTRIES, mapping_entries);
        getModel().getDataEntity(true).set(FILTER_ENTRIES, filter_entries);
        getModel().getDataEntity(true).set(SORT_ENTRIES, sort_entries);
        getView().updateView();
    }

    /**
     * Does nothing unless the schema id is positive, which keeps a missing target from loading
     * anything.
     */
    private void refreshDesc(DynamicObjectCollection items, DynamicObjectType entityType, long schema_id,
                             String mapping_column, String desc) {
        if (schema_id > 0) {
            DynamicObject schema = BusinessDataServiceHelper.loadSingle(schema_id, entityType);
            refreshDesc(items, schema, mapping_column, desc);
        }
    }

    /**
     * Rows with an empty column keep their description. A column that cannot be resolved gets a
     * null description, because makeColumnDesc returns null.
     */
    private void refreshDesc(DynamicObjectCollection items, DynamicObject schema, String mapping_column, String desc,
                             Map<String, DynamicObject> relationTableMap) {
        if (schema != null) {
            for (DynamicObject item : items) {
                String columnName = D.s(item.getString(mapping_column));
                if (columnName != null) {
                    item.set(desc, makeColumnDesc(columnName, schema, relationTableMap));
                }
            }
        }
    }

    /**
     * Without a relation map, a dotted name is resolved through an entry property of the schema
     * instead of an alias.
     */
    private void refreshDesc(DynamicObjectCollection items, DynamicObject schema, String mapping_column, String desc) {
        refreshDesc(items, schema, mapping_column, desc, null);
    }

    /**
     * Both ids are cast to Long. Rule creation is delegated, and the view is refreshed to show any
     * changes it made.
     */
    private void doCreateConvertRule() {
        long source_schema_id = (Long) getModel().getValue(SOURCE_SCHEMA_ID);
        long target_schema_id = (Long) getModel().getValue(TARGET_SCHEMA_ID);

        AutoMappingUtil.doCreateConvertRule(source_schema_id, target_schema_id, getView());
        getView().updateView();
    }

    private void createMapping() {
        long source_schema_id = (Long) getModel().getValue(SOURCE_SCHEMA_ID);
        long target_schema_id = (Long) getModel().getValue(TARGET_SCHEMA_ID);
        // Passes the file-copy flag so the automatic mapping can take attachment fields into
        // account.
        AutoMappingUtil.createMapping(source_schema_id, target_schema_id, getView(), D.x(getModel().getValue(SUPPORTS_FILE_COPY)));
    }

    private String getDescription(DynamicObject prop) {
        return AutoMappingUtil.getDescription(prop, null);
    }

    /**
     * Fills the tar_action_label combo from the target schema's actions. It runs on initial bind
     * (null property name) and when target_schema changes, and it does nothing while no target is
     * chosen or the control is absent.
     */
    private void initCombo(String propertyName) {
        DynamicObject dataEntity = getModel().getDataEntity();
        long target_schema_id = dataEntity.getLong(TARGET_SCHEMA_ID);
        DynamicObjectType entityType =
                EntityMetadataCache.getDataEntityType(ISC_METADATA_SCHEMA);
        if (target_schema_id > 0 && (propertyName == null || TARGET_SCHEMA.equals(propertyName))) {
            DynamicObject schema = BusinessDataServiceHelper.loadSingle(target_schema_id, entityType);
            ComboEdit tar_action_label = (ComboEdit) getView().getControl("tar_action_label");
            if (tar_action_label != null) {
                tar_action_label.setComboItems(getActionComboItems(schema));
            }
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        // Deleting parameter rows must remove their names from the filter-variable choices.
        if (PARAM_ENTRIES.equals(e.getEntryProp().getName())) {
            initFilterParamsCombo();
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
    }

    /**
     * Central dispatcher for field changes. Each branch handles one property group. The affected
     * flag collects whether the form should switch to EDIT status and refresh "conentpanel" at the
     * end. Several branches act only when the change set holds exactly one row.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        IDataEntityProperty property = e.getProperty();
        String propertyName = property.getName();

        boolean affected = false;

        // Target changes refresh the action combo, and source changes refresh the panel layout.
        // Both then copy the schema's data source, default the name and number and, for the
        // source, replace the schema-derived parameter rows.
        if (SOURCE_SCHEMA.equals(propertyName) || TARGET_SCHEMA.equals(propertyName)) {
            if (TARGET_SCHEMA.equals(propertyName)) {
                initCombo(propertyName);
            }
            if (SOURCE_SCHEMA.equals(propertyName)) {
                initSrcDataRelatedCtrl();
            }
            doWhenSchemaFieldChange(e);
            affected = true;
        }

        ChangeData[] changeSet = e.getChangeSet();

        // A cleared source column also clears dependent fields in the same row.
        if (changeSet.length == 1 && MAPPING_SRC_COLUMN.equals(propertyName)) {
            refreshFieldMapping(changeSet);
        }
        
        if (MASTER_TABLE.equals(propertyName) || DATA_TABLE.equals(propertyName) || RELATION_TYPE.equals(propertyName)) {
            affected = true;
            // Order matters: setAssociatedFields sets the key column from the table's primary key,
            // refreshRelationMapping fills the data sources, and only then can
            // checkMasterAndSubTable compare those sources.
            if (changeSet.length == 1) {
                setAssociatedFields(changeSet);
                refreshRelationMapping(changeSet, propertyName); // 更新关系映射表数据
                checkMasterAndSubTable(changeSet[0]);
                getView().updateView(RELATION_MAPPING);
            }
        }

        // Because && binds tighter than ||, a master_field change enters regardless of the
        // change-set size, while master_ref_field needs exactly one change. Both read the first
        // change.
        if (MASTER_FIELD.equals(propertyName) || MASTER_REF_FIELD.equals(propertyName) && changeSet.length == 1) {
            DynamicObject row = getModel().getEntryRowEntity(RELATION_MAPPING, changeSet[0].getRowIndex());
            checkAssociatedFields(row);
        }

        if (changeSet.length == 1 && RELATION_ALIAS.equals(propertyName)) {
            checkRelationAlias(changeSet);
        }
        if ("tar_action_label".equals(propertyName)) {
            // The combo value encodes "number/type", which is split into two hidden row fields.
            affected = setTargetOptionInfo(e, affected);
        }
        if (SUPPORTS_FILE_COPY.equals(propertyName)) {
            changeAttachmentMapping();
        }
        // Warns only when the option is switched on, not when it is turned off.
        if ("record_oid_mappings".equals(propertyName) && D.x(getModel().getValue("record_oid_mappings"))) {
            popWarnInfo();
        }
        if (PARAMS_NAME.equals(propertyName)) {
            initFilterParamsCombo();
        }

        // Picking a function copies its number into the row. External API rows also get their
        // group name into res_ds.
        if (CUSTOM_FUNCTION.equals(propertyName) && changeSet.length == 1 && changeSet[0].getNewValue() != null) {
            DynamicObject row = getModel().getEntryRowEntity(FUNCTION_ENTRY, changeSet[0].getRowIndex());
            DynamicObject function = (DynamicObject) changeSet[0].getNewValue();
            row.set(FUNCTION_NUMBER, function.getString(NUMBER));
            if(ISC_APIC_FOR_EXTERNAL_API.equals(row.getString("res_category"))) {
                row.set("res_ds", getExtAPIGroupName(function.getLong("id")));
            }
            affected = true;
        }
        if (CUSTOM_FUNCTION.equals(propertyName) || FUNCTION_NUMBER.equals(propertyName)
                || "function_description".equals(propertyName)) {
            CustomFunctionUtil.checkFunctionNoNull(e, getView());
        }

        // The fixed and variable filter values exclude each other: entering one clears the other
        // in the same row. Each call is checked against its own property name, so at most one call
        // does anything.
        affected = isAffected(propertyName, e, affected, FILTER_VALUE_FIXED, FILTER_VALUE_VAR);
        affected = isAffected(propertyName, e, affected, FILTER_VALUE_VAR, FILTER_VALUE_FIXED) || affected;

        if (affected) {
            getView().setStatus(OperationStatus.EDIT);
            getView().updateView("conentpanel");
        }
    }

    private void popWarnInfo() {
        getView().showTipNotification(ResManager.loadKDString("启用【记录源单/目标单ID关联关系】选项时，数据仅允许在源系统一侧新增，并且在源系统一侧严禁删除数据，" +
                        "否则可能导致两个系统的数据关联关系混乱。", "DataCopyFormPlugin_27",
                "isc-iscb-platform-formplugin"));
    }

    /**
     * 校验主表/分录表是否合法
     *
     * @param changeData
     */
    private void checkMasterAndSubTable(ChangeData changeData) {
        // Takes no action until the master table has a data source. If the data table's source is
        // set and differs, for example data table source 10 and master source 12, the master
        // table, its ref field and its source are cleared. Otherwise, including when the data
        // table has no source yet, the master source must match the scheme's source or target
        // system.
        DynamicObject row = getModel().getEntryRowEntity(RELATION_MAPPING, changeData.getRowIndex());
        long table_data_source = D.l(row.get("table_data_source_id"));
        long master_table_source = D.l(row.get("master_table_source_id"));
        if (master_table_source == 0L) {
            return;
        }
        // 判断主表数据源是否等于分录表数据源
        if (table_data_source != 0L && table_data_source != master_table_source) {
            getView().showMessage(ResManager.loadKDString("主数据表数据源与引用数据表数据源不同，请重新选择。",
                    "DataCopyFormPlugin_28", "isc-iscb-platform-formplugin"));
            row.set(MASTER_TABLE, null);
            row.set(MASTER_REF_FIELD, null);
            row.set(MASTER_TABLE_SOURCE2, null);
        } else { // 主数据表数据源是否是源系统或目标系统?
            checkWithSrcOrTarTable(row, master_table_source);
        }
    }

    /**
     * The master table must come from the scheme's source or target data source; otherwise the
     * same three fields are cleared and a message is shown.
     */
    private void checkWithSrcOrTarTable(DynamicObject row, long master_table_source) {
        long data_source_number = D.l(getModel().getValue(DATA_SOURCE_ID));
        long data_target_numeber = D.l(getModel().getValue(DATA_TARGET_ID));
        if (!(master_table_source == data_source_number || master_table_source == data_target_numeber)) {
            getView().showMessage(ResManager.loadKDString("选中的主数据表必须是源对象/目标对象之一，请重新选择。",
                    "DataCopyFormPlugin_29", "isc-iscb-platform-formplugin"));
            row.set(MASTER_TABLE, null);
            row.set(MASTER_REF_FIELD, null);
            row.set(MASTER_TABLE_SOURCE2, null);
        }
    }

    /**
     * Requires both schemas. Switching file copy on adds mapping rows for attachment fields, and
     * switching it off removes them. Failures are shown as an error dialog.
     */
    private void changeAttachmentMapping() {
        long srcMetaId = D.l(getModel().getValue(SOURCE_SCHEMA_ID));
        long tarMetaId = D.l(getModel().getValue(TARGET_SCHEMA_ID));
        if (srcMetaId == 0 || tarMetaId == 0L) {
            getView().showTipNotification(ResManager.loadKDString("源对象或目标对象为空!",
                    "DataCopyFormPlugin_30", "isc-iscb-platform-formplugin"));
            return;
        }
        try {
            if (D.x(getModel().getValue(SUPPORTS_FILE_COPY))) {
                appendAttachmentMapping(srcMetaId, tarMetaId);
            } else {
                removeAttachmentMapping(srcMetaId, tarMetaId);
            }
        } catch (Exception e) {
            FormOpener.showErrorMessage(getView(), e);
        }
    }

    /**
     * The keys of the attachment info map are target column names. Any mapping row targeting one
     * of them is removed; the iterator allows removal while iterating.
     */
    private void removeAttachmentMapping(long srcMetaId, long tarMetaId) {
        Map<String, Map<String, Object>> attachmentFields =
                MetaSchemaUtil.getAttachmentPropInfo(srcMetaId, tarMetaId);
        if (attachmentFields.isEmpty()) {
            return;
        }
        DynamicObjectCollection mappings = getModel().getDataEntity(true).getDynamicObjectCollection(MAPPING_ENTRIES);
        Iterator<DynamicObject> iterator = mappings.iterator();
        while (iterator.hasNext()) {
            DynamicObject item = iterator.next();
            if (attachmentFields.containsKey(D.s(item.get(MAPPING_TAR_COLUMN)))) {
                iterator.remove();
            }
        }
        getView().updateView(MAPPING_ENTRIES);
    }

    /**
     * First drops from the attachment map every field already mapped, so switching the option on
     * twice does not duplicate rows. Each remaining field gets a new row with no candidate key and
     * a "label - data_type" description.
     */
    private void appendAttachmentMapping(long srcMetaId, long tarMetaId) {
        Map<String, Map<String, Object>> attachmentFields =
                MetaSchemaUtil.getAttachmentPropInfo(srcMetaId, tarMetaId);
        if (attachmentFields.isEmpty()) {
            return;
        }
        DynamicObjectCollection mappings = getModel().getDataEntity(true).getDynamicObjectCollection(MAPPING_ENTRIES);
        for (DynamicObject mapping : mappings) {
            String key = mapping.getString(MAPPING_TAR_COLUMN);
            attachmentFields.remove(key);
        }

        for (Map<String, Object> map : attachmentFields.values()) {
            DynamicObject item = mappings.addNew();
            // "$file_list" is the alias that getFileList gives to the virtual attachment relation,
            // so this source column refers to that relation.
            item.set(MAPPING_SRC_COLUMN, "$file_list.tarAttachId");
            item.set(SRC_DESC2, ResManager.loadKDString("目标附件id - string", "DataCopyFormPlugin_31",
                    "isc-iscb-platform-formplugin"));
            item.set(CANDIDATE_KEY, false);
            item.set(MAPPING_TAR_COLUMN, map.get(PROP_NAME));
            item.set(TAR_DESC2, map.get("prop_label") + " - " + map.get("data_type"));
        }
        getView().updateView(MAPPING_ENTRIES);
    }

    /**
     * A source column cleared to empty also clears the source description, the aggregate function
     * and the value conversion rule, since they only make sense for a chosen column.
     */
    private void refreshFieldMapping(ChangeData[] changeSet) {
        DynamicObject row = getModel().getEntryRowEntity(MAPPING_ENTRIES, changeSet[0].getRowIndex());
        if (D.s(changeSet[0].getNewValue()) == null) {
            row.set(SRC_DESC2, "");
            row.set("aggr_fn", "");
            row.set(VALUE_CONVER_RULE, null);
        }
        getView().updateView(MAPPING_ENTRIES);
    }

    /**
     * 关系映射的数据表或主数据表改变时调用
     *
     * @param changeSet
     */
    private void refreshRelationMapping(ChangeData[] changeSet, String field) {
        // A data_table change updates table_data_source, or clears it together with master_field
        // when emptied. A master_table change does the same for master_table_source and
        // master_ref_field.
        if (DATA_TABLE.equals(field)) {
            DynamicObject object = (DynamicObject) changeSet[0].getNewValue();
            innerRefreshMappingEntry(changeSet[0].getRowIndex(), object, TABLE_DATA_SOURCE, MASTER_FIELD);
        } else if (MASTER_TABLE.equals(field)) {
            DynamicObject object = (DynamicObject) changeSet[0].getNewValue();
            innerRefreshMappingEntry(changeSet[0].getRowIndex(), object, MASTER_TABLE_SOURCE2, MASTER_REF_FIELD);
        }
    }

    /**
     * @param index 当前点击的分录行索引
     * @param object 选中的数据表
     * @param tabelName 关系映射分录值表名称
     * @param field 关系映射分录值字段名称
     */
    private void innerRefreshMappingEntry(int index, DynamicObject object, String tabelName, String field) {
        // With a new table, stores its schema's group as the row's data source. With none, clears
        // both the key field and the source so no stale link remains.
        if (object != null) {
            Object pkValue = object.getPkValue();
            DynamicObject meta = BusinessDataServiceHelper.loadSingleFromCache(pkValue, ISC_METADATA_SCHEMA);
            DynamicObject relation = getModel().getEntryRowEntity(RELATION_MAPPING, index);
            relation.set(tabelName, meta.getDynamicObject("group"));
        } else {
            DynamicObject relation = getModel().getEntryRowEntity(RELATION_MAPPING, index);
            relation.set(field, null);
            relation.set(tabelName, null);
        }
    }

    /**
     * 校验数据表的别名
     */
    private void checkRelationAlias(ChangeData[] changeSet) {
        // Only ASCII letters, digits and underscore are allowed; an empty alias is accepted. For
        // "a-b" the message appears once for the "-" character, and it repeats for each invalid
        // character. The value itself is not changed.
        DynamicObject row = getModel().getEntryEntity(RELATION_MAPPING).get(changeSet[0].getRowIndex());
        String alias = D.s(row.get("relation_alias"));
        if (alias == null || alias.equals("")) {
            return;
        }
        for (int i = 0; i < alias.length(); i++) {
            char ch = alias.charAt(i);
            if (ch >= '0' && ch <= '9' || ch >= 'a' && ch <= 'z' || ch >= 'A' && ch <= 'Z' || ch == '_') {
            } else {
                getView().showMessage(
                        ResManager.loadKDString("关系别名只允许以字母、数字或下划线作为元素, 不允许使用其他特殊字符",
                                "DataCopyFormPlugin_32", "isc-iscb-platform-formplugin"));
            }
        }
    }

    /**
     * Reads relation_type through the model, that is, from the current row. "entry_table" links to
     * the master table's primary key through master_ref_field. "ref_table" uses the data table's
     * primary key through master_field.
     */
    private void setAssociatedFields(ChangeData[] changeSet) {
        String relationType = D.s(getModel().getValue(RELATION_TYPE));
        if (relationType == null) {
            return;
        }
        DynamicObject row = getModel().getEntryRowEntity(RELATION_MAPPING, changeSet[0].getRowIndex());
        if (relationType.equals(REL_ENTRY_TABLE)) {
            setInnerFields(row, MASTER_TABLE, MASTER_REF_FIELD);
        } else if (relationType.equals(REL_REF_TABLE)) {
            setInnerFields(row, DATA_TABLE, MASTER_FIELD);
        }
    }

    /**
     * A missing table clears the key field. A table without a primary key shows a message, and
     * checkAssociatedFields then clears the field. Otherwise the primary key is written only when
     * it differs, to avoid an extra change.
     */
    private void setInnerFields(DynamicObject object, String tableName, String innerFields) {
        DynamicObject table = object.getDynamicObject(tableName);
        if (table == null) {
            object.set(innerFields, null);
            return;
        } else {
            Object originalPkField = getPrimaryKey(table);
            Object master_field = object.get(innerFields);
            if (originalPkField == null) {
                getView().showMessage(String.format(
                        ResManager.loadKDString("暂不支持无主键值数据表\"%s\"进行关系映射，请修改当前行信息",
                                "DataCopyFormPlugin_59", "isc-iscb-platform-formplugin"),
                        table.get("name")));
                checkAssociatedFields(object);
                return;
            }

            if (!originalPkField.equals(master_field)) {
                object.set(innerFields, originalPkField);
            }
        }
    }

    /**
     * Delegates to DataCopyValidator so that saving and editing agree on what a table's primary
     * key is.
     */
    private Object getPrimaryKey(DynamicObject object) {
        return DataCopyValidator.getPrimaryKey(object);
    }

    /**
     * 校验主表或分录表信息
     *
     * @param rowObj
     */
    private void checkAssociatedFields(DynamicObject rowObj) {

        // Rows of any other relation type are not checked, but the relation grid is refreshed in
        // every case.
        Object relationType = rowObj.get(RELATION_TYPE);
        if (REL_ENTRY_TABLE.equals(relationType)) {
            innerCheck(rowObj, MASTER_TABLE, MASTER_REF_FIELD);
        } else if (REL_REF_TABLE.equals(relationType)) {
            innerCheck(rowObj, DATA_TABLE, MASTER_FIELD);
        }
        getView().updateView(RELATION_MAPPING);
    }

    /**
     * Does nothing when the table is missing. If the table has no primary key, the field is
     * cleared. Otherwise a value other than the primary key is reset to it with a message; for
     * example, a master table keyed by "id" with "code" chosen for master_ref_field is reset to
     * "id".
     */
    private void innerCheck(DynamicObject rowObj, String tableName, String rowValue) {
        DynamicObject table = rowObj.getDynamicObject(tableName);
        if (table != null) {

            Object primaryKey = getPrimaryKey(table);
            if (primaryKey == null) {
                rowObj.set(rowValue, null);
            } else if (!primaryKey.equals(rowObj.get(rowValue))) {
                if (MASTER_REF_FIELD.equals(rowValue)) {
                    getView().showMessage(
                            String.format(
                                    ResManager.loadKDString("分录表\"%1$s\"只允许与主数据表的主键字段关联，已为您恢复为\"%2$s\"。",
                                            "DataCopyFormPlugin_60", "isc-iscb-platform-formplugin"),
                                    table.get("name"), primaryKey));
                } else if (MASTER_FIELD.equals(rowValue)) {
                    getView().showMessage(
                            String.format(
                                    ResManager.loadKDString("仅允许外键表\"%1$s\"的主键字与主数据表关联，已为您恢复为\"%2$s\"。",
                                            "DataCopyFormPlugin_61", "isc-iscb-platform-formplugin"),
                                    table.get("name"), primaryKey));
                }
                rowObj.set(rowValue, primaryKey);
            }
        }
    }

    private boolean isAffected(String propertyName, PropertyChangedArgs e, boolean affected, String value1,
                               String value2) {
        // Clears the other filter value unless the new value is empty and the old one was null or
        // equal to it. Old null and new "abc" clears the other value. Old "abc" and new null
        // clears it too. Old null and new null does nothing.
        if (value1.equals(propertyName)) {
            ChangeData[] changeSet = e.getChangeSet();
            String new_filter_value = (String) changeSet[0].getNewValue();
            String old_filter_value = (String) changeSet[0].getOldValue();

            if ((old_filter_value == null || old_filter_value.equals(new_filter_value))
                    && !StringUtils.isNotEmpty(new_filter_value)) {
                // No action
            } else {
                changeSet[0].getDataEntity().set(value2, null);
                affected = true;
            }
        }
        return affected;
    }

    /**
     * Values come from getActionComboItems, which always joins number and type with "/". The split
     * is at the first "/", so "_SAVE/save" sets tar_action_number to "_SAVE" and tar_action_type
     * to "save". A cleared combo changes nothing.
     */
    private boolean setTargetOptionInfo(PropertyChangedArgs e, boolean affected) {
        ChangeData[] changeSet = e.getChangeSet();
        if (changeSet.length > 0) {
            int rowIndex = changeSet[0].getRowIndex();
            String value = (String) changeSet[0].getNewValue();
            if (value == null) {
                return affected;
            }
            int i = value.indexOf('/');
            getModel().setValue("tar_action_number", value.substring(0, i), rowIndex);
            getModel().setValue("tar_action_type", value.substring(i + 1), rowIndex);
            affected = true;
            getView().updateView("target_actions");
        }
        return affected;
    }

    /**
     * One choice per parameter row with a non-empty name, using the name as both value and
     * caption. Duplicate names are not merged.
     */
    private void initFilterParamsCombo() {
        DynamicObjectCollection param_entries = getModel().getDataEntity(true).getDynamicObjectCollection(PARAM_ENTRIES);
        ComboEdit filter_value_var = (ComboEdit) getView().getControl(FILTER_VALUE_VAR);
        List<ComboItem> items = new ArrayList<>();
        for (DynamicObject param_entry : param_entries) {
            ComboItem comboItem = new ComboItem();
            String paramsName = param_entry.getString(PARAMS_NAME);
            if (StringUtil.isEmpty(paramsName)) {
                continue;
            }
            comboItem.setValue(paramsName);
            comboItem.setCaption(new LocaleString(paramsName));
            items.add(comboItem);
        }
        filter_value_var.setComboItems(items);
    }

    /**
     * Plain names are looked up among the schema's properties. A name with exactly one dot, such
     * as "entry.qty", goes through handleMultiLevelDesc. Deeper names such as "a.b.c", or names
     * with no match, give null.
     */
    private String makeColumnDesc(String columnName, DynamicObject schema,
                                  Map<String, DynamicObject> relationTableMap) {
        DynamicObjectCollection prop_entryentity = schema.getDynamicObjectCollection(PROP_ENTRYENTITY2);
        if (columnName.contains(".")) {
            String[] split = columnName.split("\\.");
            if (split.length == 2) {
                return handleMultiLevelDesc(schema, relationTableMap, prop_entryentity, split);
            }
        } else {
            for (DynamicObject dynamicObject : prop_entryentity) {
                if (columnName.equals(dynamicObject.getString(PROP_NAME))) {
                    return getDescription(dynamicObject);
                }
            }
        }
        return null;
    }

    /**
     * With a non-empty relation map, the first part is a relation alias and the second a property
     * of that table; an unknown alias gives null without trying entry properties. Without a map,
     * the first part must be an entry property whose sub-schema is loaded with the schema's
     * group_id.
     */
    private String handleMultiLevelDesc(DynamicObject schema, Map<String, DynamicObject> relationTableMap,
                                        DynamicObjectCollection prop_entryentity, String[] split) {

        if (relationTableMap != null && relationTableMap.size() > 0) {
            DynamicObject table = relationTableMap.get(split[0]);
            if (table != null) {
                DynamicObjectCollection table_entryProps = table.getDynamicObjectCollection(PROP_ENTRYENTITY2);
                for (DynamicObject table_entryProp : table_entryProps) {
                    if (split[1].equals(table_entryProp.getString(PROP_NAME))) {
                        return AutoMappingUtil.getDescription(table_entryProp, table.getString("name"));
                    }
                }
            }
        } else {
            for (DynamicObject prop : prop_entryentity) {
                if (split[0].equals(prop.getString(PROP_NAME))) {
                    DynamicObject entrySchema = AutoMappingUtil.getSchema(prop, schema.getLong("group_id"));
                    DynamicObjectCollection entryProps = entrySchema.getDynamicObjectCollection(PROP_ENTRYENTITY2);
                    for (DynamicObject entryProp : entryProps) {
                        if (split[1].equals(entryProp.getString(PROP_NAME))) {
                            return AutoMappingUtil.getDescription(entryProp, prop.getString("prop_label"));
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Acts only when a new schema was chosen; clearing the field keeps the earlier data source,
     * name and number. The full schema is loaded because its group is the data source.
     */
    private void doWhenSchemaFieldChange(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        if (changeSet.length > 0) {
            DynamicObject newValue = (DynamicObject) changeSet[0].getNewValue();
            if (newValue == null) {
                return;
            }
            // The selected reference is expected to carry a Long "id".
            long schema_id = (Long) newValue.get("id");
            DynamicObjectType entityType =
                    EntityMetadataCache.getDataEntityType(ISC_METADATA_SCHEMA);
            DynamicObject schema = BusinessDataServiceHelper.loadSingle(schema_id, entityType);
            DynamicObject group = schema.getDynamicObject("group");
            if (SOURCE_SCHEMA.equals(propertyName)) {
                getModel().getDataEntity().set("data_source", group);
                // An empty name defaults to "<data source name>-<schema name>", for example
                // "DS1-Customer".
                if (StringUtil.isEmpty(getModel().getValue("name").toString())) {
                    getModel().setValue("name", group.getString("name") + "-" + schema.getString("name"));
                }
                // Called on both sides, because the default number needs both schemas and either
                // one may be chosen last.
                generateDefaultNumber();
                setParamsEntryData(schema);
            } else {
                getModel().getDataEntity().set("data_target", group);
                generateDefaultNumber();
            }
            setParamsEntryStyle();
            getView().updateView(PARAM_ENTRIES);
        }
    }

    /**
     * Keeps the rows added by the user and removes those derived from the schema. For a QUERY
     * schema, one row is added per schema parameter with an empty label and is_customized false.
     * The batch creation is wrapped in beginInit and endInit.
     */
    private void setParamsEntryData(DynamicObject schema) {

        IDataModel dataModel = this.getModel();
        AbstractFormDataModel model = (AbstractFormDataModel) dataModel;

        DynamicObjectCollection entryEntries = model.getDataEntity(true).getDynamicObjectCollection(PARAM_ENTRIES);
        Iterator<DynamicObject> iterator = entryEntries.iterator();
        while (iterator.hasNext()) {
            DynamicObject item = iterator.next();
            if (Boolean.FALSE.equals(item.get(IS_CUSTOMIZED))) {
                iterator.remove();
            }
        }

        if (TYPE_QUERY.equals(schema.getString("type"))) {
            model.beginInit();
            TableValueSetter vs = new TableValueSetter();
            vs.addField(PARAMS_NAME, new Object[0]);
            vs.addField(PARAMS_LABEL, new Object[0]);
            vs.addField(PARAMS_DATA_TYPE, new Object[0]);
            vs.addField(IS_CUSTOMIZED, new Object[0]);
            vs.addField(PARAMS_REMARK, new Object[0]);

            this.getModel().getEntryEntity(PARAM_ENTRIES);
            DynamicObjectCollection schemaParamEntries = schema.getDynamicObjectCollection(PARAM_ENTRYENTITY);
            for (DynamicObject schemaParamEntry : schemaParamEntries) {
                // Values must follow the addField order: name, label, data type, customized flag,
                // remark.
                vs.addRow(new Object[]{schemaParamEntry.get(PARAM_NUMBER), "", schemaParamEntry.get(PARAM_TYPE),
                        false, schemaParamEntry.get(PARAM_REMARK)});
            }
            model.batchCreateNewEntryRow(PARAM_ENTRIES, vs);
            model.endInit();
        }
    }

    /**
     * Rebuilds the parameter rows with schema parameters first and custom rows after them. For
     * example, schema parameters p1 and p2 with rows p1 (label A), custom c1 and custom p2 (label
     * B) give p1 (A), p2 (B) and c1 (custom). A custom row that shares a schema parameter's name
     * is absorbed: only its label is kept.
     */
    private void resetParamsEntryData(DynamicObject metadataSchema) {

        DynamicObjectCollection schemaParamsEntries = metadataSchema.getDynamicObjectCollection(PARAM_ENTRYENTITY); // 数据对象的参数
        DynamicObjectCollection dcParamEntries = this.getModel().getEntryEntity(PARAM_ENTRIES); // 方案中的参数字段
        List<Map<String, String>> paramsDataList = new ArrayList<>(schemaParamsEntries.size());

        // 当前数据
        this.getCurrentData(schemaParamsEntries, paramsDataList);

        List<Map<String, String>> newDataList = new ArrayList<>();
        // 更新参数
        this.updateParamsData(dcParamEntries, paramsDataList, newDataList);

        paramsDataList.addAll(newDataList);

        // 重新加载至表中
        dcParamEntries.clear();

        // Every rebuilt row is set from the merged maps, so labels edited on schema parameters
        // survive the refresh.
        if (!paramsDataList.isEmpty()) {
            for (Map<String, String> paramData : paramsDataList) {
                DynamicObject newItem = dcParamEntries.addNew();
                newItem.set(PARAMS_NAME2, paramData.get(PARAM_NUMBER));
                newItem.set(PARAMS_DATA_TYPE, paramData.get(PARAM_TYPE));
                newItem.set(PARAMS_REMARK, paramData.get(PARAM_REMARK));
                newItem.set(IS_CUSTOMIZED, D.x(paramData.get(IS_CUSTOMIZED)));
                newItem.set(PARAMS_LABEL, paramData.get(PARAM_LABEL));
            }
        }
    }

    /**
     * Each schema parameter becomes a map that is marked not customized and has an empty label,
     * which updateParamsData may fill later.
     */
    private void getCurrentData(DynamicObjectCollection schemaParamsEntries,
                                List<Map<String, String>> paramsDataList) {
        Map<String, String> map;
        for (DynamicObject schemaParamsEntry : schemaParamsEntries) {
            map = new HashMap<>(1);
            map.put(PARAM_NUMBER, schemaParamsEntry.getString(PARAM_NUMBER));
            map.put(PARAM_TYPE, schemaParamsEntry.getString(PARAM_TYPE));
            map.put(PARAM_REMARK, schemaParamsEntry.getString(PARAM_REMARK));

            map.put(IS_CUSTOMIZED, "false");
            map.put(PARAM_LABEL, "");
            paramsDataList.add(map);
        }
    }

    /**
     * Non-customized rows only give their label to the matching schema parameter; rows whose
     * parameter left the schema disappear. Custom rows not found among the schema parameters are
     * collected in newDataList.
     */
    private void updateParamsData(DynamicObjectCollection dcParamEntries,
                                  List<Map<String, String>> paramsDataList,
                                  List<Map<String, String>> newDataList) {
        Map<String, String> map;
        boolean isExist;
        for (DynamicObject dcParamEntry : dcParamEntries) {
            if (Boolean.FALSE.equals(dcParamEntry.get(IS_CUSTOMIZED))) {
                for (Map<String, String> paramData : paramsDataList) {
                    if (paramData.get(PARAM_NUMBER).equals((dcParamEntry.getString(PARAMS_NAME2)))) {
                        paramData.put(PARAM_LABEL, dcParamEntry.getString(PARAMS_LABEL));
                        break;
                    }
                }
            } else {
                // 自定义 && 不存在 => 新增
                isExist = isExists(paramsDataList, dcParamEntry);
                if (isExist) {
                    continue;
                }
                map = new HashMap<>(1);
                map.put(PARAM_NUMBER, dcParamEntry.getString(PARAMS_NAME2));
                map.put(PARAM_TYPE, dcParamEntry.getString(PARAMS_DATA_TYPE));
                map.put(PARAM_REMARK, dcParamEntry.getString(PARAMS_REMARK));
                map.put(IS_CUSTOMIZED, "true");
                map.put(PARAM_LABEL, dcParamEntry.getString(PARAMS_LABEL));
                newDataList.add(map);
            }
        }
    }

    /**
     * Does not stop at the first match: every map with the same number receives the row's label.
     */
    private boolean isExists(List<Map<String, String>> paramsDataList, DynamicObject dcParamEntry) {

        boolean isExist = false;
        for (Map<String, String> paramData : paramsDataList) {
            if (paramData.get(PARAM_NUMBER).equals((dcParamEntry.getString(PARAMS_NAME2)))) {
                paramData.put(PARAM_LABEL, dcParamEntry.getString(PARAMS_LABEL));
                isExist = true;
            }
        }
        return isExist;
    }

    /**
     * Schema-derived rows get locked name, data type, customized flag and remark cells. The label
     * stays editable, and custom rows stay fully editable.
     */
    private void setParamsEntryStyle() {
        DynamicObjectCollection dcParamEntries = this.getModel().getEntryEntity(PARAM_ENTRIES);
        int size = dcParamEntries.size();
        if (size == 0) {
            return;
        }
        for (int i = 0; i < size; i++) {
            if (Boolean.FALSE.equals(dcParamEntries.get(i).get(IS_CUSTOMIZED))) {
                this.getView().setEnable(Boolean.FALSE, i, new String[]{PARAMS_NAME2, PARAMS_DATA_TYPE, IS_CUSTOMIZED, PARAMS_REMARK});
            }
        }
    }

    /**
     * Fills the number only while it is empty and both schemas are chosen. It is built as "<source
     * number>-<target number>".
     */
    private void generateDefaultNumber() {
        if (!StringUtil.isEmpty(getModel().getValue("number").toString())) {
            return;
        }
        if ((long) getModel().getValue(SOURCE_SCHEMA_ID) == 0 || (long) getModel().getValue(TARGET_SCHEMA_ID) == 0) {
            return;
        }
        DynamicObject src = (DynamicObject) getModel().getValue(SOURCE_SCHEMA);
        DynamicObject tar = (DynamicObject) getModel().getValue(TARGET_SCHEMA);
        getModel().setValue("number", src.getString(NUMBER) + "-" + tar.getString(NUMBER));
    }

    /**
     * Builds the target action choices. TABLE schemas get built-in save, insert and update
     * entries. Each schema operation is added as "number/type", except insert operations on
     * tables, which the built-in insert already covers. The built-in delete is added only for a
     * table with no operations. For example, a TABLE with operations insert and update yields
     * _SAVE, _INSERT, _UPDATE, the update operation, and no _DELETE.
     */
    public static List<ComboItem> getActionComboItems(DynamicObject schema) {
        List<ComboItem> list = new ArrayList<>();
        boolean isTable = schema.getString("type").equals("TABLE");
        if (isTable) {
            list.add(new ComboItem(new LocaleString(
                    ResManager.loadKDString("（数据表 - 保存）", "DataCopyFormPlugin_39", "isc-iscb-platform-formplugin")),
                    "_SAVE/save"));
            list.add(new ComboItem(new LocaleString(
                    ResManager.loadKDString("（数据表 - 新增）", "DataCopyFormPlugin_40", "isc-iscb-platform-formplugin")),
                    "_INSERT/insert"));
            list.add(new ComboItem(new LocaleString(
                    ResManager.loadKDString("（数据表 - 修改）", "DataCopyFormPlugin_41", "isc-iscb-platform-formplugin")),
                    "_UPDATE/update"));
        }
        boolean hasOperations = false;
        for (DynamicObject p : (DynamicObjectCollection) schema.get("op_entryentity")) {
            String op_type = p.getString("op_type");
            String op_number = p.getString("op_number");
            String op_label = p.getString("op_label");
            hasOperations = true;
            if (isTable && "insert".equals(op_type)) {
                continue;
            } else {
                list.add(new ComboItem(new LocaleString(op_label), op_number + "/" + op_type));
            }
        }

        if (isTable && !hasOperations) {
            list.add(new ComboItem(new LocaleString(
                    ResManager.loadKDString("（数据表 - 删除）", "DataCopyFormPlugin_42", "isc-iscb-platform-formplugin")),
                    "_DELETE/delete"));
        }

        return list;
    }

    /**
     * Routes child-form results by action id. The property, filter, relation and sort pickers
     * share one path. Scripts, environment variables, aggregate functions, bulk mappings and
     * operation parameters each have their own handler.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String action = evt.getActionId();
        if (action.equals(GET_PROPERTY) || action.equals(GET_FILTER) || action.equals(GET_RELATION)
                || action.equals(GET_SORT)) {
            Object returnData = evt.getReturnData();
            // A list comes from a multi-selection such as batch add, and a map from a single-row
            // pick.
            if (returnData instanceof List) {
                List<Map<String, Object>> data = (List<Map<String, Object>>) returnData;
                AutoMappingUtil.setReturnListValues(data, getView());
            } else {
                setReturnValues(returnData, action);
            }

        } else if (GET_SCRIPT.equals(action)) {
            setScript(evt);
        } else if ("get_iscenv_var".equals(action)) {
            // 过滤字段-编辑
            SetFilterUtil.setIscVariable(evt, getView());
        } else if ("get_aggr_fn".equals(action)) {
            SetFilterUtil.setReturnVariable(evt, getView(), MAPPING_ENTRIES, "aggr_fn", "aggr_fn");
        } else if ("write_mapping".equals(action)) {
            writeMapping(evt);
        } else if ("tar_action_params".equals(action)) {
            // The selector returns the row under "$row" and the edited expression under
            // "op_param". Both are written back into that target action row.
            Object data = evt.getReturnData();
            if (data instanceof Map) {
                Map<?, ?> map = (Map<?, ?>) data;
                Object rowValue = map.get("$row");
                Object expression = map.get("op_param");

                DynamicObject row = this.getView().getModel().getEntryRowEntity("target_actions", D.i(rowValue));
                row.set("tar_action_params", D.s(expression));
                this.getView().updateView("target_actions");
            }
        }
    }

    /**
     * Ignores anything that is not a collection. Otherwise all mapping rows are replaced by the
     * returned ones.
     */
    private void writeMapping(ClosedCallBackEvent evt) {
        Object returnData = evt.getReturnData();
        if (returnData instanceof DynamicObjectCollection) {
            DynamicObject dataEntity = getModel().getDataEntity(true);
            DynamicObjectCollection mapping_entries =
                    dataEntity.getDynamicObjectCollection(MAPPING_ENTRIES);
            mapping_entries.clear();
            reconstructMapping((DynamicObjectCollection) returnData, mapping_entries);
            dataEntity.set(MAPPING_ENTRIES, mapping_entries);
            getView().updateView(MAPPING_ENTRIES);
        }
    }

    /**
     * Rows flagged tar_is_entry are skipped. Each copied row starts with candidate_key false, so
     * keys must be marked again.
     */
    private void reconstructMapping(DynamicObjectCollection list,
                                    DynamicObjectCollection mapping_entries) {
        for (DynamicObject o : list) {
            if (o.getBoolean("tar_is_entry")) {
                continue;
            }
            DynamicObject item = mapping_entries.addNew();
            item.set(MAPPING_TAR_COLUMN, o.getString(MAPPING_TAR_COLUMN));
            item.set(TAR_DESC2, o.getString(TAR_DESC2));
            item.set(CANDIDATE_KEY, false);
            item.set(MAPPING_SRC_COLUMN, o.getString(MAPPING_SRC_COLUMN));
            item.set(SRC_DESC2, o.getString(SRC_DESC2));
        }
    }

    /**
     * Only a map with a "$row" value is applied. The value is parsed from its text form to find
     * the row to update.
     */
    private void setReturnValues(Object data, String action) {
        if (data instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) data;
            Object rowValue = map.get("$row");
            if (rowValue != null) {
                int index = Integer.parseInt(rowValue.toString());
                if (action.equals("get_property")) {
                    AutoMappingUtil.setMappingColumnValues((Map<String, Object>) data, index, getView());
                } else if (action.equals(GET_FILTER)) {
                    setFilterColumnValues((Map<?, ?>) data, index);
                } else if (action.equals(GET_RELATION)) {
                    setRelationMappingColumnValues((Map<?, ?>) data, index);
                } else if (action.equals(GET_SORT)) {
                    setSortFieldColumnValues((Map<?, ?>) data, index);
                }
            }
        }
    }

    /**
     * The picker returns the property under "number" and its caption under "name".
     */
    private void setFilterColumnValues(Map<?, ?> data, int index) {
        DynamicObject row = getModel().getEntryRowEntity(FILTER_ENTRIES, index);
        row.set(FILTER_COLUMN, data.get(NUMBER));
        row.set("filter_label", data.get("name"));
        getView().updateView(FILTER_ENTRIES);
    }

    /**
     * The returned "$type" is the relation column sent by openRelationFieldForm, master_field or
     * master_ref_field, so the number lands in that column. checkAssociatedFields then resets it
     * to the primary key when needed.
     */
    private void setRelationMappingColumnValues(Map<?, ?> data, int index) {
        DynamicObject row = getModel().getEntryRowEntity(RELATION_MAPPING, index);
        String type = D.s(data.get(DATA_COPY_DIRECTION_TYPE));
        row.set(type, data.get(NUMBER));
        checkAssociatedFields(row);
    }

    private void setSortFieldColumnValues(Map<?, ?> data, int index) {
        DynamicObject row = getModel().getEntryRowEntity(SORT_ENTRIES, index);
        row.set(SORT_FIELD, data.get(NUMBER));
        row.set("sort_field_label", data.get("name"));
        getView().updateView(SORT_ENTRIES);
    }

    public void cellClick(CellClickEvent cellClickEvent) {
    }

    /**
     * Builds a map shaped like a relation-mapping row: an entry relation from a virtual file-list
     * schema, created for the given schema's data source, to that schema's "id", under the alias
     * "$file_list". Any failure is rethrown as IscBizException with a localised message.
     */
    public Map<String, Object> getFileList(long metaId) {
        
        DynamicObject meta = BusinessDataServiceHelper.loadSingleFromCache(metaId, ISC_METADATA_SCHEMA);
        try {
            DynamicObject dataSource = meta.getDynamicObject("group");
            DynamicObject fileListMeta = MetaSchemaUtil.createVirtualFileListMeta(dataSource);
            Map<String, Object> entry = new HashMap<>();
            entry.put("relation_type", REL_ENTRY_TABLE);
            entry.put("data_table_id", fileListMeta.getPkValue());
            entry.put(TABLE_DATA_SOURCE + "_id", dataSource.getPkValue());
            entry.put("master_table_id", meta.getPkValue());
            entry.put("master_ref_field", "id");
            entry.put(RELATION_ALIAS, "$file_list");
            entry.put("relation_remark", ResManager.loadKDString("附件信息表", "DataCopyFormPlugin_43", "isc-iscb-platform-formplugin"));
            return entry;
        } catch (Exception e) {
            throw new IscBizException(ResManager.loadKDString("获取附件虚拟元数据出错!",
                    "DataCopyFormPlugin_44", "isc-iscb-platform-formplugin"), e);
        }
       
    }

    /**
     * Opens a picker for the double-clicked column and passes the row as "$row", so closedCallBack
     * writes the result into the same row. Source-side pickers need a source schema and
     * target-side pickers a target schema; otherwise nothing opens.
     */
    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {
        long srcId = (Long) getModel().getValue(SOURCE_SCHEMA_ID);
        long tarId = (Long) getModel().getValue("target_schema_id");
        String fieldKey = cellClickEvent.getFieldKey();
        int row = cellClickEvent.getRow();
        if (fieldKey.equals(MAPPING_SRC_COLUMN) || fieldKey.equals(SRC_DESC2)) {
            if (srcId == 0L) {
                return;
            }
            Map<String, Object> param = new HashMap<>();
            param.put("id", srcId);
            param.put(DATA_COPY_DIRECTION_TYPE, "src");
            param.put("$row", row);
            List<Map<String, Object>> relations = new ArrayList<>(DynamicObjectUtil.objectCollection2List(getModel().getEntryEntity(RELATION_MAPPING)));//防止污染模型数据
            // With file copy on, the virtual attachment relation is offered as well, so
            // "$file_list" fields can be picked as sources.
            if(D.x(getModel().getValue(SUPPORTS_FILE_COPY))) {
                relations.add(getFileList(srcId));
            }
            param.put(RELATION_MAPPING, relations);
            FormOpener.showForm(this, ISC_META_PROPERTY_TREE,
                    ResManager.loadKDString("选择源对象属性", "DataCopyFormPlugin_45", "isc-iscb-platform-formplugin"), param,
                    GET_PROPERTY);
        } else if (fieldKey.equals(MAPPING_TAR_COLUMN) || fieldKey.equals(TAR_DESC2)) {
            if (tarId == 0L) {
                return;
            }
            Map<String, Object> param = new HashMap<String, Object>();
            param.put("id", tarId);
            param.put(DATA_COPY_DIRECTION_TYPE, "tar");
            param.put("$row", row);
            List<Map<String, Object>> relations = DynamicObjectUtil.objectCollection2List(getModel().getEntryEntity(RELATION_MAPPING));
            param.put(RELATION_MAPPING, relations);

            FormOpener.showForm(this, ISC_META_PROPERTY_TREE,
                    ResManager.loadKDString("选择目标对象属性", "DataCopyFormPlugin_1", "isc-iscb-platform-formplugin"), param,
                    GET_PROPERTY);
        } else if (fieldKey.equals(FILTER_COLUMN) || fieldKey.equals("filter_label")) {
            if (srcId == 0L) {
                return;
            }
            Map<String, Object> param = new HashMap<String, Object>();
            param.put("id", srcId);
            param.put("$row", row);
            FormOpener.showForm(this, ISC_META_PROPERTIES,
                    ResManager.loadKDString("选择元数据属性", "DataCopyFormPlugin_46", "isc-iscb-platform-formplugin"), param,
                    GET_FILTER);
        } else if (fieldKey.equals(MASTER_FIELD) || fieldKey.equals(MASTER_REF_FIELD)) {
            openRelationFieldForm(cellClickEvent, fieldKey);
        } else if (fieldKey.equals("sort_field") || fieldKey.equals("sort_field_label")) {
            if (srcId == 0L) {
                return;
            }
            Map<String, Object> param = new HashMap<String, Object>();
            param.put("id", srcId);
            param.put("$row", row);
            FormOpener.showForm(this, ISC_META_PROPERTIES,
                    ResManager.loadKDString("选择元数据属性", "DataCopyFormPlugin_46", "isc-iscb-platform-formplugin"), param,
                    GET_SORT);
        } else if (fieldKey.equals(FILTER_VALUE_FIXED)) {
            // 过滤字段-固定值：双击事件（环境变量）
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("$row", row);
            FormOpener.showForm(this, "fixed_value_selector",
                    ResManager.loadKDString("选择环境变量表达式", "DataCopyFormPlugin_47", "isc-iscb-platform-formplugin"),
                    params, "get_iscenv_var");
        } else if (fieldKey.equals("aggr_fn")) {
            // 聚合函数：双击事件
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("$row", row);
            FormOpener.showForm(this, "isc_aggr_fn_selecor",
                    ResManager.loadKDString("选择聚合函数", "DataCopyFormPlugin_48", "isc-iscb-platform-formplugin"), params,
                    "get_aggr_fn");
        } else if ("tar_action_params".equals(fieldKey)) {
            // 目标对象的操作-操作参数：弹出操作参数选择框
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("$row", row);
            // Sends the row's current parameters so the selector opens with them.
            params.put("op_param", this.getModel().getDataEntity(true).getDynamicObjectCollection("target_actions")
                    .get(row).getString("tar_action_params"));
            FormOpener.showForm(this, "isc_op_params_selecor",
                    ResManager.loadKDString("选择操作参数", "DataCopyFormPlugin_62", "isc-iscb-platform-formplugin"), params,
                    "tar_action_params");
        }
    }

    /**
     * 打开关系映射表字段选择界面
     *
     * @param cellClickEvent 事件源
     * @param fieldKey 关系映射表字段名
     */
    private void openRelationFieldForm(CellClickEvent cellClickEvent, String fieldKey) {
        DynamicObject rowEntity = getModel().getEntryRowEntity(RELATION_MAPPING, cellClickEvent.getRow());
        // master_field is picked from the row's data table and master_ref_field from its master
        // table. "$type" tells the callback which column to fill.
        long id = MASTER_FIELD.equals(fieldKey) ? D.l(rowEntity.get(DATA_TABLE_ID2)) : D.l(rowEntity.get("master_table_id"));
        if (id != 0L) {
            Map<String, Object> param = new HashMap<String, Object>();
            param.put("id", id);
            param.put(DATA_COPY_DIRECTION_TYPE, fieldKey);
            param.put("$row", cellClickEvent.getRow());
            FormOpener.showForm(this, ISC_META_PROPERTIES,
                    ResManager.loadKDString("选择字段", "DataCopyFormPlugin_49", "isc-iscb-platform-formplugin"), param,
                    GET_RELATION);
        } else {
            getView().showTipNotification(ResManager.loadKDString("请先选择数据表!", "DataCopyFormPlugin_50", "isc-iscb-platform-formplugin"));
        }
    }


    /**
     * 关联启动方案
     */
    private void openDataCopyTriggerList() {

        Object dataCopyId = getModel().getValue("id");
        // Shows a tip instead of the list while the scheme has no id.
        if (D.l(dataCopyId) != 0L) {
            FormOpener.showList(this, ISC_DATA_COPY_TRIGGER, DATA_COPY, dataCopyId);
        } else {
            getView().showTipNotification(
                    ResManager.loadKDString("暂无与该集成方案相关联的启动方案", "DataCopyFormPlugin_51", "isc-iscb-platform-formplugin"),
                    Integer.valueOf(800));
        }
    }

    private void disableTrigger() {
        Object dataCopyId = getModel().getValue("id");
        if (D.s(dataCopyId) == null) {
            return;
        }
        // Loads only the enabled start schemes of this scheme, with the fields the cancel and
        // disable steps read.
        QFilter qFilter = new QFilter(DATA_COPY, "=", dataCopyId).and("enable", "=", "1");
        DynamicObject[] triggers = BusinessDataServiceHelper.load(ISC_DATA_COPY_TRIGGER,
                "id,enable,trigger_type,job_define,job_schedule,events,data_copy_id,source_schema_id,full_name,data_source_id,new_source_system_id",
                new QFilter[]{qFilter});
        if (CollectionUtils.isEmpty(triggers)) {
            getView().showTipNotification(
                    ResManager.loadKDString("暂无与该集成方案相关联的启动方案", "DataCopyFormPlugin_51", "isc-iscb-platform-formplugin"),
                    Integer.valueOf(800));
            return;
        }
        // Each trigger is passed to DataCopyTriggerListPlugin.cancel before the "disable"
        // operation runs. Full success is reported only when every trigger id comes back in the
        // success list; otherwise the result goes to CommonUtil.check.
        DataCopyTriggerListPlugin.cancel(triggers);
        OperationResult result = OperationServiceHelper.executeOperate("disable", ISC_DATA_COPY_TRIGGER, triggers,
                OperateOption.create());
        if (triggers.length == result.getSuccessPkIds().size()) {
            getView().showSuccessNotification(
                    ResManager.loadKDString("关联的启动方案已全部禁用成功。", "DataCopyFormPlugin_52", "isc-iscb-platform-formplugin"),
                    Integer.valueOf(1000));
        } else {
            CommonUtil.check(result);
        }
    }

    /**
     * Callers pass "1" to look for enabled start schemes and "0" for disabled ones. Returns true
     * when at least one start scheme of this scheme has that state, and false when the id is null.
     */
    private boolean hasTriggerByEnable(String enable) {
        Object dataCopyId = getModel().getValue("id");
        if (dataCopyId == null) {
            return false;
        }
        QFilter[] qfs = new QFilter[]{new QFilter(DATA_COPY, "=", dataCopyId), new QFilter(ENABLE, "=", enable)};
        DynamicObject[] triggers = BusinessDataServiceHelper.load(ISC_DATA_COPY_TRIGGER,
                "id,enable", qfs);
        if (triggers == null || triggers.length == 0) {
            return false;
        }
        return true;
    }

    @Override
    public void click(EventObject evt) {
        // Each script button opens the editor with the same parameter shape. REMARK holds the
        // script field's value, SCRIPT its "_tag" companion, and FIELD names the field so
        // setScript can route the result. The parameters also give a plugin name, the bill status,
        // an env, context variables and dynamic tips.
        super.click(evt);
        Object src = evt.getSource();
        if (src instanceof Button) {
            if ("edit_reader_script".equals(((Button) src).getKey())) {
                HashMap<String, Object> params = new HashMap<>();
                params.put(REMARK, getModel().getValue(READER_SCRIPT));
                params.put(SCRIPT, getModel().getValue("reader_script_tag"));
                params.put(FIELD, READER_SCRIPT);
                params.put(PLUGIN_NAME, getView().getEntityId() + "_reader");
                setBillStatus(params);
                params.put("env", "data_copy_source_script");

                // The reader script sees source data only, so its tips list only the source
                // columns.
                params.put("context_variables", Arrays.asList("src", "params", "$src"));
                params.put("dynamic_tips", Collections.singletonList(buildSrc()));


                FormOpener.showForm(this, ScriptCommonUtil.getEditor(),
                        ResManager.loadKDString("脚本编辑", "DataCopyFormPlugin_53", "isc-iscb-platform-formplugin"), params,
                        GET_SCRIPT);
            } else if ("edit_mapping_script".equals(((Button) src).getKey())) {
                HashMap<String, Object> params = new HashMap<>();
                params.put(REMARK, getModel().getValue(MAPPING_SCRIPT));
                params.put(SCRIPT, getModel().getValue("mapping_script_tag"));
                params.put(FIELD, MAPPING_SCRIPT);
                params.put(PLUGIN_NAME, getView().getEntityId() + "_mapping");
                setBillStatus(params);
                params.put("env", "data_copy_mapping_script");

                // The mapping script sees both sides, so it gets the source and target tip groups
                // from buildBoth.
                params.put("context_variables", Arrays.asList("src", "tar", "params", "$tar", "$src", "$this", "$schema"));
                params.put("dynamic_tips", buildBoth());

                FormOpener.showForm(this, ScriptCommonUtil.getEditor(),
                        ResManager.loadKDString("脚本编辑", "DataCopyFormPlugin_53", "isc-iscb-platform-formplugin"), params,
                        GET_SCRIPT);
            } else if ("edit_target_script".equals(((Button) src).getKey())) {
                HashMap<String, Object> params = new HashMap<>();
                params.put(REMARK, getModel().getValue(TARGET_SCRIPT));
                params.put(SCRIPT, getModel().getValue("target_script_tag"));
                params.put(FIELD, TARGET_SCRIPT);
                params.put(PLUGIN_NAME, getView().getEntityId() + "_target");
                setBillStatus(params);
                params.put("env", "data_copy_target_script");

                params.put("context_variables", Arrays.asList("tar", "_tars", "params", "$tar"));
                params.put("dynamic_tips", Collections.singletonList(buildTar()));

                FormOpener.showForm(this, ScriptCommonUtil.getEditor(),
                        ResManager.loadKDString("目标数据处理脚本编辑", "DataCopyFormPlugin_54", "isc-iscb-platform-formplugin"),
                        params, GET_SCRIPT);
            } else if ("edit_src_retrieve_script".equals(((Button) src).getKey())) {
                HashMap<String, Object> params = new HashMap<>();
                params.put(REMARK, getModel().getValue(SRC_RETRIEVE_SCRIPT));
                params.put(SCRIPT, getModel().getValue("src_retrieve_script_tag"));
                params.put(FIELD, SRC_RETRIEVE_SCRIPT);
                params.put(PLUGIN_NAME, getView().getEntityId() + "_retrieve");
                setBillStatus(params);
                // The retrieve script receives neither column tips nor "src", only params and
                // "$src".
                params.put("context_variables", Arrays.asList("params", "$src"));
                params.put("env", "data_copy_query_script");
                FormOpener.showForm(this, ScriptCommonUtil.getEditor(),
                        ResManager.loadKDString("源数据查询脚本编辑", "DataCopyFormPlugin_55", "isc-iscb-platform-formplugin"),
                        params, GET_SCRIPT);
            }
        }
    }

    /**
     * Source tips come first, then target tips.
     */
    private List<Map<String, Object>> buildBoth() {
        List<Map<String, Object>> tips = new ArrayList<Map<String, Object>>();
        tips.add(buildSrc());
        tips.add(buildTar());

        return tips;
    }

    private Map<String, Object> buildTar() {
        Map<String, Object> tips = new HashMap<>();
        tips.put("title", "tar // 目标数据");
        tips.put("group", "tar.");
        tips.put("children", buildTarChildren());

        return tips;
    }

    private Map<String, Object> buildSrc() {
        Map<String, Object> tip = new HashMap<>();
        tip.put("title", "src // 来源数据");
        tip.put("group", "src.");
        tip.put("children", buildSrcChildren());

        return tip;
    }

    /**
     * One tip per distinct non-empty source column in mapping order; the set drops repeats. An
     * ignore-tag tip is appended last. A column "name" described as "Name - string" yields the
     * title "name // Name - string" with inserted text "name".
     */
    private List<Map<String, Object>> buildSrcChildren() {
        List<Map<String, Object>> tips = new ArrayList<>();

        DynamicObjectCollection mappings = getModel().getDataEntity(true).getDynamicObjectCollection(MAPPING_ENTRIES);
        Set<String> set = new HashSet<>();
        for (DynamicObject mapping : mappings) {
            String mapping_src_column = mapping.getString(MAPPING_SRC_COLUMN);
            if (!StringUtil.isEmpty(mapping_src_column) && set.add(mapping_src_column)) {
                String src_desc = mapping.getString(SRC_DESC2);
                tips.add(buildTip(src_desc, mapping_src_column));
            }
        }
        Map<String, Object> tip = new HashMap<>();
        tip.put("title", "#_IGNORE_TAG = true; // 数据集成设置忽略标记");
        tip.put("text", "#_IGNORE_TAG = true;");
        tips.add(tip);

        return tips;
    }

    /**
     * Same as the source version but for target columns and their target descriptions.
     */
    private List<Map<String, Object>> buildTarChildren() {
        List<Map<String, Object>> tips = new ArrayList<>();

        DynamicObjectCollection mappings = getModel().getDataEntity(true).getDynamicObjectCollection(MAPPING_ENTRIES);
        Set<String> set = new HashSet<>();
        for (DynamicObject mapping : mappings) {
            String mapping_tar_column = mapping.getString(MAPPING_TAR_COLUMN);
            if (!StringUtil.isEmpty(mapping_tar_column) && set.add(mapping_tar_column)) {
                String tar_desc = mapping.getString(TAR_DESC2);
                tips.add(buildTip(tar_desc, mapping_tar_column));
            }
        }

        Map<String, Object> tip = new HashMap<>();
        tip.put("title", "#_IGNORE_TAG = true; // 数据集成设置忽略标记");
        tip.put("text", "#_IGNORE_TAG = true;");
        tips.add(tip);
        return tips;
    }

    /**
     * The title shows the column followed by its description, and the text is what the editor
     * inserts.
     */
    private Map<String, Object> buildTip(String title, String text) {
        Map<String, Object> tip = new HashMap<>();
        tip.put("title", text + " // " + title);
        tip.put("text", text);
        return tip;
    }

    /**
     * Passes the form's bill status so the editor can take it into account.
     */
    private void setBillStatus(HashMap<String, Object> params) {
        BillShowParameter billShowParameter = (BillShowParameter) getView().getFormShowParameter();
        params.put("billStatus", billShowParameter.getBillStatus());
    }

    /**
     * A null result is ignored. Otherwise the returned FIELD picks which script pair to update:
     * the script body goes into the field and the SCRIPT value into its "_tag" field, whose
     * control is then refreshed.
     */
    private void setScript(ClosedCallBackEvent evt) {
        @SuppressWarnings("unchecked")
        Map<String, Object> params = (Map<String, Object>) evt.getReturnData();
        if (params != null) {

            if (READER_SCRIPT.equals(params.get(FIELD))) {
                getModel().setValue(READER_SCRIPT, params.get(REMARK));
                getModel().setValue(READER_SCRIPT + "_tag", params.get(SCRIPT));
                getView().updateView("reader_script_tag");
            } else if (MAPPING_SCRIPT.equals(params.get(FIELD))) {
                getModel().setValue(MAPPING_SCRIPT, params.get(REMARK));
                getModel().setValue(MAPPING_SCRIPT + "_tag", params.get(SCRIPT));
                getView().updateView("mapping_script_tag");
            } else if (TARGET_SCRIPT.equals(params.get(FIELD))) {
                getModel().setValue(TARGET_SCRIPT, params.get(REMARK));
                getModel().setValue(TARGET_SCRIPT + "_tag", params.get(SCRIPT));
                getView().updateView("target_script_tag");
            } else if (SRC_RETRIEVE_SCRIPT.equals(params.get(FIELD))) {
                getModel().setValue(SRC_RETRIEVE_SCRIPT, params.get(REMARK));
                getModel().setValue("src_retrieve_script_tag", params.get(SCRIPT));
                getView().updateView("src_retrieve_script_tag");
            }
        }
    }
}
