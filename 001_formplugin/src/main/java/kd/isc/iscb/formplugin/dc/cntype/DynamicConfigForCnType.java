/*
 * Turns the parameter rows of a generic connection type into dynamic fields on the connection
 * form, and moves values between those fields and a parameter map. A parameter with number N
 * becomes the field config_N inside the params_pane panel, typed long or string according to
 * params_type. Callers build the panel and controls with getFlexPanelAP and getFieldEditByKey, and
 * must call initFieldPropMap before getFieldProp. They then use setDefaultFiledInfo,
 * setDynamicFieldValues and collectConfigData on the live model. Every method reads the same
 * parameter collection, which is never reloaded.
 */
package kd.isc.iscb.formplugin.dc.cntype;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.IFormView;
import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 通用连接类型的动态参数：连接类型分录（entryentity）的每个参数成为连接配置界面上的字段 config_参数编码，
 * 放在面板 params_pane 中；字段不存库，参数值以 {参数编码: 值} 的 json 保存在连接配置的 attr_e1 中
 */
public class DynamicConfigForCnType {
    private static final String FIELD_PREFIX = "config_";
    private static final String PANEL = "params_pane";
    private static final String PARAMS_NUMBER = "params_number";
    private static final String PARAMS_NAME = "params_name";
    private static final String TYPE_LONG = "long";

    /**
     * Rows of the connection type's entryentity; the code reads params_number, params_name,
     * params_type, isrequired and default_value from them.
     */
    private final DynamicObjectCollection params;
    /**
     * Stays null until initFieldPropMap runs, and is keyed by the bare parameter number, not by
     * the field key.
     */
    private Map<String, FieldProp> fieldProps;

    public DynamicConfigForCnType(String cnTypeId) {
        this(loadParams(cnTypeId));
    }

    public DynamicConfigForCnType(DynamicObjectCollection params) {
        this.params = params;
    }

    private static DynamicObjectCollection loadParams(String cnTypeId) {
        // A null id skips the lookup and ends in the same not-found error as an unknown id.
        DynamicObject cnType = cnTypeId == null ? null
                : BusinessDataServiceHelper.loadSingle(cnTypeId, "isc_connection_type");
        if (cnType == null) {
            throw new IscBizException(String.format(ResManager.loadKDString("连接类型（%s）不存在。",
                    "DynamicConfigForCnType_0", "isc-iscb-platform-formplugin"), cnTypeId));
        }
        return cnType.getDynamicObjectCollection("entryentity");
    }

    /**
     * 参数字段所在的面板
     */
    public FlexPanelAp getFlexPanelAP() {
        FlexPanelAp panel = new FlexPanelAp();
        panel.setKey(PANEL);
        for (DynamicObject param : params) {
            FieldAp field = new FieldAp();
            // The panel items, the field properties and the edit controls must all use the same
            // key, config_ followed by the parameter number.
            field.setKey(FIELD_PREFIX + param.getString(PARAMS_NUMBER));
            field.setName(new LocaleString(param.getString(PARAMS_NAME)));
            panel.getItems().add(field);
        }
        return panel;
    }

    /**
     * 为每个参数生成字段属性：long 型参数为整数，其余为文本
     */
    public void initFieldPropMap() {
        fieldProps = new HashMap<String, FieldProp>();
        for (DynamicObject param : params) {
            boolean isLong = isLong(param);
            FieldProp prop = new FieldProp(FIELD_PREFIX + param.getString(PARAMS_NUMBER),
                    isLong ? Long.class : String.class);
            prop.setFieldType(isLong ? TYPE_LONG : "string");
            prop.setDisplayName(new LocaleString(param.getString(PARAMS_NAME)));
            // 值存于 attr_e1，字段本身不存库
            prop.setDbIgnore(true);
            // If two rows share a parameter number, only the last row's property is kept.
            fieldProps.put(param.getString(PARAMS_NUMBER), prop);
        }
    }

    /**
     * 参数的字段属性（先调用 initFieldPropMap），不是本类型的参数时为 null
     */
    public FieldProp getFieldProp(String paramsNumber) {
        // Returns null both before initFieldPropMap has run and for unknown numbers.
        return fieldProps == null ? null : fieldProps.get(paramsNumber);
    }

    /**
     * 字段 config_参数编码 的编辑控件，不是本类型的参数时为 null
     */
    public FieldEdit getFieldEditByKey(String key) {
        if (getParam(key) == null) {
            return null;
        }
        FieldEdit edit = new FieldEdit();
        edit.setKey(key);
        return edit;
    }

    /**
     * 字段信息：必填参数标为必录，未填写的字段填入参数的默认值
     */
    public void setDefaultFiledInfo(IFormView view, IDataModel model) {
        for (DynamicObject param : params) {
            String key = FIELD_PREFIX + param.getString(PARAMS_NUMBER);
            // When the control is absent only the must-input flag is skipped; the default below is
            // still applied.
            FieldEdit edit = view.getControl(key);
            if (edit != null && param.getBoolean("isrequired")) {
                edit.setMustInput(true);
            }
            // Defaults go through the same conversion as stored values, so an empty default_value
            // becomes null and writes nothing.
            Object value = toFieldValue(param, param.get("default_value"));
            // Fields that already hold a value keep it, so calling this after saved values are
            // loaded does not overwrite them.
            if (value != null && model.getValue(key) == null) {
                model.setValue(key, value);
            }
        }
    }

    /**
     * 按 {参数编码: 值} 填写参数字段
     */
    public void setDynamicFieldValues(IDataModel model, Map<String, Object> values) {
        if (values == null) {
            return;
        }
        for (DynamicObject param : params) {
            String number = param.getString(PARAMS_NUMBER);
            // Numbers missing from the map leave their fields unchanged, while a key that is
            // present with null or an empty string clears the field.
            if (values.containsKey(number)) {
                model.setValue(FIELD_PREFIX + number, toFieldValue(param, values.get(number)));
            }
        }
    }

    /**
     * 参数字段的值：{参数编码: 值}，按参数的顺序
     */
    public Map<String, Object> collectConfigData(IDataModel model) {
        // A LinkedHashMap keeps the parameter order; fields that were never set appear with null
        // values.
        Map<String, Object> values = new LinkedHashMap<String, Object>();
        for (DynamicObject param : params) {
            String number = param.getString(PARAMS_NUMBER);
            values.put(number, model.getValue(FIELD_PREFIX + number));
        }
        return values;
    }

    private DynamicObject getParam(String key) {
        for (DynamicObject param : params) {
            if (key.equals(FIELD_PREFIX + param.getString(PARAMS_NUMBER))) {
                return param;
            }
        }
        return null;
    }

    private static boolean isLong(DynamicObject param) {
        return TYPE_LONG.equals(param.getString("params_type"));
    }

    private static Object toFieldValue(DynamicObject param, Object value) {
        if (value == null || "".equals(value)) {
            return null;
        }
        // Long parameters go through D.l and all others through D.s, matching the field types that
        // initFieldPropMap sets.
        return isLong(param) ? (Object) D.l(value) : D.s(value);
    }
}
