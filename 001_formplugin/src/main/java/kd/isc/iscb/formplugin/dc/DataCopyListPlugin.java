/*
 * Drives the list view of data copy schemas. After each toolbar operation it branches on the
 * operation key to open related lists, forms, export and import dialogs or the topology view. A
 * batch category change comes back through closedCallBack and rewrites the category on both the
 * schema table and the trigger table, in batches of id placeholders. Editing is intercepted in
 * beforeDoOperation: if enabled triggers reference the schema, the user must confirm, and then
 * confirmCallBack disables them before opening the edit tab.
 */
package kd.isc.iscb.formplugin.dc;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.formplugin.common.topology.TopologyFormUtil;
import kd.isc.iscb.formplugin.dc.trigger.DataCopyTriggerListPlugin;
import kd.isc.iscb.formplugin.util.ExportUtil;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.cache.data.DataCopySchema;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.platform.core.util.ExportAndImportFormUtil;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;

public class DataCopyListPlugin extends AbstractListPlugin {


	/**
	 * Upper bound on the number of ids bound into one IN list, so each UPDATE statement carries at
	 * most 500 id placeholders plus its fixed parameters.
	 */
	private final static int MAX_UPDATE_SIZE = 500;

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();

		if ("show_logs".equals(operateKey)) {// 查看运行日志
			FormOpener.showList(this, "isc_data_copy_exec_log", "data_copy_schema", args);
		} else if ("show_executions".equals(operateKey)) { // 查看执行计划
			FormOpener.showList(this, "isc_data_copy_execution", "data_copy_schama", args);
		} else if ("show_taskstage".equals(operateKey)) { // 数据集成任务
			FormOpener.showList(this, "isc_data_copy_taskstage", "data_copy", args);
		} else if ("exportschema".equalsIgnoreCase(operateKey)) {// 数据集成导出
			// Only primary keys the export operation reported as successful are loaded and
			// exported, not every selected row.
			List<Object> pkIds = args.getOperationResult().getSuccessPkIds();
			DynamicObject[] dObjects = BusinessDataServiceHelper.load(pkIds.toArray(),
					EntityMetadataCache.getDataEntityType("isc_data_copy"));
			ExportAndImportFormUtil.export(getView(), dObjects);
		} else if ("exportzip".equals(operateKey)) {
			List<Object> pkIds = args.getOperationResult().getSuccessPkIds();
			Map<String, Object> params = new HashMap<String, Object>();
			// The export progress form receives the ids as one comma-joined string, for example
			// ids 11 and 12 become "11,12".
			params.put("data", StringUtil.join(pkIds, ","));
			params.put("entity", "isc_data_copy");
			FormOpener.showForm(this, "isc_export_progress", ResManager.loadKDString("导出zip包", "DataCopyListPlugin_0", "isc-iscb-platform-formplugin", new Object[0]), params, null);
		} else if ("importschema".equalsIgnoreCase(operateKey)) {// 数据集成导入
			FormOpener.openImportForm(this, getView(), "isc_data_copy");
		} else if ("show_triggerlist".equalsIgnoreCase(operateKey)) { // 查看关联启动方案
			FormOpener.showList(this, "isc_data_copy_trigger", "data_copy", args);
		} else if ("create_trigger".equals(operateKey)) {// 创建启动方案
			// A null id means no single row could be resolved, so no trigger form is opened.
			Object id = FormOpener.getSelectedId(this, args);
			if (null != id) {
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("data_copy_id", id);
				FormOpener.showTabBill(this, "isc_data_copy_trigger", ResManager.loadKDString("新建启动方案", "DataCopyListPlugin_1", "isc-iscb-platform-formplugin", new Object[0]), params, null);
			}

		} else if ("new".equals(operateKey)) { // 新建集成方案
			createDataCopy();
		} else if ("modify_schema_category".equals(operateKey)) {
			// 批量分类
			FormOpener.showListForSelected(this, "isc_schema_category", ResManager.loadKDString("批量分类", "DataCopyListPlugin_2", "isc-iscb-platform-formplugin", new Object[0]), new Object[0], Collections.emptyMap(),
					"modify_schema_category");
		} else if ("topology".equals(operateKey)) {
			showTopologyView(args);
		} else if ("data_copy_guide".equals(operateKey)) {
			Map<String, Object> param = new HashMap<String, Object>();
			FormOpener.showTabForm(this, "isc_dc_guide", "", param, "");
		} else if ("view_conver_rule".equals(operateKey)) {
			viewConverRule(args);
		} else if ("view_datacpoy_imp".equals(operateKey)) {
			// The like pattern keeps only import records whose res_type ends with
			// "(isc_data_copy)".
			QFilter filter = new QFilter("res_type", "like", "%(isc_data_copy)");
			FormOpener.openBillList(this, "isc_dts_imp", Collections.singletonList(filter), ResManager.loadKDString("资源导入记录", "DataCopyListPlugin_11", "isc-iscb-platform-formplugin", new Object[0]));
		}
	}

	private void viewConverRule(AfterDoOperationEventArgs args) {
		// Collects every value conversion rule the selected schema refers to and opens them as one
		// filtered list, or shows a tip if there are none.
		Object id = FormOpener.getSelectedId(this, args);
		if (id != null) {
			DynamicObject datacopy = DataCopySchema.get(D.l(id));
			DynamicObjectCollection entries = datacopy.getDynamicObjectCollection("mapping_entries");
			List<Long> ruleIdList = new ArrayList<Long>();
			// Entries without a rule are skipped; the same rule used by several entries is added
			// more than once, which the IN filter tolerates.
			for (DynamicObject entry : entries) {
				DynamicObject rule = entry.getDynamicObject("value_conver_rule");
				if (rule != null) {
					ruleIdList.add(rule.getLong("id"));
				}
			}

			// The attachment creator rule is a separate schema-level reference and is added
			// alongside the per-entry rules.
			DynamicObject attachCreatorRule = datacopy.getDynamicObject("attach_creator_rule");
			if (attachCreatorRule != null) {
				ruleIdList.add(attachCreatorRule.getLong("id"));
			}

			// 打开值转换规则列表
			if (ruleIdList.size() > 0) {
				QFilter filter = new QFilter("id", "in", ruleIdList);
				FormOpener.openBillList(this, "isc_value_conver_rule", Collections.singletonList(filter));
			} else {
				getView().showTipNotification(ResManager.loadKDString("该集成方案未配置值转换规则。", "DataCopyListPlugin_10", "isc-iscb-platform-formplugin", new Object[0]), Integer.valueOf(1500));
			}
		}
	}

	/** 显示拓扑关系 */
	private void showTopologyView(AfterDoOperationEventArgs args) {
		long id = D.l(FormOpener.getSelectedId(this, args));
		// The topology tab opens only for a positive id.
		if (id > 0) {
			Map<String, Object> params = new HashMap<String, Object>(2);
			params.put("type", "isc_data_copy");
			params.put("id", id);
			// The tab title is resolved from a "type,id" key, for example "isc_data_copy,42".
			FormOpener.showTabForm(this, "isc_topology_view", TopologyFormUtil.getName("isc_data_copy," + id), params, "");
		}
	}

	/**
	 * Opens a new schema bill pre-filled with the category of the focused tree node, so the new
	 * schema lands in the category the user is browsing.
	 */
	private void createDataCopy() {
		Object id = null;
		Control treeviewap = getView().getControl("treeviewap");
		if (null == treeviewap) {
			// Without the category tree control the new schema is placed at the root.
			id = "root";
		} else {
			Map<String, Object> focusNode = ((TreeView) treeviewap).getTreeState().getFocusNode();
			id = focusNode == null ? "root" : focusNode.get("id");
		}
		// The root node maps to category 0; any other node id is converted to a long.
		long nodeId = id.equals("root") ? 0L : D.l(id);
		Map<String, Object> params = new HashMap<String, Object>(1);
		params.put("schema_category_id", nodeId);
		FormOpener.showTabBill(this, "isc_data_copy", ResManager.loadKDString("数据集成方案", "DataCopyListPlugin_3", "isc-iscb-platform-formplugin", new Object[0]), params, null);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		if (StringUtils.equals(evt.getActionId(), "importschema")) {
			getView().invokeOperation("refresh");
		} else if (StringUtils.equals(evt.getActionId(), "modify_schema_category")) {
			Object result = evt.getReturnData();
			if (result instanceof ListSelectedRowCollection) {
				try {
					ListSelectedRowCollection listSelectedRowCollection = (ListSelectedRowCollection) result;
					if (!listSelectedRowCollection.isEmpty()) {
						// Only the first row returned by the category picker is used as the target
						// category.
						modifyDataCopyCategory(listSelectedRowCollection.get(0).getPrimaryKeyValue());
						getView().showSuccessNotification(ResManager.loadKDString("批量修改集成方案分类成功，集成方案对应的启动方案也修改分类成功！", "DataCopyListPlugin_4", "isc-iscb-platform-formplugin", new Object[0]), Integer.valueOf(3000));
						getView().invokeOperation("refresh");
					}
				} catch (Exception e) {
					// Any failure during the batch update is reported in the view, and the list is
					// then not refreshed.
					FormOpener.showErrorMessage(getView(), e);
				}
			}
		}
	}

	/**
	 * Looks up the target category's name, which the trigger table stores as text, and proceeds
	 * only if the schema entity defines a schema_category property.
	 */
	private void modifyDataCopyCategory(Object categoryPk) {
		// 根据分类主键查询分类名称
		DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(categoryPk, "isc_schema_category", "name");
		String cateGoryName = loadSingle.getString("name");
		// 集成方案的分类属性
		DynamicProperty property = EntityMetadataCache.getDataEntityType("isc_data_copy").getProperty("schema_category");
		if (property != null) {
			innerUpdateCategory(categoryPk, cateGoryName);
		}
	}

	/**
	 * Splits the selected rows into batches of at most MAX_UPDATE_SIZE and builds a matching
	 * "?,?,..." placeholder string for each batch. With 1200 selected rows, batches of 500, 500
	 * and 200 are issued.
	 */
	private void innerUpdateCategory(Object categoryPk, String cateGoryName) {
		ListSelectedRowCollection selectedSchemaRows = this.getSelectedRows();
		// updateCount only sizes the lists up front; the batch boundary is enforced by the check
		// inside the loop.
		int updateCount = selectedSchemaRows.size() >= MAX_UPDATE_SIZE ? MAX_UPDATE_SIZE : selectedSchemaRows.size();
		List<Integer> idTypes = new ArrayList<Integer>(updateCount);
		List<Object> idValues = new ArrayList<Object>(updateCount);
		StringBuilder selectedIds = new StringBuilder();
		for (ListSelectedRow row : selectedSchemaRows) {
			// A comma is added before every placeholder except the first of a batch, so three ids
			// give "?,?,?".
			if (idValues.size() > 0) {
				selectedIds.append(',');
			}
			idTypes.add(Types.BIGINT);
			idValues.add(row.getPrimaryKeyValue());
			selectedIds.append('?');
			if (idValues.size() >= MAX_UPDATE_SIZE) {
				modifyCateGory(categoryPk, cateGoryName, idTypes, idValues, selectedIds);
				idTypes = new ArrayList<Integer>(updateCount);
				idValues = new ArrayList<Object>(updateCount);
				// After a full batch is sent, fresh lists and a fresh builder start the next
				// batch, so no id is sent twice.
				selectedIds = new StringBuilder();
			}
		}
		// Sends the final partial batch; with no selected rows the builder is empty and nothing
		// runs.
		if (selectedIds.length() > 0) {
			modifyCateGory(categoryPk, cateGoryName, idTypes, idValues, selectedIds);
		}
	}

	/**
	 * Applies one batch to both tables over a single connection, which is always passed to
	 * DbUtil.close even if an update throws.
	 */
	private void modifyCateGory(Object categoryPk, String cateGoryName, List<Integer> idTypes, List<Object> idValues, StringBuilder selectedIds) {
		Connection cn = null;
		try {
			cn = TX.getConnection("ISCB", false);
			modifyDataCopyCategory(categoryPk, idTypes, idValues, selectedIds, cn);
			modifyTriggerCategory(cn, selectedIds, idTypes, idValues, cateGoryName);
		} finally {
			DbUtil.close(cn, true);
		}
	}

	private void modifyDataCopyCategory(Object categoryPk, List<Integer> idTypes, List<Object> idValues, StringBuilder selectedIds, Connection cn) {
		// Schemas already in the target category are excluded by the last condition, so their
		// modifier and modify time stay unchanged.
		String sql = "UPDATE T_ISCB_DATA_COPY SET FSCHEMA_CATEGORY = ?, FMODIFIERID = ?, FMODIFYTIME = ? WHERE FID IN (" + selectedIds + ") AND FSCHEMA_CATEGORY <> ?";
		// The values and types lists must line up position by position with the placeholders:
		// category, modifier, time, the batch ids, then the category again.
		List<Object> values = getValues(categoryPk, idValues);
		List<Integer> types = getTypes(idTypes);
		DbUtil.executeUpdate(cn, sql, values, types);
	}

	private List<Object> getValues(Object categoryPk, List<Object> idValues) {
		// For a batch of 3 ids this yields 6 values: category, current user, timestamp, the three
		// ids, category.
		List<Object> values = new ArrayList<Object>(idValues.size() + 5);
		values.add(categoryPk);
		values.add(RequestContext.get().getUserId());
		values.add(new java.sql.Timestamp(System.currentTimeMillis()));
		values.addAll(idValues);
		values.add(categoryPk);
		return values;
	}

	/**
	 * Parallel to getValues, with BIGINT for the category and user, TIMESTAMP for the time, then
	 * the id types and BIGINT for the trailing category.
	 */
	private List<Integer> getTypes(List<Integer> idTypes) {
		List<Integer> types = new ArrayList<Integer>(idTypes.size() + 5);
		types.add(Types.BIGINT);
		types.add(Types.BIGINT);
		types.add(Types.TIMESTAMP);
		types.addAll(idTypes); // ids
		types.add(Types.BIGINT);
		return types;
	}

	private void modifyTriggerCategory(Connection cn, StringBuilder whereIds, List<Integer> idTypes, List<Object> idValues, String cateGoryName) {
		// Triggers are matched by their referenced schema id and receive the category name as
		// VARCHAR, without the unchanged-category filter used on the schema table.
		String sql = "UPDATE T_ISC_DATA_COPY_TRIGGER SET FSCHEMA_CATEGORY = ?, FMODIFIERID = ?, FMODIFYTIME = ? WHERE FDATA_COPY IN (" + whereIds + ")";
		List<Integer> types = new ArrayList<Integer>(idTypes.size() + 3);
		types.add(Types.VARCHAR);
		types.add(Types.BIGINT);
		types.add(Types.TIMESTAMP);
		types.addAll(idTypes); // ids
		List<Object> values = new ArrayList<Object>(idValues.size() + 3);
		values.add(cateGoryName);
		values.add(RequestContext.get().getUserId());
		values.add(new java.sql.Timestamp(System.currentTimeMillis()));
		values.addAll(idValues);
		DbUtil.executeUpdate(cn, sql, values, types);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs evt) {

		AbstractOperate operate = (AbstractOperate) evt.getSource();
		String operateKey = operate.getOperateKey();
		ListSelectedRowCollection dataCollection = evt.getListSelectedData();
		if ("modify".equals(operateKey)) {
			if (dataCollection.size() > 1) {
				getView().showTipNotification(ResManager.loadKDString("不要选择多行!", "DataCopyListPlugin_5", "isc-iscb-platform-formplugin", new Object[0]), Integer.valueOf(1500));
				// Editing several schemas at once is refused.
				evt.setCancel(true);
			} else if (dataCollection.size() == 1) {

				Object[] ids = dataCollection.getPrimaryKeyValues();
				// 判断当前集成方案对应的启动方案是否均为未启用状态，存在已启用的则弹窗确认是否禁用，否则直接打开编辑界面
				checkTriggerByEnable(ids[0]);
				// The standard modify is always cancelled for a single row, because
				// checkTriggerByEnable or the confirm callback opens the edit tab itself.
				evt.setCancel(true);
			}
		} else {
			// 导出导入限制数量
			ExportUtil.limitCount(getView(), evt);
		}
	}

	// 判断当前集成方案对应的启动方案的启用状态是否均为未启用状态
	private void checkTriggerByEnable(Object dataCopy) {
		if (dataCopy == null) {
			return;
		}
		QFilter[] qfs = new QFilter[] { new QFilter("data_copy", "=", dataCopy), new QFilter("enable", "=", "1") };
		DynamicObject[] triggers = BusinessDataServiceHelper.load("isc_data_copy_trigger", "id,enable", qfs);
		// 已启用的启动方案
		if (triggers != null && triggers.length > 0) {
			// 弹窗确认用户是否禁用启动方案
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("disable_trigger", this);
			getView().showConfirm(ResManager.loadKDString("禁用启动方案才能修改集成方案，是否禁用？", "DataCopyListPlugin_6", "isc-iscb-platform-formplugin", new Object[0]), MessageBoxOptions.YesNo, confirmCallBacks);
		} else {
			FormOpener.showTabEdit(this, "isc_data_copy", dataCopy);
		}
	}

	/**
	 * Loads all triggers of the schema, cancels them through the trigger list plugin, then saves
	 * them as disabled; errors are shown in the view rather than thrown.
	 */
	private void disableTrigger(Object dataCopyId) {
		if (D.s(dataCopyId) == null) {
			return;
		}
		QFilter qFilter = new QFilter("data_copy", "=", dataCopyId);
		DynamicObject[] triggers = BusinessDataServiceHelper.load("isc_data_copy_trigger",
				"id,enable,trigger_type,job_define,job_schedule,events,data_copy_id,source_schema_id,full_name,data_source_id,new_source_system_id", new QFilter[] { qFilter });
		if (CollectionUtils.isEmpty(triggers)) {
			getView().showTipNotification(ResManager.loadKDString("暂无与该集成方案相关联的启动方案", "DataCopyListPlugin_7", "isc-iscb-platform-formplugin", new Object[0]), Integer.valueOf(800));
			return;
		}
		try {
			DataCopyTriggerListPlugin.cancel(triggers);
			// Cancelling runs before the enable flag is persisted, so a failure in cancel leaves
			// the stored triggers unchanged.
			updateState(triggers);
		} catch (Exception e) {
			FormOpener.showErrorMessage(getView(), e);
		}
	}

	private void updateState(DynamicObject[] triggers) {
		for (DynamicObject trigger : triggers) {
			// Only triggers currently at "1" are flipped; other values are saved as they are.
			if ("1".equals(trigger.get("enable"))) {
				trigger.set("enable", "0");
			}
		}
		SaveServiceHelper.save(triggers);
		// The check reads the same in-memory objects that were just saved.
		checkSetEnable(triggers);
	}

	/**
	 * Reports failure on the first trigger whose enable flag is not "0", otherwise reports that
	 * all were disabled.
	 */
	private void checkSetEnable(DynamicObject[] triggers) {

		for (DynamicObject trigger : triggers) {
			if (!"0".equals(trigger.get("enable"))) {
				getView().showTipNotification(ResManager.loadKDString("关联的启动方案禁用失败。", "DataCopyListPlugin_8", "isc-iscb-platform-formplugin", new Object[0]));
				return;
			}
		}
		getView().showTipNotification(ResManager.loadKDString("关联的启动方案已全部禁用成功。", "DataCopyListPlugin_9", "isc-iscb-platform-formplugin", new Object[0]), Integer.valueOf(1000));
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		super.confirmCallBack(evt);

		// Any answer other than Yes leaves the triggers enabled and opens nothing.
		if (evt.getResult() != MessageBoxResult.Yes) {
			return;
		}
		String callback = evt.getCallBackId();
		// 获取当前点击修改按钮选中的数据集成
		ListSelectedRowCollection selectedRows = getSelectedRows();
		Object[] pk = selectedRows.getPrimaryKeyValues();
		// Acts only when exactly one schema is still selected, matching the single-row rule of
		// beforeDoOperation.
		if (pk.length == 1 && "disable_trigger".equals(callback)) {
			disableTrigger(pk[0]);
			// The edit tab opens once disableTrigger returns, including after it has shown an
			// error.
			FormOpener.showTabEdit(this, "isc_data_copy", pk[0]);
		}
	}

	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		// The default hyperlink handling is cancelled so the clicked schema opens in view mode,
		// reusing an existing tab if one is open.
		args.setCancel(true);
		Object selectedId = ((BillList) args.getHyperLinkClickEvent().getSource()).getCurrentSelectedRowInfo().getPrimaryKeyValue();
		FormOpener.showTabViewIfNotExist(this, "isc_data_copy", selectedId);
	}
}
