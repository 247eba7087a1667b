/*
 * Replaces the default detail view of the "link" basedata field with a modal, read-only form
 * picked by the linked record's database type. When a user asks to view the selected value's
 * details, the listener cancels the default handling, loads that record's database_type from
 * isc_database_link and opens the matching form for the same primary key.
 */
package kd.isc.iscb.formplugin.guide;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.BasedataEdit;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.connector.DatabaseType;

public class DataLinkF7FormPlugin extends GuideClickFormPlugin{
    @Override
    public void registerListener(EventObject e) {
        final BasedataEdit dbLink = getControl("link");
        final IFormView view = getView();
        dbLink.addBeforeF7ViewDetailListener(evt -> {
            // Cancelling stops the default detail form, so only the type-specific form below
            // opens.
            evt.setCancel(true);
            BillShowParameter param = new BillShowParameter();
            // Only database_type is loaded, because that field alone decides which form to show.
            DynamicObject ds = BusinessDataServiceHelper.loadSingle(evt.getPkId(), "isc_database_link", "database_type");
            param.setFormId(DatabaseType.getForm(ds.getString("database_type")));
            param.setPkId(evt.getPkId());
            param.getOpenStyle().setShowType(ShowType.Modal);
            param.setStatus(OperationStatus.VIEW);
            view.showForm(param);
        });
    }
}
