package kd.isc.iscb.formplugin.job;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.util.dt.D;

/**
 * Job instance list: retry, immediate run, cancel and stack-trace view for the selected rows.
 */
public class JobInstanceListPlugin extends AbstractListPlugin implements Const {

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		Object source = args.getSource();
		if (source instanceof Donothing) {
			String operateKey = ((Donothing) source).getOperateKey();
			if ("view_stack_trace".equals(operateKey)) {
				Object[] ids = args.getListSelectedData().getPrimaryKeyValues();
				// The stack-trace view takes a single row, so selecting more than one cancels the
				// operation.
				if (ids.length > 1) {
					getView().showTipNotification(ResManager.loadKDString("只能选择一行。", "JobInstanceListPlugin_0", "isc-iscb-platform-formplugin"));
					args.setCancel(true);
				}
			}
		}
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		super.afterDoOperation(evt);
		try {
			// A null operation result counts as no successful rows, so nothing below runs.
			List<Object> successPkIds = evt.getOperationResult() != null ? evt.getOperationResult().getSuccessPkIds() : Collections.<Object>emptyList();
			if (!successPkIds.isEmpty()) {
				if (evt.getSource() instanceof AbstractOperate) {
					AbstractOperate operate = (AbstractOperate) evt.getSource();
					if ("retry".equals(operate.getOperateKey())) {
						// The engine is notified once, and only when at least one failed job was
						// actually reset.
						boolean affected = false;
						for (Object pk : successPkIds) {
							if (JobEngine.resetFailedJob(D.l(pk))) {
								affected = true;
							}
						}
						if (affected) {
							JobEngine.notify(System.currentTimeMillis());
						}
					} else if ("direct_exec".equals(operate.getOperateKey())) {
						for (Object pk : successPkIds) {
							long id = D.l(pk);
							JobEngine.startImmediately(id);
						}
					} else if ("cancel".equals(operate.getOperateKey())) {
						for (Object pk : successPkIds) {
							long id = D.l(pk);
							JobEngine.cancel(id);
						}
					} else if ("view_stack_trace".equals(operate.getOperateKey())) {
						// Only one row can reach here, since beforeDoOperation cancels multi-row
						// selections. The flag passed is the one JobInstanceFormPlugin checks in
						// afterBindData.
						Object selectedId = FormOpener.getSelectedId(this, evt);
						if (selectedId != null) {
							Map<String, Object> params = new HashMap<>(1);
							params.put("view_stack_trace", true);
							FormOpener.showView(this, "isc_job_inst", D.l(selectedId), params);
						}
					}
				}
			}
		} catch (Exception e) {
			throw D.e(e);
		}
	}	
}
