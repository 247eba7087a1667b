/*
 * Pairs three yes/no dropdown fields (default_invalid, allow_operation, reverse_import) with ckb_
 * checkboxes whose states are derived from them. afterBindData sets each checkbox from its
 * dropdown. propertyChanged writes the dropdown from a checkbox edit and shows a caution tip when
 * a dropdown becomes its "_yes" option. Dropdown values follow the pattern "<field>_yes" /
 * "<field>_no".
 */
package kd.isc.iscb.formplugin.app;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.util.dt.D;

public class SystemParameterSettingFormPlugin extends AbstractFormPlugin {

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Only the first change-set entry is read; the checkbox setters require this text to be
        // exactly "true" to pick the "_yes" option.
        String value = D.s(e.getChangeSet()[0].getNewValue());
        setValueByNew(name, value);
        // The tips key off the dropdown name, not the checkbox, and each branch tests a different
        // name, so at most one tip shows; switching to "_no" shows none.
        if ("default_invalid".equals(name) && "default_invalid_yes".equals(value)) {
            showMessage(ResManager.loadKDString("选择“是”，则允许用户对集成云资源进行修改，该选择可能导致生产环境正在运行的方案异常，请慎重选择！", "SystemParameterSettingFormPlugin_0", "isc-iscb-platform-formplugin", new Object[0]));
        } else if ("allow_operation".equals(name) && "allow_operation_yes".equals(value)) {
            showMessage(ResManager.loadKDString("选择“是”，则允许用户对集成云资源进行新增/复制/删除操作，该选择可能导致生产环境正在运行的方案异常，请慎重选择！", "SystemParameterSettingFormPlugin_1", "isc-iscb-platform-formplugin", new Object[0]));
        } else if ("reverse_import".equals(name) && "reverse_import_yes".equals(value)) {
            showMessage(ResManager.loadKDString("选择“是”，在本地环境输出的资源文件在其他环境被修改过，该资源将支持反向导入，可能导致本地资源被覆盖，请慎重选择！", "SystemParameterSettingFormPlugin_2", "isc-iscb-platform-formplugin", new Object[0]));
        }

    }


    /**
     * 根据checkBox的新值，对满足条件的checkBox设置下拉单的值
     */
    private void setValueByNew(String name, String value) {
        if ("ckb_default_invalid".equals(name)) {
            setDefaultInvalid(value);
        } else if ("ckb_allow_operation".equals(name)) {
            setAllowOperation(value);
        } else if ("ckb_reverse_import".equals(name)) {
            setReverseImport(value);
        }
    }

    /**
     * Any value other than "true", null or empty included, selects "default_invalid_no".
     */
    private void setDefaultInvalid(String value) {
        if ("true".equals(value)) {
            this.getModel().setValue("default_invalid", "default_invalid_yes");
        } else {
            this.getModel().setValue("default_invalid", "default_invalid_no");
        }
    }

    private void setAllowOperation(String value) {
        if ("true".equals(value)) {
            this.getModel().setValue("allow_operation", "allow_operation_yes");
        } else {
            this.getModel().setValue("allow_operation", "allow_operation_no");
        }
    }

    private void setReverseImport(String value) {
        if ("true".equals(value)) {
            this.getModel().setValue("reverse_import", "reverse_import_yes");
        } else {
            this.getModel().setValue("reverse_import", "reverse_import_no");
        }
    }

    /**
     * Uses a tip notification, so the warning does not undo or block the selection.
     */
    private void showMessage(String msg) {
        this.getView().showTipNotification(msg);
    }

    /**
     * Checkbox states follow the dropdowns; for example, reverse_import "reverse_import_yes" gives
     * ckb_reverse_import TRUE, and any other value gives FALSE, after which each control is
     * refreshed.
     */
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        String defaultInvalid = D.s(this.getModel().getValue("default_invalid"));
        this.getModel().setValue("ckb_default_invalid", "default_invalid_yes".equals(defaultInvalid) ? Boolean.TRUE : Boolean.FALSE);
        this.getView().updateView("ckb_default_invalid");

        String allowOperation = D.s(this.getModel().getValue("allow_operation"));
        this.getModel().setValue("ckb_allow_operation", "allow_operation_yes".equals(allowOperation) ? Boolean.TRUE : Boolean.FALSE);
        this.getView().updateView("ckb_allow_operation");

        String reverseImport = D.s(this.getModel().getValue("reverse_import"));
        this.getModel().setValue("ckb_reverse_import", "reverse_import_yes".equals(reverseImport) ? Boolean.TRUE : Boolean.FALSE);
        this.getView().updateView("ckb_reverse_import");

    }
}
