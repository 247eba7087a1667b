/*
 * Backs the solution deployment form, where a parsed solution package is reviewed and then
 * imported. An import of a solution-center resource marks that solution as deployed in the ISCB
 * database. The two mode operations rewrite the import mode of the selected main resources and
 * colour those cells. On first binding in the PARSED state, local-time cells are coloured and a
 * deployment tip is shown. Closing the form either deletes the deployment record or reports the
 * import back to the parent, depending on the "progress" value.
 */
package kd.isc.iscb.formplugin.solution;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.util.dt.D;

public class SolutionDeployFormPlugin extends AbstractFormPlugin {

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		if ("import".equals(operateKey)) {
			// A substring match is used, so any res_type value containing the solution-center key
			// counts. The solution row is then located by the resource id held in "resid".
			if (D.s(getModel().getValue("res_type")).contains("isc_solution_center")) {// 导入方案时标记为已部署
				long solutionId = D.l(getModel().getValue("resid"));
				DB.execute(DBRoute.of("ISCB"), "UPDATE T_ISC_SOLUTION_CENTER SET fis_deployed = '1' WHERE FID = ?",
						new Object[] { solutionId });
			}
		} else if ("main_res_mode_update".equals(operateKey)) {
			// The mode code is written into each selected row. The localized caption is only used
			// in the success message built by setResMode.
			setResMode("UPDATE",
					ResManager.loadKDString("覆盖", "SolutionDeployFormPlugin_0",
							"isc-iscb-platform-formplugin", new Object[0]));
		} else if ("main_res_mode_insert".equals(operateKey)) {
			setResMode("INSERT",
					ResManager.loadKDString("新增", "SolutionDeployFormPlugin_1",
							"isc-iscb-platform-formplugin", new Object[0]));
		}
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		String progress = D.s(getModel().getValue("progress"));
		// Closing while progress is still PARSED deletes this deployment record by its own id.
		// With IMPORTED, the record is kept and the parent gets the resource id plus a true
		// progress flag.
		if ("PARSED".equals(progress)) {
			DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("isc_dts_solution_deploy"),
					new Object[] { getModel().getValue("id") });
		} else if ("IMPORTED".equals(progress)) {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("id", getModel().getValue("resid"));
			params.put("progress", Boolean.TRUE);
			getView().returnDataToParent(params);// 传递导入结果给父界面
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// The page-cache flag is stored a few lines below, so later bindings of the same page skip
		// the colouring and the tip once it has been set.
		if (!D.x(getPageCache().get("initialized")) && "PARSED".equals(getModel().getValue("progress"))) {
			setLocalTimeColor("main_resources", "main_local_time", "main_res_time");
			setLocalTimeColor("ref_resources", "ref_local_time", "ref_res_time");
			getPageCache().put("initialized", "true");
			// The parent counts as the solution center if either its custom "billFormId" parameter
			// or its own form id matches, so both ways of opening this form show the tip.
			String billFormId = D.s(getView().getParentView().getFormShowParameter().getCustomParam("billFormId"));
			String formId = getView().getParentView().getFormShowParameter().getFormId();
			if ("isc_solution_center".equals(billFormId) || "isc_solution_center".equals(formId)) {
				String title = ResManager.loadKDString("部署提示", "SolutionDeployFormPlugin_3",
						"isc-iscb-platform-formplugin", new Object[0]);
				String detail = ResManager.loadKDString(
						"主资源导入默认为“新增”模式。若需要进行资源覆盖，请勾选合适的主资源点击“设为覆盖模式”按钮，以免已存在资源被忽略!",
						"SolutionDeployFormPlugin_4", "isc-iscb-platform-formplugin", new Object[0]);
				FormOpener.showMessage(this, title, detail);
			}
		}
	}

	/**
	 * Builds one style per entry row, keyed by row index and the local-time field. The cell turns
	 * orange only when the local time is present and differs from the resource time. For example,
	 * local null gives black, and local equal to the resource time gives black. Because every row
	 * gets a style, earlier colours are overwritten.
	 */
	private void setLocalTimeColor(String entryKey, String localTimeKey, String resTimeKey) {
		DynamicObjectCollection resources = getModel().getDataEntity(true).getDynamicObjectCollection(entryKey);
		List<CellStyle> styles = new ArrayList<CellStyle>(resources.size());
		for (int i = 0; i < resources.size(); i++) {
			DynamicObject entry = resources.get(i);
			Timestamp localTime = D.t(entry.get(localTimeKey));
			Timestamp resTime = D.t(entry.get(resTimeKey));
			CellStyle cellStyle = new CellStyle();
			cellStyle.setRow(i);
			cellStyle.setFieldKey(localTimeKey);
			if (localTime != null && !localTime.equals(resTime)) {
				cellStyle.setForeColor("#ee812a");
			} else {
				cellStyle.setForeColor("black");
			}
			styles.add(cellStyle);
		}
		EntryGrid grid = this.getView().getControl(entryKey);
		grid.setCellStyle(styles);
	}

	/**
	 * Needs at least one selected row in the main-resource grid; with none, it only shows an
	 * error. Styles are set only for the selected rows, so other rows keep whatever colour they
	 * had.
	 */
	private void setResMode(String mode, String title) {
		EntryGrid entryGrid = this.getView().getControl("main_resources");
		int[] rows = entryGrid.getSelectRows();
		if (rows.length == 0) {
			getView().showErrorNotification(ResManager.loadKDString("请选择需要变更导入方式的主资源。",
					"SolutionDeployFormPlugin_2", "isc-iscb-platform-formplugin", new Object[0]));
		} else {
			List<CellStyle> styles = new ArrayList<CellStyle>(rows.length);
			for (int row : rows) {
				getModel().setValue("main_importing_operation", mode, row);
				CellStyle cellStyle = new CellStyle();
				cellStyle.setRow(row);
				cellStyle.setFieldKey("main_importing_operation");
				// UPDATE (overwrite) cells are shown in red to set them apart from the default
				// INSERT mode.
				if ("UPDATE".equals(mode)) {
					cellStyle.setForeColor("red");
				} else {
					cellStyle.setForeColor("black");
				}
				styles.add(cellStyle);
			}
			EntryGrid grid = this.getView().getControl("main_resources");
			grid.setCellStyle(styles);
			// The message fills in the selected-row count and the caption. For example, three rows
			// set to the update caption report 3 and that caption.
			this.getView()
					.showSuccessNotification(String
							.format(ResManager.loadKDString("选定的%1$s个主资源已被设置为“%2$s”导入方式。",
									"SolutionDeployFormPlugin_6", "isc-iscb-platform-formplugin", new Object[0]),
									rows.length, title));
		}
	}
}
