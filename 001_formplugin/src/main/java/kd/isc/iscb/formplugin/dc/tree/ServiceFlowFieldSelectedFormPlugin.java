/*
 * Lets a user browse the properties of an integration metadata schema as a tree and pick fields
 * from it, then returns the picked fields to the calling form. The root schema id comes from the
 * form's custom parameters. The root id and its data source are kept in the page cache, and tree
 * nodes are loaded lazily on expand. Clicking a node resolves its dotted node id back to a schema
 * or property and fills the field grid. Checking rows in that grid is diffed against the last
 * cached selection to add rows to, or remove rows from, the selected-fields entry, which OK
 * returns to the parent.
 */
package kd.isc.iscb.formplugin.dc.tree;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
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
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.formplugin.dc.meta.MetadataSchemaFormPlugin;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.meta.MetaSchemaUtil;
import kd.isc.iscb.platform.core.util.DynamicObjectUtil;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 服务编排 - 字段选择插件
 * 用于选取表或实体的字段
 */
public class ServiceFlowFieldSelectedFormPlugin extends AbstractFormPlugin implements TreeNodeClickListener, TreeNodeQueryListener, RowClickEventListener, SearchEnterListener, HyperLinkClickListener {
    private static final String REMARK = "remark";
    private static final String DATA_TYPE = "data_type";
    private static final String PROP_LABEL = "prop_label";
    private static final String DATA_SCHEMA = "data_schema";
    private static final String PROP_NAME = "prop_name";
    private static final String PROP_ENTRYENTITY = "prop_entryentity";
    /**
     * Node-id suffix that marks a schema id directly; it is stripped off before the schema is
     * loaded.
     */
    private static final String NAME_SUFFIX = "@TABLE";
    private static final String ISC_METADATA_SCHEMA = "isc_metadata_schema";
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
     * Schema types whose nodes get their children listed when expanded, even when the parent is
     * neither the root nor an ENTRIES remark.
     */
    private static final Set<String> META_TYPES = new HashSet<>(Arrays.asList("TABLE", "VIEW", "ENTITY", "STRUCT", "meta"));
    /**
     * Property data types that point at a nested schema; such properties become expandable tree
     * nodes, and everything else is a leaf field.
     */
    private static final Set<String> NODE_TYPES = new HashSet<>(Arrays.asList("ENTRIES", "STRUCT", "REF", "SubHeadEntity", "ml_string", "ml_string_k3c", "meta", "list<meta>"));

    /**
     * Page-cache key for the root schema id; isRoot, initRootEntry and copyProperty2Entry all read
     * it, so it must be set before the tree is built.
     */
    private static final String ROOT = "rootId";

    /**
     * Page-cache key for the root schema's group id, used as the fallback data source when opening
     * a referenced schema from a hyperlink.
     */
    private static final String DATA_SOURCE = "data_source";


    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);

        // The tree needs both listeners: query loads children on expand, and click fills the field
        // grid.
        TreeView treeView = (TreeView) getView().getControl(KEY_TREE);
        treeView.addTreeNodeQueryListener(this);
        treeView.addTreeNodeClickListener(this);
        addClickListeners(KEY_BTN_OK, KEY_BTN_CANCEL, KEY_BTN_SYNC, KEY_ENTRY_ENTITY);
        // Row clicks drive the selection diff, and hyperlinks on the data_schema column open the
        // referenced schema.
        EntryGrid entry = ((EntryGrid) getView().getControl(KEY_ENTRY_ENTITY));
        entry.addRowClickListener(this);
        Search search = (Search) getControl(KEY_SEARCH);
        search.addEnterListener(this);
        entry.addHyperClickListener(this);
    }


    @Override
    public void entryRowClick(RowClickEvent evt) {
        // The diff runs first, against the page-cached previous selection; setSelectedEntry then
        // applies the resulting additions or removals to the selected entry.
        Pair<String, List<String>> checkedData = getCheckedData();
        setSelectedEntry(checkedData);
    }

    /**
     * Applies a diff to selectedentry, using selected_full_number as the identity. For "increase",
     * each full number not already present gets a new row copied from its field-grid row. For
     * "decrease", every row whose full number is listed is removed. Then the selected grid is
     * refreshed.
     */
    private void setSelectedEntry(Pair<String, List<String>> checkedData) {
        DynamicObjectCollection selectedentry = this.getModel().getDataEntity(true).getDynamicObjectCollection("selectedentry");
        Set<String> exists = new HashSet<>();
        for (DynamicObject object : selectedentry) {
            exists.add(object.getString("selected_full_number"));
        }
        if ("increase".equals(checkedData.getKey())) {
            List<String> addField = checkedData.getValue();
            for (String f : addField) {
                if (exists.contains(f)) {
                    continue;
                }
                // An empty map is returned when no grid row has this full number; the new row then
                // stays blank apart from its defaults.
                Map<String, Object> fieldMap = getEntriesByRootId(f);
                DynamicObject selected = selectedentry.addNew();
                for (Map.Entry<String, Object> entry : fieldMap.entrySet()) {
                    // id and seq are skipped so the new row keeps its own identity and position.
                    // Every other field is copied under a "selected_" prefix, for example
                    // full_number into selected_full_number, which is the key used for
                    // de-duplication.
                    if (entry.getKey().equals("id") || entry.getKey().equals("seq")) {
                        continue;
                    }
                    selected.set("selected_" + entry.getKey(), entry.getValue());
                }
            }
        }
        if ("decrease".equals(checkedData.getKey())) {
            List<String> decField = checkedData.getValue();
            selectedentry.removeIf(new Predicate<DynamicObject>() {
                @Override
                public boolean test(DynamicObject dynamicObject) {
                    return decField.contains(dynamicObject.getString("selected_full_number"));
                }
            });
        }
        this.getView().updateView("selectedentry");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        // After rows are deleted from the selected entry, the field grid's check marks are
        // re-synced so that a later row click does not re-add or mis-diff the removed fields.
        if ("deleteentry".equals(operateKey)) {
            checkedFiledListFromSelected();
        }
    }

    /**
     * Checks every field-grid row whose full_number is still in selectedentry, then caches that
     * selection as the new baseline for getCheckedData.
     */
    private void checkedFiledListFromSelected() {
        DynamicObjectCollection selectedentry = this.getModel().getDataEntity(true).getDynamicObjectCollection("selectedentry");
        Set<String> exists = new HashSet<>();
        for (DynamicObject object : selectedentry) {
            exists.add(object.getString("selected_full_number"));
        }
        DynamicObjectCollection entryentity = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        EntryGrid entryGrid = (EntryGrid) getControl(KEY_ENTRY_ENTITY);
        List<Integer> rowIndex = new ArrayList<>();
        for (int i = 0; i < entryentity.size(); i++) {
            if (exists.contains(entryentity.get(i).getString("full_number"))) {
                rowIndex.add(i);
            }
        }
        int[] rowIndexArr = new int[rowIndex.size()];
        for (int i = 0; i < rowIndex.size(); i++) {
            rowIndexArr[i] = rowIndex.get(i);
        }
        // The first matched row becomes the focused row. With no match an empty array is still
        // passed, so the grid's checks follow the trimmed list even when it is empty.
        if (rowIndexArr.length > 0) {
            entryGrid.selectRows(rowIndexArr, rowIndexArr[0]);
        } else {
            entryGrid.selectRows(rowIndexArr, 1);
        }
        putSelectedRowsInCache(entryentity, entryGrid);
    }

    /**
     * Stores the full numbers of the currently checked grid rows as JSON under lastCheckedData.
     * Each method that rebuilds or re-checks the grid calls this, so the next row-click diff
     * compares against what is on screen and not against a previous node's rows.
     */
    private void putSelectedRowsInCache(DynamicObjectCollection entryentity, EntryGrid entryGrid) {
        int[] selectRows = entryGrid.getSelectRows();
        List<String> currSelected = new ArrayList<>(selectRows.length);
        for (int index : selectRows) {
            DynamicObject row = (DynamicObject) entryentity.get(index);
            currSelected.add(row.getString(FULL_NUMBER));
        }
        getView().getPageCache().put("lastCheckedData", Json.toString(currSelected));
    }


    /**
     * Collects every property of the field-grid row with this full number into a map keyed by
     * property name. If several rows match, later ones overwrite earlier values.
     */
    private Map<String, Object> getEntriesByRootId(String fullNumber) {
        DynamicObjectCollection entryentity = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        Map<String, Object> map = new HashMap<>();
        for (DynamicObject object : entryentity) {
            if (fullNumber.equals(object.getString(FULL_NUMBER))) {
                for (IDataEntityProperty property : object.getDataEntityType().getProperties()) {
                    map.put(property.getName(), object.get(property));
                }
            }
        }
        return map;
    }

    /**
     * Works out what changed since the last row click by comparing the cached previous full
     * numbers with the currently checked ones, and stores the current ones as the new baseline.
     * The result key is "increase" or "decrease" and the value holds the affected full numbers.
     */
    private Pair<String, List<String>> getCheckedData() {
        String json = getView().getPageCache().get("lastCheckedData");
        List<String> lastSelected = new ArrayList<>();
        if (json != null) {
            lastSelected = (List<String>) Json.toObject(json);
        }
        DynamicObjectCollection entryentity = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        EntryGrid entryGrid = (EntryGrid) getControl(KEY_ENTRY_ENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        List<String> currSelected = new ArrayList<>(selectRows.length);
        for (int index : selectRows) {
            DynamicObject row = (DynamicObject) entryentity.get(index);
            currSelected.add(row.getString(FULL_NUMBER));
        }
        getView().getPageCache().put("lastCheckedData", Json.toString(currSelected));
        // Intersection of the previous and current selections, built by pairwise comparison; the
        // sizes of the lists are small grid selections.
        List<String> intersection = new ArrayList<>();
        for (String l : lastSelected) {
            for (String h : currSelected) {
                if (l.equals(h)) {
                    intersection.add(l);
                }
            }
        }
        // Equal non-empty counts mean some rows were swapped. For example, previous [a,b] and
        // current [a,c] give intersection [a]; b is removed right here, and c is returned for
        // adding. With identical selections both lists end up empty, so nothing changes.
        if (!currSelected.isEmpty() && currSelected.size() == lastSelected.size()) {
            List<String> added = new ArrayList<>(currSelected);
            added.removeAll(intersection);
            lastSelected.removeAll(intersection);
            setSelectedEntry(new Pair<>("decrease", lastSelected));
            return new Pair<>("increase", added);
        }
        // With no overlap, the larger side wins. Previous [a] and current [b,c] return "increase"
        // [b,c]. Previous [a,b] and current [] return "decrease" [a,b].
        if (intersection.isEmpty()) {
            if (currSelected.size() > lastSelected.size()) {
                return new Pair<>("increase", currSelected);
            } else {
                return new Pair<>("decrease", lastSelected);
            }
        } else {
            // With some overlap, only the differences are compared. Previous [a,b] and current
            // [a,b,c] leave [] against [c], which returns "increase" [c].
            currSelected.removeAll(intersection);
            lastSelected.removeAll(intersection);
            if (currSelected.size() > lastSelected.size()) {
                return new Pair<>("increase", currSelected);
            } else {
                return new Pair<>("decrease", lastSelected);
            }
        }
    }

    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        // The grid is refreshed before the new matches are highlighted.
        this.getView().updateView(KEY_ENTRY_ENTITY);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(KEY_ENTRY_ENTITY);
        EntryGrid grid = (EntryGrid) this.getView().getControl(KEY_ENTRY_ENTITY);
        String text = searchEnterEvent.getText();
        // An empty grid or an empty search text ends the search after the refresh, with nothing
        // highlighted.
        if (entryEntity.size() == 0 || StringUtil.isEmpty(text)) {
            return;
        }
        List<Integer> indexs = new ArrayList<>();
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject o = (DynamicObject) entryEntity.get(i);
            String rowName = o.getString("name");
            // Matching is a case-sensitive substring test on full_number or on the display name; a
            // null name only skips the name test.
            if (o.getString("full_number").contains(text) || (rowName != null && rowName.contains(text))) {
                indexs.add(i);
            }
        }
        if (indexs.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("未找到符合条件的数据。", "ServiceFlowFieldSelectedFormPlugin_0", "isc-iscb-platform-formplugin", new Object[0]));
            return;
        }
        int[] rows = indexs.stream().mapToInt(Integer::valueOf).toArray();

        // All matching rows are tinted, and the first match gets focus on its number cell.
        grid.setRowBackcolor("#eff3fd", rows);
        grid.focusCell(rows[0], "number");

    }

    @Override
    public void afterBindData(EventObject evt) {
        super.beforeBindData(evt);
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        // Without an id parameter the tree and the grid stay empty and only a tip is shown.
        if (params == null || !params.containsKey("id")) {
            getView().showTipNotification(ResManager.loadKDString("缺少元数据id，无法获取元数据属性。", "ServiceFlowFieldSelectedFormPlugin_1", "isc-iscb-platform-formplugin", new Object[0]));
            return;
        }
        String type = D.s(params.get(PARAM_TYPE));
        // $row and $type are cached only when $type is given.
        if (type != null) {
            getPageCache().put(PARAM_ROW, D.s(params.get(PARAM_ROW)));
            getPageCache().put(PARAM_TYPE, type);
        }
        String id = D.s(params.get("id"));
        DynamicObject meta = BusinessDataServiceHelper.loadSingle(id, ISC_METADATA_SCHEMA);
        // ROOT and DATA_SOURCE are cached before initTree, because building the root entry and the
        // isRoot checks read them from the page cache.
        getPageCache().put(ROOT, params.get("id").toString());
        getPageCache().put(DATA_SOURCE, meta.getString("group_id"));
        initTree(id, meta.getString("name"));
    }

    private void initTree(String id, String text) {
        TreeView treeView = (TreeView) getView().getControl(KEY_TREE);
        treeView.deleteAllNodes();
        treeView.setMulti(false);
        TreeNode root = new TreeNode("", id + "@REF", text);
        root.setExpend(true);
        root.setType("REF");
        root.setChildren(new ArrayList<>());
        treeView.addNode(root);
        treeView.setRootVisible(true);
        treeView.expand(id + "@REF");
        treeView.focusNode(root);
        initRootEntry();
    }

    /**
     * Fills the field grid with the root schema's top-level properties; an empty parent name
     * leaves each full_name as just the label.
     */
    private void initRootEntry() {
        String rootId = getPageCache().get(ROOT);
        DynamicObject meta = BusinessDataServiceHelper.loadSingle(rootId, ISC_METADATA_SCHEMA);
        showCollection(rootId + "@REF", "", meta);
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            // Returns every selected row with its "selected_" prefix stripped. The prefix is nine
            // characters long, so selected_full_number becomes full_number. The rows go under
            // resultList in the form's own custom-parameter map, which is handed back whole.
            case KEY_BTN_OK:

                DynamicObjectCollection selectedentry = this.getModel().getDataEntity(true).getDynamicObjectCollection("selectedentry");
                List<Map<String, Object>> toList = DynamicObjectUtil.objectCollection2List(selectedentry);
                List<Map<String, Object>> resultList = new ArrayList<>(toList.size());
                for (Map<String, Object> map : toList) {
                    Map<String, Object> e = new HashMap<>();
                    for (Map.Entry<String, Object> entry : map.entrySet()) {
                        // Fields without the prefix, such as the row's id or seq, are not passed
                        // to the parent.
                        if (entry.getKey().contains("selected_")) {
                            e.put(entry.getKey().substring(9), entry.getValue());
                        }
                    }
                    resultList.add(e);
                }
                Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
                params.put("resultList", resultList);
                getView().returnDataToParent(params);
                getView().close();
                break;
            case KEY_BTN_CANCEL:
                getView().close();
                break;
            default:
                break;
        }
    }


    /**
     * Used by double-click: returns the custom parameters with resultList set to a one-item list
     * holding the raw field-grid row, whose keys have no "selected_" prefix.
     */
    private Map<String, Object> getSelectedRowData(int row) {
        DynamicObject rowEntity = getModel().getEntryRowEntity(KEY_ENTRY_ENTITY, row);
        Map<String, Object> map = DynamicObjectUtil.object2Map(rowEntity);
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        params.put("resultList", Collections.singletonList(map));
        return params;
    }


    /**
     * Loads a node's children on expand. The text after the first dot of the node id is a property
     * path resolved from the root schema. For example, "123.org.dept@REF" gives path "org.dept"
     * under schema 123, while a root id such as "123@REF" has no dot and lists the schema's own
     * properties.
     */
    @Override
    public void queryTreeNodeChildren(TreeNodeEvent evt) {
        try {
            TreeView treeView = (TreeView) getView().getControl(KEY_TREE);
            String pNodeId = evt.getNodeId().toString();
            DynamicObject meta;
            // An "@TABLE" id names a schema directly; any other id is resolved relative to the
            // cached root schema.
            if (pNodeId.contains(NAME_SUFFIX)) {
                meta = BusinessDataServiceHelper.loadSingle(pNodeId.replace(NAME_SUFFIX, ""), ISC_METADATA_SCHEMA);
            } else {
                meta = BusinessDataServiceHelper.loadSingle(getPageCache().get(ROOT), ISC_METADATA_SCHEMA);
            }
            int i = pNodeId.indexOf('.');
            if (i > 0) {
                String number = pNodeId.substring(i + 1).replace("@REF", "");
                StringBuilder sb = new StringBuilder();
                DynamicObject childMeta = getChildMeta(meta, number, sb.append(meta.getString("name")));


                addTreeNodes(treeView, pNodeId, childMeta);
            } else {
                addTreeNodes(treeView, pNodeId, meta);
            }
        } catch (Exception e) {
            FormOpener.showErrorMessage(getView(), e);
        }
    }

    public DynamicObject getChildMeta(DynamicObject parent, String number, StringBuilder title) {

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
            boolean isMeta = number.endsWith("@meta");
            if (isMeta) {
                number = number.replace("@meta", "");
            }
            return getMetaPropertyEntry(parent, number, title, isMeta);
        } else {
            // The first segment names a property of parent. For "org.dept", the property "org" is
            // found, its data_schema is loaded, "org"'s label is appended, and the method recurses
            // with "dept".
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
                    return getChildMeta(childMeta, number.substring(index + 1), title);
                }
            }
            return null;
        }
    }

    /**
     * Appends the label of the first property named propName, dot-separated, and leaves the title
     * unchanged if there is none.
     */
    private void buildTitleByPropEntryEntity(DynamicObject parent, StringBuilder title, String propName) {
        DynamicObjectCollection collection = parent.getDynamicObjectCollection("prop_entryentity");
        for (DynamicObject c : collection) {
            if (!propName.equals(c.getString("prop_name"))) {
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
     * Finds the last path segment among the parent's properties. Nested types return the
     * referenced schema, with its remark set to the property's data type so that addTreeNodes can
     * recognise ENTRIES. Plain fields return the property row itself, which treeNodeClick uses to
     * show a single row.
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
                    // When the label is empty, the property name is used in the title.
                    title.append(StringUtil.isEmpty(label) ? propName : label);
                    return meta;
                } else {

                    return property;
                }
            }
        }
        return null;
    }

    public DynamicObject getMetaBySchema(String dataSchema, boolean isMeta, long dataSourceId) {
        if (isMeta) {
            return BusinessDataServiceHelper.loadSingle(D.l(dataSchema), ISC_METADATA_SCHEMA);
        }
        QFilter filter = new QFilter(NUMBER, "=", dataSchema).and("group", "=", dataSourceId);
        DynamicObject meta = BusinessDataServiceHelper.loadSingleFromCache(ISC_METADATA_SCHEMA, new QFilter[]{filter});
        if (meta != null) {
            return meta;
        }
        throw new IscBizException(String.format(ResManager.loadKDString("编码为（%s）的集成对象未找到，请同步全部元数据或人工添加该集成对象！", "MetaPropertyTreePlugin_12", "isc-iscb-platform-formplugin", new Object[0]), dataSchema));
    }


    private boolean isRoot(String id) {
        return id.equals(getPageCache().get(ROOT) + "@REF");
    }

    private void addTreeNodes(TreeView treeView, String pNodeId, DynamicObject childMeta) {
        String type = childMeta.getString("type");
        if ((isRoot(pNodeId) || childMeta.getString(REMARK).equals("ENTRIES")) || META_TYPES.contains(type) || pNodeId.contains("@ml_string") || pNodeId.contains("@meta")) {
            treeView.addNodes(getMetaNodes(pNodeId, childMeta));
        }
    }

    /**
     * The multi-language schema has a fixed id hashed from the ENUM type and "ml_string". The
     * first use creates and saves it with zh_CN, zh_TW and en_US string properties.
     */
    private DynamicObject getMlStringMeta(String number) {
        long id = MetaSchemaUtil.getHashId(MetaType.ENUM, 0L, "ml_string");
        boolean exist = QueryServiceHelper.exists(ISC_METADATA_SCHEMA, id);
        if (!exist) {
            DynamicObject object = BusinessDataServiceHelper.newDynamicObject(ISC_METADATA_SCHEMA);
            object.set("id", id);
            DynamicObjectCollection properties = object.getDynamicObjectCollection(PROP_ENTRYENTITY);

            DynamicObject p1 = properties.addNew();
            p1.set(PROP_NAME, "zh_CN");
            p1.set(PROP_LABEL, ResManager.loadKDString("简体中文", "ServiceFlowFieldSelectedFormPlugin_3", "isc-iscb-platform-formplugin", new Object[0]));
            p1.set(DATA_TYPE, "string");

            DynamicObject p2 = properties.addNew();
            p2.set(PROP_NAME, "zh_TW");
            p2.set(PROP_LABEL, ResManager.loadKDString("繁体中文", "ServiceFlowFieldSelectedFormPlugin_4", "isc-iscb-platform-formplugin", new Object[0]));
            p2.set(DATA_TYPE, "string");

            DynamicObject p3 = properties.addNew();
            p3.set(PROP_NAME, "en_US");
            p3.set(PROP_LABEL, ResManager.loadKDString("英文", "ServiceFlowFieldSelectedFormPlugin_5", "isc-iscb-platform-formplugin", new Object[0]));
            p3.set(DATA_TYPE, "string");

            SaveServiceHelper.save(new DynamicObject[]{object});
            return object;
        } else {
            // A path that goes past the multi-language node to one language returns the loaded
            // schema with its properties trimmed, in memory only, to that one language, so the
            // grid shows just that entry.
            if (number.contains("@ml_string.")) {

                DynamicObject object = BusinessDataServiceHelper.loadSingle(id, ISC_METADATA_SCHEMA);
                DynamicObjectCollection properties = object.getDynamicObjectCollection(PROP_ENTRYENTITY);
                properties.clear();
                DynamicObject p = properties.addNew();
                if (number.contains("zh_TW")) {
                    p.set(PROP_NAME, "zh_TW");
                    p.set(PROP_LABEL, ResManager.loadKDString("繁体中文", "ServiceFlowFieldSelectedFormPlugin_4", "isc-iscb-platform-formplugin", new Object[0]));
                    p.set(DATA_TYPE, "string");
                } else if (number.contains("zh_CN")) {
                    p.set(PROP_NAME, "zh_CN");
                    p.set(PROP_LABEL, ResManager.loadKDString("简体中文", "ServiceFlowFieldSelectedFormPlugin_3", "isc-iscb-platform-formplugin", new Object[0]));
                    p.set(DATA_TYPE, "string");
                } else if (number.contains("en_US")) {
                    p.set(PROP_NAME, "en_US");
                    p.set(PROP_LABEL, ResManager.loadKDString("英文", "ServiceFlowFieldSelectedFormPlugin_5", "isc-iscb-platform-formplugin", new Object[0]));
                    p.set(DATA_TYPE, "string");
                }
                return object;
            }
            return BusinessDataServiceHelper.loadSingle(id, ISC_METADATA_SCHEMA);
        }
    }


    private List<TreeNode> getMetaNodes(String pNodeId, DynamicObject schema) {
        List<TreeNode> childNodes = new ArrayList<>();
        DynamicObjectCollection properties = schema.getDynamicObjectCollection(PROP_ENTRYENTITY);
        for (DynamicObject o : properties) {
            TreeNode childNode = new TreeNode();
            String type = o.getString(DATA_TYPE);
            String name = o.getString(PROP_NAME);
            if (NODE_TYPES.contains(type)) {
                // The ml_string test comes first, so "ml_string_k3c" is not taken for a meta type.
                // "meta" and "list<meta>" get "@meta", and the rest of NODE_TYPES get "@REF".
                if (type.startsWith("ml_string")) {
                    childNode.setId(pNodeId.replace("@REF", "") + "." + name + "@ml_string");
                } else if (type.contains("meta")) {
                    String metaId = pNodeId.replace("@REF", "");
                    childNode.setId(metaId + "." + name + "@meta");
                    // The property name maps to its data_schema in the page cache, and
                    // hyperLinkClick reads this mapping to find a field's owning schema.
                    getPageCache().put(name, o.getString(DATA_SCHEMA));
                } else {
                    childNode.setId(pNodeId.replace("@REF", "") + "." + name + "@REF");
                }

                //空子节点列表使节点可展开，子节点在展开时按需加载
                childNode.setChildren(new ArrayList<>());
            } else {
                childNode.setId(pNodeId.replace("@REF", "") + "." + name);
            }
            childNode.setType(type);
            childNode.setParentid(pNodeId);
            String label = o.getString(PROP_LABEL);
            String text = StringUtil.isEmpty(label) ? name : label;
            if (!StringUtil.isEmpty(type)) {
                // Collection-like types are marked with " [ ]" in the node text.
                if ("ENTRIES".equals(type) || type.contains("list")) {
                    text += " [ ]";
                }
            }
            childNode.setText(text);
            childNodes.add(childNode);
        }
        return childNodes;
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        try {
            String nodeId = evt.getNodeId().toString();
            String parentNode = evt.getParentNodeId().toString();
            if (isRoot(nodeId)) {
                initRootEntry();
                return;
            }
            // Splits the node id at its first dot: the part before it is the schema id with any
            // suffix removed, and the part after it, without "@REF", is the property path.
            // "123.org.dept@REF" gives schema "123" and path "org.dept". "@meta" is kept in the
            // path for getChildMeta to interpret.
            String number = nodeId.substring(nodeId.indexOf('.') + 1).replace("@REF", "");
            String metaId = nodeId.substring(0, nodeId.indexOf('.')).replace("@REF", "").replace("@meta", "").replace(NAME_SUFFIX, "");
            DynamicObject parent = BusinessDataServiceHelper.loadSingle(metaId, ISC_METADATA_SCHEMA);
            StringBuilder sb = new StringBuilder();
            DynamicObject childMeta = getChildMeta(parent, number, sb);
            if (childMeta != null) {
                // A property row (its type is prop_entryentity) means a leaf field, shown alone
                // under its parent node. A schema result lists all of its properties.
                String entryType = childMeta.getDynamicObjectType().getName();
                if (entryType.equals(PROP_ENTRYENTITY)) {
                    showOne(parentNode, sb.toString(), childMeta);
                } else {
                    showCollection(nodeId, sb.toString(), childMeta);
                }
            }
        } catch (Exception e) {
            FormOpener.showErrorMessage(getView(), e);
        }
    }

    /**
     * Replaces the field grid with one row for the clicked leaf field. The row is checked if that
     * field is already selected, and the selection is re-cached so that the next diff starts from
     * this grid.
     */
    private void showOne(String parentNode, String parentName, DynamicObject meta) {
        this.getModel().deleteEntryData(KEY_ENTRY_ENTITY);
        DynamicObjectCollection entry = this.getModel().getDataEntity(true).getDynamicObjectCollection(KEY_ENTRY_ENTITY);
        DynamicObject row = entry.addNew();
        boolean isSelected = false;
        if (meta.getDynamicObjectType().getName().equals(PROP_ENTRYENTITY)) {
            copyProperty2Entry(parentNode, parentName, meta, row);
            Set<String> selectedFullName = getSelectedFullName();
            if (selectedFullName.contains(row.getString(FULL_NUMBER))) {
                isSelected = true;
            }
        }
        this.getView().updateView(KEY_ENTRY_ENTITY);
        EntryGrid entry_c = (EntryGrid) getControl(KEY_ENTRY_ENTITY);
        if (isSelected) {
            entry_c.selectRows(0);
        }
        putSelectedRowsInCache(entry, entry_c);
    }

    /**
     * Replaces the field grid with one row per property of the schema. Rows whose full number is
     * already selected are re-checked, and the first of them gets focus. The baseline is cached
     * afterwards even when nothing is checked, so leftover rows from the previous node are not
     * counted as deselected.
     */
    private void showCollection(String currentNode, String currentName, DynamicObject meta) {
        Set<String> selectedFullName = getSelectedFullName();
        List<Integer> arr = new ArrayList<>();
        this.getModel().deleteEntryData(KEY_ENTRY_ENTITY);
        DynamicObjectCollection entry = this.getModel().getDataEntity(true).getDynamicObjectCollection(KEY_ENTRY_ENTITY);
        DynamicObjectCollection properties = meta.getDynamicObjectCollection(PROP_ENTRYENTITY);
        int j = 0;
        for (DynamicObject p : properties) {
            DynamicObject row = entry.addNew();
            copyProperty2Entry(currentNode, currentName, p, row);
            if (selectedFullName.contains(row.getString(FULL_NUMBER))) {
                arr.add(j);
            }
            j++;
        }
        this.getView().updateView(KEY_ENTRY_ENTITY);
        EntryGrid entry_c = (EntryGrid) getControl(KEY_ENTRY_ENTITY);
        if (!arr.isEmpty()) {
            int[] integers = new int[arr.size()];
            for (int i = 0; i < arr.size(); i++) {
                integers[i] = arr.get(i);
            }
            entry_c.selectRows(integers, integers[0]);
        }
        putSelectedRowsInCache(entry, entry_c);

    }

    private Set<String> getSelectedFullName() {
        Set<String> selected = new HashSet<>();
        DynamicObjectCollection selectedentry = this.getModel().getDataEntity(true).getDynamicObjectCollection("selectedentry");
        for (DynamicObject object : selectedentry) {
            selected.add(object.getString("selected_full_number"));
        }
        return selected;
    }


    /**
     * Copies a property into a grid row and derives its full_number, the dotted path without the
     * root id or node suffixes. That path is the key the selection diff and the selected entry
     * rely on.
     */
    private void copyProperty2Entry(String parentNode, String parentName, DynamicObject p, DynamicObject row) {
        row.set(NUMBER, p.getString(PROP_NAME));
        row.set("name", p.getString(PROP_LABEL));
        row.set(DATA_TYPE, p.getString(DATA_TYPE));
        row.set(DATA_SCHEMA, p.getString(DATA_SCHEMA));
        row.set("is_primary_key", p.get("is_primary_key"));
        row.set("required", p.get("required"));
        row.set(REMARK, p.get("prop_remark"));
        row.set("full_name", getFullName(parentName, p));

        String rootId = getPageCache().get(ROOT);
        // Root children use just the property name. Under "123.org@REF" with root 123, property
        // "dept" gives "org.dept".
        if (isRoot(parentNode)) {
            row.set(FULL_NUMBER, p.getString(PROP_NAME));
        } else if (parentNode.contains("@REF")) {
            row.set(FULL_NUMBER, parentNode.replace(rootId + ".", "").replace("@REF", "").replace("@meta", "") + "." + p.getString(PROP_NAME));
        } else if (parentNode.contains("@ml_string")) {
            if (parentNode.endsWith("@ml_string")) {
                row.set(FULL_NUMBER, parentNode.replace(rootId + ".", "").replace("@ml_string", "") + "." + p.getString(PROP_NAME));
            } else {
                row.set(FULL_NUMBER, parentNode.replace(rootId + ".", "").replace("@ml_string", ""));
            }

        } else if (parentNode.contains("@meta")) {
            // "@meta" parents keep the text after the first dot, so "123.owner@meta" with property
            // "x" gives "owner.x".
            int index = parentNode.indexOf('.');
            row.set(FULL_NUMBER, parentNode.substring(index + 1).replace("@meta", "") + "." + p.getString(PROP_NAME));
        }
    }

    /**
     * Joins the parent's label path and this property's label with a dot, so an empty parent name
     * gives just the label.
     */
    private String getFullName(String parentName, DynamicObject p) {
        return (StringUtil.isEmpty(parentName) ? "" : parentName + '.') + p.getString(PROP_LABEL);
    }


    @Override
    public void entryRowDoubleClick(RowClickEvent evt) {
        // Double-click returns that one field row directly and closes, without going through the
        // selected entry.
        Map<String, Object> data = getSelectedRowData(evt.getRow());
        getView().returnDataToParent(data);
        getView().close();
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // Only hyperlinks in the data_schema column with a real row index open the referenced
        // schema.
        if (DATA_SCHEMA.equals(evt.getFieldName()) && evt.getRowIndex() >= 0) {

            DynamicObjectCollection collection = this.getModel().getDataEntity(true).getDynamicObjectCollection(KEY_ENTRY_ENTITY);
            DynamicObject entry = (DynamicObject) collection.get(evt.getRowIndex());
            String dataSchema = entry.getString(DATA_SCHEMA);
            String dataType = entry.getString(DATA_TYPE);
            String fullNumber = entry.getString(FULL_NUMBER);
            int index = fullNumber.indexOf('.');
            // The first segment of full_number is looked up among the names cached by
            // getMetaNodes. A positive id uses that schema's group as the data source, and any
            // other result falls back to the root's cached data source.
            String parentNumber = index > 0 ? fullNumber.substring(0, index) : fullNumber;
            long metaId = D.l(getPageCache().get(parentNumber));
            Object dataSourceId;
            if (metaId > 0) {
                DynamicObject parent = BusinessDataServiceHelper.loadSingle(metaId, ISC_METADATA_SCHEMA);
                dataSourceId = parent.getLong("group_id");
            } else {
                dataSourceId = getPageCache().get(DATA_SOURCE);
            }
            MetadataSchemaFormPlugin.openRefMeta(this, dataSourceId, dataSchema, dataType);
        }
    }

}
