/*
 * Drives a picker dialog that shows one integration metadata schema as a lazily expanded property
 * tree. A grid lists the properties of the clicked node, and the chosen grid rows are returned to
 * the form that opened the dialog. afterBindData stores the root schema id, its data source and
 * the caller's context in the page cache, then builds the root node. queryTreeNodeChildren and
 * treeNodeClick both parse the dotted node ids made by getMetaNodes and addEntryNode, and resolve
 * them back to a schema or a property row through getChildMeta. The id suffixes @REF, @TABLE,
 * @meta and @ml_string encode the node kind, and copyProperty2Entry derives each row's full_number
 * from them.
 */
package kd.isc.iscb.formplugin.dc.tree;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.formplugin.dc.meta.MetadataSchemaFormPlugin;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.ShowStackTraceUtil;
import kd.isc.iscb.platform.core.connector.ConnectionFactory;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.MetaDataSchemaType;
import kd.isc.iscb.platform.core.meta.MetaSchemaUtil;
import kd.isc.iscb.platform.core.util.DynamicObjectUtil;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * Registered in registerListener for the tree, grid, search box and buttons; state shared between
 * events lives in the page cache, apart from the per-instance aliasCache.
 */
public class MetaPropertyTreePlugin extends AbstractFormPlugin
        implements TreeNodeClickListener, TreeNodeQueryListener, RowClickEventListener, SearchEnterListener,
        HyperLinkClickListener {

    private static final String REMARK = "remark";
    private static final String DATA_TYPE = "data_type";
    private static final String PROP_LABEL = "prop_label";
    private static final String DATA_SCHEMA = "data_schema";
    private static final String PROP_NAME = "prop_name";
    private static final String PROP_ENTRYENTITY = "prop_entryentity";
    private static final String DATA_TABLE_ID = "data_table_id";
    /**
     * Suffix that marks the tree nodes of related tables added by addEntryNode; isRelatedTable and
     * copyProperty2Entry detect these ids by it.
     */
    private static final String NAME_SUFFIX = "@TABLE";
    private static final String ISC_METADATA_SCHEMA = "isc_metadata_schema";
    private static final String RELATION_MAPPING = "relation_mapping";
    private static final String PARAM_ROW = "$row";
    private static final String PARAM_TYPE = "$type";
    private static final String NUMBER = "number";
    private static final String FULL_NUMBER = "full_number";

    private static final String KEY_TREE = "treeviewap";
    private static final String KEY_ENTRY_ENTITY = "entryentity";
    private static final String KEY_SEARCH = "searchap";
    private static final String KEY_BTN_OK = "btn_ok";
    private static final String KEY_BTN_CANCEL = "btn_cancel";
    private static final String KEY_BTN_SYNC = "btn_sync";

    /**
     * Schema types whose properties addTreeNodes lists as children even when the parent node is
     * not the root or an ENTRIES node.
     */
    private static final Set<String> META_TYPES = new HashSet<>(Arrays.asList("TABLE", "VIEW", "ENTITY", "STRUCT", "meta"));
    /**
     * Property data types that become expandable tree nodes in getMetaNodes; getMetaPropertyEntry
     * resolves properties of these types to their referenced schema instead of returning the
     * property row.
     */
    private static final Set<String> NODE_TYPES = new HashSet<>(Arrays.asList("ENTRIES", "STRUCT", "REF",
            "SubHeadEntity", "ml_string", "ml_string_k3c", "meta", "list<meta>"));

    private static final String ROOT = "rootId";
    private static final String DATA_SOURCE = "data_source";
    private static final String OPERATION = "operation";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView treeView = this.getView().getControl(KEY_TREE);
        treeView.addTreeNodeQueryListener(this);
        treeView.addTreeNodeClickListener(this);
        this.addClickListeners(KEY_BTN_OK, KEY_BTN_CANCEL, KEY_BTN_SYNC, KEY_ENTRY_ENTITY);
        EntryGrid entry = this.getView().getControl(KEY_ENTRY_ENTITY);
        entry.addRowClickListener(this);
        Search search = this.getControl(KEY_SEARCH);
        search.addEnterListener(this);
        entry.addHyperClickListener(this);
    }

    @Override
    public void search(SearchEnterEvent evt) {
        // Refreshes the grid first so a highlight from an earlier search is replaced by a fresh
        // render before the new rows are coloured.
        this.getView().updateView(KEY_ENTRY_ENTITY);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(KEY_ENTRY_ENTITY);
        EntryGrid grid = this.getView().getControl(KEY_ENTRY_ENTITY);
        String text = evt.getText();
        // An empty grid or empty search text leaves the grid unhighlighted without any
        // notification.
        if (entryEntity.size() == 0 || StringUtil.isEmpty(text)) {
            return;
        }
        List<Integer> indexs = new ArrayList<>();
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject o = (DynamicObject) entryEntity.get(i);
            String rowName = o.getString("name");
            // Matching is a case-sensitive substring test on either the dotted full number or the
            // display name; e.g. text "sku" matches full number "items.sku".
            if (o.getString(FULL_NUMBER).contains(text) || (rowName != null && rowName.contains(text))) {
                indexs.add(i);
            }
        }
        if (indexs.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("未找到符合条件的数据!", "MetaPropertyTreePlugin_0",
                    "isc-iscb-platform-formplugin", new Object[0]));
        } else {
            // Every matching row gets the background colour, but only the first match receives
            // focus, on its number column.
            int[] rows = indexs.stream().mapToInt(Integer::valueOf).toArray();
            grid.setRowBackcolor("#eff3fd", rows);
            grid.focusCell(rows[0], NUMBER);
        }
    }

    /**
     * Reads the opener's custom parameters once the form is bound; without an "id" parameter the
     * tree stays empty and only a tip is shown.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.beforeBindData(e);
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        if (params != null && params.containsKey("id")) {
            String type = D.s(params.get(PARAM_TYPE));
            // Row, type and relation mapping are cached only when $type was passed. Without it,
            // addEntryNode and getTableAlias find no mapping and the returned maps carry null for
            // $row and $type.
            if (type != null) {
                this.getPageCache().put(PARAM_ROW, D.s(params.get(PARAM_ROW)));
                this.getPageCache().put(PARAM_TYPE, type);
                this.getPageCache().put(RELATION_MAPPING, Json.toString(params.get(RELATION_MAPPING)));
            }
            String id = D.s(params.get("id"));
            DynamicObject meta = BusinessDataServiceHelper.loadSingle(id, ISC_METADATA_SCHEMA);
            this.getPageCache().put(ROOT, params.get("id").toString());
            // The root schema's data source, used by hyperLinkClick when no nested schema id is
            // cached for a row.
            this.getPageCache().put(DATA_SOURCE, meta.getString("group_id"));
            String operation = D.s(params.get(OPERATION));
            if (operation != null) {
                this.getPageCache().put(OPERATION, operation);
            }
            // Must run after ROOT is cached, because initTree fills the grid through
            // initRootEntry, which reads ROOT.
            initTree(id, meta.getString("name"));
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("缺少元数据id，无法获取元数据属性!",
                    "MetaPropertyTreePlugin_1", "isc-iscb-platform-formplugin", new Object[0]));
        }
    }

    /**
     * Rebuilds the tree from scratch with a single visible, expanded and focused root node, then
     * shows the root schema's properties in the grid; confirmCallBack also calls it after a sync
     * to discard stale nodes.
     */
    private void initTree(String id, String text) {
        TreeView treeView = this.getView().getControl(KEY_TREE);
        treeView.deleteAllNodes();
        treeView.setMulti(false);
        TreeNode root = new TreeNode("", id + "@REF", text);
        root.setExpend(true);
        root.setType("REF");
        // An empty, non-null child list marks the node as having children still to be loaded
        // through queryTreeNodeChildren.
        root.setChildren(new ArrayList<>());
        treeView.addNode(root);
        treeView.setRootVisible(true);
        treeView.expand(id + "@REF");
        treeView.focusNode(root);
        initRootEntry();
    }

    private void initRootEntry() {
        String rootId = this.getPageCache().get(ROOT);
        DynamicObject meta = BusinessDataServiceHelper.loadSingle(rootId, ISC_METADATA_SCHEMA);
        // Passing the root id makes copyProperty2Entry use the bare property name as full_number,
        // and the empty title leaves full_name as the property label alone.
        showCollection(rootId + "@REF", "", meta);
    }

    private void initTableEntry(String nodeId) {
        DynamicObject meta = BusinessDataServiceHelper.loadSingle(nodeId, ISC_METADATA_SCHEMA);
        // The node id keeps the @TABLE suffix so that copyProperty2Entry prefixes full numbers
        // with the relation alias, or with this schema name when no alias exists.
        showCollection(nodeId + NAME_SUFFIX, meta.getString("name"), meta);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        String callBackId = evt.getCallBackId();
        String rootId = this.getPageCache().get(ROOT);
        try {
            // Acts only on the confirm dialog opened by the sync button and only when the user
            // chose Yes; any failure, including connection errors, is shown as an error message.
            if (StringUtils.equals("syncmetaschema", callBackId) && evt.getResult() == MessageBoxResult.Yes) {
                DynamicObject meta = BusinessDataServiceHelper.loadSingle(rootId, ISC_METADATA_SCHEMA);
                // The remote system is asked first whether it still holds this object, so the sync
                // runs only when the source can provide the metadata.
                if (isSyncEnabled(meta)) {
                    MetaSchemaUtil.syncMetaSchema(rootId);
                    initTree(rootId, meta.getString("name"));
                    this.getView().showSuccessNotification(ResManager.loadKDString("同步元数据成功!",
                            "MetaPropertyTreePlugin_2", "isc-iscb-platform-formplugin", new Object[0]));
                } else {
                    StringBuilder sb = new StringBuilder();
                    // Builds the message from the schema type's description and number; the tip
                    // disappears after 3000 ms.
                    String type = MetaDataSchemaType.valueOf(meta.getString("type")).getDesc();
                    String number = meta.getString(NUMBER);
                    sb.append(String.format(ResManager.loadKDString("集成对象不支持同步，类型：[%1$s], 编码：[%2$s];\n",
                            "MetaPropertyTreePlugin_3", "isc-iscb-platform-formplugin", new Object[0]), type, number));
                    this.getView().showTipNotification(sb.toString(), 3000);
                }
            }
        } catch (Exception e) {
            getView().showMessage(ShowStackTraceUtil.getErrorMsg(e));
        }
    }

    /**
     * Opens a connection to the schema's data source and asks its connector whether metadata
     * exists for the schema's full_name and type.
     */
    private boolean isSyncEnabled(DynamicObject metaObj) {
        DynamicObject dataSource = BusinessDataServiceHelper.loadSingle(metaObj.get("group_id"), "isc_data_source");
        ConnectionManager.checkConnection(dataSource);
        // The license push is paired with the pop in the finally block, so it is undone even if
        // getting the connection or the metadata check throws.
        ConnectionManager.pushResLicense(true);
        try {
            // try-with-resources closes the connection before the license is popped.
            try (ConnectionWrapper connectionWrapper = ConnectionManager
                    .getConnection(D.l(dataSource.get("dblink_id")))) {
                ConnectionFactory factory = connectionWrapper.getFactory();
                return factory.hasMetaData(D.s(metaObj.get("full_name")), D.s(metaObj.get("type")), connectionWrapper);
            }
        } finally {
            ConnectionManager.popResLicense();
        }
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case KEY_BTN_OK:
                EntryGrid entry = this.getControl("entryentity");
                int[] rows = entry.getSelectRows();
                String operation = this.getPageCache().get(OPERATION);
                // OK needs at least one selected row. In batch_add mode every selected row is
                // returned as a list; otherwise only the first selected row is returned as a
                // single map.
                if (rows.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请至少选择一行!", "MetaPropertyTreePlugin_5",
                            "isc-iscb-platform-formplugin", new Object[0]));
                } else if ("batch_add".equals(operation)) {
                    this.getView().returnDataToParent(getBatchSelectedRowData(rows));
                    this.getView().close();
                } else {
                    this.getView().returnDataToParent(getSelectedRowData(rows[0]));
                    this.getView().close();
                }
                break;
            case KEY_BTN_CANCEL:
                this.getView().close();
                break;
            case KEY_BTN_SYNC:
                // The callback id must equal the one checked in confirmCallBack, or the sync never
                // runs.
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("syncmetaschema", this);
                this.getView()
                        .showConfirm(ResManager.loadKDString(
                                "此操作将覆盖选定的元数据信息，并同步新增（但不覆盖）所引用的数据模型，可能影响到正在运行的方案，正式环境请谨慎操作。是否继续同步？",
                                "MetaPropertyTreePlugin_6", "isc-iscb-platform-formplugin", new Object[0]),
                                MessageBoxOptions.YesNo, confirmCallBacks);
                break;
            default:
                break;
        }
    }

    /**
     * Converts the grid row to a map and appends the $row and $type values the opener passed in,
     * so the opener can tell which of its rows and types the selection belongs to.
     */
    private Map<String, Object> getSelectedRowData(int row) {
        DynamicObject rowEntity = this.getModel().getEntryRowEntity(KEY_ENTRY_ENTITY, row);
        Map<String, Object> map = DynamicObjectUtil.object2Map(rowEntity);
        map.put(PARAM_ROW, this.getPageCache().get(PARAM_ROW));
        map.put(PARAM_TYPE, this.getPageCache().get(PARAM_TYPE));
        return map;
    }

    /**
     * Same conversion as getSelectedRowData for each given row index, keeping the order of the
     * index array.
     */
    private List<Map<String, Object>> getBatchSelectedRowData(int[] row) {
        List<Map<String, Object>> list = new ArrayList<>(row.length);
        for (int r : row) {
            DynamicObject rowEntity = this.getModel().getEntryRowEntity(KEY_ENTRY_ENTITY, r);
            Map<String, Object> map = DynamicObjectUtil.object2Map(rowEntity);
            map.put(PARAM_ROW, this.getPageCache().get(PARAM_ROW));
            map.put(PARAM_TYPE, this.getPageCache().get(PARAM_TYPE));
            list.add(map);
        }
        return list;
    }

    @Override
    public void queryTreeNodeChildren(TreeNodeEvent evt) {
        try {
            TreeView treeView = this.getView().getControl(KEY_TREE);
            String pNodeId = evt.getNodeId().toString();
            DynamicObject meta;
            if (pNodeId.contains(NAME_SUFFIX)) {
                meta = BusinessDataServiceHelper.loadSingle(pNodeId.replace(NAME_SUFFIX, ""), ISC_METADATA_SCHEMA);
            } else {
                meta = BusinessDataServiceHelper.loadSingle(this.getPageCache().get(ROOT), ISC_METADATA_SCHEMA);
            }
            // Ids without a dot are the root or a related-table node, whose own schema supplies
            // the children directly.
            int index = pNodeId.indexOf('.');
            if (index > 0) {
                String number = pNodeId.substring(index + 1).replace("@REF", "");
                StringBuilder sb = new StringBuilder();
                // The title builder starts with the schema name here, but the resolved title is
                // not used afterwards; only the returned schema matters for building nodes.
                DynamicObject childMeta = getChildMeta(meta, number, sb.append(meta.getString("name")));
                addTreeNodes(treeView, pNodeId, childMeta);
            } else {
                addTreeNodes(treeView, pNodeId, meta);
            }
            // Related-table nodes from the relation mapping hang only under the root, so they are
            // added only when the root is expanded.
            if (isRoot(pNodeId)) {
                addEntryNode(treeView);
            }
        } catch (Exception e) {
            FormOpener.showErrorMessage(this.getView(), e);
        }
    }

    public void addEntryNode(TreeView view) {
        String relationMapping = this.getPageCache().get(RELATION_MAPPING);
        if (StringUtil.isEmpty(relationMapping)) {
            return;
        }
        Object mappings = Json.toObject(relationMapping);
        if (mappings instanceof List) {
            List<Map<String, Object>> relationMappings = (List<Map<String, Object>>) mappings;
            for (Map<String, Object> map : relationMappings) {
                String masterTableId = D.s(map.get("master_table_id"));
                // Mappings for other master tables are skipped.
                if (masterTableId.equals(this.getPageCache().get(ROOT))) {
                    String text = D.s(map.get("relation_alias"));
                    String remark = D.s(map.get("relation_remark"));
                    if (StringUtil.isEmpty(text)) {
                        DynamicObject meta = BusinessDataServiceHelper.loadSingle(D.s(map.get(DATA_TABLE_ID)),
                                ISC_METADATA_SCHEMA, "id, table_name");
                        text = meta.getString("table_name");
                    }
                    TreeNode node = new TreeNode(this.getPageCache().get(ROOT) + "@REF",
                            D.s(map.get(DATA_TABLE_ID)) + NAME_SUFFIX, remark == null ? text : remark);
                    // Empty child list so the related-table node can be expanded later.
                    node.addChildren(new ArrayList<>());
                    view.addNode(node);
                }
            }
        }
    }

    /**
     * Resolves a dotted path of property names, relative to parent, to a schema or property row,
     * appending each label to title. E.g. "items.sku": finds property items, loads its
     * data_schema, appends "Items", then recurses on "sku". Returns null when a path segment
     * matches no property.
     */
    public DynamicObject getChildMeta(DynamicObject parent, String number, StringBuilder title) {
        // multi-language field directly under the parent, e.g. name@ml_string or name@ml_string.en_US
        if (number.contains("ml_string")) {
            int index = number.indexOf("@ml_string");
            String propName = number.substring(0, index);
            int lastSpotIndex = propName.lastIndexOf('.');
            if (lastSpotIndex < 0) {
                buildTitleByPropEntryEntity(parent, title, propName);
                return getMlStringMeta(number);
            }
        }
        int index = number.indexOf('.');
        if (index < 0) {
            // A last segment ending in @meta means its data_schema holds a schema id rather than a
            // schema number.
            boolean isMeta = number.endsWith("@meta");
            if (isMeta) {
                number = number.replace("@meta", "");
            }
            return getMetaPropertyEntry(parent, number, title, isMeta);
        }
        // Takes the first segment; the @meta marker changes how getMetaBySchema interprets the
        // property's data_schema.
        String childNumber = number.substring(0, index);
        boolean isMeta = childNumber.contains("@meta");
        if (isMeta) {
            childNumber = childNumber.replace("@meta", "");
        }
        DynamicObjectCollection properties = parent.getDynamicObjectCollection(PROP_ENTRYENTITY);
        for (DynamicObject property : properties) {
            if (property.getString(PROP_NAME).equals(childNumber)) {
                String dataSchema = property.getString(DATA_SCHEMA);
                DynamicObject childMeta = getMetaBySchema(dataSchema, isMeta, parent.getLong("group_id"));
                if (title.length() > 0) {
                    title.append('.');
                }
                title.append(property.getString(PROP_LABEL));
                // Recurses into the referenced schema with the rest of the path, so each level
                // loads one more schema.
                return getChildMeta(childMeta, number.substring(index + 1), title);
            }
        }
        return null;
    }

    /**
     * Appends the label of the property named propName to title, separated by '.', for a
     * multi-language property; the title is left unchanged when no property matches.
     */
    private void buildTitleByPropEntryEntity(DynamicObject parent, StringBuilder title, String propName) {
        DynamicObjectCollection collection = parent.getDynamicObjectCollection(PROP_ENTRYENTITY);
        for (DynamicObject c : collection) {
            if (!propName.equals(c.getString(PROP_NAME))) {
                continue;
            }
            if (title.length() > 0) {
                title.append('.');
            }
            title.append(c.getString(PROP_LABEL));
            break;
        }
    }

    /**
     * Finds the property named number. For a type in NODE_TYPES, it returns the referenced schema
     * with the property's type stored in its remark field, which addTreeNodes checks for ENTRIES.
     * For any other type it returns the property row itself, which treeNodeClick tells apart by
     * its entity type name.
     */
    private DynamicObject getMetaPropertyEntry(DynamicObject parent, String number, StringBuilder title, boolean isMeta) {
        DynamicObjectCollection properties = parent.getDynamicObjectCollection(PROP_ENTRYENTITY);
        for (DynamicObject property : properties) {
            String propName = property.getString(PROP_NAME);
            if (propName.equals(number)) {
                String schema = property.getString(DATA_SCHEMA);
                String type = property.getString(DATA_TYPE);
                if (NODE_TYPES.contains(type)) {
                    DynamicObject meta = getMetaBySchema(schema, isMeta, parent.getLong("group_id"));
                    meta.set(REMARK, type);
                    String label = property.getString(PROP_LABEL);
                    if (title.length() > 0) {
                        title.append('.');
                    }
                    // The label falls back to the property name when empty, matching the node text
                    // built in getMetaNodes.
                    title.append(StringUtil.isEmpty(label) ? propName : label);
                    return meta;
                }
                // Plain properties add nothing to the title; the caller's parent title already
                // names the schema they belong to.
                return property;
            }
        }
        return null;
    }

    /**
     * With isMeta the data schema string is parsed as a schema id and loaded directly. Otherwise
     * the schema is looked up by number within the given data source, and a failed lookup raises a
     * business exception naming the number.
     */
    public DynamicObject getMetaBySchema(String dataSchema, boolean isMeta, long dataSourceId) {
        if (isMeta) {
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(D.l(dataSchema), ISC_METADATA_SCHEMA);
            return obj;
        } else {
            QFilter filter = new QFilter("number", "=", dataSchema).and("group", "=", dataSourceId);
            DynamicObject meta = BusinessDataServiceHelper.loadSingleFromCache(ISC_METADATA_SCHEMA, new QFilter[]{filter});
            if (meta != null) {
                return meta;
            }
        }
        throw new IscBizException(
                String.format(
                        ResManager.loadKDString(
                                "编码为（%s）的集成对象未找到，请同步全部元数据或人工添加该集成对象！",
                                "MetaPropertyTreePlugin_12", "isc-iscb-platform-formplugin", new Object[0]),
                        dataSchema));
    }

    private boolean isRoot(String id) {
        // Root ids carry the @REF suffix; the page-cache id alone does not match.
        return id.equals(this.getPageCache().get(ROOT) + "@REF");
    }

    private boolean isRelatedTable(String id) {
        return id.contains(NAME_SUFFIX);
    }

    private void addTreeNodes(TreeView treeView, String pNodeId, DynamicObject childMeta) {
        String type = childMeta.getString("type");
        if (isRoot(pNodeId) ||
                childMeta.getString("remark").equals("ENTRIES") ||
                META_TYPES.contains(type) ||
                pNodeId.contains("@ml_string") ||
                pNodeId.contains("@meta")) {
            treeView.addNodes(getMetaNodes(pNodeId, childMeta));
        }
    }

    /**
     * Returns the shared multi-language schema, whose id is derived from a fixed hash key. On
     * first use it is created with zh_CN, zh_TW and en_US properties and saved. That first call
     * returns all three languages even when number names a single one.
     */
    private DynamicObject getMlStringMeta(String number) {
        long id = MetaSchemaUtil.getHashId(MetaType.ENUM, 0L, "ml_string");
        boolean exist = QueryServiceHelper.exists("isc_metadata_schema", id);
        if (!exist) {
            DynamicObject object = BusinessDataServiceHelper.newDynamicObject("isc_metadata_schema");
            object.set("id", id);
            DynamicObjectCollection properties = object.getDynamicObjectCollection(PROP_ENTRYENTITY);
            DynamicObject p1 = properties.addNew();
            p1.set(PROP_NAME, "zh_CN");
            p1.set(PROP_LABEL, ResManager.loadKDString("简体中文", "MetaPropertyTreePlugin_9",
                    "isc-iscb-platform-formplugin", new Object[0]));
            p1.set(DATA_TYPE, "string");
            DynamicObject p2 = properties.addNew();
            p2.set(PROP_NAME, "zh_TW");
            p2.set(PROP_LABEL, ResManager.loadKDString("繁体中文", "MetaPropertyTreePlugin_10",
                    "isc-iscb-platform-formplugin", new Object[0]));
            p2.set(DATA_TYPE, "string");
            DynamicObject p3 = properties.addNew();
            p3.set(PROP_NAME, "en_US");
            p3.set(PROP_LABEL, ResManager.loadKDString("英文", "MetaPropertyTreePlugin_11",
                    "isc-iscb-platform-formplugin", new Object[0]));
            p3.set(DATA_TYPE, "string");
            SaveServiceHelper.save(new DynamicObject[]{object});
            return object;
        } else if (number.contains("@ml_string.")) {
            DynamicObject object = BusinessDataServiceHelper.loadSingle(id, ISC_METADATA_SCHEMA);
            DynamicObjectCollection properties = object.getDynamicObjectCollection(PROP_ENTRYENTITY);
            properties.clear();
            DynamicObject p = properties.addNew();
            if (number.contains("zh_TW")) {
                p.set(PROP_NAME, "zh_TW");
                p.set(PROP_LABEL, ResManager.loadKDString("繁体中文", "MetaPropertyTreePlugin_10",
                        "isc-iscb-platform-formplugin", new Object[0]));
                p.set(DATA_TYPE, "string");
            } else if (number.contains("zh_CN")) {
                p.set(PROP_NAME, "zh_CN");
                p.set(PROP_LABEL, ResManager.loadKDString("简体中文", "MetaPropertyTreePlugin_9",
                        "isc-iscb-platform-formplugin", new Object[0]));
                p.set(DATA_TYPE, "string");
            } else if (number.contains("en_US")) {
                p.set(PROP_NAME, "en_US");
                p.set(PROP_LABEL, ResManager.loadKDString("英文", "MetaPropertyTreePlugin_11",
                        "isc-iscb-platform-formplugin", new Object[0]));
                p.set(DATA_TYPE, "string");
            }
            return object;
        }
        // A path without a language suffix, such as "name@ml_string", gets the full stored schema.
        return BusinessDataServiceHelper.loadSingle(id, ISC_METADATA_SCHEMA);
    }

    /**
     * Builds one child node per schema property, ids extending the parent id with the property
     * name. E.g. under "100@REF": ENTRIES items becomes "100.items@REF", ml_string name becomes
     * "100.name@ml_string", plain qty becomes "100.qty". Under "100.items@REF", property sku
     * becomes "100.items.sku".
     */
    private List<TreeNode> getMetaNodes(String pNodeId, DynamicObject schema) {
        List<TreeNode> childNodes = new ArrayList<>();
        DynamicObjectCollection properties = schema.getDynamicObjectCollection(PROP_ENTRYENTITY);
        for (DynamicObject o : properties) {
            TreeNode childNode = new TreeNode();
            String type = o.getString("data_type");
            String name = o.getString(PROP_NAME);
            if (NODE_TYPES.contains(type)) {
                // Covers both ml_string and ml_string_k3c.
                if (type.startsWith("ml_string")) {
                    childNode.setId(pNodeId.replace("@REF", "") + "." + name + "@ml_string");
                } else if (type.contains("meta")) {
                    String metaId = pNodeId.replace("@REF", "");
                    childNode.setId(metaId + "." + name + "@meta");
                    // Caches the property's data_schema under its bare name, which hyperLinkClick
                    // later looks up by the first segment of a row's full number.
                    this.getPageCache().put(name, o.getString(DATA_SCHEMA));
                } else {
                    childNode.setId(pNodeId.replace("@REF", "") + "." + name + "@REF");
                }
                // Nested kinds get an empty child list so they can be expanded; plain properties
                // stay leaves.
                childNode.setChildren(new ArrayList<>());
            } else {
                childNode.setId(pNodeId.replace("@REF", "") + "." + name);
            }
            childNode.setType(type);
            childNode.setParentid(pNodeId);
            String label = o.getString(PROP_LABEL);
            String text = StringUtil.isEmpty(label) ? name : label;
            // List-valued properties are marked with " [ ]" in the tree text.
            if (!StringUtil.isEmpty(type) && ("ENTRIES".equals(type) || type.contains("list"))) {
                text += " [ ]";
            }
            childNode.setText(text);
            childNodes.add(childNode);
        }

        return childNodes;
    }

    /**
     * Fills the grid for a clicked node: the root and related-table nodes show their own schema.
     * Other nodes resolve their path; a property row is shown alone with its parent's path, and a
     * schema is shown with all its properties.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        try {
            String nodeId = evt.getNodeId().toString();
            String parentNode = evt.getParentNodeId().toString();
            if (isRoot(nodeId)) {
                initRootEntry();
                return;
            }
            // A dot-free id whose parent is the root can only be a related-table node.
            if (!nodeId.contains(".") && isRoot(parentNode)) {
                initTableEntry(nodeId.replace(NAME_SUFFIX, ""));
                return;
            }
            String number = nodeId.substring(nodeId.indexOf('.') + 1).replace("@REF", "");
            String metaId = nodeId.substring(0, nodeId.indexOf('.')).replace("@REF", "").replace("@meta", "").replace(NAME_SUFFIX, "");
            DynamicObject parent = BusinessDataServiceHelper.loadSingle(metaId, ISC_METADATA_SCHEMA);
            StringBuilder sb = new StringBuilder();
            DynamicObject childMeta = getChildMeta(parent, number, sb);
            if (childMeta != null) {
                String entryType = childMeta.getDynamicObjectType().getName();
                // A property row is shown with the parent node id, so for "100.items.sku" the row
                // gets full_number "items.sku" and full_name "Items.SKU" (with labels Items and
                // SKU).
                if (entryType.equals(PROP_ENTRYENTITY)) {
                    showOne(parentNode, sb.toString(), childMeta);
                    return;
                }
                showCollection(nodeId, sb.toString(), childMeta);
            }
        } catch (Exception e) {
            FormOpener.showErrorMessage(this.getView(), e);
        }
    }

    /**
     * Replaces the grid content with a single row for one property; only property rows are copied,
     * so any other object leaves an empty row.
     */
    private void showOne(String parentNode, String parentName, DynamicObject meta) {
        this.getModel().deleteEntryData(KEY_ENTRY_ENTITY);
        DynamicObjectCollection entry = this.getModel().getDataEntity(true).getDynamicObjectCollection(KEY_ENTRY_ENTITY);
        DynamicObject row = entry.addNew();
        if (meta.getDynamicObjectType().getName().equals(PROP_ENTRYENTITY)) {
            copyProperty2Entry(parentNode, parentName, meta, row);
        }
        this.getView().updateView(KEY_ENTRY_ENTITY);
    }

    /**
     * Replaces the grid content with one row per property of meta, all sharing the same node id
     * and title for their full number and name.
     */
    private void showCollection(String currentNode, String currentName, DynamicObject meta) {
        this.getModel().deleteEntryData(KEY_ENTRY_ENTITY);

        DynamicObjectCollection entry = this.getModel().getDataEntity(true).getDynamicObjectCollection(KEY_ENTRY_ENTITY);
        DynamicObjectCollection properties = meta.getDynamicObjectCollection(PROP_ENTRYENTITY);
        for (DynamicObject p : properties) {
            DynamicObject row = entry.addNew();
            copyProperty2Entry(currentNode, currentName, p, row);
        }
        this.getView().updateView(KEY_ENTRY_ENTITY);
    }

    /**
     * Copies a property into a grid row and derives full_number from the kind of parentNode. The
     * row's full_name is the title plus the label, except for related tables, which use the label
     * alone.
     */
    private void copyProperty2Entry(String parentNode, String parentName, DynamicObject p, DynamicObject row) {
        row.set(NUMBER, p.getString(PROP_NAME));
        row.set("name", p.getString(PROP_LABEL));
        row.set(DATA_TYPE, p.getString(DATA_TYPE));
        row.set(DATA_SCHEMA, p.getString(DATA_SCHEMA));
        row.set("is_primary_key", p.get("is_primary_key"));
        row.set("required", p.get("required"));
        row.set(REMARK, p.get("prop_remark"));
        row.set("full_name", (StringUtil.isEmpty(parentName) ? "" : parentName + ".") + p.getString(PROP_LABEL));

        String rootId = this.getPageCache().get(ROOT);
        // Root properties use the bare name, e.g. "qty".
        if (isRoot(parentNode)) {
            row.set(FULL_NUMBER, p.getString(PROP_NAME));
        } else if (isRelatedTable(parentNode)) {
            String tableAlias = getTableAlias(parentNode);
            String full_number = (tableAlias == null ? parentName : tableAlias) + "." + p.getString(PROP_NAME);
            row.set(FULL_NUMBER, full_number);
            row.set("full_name", p.getString(PROP_LABEL));
        } else if (parentNode.contains("@REF")) {
            row.set(FULL_NUMBER,
                    parentNode.replace(rootId + ".", "").replace("@REF", "").replace("@meta", "") + "."
                            + p.getString(PROP_NAME));
        } else if (parentNode.contains("@ml_string")) {
            if (parentNode.endsWith("@ml_string")) {
                row.set(FULL_NUMBER, parentNode.replace(rootId + ".", "").replace("@ml_string", "") + "." + p.getString(PROP_NAME));
            } else {
                row.set(FULL_NUMBER, parentNode.replace(rootId + ".", "").replace("@ml_string", ""));
            }
        } else if (parentNode.contains("@meta")) {
            int index = parentNode.indexOf('.');
            row.set(FULL_NUMBER,
                    parentNode.substring(index + 1).replace("@meta", "") + "." + p.getString(PROP_NAME));
        }
    }

    //key = parentNode, value = tableAlias
    private final Map<String, Object> aliasCache = new HashMap<>();

    private String getTableAlias(String parentNode) {
        Object o = aliasCache.get(parentNode);
        if (o != null) {
            return D.s(o);
        }

        String relationMapping = this.getPageCache().get(RELATION_MAPPING);
        if (StringUtil.isEmpty(relationMapping)) {
            return null;
        }
        String parentNodeId = parentNode.replace(NAME_SUFFIX, "");
        Object mappings = Json.toObject(relationMapping);
        if (mappings instanceof List) {
            List<Map<String, Object>> list = (List<Map<String, Object>>) mappings;
            for (Map<String, Object> map : list) {
                if (D.s(map.get(DATA_TABLE_ID)).equals(parentNodeId)) {
                    String alias = D.s(map.get("relation_alias"));
                    aliasCache.put(parentNode, alias);
                    return alias;
                }
            }
        }
        return null;
    }

    /**
     * Double-click returns the clicked row immediately, as a one-element list in batch_add mode or
     * as a single map otherwise, then closes the dialog.
     */
    @Override
    public void entryRowDoubleClick(RowClickEvent evt) {
        String operation = this.getPageCache().get(OPERATION);
        if ("batch_add".equals(operation)) {
            this.getView().returnDataToParent(getBatchSelectedRowData(new int[]{evt.getRow()}));
            this.getView().close();
        } else {
            Map<String, Object> data = getSelectedRowData(evt.getRow());
            this.getView().returnDataToParent(data);
            this.getView().close();
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // Only hyperlinks in the data_schema column of a real row open the referenced schema.
        if (DATA_SCHEMA.equals(evt.getFieldName()) && evt.getRowIndex() >= 0) {
            DynamicObjectCollection collection = this.getModel().getDataEntity(true).getDynamicObjectCollection(KEY_ENTRY_ENTITY);
            DynamicObject entry = (DynamicObject) collection.get(evt.getRowIndex());
            String dataSchema = entry.getString(DATA_SCHEMA);
            String dataType = entry.getString(DATA_TYPE);
            String fullNumber = entry.getString(FULL_NUMBER);
            // The first segment of the full number names the top-level property, e.g. "items" for
            // "items.sku", and is used as the page-cache key written by getMetaNodes.
            int index = fullNumber.indexOf('.');
            String parentNumber = index > 0 ? fullNumber.substring(0, index) : fullNumber;
            long metaId = D.l(this.getPageCache().get(parentNumber));
            Object dataSourceId;
            // A positive cached schema id supplies that schema's data source; otherwise the root
            // schema's data source from the page cache is used.
            if (metaId > 0) {
                DynamicObject parent = BusinessDataServiceHelper.loadSingle(metaId, ISC_METADATA_SCHEMA);
                dataSourceId = parent.getLong("group_id");
            } else {
                dataSourceId = this.getPageCache().get(DATA_SOURCE);
            }
            MetadataSchemaFormPlugin.openRefMeta(this, dataSourceId, dataSchema, dataType);
        }
    }
}
