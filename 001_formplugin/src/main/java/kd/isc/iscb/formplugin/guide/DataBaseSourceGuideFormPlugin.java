/*
 * Prefills and saves a data source record in a guide form. On a bind that is not from cache, it
 * loads the link and the source named by link_id and source_id. On the save_source operation it
 * writes number, name, link, ISV name and connection type into an isc_data_source record and saves
 * it with ConnectorUtil.
 */
package kd.isc.iscb.formplugin.guide;

import java.sql.Timestamp;
import java.util.EventObject;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.isv.ISVService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.util.dt.D;

/**
 * 数据源
 */
public class DataBaseSourceGuideFormPlugin extends GuideClickFormPlugin implements Const {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        if(!isFromCache()) {
            Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
            long link_id = D.l(params.get(LINK_ID));
            // Only positive ids are loaded. When both ids are given, the source is loaded second,
            // so its number and name overwrite the link's.
            if(link_id > 0) {
                DynamicObject link = BusinessDataServiceHelper.loadSingle(link_id, ISC_DATABASE_LINK);
                this.getModel().setValue("link", link);
                this.getModel().setValue("number", link.getString("number"));
                this.getModel().setValue("name", link.getString("name"));
            }
            long source_id = D.l(params.get(SOURCE_ID));
            if(source_id > 0) {
                DynamicObject source = BusinessDataServiceHelper.loadSingle(source_id, ISC_DATA_SOURCE);
                this.getModel().setValue("source", source);
                this.getModel().setValue("number", source.getString("number"));
                this.getModel().setValue("name", source.getString("name"));
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if("save_source".equals(operateKey)) {
            saveDataSource();
        }
    }

    private void saveDataSource() {
        DynamicObject obj = this.getModel().getDataEntity(true);
        // Without a source, a record is created with creator and create time and then set into
        // source. A later save therefore reloads it by primary key instead of creating another.
        if(obj.get("source") == null) {
            DynamicObject source = BusinessDataServiceHelper.newDynamicObject(ISC_DATA_SOURCE);
            source.set("creator", RequestContext.get().getCurrUserId());
            source.set("createtime", new Timestamp(System.currentTimeMillis()));
            saveSource(source);
            this.getModel().setValue("source", source);
        } else {
            DynamicObject source = BusinessDataServiceHelper.loadSingle(obj.getDynamicObject("source").getPkValue(), ISC_DATA_SOURCE);
            saveSource(source);
        }
    }

    private void saveSource(DynamicObject source) {
        DynamicObject obj = this.getModel().getDataEntity();
        source.set("number", obj.get("number"));
        source.set("name", obj.get("name"));
        source.set("dblink", obj.getDynamicObject("link"));
        source.set("isv", ISVService.getISVInfo().getName());
        // The connection type is loaded from the conn_id custom parameter with only its number
        // field selected. That number, not the record itself, is stored as connection_type.
        source.set("connection_type", BusinessDataServiceHelper.loadSingle(
            this.getView().getFormShowParameter().getCustomParam("conn_id"), ISC_CONNECTION_TYPE, "number").getString("number"));
        source.set("enable", 1);
        ConnectorUtil.save(source);
    }
}
