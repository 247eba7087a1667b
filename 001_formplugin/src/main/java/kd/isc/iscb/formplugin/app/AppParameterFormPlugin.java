/*
 * Loads the saved application parameters into the form, turns some of them into checkbox states,
 * keeps the stored fields in step with those checkboxes, and writes seven fields back after a
 * successful save. Data moves in this order: beforeBindData fills fields from
 * AppParameterServiceHelper, afterBindData derives each ckb_ checkbox from its field,
 * propertyChanged copies checkbox edits back to the field, and afterDoOperation persists the
 * fields. Checkboxes therefore reach storage only through their paired field. enable_control
 * stores "yes"/"no", while the other paired fields store booleans.
 */
package kd.isc.iscb.formplugin.app;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.app.AppParameterServiceHelper;
import kd.isc.iscb.platform.core.log.es.EsLogUtil;
import kd.isc.iscb.util.dt.D;

public class AppParameterFormPlugin extends AbstractFormPlugin {

    /**
     * 绑定数据前把已保存的应用参数填入表单中同名的字段
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        try {
            Map<String, Object> params = AppParameterServiceHelper.getAllParameters();
            DataEntityPropertyCollection properties = this.getModel().getDataEntityType().getProperties();
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                String key = entry.getKey();
                // Only keys that the form's entity type declares are copied, so stored parameters
                // with no matching field are skipped rather than set on an unknown property.
                if (properties.containsKey(key)) {
                    this.getModel().setValue(key, entry.getValue());
                }
            }
        } catch (Exception ex) {
            // A failure while loading or setting a value is shown on the view instead of escaping,
            // and the loop stops there, so later keys stay unset.
            FormOpener.showErrorMessage(this.getView(), ex);
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);

        // 保存操作
        if ("save".equals(evt.getOperateKey()) && isSuccess(evt)) {
            String category = D.s(getModel().getValue("schema_category"));
            String pushType = D.s(getModel().getValue("event_push_type"));
            String enableControl = D.s(getModel().getValue("enable_control"));
            String enable_trace = D.s(getModel().getValue("enable_trace"));
            String enable_isc_es = D.s(getModel().getValue("enable_isc_es"));
            // max_db_exist_days is stored as an int; every other parameter is stored as its string
            // form.
            int max_db_exist_days = D.i(getModel().getValue("max_db_exist_days"));
            String enable_http_trace = D.s(getModel().getValue("enable_http_trace"));

            // The map is built from the stored fields, never from the ckb_ checkboxes, so a
            // checkbox edit is saved only if propertyChanged has already copied it into its field.
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("schema_category", category);
            params.put("event_push_type", pushType);
            params.put("enable_control", enableControl);
            params.put("enable_trace", enable_trace);
            params.put("enable_isc_es", enable_isc_es);
            params.put("max_db_exist_days",max_db_exist_days);
            params.put("enable_http_trace", enable_http_trace);

            try {
                AppParameterServiceHelper.putAppParameters(params);
                // The success notice appears only if putAppParameters returns normally; any
                // exception goes to the error message instead.
                getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "AppParameterFormPlugin_0", "isc-iscb-platform-formplugin", new Object[0]));
            } catch (Exception e) {
                FormOpener.showErrorMessage(this.getView(), e);
            }
        }
    }

    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        ChangeData[] changeSet = e.getChangeSet();
        String name = e.getProperty().getName();
        // Only the first entry of the change set is read; the setters switch a field on only when
        // this text is exactly "true".
        String value = D.s(e.getChangeSet()[0].getNewValue());
        setValueByNew(name, value);
        // The ES guard acts on enable_isc_es itself, only for a single-row change that turns it on
        // while EsLogUtil reports MC ES storage off; both the field and its checkbox are then
        // reset to false.
        if (changeSet.length == 1 && "enable_isc_es".equals(name) && D.x(changeSet[0].getNewValue()) && !EsLogUtil.isMCEsEnabled()) {
            this.getView().showErrorNotification(ResManager.loadKDString("只有MC启用了ES存储，才允许启用”转储日志到ES“", "AppParameterFormPlugin_1", "isc-iscb-platform-formplugin", new Object[0]));
            this.getModel().setValue("enable_isc_es", false);
            this.getModel().setValue("ckb_enable_isc_es", false);
        }

    }

    /**
     * Routes each of the four ckb_ checkbox names to the setter for its stored field; any other
     * property name is ignored.
     */
    private void setValueByNew(String name, String value) {
        if ("ckb_enable_trace".equals(name)) {
            setEnableTrace(value);
        } else if ("ckb_enable_control".equals(name)) {
            setEnableControl(value);
        } else if ("ckb_enable_http_trace".equals(name)) {
            setEnableHttpTrace(value);
        } else if ("ckb_enable_isc_es".equals(name)) {
            setEnableIscES(value);
        }

    }

    private void setEnableIscES(String value) {
        if ("true".equals(value)) {
            this.getModel().setValue("enable_isc_es", true);
        } else {
            this.getModel().setValue("enable_isc_es", false);
        }
    }

    private void setEnableHttpTrace(String value) {
        if ("true".equals(value)) {
            this.getModel().setValue("enable_http_trace", true);
        } else {
            this.getModel().setValue("enable_http_trace", false);
        }
    }


    /**
     * Writes "yes"/"no" rather than a boolean, matching the "yes" test in afterBindData; a null or
     * empty value gives "no".
     */
    private void setEnableControl(String value) {
        if ("true".equals(value)) {
            this.getModel().setValue("enable_control", "yes");
        } else {
            this.getModel().setValue("enable_control", "no");
        }
    }

    private void setEnableTrace(String value) {
        if ("true".equals(value)) {
            this.getModel().setValue("enable_trace", true);
        } else {
            this.getModel().setValue("enable_trace", false);
        }

    }

    private boolean isSuccess(AfterDoOperationEventArgs evt) {
        // A missing operation result counts as failure, so a null result never triggers a save.
        return evt.getOperationResult() != null && evt.getOperationResult().isSuccess();
    }

    /**
     * Runs after beforeBindData has filled the stored fields; for example, enable_control "yes"
     * gives ckb_enable_control TRUE, and any other value, empty included, gives FALSE. updateView
     * then refreshes each checkbox.
     */
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String enableTrace = D.s(this.getModel().getValue("enable_trace"));
        this.getModel().setValue("ckb_enable_trace", "true".equals(enableTrace) ? Boolean.TRUE : Boolean.FALSE);
        this.getView().updateView("ckb_enable_trace");

        String enableControl = D.s(this.getModel().getValue("enable_control"));
        this.getModel().setValue("ckb_enable_control", "yes".equals(enableControl) ? Boolean.TRUE : Boolean.FALSE);
        this.getView().updateView("ckb_enable_control");

        String enableHttpTrace = D.s(this.getModel().getValue("enable_http_trace"));
        this.getModel().setValue("ckb_enable_http_trace", "true".equals(enableHttpTrace) ? Boolean.TRUE : Boolean.FALSE);
        this.getView().updateView("ckb_enable_http_trace");

        String enableIscES = D.s(this.getModel().getValue("enable_isc_es"));
        this.getModel().setValue("ckb_enable_isc_es", "true".equals(enableIscES) ? Boolean.TRUE : Boolean.FALSE);
        this.getView().updateView("ckb_enable_isc_es");

    }
}
