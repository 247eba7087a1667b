/*
 * Drives a form where uploaded resource files are parsed into a main-resource grid and a
 * referenced-resource grid, then imported or deployed. Saving or the parse operation starts a
 * background parse job owned by the record's id. The import operation asks for confirmation, then
 * starts an import or deploy job chosen by resource type. Both paths reopen an existing job for
 * the same owner instead of starting a second one, and closing the job dialog runs "refresh",
 * which recolors grid cells. The row last clicked in each grid is cached in the page cache under
 * the grid's key, and the error, diff and omit actions read that row back.
 */
package kd.isc.iscb.formplugin.tools;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.dts.ImportDynamicObject;
import kd.isc.iscb.platform.core.imp.FileResourceImportJob;
import kd.isc.iscb.platform.core.imp.FileResourceParseJob;
import kd.isc.iscb.platform.core.imp.FileResourceUtil;
import kd.isc.iscb.platform.core.imp.WhiteListImportJob;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.JobInfo;
import kd.isc.iscb.platform.core.permission.ImportController;
import kd.isc.iscb.platform.core.solution.ResourceCenterDeployJob;
import kd.isc.iscb.platform.core.solution.SolutionResourceDeployJob;
import kd.isc.iscb.platform.core.util.DynamicObjectUtil;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.script.Script;

/**
 * Registered as row-click listener on both resource grids and as upload listener on the attachment
 * panel in registerListener, so entryRowClick, afterUpload and afterRemove only fire after that
 * registration.
 */
public class FileResourceImportFormPlugin extends AbstractFormPlugin implements RowClickEventListener, UploadListener {
	public static final String BTN_REF_RES_DIFF_COMP = "btn_ref_res_diff_comp";
	public static final String BTN_REF_RES_STACKTRACE = "btn_ref_res_stacktrace";
	public static final String BTN_MAIN_RES_DIFF_COMP = "btn_main_res_diff_comp";
	public static final String BTN_MAIN_RES_STACKTRACE = "btn_main_res_stacktrace";

	/**
	 * Field key of the stage value; READY, PARSING and PARSED allow parsing, PARSED and IMPORTING
	 * allow importing, and IMPORTING or IMPORTED lock the append/cover items.
	 */
	public static final String PROGRESS = "progress";
	public static final String PARSED = "PARSED";
	public static final String IMPORTING = "IMPORTING";
	public static final String IMPORTED = "IMPORTED";
	public static final String PARSING = "PARSING";
	public static final String READY = "READY";
	public static final String BILLNO = "billno";

	public static final String RES_TYPE = "res_type";
	public static final String MAIN_RESOURCES = "main_resources";
	public static final String REF_RESOURCES = "ref_resources";
	/**
	 * Used both as the operation key and as the confirm callback id, so afterDoOperation and
	 * confirmCallBack match on the same string.
	 */
	public static final String IMPORT = "import";
	/**
	 * Page-cache key holding the localized verb (deploy for solution entities, import otherwise)
	 * that setButtonImport inserts into its notification.
	 */
	public static final String IMPORT_TYPE = "import_type";
	public static final String BTN_MAIN_OMITTED_MSG = "btn_main_omitted_msg";
	public static final String BTN_REF_OMITTED_MSG = "btn_ref_omitted_msg";

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// Cached before setButtonImport runs, because that method reads this key to format its
		// message.
		getPageCache().put(IMPORT_TYPE, isSolution() ? ResManager.loadKDString("部署", "FileResourceImportFormPlugin_0", "isc-iscb-platform-formplugin") : ResManager.loadKDString("导入", "FileResourceImportFormPlugin_1", "isc-iscb-platform-formplugin"));
		setResType();
		setBillNo();
		String progress = D.s(getModel().getValue(PROGRESS));
		setButtonParse(progress);
		setButtonImport(progress);
		setVisibleByState(progress);
		setSaveByResIsEmpty();
		// setResType and setBillNo may have just written default values; clearing the flag keeps
		// those defaults from marking the form as modified.
		this.getModel().setDataChanged(false);
		// Per-row buttons start hidden; entryRowClick shows them only for a clicked row whose
		// state calls for them.
		getView().setVisible(false, BTN_REF_RES_STACKTRACE, BTN_MAIN_RES_STACKTRACE, BTN_MAIN_OMITTED_MSG, BTN_REF_OMITTED_MSG, "btn_main_force_cover");
		setStateColor();
	}

	/**
	 * True only when the entity custom parameter is one of the two solution-center keys; it
	 * selects deploy wording over import wording.
	 */
	private boolean isSolution() {
		Object entity = getView().getFormShowParameter().getCustomParam("entity");
		return "isc_solution_center".equals(entity) || "isc_solution_center_m".equals(entity);
	}

	/**
	 * Diff buttons appear once parsing has produced rows (PARSED, IMPORTING, IMPORTED);
	 * append/cover items are hidden once importing began. Example: READY hides diff buttons and
	 * shows the items.
	 */
	private void setVisibleByState(String progress) {
		getView().setVisible(PARSED.equals(progress) || IMPORTING.equals(progress) || IMPORTED.equals(progress), BTN_REF_RES_DIFF_COMP, BTN_MAIN_RES_DIFF_COMP);
		getView().setVisible(!(IMPORTING.equals(progress) || IMPORTED.equals(progress)), "item_append", "item_cover");
	}

	/**
	 * Save stays disabled until the attachment panel holds at least one file; re-evaluated after
	 * each upload or removal.
	 */
	private void setSaveByResIsEmpty() {
		AttachmentPanel attachmentPanel = this.getView().getControl("attachmentpanel");
		List<Map<String, Object>> list = attachmentPanel.getAttachmentData();
		this.getView().setEnable(!list.isEmpty(), "bar_save");
	}

	@Override
	public void afterUpload(UploadEvent evt) {
		setSaveByResIsEmpty();
	}

	@Override
	public void afterRemove(UploadEvent evt) {
		setSaveByResIsEmpty();
	}

	/**
	 * Import needs both an importable stage and at least one main resource, but the reminder
	 * notification shows whenever the stage is importable, even with an empty main grid.
	 */
	private void setButtonImport(String progress) {
		boolean isImportable = (PARSED.equals(progress) || IMPORTING.equals(progress));
		boolean isMainResEmpty = getModel().getEntryEntity(MAIN_RESOURCES).isEmpty();
		getView().setEnable(isImportable && !isMainResEmpty, "btn_import");
		if (isImportable) {
			getView().showSuccessNotification(String.format(ResManager.loadKDString("请检查资源文件数据，确认后再点击“%s”。", "FileResourceImportFormPlugin_25", "isc-iscb-platform-formplugin"), getPageCache().get(IMPORT_TYPE)), 3000);
		}
	}

	private void setButtonParse(String progress) {
		boolean isParseable = "PARSING".equals(progress) || "PARSED".equals(progress) || "READY".equals(progress);
		getView().setEnable(isParseable, "btn_parse");
	}

	/**
	 * Only an empty bill number gets a generated one, the Hash.mur32 of a random UUID, so an
	 * existing number is never replaced on rebind.
	 */
	private void setBillNo() {
		Object billno = D.s(getModel().getValue(BILLNO));
		if (billno == null) {
			getModel().setValue(BILLNO, Hash.mur32(UUID.randomUUID().toString()));
		}
	}

	/**
	 * Stores the entity's title, not its key; with no entity parameter it falls back to the
	 * metadata schema entity.
	 */
	private void setResType() {
		if (D.s(this.getModel().getValue(RES_TYPE)) == null) {
			String entity = (String) getView().getFormShowParameter().getCustomParam("entity");
			if (entity == null) {
				entity = "isc_metadata_schema";
			}
			this.getModel().setValue(RES_TYPE, FileResourceUtil.getEntityTitle(entity));
		}
	}

	/**
	 * Both save and parse start the parse job; import and force-cover only open a confirm box, and
	 * the real work runs in confirmCallBack under separate callback ids.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		if ("save".equals(e.getOperateKey())) {
			startParsingFiles();
		} else if ("parse".equals(e.getOperateKey())) {
			startParsingFiles();
		} else if (IMPORT.equals(e.getOperateKey())) {
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(IMPORT, this);
			this.getView().showConfirm(getConfirmTips(), MessageBoxOptions.YesNo, confirmCallBacks);
		} else if ("view_main_res_error".equals(e.getOperateKey())) {
			showStackTrace(MAIN_RESOURCES, "t_iscb_dts_imp_mrs2");
		} else if ("view_ref_res_error".equals(e.getOperateKey())) {
			showStackTrace(REF_RESOURCES, "t_iscb_dts_imp_rrs2");
		} else if ("main_res_diff_comp".equals(e.getOperateKey())) {
			showDiffComp(MAIN_RESOURCES, "t_iscb_dts_imp_mrs2");
		} else if ("ref_res_diff_comp".equals(e.getOperateKey())) {
			showDiffComp(REF_RESOURCES, "t_iscb_dts_imp_rrs2");
		} else if ("ref_res_mode_update".equals(e.getOperateKey())) {
			setResMode("UPDATE", ResManager.loadKDString("覆盖", "FileResourceImportFormPlugin_3", "isc-iscb-platform-formplugin"));
		} else if ("ref_res_mode_insert".equals(e.getOperateKey())) {
			setResMode("INSERT", ResManager.loadKDString("关联", "FileResourceImportFormPlugin_4", "isc-iscb-platform-formplugin"));
		} else if ("view_main_res_omit".equals(e.getOperateKey())) {
			showOmitMessage("main_resources", "main_importing_operation", "main_res_type", "main_res_pk", "main_res_trace");
		} else if ("view_ref_res_omit".equals(e.getOperateKey())) {
			showOmitMessage("ref_resources", "ref_importing_operation", "ref_res_type", "ref_res_pk", "ref_res_trace");
		} else if ("btn_main_force_cover".equals(e.getOperateKey())) {
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("force_import", this);
			this.getView().showConfirm(getConfirmTips(), MessageBoxOptions.YesNo, confirmCallBacks);
		} else if ("refresh".equals(e.getOperateKey())) {
			setStateColor();
		}
	}

	/**
	 * Highlights the local-time cell when a local time exists and differs from the resource time;
	 * a null local time stays black. Since Timestamp.equals(null) is false, a local time with no
	 * resource time is highlighted.
	 */
	private void setLocalTimeColor(String entryKey, String localTimeKey, String resTimeKey) {

		DynamicObjectCollection resources = getModel().getDataEntity(true).getDynamicObjectCollection(entryKey);
		List<CellStyle> styles = new ArrayList<>(resources.size());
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
	 * Finished states (SUCCESS, FAILED) color the per-row state column; READY colors local-time
	 * cells instead; any other state leaves the grids unstyled.
	 */
	private void setStateColor() {
		String state = D.s(getModel().getValue("state"));
		if ("SUCCESS".equals(state) || "FAILED".equals(state)) {
			setStateColor(MAIN_RESOURCES, "main_state");
			setStateColor(REF_RESOURCES, "ref_state");
		} else if (READY.equals(state)) {
			setLocalTimeColor(MAIN_RESOURCES, "main_local_time", "main_res_time");
			setLocalTimeColor(REF_RESOURCES, "ref_local_time", "ref_res_time");
		}
	}

	/**
	 * One style is added for every row, so rows with other states get a style without a fore color
	 * and row indexes stay aligned.
	 */
	private void setStateColor(String entryKey, String stateKey) {
		DynamicObjectCollection resources = getModel().getDataEntity(true).getDynamicObjectCollection(entryKey);
		List<CellStyle> styles = new ArrayList<CellStyle>(resources.size());
		for (int i = 0; i < resources.size(); i++) {
			DynamicObject entry = resources.get(i);
			CellStyle cellStyle = new CellStyle();
			cellStyle.setRow(i);
			cellStyle.setFieldKey(stateKey);
			Object stateValue = entry.get(stateKey);
			if ("SUCCESS".equals(stateValue)) {
				cellStyle.setForeColor("#1BA854"); //绿色
			} else if ("FAILED".equals(stateValue)) {
				cellStyle.setForeColor("#FB2323"); //红色
			} else if ("OMITTED".equals(stateValue)) {
				cellStyle.setForeColor("#F08705");
			}
			styles.add(cellStyle);
		}
		EntryGrid grid = this.getView().getControl(entryKey);
		grid.setCellStyle(styles);
	}

	/**
	 * Works on the row cached by entryRowClick, not the grid selection; the type column holds an
	 * entity title, which is mapped back to the entity name before the primary key is parsed.
	 */
	private void showOmitMessage(String entryKey, String operation, String type, String resId, String sourceTrace) {
		int row = D.i(getPageCache().get(entryKey));
		DynamicObject entryRowEntity = getModel().getEntryRowEntity(entryKey, row);
		String entityTitle = D.s(entryRowEntity.get(type));
		String entityName = FileResourceUtil.getEntityName(entityTitle);
		String pk = D.s(entryRowEntity.get(resId));
		Object id = FileResourceUtil.parseResPK(pk, entityName);
		String op = D.s(entryRowEntity.get(operation));
		String importSourceTrace = D.s(entryRowEntity.get(sourceTrace));
		// The reason text comes from the same import check applied to this row's operation,
		// entity, id and source trace.
		String omittedMsg = ImportController.checkImportResource(op, entityName, id, importSourceTrace);
		// White-list rows always get the fixed message instead of the computed reason.
		if ("isc_white_list".equals(entityName)) {
			omittedMsg = ResManager.loadKDString("此白名单在当前环境中许可状态为正常，无需导入", "FileResourceImportFormPlugin_5", "isc-iscb-platform-formplugin");
		}
		FormOpener.showMessage(this, ResManager.loadKDString("忽略原因", "FileResourceImportFormPlugin_6", "isc-iscb-platform-formplugin"), omittedMsg);
	}

	/**
	 * The two prompt variants differ only in the heading and the first check item; items two and
	 * three share resource keys.
	 */
	private String getConfirmTips() {
		if (isSolution()) {
			return ResManager.loadKDString("部署前，请确认下列内容已检查完毕：", "FileResourceImportFormPlugin_26", "isc-iscb-platform-formplugin") + "\r\n"
					+ ResManager.loadKDString("1、检查资源导入方式(避免误覆盖已存在内容)", "FileResourceImportFormPlugin_8", "isc-iscb-platform-formplugin") + "\r\n"
					+ ResManager.loadKDString("2、通过差异比较对比与系统现有资源的差异", "FileResourceImportFormPlugin_9", "isc-iscb-platform-formplugin") + "\r\n"
					+ ResManager.loadKDString("3、若存在主资源解析失败，请确认错误信息", "FileResourceImportFormPlugin_10", "isc-iscb-platform-formplugin");
		}
		return ResManager.loadKDString("导入前，请确认下列内容已检查完毕：", "FileResourceImportFormPlugin_27", "isc-iscb-platform-formplugin") + "\r\n"
		+ ResManager.loadKDString("1、检查资源导入方式（主资源仅支持覆盖）", "FileResourceImportFormPlugin_12", "isc-iscb-platform-formplugin") + "\r\n"
		+ ResManager.loadKDString("2、通过差异比较对比与系统现有资源的差异", "FileResourceImportFormPlugin_9", "isc-iscb-platform-formplugin") + "\r\n"
		+ ResManager.loadKDString("3、若存在主资源解析失败，请确认错误信息", "FileResourceImportFormPlugin_10", "isc-iscb-platform-formplugin");
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		// Only a Yes answer continues; any other result ends the callback here.
		super.confirmCallBack(evt);
		super.confirmCallBack(evt);
		if (evt.getResult() != MessageBoxResult.Yes) {
			return;
		}
		if (IMPORT.equals(evt.getCallBackId())) {
			startImportingFiles();
		} else if ("force_import".equals(evt.getCallBackId())) {
			forceCover();
			// Refresh makes setStateColor repaint the state column with the new SUCCESS values.
			getView().invokeOperation("refresh");
		}
	}

	/**
	 * Imports the stored content of the selected main rows directly in this request, without a
	 * job, and rejects more than ten rows with a tip. Example: three selected rows give three
	 * entry ids, three contents and three SUCCESS updates.
	 */
	private void forceCover() {
		EntryGrid entryGrid = (EntryGrid) this.getControl(MAIN_RESOURCES);
		int[] selectRows = entryGrid.getSelectRows();
		if (selectRows.length > 10) {
			String TIP = ResManager.loadKDString("最多只能选择10条", "FileResourceImportFormPlugin_34", "isc-iscb-platform-formplugin");
			this.getView().showTipNotification(TIP);
			return;
		}
		DynamicObjectCollection mainResources = this.getModel().getEntryEntity(MAIN_RESOURCES);
		List<Object> entryid = new ArrayList<>(selectRows.length);
		for (int idx : selectRows) {
			// Grid selection indexes are mapped to entry ids through the model's main-resource
			// collection.
			entryid.add(mainResources.get(idx).getLong("id"));
		}
		List<String> contents = loadRes(entryid);
		// Entry states are written only after this call returns, so an exception here leaves every
		// row's state unchanged.
		ImportDynamicObject.innerImport(contents);
		for (Object id : entryid) {
			FileResourceUtil.setEntryState("T_ISCB_DTS_IMP_MRS2", D.l(id), "SUCCESS", null);
		}
		String TIP = ResManager.loadKDString("覆盖成功", "FileResourceImportFormPlugin_33", "isc-iscb-platform-formplugin");
		this.getView().showSuccessNotification(TIP);
	}

	/**
	 * Builds one "?" and one BIGINT type per id, so the IN list always matches the bound values;
	 * rows come back in fseq order, not in input order.
	 */
	private List<String> loadRes(List<Object> entryids) {
		// The connection is closed in finally, whether the query succeeds or throws.
		Connection cn = TX.getConnection("ISCB", true);
		List<String> placeholdList = new ArrayList<>(entryids.size());
		List<Integer> types = new ArrayList<>(entryids.size());
		for (int i = 0; i < entryids.size(); i++) {
			placeholdList.add("?");
			types.add(Types.BIGINT);
		}
		String placehold = String.join(",", placeholdList);
		try {
			String sql = "SELECT fcontent FROM T_ISCB_DTS_IMP_MRS2 WHERE FENTRYID in (" + placehold + ") ORDER BY fseq";
			List<DataRow> rows = DbUtil.executeList(cn, sql, entryids, types);
			List<String> contents = new ArrayList<>(rows.size());
			for (DataRow row : rows)
				contents.add(D.s(row.get("fcontent")));
			return contents;
		} finally {
			DbUtil.close(cn);
		}
	}

	/**
	 * If a job owned by this record already exists, the first one is reopened instead of starting
	 * a new job. The "imported" action id later lets closedCallBack trigger a refresh.
	 */
	private void startImportingFiles() {
		IDataModel model = this.getModel();
		long id = D.l(model.getValue("id"));
		List<JobInfo> jobs = JobEngine.getJobsWithOwnerId(id);
		if (jobs.isEmpty()) {
			Object resType = this.getModel().getValue(RES_TYPE);
			Job job;
			// Checks run in this order on substrings of the resource type: solution deploy, then
			// resource-center deploy, then white list, and any other or null type uses the generic
			// import job.
			if (resType != null && resType.toString().contains("isc_solution_center")) {
				job = new SolutionResourceDeployJob(id, String.format(ResManager.loadKDString("方案部署，批号：%s", "FileResourceImportFormPlugin_28", "isc-iscb-platform-formplugin"), model.getValue("billno")));
			} else if (resType != null && resType.toString().contains("isc_resouce_center")) {
				job = new ResourceCenterDeployJob(id, String.format(ResManager.loadKDString("资源部署，批号：%s", "FileResourceImportFormPlugin_29", "isc-iscb-platform-formplugin"), model.getValue("billno")));
			} else if (resType != null && resType.toString().contains("isc_white_list")) {
				job = new WhiteListImportJob(id, String.format(ResManager.loadKDString("资源导入，批号：%s", "FileResourceImportFormPlugin_30", "isc-iscb-platform-formplugin"), model.getValue("billno")));
			} else {
				job = new FileResourceImportJob(id, String.format(ResManager.loadKDString("资源导入，批号：%s", "FileResourceImportFormPlugin_30", "isc-iscb-platform-formplugin"), model.getValue("billno")));
			}
			FormOpener.startJob(this, job, "imported");
		} else {
			JobInfo jobInfo = jobs.get(0);
			FormOpener.reopenJob(this, jobInfo.getId(), jobInfo.getTitle(), "imported");
		}
	}

	/**
	 * Same pattern as importing, with one parse job kind and the "parsed" action id.
	 */
	private void startParsingFiles() {
		IDataModel model = this.getModel();
		long id = D.l(model.getValue("id"));
		List<JobInfo> jobs = JobEngine.getJobsWithOwnerId(id);
		if (jobs.isEmpty()) {
			Job job = new FileResourceParseJob(id, String.format(ResManager.loadKDString("资源解析，批号：%s", "FileResourceImportFormPlugin_31", "isc-iscb-platform-formplugin"), model.getValue("billno")));
			FormOpener.startJob(this, job, "parsed");
		} else {
			JobInfo jobInfo = jobs.get(0);
			FormOpener.reopenJob(this, jobInfo.getId(), jobInfo.getTitle(), "parsed");
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String action = evt.getActionId();
		if ("parsed".equals(action) || "imported".equals(action)) {
			getView().invokeOperation("refresh");
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		EntryGrid entryGrid = (EntryGrid) this.getView().getControl(MAIN_RESOURCES);
		entryGrid.addRowClickListener(this);
		entryGrid = (EntryGrid) this.getView().getControl(REF_RESOURCES);
		entryGrid.addRowClickListener(this);
		AttachmentPanel attachmentPanel = this.getView().getControl("attachmentpanel");
		attachmentPanel.addUploadListener(this);
	}

	@Override
	public void entryRowClick(RowClickEvent e) {
		EntryGrid entryGrid = (EntryGrid) e.getSource();
		int row = e.getRow();
		String entryKey = entryGrid.getKey();
		getPageCache().put(entryKey, String.valueOf(row));
		getView().setVisible(isFailed(entryKey, row), getBtnStackTrace(entryKey));
		getView().setVisible(hasLocalTime(entryKey, row), getBtnDiffComp(entryKey));
		getView().setVisible(isOmitted(entryKey, row), getBtnOmittedStackTrace(entryKey));
	}

	/**
	 * Only the main grid also exposes the force-cover button next to its omit button.
	 */
	private String[] getBtnOmittedStackTrace(String entryKey) {
		return MAIN_RESOURCES.equals(entryKey) ? new String[] { BTN_MAIN_OMITTED_MSG, "btn_main_force_cover" } : new String[] { BTN_REF_OMITTED_MSG };
	}

	private boolean isOmitted(String entryKey, int row) {
		if (MAIN_RESOURCES.equals(entryKey)) {
			return "OMITTED".equals(getModel().getValue("main_state", row));
		}
		return "OMITTED".equals(getModel().getValue("ref_state", row));
	}

	/**
	 * Applies the mode to every selected referenced row and colors the operation cell, red for
	 * UPDATE and black otherwise; with no selection it only shows an error. The success message
	 * reports the count, for example two rows and the cover title.
	 */
	private void setResMode(String mode, String title) {
		EntryGrid entryGrid = (EntryGrid) this.getView().getControl(REF_RESOURCES);
		int[] rows = entryGrid.getSelectRows();
		if (rows.length == 0) {
			getView().showErrorNotification(ResManager.loadKDString("请选择需要变更导入方式的依赖资源。", "FileResourceImportFormPlugin_17", "isc-iscb-platform-formplugin"));
		} else {
			List<CellStyle> styles = new ArrayList<>(rows.length);
			for (int row : rows) {
				getModel().setValue("ref_importing_operation", mode, row);
				CellStyle cellStyle = new CellStyle();
				cellStyle.setRow(row);
				cellStyle.setFieldKey("ref_importing_operation");
				if ("UPDATE".equals(mode)) {
					cellStyle.setForeColor("red");
				} else {
					cellStyle.setForeColor("black");
				}
				styles.add(cellStyle);
			}
			EntryGrid grid = this.getView().getControl(REF_RESOURCES);
			grid.setCellStyle(styles);
			getView().showSuccessNotification(String.format(ResManager.loadKDString("选定的%1$s个依赖资源已被设置为“%2$s”导入方式。", "FileResourceImportFormPlugin_32", "isc-iscb-platform-formplugin"), rows.length, title));
		}
	}

	/**
	 * Needs exactly one selected row, but reads the row cached by entryRowClick. It loads that
	 * entry's stored JSON and type, loads the current local object by the parsed id, and shows
	 * local as old against resource as new.
	 */
	private void showDiffComp(String entryKey, String entryTable) {
		EntryGrid entryGrid = (EntryGrid) this.getView().getControl(entryKey);
		int[] rows = entryGrid.getSelectRows();
		if (rows.length != 1) {
			getView().showTipNotification(ResManager.loadKDString("只能选择一行依赖资源与其历史版本比较。", "FileResourceImportFormPlugin_21", "isc-iscb-platform-formplugin"), 1500);
		} else {
			int row = D.i(getPageCache().get(entryKey));
			long entryId = D.l(getModel().getEntryRowEntity(entryKey, row).get("id"));
			// The table name comes from the fixed constant passed by afterDoOperation; only the
			// entry id is a bound parameter.
			String sql = "SELECT fcontent,ftype FROM " + entryTable + " WHERE fentryid = ?";
			Connection cn = TX.getConnection("ISCB", true);
			try {
				DataRow data = DbUtil.executeRow(cn, sql, Collections.singletonList(entryId), Collections.singletonList(Types.BIGINT));
				Map<String, Object> res = (Map<String, Object>) Script.parseJson((String) data.get("fcontent"));
				String entity = FileResourceUtil.getEntityName((String) data.get("ftype"));
				Object id = FileResourceUtil.parseResPK(D.s(res.get("id")), entity);
				DynamicObject obj = BusinessDataServiceHelper.loadSingle(id, entity);
				Map<String, Object> local = DynamicObjectUtil.object2Map(obj);
				FormOpener.showDiffComp(this, entity, local, ResManager.loadKDString("本地内容（旧）", "FileResourceImportFormPlugin_22", "isc-iscb-platform-formplugin"), res, ResManager.loadKDString("资源内容（新）", "FileResourceImportFormPlugin_23", "isc-iscb-platform-formplugin"));
			} finally {
				DbUtil.close(cn);
			}
		}
	}

	/**
	 * Fetches the stored stack trace for the cached row and shows it in the error dialog's detail
	 * area.
	 */
	private void showStackTrace(String entryKey, String entryTable) {
		int row = D.i(getPageCache().get(entryKey));
		long entryId = D.l(getModel().getEntryRowEntity(entryKey, row).get("id"));
		String sql = "SELECT fstack_trace FROM " + entryTable + " WHERE fentryid = ?";
		Connection cn = TX.getConnection("ISCB", true);
		try {
			String stacktrace = (String) DbUtil.executeScalar(cn, sql, Collections.singletonList(entryId), Collections.singletonList(Types.BIGINT));
			FormOpener.showErrorMessage(getView(), ResManager.loadKDString("请点击“查看详情”查看更多信息", "FileResourceImportFormPlugin_24", "isc-iscb-platform-formplugin"), stacktrace);
		} finally {
			DbUtil.close(cn);
		}
	}

	private String getBtnDiffComp(String entryKey) {
		if (MAIN_RESOURCES.equals(entryKey)) {
			return BTN_MAIN_RES_DIFF_COMP;
		}
		return BTN_REF_RES_DIFF_COMP;
	}

	/**
	 * A row index of -1 counts as having a local time, so the diff button is shown in that case.
	 */
	private Boolean hasLocalTime(String entryKey, int row) {
		if (row == -1) {
			return Boolean.TRUE;
		}
		if (MAIN_RESOURCES.equals(entryKey)) {
			return getModel().getValue("main_local_time", row) != null;
		}
		return getModel().getValue("ref_local_time", row) != null;
	}

	private String getBtnStackTrace(String entryKey) {
		if (MAIN_RESOURCES.equals(entryKey)) {
			return BTN_MAIN_RES_STACKTRACE;
		}
		return BTN_REF_RES_STACKTRACE;
	}

	/**
	 * Visibility of the stack-trace button depends only on the row's state being FAILED in the
	 * matching grid.
	 */
	private boolean isFailed(String entryKey, int row) {
		if (MAIN_RESOURCES.equals(entryKey)) {
			return "FAILED".equals(getModel().getValue("main_state", row));
		}
		return "FAILED".equals(getModel().getValue("ref_state", row));
	}
}
