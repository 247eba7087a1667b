/*
 * Static helpers for a multi-step guide form whose step pages are embedded in its "step_flex"
 * container. The parent view's page cache holds the shared state: the JSON list of task names
 * ("guide_tasks"), the current step index, the page id of the embedded child, and values such as
 * conn_id, source_id and the web response body. The current-task and current-child lookups read
 * that cache, so it must be filled first. convert builds parameters from the child page's script
 * and the cached values. It then embeds either the script-to-connection-type page or the web API
 * guide page and caches the new page id, so later lookups reach that page.
 */
package kd.isc.iscb.formplugin.guide.tasks;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Wizard;
import kd.bos.form.control.CodeEdit;
import kd.isc.iscb.formplugin.guide.Const;
import kd.isc.iscb.formplugin.guide.WizardState;
import kd.isc.iscb.platform.core.api.quick.HttpItem;
import kd.isc.iscb.platform.core.api.webapi.Util;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;

public class GuideUtil implements Const {

    public static String getCurrentChildPageId(IFormView view) {
        return getPageCache(view, "current_child_pageid");
    }

    /**
     * Resolves the child page from the id cached when that page was shown.
     */
    public static IFormView getCurrentChildView(IFormView view) {
        String currentChildPageId = getCurrentChildPageId(view);
        return view.getView(currentChildPageId);
    }

    public static DynamicObject getCurrentChildObj(IFormView view) {
        IFormView childView = getCurrentChildView(view);
        return childView.getModel().getDataEntity(true);
    }

    public static List<String> getCurrentGuideTasks(IFormView view) {
        return (List<String>) JSON.parse(getPageCache(view, "guide_tasks"));
    }

    public static int getCurrentIndex(IFormView view) {
        return D.i(getPageCache(view, "current_index"));
    }

    /**
     * Takes the task name at the cached index from the cached list and maps it to the enum
     * constant. For example, tasks ["is_create_login","is_create_webapi"] with index 1 give
     * is_create_webapi. A name with no matching constant makes valueOf throw
     * IllegalArgumentException.
     */
    public static GuideTaskEnum getCurrentTask(IFormView view) {
        List<String> tasks = getCurrentGuideTasks(view);
        int currentIndex = getCurrentIndex(view);
        return GuideTaskEnum.valueOf(tasks.get(currentIndex));
    }

    /**
     * 向向导容器中嵌入子form, 打开模式为 inContainer
     *
     * @param view
     * @param formId
     */
    public static void showSubPage(IFormView view, String formId, Map<String, Object> params) {
        // Caching the new page id makes later current-child lookups resolve to this page.
        String pageId = GuideUtil.showViewInContainer(view, formId, params, "step_flex");
        GuideUtil.putPageCache(view, "current_child_pageid", pageId);
    }

    public static String showViewInContainer(IFormView view, String formId,
                                             Map<String, Object> params, String container) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId(formId);
        param.setCustomParams(params);
        // The parent page id, add-new status and target container embed the form inside the given
        // container of this view.
        param.setParentPageId(view.getPageId());
        param.setStatus(OperationStatus.ADDNEW);
        param.getOpenStyle().setShowType(ShowType.InContainer);
        param.getOpenStyle().setTargetKey(container);
        view.showForm(param);
        return param.getPageId();
    }

    public static HttpItem getHttpItem(IFormView view) {
        IFormView childView = getCurrentChildView(view);
        DynamicObject childObj = getCurrentChildObj(view);
        CodeEdit srcCodeEditor = childView.getControl("src_code_editor");
        String srcCode = srcCodeEditor.getText();
        // 如果isc脚本为空, 非本次转换, 仅刷新
        if (childObj.getBoolean("is_refresh_same_login") && StringUtil.isEmpty(srcCode)) {
            return null;
        }
        HttpItem httpItem;
        String srcCodeType = childObj.getString("src_code_type");
        // A curl command is parsed by HttpItem directly. Any other source type is treated as an
        // integration script, which must not be empty.
        if ("curl".equals(srcCodeType)) {
            httpItem = new HttpItem(srcCode);
        } else {
            if (StringUtil.isEmpty(srcCode)) {
                throw new IscBizException(ResManager.loadKDString("传入的集成云脚本为空", "ConvertCodeFormPlugin_6", "isc-iscb-platform-formplugin"));
            }
            httpItem = Util.generateHttpItemFromIscScript(srcCode);
        }
        return httpItem;
    }

    public static void refreshWizardByClick(IFormView view, WizardState state) {
        Wizard wizard = view.getControl("wizardap");
        Map<String, Object> currentStepMap = new HashMap<>();
        // The wizard gets the cached step index together with the state name, for example step 2
        // with "error".
        currentStepMap.put("currentStep", getCurrentIndex(view));
        currentStepMap.put("currentStatus", state.name());
        wizard.setWizardCurrentStep(currentStepMap);
    }

    public static String getPageCache(IFormView view, String key) {
        return view.getPageCache().get(key);
    }

    public static void putPageCache(IFormView view, String key, String value) {
        view.getPageCache().put(key, value);
    }

    /**
     * Builds the parameters for the next embedded page. apiModelString holds the JSON of the
     * parsed request, or null. guideTask and conn_id are always added. Refresh tasks also get the
     * cached response body, the connection parameters and the refresh flag. Web API tasks get
     * source_id and the same cached values.
     */
    public static void convert(IFormView view) {
        Map<String, Object> params = new HashMap<>();
        params.put("apiModelString", getHttpItem(view) == null ? null : JSON.toJSONString(getHttpItem(view)));
        GuideTaskEnum currentTask = getCurrentTask(view);
        params.put("guideTask", currentTask.name());
        params.put("conn_id", getPageCache(view, "conn_id"));
        if (currentTask == GuideTaskEnum.is_create_refresh) {
            params.put("webRespBodyStr", getPageCache(view, "webRespBodyStr"));
            params.put("conn_params_json_str", getPageCache(view, "conn_params_json_str"));
            params.put("is_refresh_same_login", getCurrentChildObj(view).getBoolean("is_refresh_same_login"));
        }
        if (currentTask == GuideTaskEnum.is_create_webapi) {
            params.put("conn_id", getPageCache(view, "conn_id"));
            params.put("source_id", getPageCache(view, "source_id"));
            params.put("webRespBodyStr", getPageCache(view, "webRespBodyStr"));
            params.put("conn_params_json_str", getPageCache(view, "conn_params_json_str"));
        }
        // Refresh and login tasks open the script-to-connection-type page, and every other task
        // opens the web API guide page.
        if (currentTask == GuideTaskEnum.is_create_refresh || currentTask == GuideTaskEnum.is_create_login) {
            showSubPage(view, "isc_script_to_contype", params);
        } else {
            showWebApi(view, params);
        }
    }

    /**
     * Embeds the web API guide page in "step_flex" with the given parameters and caches its page
     * id as the current child, as showSubPage does.
     */
    public static void showWebApi(IFormView view, Map<String, Object> params) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("isc_conn_guide_weiapi");
        p.setCustomParams(params);
        p.getOpenStyle().setShowType(ShowType.InContainer);
        p.setParentPageId(view.getPageId());
        p.setStatus(OperationStatus.ADDNEW);
        p.getOpenStyle().setShowType(ShowType.InContainer);
        p.getOpenStyle().setTargetKey("step_flex");
        p.setStatus(OperationStatus.ADDNEW);
        view.showForm(p);
        GuideUtil.putPageCache(view, "current_child_pageid", p.getPageId());
    }

}
