/*
 * Builds and saves a database link record through a form whose parameter fields are generated from
 * a connection type's entry rows. The connection type id arrives as the conn_id custom parameter.
 * getEntityType registers one property per entry row, loadCustomControlMetas supplies the
 * params_pane layout, and onGetControl returns the field editors for config_ keys. beforeBindData
 * adds the runtime controls and fills in defaults and cached values. The save_link operation
 * copies number, name, server settings and the collected dynamic values into an isc_database_link
 * record and saves it with ConnectorUtil.
 */
package kd.isc.iscb.formplugin.guide;

import java.sql.Timestamp;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.FieldProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.isv.ISVService;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.dc.cntype.DynamicConfigForCnType;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

/**
 * 数据连接
 */
public class DataBaseLinkGuideFormPlugin extends DataLinkF7FormPlugin implements Const {
    /**
     * Has the same value as the inherited Const field, which this one hides.
     */
    public static final String ISC_DATABASE_LINK = "isc_database_link";

    @SuppressWarnings("unchecked")
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        // conn_id must be a String custom parameter, or this cast fails. The connection type it
        // names is loaded into the conn field.
        String conn_id = (String) params.get(CONN_ID);

        DynamicConfigForCnType config = new DynamicConfigForCnType(conn_id);
        DynamicObject conn = BusinessDataServiceHelper.loadSingle(conn_id, "isc_connection_type");
        getModel().setValue("conn", conn);

        // 加载数据连接对象
        long link_id = D.l(params.get("link_id"));
        // Only a positive link id loads an existing link. Its number and name seed the form, so a
        // save writes back onto that record.
        if (link_id > 0) {
            DynamicObject link = BusinessDataServiceHelper.loadSingle(link_id, ISC_DATABASE_LINK);
            getModel().setValue("link", link);
            getModel().setValue("number", link.getString("number"));
            getModel().setValue("name", link.getString("name"));
        }

        FlexPanelAp panelAP = config.getFlexPanelAP();
        // The runtime controls built from the connection type's panel are appended to params_pane
        // and indexed, so the view can resolve them by key. The layout itself comes from
        // loadCustomControlMetas.
        List<Control> controlList = ((Container) panelAP.buildRuntimeControl()).getItems();
        Container myFldPanel = (Container) getView().getControl("params_pane");
        myFldPanel.getItems().addAll(controlList);
        getView().createControlIndex(myFldPanel.getItems());
        // 设置默认数据
        config.setDefaultFiledInfo(getView(), getModel());
        Map<String, Object> customParam = getView().getFormShowParameter().getCustomParams();
        String pageCaches = D.s(customParam.get(STRING_FROM_CACHE));
        if(pageCaches != null) {
            // The cached string is parsed as JSON and cast to a map, so it must hold a JSON
            // object; an array or a scalar fails the cast.
            Map<String,Object> map = (Map<String, Object>) Json.toObject(pageCaches);
            config.setDynamicFieldValues(getModel(),map);
        }
    }

    /**
     * 注册表单属性
     */
    private void registerDynamicProps(MainEntityType newMainType) {
        // Each entry row's params_number is looked up among the field properties prepared by
        // initFieldPropMap. A row without a property is skipped, and each property found is
        // registered on the given entity type.
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        String conn_id = (String) params.get(CONN_ID);
        DynamicObject cnType = BusinessDataServiceHelper.loadSingle(conn_id, ISC_CONNECTION_TYPE);
        DynamicObjectCollection collection = cnType.getDynamicObjectCollection("entryentity");
        DynamicConfigForCnType config = new DynamicConfigForCnType(collection);
        config.initFieldPropMap();
        for (DynamicObject object : collection) {
            FieldProp fieldProp = config.getFieldProp(D.s(object.get("params_number")));
            if (fieldProp != null) {
                newMainType.registerSimpleProperty(fieldProp);
            }
        }
    }

    /**
     * 注册动态属性
     */
    public void getEntityType(GetEntityTypeEventArgs e) {
        // Only the clone receives the dynamic properties, and setNewEntityType then puts it in
        // place of the original type. A clone failure is rethrown wrapped in a KDException.
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType = null;
        try {
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            throw new KDException(exp, new ErrorCode("LoadCustomControlMetasSample", exp.getMessage()), new Object[0]);
        }
        registerDynamicProps(newMainType);
        e.setNewEntityType(newMainType);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        // Here the event source is the FormShowParameter rather than a view, so conn_id is read
        // from its custom parameters.
        Map<String, Object> params = ((FormShowParameter) e.getSource()).getCustomParams();
        String conn_id = (String) params.get(CONN_ID);
        DynamicConfigForCnType config = new DynamicConfigForCnType(conn_id);
        FlexPanelAp panelAP = config.getFlexPanelAP();
        // Adds a metadata entry for the params_pane container, whose items are the generated
        // panel's control items, so the client can lay out the dynamic fields.
        Map<String, Object> mapHead = new HashMap<String, Object>();
        mapHead.put("id", "params_pane");
        mapHead.put("items", panelAP.createControl().get("items"));
        e.getItems().add(mapHead);
    }

    @SuppressWarnings("unchecked")
    public void onGetControl(OnGetControlArgs e) {
        // Only keys with the config_ prefix are handled. When the connection type has no editor
        // for a key, no control is set here.
        if (e.getKey().startsWith("config_")) {
            Map<String, Object> params = ((IFormView) e.getSource()).getFormShowParameter().getCustomParams();
            String conn_id = (String) params.get(CONN_ID);
            DynamicConfigForCnType config = new DynamicConfigForCnType(conn_id);
            FieldEdit fieldEdit = config.getFieldEditByKey(e.getKey());
            if (fieldEdit != null) {
                fieldEdit.setView(this.getView());
                e.setControl(fieldEdit);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if ("save_link".equals(operateKey)) {
            saveDataLink();
        }
    }

    private void saveDataLink() {
        DynamicObject obj = getModel().getDataEntity(true);
        // An empty link field means no record exists yet. A new one is created with creator and
        // create time, saved, and then put into link, so the next save takes the update branch.
        if (obj.get("link") == null) {
            DynamicObject link = BusinessDataServiceHelper.newDynamicObject(ISC_DATABASE_LINK);
            link.set("creator", RequestContext.get().getCurrUserId());
            link.set("createtime", new Timestamp(System.currentTimeMillis()));
            saveLink(link);
            getModel().setValue("link", link);
        } else {
            // An existing link is reloaded by its primary key, so the save writes onto the stored
            // record.
            DynamicObject link = BusinessDataServiceHelper.loadSingle(
                obj.getDynamicObject("link").getPkValue(), ISC_DATABASE_LINK);
            saveLink(link);
        }
    }

    private void saveLink(DynamicObject link) {
        DynamicObject obj = getModel().getDataEntity();
        link.set("number", obj.get("number"));
        link.set("name", obj.get("name"));
        // conn must be set, as beforeBindData does. Its number becomes database_type.
        DynamicObject conn = obj.getDynamicObject("conn");
        link.set("database_type", conn.get("number"));
        link.set("dum_link", conn);
        link.set("enable", 1);
        link.set("isv", ISVService.getISVInfo().getName());
        String http_protocal = obj.getString("http_protocal");
        link.set("http_protocal", http_protocal);
        link.set("server_ip", obj.get("server_ip"));
        // A port of 0 or less is replaced by the protocol's default: HTTPS in any letter case
        // gives 443, and anything else, including an empty protocol, gives 80. A typed 8080 is
        // kept.
        int server_port = obj.getInt("server_port");
        if(server_port > 0) {
            link.set("server_port", server_port);
        } else {
            if("HTTPS".equalsIgnoreCase(http_protocal)) {
                link.set("server_port", 443);
            } else {
                link.set("server_port", 80);
            }
        }
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        String conn_id = (String) params.get(CONN_ID);
        DynamicConfigForCnType config = new DynamicConfigForCnType(conn_id);
        // The values of the generated parameter fields are collected from the model and stored as
        // a JSON string in attr_e1.
        Map<String, Object> map = config.collectConfigData(getModel());
        String json = Json.toString(map);
        link.set("attr_e1", json);
        link.set("attr5", "@#is_custom_page");
        link.set("current_account", RequestContext.get().getAccountId());
        ConnectorUtil.save(link);
    }
}
