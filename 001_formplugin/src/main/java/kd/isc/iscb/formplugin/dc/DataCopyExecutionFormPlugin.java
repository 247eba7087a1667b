/*
 * Drives the form for one data-copy execution record. When opened with a triggerId custom
 * parameter, it fills a new execution from that trigger; otherwise it shows an existing record and
 * hides or shows buttons by bill status and state. The execute operation checks the parameter rows
 * and asks for confirmation if any value does not match its type. It then saves the model as a new
 * record inside a trace and starts the task. Refresh reloads runtime fields from storage, and redo
 * or creator redo reset saved executions and restart them.
 */
package kd.isc.iscb.formplugin.dc;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.IDService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.connector.self.ProxyUserUtil;
import kd.isc.iscb.platform.core.dc.DataCopyTask;
import kd.isc.iscb.platform.core.dc.e.DataCopyDebugger;
import kd.isc.iscb.platform.core.trace.Caller;
import kd.isc.iscb.platform.core.trace.TraceStack;
import kd.isc.iscb.platform.core.trace.TraceType;
import kd.isc.iscb.platform.core.util.DataTypeEqualsUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.trace.TraceTask;

public class DataCopyExecutionFormPlugin extends AbstractFormPlugin {

    private static final String OP_EXECUTE = "execute";
    private static final String ISC_DATA_COPY_EXECUTION = "isc_data_copy_execution";
    private static final String PARAMS_ENTRYENTITY = "params_entryentity";
    private static final String NUMBER = "number";
    private static final String NAME = "name";
    private static final String STATE = "state";
    private static final String OP_SHOW_LOGS = "show_logs";
    private static final String REDO = "redo";
    private static final String CREATOR_REDO = "creator_redo";
    /**
     * State value of a failed execution; it is the only state for which setHidden leaves the redo
     * button visible.
     */
    private static final String FAILSTATE = "F";
    /**
     * Field holding the trigger id of an execution; redo and creatorRedo use it to check whether
     * that trigger already has a running task.
     */
    private static final String DATA_COPY_TRIGGER_ID = "data_copy_trigger_id";

    @Override
    public void afterBindData(EventObject e) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> params = parameter.getCustomParams();
        // A triggerId custom parameter means the form was opened to create a new execution from
        // that trigger, so the model is filled before buttons are adjusted.
        if (params != null && params.containsKey("triggerId")) {
        	// The debug flag comes from the "#DEBUG" custom parameter and is set only while
        	// initModel runs; the finally block clears it even when initModel throws.
        	DataCopyDebugger.setDebug(D.x(getView().getFormShowParameter().getCustomParam("#DEBUG")));
        	try {
        		initModel(params);
        	} finally {
        		DataCopyDebugger.unsetDebug();
        	}
        }
        // The cast assumes the form was shown with a BillShowParameter. Outside EDIT and VIEW, no
        // saved execution exists yet, so refresh, logs and time analysis are hidden; in EDIT or
        // VIEW only the execute button is hidden.
        BillShowParameter billShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
        if (!billShowParameter.getBillStatus().equals(BillOperationStatus.EDIT)
                && !billShowParameter.getBillStatus().equals(BillOperationStatus.VIEW)) {
            this.getView().setVisible(false, new String[] { "btn_refresh", "show_logs", "time_analysis" });
        } else {
            this.getView().setVisible(false, new String[] { "btnexecute" });
        }
        // These run after binding so they read the values already loaded into the model.
        setHostIp();
        setHidden();
        super.afterBindData(e);
    }

    private void setHostIp() {
        // The host field holds an instance id. It is replaced by the ip of the matching server
        // instance; if no instance matches, the raw value stays.
        String host = D.s(getModel().getValue("host"));
        if (host != null) {
            // 将实例ID转换为主机IP显示
            DynamicObject instance = QueryServiceHelper.queryOne("isc_server_instance", "ip", new QFilter[] { new QFilter("instance_id", "=", host) });
            if (instance != null) {
            	getModel().setValue("host", instance.get("ip"));            	
            }
        }
    }

    private void setHidden() {
        String state = D.s(getModel().getValue(STATE));
        // Any state other than the failed value hides redo, including a null state on a new
        // record.
        if (!FAILSTATE.equals(state)) {
            this.getView().setVisible(false, new String[] { "btn_redo" });
        }
    }

    /**
     * 初始化界面数据
     */
    private void initModel(Map<String, Object> params) {
        IDataModel model = this.getModel();
        // The trigger is loaded by the passed id, and its data_copy reference supplies the schema
        // key stored on the execution.
        DynamicObject trigger = BusinessDataServiceHelper.loadSingle(params.get("triggerId"), "isc_data_copy_trigger");
        DynamicObject dataCopy = trigger.getDynamicObject("data_copy");
        // The execution number is generated from the trigger, and DataCopyDebugger.isDebug later
        // uses it to decide whether to open the debugger.
        String number = DataCopyTask.generateExecutionNumber(trigger);
        model.setValue(NUMBER, number);
        model.setValue(NAME, trigger.get("name"));
        model.setValue("data_copy_trigger", trigger.getPkValue());
        model.setValue("data_copy_schama", dataCopy.getPkValue());
        // "C" is the initial state; redo and creatorRedo reset executions to the same value before
        // restarting them.
        model.setValue(STATE, "C");
        // The parameter rows are built from the trigger, the current data entity and the form's
        // custom parameters, so values passed by the caller can fill them.
        model.setValue(PARAMS_ENTRYENTITY, DataCopyTask.createParams(trigger, getModel().getDataEntity(), params));
        model.setValue("callback_info", trigger.getString("callback_info"));
        model.setValue("real_source_system", Long.valueOf(DataCopyTask.getRealSourceSystem(trigger)));
        model.setValue("real_target_system", Long.valueOf(DataCopyTask.getRealTargetSystem(trigger)));
        model.setValue("job_mutex", trigger.get("job_mutex"));  
        // The entry grid is redrawn explicitly because it was replaced through setValue, and the
        // model is then written to the page cache.
        this.getView().updateView(PARAMS_ENTRYENTITY);
        this.getModel().updateCache();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        // Only Donothing operations are handled here; every other operation passes through
        // unchanged.
        if (!(e.getSource() instanceof Donothing)) {
            return;
        }
        Donothing donothing = (Donothing) e.getSource();
        // 此处使用刷新按钮进行数据刷新
        if (donothing.getOperateKey().equals("refresh2")) {
            IDataModel model = this.getModel();
            Long id = (Long) model.getValue("id");
            // An id of 0 means the execution has not been saved, so there is nothing to reload.
            if (id != 0L) {
                // Only runtime fields (state, times, counts, byte totals, host and so on) are
                // copied from storage. Name, number and parameter rows keep their values on the
                // form.
                DynamicObject obj = BusinessDataServiceHelper.loadSingle(id, ISC_DATA_COPY_EXECUTION);
                model.setValue(STATE, obj.get(STATE));
                model.setValue("start_time", obj.get("start_time"));
                model.setValue("end_time", obj.get("end_time"));
                model.setValue("total_count", obj.get("total_count"));
                model.setValue("success_count", obj.get("success_count"));
                model.setValue("failed_count", obj.get("failed_count"));
                model.setValue("ignored_count", obj.get("ignored_count"));

                model.setValue("prepare_time", obj.get("prepare_time"));
                model.setValue("read_time", obj.get("read_time"));
                model.setValue("convert_time", obj.get("convert_time"));
                model.setValue("load_time", obj.get("load_time"));

                model.setValue("read_bytes", obj.get("read_bytes"));
                model.setValue("load_bytes", obj.get("load_bytes"));

                model.setValue("modifytime", obj.get("modifytime"));

                model.setValue("thread_count", obj.get("thread_count"));
                model.setValue("host", obj.get("host"));      
                model.setValue("batch_size", obj.get("batch_size"));
                model.setValue("source_data", obj.get("source_data"));  
                model.setValue("source_data_tag", obj.get("source_data_tag")); 
                model.setValue("exec_time", obj.get("exec_time")); 
            }
        }
    }

    /**
     * 关闭时不进入主动检测
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Refresh and initModel change model values in code, which would otherwise make closing
        // the form ask about unsaved changes.
        e.setCheckDataChange(false);
        super.beforeClosed(e);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String operationKey = evt.getOperateKey();
        if (StringUtils.equals(OP_EXECUTE, operationKey)) {
            IDataModel model = this.getModel();
            // Status and enable are set before validation, so they are included when innerExecute
            // saves the data entity.
            model.setValue("status", "C");
            model.setValue("enable", "1");
            checkAndExecute();
        } else if (StringUtils.equals(OP_SHOW_LOGS, operationKey)) {
            // Opens the log list filtered by its data_copy_execution field, using the operation
            // event.
            FormOpener.showList(this, "isc_data_copy_exec_log", "data_copy_execution", evt);
        } else if (StringUtils.equals(REDO, operationKey)) {
            redo(evt);
        } else if (StringUtils.equals(CREATOR_REDO, operationKey)) {
            creatorRedo(evt);
        } else if ("time_analysis".equals(operationKey)) {
            Map<String, Object> param = new HashMap<>(1);
            // The time-analysis tab gets only the current execution id as its parameter.
            param.put("id", this.getModel().getValue("id"));
            FormOpener.showTabForm(this, "isc_exectime_analysis", null, param, null);
        } else if ("show_tslogs".equals(operationKey)) {
            showTimeStampLog(evt);
        } else if ("view_stack_trace".equals(operationKey)) {
            // Finds the job instance owned by this execution; if none exists, nothing opens.
            QFilter filter = new QFilter("job_owner", "=", this.getModel().getValue("id"));
            DynamicObject dataEntity = BusinessDataServiceHelper.loadSingleFromCache("isc_job_inst", "id", new QFilter[] { filter });
            Map<String, Object> params = new HashMap<>(1);
            params.put("view_stack_trace", Boolean.TRUE);
            if (dataEntity != null) {
                FormOpener.showView(this, "isc_job_inst", Long.valueOf(dataEntity.getLong("id")), params);
            }
        }
    }

    private void showTimeStampLog(AfterDoOperationEventArgs e) {
        FormOpener.showList(this, "isc_data_ts_log", "task", e);
    }

    /**
     * 校验并执行
     */
    public void checkAndExecute() {
        StringBuilder messages = new StringBuilder();
        // Each parameter row is checked in order. An empty value stops at once with a tip, and
        // nothing is executed or confirmed. A value of "*" is accepted for any type. Any other
        // value that does not match its data type adds a message, for example "abc" for a numeric
        // type, and the collected messages then go into one confirmation.
        DynamicObjectCollection c = this.getModel().getEntryEntity(PARAMS_ENTRYENTITY);
        for (DynamicObject o : c) {
            String name = o.getString("params_name");
            String dataType = o.getString("params_data_type");
            String value = o.getString("params_value");
            String label = o.getString("params_label");

            if (StringUtil.isEmpty(value)) {
            	getView().showTipNotification(String.format(
            			ResManager.loadKDString("参数%1$s【%2$s】为空!",
            					"DataCopyExecutionFormPlugin_7",
            					"isc-iscb-platform-formplugin"),
            			label, name));
                return;
            }
            if (value.trim().equals("*") || DataTypeEqualsUtil.isMatchType(value, dataType)) {
                continue;
            }
            messages
            .append(ResManager.loadKDString("字段","DataCopyExecutionFormPlugin_2","isc-iscb-platform-formplugin"))
            .append(name)
            .append(ResManager.loadKDString("值格式不正确","DataCopyExecutionFormPlugin_3","isc-iscb-platform-formplugin"));
        }
        String valid = messages.toString();
        if (!StringUtil.isEmpty(valid)) {
            // The callback id OP_EXECUTE routes the user's answer to confirmCallBack.
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(OP_EXECUTE, this);
            this.getView().showConfirm(
            		String.format(ResManager.loadKDString(
            				"是否继续执行？字段值或类型不匹配：%s",
            				"DataCopyExecutionFormPlugin_8",
            				"isc-iscb-platform-formplugin"),
            				valid)
            		, MessageBoxOptions.YesNo, confirmCallBacks);
        } else {
            execute();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if (StringUtils.equals(OP_EXECUTE, messageBoxClosedEvent.getCallBackId())) {
            // Only a Yes answer executes; No leaves the form as it is.
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                execute();
            }
        }
    }

    public void execute() {
        // 重置执行计数
        getModel().setValue("execute_count", 0);
        // innerExecute runs inside a front-end trace so its work is recorded under the caller's
        // trace.
        TraceStack.trace(Caller.Front, new TraceTask() {
            public void run() {
                //通过trace保证能被trace跟踪到
                innerExecute();
            }
        });
    }

    private void innerExecute() {
        // The whole data entity, including entry rows, gets a freshly generated id. Each execute
        // therefore saves a record under a new primary key, even when the form already showed a
        // saved one.
        final DynamicObject job = getModel().getDataEntity(true);
        job.set("id", IDService.get().genLongId());
        // The save runs inside a NEW_DCE trace bound to the job, and the trace returns the
        // operation result.
        OperationResult result = (OperationResult) TraceStack.run(TraceType.NEW_DCE, job, new TraceTask() {
            @Override
            public Object invoke() {
                return OperationServiceHelper.executeOperate("save", ISC_DATA_COPY_EXECUTION, new DynamicObject[] { job },
                        OperateOption.create());
            }
        });

        if (result.isSuccess()) {
            // A successful save with no primary keys returns without starting anything or changing
            // buttons.
            if (result.getSuccessPkIds().size() <= 0) {
                return;
            }
            // The saved record is reloaded from storage so its data_copy_trigger reference and
            // stored values are available to the task.
            final DynamicObject execution = BusinessDataServiceHelper.loadSingle(result.getSuccessPkIds().get(0), ISC_DATA_COPY_EXECUTION);

            final DynamicObject trigger = execution.getDynamicObject("data_copy_trigger");

            // Trigger information is refreshed before the task starts.
            DataCopyTask.refreshTriggerInfo(trigger);

            DataCopyTask.start(execution);
            // 切换为编辑状态
            getView().setStatus(OperationStatus.EDIT);
            // 显示刷新、日志和耗时分析按钮
            this.getView().setVisible(true, new String[] { "btn_refresh", "show_logs", "time_analysis" });
            
            // Debug mode is looked up by the execution number; when it is on, a script debugger
            // tab opens alongside.
            if (DataCopyDebugger.isDebug(D.s(getModel().getValue("number")))) {
            	String caption = ResManager.loadKDString(
            			"数据集成调试",
            			"DataCopyTriggerListPlugin_17",
            			"isc-iscb-platform-formplugin");
            	FormOpener.showAppIdTabForm(this, "isc_script_debugger", caption, new HashMap<String, Object>());
            }
        }
    }

    private void redo(AfterDoOperationEventArgs e) {
        // Processes each primary key the redo operation reported as successful. If a trigger
        // already has a running task, the method shows a tip and returns, so any remaining ids are
        // not restarted.
        for (Object id : e.getOperationResult().getSuccessPkIds()) {
            final DynamicObject execution = BusinessDataServiceHelper.loadSingle(id, ISC_DATA_COPY_EXECUTION);
            if (DataCopyExecutionListPlugin.isTriggerRunning(execution.getLong(DATA_COPY_TRIGGER_ID))) {
                this.getView().showTipNotification(ResManager.loadKDString("当前方案有任务正在运行，请稍后重试.",
                                                                           "DataCopyExecutionFormPlugin_5",
                                                                           "isc-iscb-platform-formplugin"));
                return;
            }
            // State goes back to the initial value and the counters are set to -1. The record is
            // saved before the task starts, so a refresh shows the reset values.
            execution.set(STATE, "C");
            execution.set("total_count", -1);
            execution.set("success_count", -1);
            execution.set("failed_count", -1);
            OperationServiceHelper.executeOperate("save", ISC_DATA_COPY_EXECUTION, new DynamicObject[] { execution },
                            OperateOption.create());
            // The trace id is derived from the execution id, so the restart is recorded under that
            // execution's trace; start is called with false, unlike the initial start.
            TraceStack.trace(Caller.Front, TraceStack.getTraceId(D.l(id)), 
            		new TraceTask() {
				@Override
				public void run() {
					DataCopyTask.start(execution, false);
				}
            });
            this.getView().showSuccessNotification(ResManager.loadKDString("任务已提交，请稍后刷新页面查看进度。",
                                                                           "DataCopyExecutionFormPlugin_6",
                                                                           "isc-iscb-platform-formplugin"));
        }
    }

    /**
     * Same reset and restart as redo, except that the task starts under a request context built
     * for the execution's creator.
     */
    private void creatorRedo(AfterDoOperationEventArgs e) {
        for (Object id : e.getOperationResult().getSuccessPkIds()) {
            final DynamicObject execution = BusinessDataServiceHelper.loadSingle(id, ISC_DATA_COPY_EXECUTION);
            if (DataCopyExecutionListPlugin.isTriggerRunning(execution.getLong(DATA_COPY_TRIGGER_ID))) {
                this.getView().showTipNotification(ResManager.loadKDString("当前方案有任务正在运行，请稍后重试.",
                                                                           "DataCopyExecutionFormPlugin_5",
                                                                           "isc-iscb-platform-formplugin"));
                return;
            }
            execution.set(STATE, "C");
            execution.set("total_count", -1);
            execution.set("success_count", -1);
            execution.set("failed_count", -1);
            OperationServiceHelper.executeOperate("save", ISC_DATA_COPY_EXECUTION, new DynamicObject[] { execution },
                    OperateOption.create());
            // The current context is kept so it can be restored afterwards.
            RequestContext currentContext = RequestContext.get();
            // 以创建人用户身份执行
            try {
                // The creator's primary key becomes the user for a proxy request context that is
                // active only while the task is started.
                RequestContextCreator.restoreForMQ(ProxyUserUtil
                        .createRequestContext(currentContext, execution.getDynamicObject("creator").getPkValue().toString()));
                TraceStack.trace(Caller.Front, TraceStack.getTraceId(D.l(id)), 
                		new TraceTask() {
    				@Override
    				public void run() {
    					DataCopyTask.start(execution, false);
    				}
                });
            } finally {
                // The original context is restored in finally, so the form's own user is back even
                // if starting the task throws.
                RequestContextCreator.restoreForMQ(currentContext);
            }
            // The success notice is shown after the original context is restored.
            this.getView().showSuccessNotification(ResManager.loadKDString("任务已提交，请稍后刷新页面查看进度。",
                                                                           "DataCopyExecutionFormPlugin_6",
                                                                           "isc-iscb-platform-formplugin"));
        }
    }
}
