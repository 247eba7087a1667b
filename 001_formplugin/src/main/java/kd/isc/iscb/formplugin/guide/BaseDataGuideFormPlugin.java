/*
 * Prefills a guide form's reference fields from the ids it was opened with. When the view is not
 * restored from cache, each of the custom parameters conn_id, link_id, source_id and webapi_id
 * that is present is loaded as its entity type and set into the matching field: conn, link, source
 * or webapi.
 */
package kd.isc.iscb.formplugin.guide;

import java.util.EventObject;
import java.util.Map;

import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BaseDataGuideFormPlugin extends DataLinkF7FormPlugin implements Const {
    @SuppressWarnings("unchecked")
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        if(!isFromCache()) {
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            // An absent id is skipped, so its field keeps whatever the model already holds. When
            // isFromCache() returns true, none of the four is loaded.
            if(customParams.get(CONN_ID) != null) {
                this.getModel().setValue("conn",
                        BusinessDataServiceHelper.loadSingle(customParams.get(CONN_ID),ISC_CONNECTION_TYPE));
            }
            if(customParams.get(LINK_ID) != null) {
                this.getModel().setValue("link",
                        BusinessDataServiceHelper.loadSingle(customParams.get(LINK_ID),ISC_DATABASE_LINK));
            }
            if(customParams.get(SOURCE_ID) != null) {
                this.getModel().setValue("source",
                        BusinessDataServiceHelper.loadSingle(customParams.get(SOURCE_ID),ISC_DATA_SOURCE));
            }
            if(customParams.get(WEBAPI_ID) != null) {
                this.getModel().setValue("webapi",
                        BusinessDataServiceHelper.loadSingle(customParams.get(WEBAPI_ID),ISC_APIC_WEBAPI));
            }
        }
    }
}
