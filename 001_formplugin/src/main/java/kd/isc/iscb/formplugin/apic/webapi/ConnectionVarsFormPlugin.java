/*
 * Lists the variables a web API can reference for a given connection type, in a pick list from
 * which one is returned to the calling form. After data binding, the conn_type custom parameter is
 * resolved to a form id, and session variables followed by connection variables are collected and
 * written into the var_list entry. The caller's "$row" parameter is kept in a model field and is
 * echoed back with the chosen row. A double-click or the "select" operation returns name,
 * description, type and row to the parent and closes the view.
 */
package kd.isc.iscb.formplugin.apic.webapi;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.factory.FactoryManager;
import kd.isc.iscb.platform.core.util.CommonUtil;
import kd.isc.iscb.platform.core.util.MultiLangUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

/**
 * web api查看可用连接信息的插件
 */
public class ConnectionVarsFormPlugin extends AbstractFormPlugin implements CellClickListener {

    private static final String VAR_LIST = "var_list";
    private static final String VAR_NAME = "var_name";
    private static final String VAR_DESC = "var_desc";
    private static final String VAR_TYPE = "var_type";
    /**
     * Holds the caller's row index so the returned data tells the parent which of its rows to
     * fill.
     */
    private static final String ROW = "row";

    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = this.getView().getControl(VAR_LIST);
        entryGrid.addCellClickListener(this);
    }

    /**
     * Empty because single clicks need no handling; the interface still requires the method, and
     * selection happens in cellDoubleClick.
     */
    public void cellClick(CellClickEvent cellClickEvent) {
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        String connType = D.s(params.get("conn_type"));
        String form = FactoryManager.getForm(connType);
        List<VarItem> varItems = getVarItemListByFormId(form, connType);
        initVarEntries(varItems);
        getModel().setValue(ROW, D.i(params.get("$row")));
        getView().updateView(VAR_LIST);
    }

    private Map<String, Object> loadClientFormMeta(String form) {
        MetadataService metadataService = ServiceFactory.getService(MetadataService.class);
        String formString = metadataService.loadClientFormMeta(form);
        Map<String, Object> map = (Map<String, Object>) Json.toObject(formString);
        return map;
    }

    /**
     * Flattens a nested map into dotted names, and only String leaves become variables; numbers,
     * lists and other values are skipped. With prefix "$session.",
     * {"token":"a","data":{"sid":"b"}} yields "$session.token" and "$session.data.sid", each with
     * the masked description "******" and type "string".
     */
    public void buildRespList(Map<String, Object> resp, List<VarItem> list, String prefix) {
        for (Map.Entry<String, Object> entry : resp.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof String) {
                list.add(new VarItem(prefix + entry.getKey(),
                        "******", "string"));
            } else if (value instanceof Map) {
                buildRespList((Map<String, Object>) value, list, prefix + entry.getKey() + ".");
            }
        }
    }

    @SuppressWarnings("unchecked")
    private List<VarItem> getVarItemListByFormId(String formId, String connType) {
        // Session variables are added first and connection variables second, which fixes the row
        // order in the grid.
        List<VarItem> list = new ArrayList<VarItem>(10);
        buildSessionList(list);
        buildConntypeList(formId, connType, list);
        return list;
    }

    private void buildSessionList(List<VarItem> list) {
        // When a response body is supplied, its JSON is expected to be an object, since it is cast
        // to a Map; otherwise a single "$session" STRUCT entry stands for the whole session.
        String webRespBodyStr = (String) this.getView().getFormShowParameter().getCustomParam("webRespBodyStr");
        if (webRespBodyStr != null) {
            buildRespList((Map<String, Object>) Json.toObject(webRespBodyStr), list, "$session.");
        } else {
            list.add(new VarItem("$session", ResManager.loadKDString("会话信息", "ConnectionVarsFormPlugin_2", "isc-iscb-platform-formplugin", new Object[0]), "STRUCT"));
        }
    }

    private void buildConntypeList(String formId, String connType, List<VarItem> list) {
        // "$connection" is always listed first as the whole configuration object, ahead of its
        // individual fields.
        list.add(new VarItem("$connection", ResManager.loadKDString("连接配置对象", "ConnectionVarsFormPlugin_3", "isc-iscb-platform-formplugin", new Object[0]), "STRUCT"));
        // The common database link form takes its fields from the connection type's parameter rows
        // instead of from its form layout.
        if("isc_database_link_common".equals(formId)){
            prepareList(connType, list);
        }else {
            FormRoot formRoot = FormMetadataCache.getRootControl(formId);
            List<Control> items = formRoot.getItems();
            Map<String, Object> clientMeta = loadClientFormMeta(formId);
            // Field types are always looked up on isc_database_link, whichever form id supplied
            // the layout.
            MainEntityType entityType = EntityMetadataCache.getDataEntityType("isc_database_link");
            parseItemRecursively(list, items, getChildMetas(clientMeta), entityType);
       }
    }

    private void prepareList(String cnTypeNumber, List<VarItem> list){
        // Finds the connection type record by number and adds one "$connection." variable per row
        // of its entryentity.
        DynamicObject cnType = BusinessDataServiceHelper.loadSingle("isc_connection_type", new QFilter[]{new QFilter("number","=",cnTypeNumber)});
        DynamicObjectCollection collection = cnType.getDynamicObjectCollection("entryentity");
        for(DynamicObject object : collection){
            list.add(new VarItem("$connection."+object.get("params_number"), D.s(object.get("params_name")), D.s(object.get("params_type"))));
        }
    }

    private List<Map<String, Object>> getChildMetas(Map<String, Object> clientMeta) {
        Object meta = clientMeta.get("items");
        if (meta instanceof List) {
            return (List<Map<String, Object>>)meta;
        }
        // Returns null when the client metadata has no "items" list.
        return null;
    }

    /**
     * Walks the server control tree and the client metadata list side by side, so the i-th control
     * must match the i-th metadata entry and the metadata list must be at least as long as the
     * control list.
     */
    private void parseItemRecursively(List<VarItem> list, List<Control> items, List<Map<String, Object>> clientMetas, MainEntityType entityType) {
        for(int i=0; i<items.size(); i++) {
            Control item = items.get(i);
            Map<String, Object> meta = clientMetas.get(i);
            if (item instanceof Container) {
                Container container = (Container) item;
                List<Control> controls = container.getItems();
                parseItemRecursively(list, controls, getChildMetas(meta), entityType);
                continue;
            }
            // Controls that are neither containers nor field edits add nothing.
            if (item instanceof FieldEdit) {
                innerAddItem(list, entityType, (FieldEdit)item, meta);
            }
        }
    }

    private void innerAddItem(List<VarItem> list, MainEntityType entityType, FieldEdit item, Map<String, Object> meta) {
        FieldEdit fieldEdit = (FieldEdit) item;
        String fieldKey = fieldEdit.getFieldKey();
        // A field key with no property on the entity type would fail here, because getProperty's
        // result is used directly.
        String typeName = getTypeName(entityType, fieldKey);
        // 引用类型暂不支持
        if ("REF".equals(typeName)) {
            return;
        }
        list.add(new VarItem("$connection."+fieldKey, getFieldDisplayName(meta, fieldKey), typeName));
    }

    private String getFieldDisplayName(Map<String, Object> clientMeta, String fieldKey) {
        // The caption is used only when the paired metadata entry has the same id as the field;
        // otherwise the raw field key is shown.
        if (fieldKey.equals(clientMeta.get("id"))) {
            return    MultiLangUtil.getMultiLangValue(clientMeta.get("caption"));
        } else {
            return fieldKey;
        }
    }

    private String getTypeName(MainEntityType entityType, String fieldKey) {
        return CommonUtil.formatDataType(entityType.getProperty(fieldKey).getPropertyType().getSimpleName());
    }

    private void initVarEntries(List<VarItem> varList) {
        // Existing rows are cleared first, so rebinding does not duplicate variables.
        this.getModel().deleteEntryData(VAR_LIST);
        DynamicObjectCollection entries = this.getModel().getDataEntity(true).getDynamicObjectCollection(VAR_LIST);
        for (VarItem var : varList) {
            DynamicObject obj = entries.addNew();
            obj.set(VAR_NAME, var.getName());
            obj.set(VAR_DESC, var.getDesc());
            obj.set(VAR_TYPE, var.getType());
        }
    }

    @Override
    public void cellDoubleClick(CellClickEvent evt) {
        // The double-clicked row is returned directly, without needing a prior selection.
        Map<String, Object> data = getSelectedRowData(evt.getRow());
        getView().returnDataToParent(data);
        getView().close();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if ("select".equals(operateKey)) {
            int[] rowNum = ((EntryGrid) this.getView().getControl(VAR_LIST)).getSelectRows();
            // The operation returns data only when exactly one row is selected; with zero or
            // several rows it does nothing.
            if (rowNum.length == 1) {
                Map<String, Object> selectedRowData = getSelectedRowData(rowNum[0]);
                getView().returnDataToParent(selectedRowData);
                getView().close();
            }
        }
    }

    private Map<String, Object> getSelectedRowData(int row) {
        DynamicObject rowEntity = this.getModel().getEntryRowEntity(VAR_LIST, row);
        Map<String, Object> data = new HashMap<String, Object>(8);
        String varName = rowEntity.getString(VAR_NAME);
        String varDesc = rowEntity.getString(VAR_DESC);
        String varType = rowEntity.getString(VAR_TYPE);
        // Echoes back the row index received on opening, so the parent can place the chosen
        // variable.
        data.put("$row", this.getModel().getValue(ROW));
        data.put(VAR_NAME, varName);
        data.put(VAR_DESC, varDesc);
        data.put(VAR_TYPE, varType);
        return data;
    }

}
