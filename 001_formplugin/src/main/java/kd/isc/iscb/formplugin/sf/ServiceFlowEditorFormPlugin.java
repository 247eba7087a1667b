/*
 * Drives the service flow diagram form in one of two modes, chosen by whether the ENTITY custom
 * parameter is present: editing a flow definition record, or monitoring one process instance
 * identified by proc_inst_id. On bind, the diagram definition is loaded and stored in a per-page
 * cache. Canvas events from the editor control then change that cached map under a distributed
 * lock, sub-editor close callbacks merge node and link settings into it, and save or Ctrl+S writes
 * its string form back to the flow record with is_released cleared. Toolbar operations arrive in
 * afterDoOperation, which writes an operation log for the keys in OPERATE_KEYS and then dispatches
 * to a handler. Monitor handlers such as retry, terminate, jump, ignore and variable editing act
 * on the process instance, while enable, disable and release act on the flow definition, and
 * saving only writes while the flow is disabled.
 */
package kd.isc.iscb.formplugin.sf;

import java.awt.image.BufferedImage;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.formplugin.sf.image.ServiceFlowImage;
import kd.isc.iscb.formplugin.trace.TraceUtil;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.platform.core.connector.self.ProxyUserUtil;
import kd.isc.iscb.platform.core.permission.ResourceControl;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.sf.FlowStarter;
import kd.isc.iscb.platform.core.sf.ServiceFlowReleaser;
import kd.isc.iscb.platform.core.sf.runtime.ActivitySync;
import kd.isc.iscb.platform.core.sf.runtime.ProcessRuntime;
import kd.isc.iscb.platform.core.sf.runtime.ProcessState;
import kd.isc.iscb.platform.core.trace.TraceStack;
import kd.isc.iscb.platform.core.util.CommonUtil;
import kd.isc.iscb.platform.core.util.ExportAndImportFormUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.FlowRuntime;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 说明：服务流程设计插件类
 */
public class ServiceFlowEditorFormPlugin extends AbstractFormPlugin implements Const {
    /**
     * Used both as the flow record's enable field and as the operation key of the enable button;
     * D.x on this field decides whether a flow counts as enabled.
     */
    private static final String ENABLE = "enable";
    /**
     * Serves both as an operation key and as the key of the control that is shown only in monitor
     * mode.
     */
    private static final String FLOW_INST_DETAIL = "flow_inst_detail";
    /**
     * Field of the flow record that holds the diagram definition as a JSON string; loadDefine
     * reads it and both save paths write it.
     */
    private static final String DEFINE_JSON_TAG2 = "define_json_tag";
    private static final Log LOG = LogFactory.getLog(ServiceFlowEditorFormPlugin.class);
    /**
     * Operation keys that get an isc_operation_log entry in afterDoOperation; keys outside this
     * set, such as refresh or show_log, run without being logged.
     */
    private static final Set<String> OPERATE_KEYS;

    static {
        OPERATE_KEYS = new HashSet<>(Arrays.asList("save", "retry", "terminate", "enable", "disable", "release",
                "jump", "edit_var", "ignore", "creator_retry"));
    }

    /**
     * Loads the definition, adds the focus tag, hands it to the editor control and caches it, then
     * sets button visibility by mode: design buttons in edit mode, instance detail in monitor
     * mode.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Map define = loadDefine();
        setFocusNodeInfo(define);
        boolean editable = isEditable();
        Util.setEditorData(this, define, editable);
        // Later canvas events, saves and close callbacks all read the definition back from this
        // cache, so the form is closed with a message instead of opened when the cache write
        // fails.
        if(Util.saveDefineToCache(this, define)) {
            this.getView().setVisible(editable, "btn_save", "showhelptips", "set_flow", "disable", "enable", "release");
            this.getView().setVisible(!editable, FLOW_INST_DETAIL);
            if(CommonUtil.isEmpty(this.getProcInstId())){
                // Instance-only buttons are hidden when CommonUtil.isEmpty reports the instance id
                // as empty.
                this.getView().setVisible(Boolean.FALSE, "retry", "show_log", "terminate", "refresh", "show_var", "flow_inst_detail", "btn_view_trace", "view_flow_r");
            }else {
                // The released-flow button shows only for a positive released id, and the trace
                // button only when tracing is switched on.
                long released_id = this.getReleasedId();
                this.getView().setVisible(released_id > 0, "view_flow_r");
                this.getView().setVisible(TraceStack.isTraceEnabled(),  "btn_view_trace");
            }
        }else {
            this.getView().showMessage(ResManager.loadKDString("由于分布式缓存异常，流程图功能暂时不能使用，请稍后再试。", "ServiceFlowEditorFormPlugin_0", "isc-iscb-platform-formplugin", new Object[0]));
            this.getView().close();
        }
    }

    /**
     * Reads the released definition id passed by the opener; showReleasedFlow opens that version,
     * and beforeBindData uses its sign to decide the view_flow_r button.
     */
    public long getReleasedId(){
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        return D.l(params.get("released_id"));
    }

    /**
     * Copies the optional $tag custom parameter into the definition before it reaches the editor;
     * a missing parameter puts a null value under $tag.
     */
    private void setFocusNodeInfo(Map define) {
        String tag = (String) this.getView().getFormShowParameter().getCustomParam("$tag");
        define.put("$tag", tag);
    }

    /**
     * Drops this page's cached definition when the form closes, so unsaved canvas changes are
     * discarded with it.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e){
        super.beforeClosed(e);
        Util.removeDefineFromCache(this);
    }

    /**
     * 检查是否可以编辑
     */
    private boolean isEditable() {
        // Edit mode is decided only by the presence of the ENTITY key, whatever its value;
        // loadFlow uses the same value as the entity name.
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        return params.containsKey("ENTITY");
    }

    /**
     * 加载流程定义内容
     */
    private Map loadDefine() {
        // A diagram passed in the parameters wins, which is how monitor and sub-flow views supply
        // theirs; otherwise the JSON stored on the flow record is parsed.
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        Map diagram = (Map) params.get("diagram");
        if(diagram != null) {
            return diagram;
        }
        DynamicObject flow = this.loadFlow();
        String define = D.s(flow.getString(DEFINE_JSON_TAG2));
        // When D.s gives null for the stored JSON, the default diagram of the record's init_mode
        // type is used instead.
        if(define == null) {
            define = FlowStarter.Type.valueOf(flow.getString("init_mode")).defaultDiagram();
        }
        return (Map)Json.toObject(define);
    }

    /**
     * 加载流程
     */
    private DynamicObject loadFlow() {
        // Loads the flow record whose id is the flow parameter from the entity named by ENTITY;
        // save, Ctrl+S, release and edit-mode export all depend on it.
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        Object id = params.get("flow");
        String entity = (String)params.get("ENTITY");
        DynamicObject flow = BusinessDataServiceHelper.loadSingle(id, entity);
        return flow;
    }

    /**
     * Only the save operation is checked here; it is cancelled while the flow is enabled, and the
     * user is asked to disable it first.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
        super.beforeDoOperation(evt);
        AbstractOperate operate = (AbstractOperate)evt.getSource();
        String operationKey = operate.getOperateKey();
        if ("save".equals(operationKey)) {
            this.checkEnable(evt);
        }
    }

    /**
     * 检查流程禁用状态
     */
    private void checkEnable(BeforeDoOperationEventArgs evt) {
        // A disabled flow lets save go on untouched; for an enabled one the operation is cancelled
        // and a Yes/No confirm is raised whose callback id disable_proc is matched in
        // confirmCallBack.
        DynamicObject flow = this.loadFlow();
        if (!D.x(flow.get(ENABLE))) {
            return;
        }
        evt.setCancel(true);
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("disable_proc", this);
        this.getView().showConfirm(ResManager.loadKDString("服务流程禁用后才能保存，是否禁用？", "ServiceFlowEditorFormPlugin_1", "isc-iscb-platform-formplugin", new Object[0]), MessageBoxOptions.YesNo, confirmCallBacks);
    }

    /**
     * 确认框回调
     */
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        // On Yes to the disable_proc prompt, the flow is logged as disable and disabled, but the
        // cancelled save is not repeated and the user must trigger it again. Errors are shown in
        // the view instead of propagating.
        super.confirmCallBack(evt);
        try {
            if (MessageBoxResult.Yes == evt.getResult() && "disable_proc".equals(evt.getCallBackId())) {
                Object flowId = this.getView().getFormShowParameter().getCustomParam("flow");
                DynamicObject flow = BusinessDataServiceHelper.loadSingle(flowId, "isc_service_flow");
                recodingLogs("disable");
                disableFlow(flow);
                this.getView().showMessage(ResManager.loadKDString("服务流程已禁用，请再次尝试保存!", "ServiceFlowEditorFormPlugin_2", "isc-iscb-platform-formplugin", new Object[0]));
            }
        }catch (Exception e){
           FormOpener.showErrorMessage(this.getView(), e);
        }
    }

    /**
     * 启用流程
     */
    private void enableFlow(DynamicObject flow) {
        // Switches the definition on through ServiceFlowReleaser first, then stores enable as 1 on
        // the record and saves it.
        ServiceFlowReleaser.enableDefine(flow.getLong("id"));
        flow.set(ENABLE, "1");
        SaveServiceHelper.save(new DynamicObject[]{flow});
    }

    /**
     * 禁用流程
     */
    private void disableFlow(DynamicObject flow) {
        // Disables the runtime definition before marking the record with 0, in the same order
        // enableFlow uses.
        ServiceFlowReleaser.disableDefine(flow.getLong("id"));
        flow.set(ENABLE, "0");
        SaveServiceHelper.save(new DynamicObject[]{flow});
    }

    /**
     * Logs the operation when its key is in OPERATE_KEYS, then dispatches on the key to one
     * handler. The log is written before the handler runs, so it records the attempt whatever the
     * outcome. An exception from any handler is rethrown through D.e rather than shown, unlike the
     * handlers that catch and display their own errors.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        try {
            super.afterDoOperation(args);
            String operateKey = args.getOperateKey();
            if(OPERATE_KEYS.contains(operateKey)) {
                recodingLogs(operateKey);
            }
            // Only save is compared ignoring case; every other key must match exactly.
            if("save".equalsIgnoreCase(operateKey)) {
                this.saveFlow();
            } else if("set_flow".equals(operateKey)) {
                this.editFlow();
            } else if (FLOW_INST_DETAIL.equals(operateKey)) {
                this.showInstDetail();
            } else if ("show_log".equals(operateKey)) {
                this.showLog();
            } else if ("retry".equals(operateKey)) {
                this.retry(false);
            } else if ("terminate".equals(operateKey)) {
                this.terminate();
            } else if ("refresh".equals(operateKey)) {
                this.refreshImage();
            } else if (ENABLE.equals(operateKey)) {
                this.enable();
            } else if ("disable".equals(operateKey)) {
                this.disable();
            } else if ("showhelptips".equals(operateKey)) {
                this.showTips();
            } else if ("show_var".equals(operateKey)) {
                this.showVariables();
            } else if ("view_trace".equals(operateKey)) {
                this.showTrace();
            } else if("export_png".equals(operateKey)) {
                this.exportPng();
            } else if("export_fullpng".equals(operateKey)) {
                this.exportFullPng();
            } else if("release".equals(operateKey)) {
                this.releaseFlow();
            } else if("jump".equals(operateKey)){
                this.jump();
            } else if("edit_var".equals(operateKey)) {
                this.editVar();
            }else if("ignore".equals(operateKey)) {
                this.ignoreCurrentAct();
            }else if("creator_retry".equals(operateKey)) {
                this.retry(true);
            }else if("view_flow_r".equals(operateKey)) {
                this.showReleasedFlow();
            }
        }catch (Exception e){
            throw D.e(e);
        }
    }

    /**
     * Opens the diagram of the released definition id taken from the form parameters, with no
     * extra parameters.
     */
    private void showReleasedFlow() {
        long releasedId = this.getReleasedId();
        Util.openFlowDiagram(this, releasedId, null);
    }

    /**
     * 记录操作日志
     *
     */
    private void recodingLogs(String operateKey) {
        // Writes one isc_operation_log row per call: in edit mode against the flow record, in
        // monitor mode against the process instance, with the name taken from its linked flow. The
        // desc field receives the edit-mode flag, and creator is the current user id parsed as a
        // long. Any failure is only logged as a warning, so a logging problem does not stop the
        // operation that triggered it.
        try {
            if (this.isEditable()) {
                Object id = this.getView().getFormShowParameter().getCustomParam("flow");
                DynamicObject flow = BusinessDataServiceHelper.loadSingle(id, "isc_service_flow");
                DynamicObject opLog = BusinessDataServiceHelper.newDynamicObject("isc_operation_log");
                opLog.set("number", flow.get("number"));
                opLog.set("name", flow.get("name"));
                opLog.set("schemaid", flow.getPkValue());
                opLog.set("desc", this.isEditable());
                opLog.set("type", "isc_service_flow_editor");
                opLog.set("creator", Long.parseLong(RequestContext.get().getUserId()));
                opLog.set("created_time", new Timestamp(System.currentTimeMillis()));
                opLog.set("operation_code", operateKey);
                SaveServiceHelper.save(new DynamicObject[]{opLog});
            } else {
                long id = (Long) this.getView().getFormShowParameter().getCustomParam("proc_inst_id");
                DynamicObject proc_inst = BusinessDataServiceHelper.loadSingle(id, "isc_sf_proc_inst");
                DynamicObject opLog = BusinessDataServiceHelper.newDynamicObject("isc_operation_log");
                opLog.set("number", proc_inst.get("number"));
                opLog.set("name", proc_inst.getDynamicObject("flow").get("name"));
                opLog.set("schemaid", proc_inst.getPkValue());
                opLog.set("desc", this.isEditable());
                opLog.set("type", "isc_service_flow_editor");
                opLog.set("creator", Long.parseLong(RequestContext.get().getUserId()));
                opLog.set("created_time", new Timestamp(System.currentTimeMillis()));
                opLog.set("operation_code", operateKey);
                SaveServiceHelper.save(new DynamicObject[]{opLog});
            }
        } catch(Exception e) {
            LOG.warn("记录操作日志失败，操作：" + operateKey + "，实体：isc_service_flow_editor, 原因：" + StringUtil.getCascadeMessage(e), e);
        }
    }

    /**
     * 忽略失败节点
     */
    private void ignoreCurrentAct() {
        // Ignoring is refused for a closed runtime and when no failed activity exists; otherwise
        // the failed activities are passed to the isc_sf_ignore_list form. Errors are shown in the
        // view.
        try {
            long procInstId = D.l(this.getView().getFormShowParameter().getCustomParam("proc_inst_id"));
            FlowRuntime flowRuntime = ProcessRuntime.loadRuntime(procInstId);
            if (flowRuntime.isClosed()) {
                this.getView().showMessage(ResManager.loadKDString("已关闭的流程不支持忽略失败节点","ServiceFlowEditorFormPlugin_5","isc-iscb-platform-formplugin", new Object[0]));
                return;
            }
            List<Map<String, Object>> actList = this.getFailedActList(flowRuntime);
            if (actList.size() == 0) {
                this.getView().showMessage(ResManager.loadKDString("只有失败的节点才允许忽略","ServiceFlowEditorFormPlugin_6","isc-iscb-platform-formplugin", new Object[0]));
            } else {
                this.openIgnoreForm(procInstId, actList);
            }
        } catch (Exception ex) {
            FormOpener.showErrorMessage(this.getView(), ex);
        }
    }

    /**
     * 修改失败状态下流程变量
     */
    private void editVar(){
        // Variable editing is offered only for an instance whose stored state is Failed; an
        // instance id of 0 gets a tip instead.
        long procInstId = this.getProcInstId();
        if(procInstId != 0L) {
                FlowRuntime runtime = ProcessRuntime.loadRuntime(procInstId);
                DynamicObject flowInst = ProcessRuntime.getProcessObj(runtime);
                if("Failed".equals(flowInst.get("state"))) {
                    Map<String, Object> invokeParams = new HashMap<>();
                    invokeParams.put("proc_inst_id", procInstId);
                    FormOpener.showForm(this, "isc_sf_var_edit", ResManager.loadKDString("修改变量","ServiceFlowEditorFormPlugin_7","isc-iscb-platform-formplugin", new Object[0]) , invokeParams, null);
                }else {
                    this.getView().showTipNotification(ResManager.loadKDString("只有失败状态的流程才允许修改变量","ServiceFlowEditorFormPlugin_8","isc-iscb-platform-formplugin", new Object[0]));
                }
        }else {
            this.getView().showTipNotification(ResManager.loadKDString("流程实例ID为空","ServiceFlowEditorFormPlugin_9","isc-iscb-platform-formplugin", new Object[0]));
        }
    }

    /**
     * 跳转失败节点
     */
    private void jump() {
        // Applies the same checks as ignoring a failed node: closed runtimes and runtimes without
        // failed activities are rejected, and otherwise the failed list goes to the isc_sf_jump
        // form.
        try {
            long procInstId = D.l(this.getView().getFormShowParameter().getCustomParam("proc_inst_id"));
            FlowRuntime flowRuntime = ProcessRuntime.loadRuntime(procInstId);
            if(flowRuntime.isClosed()){
                this.getView().showMessage(ResManager.loadKDString("已关闭的流程不支持跳转","ServiceFlowEditorFormPlugin_10","isc-iscb-platform-formplugin", new Object[0]));
                return;
            }
            List<Map<String, Object>> actList = this.getFailedActList(flowRuntime);
            if (actList.size() == 0) {
                this.getView().showMessage(ResManager.loadKDString("只有失败的节点才支持进行跳转","ServiceFlowEditorFormPlugin_11","isc-iscb-platform-formplugin", new Object[0]));
            } else {
                this.openJumpForm(procInstId, actList);
            }
        } catch (Exception ex) {
            FormOpener.showErrorMessage(this.getView(), ex);
        }
    }

    /**
     * Opens the jump dialog with the instance id and the failed activities. This dialog and the
     * ignore dialog share the callback id get_jump_target, and in monitor mode closedCallBack
     * returns before reading either result.
     */
    private void openJumpForm(long procInstId, List<Map<String, Object>> actList) {
        Map<String, Object> params = new HashMap<>();
        params.put("proc_inst_id", procInstId);
        params.put("act_list", actList);
        FormOpener.showForm(this, "isc_sf_jump", ResManager.loadKDString("跳转","ServiceFlowEditorFormPlugin_12","isc-iscb-platform-formplugin", new Object[0]), params, "get_jump_target");
    }

    /**
     * Takes the same parameters and callback id as openJumpForm, but opens the ignore list form.
     */
    private void openIgnoreForm(long procInstId, List<Map<String, Object>> actList) {
        Map<String, Object> params = new HashMap<>();
        params.put("proc_inst_id", procInstId);
        params.put("act_list", actList);
        FormOpener.showForm(this, "isc_sf_ignore_list", ResManager.loadKDString("忽略失败节点","ServiceFlowEditorFormPlugin_13","isc-iscb-platform-formplugin", new Object[0]), params, "get_jump_target");
    }

    /**
     * 获取失败节点名称跟id
     */
    private List<Map<String, Object>> getFailedActList(FlowRuntime flowRuntime) {
        // Scans only the direct children of the root execution and keeps those that are started,
        // have no child executions and whose synced state is the lowercase string failed. For
        // example, children A (started, failed), B (started, running) and C (failed but holding a
        // nested child) give a list with only A, as an id and title map. An empty result is turned
        // into a message by the callers.
        List<? extends Execution> executions = flowRuntime.getRootExecution().getChildren();
        List<Map<String, Object>> actList = new ArrayList<>(executions.size());
        for (Execution execution : executions) {
            if (execution.isStarted() && execution.getChildren().isEmpty() && "failed".equals(ActivitySync.getState(execution, "state"))) {
                Map<String, Object> item = new HashMap<>();
                item.put("id", execution.getId());
                item.put("title", execution.getDefine().getTitle());
                actList.add(item);
            }
        }
        return actList;
    }

    /**
     * 发布流程
     */
    private void releaseFlow() {
        // Releases the definition of the record loaded from ENTITY; failures are shown in the view
        // rather than rethrown.
        try {
            ServiceFlowReleaser.releaseDefine(D.l(this.loadFlow().getPkValue()));
            this.getView().showSuccessNotification(ResManager.loadKDString("发布成功","ServiceFlowEditorFormPlugin_14","isc-iscb-platform-formplugin", new Object[0]));
        } catch(Exception e) {
            FormOpener.showErrorMessage(this.getView(), e);
        }
    }

    /**
     * 导出流程图图片
     */
    public void exportPng() {
        // In edit mode the image is drawn from the stored flow record with no runtime parameters;
        // in monitor mode it is drawn from the form parameters, which carry the diagram. The
        // pair's image B and string A are handed to ExportAndImportFormUtil.exportPng.
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        Pair<String, BufferedImage> pair;
        if(this.isEditable()){
            pair = new ServiceFlowImage().getImage(Collections.emptyMap(), this.loadFlow());
        }else {
            pair = new ServiceFlowImage().getImage(params, null);
        }
        ExportAndImportFormUtil.exportPng(pair.getB(), this.getView(), pair.getA());
    }

    private void exportFullPng(){
        // Uses the same mode split as exportPng, but goes through getFullImage.
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        Pair<String, BufferedImage> pair;
        if(this.isEditable()) {
            pair = new ServiceFlowImage().getFullImage(Collections.emptyMap(), this.loadFlow());
        }else {
            pair = new ServiceFlowImage().getFullImage(params, null);
        }
        ExportAndImportFormUtil.exportPng(pair.getB(), this.getView(), pair.getA());
    }


    private void saveFlow() {
        // Writes the cached definition string, not the one stored on the record, into the define
        // field and marks the record not released; the enable check in save still decides whether
        // anything is written.
        DynamicObject flow = this.loadFlow();
        String define = Util.getDefineStringFromCache(this);
        flow.set(D.s(DEFINE_JSON_TAG2), define);
        flow.set("is_released", Boolean.FALSE);
        this.save(flow);
    }

    private void editFlow() {
        // Opens the flow record itself for editing in a tab, by the flow id parameter.
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        Object id = params.get("flow");
        FormOpener.showTabEdit(this, "isc_service_flow", id);
    }

    private void showInstDetail() {
        long id = this.getProcInstId();
        FormOpener.showView(this, "isc_sf_proc_inst", id);
    }

    private void showLog() {
        long id = this.getProcInstId();
        FormOpener.showList(this, "isc_sf_proc_log", "proc_inst", id);
    }

    private void showTrace() {
        long id = this.getProcInstId();
        TraceUtil.showTrace(this, id);
    }


    /**
     * Only instances whose state is Ignored or Failed are resumed; any other state shows a tip for
     * 2500 ms. With useCreatorCtx, which creator_retry sets, the resume runs as the instance
     * creator instead of the current user.
     */
    private void retry(boolean useCreatorCtx) {
        long id = this.getProcInstId();
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(id, "isc_sf_proc_inst", "number,state,creator");
        String state = obj.getString("state");
        if (!ProcessState.Ignored.name().equals(state) && !ProcessState.Failed.name().equals(state)) {
            this.getView().showTipNotification(ResManager.loadKDString("只能重新执行失败或忽略的流程！","ServiceFlowEditorFormPlugin_16","isc-iscb-platform-formplugin", new Object[0]), 2500);
        } else {
            if(useCreatorCtx){
                resumeByCreator(id, obj);
            }else {
                ProcessTraceUtil.resume(id);
            }
            this.getView().showSuccessNotification(ResManager.loadKDString("流程已经提交任务队列，请稍候刷新查看执行结果。","ServiceFlowEditorFormPlugin_15","isc-iscb-platform-formplugin", new Object[0]), 2500);
        }
    }

    /**
     * Swaps the thread's request context for a proxy context of the instance creator, resumes, and
     * restores the saved context in finally, so a failing resume does not leave the creator's
     * identity on the thread.
     */
    private void resumeByCreator(long id, DynamicObject obj) {
        RequestContext currentContext = RequestContext.get();
        try {
            RequestContextCreator.restoreForMQ(ProxyUserUtil.createRequestContext(currentContext, obj.getDynamicObject("creator").getPkValue().toString()));
            ProcessTraceUtil.resume(id);
        } finally {
            RequestContextCreator.restoreForMQ(currentContext);
        }
    }

    /**
     * Reads proc_inst_id through D.l; editVar treats 0 as no instance.
     */
    private long getProcInstId() {
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        return D.l(params.get("proc_inst_id"));
    }

    /**
     * Terminating is refused only for instances already Terminated or Complete; every other state,
     * including Failed, gets a terminate request.
     */
    private void terminate() throws SQLException {
        long id = this.getProcInstId();
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(id, "isc_sf_proc_inst", "number,state");
        String state = obj.getString("state");
        if (!ProcessState.Terminated.name().equals(state) && !ProcessState.Complete.name().equals(state)) {
            ProcessTraceUtil.terminate(D.l(id));
            this.getView().showSuccessNotification(ResManager.loadKDString("撤销任务已提交，请稍后刷新查看流程状态。","ServiceFlowEditorFormPlugin_17","isc-iscb-platform-formplugin", new Object[0]), 2500);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("不允许撤销已结束和已撤销的流程。","ServiceFlowEditorFormPlugin_18","isc-iscb-platform-formplugin", new Object[0]), 2500);
        }
    }

    /**
     * Reloads the flow from isc_service_flow by the flow parameter and enables it only when D.x
     * reports it disabled; disable below is the mirror case.
     */
    private void enable() {
        Object id = this.getView().getFormShowParameter().getCustomParam("flow");
        DynamicObject flow = BusinessDataServiceHelper.loadSingle(id, "isc_service_flow");
        if(D.x(flow.get(ENABLE))) {
            this.getView().showTipNotification(ResManager.loadKDString("服务流程已为启用状态","ServiceFlowEditorFormPlugin_19","isc-iscb-platform-formplugin", new Object[0]), 1500);
        } else {
            enableFlow(flow);
            this.getView().showSuccessNotification(ResManager.loadKDString("启用成功","ServiceFlowEditorFormPlugin_20","isc-iscb-platform-formplugin", new Object[0]), 1000);
        }

    }

    private void disable() {
        Object id = this.getView().getFormShowParameter().getCustomParam("flow");
        DynamicObject flow = BusinessDataServiceHelper.loadSingle(id, "isc_service_flow");
        if(!D.x(flow.get(ENABLE))) {
            this.getView().showTipNotification(ResManager.loadKDString("服务流程已为禁用状态","ServiceFlowEditorFormPlugin_21","isc-iscb-platform-formplugin", new Object[0]), 1500);
       } else {
            disableFlow(flow);
            this.getView().showSuccessNotification(ResManager.loadKDString("禁用成功","ServiceFlowEditorFormPlugin_22","isc-iscb-platform-formplugin", new Object[0]), 1000);
        }

    }

    /**
     * Joins five localized hint lines, each followed by a newline, and shows them in the text
     * content dialog.
     */
    private void showTips() {
        Map<String, Object> tips = new HashMap<>();
        tips.put("content", ResManager.loadKDString("1.点击左侧节点图标放置在右侧画板；","ServiceFlowEditorFormPlugin_45","isc-iscb-platform-formplugin", new Object[0]) + "\n" +
                ResManager.loadKDString("2.点击左侧连线放置在出发节点后拖动线至目的节点；","ServiceFlowEditorFormPlugin_46","isc-iscb-platform-formplugin", new Object[0]) + "\n" +
                ResManager.loadKDString("3.通过键盘方向键可拖动画板；","ServiceFlowEditorFormPlugin_47","isc-iscb-platform-formplugin", new Object[0]) + "\n" +
                ResManager.loadKDString("4.通过ctrl+s可快速保存流程图；","ServiceFlowEditorFormPlugin_48","isc-iscb-platform-formplugin", new Object[0]) + "\n" +
                ResManager.loadKDString("5.通过键盘上的'delete'键删除节点或者连接线。","ServiceFlowEditorFormPlugin_49","isc-iscb-platform-formplugin", new Object[0]) + "\n");

        FormOpener.showForm(this, "isc_text_content_dialog", ResManager.loadKDString("操作提示","ServiceFlowEditorFormPlugin_28","isc-iscb-platform-formplugin", new Object[0]), tips ,null);
    }

    /**
     * Passes all of this form's parameters on to the variable list form, so it sees the same
     * instance id.
     */
    private void showVariables() {
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        FormOpener.showForm(this, "isc_sf_var_list", ResManager.loadKDString("变量列表","ServiceFlowEditorFormPlugin_29","isc-iscb-platform-formplugin", new Object[0]), params, null);
    }

    /**
     * Last guard for both save paths: an enabled flow gets a tip and nothing is written, while a
     * disabled one is saved through ConnectorUtil.
     */
    private void save(DynamicObject flow) {
        if(D.x(flow.get(ENABLE))) {
            this.getView().showTipNotification(ResManager.loadKDString("请先禁用服务流程!","ServiceFlowEditorFormPlugin_30","isc-iscb-platform-formplugin", new Object[0]), 1200);
        } else {
            ConnectorUtil.save(flow);
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功","ServiceFlowEditorFormPlugin_31","isc-iscb-platform-formplugin", new Object[0]), 1200);
        }
    }

    /**
     * Rebuilds monitor parameters from the stored instance: the diagram for its flow_id goes into
     * diagram, and Util.setStates adds the run states. This view is then closed and a new
     * isc_service_flow_editor tab is opened with the updated parameters, so beforeBindData runs
     * again on current data.
     */
    private void refreshImage() {
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        Object id = params.get("proc_inst_id");
        DynamicObject proc =  BusinessDataServiceHelper.loadSingle(id, "isc_sf_proc_inst", "flow,context_tag");
        Map<String, Object> diagram = ServiceFlowReleaser.getDiagramJson(D.l(proc.get("flow_id")));
        params.put("diagram", diagram);
        Util.setStates(proc, params);
        FormShowParameter p = new FormShowParameter();
        p.setFormId("isc_service_flow_editor");
        p.setCustomParams(params);
        p.setCaption(ResManager.loadKDString("服务流程监控","ServiceFlowEditorFormPlugin_32","isc-iscb-platform-formplugin", new Object[0]));
        p.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().close();
        this.getView().showForm(p);
    }

    /**
     * Handles events from the diagram control: open_editor opens a node editor, Ctrl+S saves and
     * viewBlock opens a block. Every other name is treated as a canvas change for updateDiagram,
     * which throws on names it does not know.
     */
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        String event = e.getEventName();
        if ("open_editor".equals(event)) {
            this.openEditor(e, event);
        } else if("Ctrl+S".equals(event)) {
            // Ctrl+S saves without the beforeDoOperation confirm and without an operation log,
            // after checking modify permission; a non-null result from checkOpPermission is the
            // message shown, and it blocks the save.
            DynamicObject flow = this.loadFlow();
            String checkOpPermission = ResourceControl.checkOpPermission("modify", flow);
            if(checkOpPermission != null) {
                this.getView().showTipNotification(checkOpPermission, 1500);
            }else {
                String define = Util.getDefineStringFromCache(this);
                flow.set(DEFINE_JSON_TAG2, define);
                flow.set("is_released", Boolean.FALSE);
                this.save(flow);
            }
        } else if("viewBlock".equals(event)) {
            // The viewBlock arguments are JSON, parsed into a map and opened with the current edit
            // flag.
            Util.openBlock(this, (Map<String, Object>)Json.toObject(e.getEventArgs()), event, this.isEditable());
        } else {
            this.updateDiagram(event, e.getEventArgs());
        }
    }

    /**
     * In monitor mode, sub-flow nodes open their child instance and RPA nodes open the RPA task
     * log; every other case, and any node in edit mode, goes to Util.openEditor.
     */
    private void openEditor(CustomEventArgs e, String event) {
        Map<String, Object> map = (Map<String, Object>)Json.toObject(e.getEventArgs());
        String type = D.s(map.get("type"));
        if(!this.isEditable()) {
            if("SubFlow".equals(type)) {
                this.openSubProcessDiagram(map);
            }else if("RPA".equals(type)){
                this.openRPAProcessDiagram(map);
            }else {
                Util.openEditor(this, event, map, this.isEditable());
            }
        }else {
            Util.openEditor(this, event, map, this.isEditable());
        }

    }

    /**
     * The acts parameter maps node ids to runtime data, and a node without an entry has not run
     * yet. Its rpa_task_id is sent to the rpac RpaService, and the log URL is fetched and opened
     * only when the task status is success or failed. Each service failure is logged and turned
     * into a tip; the inner call is caught separately so its message names the URL step.
     */
    private void openRPAProcessDiagram(Map<String, Object> map) {
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        Map<String, Object> acts = (Map<String, Object>) params.get("acts");
        Map<String, Object> node = acts == null ? null : (Map<String, Object>) acts.get(map.get("id"));
        if(node == null){
            this.getView().showTipNotification(ResManager.loadKDString("任务尚未执行完成无法查看，请等待。", "ServiceFlowEditorFormPlugin_35", "isc-iscb-platform-formplugin", new Object[0]));
            return;
        }
        String taskId = D.s(node.get("rpa_task_id"));
        try {
            Map<String, Object> task = (Map<String, Object>) DispatchServiceHelper.invokeBizService("rpac", "rpacp", "RpaService", "getTaskInfo", new Object[]{taskId});
            String status = D.s(task.get("status"));
            if("success".equals(status) || "failed".equals(status)){
                try {
                    String url = (String) DispatchServiceHelper.invokeBizService("rpac", "rpacp", "RpaService", "getTaskLogUrl", new Object[]{taskId});
                    this.getView().openUrl(url);
                }catch (Exception e){
                    LOG.warn("调用RPA微服务失败, 原因：" + StringUtil.getCascadeMessage(e), e);
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("调用RPA微服务获取结果url失败，原因是：%s", "ServiceFlowEditorFormPlugin_50", "isc-iscb-platform-formplugin", new Object[0]), StringUtil.getCascadeMessage(e)));
                }
            }else {
                this.getView().showTipNotification(ResManager.loadKDString("任务尚未执行完成无法查看，请等待。", "ServiceFlowEditorFormPlugin_35", "isc-iscb-platform-formplugin", new Object[0]));
            }
        }catch (Exception e){
            LOG.warn("调用RPA微服务失败, 原因：" + StringUtil.getCascadeMessage(e), e);
            this.getView().showTipNotification(String.format(ResManager.loadKDString("调用RPA微服务获取任务失败，原因是：%s", "ServiceFlowEditorFormPlugin_51", "isc-iscb-platform-formplugin", new Object[0]), StringUtil.getCascadeMessage(e)));
        }

    }

    /**
     * 打开子流监控
     *
     */
    private void openSubProcessDiagram(Map<String, Object> map){
        // With no runtime data the node editor opens, and a node without an entry has not run yet.
        // A recorded subProcInstId opens that child instance. Otherwise the released sub-flow id
        // is looked up under subflows, or under subflows.<parent_id> when nested, and the
        // parameters are rewritten for a new monitor tab.
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        Map<String, Object> acts = (Map<String, Object>) params.get("acts");
        if(acts == null) {
            Util.openEditor(this, "", map, this.isEditable());
            return;
        }
        Object node_id = map.get("id");
        Map<String, Object> node = (Map<String, Object>) acts.get(node_id);
        if(node == null){
            this.getView().showTipNotification(ResManager.loadKDString("子流程尚未执行，请稍等。", "ServiceFlowEditorFormPlugin_37", "isc-iscb-platform-formplugin", new Object[0]));
            return;
        }
        long subProcInstId = D.l(node.get("subProcInstId"));
        if(subProcInstId != 0L){
            Util.openProcessDiagram(this, subProcInstId, null);
        }else {
            String parent_id = D.s(params.get("parent_id"));
            String full_key;
            if(parent_id != null) {
                full_key = "subflows." + parent_id;
            }else {
                full_key = "subflows";
            }
            Map<String, Object> value = (Map<String, Object>) params.get(full_key);
            if(value != null && D.l(value.get(node_id)) != 0L){
                // The parent key chains node ids innermost first: top-level node n3 gives n3, with
                // its acts.n3 and trans.n3 entries; opening node n7 inside that view gives n7.n3,
                // looked up under subflows.n3.
                Object parent = (parent_id == null) ? node_id : (node_id + "." + parent_id);
                params.put("parent_id", parent);
                long released_id = D.l(value.get(node_id));
                Map<String, Object> diagram = ServiceFlowReleaser.getDiagramJson(released_id);
                params.put("diagram", diagram);
                params.put("released_id", released_id);
                // Runtime states for the nested diagram come from keys already in the parameters
                // under the chained key; when they are absent, acts becomes null and sub-flow
                // nodes in that view fall back to the editor.
                params.put("acts", params.get("acts." + parent));
                params.put("trans", params.get("trans." + parent));
                FormOpener.showTabForm(this, "isc_service_flow_editor", ResManager.loadKDString("服务流程监控","Util_21","isc-iscb-platform-formplugin", new Object[0]) , params, null);
            }else {
                this.getView().showTipNotification(ResManager.loadKDString("子流程尚未开始执行就已经失败，请查看流程日志。", "ServiceFlowEditorFormPlugin_38", "isc-iscb-platform-formplugin", new Object[0]));
            }
        }
    }

    /**
     * 编辑器关闭时获取流程图配置信息
     *
     */
    @SuppressWarnings("unchecked")
    public void closedCallBack(ClosedCallBackEvent e) {
        // Only edit mode merges returned data; monitor-mode dialogs are ignored. The keys flow,
        // editable, released_id and id are stripped so only element settings are merged, the
        // removed id picks the node or link to update, and the cache is rewritten before the
        // client title is refreshed.
        super.closedCallBack(e);
        if(!this.isEditable()){
            return;
        }
        Map<String, Object> data = (Map<String, Object>)e.getReturnData();
        if(data != null) {
            data.remove("flow");
            data.remove("editable");
            data.remove("released_id");
            Object id = data.remove("id");
            Map<String, Object> define = Util.getDefineFromCache(this);
            updateFlowDefine(define, data, id);
            Util.saveDefineToCache(this, define);
            updateClientView(data, id);
        }
    }

    private void updateDiagram(String event, String args) {
        // Serialises the read-modify-write of the cached definition per page with a distributed
        // lock on /isc/sf/ plus the page id. The wait is 5 * 60 * 1000 = 300000 ms, five minutes,
        // and try-with-resources releases the lock even when the update throws.
        try (DLock lock = DLock.create("/isc/sf/" + this.getView().getPageId()).fastMode()) {
            lock.tryLock(5 * 60 * 1000);
            Map<String, Object> define = Util.getDefineFromCache(this);
            this.updateDefine(define, event, args);
            Util.saveDefineToCache(this, define);
        }

    }

    /**
     * Maps canvas event names to edits: move and resize patch a node, path and link changes patch
     * a link, and add or drop create or remove an entry. An unknown event throws
     * IllegalArgumentException before anything is changed, so the cache is not rewritten.
     */
    @SuppressWarnings("unchecked")
    private void updateDefine(Map<String, Object> define, String event, String args) {
        if("move_node".equals(event) || "node_resize".equals(event)) {
            this.updateNode(define, args);
        } else if("path_change".equals(event) || "link_change".equals(event)) {
            this.updateLink(args, define);
        } else if("add_node".equals(event)) {
            this.addNode(args, define);
        } else if("drop_node".equals(event)) {
            this.dropNode(args, define);
        } else if("add_link".equals(event)){
            this.addLink(args, define);
        } else if("drop_link".equals(event)){
            this.dropLink(args, define);
        } else {
            throw new IllegalArgumentException("TODO - " + event);
        }

    }

    /**
     * The raw event argument is the link id itself, not JSON; removing an absent id changes
     * nothing.
     */
    private void dropLink(String args, Map<String, Object> define) {
        Map<String, Object> links = (Map<String, Object>) define.get("links");
        links.remove(args);
    }

    /**
     * putIfAbsent keeps an existing link, so only a new id is stored and recorded as count; adding
     * link 17 sets count to 17, while a duplicate id throws and leaves the definition as it was.
     */
    private void addLink(String args, Map<String, Object> define) {
        Map<String, Object> links = (Map<String, Object>) define.get("links");
        Map<String, Object> data = (Map<String, Object>) Json.toObject(args);
        String id = (String) data.get("id");
        if(links.putIfAbsent(id, data) == null) {
            define.put("count", id);
        } else {
            throw new IllegalArgumentException(String.format(ResManager.loadKDString("连接（%s）已存在！","ServiceFlowEditorFormPlugin_52","isc-iscb-platform-formplugin", new Object[0]), id));
        }
    }

    /**
     * The argument is the node id, and only the nodes entry with that id is removed.
     */
    private void dropNode(String args, Map<String, Object> define) {
        Map<String, Object> nodes = (Map<String, Object>) define.get("nodes");
        nodes.remove(args);
    }

    /**
     * Follows the same rule as addLink, for nodes: a new id is stored and written to count, and an
     * existing id throws.
     */
    private void addNode(String args, Map<String, Object> define) {
        Map<String, Object> nodes = (Map<String, Object>) define.get("nodes");
        Map<String, Object> data = (Map<String, Object>) Json.toObject(args);
        String id = (String) data.get("id");
        if(nodes.putIfAbsent(id, data) == null) {
            define.put("count", id);
        } else {
            throw new IllegalArgumentException(String.format(ResManager.loadKDString("节点（%s）已存在！","ServiceFlowEditorFormPlugin_53","isc-iscb-platform-formplugin", new Object[0]), id));
        }
    }

    /**
     * The id is removed from the parsed data before merging, so it is used only for the lookup and
     * never rewritten onto the link.
     */
    @SuppressWarnings("unchecked")
    private void updateLink(String args, Map<String, Object> define) {
        Map<String, Object> data = (Map<String, Object>) Json.toObject(args);
        Object id = data.remove("id");
        Map<String, Object> link = Util.findLink(define, id);
        this.mergeElementDefine(link, data);
    }

    /**
     * Move and resize data are parsed the same way as for links; Util.findNode locates the node,
     * and the remaining keys overwrite its top-level entries.
     */
    @SuppressWarnings("unchecked")
    private void updateNode(Map<String, Object> define, String args) {
        Map<String, Object> data = (Map<String, Object>) Json.toObject(args);
        Object id = data.remove("id");
        Map<String, Object> node = Util.findNode(define, id);
        this.mergeElementDefine(node, data);
    }

    /**
     * 更新流程图配置对象
     *
     */
    @SuppressWarnings("unchecked")
    private void updateFlowDefine(Map<String, Object> define, Map<String, Object> data, Object id) {
        // Nodes are searched before links, so an id present in both resolves to the node; an id
        // found in neither throws.
        Map<String, Object> node = Util.findNode(define, id);
        if(node != null) {
            this.mergeElementDefine(node, data);
        } else {
            Map<String, Object> link = Util.findLink(define, id);
            if(link == null) {
                throw new IllegalArgumentException(String.format(ResManager.loadKDString("流程元素(%s)不存在！","ServiceFlowEditorFormPlugin_54","isc-iscb-platform-formplugin", new Object[0]), id));
            } else {
                this.mergeElementDefine(link, data);
            }
        }

    }

    /**
     * Shallow merge: each top-level key in data replaces the element's value, keys absent from
     * data are kept, and nested maps are replaced whole rather than merged.
     */
    private void mergeElementDefine(Map<String, Object> element, Map<String, Object> data) {
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            element.put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Sends only the element id and its new title to the editor control, so the canvas label is
     * updated without reloading the diagram.
     */
    private void updateClientView(Map<String, Object> params, Object id) {
        Map<String, Object> cmd = new HashMap<>();
        cmd.put("id", id);
        cmd.put("title", params.get("title"));
        ((CustomControl)this.getControl("editor")).setData(cmd);
    }
}
