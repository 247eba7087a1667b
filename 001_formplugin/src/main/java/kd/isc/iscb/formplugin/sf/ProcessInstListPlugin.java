/*
 * Backs the service-flow process instance list: it hides portal filters when the filter container
 * starts, and it turns clicks on the number and server_instance links into a diagram view or a
 * filtered server-instance list. The trace button is shown only while tracing is enabled.
 * beforeDoOperation checks the size of export selections and keeps stack-trace requests to one
 * row. afterDoOperation then dispatches on the operate key to open logs, traces, diagrams,
 * variable lists or downloads, or to resume or terminate instances through ProcessTraceUtil.
 * Resuming as the creator switches the request context for each instance and restores it
 * afterwards.
 */
package kd.isc.iscb.formplugin.sf;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterContainer;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.export.ProcInstTxtDownload;
import kd.isc.iscb.formplugin.export.ProcInstXlsDownload;
import kd.isc.iscb.formplugin.trace.TraceUtil;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.formplugin.util.PortalFilterSettingUtil;
import kd.isc.iscb.platform.core.connector.self.ProxyUserUtil;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.JobInfo;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.sf.ServiceFlowEngine;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.runtime.ProcessExecuteJob;
import kd.isc.iscb.platform.core.sf.runtime.ProcessState;
import kd.isc.iscb.platform.core.trace.TraceStack;
import kd.isc.iscb.platform.core.trace.TraceType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.Flow;
import kd.isc.iscb.util.trace.TraceTask;

/**
 * 服务流程实例列表插件
 *
 */
public class ProcessInstListPlugin extends AbstractListPlugin implements Const, FilterContainerInitListener {
	
	@Override
	public void setFilter(SetFilterEvent e) {
		
	}
	
	/**
	 * Registers this plugin as the init listener of the filtercontainerap control, but only when
	 * the view has that control; otherwise no listener is attached.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		FilterContainer filterContainer = this.getControl("filtercontainerap");
		if (null != filterContainer) {
			filterContainer.addFilterContainerInitListener(this);
		}
	}
	
	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		// Filter hiding is delegated to PortalFilterSettingUtil after the base class has set up
		// the container.
		PortalFilterSettingUtil.hiddenFilter(args);
	}
	
	@Override
	public void filterContainerInit(FilterContainerInitEvent filterContainerInitEvent) {
		
	}
	
	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        // The number column is matched ignoring case, while server_instance must match exactly.
        if ("number".equalsIgnoreCase(fieldName)) {
            // Cancelling stops the default hyperlink handling so that only the custom form opens.
            args.setCancel(true);
            BillList billList = (BillList)(args.getHyperLinkClickEvent().getSource());
            long id = D.l(billList.getCurrentSelectedRowInfo().getPrimaryKeyValue());
            // A primary key that converts to zero or less opens nothing.
            if (id > 0) {
                Util.openProcessDiagram(this, id, null);
            }
        } else if ("server_instance".equals(fieldName)) {
            args.setCancel(true);
            BillList billList = (BillList)(args.getHyperLinkClickEvent().getSource());
            long id = D.l(billList.getCurrentSelectedRowInfo().getPrimaryKeyValue());
            // Loads only the server_instance field of the clicked instance, then lists the
            // isc_server_instance rows whose instance_id equals that value.
            DynamicObject instance_id = BusinessDataServiceHelper.loadSingle("isc_sf_proc_inst", "server_instance", new QFilter[]{new QFilter("id", "=", id)});
            QFilter qFilter = new QFilter("instance_id", "=", instance_id.get("server_instance"));
            FormOpener.showList(this, "isc_server_instance", qFilter);
        }
    }

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Visibility is recomputed on every data bind, so the trace button follows the current
		// trace setting.
		getView().setVisible(TraceStack.isTraceEnabled(), "btn_view_trace");
	}

	private void showLog(AfterDoOperationEventArgs e) {
		ControlFilters filters = ((IListView) this.getView()).getControlFilters();
		// When the list has a created_time filter, its value is passed to the log list as
		// sf_proc_inst_time_filter so the logs can be narrowed to the same time range.
		ControlFilter controlFilter = filters.getFilters().get("created_time");
		if (controlFilter != null) {
			Map<String, Object> params = new HashMap<String, Object>(1);
			params.put("sf_proc_inst_time_filter", controlFilter.getValue());
			FormOpener.showListWithParam(this, "isc_sf_proc_log", "proc_inst", e, params);
		} else {
			FormOpener.showList(this, "isc_sf_proc_log", "proc_inst", e);
		}
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		// Any exception from the handlers below is caught and shown as an error message on the
		// view instead of propagating out of the event.
		try {
			String operateKey = args.getOperateKey();
			if ("show_log".equals(operateKey)) {
				showLog(args);
			} else if ("view_trace".equals(operateKey)) {
				Object selectedId = FormOpener.getSelectedId(this, args);
				if (selectedId != null) {
					TraceUtil.showTrace(this, D.l(selectedId));
				}
			} else if ("retry".equals(operateKey)) {
				// Only instances whose operation succeeded are resumed; the failed rows are
				// skipped.
				List<Object> successPkIds = args.getOperationResult().getSuccessPkIds();
				for (Object id : successPkIds) {
					ProcessTraceUtil.resume(D.l(id));
				}
			} else if ("view_diagram".equals(operateKey)) {
		        long id = D.l(FormOpener.getSelectedId(this, args));
		        // Zero or a negative id, for example with no selection converted to a number,
		        // opens no diagram.
		        if (id > 0) {
		    		Util.openProcessDiagram(this, id, null);
		        }
			} else if ("terminate".equals(operateKey)) {
				List<Object> successPkIds = args.getOperationResult().getSuccessPkIds();
				for (Object id : successPkIds) {
					ProcessTraceUtil.terminate(D.l(id));
				}
			} else if ("show_var".equals(operateKey)) {
				Object id = FormOpener.getSelectedId(this, args);
				if (id != null) {
					Map<String, Object> params = new HashMap<String, Object>();
					params.put("proc_inst_id", id);
					FormOpener.showForm(this, "isc_sf_var_list", ResManager.loadKDString("变量列表", "ProcessInstListPlugin_0", "isc-iscb-platform-formplugin", new Object[0]), params, null);
				}
			} else if ("creator_retry".equals(operateKey)) {
				List<Object> successPkIds = args.getOperationResult().getSuccessPkIds();
				// Resuming goes through creatorRetry so that each instance runs under its
				// creator's identity.
				creatorRetry(successPkIds);
			} else if ("download_var".equals(operateKey)) {//导出流程实例变量
				List<Object> successPkIds = args.getOperationResult().getSuccessPkIds();
				// The selection size was already limited in beforeDoOperation; the download object
				// builds the file and its URL is opened in the browser.
				getView().openUrl(new ProcInstXlsDownload(successPkIds).download());
			} else if ("download_zip".equals(operateKey)) {//导出流程实例日志信息
				List<Object> successPkIds = args.getOperationResult().getSuccessPkIds();
				getView().openUrl(new ProcInstTxtDownload(successPkIds).download());
			} else if ("retry_interrupted".equals(operateKey)) {//中断重试
				retryInterrupted(args);
			} else if ("view_stack_trace".equals(operateKey)) {//流程实例任务的堆栈
				List<Object> successPkIds = args.getOperationResult().getSuccessPkIds();
				// Only the first successful id is used; beforeDoOperation cancels the operation
				// when more than one row is selected.
				if (successPkIds.size() > 0) {
					QFilter filter = new QFilter("job_owner", "=", successPkIds.get(0));
					// Finds the job instance whose job_owner is this process instance; if there is
					// none, nothing is opened.
					DynamicObject dataEntity = BusinessDataServiceHelper.loadSingleFromCache("isc_job_inst", "id", new QFilter[]{ filter });
					Map<String, Object> params = new HashMap<String, Object>(1);
					// The view_stack_trace flag tells the job instance form to show its stack
					// trace.
					params.put("view_stack_trace", true);
					if (dataEntity != null) {
						FormOpener.showView(this, "isc_job_inst", dataEntity.getLong("id"), params);
					}
				}
			}
		} catch (Exception e) {
			FormOpener.showErrorMessage(getView(), e);
		}
	}

	/**
	 * Resumes one interrupted instance only when its state is Running or Interrupted and its last
	 * change is more than ten minutes old.
	 */
	private void retryInterrupted(AfterDoOperationEventArgs args) {
		long procInstId = D.l(FormOpener.getSelectedId(this, args));
		// Zero means there is no usable selected id.
		if (procInstId == 0) {
			return;
		}
		DynamicObject obj = BusinessDataServiceHelper.loadSingle(procInstId, "isc_sf_proc_inst", "state,modified_time,number,id,flow_id");
		if (!"Running".equals(obj.getString("state")) && !"Interrupted".equals(obj.getString("state"))) {
			getView().showMessage(ResManager.loadKDString("中断重试只支持执行中和中断的任务", "ProcessInstListPlugin_1", "isc-iscb-platform-formplugin", new Object[0]));
			return;
		}
		// Ten minutes is 600000 ms; an instance modified 9 minutes ago gives a difference of
		// 540000, which is less than the limit, so the user is told to wait.
		if (System.currentTimeMillis() - D.l(obj.getDate("modified_time")) < 10 * 60 * 1000L) {
			getView().showMessage(ResManager.loadKDString("任务在最近10分钟内执行过，暂不支持中断重试。", "ProcessInstListPlugin_2", "isc-iscb-platform-formplugin", new Object[0]));
			return;
		}
		ProcessTraceUtil.resume(procInstId);
		getView().showSuccessNotification(ResManager.loadKDString("已启动重试，请稍后刷新列表查看流程状态", "ProcessInstListPlugin_3", "isc-iscb-platform-formplugin", new Object[0]));
	}
	
	private void createNewProcRedoJob(DynamicObject obj) {
		// Runs the job submission inside a REDO_SFP trace for the given instance row.
		TraceStack.run(TraceType.REDO_SFP, obj, new TraceTask() {
			@Override
			public Object invoke() {
				// The job title is the instance number with an "[RX] " prefix.
				String title = "[RX] " + obj.getString("number");
				long procInstId = obj.getLong("id");
				Flow flow = ServiceFlowParser.getFlow(obj.getLong("flow_id"));
				// The job restarts from the Interrupted state, and the light flag and mutex are
				// read from the parsed flow definition.
				return JobEngine.submit(new ProcessExecuteJob(procInstId, title, ProcessState.Interrupted, ServiceFlowEngine.isLight(flow), 
						ServiceFlowParser.getMutex(flow))); 
			}
		});
	}
	
	private void startImmediatelyAllJobs(List<JobInfo> jobInfos) {
		// Each job is started at once by its id, in list order.
		for (JobInfo jobInfo:jobInfos) {
			JobEngine.startImmediately(jobInfo.getId());
		}
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		
		AbstractOperate operate = (AbstractOperate) args.getSource();
		String operateKey = operate.getOperateKey();
		if("download_var".equals(operateKey) || "download_zip".equals(operateKey)) {
			ListSelectedRowCollection selectedData = args.getListSelectedData();
			if(selectedData != null) {
				// The limit comes from the isc.allow.max.export system property and defaults to
				// 500. Math.max raises any value below 1 to 1, so a property of 0 still allows one
				// row.
				int max = D.i(System.getProperty("isc.allow.max.export", "500"));
				max = Math.max(max, 1);
				if(selectedData.size() > max) {
					// Throwing aborts the export before it runs, and the message includes the
					// effective limit.
					throw new KDBizException(String.format(ResManager.loadKDString("最大支持%s行的导出。", "ProcessInstListPlugin_6", "isc-iscb-platform-formplugin", new Object[0]), max));
				}
			}
		} else if ("view_stack_trace".equals(operateKey)) {
			Object[] primaryKeyValues = args.getListSelectedData().getPrimaryKeyValues();
			// Selecting more than one row cancels the stack-trace view with a message; with a
			// single row the operation goes on to afterDoOperation.
			if (primaryKeyValues.length > 1) {
				this.getView().showMessage(ResManager.loadKDString("只能选择一行。", "DataCopyExecutionListPlugin_0", "isc-iscb-platform-formplugin", new Object[0]));
				args.setCancel(true);
			}
		}
	}
	
	private void creatorRetry(List<Object> successPkIds) {
		for (Object id : successPkIds) {
			// The caller's context is captured on each pass so it can be put back even when
			// loading or resuming fails.
			RequestContext currentContext = RequestContext.get();
			try {
				DynamicObject obj = BusinessDataServiceHelper.loadSingle(id.toString(), "isc_sf_proc_inst", "creator");
				// Switches to a proxy context for the instance's creator before resuming, so the
				// resumed flow runs as that user.
				RequestContextCreator.restoreForMQ(ProxyUserUtil.createRequestContext(currentContext, obj.getDynamicObject("creator").getPkValue().toString()));
				ProcessTraceUtil.resume(D.l(id));
			} finally {
				// Restoring in finally means later ids and the rest of the request run under the
				// original user again, even if this resume throws.
				RequestContextCreator.restoreForMQ(currentContext);
			}
		}
	}
}
