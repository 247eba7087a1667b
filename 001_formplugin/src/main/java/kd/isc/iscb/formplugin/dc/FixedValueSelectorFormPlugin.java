/*
 * Builds a picker form that lists environment variables read from the ISCB database and a fixed
 * set of preset time expressions, showing them both in a tree and in an entry grid, and hands the
 * chosen expression back to the calling form. afterBindData builds the tree (root, then the
 * environment group, then the preset group), loads both variable maps into fields and fills the
 * grid with every variable. treeNodeClick clears the grid and refills it with the clicked group or
 * single variable, looking variables up by tree node id, which equals the map key. Pressing btnok
 * stores the first selected row's expression in the form's custom params, and beforeClosed returns
 * those params to the parent.
 */
package kd.isc.iscb.formplugin.dc;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.entity.report.CellStyle;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.isc.iscb.platform.core.IscScript;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Json2;

public class FixedValueSelectorFormPlugin extends AbstractListPlugin implements TreeNodeClickListener, Const, TreeNodeQueryListener {

    public static final String TREEVIEWAP = "treeviewap";
    public static final String ENTRYENTITY = "entryentity";
    public static final String EXPRESSION = "expression";
    public static final String ISC_$_ISC_ENV = "isc$ISC_ENV";
    public static final String ISC_$_PRESET = "isc$PRESET";
    /**
     * Environment variables keyed by their fid, each value using the same keys as the preset maps
     * (id, number, name, type, class, value, is_array, description); filled in afterBindData and
     * re-read in treeNodeClick when still null.
     */
    private Map<String, Map<String, Object>> iscEnvVars;
    /**
     * Preset expressions keyed by id; the LinkedHashMap keeps the order in which getPresetVar adds
     * them, so tree and grid list presets in that order.
     */
    private LinkedHashMap<String, Map<String, Object>> presetVars;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Tree clicks drive what the grid shows, and the btnok click is handled in click.
        TreeView treeView = this.getControl(TREEVIEWAP);
        treeView.addTreeNodeClickListener(this);
        treeView.addTreeNodeQueryListener(this);
        addClickListeners("btnok");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        TreeView treeView = this.getView().getControl(TREEVIEWAP);
        // The tree is cleared before rebuilding so a repeated bind does not add the nodes twice.
        treeView.deleteAllNodes();
        treeView.setMulti(false);

        TreeNode root = initRootNode(treeView);

        // Both maps must be loaded before the group nodes are built, because initIscEnvNode and
        // initPresetNode read these fields.
        iscEnvVars = getIscEnvVar();
        presetVars = getPresetVar();
        initIscEnvNode(root);
        initPresetNode(root);

        getView().updateView(TREEVIEWAP);

        // The grid is filled after the tree so it starts out showing every variable, matching the
        // expanded root node.
        initSelectorEntries();
    }

    /**
     * Appends all environment variables, then all presets, without clearing existing rows, then
     * colours and refreshes the grid; treeNodeClick deletes the rows before calling it.
     */
    private void initSelectorEntries() {
        DynamicObjectCollection entryentity = this.getModel().getDataEntity(true).getDynamicObjectCollection(ENTRYENTITY);
        showVarsWithClass(entryentity, iscEnvVars);
        showVarsWithClass(entryentity, presetVars);
        setFontColor(entryentity);
        getView().updateView(ENTRYENTITY);
    }

    /**
     * Builds one style per row for the class column, using the row index as the grid row, so it
     * must run after every row has been added; only rows whose class is "env" get a green
     * foreground, the others get a style with no colour.
     */
    private void setFontColor(DynamicObjectCollection entryentity) {
        List<CellStyle> styles = new ArrayList<>(entryentity.size());
        for (int i = 0; i < entryentity.size(); i++) {
            DynamicObject object = (DynamicObject) entryentity.get(i);
            CellStyle cellStyle = new CellStyle();
            cellStyle.setRow(i);
            cellStyle.setFieldKey("class");
            Object className = object.get("class");
            if ("env".equals(className)) {
                cellStyle.setForeColor("rgb(34,139,34)");
            }
            styles.add(cellStyle);
        }
        EntryGrid grid = this.getView().getControl(ENTRYENTITY);
        grid.setCellStyle(styles);
    }

    private void showVarsWithClass(DynamicObjectCollection entryentity, Map<String, Map<String, Object>> vars) {
        for (Map.Entry<String, Map<String, Object>> entry : vars.entrySet()) {
            Map<String, Object> var = entry.getValue();
            innerShowVar(entryentity, var);
        }
    }

    private void innerShowVar(DynamicObjectCollection entryentity, Map<String, Object> var) {
        // Environment variables get their number wrapped as a script reference, e.g. number "host"
        // becomes "<%ISC_ENV.host%>"; presets already hold the full "<%NOW%>" form in number and
        // are used as they are.
        DynamicObject obj = entryentity.addNew();
        String className = D.s(var.get("class"));
        obj.set(EXPRESSION, "env".equals(className) ? "<%ISC_ENV." + D.s(var.get("number")) + "%>" : D.s(var.get("number")));
        obj.set("name", D.s(var.get("name")));
        obj.set("type", D.s(var.get("type")));
        obj.set("class", className);
        obj.set("is_array", D.x(var.get("is_array")));
        obj.set("sample_value", D.s(var.get("value")));
        obj.set("description", D.s(var.get("description")));
    }

    private void initPresetNode(TreeNode root) {
        TreeNode iscPrest = new TreeNode(root.getId(), ISC_$_PRESET, ResManager.loadKDString("固定表达式", "FixedValueSelectorFormPlugin_0", "isc-iscb-platform-formplugin", new Object[0]));
        List<TreeNode> presetChildren = new ArrayList<>(presetVars.size());
        for (Map.Entry<String, Map<String, Object>> entry : presetVars.entrySet()) {
            Map<String, Object> value = entry.getValue();
            // Node id is the preset's map key and its parent is the preset group id, which
            // treeNodeClick uses to find the variable again.
            TreeNode node = new TreeNode(iscPrest.getId(), entry.getKey(), D.s(value.get("name")));
            node.setData(value);
            presetChildren.add(node);
        }
        iscPrest.addChildren(presetChildren);
        iscPrest.setExpend(true);
        root.addChild(iscPrest);
    }

    private void initIscEnvNode(TreeNode root) {
        TreeNode iscEnv = new TreeNode(root.getId(), ISC_$_ISC_ENV, ResManager.loadKDString("集成云环境变量", "FixedValueSelectorFormPlugin_1", "isc-iscb-platform-formplugin", new Object[0]));
        List<TreeNode> envChildren = new ArrayList<>(iscEnvVars.size());
        for (Map.Entry<String, Map<String, Object>> entry : iscEnvVars.entrySet()) {
            Map<String, Object> value = entry.getValue();
            // Node id is the variable's fid key and its parent is ISC_$_ISC_ENV, which tells
            // treeNodeClick to look in iscEnvVars.
            TreeNode node = new TreeNode(iscEnv.getId(), entry.getKey(), D.s(value.get("name")));
            node.setData(value);
            envChildren.add(node);
        }
        iscEnv.addChildren(envChildren);
        iscEnv.setExpend(true);
        root.addChild(iscEnv);
    }

    private TreeNode initRootNode(TreeView treeView) {
        // Root id "ROOT" with an empty parent id; treeNodeClick compares the clicked id against
        // "ROOT" to show everything.
        TreeNode root = new TreeNode("", "ROOT", ResManager.loadKDString("全部", "FixedValueSelectorFormPlugin_2", "isc-iscb-platform-formplugin", new Object[0]));
        root.setExpend(true);
        root.setChildren(new ArrayList<>());
        treeView.addNode(root);
        treeView.setRootVisible(true);
        treeView.focusNode(root);
        treeView.expand("ROOT");
        return root;
    }

    private static Map<String, Map<String, Object>> getIscEnvVar() {
        // The reader is closed in the inner finally and the connection in the outer one, so both
        // are released even when the query or row conversion throws.
        Connection cn = TX.getConnection("ISCB", true);
        try {
            // The type name comes from a subquery on the localized type table filtered to the
            // zh_CN locale, so it is null when no row matches.
            String sql = "select fid,fnumber,fname,fdescription,fis_array,fvalue,(select fname from t_isc_type_simple_value_l where fid = a.ftype and flocaleid = 'zh_CN') as type from t_isc_evn_variable as a;";
            ObjectReader<DataRow> reader = DbUtil.executeQuery(cn, sql,
                    Collections.emptyList(), Collections.emptyList());
            try {
                List<DataRow> dataRows = DbUtil.toList(reader);
                // A HashMap, so environment variables appear in no set order; a repeated fid would
                // replace the earlier row.
                Map<String, Map<String, Object>> rowList = new HashMap<>(dataRows.size());
                for (DataRow row : dataRows) {
                    Map<String, Object> map = new HashMap<>();
                    map.put("id", row.get("fid"));
                    map.put("number", row.get("fnumber"));
                    map.put("name", row.get("fname"));
                    map.put("type", row.get("type"));
                    // Fixed class "env" is what makes innerShowVar wrap the number and
                    // setFontColor colour the row green.
                    map.put("class", "env");
                    map.put("value", row.get("fvalue"));
                    map.put("is_array", row.get("fis_array"));
                    map.put("description", row.get("fdescription"));
                    rowList.put(D.s(row.get("fid")), map);
                }
                return rowList;
            } finally {
                DbUtil.close(reader);
            }
        } finally {
            DbUtil.close(cn);
        }
    }

    private static LinkedHashMap<String, Map<String, Object>> getPresetVar() {
        // Each array holds eight positional fields: id, number, name, type, class, is_array,
        // value, description; the loop below maps them by index, so new entries must keep this
        // order.
        List<Object[]> preset = new ArrayList<>();
        preset.add(new Object[]{
                "preset_now",
                "<%NOW%>",
                ResManager.loadKDString("当前时间", "FixedValueSelectorFormPlugin_3", "isc-iscb-platform-formplugin", new Object[0]),
                ResManager.loadKDString("日期/时间", "FixedValueSelectorFormPlugin_4", "isc-iscb-platform-formplugin", new Object[0]),
                "fn",
                Boolean.FALSE, Json2.toString(IscScript.compile("NOW").eval()),
                ResManager.loadKDString("当前时间", "FixedValueSelectorFormPlugin_3", "isc-iscb-platform-formplugin", new Object[0])});

        preset.add(new Object[]{
                "preset_n_sub_1_hour",
                "<%NOW-1小时%>",
                ResManager.loadKDString("前一小时", "FixedValueSelectorFormPlugin_6", "isc-iscb-platform-formplugin", new Object[0]),
                ResManager.loadKDString("日期/时间", "FixedValueSelectorFormPlugin_4", "isc-iscb-platform-formplugin", new Object[0]),
                "fn",
                Boolean.FALSE, Json2.toString(IscScript.compile("NOW-1小时").eval()),
                ResManager.loadKDString("前一小时", "FixedValueSelectorFormPlugin_6", "isc-iscb-platform-formplugin", new Object[0])});

        preset.add(new Object[]{
                "preset_today",
                "<%TODAY%>",
                ResManager.loadKDString("当天0点", "FixedValueSelectorFormPlugin_8", "isc-iscb-platform-formplugin", new Object[0]),
                ResManager.loadKDString("日期/时间", "FixedValueSelectorFormPlugin_4", "isc-iscb-platform-formplugin", new Object[0]),
                "fn",
                Boolean.FALSE, Json2.toString(IscScript.compile("TODAY").eval()),
                ResManager.loadKDString("当天0点", "FixedValueSelectorFormPlugin_8", "isc-iscb-platform-formplugin", new Object[0])});

        preset.add(new Object[]{
                "preset_t_add_12_hour",
                "<%TODAY+12小时%>",
                ResManager.loadKDString("当天12点", "FixedValueSelectorFormPlugin_10", "isc-iscb-platform-formplugin", new Object[0]),
                ResManager.loadKDString("日期/时间", "FixedValueSelectorFormPlugin_4", "isc-iscb-platform-formplugin", new Object[0]),
                "fn",
                Boolean.FALSE, Json2.toString(IscScript.compile("TODAY+12小时").eval()),
                ResManager.loadKDString("当天12点", "FixedValueSelectorFormPlugin_10", "isc-iscb-platform-formplugin", new Object[0])});

        preset.add(new Object[]{
                "preset_t_sub_3_day",
                "<%TODAY-3天%>",
                ResManager.loadKDString("前三天", "FixedValueSelectorFormPlugin_13", "isc-iscb-platform-formplugin", new Object[0]),
                ResManager.loadKDString("日期/时间", "FixedValueSelectorFormPlugin_4", "isc-iscb-platform-formplugin", new Object[0]),
                "fn",
                Boolean.FALSE, Json2.toString(IscScript.compile("TODAY-3天").eval()),
                ResManager.loadKDString("前三天", "FixedValueSelectorFormPlugin_13", "isc-iscb-platform-formplugin", new Object[0])});

        LinkedHashMap<String, Map<String, Object>> presetVar = new LinkedHashMap<>(preset.size());
        // Copies each positional array into a keyed map shaped like the environment variable maps,
        // so both kinds share innerShowVar and the tree builders.
        for (Object[] objects : preset) {
            Map<String, Object> map = new HashMap<>();
            map.put("id", objects[0]);
            map.put("number", objects[1]);
            map.put("name", objects[2]);
            map.put("type", objects[3]);
            map.put("class", objects[4]);
            map.put("is_array", objects[5]);
            map.put("value", objects[6]);
            map.put("description", objects[7]);
            presetVar.put(D.s(objects[0]), map);
        }
        return presetVar;
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String nodeId = D.s(evt.getNodeId());
        String parentId = D.s(evt.getParentNodeId());
        // Reloads either map if it is still null before any lookup below.
        if (iscEnvVars == null) {
            iscEnvVars = getIscEnvVar();
        }
        if (presetVars == null) {
            presetVars = getPresetVar();
        }
        // Rows are removed first because every show method below appends to the collection.
        this.getModel().deleteEntryData(ENTRYENTITY);
        DynamicObjectCollection collection = this.getModel().getDataEntity(true).getDynamicObjectCollection(ENTRYENTITY);
        // The root shows all variables, and each group node shows every variable of its own group.
        if ("ROOT".equals(nodeId)) {
            initSelectorEntries();
        } else if (ISC_$_ISC_ENV.equals(nodeId)) {
            showVarsWithClass(collection, iscEnvVars);
        } else if (ISC_$_PRESET.equals(nodeId)) {
            showVarsWithClass(collection, presetVars);
        } else {
            // Any leaf whose parent is not the environment group is looked up among the presets.
            Map<String, Object> var = ISC_$_ISC_ENV.equals(parentId) ? iscEnvVars.get(nodeId) : presetVars.get(nodeId);
            innerShowVar(collection, var);
        }
        setFontColor(collection);
        getView().updateView(ENTRYENTITY);
    }

    /**
     * Left empty; every node is added in afterBindData.
     */
    public void queryTreeNodeChildren(TreeNodeEvent treeNodeEvent) {
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object src = evt.getSource();
        if (src instanceof Button && "btnok".equals(((Button) src).getKey())) {
            Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
            EntryGrid entry = this.getControl(ENTRYENTITY);
            int[] rows = entry.getSelectRows();
            // With no selected row the form stays open and only shows a tip.
            if (rows.length == 0) {
                getView().showTipNotification(ResManager.loadKDString("请至少选择一行。", "FixedValueSelectorFormPlugin_15", "isc-iscb-platform-formplugin", new Object[0]), 1000);
            } else {
                // Only the first selected row is used, even when several are selected.
                DynamicObject object = (DynamicObject) this.getModel().getEntryEntity(ENTRYENTITY).get(rows[0]);
                Object expression = object.get(EXPRESSION);
                // The expression is written into the custom params map from the show parameter,
                // which beforeClosed passes back to the parent.
                params.put(EXPRESSION, expression);
                getView().close();
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Params are returned on every close, so when OK was not pressed the parent gets them
        // without an expression set here.
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        getView().returnDataToParent(params);
    }
}
