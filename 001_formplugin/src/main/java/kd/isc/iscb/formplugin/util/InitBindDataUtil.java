/*
 * Builds combo items from connection type records, keeping only those whose factory, found by
 * number, is an instance of the given class.
 */
package kd.isc.iscb.formplugin.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.isc.iscb.platform.core.factory.FactoryManager;

/**
 * 界面绑定数据的公共方法
 */
public class InitBindDataUtil {

    /**
     * 连接类型的下拉项（值为编码，标题为名称）：只取连接器是 factoryClass 实例的类型
     */
    public static List<ComboItem> getComboItems(DynamicObject[] types, Class<?> factoryClass) {
        List<ComboItem> items = new ArrayList<ComboItem>(types.length);
        for (DynamicObject type : types) {
            String number = type.getString("number");
            // isInstance returns false for null, so a number with no factory is dropped rather
            // than causing a failure.
            if (factoryClass.isInstance(FactoryManager.find(number))) {
                items.add(new ComboItem(new LocaleString(type.getString("name")), number));
            }
        }
        return items;
    }
}
