/*
 * Backs the list of data copy execution records. It adjusts the filter panel and the trace button,
 * allows only one selected row for the view operations, and after each operation runs the
 * follow-up for its key: opening related log, trace or job forms, sending cancel signals, or
 * re-running executions. A redo loads each execution the operation accepted and skips it when its
 * trigger still has a running execution in the query phase. Otherwise it resets the execution's
 * state and counters, saves it and starts a DataCopyTask inside a trace, optionally as the
 * record's creator, then reports the counts in one notification.
 */
package kd.isc.iscb.formplugin.dc;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.filter.FilterContainer;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.isc.iscb.formplugin.trace.TraceUtil;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.formplugin.util.PortalFilterSettingUtil;
import kd.isc.iscb.platform.core.connector.self.ProxyUserUtil;
import kd.isc.iscb.platform.core.dc.DataCopyTask;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.platform.core.trace.Caller;
import kd.isc.iscb.platform.core.trace.TraceStack;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.trace.TraceTask;

/**
 * 数据对接执行记录列表插件
 */
public class DataCopyExecutionListPlugin extends AbstractListPlugin implements FilterContainerInitListener {
	private static final String DATA_COPY_TRIGGER_ID = "data_copy_trigger_id";
	private static final String ISC_DATA_COPY_EXECUTION = "isc_data_copy_execution";

	/**
	 * Empty body, so this plugin adds no condition when the list builds its filter.
	 */
	public void setFilter(SetFilterEvent e) {
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		// The filter container control may be missing from the form, so the listener is registered
		// only when it is found.
		FilterContainer filterContainer = this.getControl("filtercontainerap");
		if (null != filterContainer) {
			filterContainer.addFilterContainerInitListener(this);
		}

	}

	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		// Runs after the base init, so the hiding applies to the filter fields the base class has
		// already set up.
		PortalFilterSettingUtil.hiddenFilter(args);
	}

	@Override
	public void filterContainerInit(FilterContainerInitEvent filterContainerInitEvent) {

	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// The view_trace button is shown only while tracing is enabled.
		this.getView().setVisible(TraceStack.isTraceEnabled(), "btn_view_trace");
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate operate = (AbstractOperate) args.getSource();
		String operateKey = operate.getOperateKey();
		// Both view operations work on a single record. Selecting more than one cancels the
		// operation before it runs; selecting none is not blocked here.
		if ("view".equals(operateKey) || "view_stack_trace".equals(operateKey)) {
			Object[] primaryKeyValues = args.getListSelectedData().getPrimaryKeyValues();
			if (primaryKeyValues.length > 1) {
				this.getView().showMessage(ResManager.loadKDString("只能选择一行。",
						"DataCopyExecutionListPlugin_0", "isc-iscb-platform-formplugin", new Object[0]));
				args.setCancel(true);
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		// Keys not matched below get nothing beyond the base class handling.
		String op = e.getOperateKey();
		if ("show_logs".equals(op)) {
			showLog(e);
		} else if ("redo".equals(op)) {
			redo(e, false);
		} else if ("cancel".equals(op)) {
			cancel(e);
		} else if ("attach_logs".equals(op)) {
			showAttachLog(e);
		} else if ("view_trace".equals(op)) {
			// Nothing is opened when no selected id comes back.
			Object selectedId = FormOpener.getSelectedId(this, e);
			if (selectedId != null) {
				TraceUtil.showTrace(this, D.l(selectedId));
			}
		} else if ("creator_redo".equals(op)) {
			redo(e, true);
		} else if ("time_analysis".equals(op)) {
			Object selectedId = FormOpener.getSelectedId(this, e);
			if (selectedId != null) {
				Map<String, Object> param = new HashMap<String, Object>(1);
				param.put("id", selectedId);
				FormOpener.showTabForm(this, "isc_exectime_analysis", null, param, null);
			}
		} else if ("show_tslogs".equals(op)) {
			showTimeStampLog(e);
		} else if ("view_stack_trace".equals(op)) {
			// Only the first accepted id is used. The job instance whose job_owner equals that
			// execution id is looked up through the cache and opened with the view_stack_trace
			// flag set.
			List<Object> successPkIds = e.getOperationResult().getSuccessPkIds();
			if (successPkIds.size() > 0) {
				QFilter filter = new QFilter("job_owner", "=", successPkIds.get(0));
				DynamicObject dataEntity =
						BusinessDataServiceHelper.loadSingleFromCache("isc_job_inst", "id", new QFilter[]{filter});
				if (dataEntity != null) {
					Map<String, Object> params = new HashMap<String, Object>(1);
					params.put("view_stack_trace", Boolean.TRUE);
					FormOpener.showView(this, "isc_job_inst", Long.valueOf(dataEntity.getLong("id")), params);
				}
			}			
		}
	}

	/**
	 * 显示时间戳更新日志
	 */
	private void showTimeStampLog(AfterDoOperationEventArgs e) {
		FormOpener.showList(this, "isc_data_ts_log", "task", e);
	}

	/**
	 * 显示附件日志
	 */
	private void showAttachLog(AfterDoOperationEventArgs e) {
		FormOpener.showList(this, "isc_attachment_log", "task", e);
	}

	private void cancel(AfterDoOperationEventArgs e) {
		// One cancel signal is sent per accepted id, keyed by its string form; rejected ids get
		// none.
		List<Object> successPkIds = e.getOperationResult().getSuccessPkIds();
		for (Object id : successPkIds) {
			SignalManager.sendCancelSignal(id.toString());
		}
	}

	private void showLog(AfterDoOperationEventArgs e) {
		ControlFilters filters = ((IListView) this.getView()).getControlFilters();
		// When the list has a modifytime filter, its value is passed on as execution_time_filter
		// so the log list opens with the same time range; otherwise it opens without it.
		ControlFilter controlFilter = filters.getFilters().get("modifytime");
		if (controlFilter != null) {
			Map<String, Object> params = new HashMap<String, Object>(1);
			params.put("execution_time_filter", controlFilter.getValue());
			FormOpener.showListWithParam(this, "isc_data_copy_exec_log", "data_copy_execution", e, params);
		} else {
			FormOpener.showList(this, "isc_data_copy_exec_log", "data_copy_execution", e);
		}
	}

	/**
	 * withContext is true only for creator_redo. Each accepted execution is either retried or
	 * counted as omitted, so success plus omitted equals the number of accepted ids.
	 */
	private void redo(AfterDoOperationEventArgs e, boolean withContext) {
		int success = 0;
		int ommitted = 0;
		// 取选择的数据的执行记录，重置状态并重新执行；方案有任务正在运行的忽略。
		for (Object id : e.getOperationResult().getSuccessPkIds()) {
			DynamicObject execution = BusinessDataServiceHelper.loadSingle(id, ISC_DATA_COPY_EXECUTION);
			// The running check queries saved records for this execution's trigger, not the
			// execution itself.
			if (isTriggerRunning(execution.getLong(DATA_COPY_TRIGGER_ID))) {
				ommitted++;
				continue;
			}

			retry(execution, withContext);
			success++;
		}
		showResult(success, ommitted);
	}

	/**
	 * For example, success 3 and omitted 1 gives the retried count, the ignored count with its
	 * reason, and the refresh hint, shown for 5000 ms; when both are 0 nothing is shown.
	 */
	private void showResult(int success, int ommitted) {
		StringBuilder sb = new StringBuilder();
		if (success > 0) {
			sb.append(ResManager.loadKDString("重试成功：",
					"DataCopyExecutionListPlugin_1", "isc-iscb-platform-formplugin", new Object[0])).append(success)
					.append(ResManager.loadKDString("个。",
							"DataCopyExecutionListPlugin_2", "isc-iscb-platform-formplugin", new Object[0]));
		}
		if (ommitted > 0) {
			sb.append(ResManager.loadKDString("忽略：",
					"DataCopyExecutionListPlugin_3", "isc-iscb-platform-formplugin", new Object[0])).append(ommitted)
					.append(ResManager.loadKDString("个。忽略原因：方案有任务正在运行；",
							"DataCopyExecutionListPlugin_4", "isc-iscb-platform-formplugin", new Object[0]));
		}
		if (sb.length() > 0) {
			sb.append(ResManager.loadKDString("请刷新列表查看进度。",
					"DataCopyExecutionListPlugin_5", "isc-iscb-platform-formplugin", new Object[0]));
			this.getView().showSuccessNotification(sb.toString(), Integer.valueOf(5000));
		}
	}

	private void retry(DynamicObject execution, boolean withContext) {
		// The reset is saved before the task starts, so the list can show the record as queued
		// with counts of -1 until the new run fills them in.
		execution.set("state", "C");// 重置为排队中
		execution.set("total_count", -1);
		execution.set("success_count", -1);
		execution.set("failed_count", -1);
		// 保存
		OperationServiceHelper.executeOperate("save", ISC_DATA_COPY_EXECUTION, new DynamicObject[] {execution},
				OperateOption.create());

		// Both branches end in innerRetry; the context branch only changes whose request context
		// it runs under.
		if (withContext) {
			innerRetryWithContext(execution);
		} else {
			innerRetry(execution);
		}
	}

	private void innerRetryWithContext(DynamicObject execution) {
		// The caller's context is captured first so the finally block can put it back even if the
		// retry throws, keeping the next record in a multi-row redo out of the creator's context.
		RequestContext currentContext = RequestContext.get();
		try {
			// 以创建者身份的上下文执行
			RequestContextCreator.restoreForMQ(ProxyUserUtil.createRequestContext(currentContext,
					execution.getDynamicObject("creator").getPkValue().toString()));
			innerRetry(execution);
		} finally {
			// 还原上下文，不然会影响后续操作,比如多选的情况下，先赋予了创建者的上下文，后续循环完成会有问题
			RequestContextCreator.restoreForMQ(currentContext);
		}
	}

	private void innerRetry(final DynamicObject execution) {
		// The trace id is derived from the execution id and the task runs with Caller.Front.
		TraceStack.trace(Caller.Front, TraceStack.getTraceId(D.l(execution.get("id"))), new TraceTask() {
			@Override
			public void run() {
				DataCopyTask.start(execution, false);
			}
		});
	}

	/**
	 * 是否有正在运行的执行记录
	 */
	public static boolean isTriggerRunning(long triggerId) {
		// Only executions of this trigger in state R are loaded, with just state and source_data.
		QFilter qFilter = new QFilter(DATA_COPY_TRIGGER_ID, "=", triggerId)
				.and("state", "in", new String[] {"R"});
		DynamicObject[] executions = BusinessDataServiceHelper.load(ISC_DATA_COPY_EXECUTION,
				"state, source_data", new QFilter[] {qFilter});

		int count = 0;
		for (DynamicObject e : executions) {
			// Only running executions whose source_data reads as null through D.s are counted; a
			// running one with source_data set does not block a redo.
			if (D.s(e.get("source_data")) == null) {
				// 表示在查询数据，算运行中
				count++;
			}
		}
		return count > 0;
	}
}
