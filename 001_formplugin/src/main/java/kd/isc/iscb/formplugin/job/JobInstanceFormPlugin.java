/*
 * Backs the job instance form. Before binding, it copies the type into type_number and shows the
 * view-owner button only when the job has a nonzero owner id and a factory found for its type
 * names an owner entity. The view_job_owner operation opens that owner record. When the form is
 * opened with view_stack_trace set on a running job, it submits a stack trace task for the job id
 * and opens the stack trace form.
 */
package kd.isc.iscb.formplugin.job;

import java.util.EventObject;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.task.StackTraceTask;
import kd.isc.iscb.platform.core.task.TaskManager;
import kd.isc.iscb.util.dt.D;

public class JobInstanceFormPlugin extends AbstractFormPlugin  {
	
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		getView().setVisible(hasOwnerViewer(), "btn_view_job_owner");
		IDataModel m = getModel();
		m.setValue("type_number", m.getValue("type"));
		// Clears the dirty flag so the copied value alone does not count as an unsaved change.
		m.setDataChanged(false);
	}

	private boolean hasOwnerViewer() {
		return getOwnerId() != 0 && getOwnerEntity() != null;
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String op = args.getOperateKey();
		if ("view_job_owner".equals(op)) {
			long id = getOwnerId();
			String entity = getOwnerEntity();
			FormOpener.showView(this, entity, id);
		}
	}

	private long getOwnerId() {
		return D.l(getModel().getValue("job_owner"));
	}
	
	private String getOwnerEntity() {
		String type = D.s(getModel().getValue("type"));
		JobFactory factory = JobEngine.findFactory(type);
		return factory == null ? null : factory.getOwnerEntity();
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
		if(params != null && params.get("view_stack_trace") != null && D.x(params.get("view_stack_trace")) && "RUNNING".equals(D.s(getModel().getValue("state")))){
			TaskManager.submit(new StackTraceTask(D.l(getModel().getValue("id"))));
			FormOpener.showStackTraceForm(this, D.l(getModel().getValue("id")));
		}
	}
	
}
