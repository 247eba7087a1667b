/*
 * A picker listing variables a user can choose, built from a JSON web response and, when a
 * connection id is given, from that connection type's parameters. Before binding, it flattens the
 * response's nested string values into names prefixed "$session.". It then appends each connection
 * parameter with its default value, under "$connection." for web API tasks or "this." otherwise,
 * and refills the "var_list" entry. A double-click on a row, or the "select" operation with
 * exactly one row selected, returns that row's name, value and the caller's "$row" to the parent
 * and closes the picker.
 */
package kd.isc.iscb.formplugin.guide.tasks;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.apic.webapi.VarItem;
import kd.isc.iscb.formplugin.guide.Const;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

public class VarSelectGuideFormPlugin extends AbstractFormPlugin implements CellClickListener, Const {

    /**
     * Model field holding the caller's "$row" parameter, so it can be returned with the selection.
     */
    private static final String ROW = "row";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = this.getView().getControl("var_list");
        entryGrid.addCellClickListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        String webRespBodyStr = (String) params.get("webRespBodyStr");
        Map<String, Object> resp = (Map<String, Object>) Json.toObject(webRespBodyStr);
        getModel().setValue(ROW, params.get("$row"));
        List<VarItem> list = new ArrayList<>(10);
        buildRespList(resp, list, "$session.");
        //构建的前缀不一样
        if (D.s(params.get("conn_id")) != null) {
            // Connection variables come after the response variables in the list.
            buildConnVarList(D.s(params.get("conn_id")), list, getConnPrefix(params));
        }
        initVarEntries(list);
    }

    /**
     * Only the task name "is_create_webapi" selects the "$connection." prefix, and any other or
     * missing task gets "this.".
     */
    private String getConnPrefix(Map<String, Object> params) {
        String taskType = D.s(params.get("guideTask"));
        if ("is_create_webapi".equals(taskType)) {
            return "$connection.";
        } else {
            return "this.";
        }
    }

    private void buildConnVarList(String conn_id, List<VarItem> list, String prefix) {
        // Each row of the connection type's entryentity becomes one variable, named by the prefix
        // plus params_number and valued by default_value.
        DynamicObject conn = BusinessDataServiceHelper.loadSingle(conn_id, "isc_connection_type");
        DynamicObjectCollection collection = conn.getDynamicObjectCollection("entryentity");
        for (DynamicObject col : collection) {
            list.add(new VarItem(prefix + col.getString("params_number"), col.getString("default_value"), ""));
        }
    }

    //递归构建list
    public void buildRespList(Map<String, Object> resp, List<VarItem> list, String prefix) {

        // Only string leaves are listed. Nested maps recurse with the key appended to the prefix,
        // while numbers, booleans, lists and nulls are skipped. For example,
        // {"data":{"token":"abc"},"code":0} with prefix "$session." yields only
        // $session.data.token = abc.
        for (Map.Entry<String, Object> entry : resp.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof String) {
                list.add(new VarItem(prefix + entry.getKey(), (String) value, ""));
            } else if (value instanceof Map) {
                buildRespList((Map<String, Object>) value, list, prefix + entry.getKey() + ".");
            }
        }
    }

    private void initVarEntries(List<VarItem> varList) {
        // Existing rows are deleted, so the grid holds only the variables just built.
        getModel().deleteEntryData("var_list");
        DynamicObjectCollection entries = getModel().getDataEntity(true).getDynamicObjectCollection("var_list");
        for (VarItem var : varList) {
            DynamicObject obj = entries.addNew();
            obj.set("var_name", var.getName());
            obj.set("var_value", var.getDesc());
        }
    }

    @Override
    public void cellClick(CellClickEvent cellClickEvent) {

    }

    // 添加双击列表行事件
    @Override
    public void cellDoubleClick(CellClickEvent evt) {
        // A double-click returns the clicked row without needing the select operation.
        Map<String, Object> data = getSelectedRowData(evt.getRow());
        getView().returnDataToParent(data);
        getView().close();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if ("select".equals(operateKey)) {
            EntryGrid varListEg = getView().getControl("var_list");
            int[] rowNum = varListEg.getSelectRows();
            // 只有选中一条数据时,才能进行设置
            if(rowNum.length == 1){
                Map<String, Object> selectedRowData = getSelectedRowData(rowNum[0]);
                getView().returnDataToParent(selectedRowData);
                getView().close();
            }
        }
    }

    private Map<String, Object> getSelectedRowData(int row) {
        DynamicObject rowEntity = getModel().getEntryRowEntity("var_list", row);
        Map<String, Object> data = new HashMap<>(8);
        String varName = rowEntity.getString("var_name");
        String varDesc = rowEntity.getString("var_value");
        // The caller's $row value, stored in the model at bind time, goes back with the chosen
        // variable.
        data.put("$row", getModel().getValue(ROW));
        data.put("var_name", varName);
        data.put("var_value", varDesc);
        return data;
    }
}
