/*
 * After the deploy operation, passes the selected row's id to DeployUtil.deploy. The list is
 * refreshed when a form closes with the action id importschema or imported.
 */
package kd.isc.iscb.formplugin.solution;

import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.util.dt.D;

/**
 * 我的方案（isc_solution_center 的列表）：部署所选的方案，部署完成后刷新列表
 */
public class SolutionCenterListPlugin extends AbstractListPlugin {

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		if ("deploy".equals(e.getOperateKey())) {
			Object id = FormOpener.getSelectedId(this, e);
			// Deployment runs only when the selected id yields a value above zero.
			if (D.l(id) > 0) {
				DeployUtil.deploy(getView(), this, D.l(id));
			}
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		if ("importschema".equals(e.getActionId()) || "imported".equals(e.getActionId())) {
			getView().invokeOperation("refresh");
		}
	}
}
