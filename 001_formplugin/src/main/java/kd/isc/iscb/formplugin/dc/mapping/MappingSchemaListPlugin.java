/*
 * Drives the list of value conversion rules (entity isc_value_conver_rule) by routing toolbar
 * operations, after they succeed, to forms, lists, exports and background matching or sync calls.
 * Most branches read the selected rule id through FormOpener and then either open a related form
 * or load the rule to check that its rule_type is "mapping" before acting. Row clicks keep the
 * source, target and data-match buttons in step with the one selected rule. The data-match button
 * starts hidden when the list is created and is only shown again by a single-row click on a
 * mapping rule.
 */
package kd.isc.iscb.formplugin.dc.mapping;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.ExportUtil;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.formplugin.util.MappingSchemaUtil;
import kd.isc.iscb.formplugin.util.ShowEnableUtil;
import kd.isc.iscb.platform.core.cache.DynamicObjectCacheProxy;
import kd.isc.iscb.platform.core.syndata.MapDataUtil;
import kd.isc.iscb.platform.core.syndata.SyncBaseDataTask;
import kd.isc.iscb.platform.core.util.ExportAndImportFormUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;

public class MappingSchemaListPlugin extends AbstractTreeListPlugin {

	/**
	 * Field name on the rule that holds the target data schema id, also used as the single field
	 * to load in showBaseDataSchemaForm.
	 */
	private static final String TARGET_DATA_SCHEMA_ID = "target_data_schema_id";
	/**
	 * Field name on the rule that holds the source data schema id, used the same way as the target
	 * field.
	 */
	private static final String SOURCE_DATA_SCHEMA_ID = "source_data_schema_id";

	/**
	 * Entity key of the value conversion rule; every rule load, export and import in this class
	 * goes through it.
	 */
	private static final String ISC_VALUE_CONVER_RULE = "isc_value_conver_rule";

	/**
	 * Hides data_map_btn at creation so it stays hidden until listRowClick finds exactly one
	 * mapping rule selected.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		getView().setVisible(Boolean.FALSE, new String[] { "data_map_btn" });
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		// Nothing is done when the operation produced no result or failed, so a failed validation
		// never opens a form or starts a task.
		if ((args.getOperationResult() != null) && (args.getOperationResult().isSuccess())) {
			if ("auto_map".equals(operateKey)) {
				// Each single-rule branch stops silently when no row id can be read, rather than
				// opening a form with a null id.
				Object selectedId = getObject(args);
				if (selectedId == null) {
					return;
				}
				invokeAutoMapping(selectedId);
			} else if ("view_data".equals(operateKey)) {
				Object selectedId = getObject(args);
				if (selectedId == null) {
					return;
				}
				FormOpener.showList(this, "isc_mapping_data", "mapping_rule", selectedId);
			} else if ("test".equals(operateKey)) {
				Object selectedId = getObject(args);
				if (selectedId == null) {
					return;
				}
				// The test form receives the rule id under the key "id"; the "donothing" argument
				// is passed through to FormOpener.showForm.
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("id", selectedId);
				FormOpener.showForm(this, "isc_val_conver_rule_test",
						ResManager.loadKDString("测试", "MappingSchemaListPlugin_0", "isc-iscb-platform-formplugin", new Object[0]), params,
						"donothing");
			} else if ("view_log".equals(operateKey)) {
				Object selectedId = getObject(args);
				if (selectedId == null) {
					return;
				}
				FormOpener.showList(this, "isc_sync_data_log", "mapping_rule", selectedId);
			} else if ("sync_base_data".equals(operateKey)) {
				Object selectedId = getObject(args);
				if (selectedId == null) {
					return;
				}
				invokeSyncBaseData(selectedId);
			} else if ("export_rule".equals(operateKey)) {
				// Export works on the ids the operation reported as successful, not on the current
				// selection, so rows that failed the operation are left out.
				export(args.getOperationResult().getSuccessPkIds());
			} else if ("exportzip".equals(operateKey)) {
				exportZip(args.getOperationResult().getSuccessPkIds());
			} else if ("import_rule".equals(operateKey)) {
				// Opens the import form for the rule entity; closedCallBack refreshes the list
				// only when a closed form returns the action id "importschema".
				FormOpener.openImportForm(this, getView(), ISC_VALUE_CONVER_RULE);
			} else if ((("view_src_model").equals(args.getOperateKey()))) {
				Object selectedId = getObject(args);
				if (selectedId == null) {
					return;
				}
				showBaseDataSchemaForm(selectedId, SOURCE_DATA_SCHEMA_ID);
			} else if ((("view_tar_model").equals(args.getOperateKey()))) {
				Object selectedId = getObject(args);
				if (selectedId == null) {
					return;
				}
				showBaseDataSchemaForm(selectedId, TARGET_DATA_SCHEMA_ID);
			} else if ("find_dc_schema".equals(args.getOperateKey())) {

				// These find branches call FormOpener.getSelectedId directly, which gives the same
				// value as getObject.
				Object selectedId = FormOpener.getSelectedId(this, args);
				if (selectedId == null) {
					return;
				}

				// Gets the ids of data copy records whose fvalue_conver_rule column points at this
				// rule, then lists them in isc_data_copy.
				List<Object> ids = MappingSchemaUtil.getRelationIds(selectedId, "t_iscb_data_copy_mapping",
						"fvalue_conver_rule");
				openBill("isc_data_copy", ids);
			} else if ("find_composite_rule".equals(args.getOperateKey())) {

				Object selectedId = FormOpener.getSelectedId(this, args);
				if (selectedId == null) {
					return;
				}

				// Gets the ids of value conversion rules whose fsub_rule column points at this
				// rule and lists them in the same rule entity.
				List<Object> ids = MappingSchemaUtil.getRelationIds(selectedId, "t_isc_value_conv_sub_rule",
						"fsub_rule");
				openBill("isc_value_conver_rule", ids);
			} else if ("find_service_flow".equals(args.getOperateKey())) {

				Object selectedId = FormOpener.getSelectedId(this, args);
				if (selectedId == null) {
					return;
				}

				List<Object> ids = MappingSchemaUtil.getRelationIds(selectedId, "t_isc_service_flow_res", "fresouce");
				openBill("isc_service_flow", ids);
			} else if ("data_map".equals(operateKey)) {
				Object selectedId = getObject(args);
				if (selectedId == null) {
					return;
				}
				openDataMapView(selectedId, this);
			} else if ("view_rule_imp".equals(operateKey)) {
	    		// Shows import records whose res_type ends with "(isc_value_conver_rule)", as the
	    		// like pattern has a leading wildcard only.
	    		QFilter filter = new QFilter("res_type", "like", "%(isc_value_conver_rule)");
	    		FormOpener.openBillList(this, "isc_dts_imp", Collections.singletonList(filter), 
	    				ResManager.loadKDString("资源导入记录", "DataCopyListPlugin_11", "isc-iscb-platform-formplugin", new Object[0]));
			}
			return;
		}
	}

	/**
	 * Being static and taking the calling plugin, this works for any form plugin, not only this
	 * list; it reads the rule from DynamicObjectCacheProxy rather than loading it from the
	 * database.
	 */
	public static void openDataMapView(Object selectedId, AbstractFormPlugin form) {

		DynamicObject rule = DynamicObjectCacheProxy.getById(selectedId, ISC_VALUE_CONVER_RULE);
		// 规则类型
		if (!"mapping".equals(rule.get("rule_type"))) {
			form.getView().showTipNotification(ResManager.loadKDString("数据匹配只支持人工映射类型的值转换规则！",
					"MappingSchemaListPlugin_1", "isc-iscb-platform-formplugin", new Object[0]));
			return;
		}

		// 源模型
		long source_data_schema_id = rule.getLong("source_data_schema_id");
		// The schema id is passed to MapDataUtil.createBaseSchemaIfNotExists, and the primary key
		// of the object it returns is what the matching form receives as src_id.
		DynamicObject srcBaseSchema = MapDataUtil.createBaseSchemaIfNotExists(source_data_schema_id);

		// 目标模型
		long target_data_schema_id = rule.getLong("target_data_schema_id");
		DynamicObject tarBaseSchema = MapDataUtil.createBaseSchemaIfNotExists(target_data_schema_id);

		// The isc_data_mapping tab gets three keys: src_id and tar_id, which are base schema
		// primary keys, and rule_id, which is the rule id.
		Map<String, Object> params = new HashMap<>();
		params.put("src_id", srcBaseSchema.getPkValue());
		params.put("tar_id", tarBaseSchema.getPkValue());
		params.put("rule_id", selectedId);

		FormOpener.showTabForm(form, "isc_data_mapping",
				ResManager.loadKDString("数据匹配", "MappingSchemaListPlugin_2", "isc-iscb-platform-formplugin", new Object[0]), params, null);

	}

	private void openBill(String entity, List<Object> ids) {
		// Builds one "id in" filter so the target list shows only the related records.
		QFilter qf = new QFilter("id", "in", ids);
		List<QFilter> qfs = new ArrayList<>();
		qfs.add(qf);
		FormOpener.openBillList(this, entity, qfs);
	}

	/**
	 * Loads the full rule, checks its type, and only for mapping rules starts
	 * SyncBaseDataTask.autoMapData, after confirming that neither schema is still syncing.
	 */
	private void invokeAutoMapping(Object ruleId) {
		DynamicObject converRule = BusinessDataServiceHelper.loadSingle(ruleId, ISC_VALUE_CONVER_RULE);
		String rule_type = D.s(converRule.get("rule_type"));
		if ("mapping".equals(rule_type)) {
			long source_data_schema_id = converRule.getLong("source_data_schema_id");
			long target_data_schema_id = converRule.getLong("target_data_schema_id");

			// 源或目标集成基础数据尚未同步完成时，不触发自动匹配
			if (isSyncDataTaskRunning(source_data_schema_id, target_data_schema_id)) {
				return;
			}

			try {
				// Any exception from starting the match is shown to the user as its message
				// instead of being thrown from the operation handler.
				SyncBaseDataTask.autoMapData((Long) ruleId);
				getView().showMessage(ResManager.loadKDString("已触发自动匹配，请稍后点击按钮“匹配结果”查看自动匹配的结果。",
						"MappingSchemaListPlugin_3", "isc-iscb-platform-formplugin", new Object[0]));
			} catch (Exception e) {
				getView().showMessage(e.getMessage());
			}
		} else {
			getView().showMessage(ResManager.loadKDString("只有人工映射类型的值转换规则才能触发自动匹配",
					"MappingSchemaListPlugin_4", "isc-iscb-platform-formplugin", new Object[0]));
		}

	}

	/**
	 * Starts a base data sync for a mapping rule; the message that follows tells the user to wait
	 * for the sync to finish before running auto match.
	 */
	private void invokeSyncBaseData(Object ruleId) {
		DynamicObject converRule = BusinessDataServiceHelper.loadSingle(ruleId, ISC_VALUE_CONVER_RULE);
		String rule_type = D.s(converRule.get("rule_type"));
		if ("mapping".equals(rule_type)) {
			try {
				MapDataUtil.syncBaseData(ruleId);
				getView().showMessage(
						ResManager.loadKDString("基础数据目前正在同步中，请同步完成后再点击按钮“自动匹配”完成自动匹配操作。", "MappingSchemaListPlugin_5", "isc-iscb-platform-formplugin", new Object[0]));
			} catch (Exception e) {
				getView().showMessage(e.getMessage());
			}
		} else {
			getView().showMessage(ResManager.loadKDString("只有人工映射类型的值转换规则才能触发同步数据",
					"MappingSchemaListPlugin_6", "isc-iscb-platform-formplugin", new Object[0]));
		}
	}

	private void exportZip(List<Object> ruleIds) {
		Map<String, Object> params = new HashMap<>();
		// The export progress form receives the ids joined by commas, for example ids 11 and 12
		// become "11,12", together with the entity key.
		params.put("data", StringUtil.join(ruleIds, ","));
		params.put("entity", ISC_VALUE_CONVER_RULE);
		FormOpener.showForm(this, "isc_export_progress", ResManager.loadKDString("导出zip包", "MappingSchemaListPlugin_7", "isc-iscb-platform-formplugin", new Object[0]),
				params, null);
	}

	private void export(List<Object> ruleIds) {
		// Loads all successful rules in one call using the entity's metadata, then hands the
		// loaded array to ExportAndImportFormUtil for export.
		DynamicObject[] dObjects = BusinessDataServiceHelper.load(ruleIds.toArray(),
				EntityMetadataCache.getDataEntityType(ISC_VALUE_CONVER_RULE));
		ExportAndImportFormUtil.export(this.getView(), dObjects);
	}

	private void showBaseDataSchemaForm(Object ruleId, String metaName) {
		// Loads only the one schema field named by metaName, so the same method serves both the
		// source and the target button.
		DynamicObject rule = BusinessDataServiceHelper.loadSingle(ruleId, ISC_VALUE_CONVER_RULE, metaName);
		long dataSchemaId = rule.getLong(metaName);
		// A zero id means the rule has no schema in that field, so the method returns without
		// showing any message.
		if (dataSchemaId == 0) {
			return;
		}
		QFilter qFilter = new QFilter("data_schema", "=", dataSchemaId);
		// Looks up the isc_base_schema record built on that data schema; when there is none, a tip
		// is shown instead of a view.
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("isc_base_schema", "id",
				new QFilter[] { qFilter });
		if (dynamicObject != null) {
			FormOpener.showView(this, "isc_base_schema", dynamicObject.getPkValue());
		} else {
			this.getView().showTipNotification(
					ResManager.loadKDString("查看的模型不存在!", "MappingSchemaListPlugin_8", "isc-iscb-platform-formplugin", new Object[0]));
		}
	}

	/**
	 * Returns whatever FormOpener.getSelectedId returns, null included.
	 */
	private Object getObject(AfterDoOperationEventArgs args) {
		Object selectedId = FormOpener.getSelectedId(this, args);
		if (selectedId == null) {
			return null;
		}
		return selectedId;
	}

	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);

		if (StringUtils.equals(evt.getActionId(), "importschema")) {
			this.getView().invokeOperation("refresh");
		}
	}

	  /**
	   * Every operation is passed to ExportUtil.limitCount before it runs; super.beforeDoOperation
	   * is not called.
	   */
	  public void beforeDoOperation(BeforeDoOperationEventArgs evt)
	  {
	    ExportUtil.limitCount(getView(), evt);
	  }

	  /**
	   * Checks the source schema first and returns on the first hit, so if both are syncing only
	   * the source error, with its base schema number, is shown.
	   */
	  private boolean isSyncDataTaskRunning(long source_data_schema_id, long target_data_schema_id) {
		if (MappingSchemaUtil.isSyncDataRunning(source_data_schema_id)) {
			FormOpener.showErrorMessage(this.getView(), ResManager.loadKDString("源集成基础数据尚未同步完成", "MappingSchemaListPlugin_9", "isc-iscb-platform-formplugin", new Object[0]),
					String.format(ResManager.loadKDString("源集成基础数据编码：%s", "MappingSchemaListPlugin_13", "isc-iscb-platform-formplugin", new Object[0]), MappingSchemaUtil.getBaseSchemaNumber(source_data_schema_id)));
			return true;
		}
		if (MappingSchemaUtil.isSyncDataRunning(target_data_schema_id)) {
			FormOpener.showErrorMessage(this.getView(), ResManager.loadKDString("目标集成基础数据尚未同步完成", "MappingSchemaListPlugin_11", "isc-iscb-platform-formplugin", new Object[0]),
					String.format(ResManager.loadKDString("目标集成基础数据编码：%s", "MappingSchemaListPlugin_14", "isc-iscb-platform-formplugin", new Object[0]), MappingSchemaUtil.getBaseSchemaNumber(target_data_schema_id)));
			return true;
		}
		return false;
	}

	public void listRowClick(ListRowClickEvent evt) {
		super.listRowClick(evt);
		// Buttons are only enabled when there is a current row and exactly one row is selected;
		// any other selection disables both view buttons and hides data matching.
		if (evt.getCurrentListSelectedRow() != null && evt.getListSelectedRowCollection().size() == 1) {
			Object primaryKeyValue = evt.getCurrentListSelectedRow().getPrimaryKeyValue();
			evt.getCurrentListSelectedRow().getNumber();

			// Loads only the three fields the button state needs: both schema ids and the rule
			// type.
			DynamicObject object = BusinessDataServiceHelper.loadSingle(primaryKeyValue, ISC_VALUE_CONVER_RULE,
					"source_data_schema_id,target_data_schema_id,rule_type");
			long source_id = object.getLong("source_data_schema_id");
			long target_id = object.getLong("target_data_schema_id");
			// Each view button is enabled only when ShowEnableUtil reports a base schema for that
			// id, which matches the lookup showBaseDataSchemaForm performs.
			getView().setEnable(Boolean.valueOf(ShowEnableUtil.IsBaseSchemaExist(source_id)),
					new String[] { "btn_view_src" });
			getView().setEnable(Boolean.valueOf(ShowEnableUtil.IsBaseSchemaExist(target_id)),
					new String[] { "btn_view_tar" });

			// 规则类型为人工映射的，才显示数据匹配按钮
			getView().setVisible("mapping".equals(object.getString("rule_type")), "data_map_btn");

		} else {
			getView().setEnable(Boolean.FALSE, new String[] { "btn_view_src" });
			getView().setEnable(Boolean.FALSE, new String[] { "btn_view_tar" });
			getView().setVisible(Boolean.FALSE, "data_map_btn");
		}
	}

	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		// Cancels the default hyperlink handling and opens the clicked row's rule in its own view
		// instead.
		args.setCancel(true);
		Object selectedId = ((BillList) args.getHyperLinkClickEvent().getSource()).getCurrentSelectedRowInfo()
				.getPrimaryKeyValue();
		FormOpener.showView(this, "isc_value_conver_rule", selectedId);
	}
}
