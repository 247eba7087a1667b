/*
 * Backs the service-flow process instance form. On bind it loads the flow named by flow_id and
 * shows its dumped micro programs, or a failure message in the same field. After an operation, the
 * operation key selects one action for the current instance id: list its log, open its diagram,
 * resume, terminate, resume as the creator, or open the related job instance to view the stack
 * trace. Closing skips the unsaved-change check.
 */
package kd.isc.iscb.formplugin.sf;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.ShowStackTraceUtil;
import kd.isc.iscb.platform.core.connector.self.ProxyUserUtil;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.Flow;

public class ProcessInstFormPlugin extends AbstractListPlugin implements Const {

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		getModel().setValue("micro_program", "...");
		try {
			long id = D.l(getModel().getValue("flow_id"));
			Flow flow = ServiceFlowParser.getFlow(id);
			getModel().setValue("micro_program_tag", flow.dumpMicroPrograms());
		} catch (Throwable err) {
			getModel().setValue("micro_program_tag", String.format(
					ResManager.loadKDString("获取微流程失败，原因：%s", "ProcessInstFormPlugin_1", "isc-iscb-platform-formplugin", new Object[0]),
					ShowStackTraceUtil.getErrorMsg(err)));
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		try {
			String operateKey = args.getOperateKey();
			// The current instance id is read once and used by every branch.
			long id = D.l(getModel().getValue("id"));
			if ("show_log".equals(operateKey)) {
				// 显示流程日志
				FormOpener.showList(this, "isc_sf_proc_log", "proc_inst", Long.valueOf(id));
			} else if ("view_diagram".equals(operateKey)) {
				// 显示流程图
				Util.openProcessDiagram(this, id, null);
			} else if ("retry".equals(operateKey)) {
				// 重试
				ProcessTraceUtil.resume(id);
			} else if ("terminate".equals(operateKey)) {
				// 终止
				ProcessTraceUtil.terminate(id);
			} else if ("creator_retry".equals(operateKey)) {
				// 由流程的创建人重试
				creatorRetry(id);
			} else if("view_stack_trace".equals(operateKey)) {
				//查看运行堆栈
				//从流程找到对应的作业实例
				QFilter filter = new QFilter("job_owner", "=", id);
				// Looks up the job instance whose job_owner is this process instance; if none is
				// found, nothing opens.
				DynamicObject dataEntity = BusinessDataServiceHelper.loadSingleFromCache("isc_job_inst","id",new QFilter[] {filter});
				
				Map<String,Object> params = new HashMap<>(1);
				params.put("view_stack_trace", Boolean.TRUE);
				if (dataEntity != null) {
					FormOpener.showView(this, "isc_job_inst", Long.valueOf(dataEntity.getLong("id")), params);
				}
			}
		} catch (Exception e) {
			// Any exception from the branches is passed to D.e and the result rethrown.
			throw D.e(e);
		}
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		// Closing never prompts about changed data, since the field values set on bind would
		// otherwise count as edits.
		e.setCheckDataChange(false);
	}

	private void creatorRetry(long id) {
		// The caller's context is kept so it can be put back after the retry.
		RequestContext currentContext = RequestContext.get();
		DynamicObject obj = BusinessDataServiceHelper.loadSingle(Long.valueOf(id), "isc_sf_proc_inst", "creator");
		try {
			// Resume runs under a context built for the instance's creator, and the finally block
			// restores the caller's context even if resume throws.
			RequestContextCreator.restoreForMQ(
					ProxyUserUtil.createRequestContext(currentContext, obj.getDynamicObject("creator").getPkValue().toString()));
			ProcessTraceUtil.resume(id);
		} finally {
			RequestContextCreator.restoreForMQ(currentContext);
		}

	}

}
