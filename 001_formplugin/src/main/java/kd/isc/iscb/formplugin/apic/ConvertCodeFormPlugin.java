/*
 * Converts HTTP request code shown in the form between a curl command and an integration cloud
 * script when the "convert" operation finishes. The source text is read from src_code_editor, and
 * the source and target types come from the src_code_type and tar_code_type fields. The text is
 * parsed into an HttpItem, and a generator for the target type renders it into tar_code_editor. A
 * static map of type labels is built once from entity metadata and is used only in error messages.
 */
package kd.isc.iscb.formplugin.apic;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.api.quick.CurlGenerator;
import kd.isc.iscb.platform.core.api.quick.HttpItem;
import kd.isc.iscb.platform.core.api.quick.IscHttpFuncGenerator;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;

public class ConvertCodeFormPlugin extends AbstractFormPlugin {

    /**
     * Maps each src_code_type combo value to its localized label, so an unsupported pair can be
     * reported by name rather than by raw value.
     */
    private static final Map<String, Object> typeMap = new HashMap<String, Object>();
    static {
        try {
            MainEntityType type = EntityMetadataCache.getDataEntityType("isc_convert_code");
            ComboProp srcCodeType = (ComboProp)type.getProperty("src_code_type");
            for(ValueMapItem comboItem: srcCodeType.getComboItems()){
                typeMap.put(comboItem.getValue(), comboItem.getName().getLocaleValue());
            }
        } catch (Throwable e) {
            typeMap.put("isc", ResManager.loadKDString("集成云脚本","ConvertCodeFormPlugin_0", "isc-iscb-platform-formplugin", new Object[0]));
            typeMap.put("curl", ResManager.loadKDString("Curl命令","ConvertCodeFormPlugin_1", "isc-iscb-platform-formplugin", new Object[0]));
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args){
        super.afterDoOperation(args);
        if("convert".equals(args.getOperateKey())){
            try{
                CodeEdit srcCodeEditor = getView().getControl("src_code_editor");
                String srcCode = D.s(srcCodeEditor.getText());
                String srcCodeType = D.s(getModel().getValue("src_code_type"));
                String tarCodeType = D.s(getModel().getValue("tar_code_type"));
                String generateCode = "";
                // A same-type request is rejected before any parsing, so nothing is written to the
                // target editor.
                if(srcCodeType.equals(tarCodeType)) throw new IscBizException(ResManager.loadKDString("相同代码类型不需要转换","ConvertCodeFormPlugin_2", "isc-iscb-platform-formplugin", new Object[0]));
                if("curl".equals(srcCodeType) && "isc".equals(tarCodeType)){
                    //curl转集成云脚本
                    HttpItem httpItem = new HttpItem(srcCode);
                    // Parses the curl command text into an HttpItem, then renders that item as
                    // script code.
                    generateCode = new IscHttpFuncGenerator().generate(httpItem);
                } else if("isc".equals(srcCodeType) && "curl".equals(tarCodeType)){
                    //集成云脚本转curl
                    if(StringUtil.isEmpty(srcCode)) throw new IscBizException(ResManager.loadKDString("传入的集成云脚本为空","ConvertCodeFormPlugin_6", "isc-iscb-platform-formplugin", new Object[0]));
                    HttpItem httpItem = kd.isc.iscb.platform.core.api.webapi.Util.generateHttpItemFromIscScript(srcCode);
                    generateCode = new CurlGenerator().generate(httpItem);
                } else {
                    // Any other pair ends here; a type value missing from typeMap is formatted as
                    // "null" by String.format.
                    throw new IscBizException(String.format(ResManager.loadKDString("不支持从%1$s转换为%2$s","ConvertCodeFormPlugin_5", "isc-iscb-platform-formplugin", new Object[0]), typeMap.get(srcCodeType), typeMap.get(tarCodeType)));
                }
                CodeEdit tarCodeEditor = getView().getControl("tar_code_editor");
                tarCodeEditor.setText(generateCode);
            } catch (Throwable e){
                FormOpener.showErrorMessage(getView(), e);
            }
        }
    }
}
