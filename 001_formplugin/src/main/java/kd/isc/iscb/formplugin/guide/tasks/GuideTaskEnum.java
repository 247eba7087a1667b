/*
 * Drives a multi-step wizard for setting up a connection, with each constant being one step shown
 * as a child page inside the wizard view. On entering a step, beforeInGuideTask opens that step's
 * page and switches the wizard buttons. doAction checks that the step's record exists before the
 * wizard advances, and afterDoAction moves current_index forward. save runs the child page's
 * operation and records the new id. All steps share state only through the page cache: ids such as
 * conn_id, link_id, source_id and webapi_id, the webRespBodyStr example, current_index, and a JSON
 * snapshot of each step stored under its own name(). openMainPage later reopens a saved step from
 * that snapshot.
 */
package kd.isc.iscb.formplugin.guide.tasks;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.CodeEdit;
import kd.isc.iscb.formplugin.guide.Const;
import kd.isc.iscb.formplugin.guide.ConvertScriptFormPlugin;
import kd.isc.iscb.formplugin.guide.GuideTask;
import kd.isc.iscb.formplugin.guide.WizardState;
import kd.isc.iscb.platform.core.api.webapi.WebApi;
import kd.isc.iscb.platform.core.api.webapi.WebRespBody;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * Every constant inherits the defaults below and overrides only what its step needs;
 * getMainPageName is abstract, so each constant must supply a form id.
 */
public enum GuideTaskEnum implements GuideTask, Const {

    is_select_task {
        @Override
        public void beforeInGuideTask(IFormView view) {
            // The base call applies getHides and then getVisible to the wizard buttons before the
            // task-selection page is shown.
            super.beforeInGuideTask(view);
            GuideUtil.showSubPage(view, "isc_conn_guide_task",  new HashMap<String, Object>());
        }

        @Override
        public void doAction(IFormView view) {
            List<String> tasks = new ArrayList<String>();
            DynamicObject obj = GuideUtil.getCurrentChildObj(view);
            // guide_tasks is a LinkedHashMap, so the cached list follows the order of
            // initGuideTasks, not the order of clicks. For example, if only is_create_source and
            // is_create_link are ticked, the cache holds ["is_create_link","is_create_source"].
            for (Map.Entry<String, String> guide : guide_tasks.entrySet()){
                // Each key of guide_tasks is read as a boolean field of the task-selection object.
                if (obj.getBoolean(guide.getKey())){
                    tasks.add(guide.getKey());
                }
            }
            // Stores the chosen step names as a JSON array under guide_tasks, which is the step
            // list the wizard walks through.
            GuideUtil.putPageCache(view, "guide_tasks", JSON.toJSONString(tasks));
        }

        @Override
        public String[] getHides() {
            // Only next_step and close_page stay available, because this step has nothing to save,
            // convert or test.
            return Arrays.asList("save_obj", "convert", "test", "complete").toArray(new String[0]);
        }

        @Override
        public String[] getVisible() {
            return Arrays.asList("next_step", "close_page").toArray(new String[0]);
        }

        @Override
        String getMainPageName() {
            return "isc_conn_guide_task";
        }
    },

    is_create_login {
        @Override
        public void beforeInGuideTask(IFormView view) {
            // Shows the shared code-generation page; the login and refresh steps differ only in
            // whether is_refresh_same_login is visible.
            super.beforeInGuideTask(view);
            GuideUtil.showSubPage(view, "isc_guide_conn_gencode", new HashMap<String, Object>());
            //隐藏参数信息
            GuideUtil.getCurrentChildView(view).setVisible(false,"is_refresh_same_login");
            // Sends the child view's pending actions through the parent view so the visibility
            // change made on the child takes effect.
            view.sendFormAction(GuideUtil.getCurrentChildView(view));
        }

        @Override
        public void doAction(IFormView view) {
            // conn_id is written to the cache only by a successful save below. Until that happens,
            // pressing next throws here and the wizard stays on this step.
            if (StringUtil.isEmpty(GuideUtil.getPageCache(view, "conn_id"))){
                throw new IscBizException(ResManager.loadKDString("必须生成连接类型后才能进行下一步", "GuideTaskEnum_1", "isc-iscb-platform-formplugin"));
            }
            //缓存返回报文的参数示例
            putResponseCache(view);
        }

        @Override
        public String[] getHides() {
            // Before saving, next_step is hidden; save reveals it after the gen_conn operation
            // succeeds.
            return Arrays.asList("save_obj", "test", "next_step", "complete").toArray(new String[0]);
        }

        @Override
        public String[] getCacheHides() {
            // getCacheHides and getCacheVisible are used by openMainPage when a step that was
            // already saved is reopened. In that case save, test and next_step are shown instead
            // of convert.
            return Arrays.asList("convert", "complete").toArray(new String[0]);
        }

        @Override
        public String[] getCacheVisible() {
            return Arrays.asList("save_obj", "test", "next_step", "close_page").toArray(new String[0]);
        }

        @Override
        public String[] getVisible() {
            return Arrays.asList("convert", "close_page").toArray(new String[0]);
        }

        @Override
        public void save(IFormView view) {
            // The child page performs the actual generation through its gen_conn operation; this
            // method only reacts to the result.
            OperationResult gen_conn = GuideUtil.getCurrentChildView(view).invokeOperation("gen_conn");
            if (!gen_conn.isSuccess()) {
                // On failure the child view is still flushed, and the method returns without
                // touching the cache, the wizard state or next_step.
                view.sendFormAction(GuideUtil.getCurrentChildView(view));
                return;
            }
            view.showSuccessNotification(ResManager.loadKDString("连接类型保存成功，建议脚本测试通过后或导入响应体模型再进入下一步。", "GuideTaskEnum_2", "isc-iscb-platform-formplugin"), 5000);
            view.sendFormAction(GuideUtil.getCurrentChildView(view));
            view.setVisible(true, "next_step");
            // conn_id is read from the child object after the operation has run, and this value is
            // what doAction and later steps check.
            GuideUtil.putPageCache(view, "conn_id", GuideUtil.getCurrentChildObj(view).getString("conn_id"));
            // Marks the wizard step as finished.
            GuideUtil.refreshWizardByClick(view, WizardState.finish);
            //缓存连接参数信息
            cacheConnParams(view);
            super.save(view);
        }

        private void cacheConnParams(IFormView view) {
            // getAllKeys is called with true on the child object to obtain the parameter rows of
            // the generated connection type.
            List<Map<String, Object>> allKeys = ConvertScriptFormPlugin.getAllKeys(GuideUtil.getCurrentChildObj(view), true);
            Map<String, Object> params = new HashMap<String, Object>(allKeys.size());
            for (Map<String, Object> key : allKeys) {
                // Each parameter number maps to its default value. A row {params_number:"user",
                // default_value:"u1"} becomes {"user":"u1"}, and if a number repeats, the last row
                // wins.
                params.put(D.s(key.get("params_number")), key.get("default_value"));
            }
            // Later steps receive this JSON as conn_params_json_str through openMainPage.
            GuideUtil.putPageCache(view, "conn_params_json_str", Json.toString(params, true));
        }

        @Override
        String getMainPageName() {
            return "isc_script_to_contype";
        }
    },

    is_create_refresh {
        @Override
        public void beforeInGuideTask(IFormView view) {
            super.beforeInGuideTask(view);
            GuideUtil.showSubPage(view, "isc_guide_conn_gencode", new HashMap<String, Object>());
            //显示参数信息
            GuideUtil.getCurrentChildView(view).setVisible(true,"is_refresh_same_login");
            view.sendFormAction(GuideUtil.getCurrentChildView(view));
        }

        @Override
        public void doAction(IFormView view) {
            // The base doAction does nothing, so this step advances without checking any cached
            // id. It only validates and caches the response example.
            super.doAction(view);
            //缓存返回报文的参数示例
            putResponseCache(view);
        }

        @Override
        public String[] getHides() {
            return Arrays.asList("next_step", "save_obj", "test", "complete").toArray(new String[0]);
        }

        @Override
        public String[] getVisible() {
            return Arrays.asList("convert", "close_page").toArray(new String[0]);
        }

        @Override
        public String[] getCacheHides() {
            return Arrays.asList("convert", "complete").toArray(new String[0]);
        }

        @Override
        public String[] getCacheVisible() {
            return Arrays.asList("save_obj", "test", "next_step", "close_page").toArray(new String[0]);
        }

        @Override
        public void save(IFormView view) {
            // Only the snapshot and the wizard state record this step; no id is added to the
            // cache.
            OperationResult save_refresh = GuideUtil.getCurrentChildView(view).invokeOperation("save_refresh");
            if (!save_refresh.isSuccess()) {
                view.sendFormAction(GuideUtil.getCurrentChildView(view));
                return;
            }
            view.showSuccessNotification(ResManager.loadKDString("刷新脚本保存成功。", "GuideTaskEnum_3", "isc-iscb-platform-formplugin"), 5000);
            view.setVisible(true, "next_step");
            view.sendFormAction(GuideUtil.getCurrentChildView(view));
            GuideUtil.refreshWizardByClick(view, WizardState.finish);
            super.save(view);
        }

        @Override
        String getMainPageName() {
            return "isc_script_to_contype";
        }
    },

    is_create_link {
        @Override
        public void beforeInGuideTask(IFormView view) {
            super.beforeInGuideTask(view);
            // Passes the ids saved by earlier steps to the link page. link_id is null on the first
            // visit and set after a successful save.
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("conn_id", GuideUtil.getPageCache(view, "conn_id"));
            params.put("link_id", GuideUtil.getPageCache(view, "link_id"));
            GuideUtil.showSubPage(view, "isc_conn_guide_link", params);
        }

        @Override
        public void doAction(IFormView view) {
            // link_id is cached only by a successful save_link, so this check keeps the wizard
            // from advancing before the link is saved.
            if (StringUtil.isEmpty(GuideUtil.getPageCache(view, "link_id"))){
                throw new IscBizException(ResManager.loadKDString("必须生成连接配置后才能进行下一步", "GuideTaskEnum_4", "isc-iscb-platform-formplugin"));
            }
        }

        @Override
        public String[] getHides() {
            return Arrays.asList("convert", "test", "next_step", "complete").toArray(new String[0]);
        }

        @Override
        public String[] getVisible() {
            return Arrays.asList("save_obj", "close_page").toArray(new String[0]);
        }

        @Override
        public String[] getCacheHides() {
            return Arrays.asList("convert", "complete", "test").toArray(new String[0]);
        }

        @Override
        public String[] getCacheVisible() {
            return Arrays.asList("save_obj", "next_step", "close_page").toArray(new String[0]);
        }

        @Override
        public void save(IFormView view) {
            OperationResult save_link = GuideUtil.getCurrentChildView(view).invokeOperation("save_link");
            // The child view is flushed before the result is checked, so it happens on both
            // success and failure.
            view.sendFormAction(GuideUtil.getCurrentChildView(view));
            if (save_link.isSuccess()){
                view.showSuccessNotification(ResManager.loadKDString("连接配置保存成功。", "GuideTaskEnum_5", "isc-iscb-platform-formplugin"), 5000);
                view.setVisible(true, "next_step");
                GuideUtil.putPageCache(view, "link_id", GuideUtil.getCurrentChildObj(view).getString("link_id"));
                GuideUtil.refreshWizardByClick(view, WizardState.finish);
                super.save(view);
            }
        }

        @Override
        String getMainPageName() {
            return "isc_conn_guide_link";
        }

        // Replaces the base snapshot logic for the link step and does not expand entry collections
        // into lists of maps.
        @Override
        public void buildProp(DynamicObject childObj, Map<String, Object> props) {
            DataEntityPropertyCollection properties = childObj.getDataEntityType().getProperties();
            for (IDataEntityProperty property : properties) {
                String name = property.getName();
                // Basedata references are stored only by primary key, and a null reference is left
                // out of the snapshot.
                if (property instanceof BasedataProp){
                    DynamicObject dynamicObject = childObj.getDynamicObject(property);
                    if (dynamicObject != null){
                        props.put(name, dynamicObject.getPkValue());
                    }
                }else if (!name.startsWith("config_")){
                    props.put(name, childObj.get(name));
                }else {
                    // Strips the 7-character prefix, so a field named config_url is stored as url.
                    props.put(name.substring(7), childObj.get(name));
                }
            }
        }
    },

    is_create_source {
        @Override
        public void beforeInGuideTask(IFormView view) {
            super.beforeInGuideTask(view);
            Map<String, Object> params = new HashMap<String, Object>();
            // The source page receives both the link and the connection ids cached by earlier
            // steps.
            params.put("link_id", GuideUtil.getPageCache(view, "link_id"));
            params.put("conn_id", GuideUtil.getPageCache(view, "conn_id"));
            GuideUtil.showSubPage(view, "isc_conn_guide_source", params);
        }

        @Override
        public void doAction(IFormView view) {
            // source_id comes only from a successful save_source, so the wizard cannot pass this
            // step without a saved data source.
            if (StringUtil.isEmpty(GuideUtil.getPageCache(view, "source_id"))){
                throw new IscBizException(ResManager.loadKDString("必须生成数据源后才能进行下一步", "GuideTaskEnum_6", "isc-iscb-platform-formplugin"));
            }
        }

        @Override
        public String[] getHides() {
            return Arrays.asList("convert", "test", "next_step", "complete").toArray(new String[0]);
        }

        @Override
        public String[] getVisible() {
            return Arrays.asList("save_obj", "close_page").toArray(new String[0]);
        }

        @Override
        public String[] getCacheHides() {
            return Arrays.asList("convert", "complete", "test").toArray(new String[0]);
        }

        @Override
        public String[] getCacheVisible() {
            return Arrays.asList("save_obj", "next_step", "close_page").toArray(new String[0]);
        }

        @Override
        public void save(IFormView view) {
            OperationResult save_source = GuideUtil.getCurrentChildView(view).invokeOperation("save_source");
            if (!save_source.isSuccess()) {
                view.sendFormAction(GuideUtil.getCurrentChildView(view));
                return;
            }
            view.showSuccessNotification(ResManager.loadKDString("数据源保存成功。", "GuideTaskEnum_7", "isc-iscb-platform-formplugin"), 5000);
            view.sendFormAction(GuideUtil.getCurrentChildView(view));
            view.setVisible(true, "next_step");
            GuideUtil.putPageCache(view, "source_id", GuideUtil.getCurrentChildObj(view).getString("source_id"));
            GuideUtil.refreshWizardByClick(view, WizardState.finish);
            super.save(view);
        }

        @Override
        String getMainPageName() {
            return "isc_conn_guide_source";
        }
    },

    is_create_webapi {
        @Override
        public void beforeInGuideTask(IFormView view) {
            super.beforeInGuideTask(view);
            // Reuses the code-generation page with is_refresh_same_login hidden, the same setup as
            // the login step.
            GuideUtil.showSubPage(view, "isc_guide_conn_gencode", new HashMap<String, Object>());
            GuideUtil.getCurrentChildView(view).setVisible(false,"is_refresh_same_login");
            view.sendFormAction(GuideUtil.getCurrentChildView(view));
        }

        @Override
        public void doAction(IFormView view) {
            // webapi_id is cached by save below from the saved object's id.
            if (StringUtil.isEmpty(GuideUtil.getPageCache(view, "webapi_id"))){
                throw new IscBizException(ResManager.loadKDString("必须生成WebAPI后才能进行下一步", "GuideTaskEnum_8", "isc-iscb-platform-formplugin"));
            }
        }

        @Override
        public String[] getHides() {
            return Arrays.asList("save_obj", "test", "next_step", "complete").toArray(new String[0]);
        }

        @Override
        public String[] getVisible() {
            return Arrays.asList("convert", "close_page").toArray(new String[0]);
        }

        @Override
        public String[] getCacheHides() {
            return Arrays.asList("convert", "complete").toArray(new String[0]);
        }

        @Override
        public String[] getCacheVisible() {
            return Arrays.asList("save_obj", "test", "next_step", "close_page").toArray(new String[0]);
        }

        //保存连接
        @Override
        public void save(IFormView view) {
            DynamicObject obj = GuideUtil.getCurrentChildObj(view);
            IFormView currentChildView = GuideUtil.getCurrentChildView(view);

            // The invoke script has to be set on the object before ConnectorUtil.save, so the
            // stored record carries it.
            setInvokeScript(obj, currentChildView);

            ConnectorUtil.save(obj);
            // A record that is not enabled after saving is enabled here; an enabled one is left as
            // it is.
            if (!obj.getBoolean("enable")) {
                ConnectorUtil.enable(obj);
            }

            view.showSuccessNotification(ResManager.loadKDString("WebAPI保存成功。", "GuideTaskEnum_9", "isc-iscb-platform-formplugin"), 5000);
            view.sendFormAction(currentChildView);
            view.setVisible(true, "next_step");
            // Unlike the other steps, the id is read from the object's id field, not from a named
            // id field of the child object.
            GuideUtil.putPageCache(view, "webapi_id", obj.getString("id"));
            GuideUtil.refreshWizardByClick(view, WizardState.finish);
            super.save(view);
        }

        public void setInvokeScript(DynamicObject obj, IFormView currentChildView) {
            // D.x converts script_mode to a boolean, and D.s converts the editor text to a string.
            boolean isScriptMode = D.x(obj.get("script_mode"));
            CodeEdit invokeTap = (CodeEdit)currentChildView.getControl("invoke_tap");
            String newInvokeScript = D.s(invokeTap.getText());
            // When the object is not in script mode, or the editor gives no text, the script is
            // rebuilt from the object's settings and written back to the editor. Otherwise the
            // user's edited text is kept.
            if (!isScriptMode || newInvokeScript == null){
                //regenerate invoke script
                WebApi webApi = new WebApi(obj);
                String invokeScript = webApi.getInvokeScript();
                obj.set("invoke_script_tag", invokeScript);
                invokeTap.setText(invokeScript);
            }else {
                obj.set("invoke_script_tag", newInvokeScript);
            }
        }

        @Override
        public void afterDoAction(IFormView view) {
            // Only advances the index and does not call putTaskCache, so the snapshot for this
            // step is written only by save.
            increaseIndex(view);
        }

        @Override
        public void openMainPage(IFormView view, int index) {
            String pageCache = GuideUtil.getPageCache(view, name());
            // The cached snapshot serves only as a flag that the step was saved. The page is
            // reloaded from the stored record instead.
            if (pageCache != null){
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("conn_id", GuideUtil.getPageCache(view, "conn_id"));
                params.put("source_id", GuideUtil.getPageCache(view, "source_id"));
                params.put("guideTask", GuideUtil.getCurrentTask(view).name());
                params.put("webRespBodyStr", GuideUtil.getPageCache(view, "webRespBodyStr"));

                String webapi_id = GuideUtil.getPageCache(view, "webapi_id");

                // Opens the saved record by webapi_id in edit status inside the step_flex
                // container, using a different form id from getMainPageName.
                BillShowParameter param = new BillShowParameter();
                param.setFormId("isc_conn_guide_weiapi");
                param.setPkId(webapi_id);
                param.getOpenStyle().setShowType(ShowType.InContainer);

                param.setCustomParams(params);
                param.setParentPageId(view.getPageId());
                param.setStatus(OperationStatus.EDIT);
                param.getOpenStyle().setTargetKey("step_flex");
                view.showForm(param);
                // Records the page id of the opened form, because this path does not go through
                // showSubPage.
                GuideUtil.putPageCache(view, "current_child_pageid", param.getPageId());

                view.setVisible(false, getCacheHides());
                view.setVisible(true, getCacheVisible());
                GuideUtil.putPageCache(view, "current_index", D.s(index));
            }
        }

        @Override
        String getMainPageName() {
            return "isc_apic_webapi";
        }
    },

    complete {
        @Override
        public void beforeInGuideTask(IFormView view) {
            // This step passes all four cached ids to the summary page and marks the wizard
            // finished as soon as it is entered.
            super.beforeInGuideTask(view);
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("conn_id", GuideUtil.getPageCache(view, "conn_id"));
            params.put("link_id", GuideUtil.getPageCache(view, "link_id"));
            params.put("source_id", GuideUtil.getPageCache(view, "source_id"));
            params.put("webapi_id", GuideUtil.getPageCache(view, "webapi_id"));
            GuideUtil.showSubPage(view, "isc_conn_guide_basedata", params);
            GuideUtil.refreshWizardByClick(view, WizardState.finish);
        }

        // doAction is empty here, and afterDoAction is overridden to do nothing, so current_index
        // stops advancing at the last step.
        @Override
        public void doAction(IFormView view) {
        }

        @Override
        public void afterDoAction(IFormView view) {
        }

        @Override
        public String[] getHides() {
            // close_page is hidden as well, so complete is the only button left.
            return Arrays.asList("save_obj", "test", "close_page", "convert", "next_step").toArray(new String[0]);
        }

        @Override
        public String[] getVisible() {
            return Collections.singletonList("complete").toArray(new String[0]);
        }

        @Override
        String getMainPageName() {
            return "isc_conn_guide_basedata";
        }
    };

    /**
     * Maps each task key to its localized label. It has eleven entries, and seven of those keys
     * match the constants of this enum.
     */
    public static Map<String, String> guide_tasks;
    static {
        guide_tasks = initGuideTasks();
    }

    @Override
    public void beforeInGuideTask(IFormView view) {
        // Buttons are hidden first and then shown, so a key in both lists ends up visible.
        view.setVisible(false, getHides());
        view.setVisible(true, getVisible());
    }

    @Override
    public void doAction(IFormView view) {
    }

    public void increaseIndex(IFormView view) {
        // Example: a current index of 2 is stored as the string "3", which is how the wizard
        // records its progress.
        int index = GuideUtil.getCurrentIndex(view);
        index++;
        GuideUtil.putPageCache(view, "current_index", D.s(index));
    }

    public void putResponseCache(IFormView view){
        // Reads the response-body entry rows from the current child object; the child page must
        // have a web_resp_body entry.
        DynamicObjectCollection web_resp_body = GuideUtil.getCurrentChildObj(view).getDynamicObjectCollection("web_resp_body");
        for (DynamicObject obj:web_resp_body){
            // Any row with an empty parameter name aborts the whole step before anything is
            // cached.
            if (StringUtil.isEmpty(obj.getString("resp_b_param_name"))){
                throw new IscBizException(ResManager.loadKDString("响应体Response存在属性名为空的分录行。", "GuideTaskEnum_10", "isc-iscb-platform-formplugin"));
            }
        }
        WebRespBody webRespBody = new WebRespBody(web_resp_body);
        Map<String, Object> exampleParamMap = webRespBody.getExampleParamMap();
        // The example map is cached as JSON under webRespBodyStr, and openMainPage passes it to
        // reopened pages.
        GuideUtil.putPageCache(view, "webRespBodyStr", JSON.toJSONString(exampleParamMap));
    }

    @Override
    public void afterDoAction(IFormView view) {
        // The index is advanced first, but the snapshot is keyed by name(), so its content does
        // not depend on the index.
        increaseIndex(view);
        putTaskCache(view);
    }

    /**
     * 隐藏按钮
     */
    public String[] getHides(){
        return new String[0];
    }

    /**
     * 显示按钮
     */
    public String[] getVisible(){
        return new String[0];
    }

    /**
     * 隐藏按钮
     */
    public String[] getCacheHides(){
        // By default a reopened step shows the same buttons as a freshly entered one. Steps that
        // override this method differ.
        return getHides();
    }

    /**
     * 显示按钮
     */
    public String[] getCacheVisible(){
        return getVisible();
    }

    public void save(IFormView view){
        // Overrides call this last and only after their operation has succeeded, so a snapshot
        // exists only for saved steps.
        putTaskCache(view);
    }

    public void putTaskCache(IFormView view) {
        DynamicObject childObj = GuideUtil.getCurrentChildObj(view);
        Map<String, Object> props = new HashMap<String, Object>();
        // The editor text is read from the control, because it is captured separately from the
        // object's properties. Pages without this control just skip it.
        CodeEdit login_codeedit = (CodeEdit)GuideUtil.getCurrentChildView(view).getControl("login_codeedit");
        if (login_codeedit != null){
            props.put("login_codeedit", login_codeedit.getText());
        }
        buildProp(childObj, props);
        // Stored as JSON under the step's own name, for example is_create_link, which is what
        // openMainPage looks up.
        GuideUtil.putPageCache(view, name(), Json.toString(props, true));
    }

    public void buildProp(DynamicObject childObj, Map<String, Object> props) {
        DataEntityPropertyCollection properties = childObj.getDataEntityType().getProperties();
        for (IDataEntityProperty property : properties) {
            String name = property.getName();
            // Entry properties are handled recursively: each row becomes a map, so an entry with
            // two rows is stored as a list of two maps.
            if (property instanceof EntryProp) {
                DynamicObjectCollection collection = (DynamicObjectCollection) childObj.get(name);
                List<Map<String, Object>> lists = new ArrayList<Map<String, Object>>(collection.size());
                for (DynamicObject obj : collection) {
                    Map<String, Object> col = new HashMap<String, Object>();
                    buildProp(obj, col);
                    lists.add(col);
                }
                props.put(name, lists);
            }else if (property instanceof BasedataProp){
                DynamicObject dynamicObject = childObj.getDynamicObject(property);
                // Only the primary key of a referenced basedata record is kept, and null
                // references are omitted.
                if (dynamicObject != null){
                    props.put(name, dynamicObject.getPkValue());
                }
            } else {
                props.put(name, childObj.get(name));
            }
        }
    }

    /**
     * Gives the form id that openMainPage opens when a saved step is revisited.
     */
    abstract String getMainPageName();

    public void openMainPage(IFormView view, int index) {
        String pageCache = GuideUtil.getPageCache(view, name());
        // Does nothing for a step that was never saved, because no snapshot exists under its name.
        if(pageCache != null) {
            Map<String, Object> params = new HashMap<String, Object>();
            // The child page receives its own snapshot as stringFromCache together with the shared
            // values cached by earlier steps.
            params.put("stringFromCache", pageCache);
            params.put("conn_id", GuideUtil.getPageCache(view, "conn_id"));
            params.put("guideTask", GuideUtil.getCurrentTask(view).name());
            params.put("webRespBodyStr", GuideUtil.getPageCache(view, "webRespBodyStr"));
            params.put("conn_params_json_str", GuideUtil.getPageCache(view, "conn_params_json_str"));
            GuideUtil.showSubPage(view, getMainPageName(), params);

            view.setVisible(false, getCacheHides());
            view.setVisible(true, getCacheVisible());
            List<String> guideTasks = GuideUtil.getCurrentGuideTasks(view);
            // This checks the task at the given index in the cached list, not this constant. For
            // the refresh step, the test button is shown only when is_refresh_same_login was false
            // in the saved snapshot.
            if (guideTasks.get(index).equals(GuideTaskEnum.is_create_refresh.name())){
                Map<String, Object> res = (Map<String, Object>)Json.toObject(GuideUtil.getPageCache(view, name()));
                view.setVisible(!D.x(res.get("is_refresh_same_login")), "test");
            }

            // current_index is set to the reopened step, so doAction and afterDoAction continue
            // from there.
            GuideUtil.putPageCache(view, "current_index", D.s(index));
        }
    }

    private static Map<String, String> initGuideTasks(){
        // A LinkedHashMap keeps the insertion order that is_select_task relies on, and the initial
        // capacity matches the eleven entries.
        Map<String, String> map = new LinkedHashMap<String, String>(11);
        map.put("is_select_task", ResManager.loadKDString("设置向导任务", "GuideTaskEnum_11", "isc-iscb-platform-formplugin"));
        map.put("is_create_login", ResManager.loadKDString("生成登录脚本", "GuideTaskEnum_12", "isc-iscb-platform-formplugin"));
        map.put("is_create_refresh", ResManager.loadKDString("生成刷新脚本", "GuideTaskEnum_13", "isc-iscb-platform-formplugin"));
        map.put("is_create_invoke", ResManager.loadKDString("生成调用脚本", "GuideTaskEnum_14", "isc-iscb-platform-formplugin"));
        map.put("is_create_test", ResManager.loadKDString("生成测试脚本", "GuideTaskEnum_15", "isc-iscb-platform-formplugin"));
        map.put("is_create_link", ResManager.loadKDString("创建连接配置", "GuideTaskEnum_16", "isc-iscb-platform-formplugin"));
        map.put("is_create_source", ResManager.loadKDString("创建数据源", "GuideTaskEnum_17", "isc-iscb-platform-formplugin"));
        map.put("is_create_webapi", ResManager.loadKDString("创建WebAPI", "GuideTaskEnum_18", "isc-iscb-platform-formplugin"));
        map.put("is_create_script", ResManager.loadKDString("创建自定义API", "GuideTaskEnum_19", "isc-iscb-platform-formplugin"));
        map.put("is_create_ext", ResManager.loadKDString("创建外部API", "GuideTaskEnum_20", "isc-iscb-platform-formplugin"));
        map.put("complete", ResManager.loadKDString("完成", "GuideTaskEnum_21", "isc-iscb-platform-formplugin"));
        return map;
    }

}
