/*
 * Lists service flow definitions and runs the actions chosen from the list. beforeDoOperation
 * screens operations first: it caps exports, sets the release batch size, carries out enable and
 * disable itself and opens the guide wizard. afterDoOperation then sends each operation that
 * succeeded to a handler by its key. Starting a flow looks up the released version and either
 * opens an event-parameter form, opens a manual-parameter form or starts the engine directly.
 * Results from forms come back through closedCallBack, keyed by the action id given when each form
 * was opened. Debug runs pass their mode in the #DEBUG option variable, through start_flow, down
 * to the engine's operation environment.
 */
package kd.isc.iscb.formplugin.sf;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.OperateOptionPrivate;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.formplugin.common.topology.TopologyFormUtil;
import kd.isc.iscb.formplugin.tools.ScriptDebuggerFormPlugin;
import kd.isc.iscb.formplugin.util.EventLogUtil;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.formplugin.util.MetaTypeChecker;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.sf.FlowStarter;
import kd.isc.iscb.platform.core.sf.ServiceFlowEngine;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.ServiceFlowReleaser;
import kd.isc.iscb.platform.core.sf.parser.n.EventStarterParser;
import kd.isc.iscb.platform.core.trace.Caller;
import kd.isc.iscb.platform.core.trace.TraceStack;
import kd.isc.iscb.platform.core.util.ExportAndImportFormUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.Flow;
import kd.isc.iscb.util.flow.core.Variable;
import kd.isc.iscb.util.flow.trace.LineCollector;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.trace.TraceTask;

/**
 * Keeps no instance state of its own; everything passed between steps travels in the view, the
 * selected rows, show parameters or operation options.
 */
public class ServiceFlowListPlugin extends AbstractListPlugin implements Const {

    /**
     * Operation key invoked to reload the grid after a batch import and after a category change.
     */
    private static final String REFRESH = "refresh";
    /**
     * Entity number of the flow definition, used for loads, queries, export, import and topology
     * keys.
     */
    private static final String ISC_SERVICE_FLOW2 = "isc_service_flow";
    /**
     * Serves as both the operation key and the callback action id, so the category picked in the
     * opened list comes back to closedCallBack under the same name.
     */
    private static final String MODIFY_FLOW_CATEGORY = "modify_flow_category";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // When the autoOpenWizard show parameter passes the D.x check, guide_for_dc is invoked at
        // once; that operation's form is opened in beforeDoOperation, not here.
        if (D.x(customParams.get("autoOpenWizard"))) {
            getView().invokeOperation("guide_for_dc");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // Operations that failed or returned no result stop here, so no follow-up form opens after
        // an error.
        if (e.getOperationResult() == null || !e.getOperationResult().isSuccess()) {
            return;
        }
        // Any exception thrown by a handler, such as the unreleased-flow error from startFlow, is
        // reported as an error message instead of propagating to the platform.
        try {
            String key = e.getOperateKey();
            if ("service_flow_editor".equals(key)) {
                openFlowEditor(e);
            } else if ("start_flow".equals(key)) {
                startFlow(e);
            } else if ("export_flow".equals(key)) {
                exportFlow(e);
            } else if ("import_flow".equals(key)) {
                importFlow();
            } else if ("export_batch".equals(key)) {
                exportBatch(e);
            } else if ("view_flow_inst".equals(key)) {
                openFlowInstList(e);
            } else if ("diff_comp".equals(key)) {
                openDiffComp(e);
            } else if ("view_flow_history".equals(key)) {
                openRelesedFlowList(e);
            } else if (MODIFY_FLOW_CATEGORY.equals(key)) {
                // Only opens the category list; the chosen category is applied later in
                // classifyFlows when the list closes with this action id.
                FormOpener.showListForSelected(this,
                        "isc_schema_category",
                        ResManager.loadKDString("批量分类", "ServiceFlowListPlugin_0", "isc-iscb-platform-formplugin"),
                        new Object[0],
                        Collections.emptyMap(), MODIFY_FLOW_CATEGORY);
            } else if ("new".equals(key)) {
                openAddNew();
            } else if ("view_evt_que".equals(key)) {
                // Opens the event log list for the selected flow, passing the type code "S"
                // unchanged.
                EventLogUtil.showEventLogList(this, "S", FormOpener.getSelectedId(this, e));
            } else if ("show_notice".equals(key)) {
                Object schemaId = FormOpener.getSelectedId(this, e);
                // Nothing opens when no row is selected.
                if (schemaId != null) {
                    FormOpener.showList(this, "isc_flow_notification", new QFilter("flow", "=", schemaId));
                }
            } else if ("topology".equals(key)) {
                showTopologyView(e);
            } else if ("view_flow_imp".equals(key)) {
                // Matches import records whose res_type ends with "(isc_service_flow)", so only
                // imports of this entity are listed.
                QFilter filter = new QFilter("res_type", "like", "%(isc_service_flow)");
                FormOpener.openBillList(this, "isc_dts_imp", Collections.singletonList(filter),
                        ResManager.loadKDString("资源导入记录", "DataCopyListPlugin_11", "isc-iscb-platform-formplugin"));
            }
        } catch (Exception ex) {
            FormOpener.showErrorMessage(getView(), ex);
        }
    }

    private void showTopologyView(AfterDoOperationEventArgs e) {
        long flowId = D.l(FormOpener.getSelectedId(this, e));
        // The tab opens only for a positive id; its title is derived from the key "entity,id", for
        // example isc_service_flow,42.
        if (flowId > 0) {
            Map<String, Object> p = new HashMap<>(2);
            p.put("type", ISC_SERVICE_FLOW2);
            p.put("id", flowId);
            FormOpener.showTabForm(this, "isc_topology_view", TopologyFormUtil.getName(ISC_SERVICE_FLOW2 + "," + flowId), p, "");
        }
    }

    private void openAddNew() {
        Map<String, Object> p = getCategory();
        FormOpener.showTabBill(this, ISC_SERVICE_FLOW2, ResManager.loadKDString("服务流程", "ServiceFlowListPlugin_1", "isc-iscb-platform-formplugin"), p, null);
    }

    //新增流程时，获取分类ID
    private Map<String, Object> getCategory() {
        TreeView tv = getView().getControl("treeviewap");
        Map<String, Object> p = new HashMap<>(1);
        if (tv == null) {
            p.put("classification_id", 0);
        } else {
            Map<String, Object> focusNode = tv.getTreeState().getFocusNode();
            Object categoryId = focusNode == null ? "root" : focusNode.get("id");
            long id = categoryId.equals("root") ? 0 : D.l(categoryId);
            p.put("classification_id", id);
        }
        return p;
    }


    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        if ("number".equalsIgnoreCase(args.getHyperLinkClickEvent().getFieldName())) {

            // Cancelling the default hyperlink action on the number column opens the graphical
            // editor instead of the bill form; clicks on other columns keep the default behaviour.
            args.setCancel(true);

            BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
            Object pkValue = billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();

            innerOpenFlowEditor(pkValue);
        }
    }

    private void openRelesedFlowList(AfterDoOperationEventArgs e) {
        Object id = FormOpener.getSelectedId(this, e);
        if (id != null) {
            // Released versions are linked to their definition through the flow field.
            QFilter filter = new QFilter("flow", "=", id);
            FormOpener.showList(this, "isc_service_flow_r", filter);
        }
    }

    private void openFlowInstList(AfterDoOperationEventArgs e) {
        Object id = FormOpener.getSelectedId(this, e);
        if (id != null) {
            //判断当前流程是否是子流程
            DynamicObject obj = QueryServiceHelper.queryOne(ISC_SERVICE_FLOW2, "init_mode", new QFilter[]{new QFilter("id", "=", id)});
            // A flow with init_mode SUB_FLOW only gets a tip and no list, because such flows are
            // not started on their own.
            if (obj != null && "SUB_FLOW".equals(obj.getString("init_mode"))) {
                getView().showTipNotification(ResManager.loadKDString("子流程不能单独启动，无法查看流程实例。", "ServiceFlowListPlugin_2", "isc-iscb-platform-formplugin"));
                return;
            }
            // Instances are matched through the two-level reference flow.flow against the selected
            // definition id.
            QFilter filter = new QFilter("flow.flow", "=", id);
            FormOpener.showList(this, "isc_sf_proc_inst", filter);
        }
    }

    private void openDiffComp(AfterDoOperationEventArgs e) {
        long id = D.l(FormOpener.getSelectedId(this, e));
        if (id != 0) {
            // A result of 0 means no released version exists, so there is nothing to compare
            // against.
            long rid = ServiceFlowParser.findReleasedFlowId(id);
            if (rid == 0) {
                getView().showMessage(ResManager.loadKDString("服务流程未发布，不能查看与已发布流程的差异。", "ServiceFlowListPlugin_3", "isc-iscb-platform-formplugin"));
                return;
            }
            // Builds an in-memory release record from the current definition so it can be compared
            // with the stored release r2; nothing in this method saves it.
            DynamicObject def = BusinessDataServiceHelper.loadSingle(id, ISC_SERVICE_FLOW2);
            Map<String, Object> define = ServiceFlowReleaser.generateFlowDefine(def);
            DynamicObject r1 = ServiceFlowReleaser.createReleaseFlow(def, define);
            // Version "-1" and the cleared id and createtime mark r1 as the unsaved working copy
            // in the diff, while author and modify time are copied from the definition.
            r1.set("version", "-1");
            r1.set("creator", def.get("creator"));
            r1.set("modifier", def.get("modifier"));
            r1.set("createtime", null);
            r1.set("id", null);
            r1.set("modifytime", def.get("modifytime"));
            DynamicObject r2 = BusinessDataServiceHelper.loadSingle(rid, "isc_service_flow_r");
            ServiceFlowReleasedListPlugin.showDiff(this, r2, r1);
        }
    }

    private void startFlow(AfterDoOperationEventArgs e) {
        Object flowId = FormOpener.getSelectedId(this, e);
        if (flowId == null) {
            return;
        }
        long rflowId = ServiceFlowParser.findReleasedFlowId(D.l(flowId));
        // Throws instead of returning, so afterDoOperation's catch shows the message to the user.
        if (rflowId <= 0) {
            throw new IllegalArgumentException(ResManager.loadKDString("所选流程未发布！", "ServiceFlowListPlugin_4", "isc-iscb-platform-formplugin"));
        }

        // Assumes the start_flow operation is of type Donothing; its option carries #DEBUG, which
        // is empty unless startFlowDebugger set a mode.
        Donothing op = (Donothing) e.getSource();
        OperateOption opo = op.getOption();
        String lc = opo.getVariableValue("#DEBUG", "");

        Flow flow = ServiceFlowParser.getFlow(rflowId);
        FlowStarter starter = ServiceFlowParser.getStarter(flow);

        // The cast through Object lets the type test compile however FlowStarter and EventStarter
        // are related; event-started flows need event data from a form, and all others start
        // manually.
        if ((Object) starter instanceof EventStarterParser.EventStarter) {
            executeEvent(flowId, (EventStarterParser.EventStarter) (Object) starter, lc);
        } else {
            executeManual(flow, lc);
        }
    }

    private void executeEvent(Object flowId, EventStarterParser.EventStarter starter, String lc) {
        DynamicObject meta = starter.getMeta();
        Map<String, Object> nodeInfo = starter.getNodeInfo();

        // The meta type is checked before the form opens, so a failure surfaces as an error in
        // afterDoOperation.
        MetaTypeChecker.checkMetaType(meta);

        Map<String, Object> p = new HashMap<>();
        p.put("meta", meta.getPkValue());
        p.put("node", nodeInfo);
        // The definition id, not the released id, is passed on, together with the debug mode, to
        // the event parameter form; its reply returns as execute_event.
        p.put("flow_id", flowId);
        p.put("#DEBUG", lc);
        FormOpener.showForm(this, "isc_sf_event_param", ResManager.loadKDString("事件触发补偿", "ServiceFlowListPlugin_5", "isc-iscb-platform-formplugin"), p, "execute_event");
    }

    private void executeManual(Flow flow, String lc) {
        final List<? extends Variable> variables = flow.getInputVariables();
        // Flows that declare input variables need values from the user first; the start then
        // happens in parseAndStartFlow.
        if (!variables.isEmpty()) {
            setManualParams(flow, variables, lc);
        } else {
            // The flow was loaded by its released id, so this is the released flow id; a
            // non-numeric id would throw and be reported by afterDoOperation.
            final long flowId = Long.parseLong(flow.getId());
            // The start runs inside TraceStack.trace with Caller.Front, with no arguments and the
            // debug mode in the operation environment.
            TraceStack.trace(Caller.Front, new TraceTask() {

                @Override
                public void run() {
                    Map<String, Object> opEnv = new HashMap<>();
                    opEnv.put("#DEBUG", lc);
                    ServiceFlowEngine.createAndStart(flowId, new Object[0], new HashMap<>(), opEnv);
                }
            });
            getView().showSuccessNotification(ResManager.loadKDString("流程已触发！", "ServiceFlowListPlugin_6", "isc-iscb-platform-formplugin"));
        }
    }

    private void setManualParams(Flow flow, List<? extends Variable> variables, String lc) {
        Map<String, Object> p = new HashMap<>();
        long flowId = Long.parseLong(flow.getId());
        p.put("flow_id", flowId);
        p.put("#DEBUG", lc);
        // Builds one row per input variable, in declaration order, with name, type details,
        // initial value and title, for the parameter form to edit.
        List<Map<String, Object>> params = new ArrayList<>(variables.size());
        for (Variable v : variables) {
            Map<String, Object> param = new HashMap<>();
            param.put("name", v.getName());
            setVarType(param, v);
            param.put("init_value", v.getInitValue());
            param.put("var_desc", v.getTitle());
            params.add(param);
        }
        p.put("params", params);
        // The values the user enters come back through closedCallBack as action get_params.
        FormOpener.showForm(this, "isc_sf_manual_params", ResManager.loadKDString("设置参数值", "ServiceFlowListPlugin_7", "isc-iscb-platform-formplugin"), p, "get_params");
    }

    private void setVarType(Map<String, Object> p, Variable v) {
        Object define = v.getAttribute("define");
        // Type details are only filled when the variable's define attribute is a Map; otherwise
        // the row has just name, initial value and description. The category is lower-cased and
        // stored under both class_type and category, so "Entity" becomes "entity".
        if (define instanceof Map) {
            String cat = D.s(((Map<?, ?>) define).get("category")).toLowerCase();
            p.put("class_type", cat);
            p.put("type", D.s(((Map<?, ?>) define).get("type")));
            p.put("category", cat);
            p.put("is_array", ((Map<?, ?>) define).get("is_array"));
        }
    }

    private void exportBatch(AfterDoOperationEventArgs evt) {
        // The export form receives the successful ids as one comma-joined string, for example ids
        // 7, 8 and 9 become "7,8,9"; beforeDoOperation has already limited this to 100 rows.
        List<Object> pkIds = evt.getOperationResult().getSuccessPkIds();
        Map<String, Object> p = new HashMap<>();
        p.put("data", StringUtil.join(pkIds, ","));
        p.put("entity", ISC_SERVICE_FLOW2);
        FormOpener.showForm(this, "isc_export_progress", ResManager.loadKDString("导出zip包", "ServiceFlowListPlugin_8", "isc-iscb-platform-formplugin"), p, null);
    }

    private void exportFlow(AfterDoOperationEventArgs evt) {
        List<Object> pkIds = evt.getOperationResult().getSuccessPkIds();
        // Loads complete definition objects for every successful id, so the export contains full
        // data rather than list columns.
        DynamicObject[] dObjects = BusinessDataServiceHelper.load(pkIds.toArray(), MetadataServiceHelper.getDataEntityType(ISC_SERVICE_FLOW2));
        ExportAndImportFormUtil.export(this.getView(), dObjects);
    }

    private void importFlow() {
        FormOpener.openImportForm(this, this.getView(), ISC_SERVICE_FLOW2);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String action = evt.getActionId();
        Object data = evt.getReturnData();
        if ("get_params".equals(action)) {
            parseAndStartFlow(data);
        } else if (MODIFY_FLOW_CATEGORY.equals(action)) { //修改流程分类
            classifyFlows(data);
        } else if ("importschema".equals(action)) {  // 批量导入后，刷新表格
            // Refreshes the grid so imported flows appear.
            getView().invokeOperation(REFRESH);
        } else if ("execute_event".equals(action)) {
            // Only a "success" reply shows a notice; closing the event form any other way does
            // nothing.
            if ("success".equals(data)) {
                getView().showSuccessNotification(ResManager.loadKDString("已经提交流程执行!", "ServiceFlowListPlugin_9", "isc-iscb-platform-formplugin"));
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void parseAndStartFlow(Object data) {
        // Data that is not a Map, for instance when the parameter form was closed without
        // confirming, is ignored.
        if (data instanceof Map) {
            Map<String, Object> map = (Map<String, Object>) data;
            final long flowId = D.l(map.get("flow_id"));
            // The returned values become the engine's positional start arguments, and the debug
            // mode goes into the operation environment, just as in the no-variable path of
            // executeManual.
            final List<Object> values = (List<Object>) map.get("values");
            try {
                TraceStack.trace(Caller.Front, new TraceTask() {

                    @Override
                    public void run() {
                        Map<String, Object> opEnv = new HashMap<>();
                        opEnv.put("#DEBUG", map.get("#DEBUG"));
                        ServiceFlowEngine.createAndStart(flowId, values.toArray(), new HashMap<String, Object>(), opEnv);
                    }
                });
                getView().showSuccessNotification(ResManager.loadKDString("已经提交流程执行!", "ServiceFlowListPlugin_9", "isc-iscb-platform-formplugin"));
            } catch (Exception e) {
                FormOpener.showErrorMessage(getView(), e);
            }
        }
    }

    // 流程分类
    private void classifyFlows(Object data) {
        // Only the first row selected in the category list counts as the target category; every
        // row selected in this flow list is then moved to it.
        if (data instanceof ListSelectedRowCollection) {
            try {
                ListSelectedRowCollection selects = (ListSelectedRowCollection) data;
                if (!selects.isEmpty()) {
                    ListSelectedRow row = selects.get(0);
                    modifyFlowCategory(row.getPrimaryKeyValue());
                    getView().showSuccessNotification(ResManager.loadKDString("批量修改服务流程分类成功！", "ServiceFlowListPlugin_10", "isc-iscb-platform-formplugin"), 2500);
                    //重新加载列表数据
                    getView().invokeOperation(REFRESH);
                }
            } catch (Exception e) {
                FormOpener.showErrorMessage(getView(), e);
            }
        }
    }

    /**
     * 获得所选择的服务流程清单，循环修改所选择的服务流程的分类
     */
    private void modifyFlowCategory(Object classficationId) {
        ListSelectedRowCollection selectFlows = getSelectedRows();
        // 遍历勾选的流程
        for (ListSelectedRow selectFlow : selectFlows) {
            Object flowId = selectFlow.getPrimaryKeyValue();

            // 修改选中流程的classification
            DynamicObject flowObject = BusinessDataServiceHelper.loadSingle(flowId, ISC_SERVICE_FLOW2);
            // A flow that no longer loads, or whose entity has no classification property, gets a
            // message instead; the loop still continues with the remaining rows.
            if (null != flowObject && null != flowObject.getDataEntityType().getProperties().get("classification")) {
                // Flows already in the target category are not saved, so their modifier and modify
                // time stay unchanged.
                if (!flowObject.get("classification_id").equals(classficationId)) {
                    flowObject.set("classification", classficationId);
                    flowObject.set("modifier", RequestContext.get().getUserId());
                    flowObject.set("modifytime", Timestamp.valueOf(LocalDateTime.now()));
                    kd.isc.iscb.platform.core.connector.eas.Util.save(flowObject);
                }
            } else {
                // 添假流程的分类字段必须存在，否则让升级元数据再修改类型分类
                getView().showMessage(ResManager.loadKDString("请检查服务流程是否被删除，并修改服务流程添加分类！若无法修改，请更新元数据!", "ServiceFlowListPlugin_11", "isc-iscb-platform-formplugin"));
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        try {
            // Only operations backed by AbstractOperate are screened; other sources pass through
            // unchanged.
            if (!((args.getSource()) instanceof AbstractOperate)) {
                return;
            }

            AbstractOperate op = (AbstractOperate) args.getSource();
            String key = op.getOperateKey();

            ListSelectedRowCollection collection = args.getListSelectedData();

            // Releasing with a selection sets the batch size to "1", so each selected flow is
            // released in a batch of its own.
            if ("release".equals(key) && collection.size() > 0) {
                op.getOption().setVariableValue("batchop_batchsize", "1");
                return;
            }

            // Export of more than 100 rows is cancelled with a tip; exactly 100 still passes.
            if ((key.equals("export_flow") || key.equals("export_batch")) && collection.size() > 100) {
                getView().showTipNotification(ResManager.loadKDString("单次最多导出100行!", "ServiceFlowListPlugin_12", "isc-iscb-platform-formplugin"));
                args.setCancel(true);
                return;
            }

            if (key.equals("enable")) {
                // Enable is carried out here, row by row, through
                // ServiceFlowReleaser.enableDefine; changeState drops failed rows from the
                // collection taken from args, and the operation is cancelled only when none are
                // left.
                Function<Long, Boolean> enableDefine = ServiceFlowReleaser::enableDefine;
                String errors = changeState(collection, enableDefine);
                if (errors.length() > 0) {
                    FormOpener.showErrorMessage(getView(), ResManager.loadKDString("以下服务流程启用失败", "ServiceFlowListPlugin_13", "isc-iscb-platform-formplugin"), errors);
                }
                if (collection.isEmpty()) {
                    args.setCancel(true);
                }
                return;
            }

            if (key.equals("disable")) {
                // Disable works the same way as enable, through disableDefine.
                Function<Long, Boolean> disableDefine = ServiceFlowReleaser::disableDefine;
                String errors = changeState(collection, disableDefine);
                if (errors.length() > 0) {
                    FormOpener.showErrorMessage(getView(), ResManager.loadKDString("以下服务流程禁用失败", "ServiceFlowListPlugin_14", "isc-iscb-platform-formplugin"), errors);
                }
                if (collection.isEmpty()) {
                    args.setCancel(true);
                }
                return;
            }

            if (key.equals("guide_for_dc")) {
                // The wizard opens before the operation runs, but only if no earlier listener
                // cancelled it, and gets the focused category as its starting point.
                Map<String, Object> p = getCategory();
                if (!args.isCancel()) {
                    FormOpener.showForm(this,"isc_sf_guide_by_dc",null, p, null);
                }
                return;
            }

            // Viewing is limited to one row; selecting two or more cancels the operation with a
            // message.
            if ("view".equals(key) && collection.size() > 1) {
                args.setCancel(true);
                getView().showMessage(ResManager.loadKDString("请选择一行!", "ServiceFlowListPlugin_15", "isc-iscb-platform-formplugin"));
                return;
            }
        } catch (Exception e) {
            FormOpener.showErrorMessage(getView(), e);
            // Any screening error cancels the operation as well as being shown.
            args.setCancel(true);
        }
    }

    /**
     * Applies the given state change to each row's id and ignores the Boolean it returns. A
     * failing row is removed through the iterator, which keeps the loop valid, and adds one line
     * such as "Order sync(number = SF001):reason" followed by CRLF. An empty string means every
     * row succeeded.
     */
    private String changeState(ListSelectedRowCollection collection, Function<Long, Boolean> changeState) {
        StringBuilder errorTips = new StringBuilder();
        for (Iterator<ListSelectedRow> iterator = collection.iterator(); iterator.hasNext(); ) {
            ListSelectedRow row = iterator.next();
            try {
                changeState.apply(D.l(row.getPrimaryKeyValue()));
            } catch (Exception e) {
                // Reloads only id, name and number to label the failed flow in the error text.
                DynamicObject flow = BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), ISC_SERVICE_FLOW2, "id,name,number");
                errorTips.append(flow.get("name")).append("(number = ").append(flow.get("number")).append("):").append(e.getMessage()).append("\r\n");
                iterator.remove();
            }
        }
        return errorTips.toString();
    }

    private void openFlowEditor(AfterDoOperationEventArgs e) {
        Object id = FormOpener.getSelectedId(this, e);
        innerOpenFlowEditor(id);
    }

    private void innerOpenFlowEditor(Object id) {
        // A null id, when no row is selected, opens nothing; otherwise the editor opens as an
        // editable tab for that definition.
        if (id != null) {
            HashMap<String, Object> p = new HashMap<>();
            p.put("flow", id);
            p.put("ENTITY", ISC_SERVICE_FLOW2);
            p.put("editable", Boolean.TRUE);
            FormOpener.showTabForm(this, "isc_service_flow_editor", ResManager.loadKDString("流程图", "ServiceFlowListPlugin_16", "isc-iscb-platform-formplugin"), p, null);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers the debug_flow menu so its node_debug and command_debug items reach itemClick.
        super.addItemClickListeners("debug_flow");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if ("node_debug".equals(evt.getItemKey())) {
            startFlowDebugger(LineCollector.NODE_LINE);
        } else if ("command_debug".equals(evt.getItemKey())) {
            startFlowDebugger(LineCollector.COMMAND_LINE);
        }
    }

    //流程调试
    private void startFlowDebugger(LineCollector mode) {
        // Runs only when ScriptDebuggerFormPlugin.enableDebug allows it. The debugger tab is
        // opened first, and then start_flow runs with #DEBUG set to the mode name, for example
        // NODE_LINE. startFlow reads that value and passes it on to the parameter forms or the
        // engine.
        if (ScriptDebuggerFormPlugin.enableDebug(this)) {
            FormOpener.showAppIdTabForm(this, "isc_script_debugger", ResManager.loadKDString("流程调试", "ServiceFlowListPlugin_17", "isc-iscb-platform-formplugin"), new HashMap<String, Object>());
            OperateOption opo = new OperateOptionPrivate();
            opo.setVariableValue("#DEBUG", mode.name());
            getView().invokeOperation("start_flow", opo);
        }
    }

}
