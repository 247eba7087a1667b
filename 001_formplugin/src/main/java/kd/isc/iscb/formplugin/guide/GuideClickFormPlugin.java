/*
 * Restores a form's field values from a JSON snapshot passed in the custom parameter
 * "stringFromCache" before data binding. For each property of the main entity, entry properties
 * are cleared and rebuilt row by row from a list of maps. Basedata properties are loaded by their
 * stored id from their base entity, and other properties are set directly. The "login_codeedit"
 * editor text lives outside the model and is restored on its own. isFromCache lets subclasses such
 * as DataLinkF7FormPlugin check whether a snapshot was passed.
 */
package kd.isc.iscb.formplugin.guide;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

public class GuideClickFormPlugin extends AbstractFormPlugin implements Const {
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        Map<String, Object> customParam = getView().getFormShowParameter().getCustomParams();

        Object pageCaches = customParam.get("stringFromCache");
        if (pageCaches != null) {
            // The snapshot is keyed by property name, so a key missing from it gives a null value
            // for that property.
            Map<String, Object> datas = (Map<String, Object>) Json.toObject(D.s(pageCaches));
            DataEntityPropertyCollection properties = this.getModel().getDataEntity().getDataEntityType().getProperties();

            for (IDataEntityProperty property : properties) {
                Object prop_value = datas.get(property.getName());
                if (property instanceof EntryProp) {
                    DynamicObjectCollection objectCollection = getModel().getDataEntity(true).getDynamicObjectCollection(property.getName());
                    // Clearing first keeps the rows of the initial model from mixing with the
                    // restored rows.
                    objectCollection.clear();
                    List<Map<String, Object>> list = (ArrayList) prop_value;
                    for (Map<String, Object> map : list) {
                        DynamicObject object = objectCollection.addNew();
                        // Each row copies every property of the entry's row type by name, and a
                        // key absent from the row map sets that cell to null.
                        for (IDataEntityProperty iDataEntityProperty : object.getDataEntityType().getProperties()) {
                            object.set(iDataEntityProperty.getName(), map.get(iDataEntityProperty.getName()));
                        }
                    }

                } else if (property instanceof BasedataProp && prop_value != null) {
                    getModel().setValue(property.getName(), BusinessDataServiceHelper.loadSingle(
                            prop_value, ((BasedataProp) property).getBaseEntityId()));
                } else {
                    getModel().setValue(property.getName(), prop_value);
                }
            }

            // The code editor's text isn't a model property, so it is set on the control, and only
            // when this form has that control.
            if (getView().getControl("login_codeedit") != null) {
                ((CodeEdit) getView().getControl("login_codeedit")).setText((String) datas.get("login_codeedit"));
            }
        }
    }

    /**
     * True exactly when beforeBindData restores from a snapshot.
     */
    protected boolean isFromCache() {
        Map<String, Object> customParam = getView().getFormShowParameter().getCustomParams();
        Object pageCaches = customParam.get("stringFromCache");
        return pageCaches != null;
    }
}
