/*
 * Drives the edit form for a rule record whose type is held in rule_type (mapping, auto, sql,
 * composite and others). Click handlers open script, SQL and target-property pickers, and
 * closedCallBack writes what they return back into the model. Picking source and target schemas
 * fills in data sources, mapping type, name and number. Saving is validated per rule type in
 * beforeDoOperation. A modify request first counts references and asks for confirmation, and
 * confirmCallBack then sets the form status. afterDoOperation handles the toolbar actions, and the
 * visible toolbar depends on both the form status and the rule type.
 */
package kd.isc.iscb.formplugin.dc.mapping;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.CssSetter;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.formplugin.util.MappingSchemaUtil;
import kd.isc.iscb.formplugin.util.ScriptCommonUtil;
import kd.isc.iscb.formplugin.util.ShowEnableUtil;
import kd.isc.iscb.platform.core.constant.MappingType;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.JobInfo;
import kd.isc.iscb.platform.core.syndata.MapDataUtil;
import kd.isc.iscb.platform.core.syndata.SyncBaseDataTask;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Hash;

/**
 * Registers itself as the F7 listener on the two schema fields in registerListener, so
 * beforeF7Select is only reached from those controls.
 */
public class MappingSchemaFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
	private static final String GROUP = "group";
	private static final String TYPE_AUTO = "auto";

	// 字段名称
	private static final String TYPE_MAPPING = "mapping";
	private static final String SOURCE_DATA_SCHEMA_ID = "source_data_schema_id";
	private static final String DATA_COPY_SCHEMA_ID = "data_copy_schema_id";

	private static final String RULE_TYPE = "rule_type";
	private static final String TARGET_DATA_SCHEMA_ID = "target_data_schema_id";
	private static final String SQL_TAG = "sql_tag";
	private static final String ISC_SCRIPT = "isc_script";
	private static final String ISC_SCRIPT_TAG = "isc_script_tag";
	private static final String REMARK = "remark";
	private static final String SQL_EDITOR = "sql_editor";

	// 关联字段
	public static final String SOURCE_DATA_SCHEMA = "source_data_schema";
	public static final String TARGET_DATA_SCHEMA = "target_data_schema";

	// 关联表
	public static final String ISCB_DATA_COPY_MAPPING = "t_iscb_data_copy_mapping";// 集成方案
	public static final String ISC_VALUE_CONV_SUB_RULE = "t_isc_value_conv_sub_rule";// 组合规则
	public static final String ISC_SERVICE_FLOW_RES = "t_isc_service_flow_res";// 服务流程
	/**
	 * Maps each referencing table to the column that stores this rule's id. getReferenceNum walks
	 * every entry, and the find_* operations reuse the same table/column pairs one at a time.
	 */
	private static Map<String, String> ruleRefTables = new HashMap<>();

	// 关联方案表与值转换字段名对应
	static {
		ruleRefTables.put(ISCB_DATA_COPY_MAPPING, "fvalue_conver_rule");
		ruleRefTables.put(ISC_VALUE_CONV_SUB_RULE, "fsub_rule");
		ruleRefTables.put(ISC_SERVICE_FLOW_RES, "fresouce");
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Object src = evt.getSource();
		if (!(src instanceof Control)) {
			return;
		}
		Control srcControl = (Control) src;
		HashMap<String, Object> params = new HashMap<String, Object>();
		if ("view_sql_btn".equals(srcControl.getKey())) {
			params.put("view", Boolean.TRUE);
		}
		if ("view_script_btn".equals(srcControl.getKey())) {
			// remark carries the readable script and script carries the tagged form;
			// closedCallBack reads the same two keys back into these fields.
			params.put("remark", getModel().getValue(ISC_SCRIPT));
			params.put("script", getModel().getValue(ISC_SCRIPT_TAG));
			params.put("field", "isc_script");
			params.put("demo_file_name", "script_rule_demo.txt");
			params.put("plugin_name", getView().getEntityId() + "_script");
			setBillStatus(params);
			// The script editor is told that one context variable named param is available, and
			// env selects the value-convert script environment.
			params.put("context_variables", Collections.singletonList("param"));
			params.put("env", "value_convert_script");
			FormOpener.showForm(this, ScriptCommonUtil.getEditor(), ResManager.loadKDString("脚本编辑", "MappingSchemaFormPlugin_0", "isc-iscb-platform-formplugin", new Object[0]), params,
					"get_script");
		} else if (("sql_editor".equals(srcControl.getKey())) || ("view_sql_btn".equals(srcControl.getKey()))) {
			params.put("remark", getModel().getValue("sql"));
			params.put("script", getModel().getValue("sql_tag"));
			params.put("plugin_name", getView().getEntityId() + "_sql");
			params.put("field", "sql");
			FormOpener.showForm(this, "isc_sql_editor", ResManager.loadKDString("SQL编辑", "MappingSchemaFormPlugin_1", "isc-iscb-platform-formplugin", new Object[0]), params, "get_sql");
		} else if ("value_attribute".equals(srcControl.getKey())) {
			// Zero means no target schema is chosen, and the property tree needs that id, so the
			// user only gets a prompt.
			if (getModel().getDataEntity().getLong("target_data_schema_id") == 0L) {
				getView().showMessage(
						ResManager.loadKDString("请选择目标对象", "MappingSchemaFormPlugin_2", "isc-iscb-platform-formplugin", new Object[0]));
			} else {
				params.put("id", getModel().getDataEntity().getLong("target_data_schema_id"));
				FormOpener.showForm(this, "isc_meta_property_tree",
						ResManager.loadKDString("目标对象属性", "MappingSchemaFormPlugin_3", "isc-iscb-platform-formplugin", new Object[0]), params, "get_tar_attribute");
			}
		}
	}

	/**
	 * Passes the bill status of the current form to the script editor, so the editor is opened
	 * with the same status as this form.
	 */
	private void setBillStatus(HashMap<String, Object> params) {
		BillShowParameter billShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
		params.put("billStatus", billShowParameter.getBillStatus());
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// Copies the stored SQL into the editor display field before binding, then clears the
		// changed flag so this copy alone does not count as an unsaved edit.
		getModel().setValue(SQL_EDITOR, getModel().getValue("sql"));
		getModel().setDataChanged(false);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		if ("get_script".equals(e.getActionId())) {
			Map<String, Object> params = (Map<String, Object>) e.getReturnData();
			// Null return data means the editor closed without returning anything, so the existing
			// values stay.
			if (params == null) {
				return;
			}
			getModel().setValue("isc_script", params.get(REMARK));
			getModel().setValue("isc_script_tag", params.get("script"));
			getView().updateView(ISC_SCRIPT);
			getView().updateView(ISC_SCRIPT_TAG);
		} else if ("get_sql".equals(e.getActionId())) {
			Map<String, Object> params = (Map<String, Object>) e.getReturnData();
			if (params == null) {
				return;
			}
			// The returned remark goes to both sql and the sql_editor display field, and the
			// tagged script goes to sql_tag, keeping the three in step.
			getModel().setValue("sql", params.get(REMARK));
			getModel().setValue("sql_tag", params.get("script"));
			getModel().setValue("sql_editor", params.get(REMARK));
			getView().updateView("sql");
			getView().updateView("sql_tag");
			getView().updateView(SQL_EDITOR);
			// Only a tip: the values are already stored. The check is a case-sensitive substring
			// test, so for example "select 1 AS RESULT" still triggers the warning.
			if ((params.get("script") == null) || (!params.get("script").toString().contains("as result"))) {
				getView().showTipNotification(
						ResManager.loadKDString("警告：SQL脚本没有设置返回值as result.", "MappingSchemaFormPlugin_4", "isc-iscb-platform-formplugin", new Object[0]));
			}
		} else if ("get_tar_attribute".equals(e.getActionId())) {
			Map<String, Object> params = (Map<String, Object>) e.getReturnData();
			if (params == null) {
				return;
			}
			// Stores the chosen property's full_number, which is the path picked in the target
			// schema's property tree.
			getModel().setValue("value_attribute", params.get("full_number"));
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		String field = evt.getProperty().getName();
		// Only the two schema lookups get the resized F7 window; any other field returns
		// untouched.
		if ((!field.equalsIgnoreCase("source_data_schema")) && (!field.equalsIgnoreCase("target_data_schema"))) {
			return;
		}
		CssSetter.setF7WindowSize(evt);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addClickListeners(new String[] { SQL_EDITOR, "value_attribute", "view_script_btn", "view_sql_btn" });

		// Both controls are cast to BasedataEdit, so these two keys must be base-data fields on
		// the form.
		BasedataEdit src = (BasedataEdit) getView().getControl("source_data_schema");
		BasedataEdit tar = (BasedataEdit) getView().getControl("target_data_schema");
		src.addBeforeF7SelectListener(this);
		tar.addBeforeF7SelectListener(this);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		IDataEntityProperty property = e.getProperty();
		// The checks are independent ifs rather than an else chain, and each routes one field's
		// change to its own handler.
		if ((SOURCE_DATA_SCHEMA.equals(property.getName())) || (TARGET_DATA_SCHEMA.equals(property.getName()))) {
			doWhenSchemaFieldChange(e);
		}
		if (RULE_TYPE.equals(property.getName())) {
			doWhenRuleTypeChange(e);
		}
		if ("data_copy_schema".equals(property.getName())) {
			doWhenDataCopyChange(e);
		}
		// Clearing the editor field, which D.s reports as null, also clears the stored SQL and its
		// tag, so an emptied editor cannot leave old SQL behind.
		if ((SQL_EDITOR.equals(property.getName())) && (D.s(getModel().getValue(SQL_EDITOR)) == null)) {
			getModel().setValue("sql", null);
			getModel().setValue(SQL_TAG, null);
			getView().updateView("sql");
			getView().updateView(SQL_TAG);
		}
	}

	private void doWhenDataCopyChange(PropertyChangedArgs e) {
		ChangeData[] changeSet = e.getChangeSet();
		// An empty change set means nothing actually changed, so no lookup is done.
		if (changeSet.length <= 0) {
			return;
		}
		long id = getModel().getDataEntity().getLong(DATA_COPY_SCHEMA_ID);
		// Fills both schema fields from the selected integration scheme. When the scheme is
		// cleared (id 0) the schema fields keep their current values.
		if (id > 0L) {
			DynamicObject dataCopySchema = BusinessDataServiceHelper.loadSingle(Long.valueOf(id), "isc_data_copy");
			long source_data_schema_id = dataCopySchema.getLong("source_schema_id");
			long target_data_schema_id = dataCopySchema.getLong("target_schema_id");
			getModel().setValue(SOURCE_DATA_SCHEMA, Long.valueOf(source_data_schema_id));
			getModel().setValue(TARGET_DATA_SCHEMA, Long.valueOf(target_data_schema_id));
			getView().updateView(SOURCE_DATA_SCHEMA);
			getView().updateView(TARGET_DATA_SCHEMA);
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// Save runs every check with no early return, so several messages can appear together. For
		// example, an auto rule with target 0 and no scheme gets both the required-objects message
		// and the scheme error, and is cancelled.
		if ((args.getSource() instanceof Save)) {
			long source_data_schema_id = D.l(getModel().getDataEntity().get(SOURCE_DATA_SCHEMA_ID));
			long target_data_schema_id = D.l(getModel().getDataEntity().get(TARGET_DATA_SCHEMA_ID));

			// 人工映射与候选键映射对象必填
			String rule_type = getModel().getDataEntity().getString(RULE_TYPE);
			// Both mapping and auto rules need both schema ids; either one being 0 cancels the
			// save.
			if ((("mapping".equals(rule_type)) || (TYPE_AUTO.equals(rule_type))) && (source_data_schema_id == 0L || target_data_schema_id == 0L)) {
				getView().showMessage(ResManager.loadKDString("人工和候选键映射的源和目标对象必填", "MappingSchemaFormPlugin_5", "isc-iscb-platform-formplugin", new Object[0]));
				args.setCancel(true);
			}
			// 校验自动映射的集成方案必填
			if (TYPE_AUTO.equals(rule_type)) {
				long data_copy_schema_id = D.l(getModel().getDataEntity().get(DATA_COPY_SCHEMA_ID));
				if (data_copy_schema_id == 0L) {
					getView().showErrorNotification(ResManager.loadKDString("数据集成方案必填。", "MappingSchemaFormPlugin_6", "isc-iscb-platform-formplugin", new Object[0]));
					args.setCancel(true);

				}
				// When run_data_copy_on_missed is set, a trigger scheme is also required.
				boolean runDataCopyOnMissed = D.x(getModel().getDataEntity().get(("run_data_copy_on_missed")));
				if (runDataCopyOnMissed) {
					DynamicObject trigger = getModel().getDataEntity().getDynamicObject("data_copy_trigger");
					if (trigger == null) {
						getView().showErrorNotification(ResManager.loadKDString("数据集成启动方案必填。",
								"MappingSchemaFormPlugin_28", "isc-iscb-platform-formplugin", new Object[0]));
						args.setCancel(true);
					}
				}
			} else {
				// Any rule type other than auto has its integration scheme cleared before it is
				// saved.
				getModel().setValue("data_copy_schema", null);
			}
			if ("mapping".equals(rule_type)) {//如果是人工映射规则，需要保证源目标基础资料schema存在
				// Makes sure a base schema exists for each chosen schema. This runs whether or not
				// an earlier check has already set the cancel flag.
				if(source_data_schema_id > 0){
					MapDataUtil.createBaseSchemaIfNotExists(source_data_schema_id);
				}
				if(target_data_schema_id > 0){
					MapDataUtil.createBaseSchemaIfNotExists(target_data_schema_id);
				}
			}
			// 校验组合规则是否合法
			if ("composite".equals(rule_type)) {
				// Each sub rule is reloaded by id to read its stored rule_type. Any row that is
				// itself composite cancels the save and adds its own notification, so nesting is
				// one level deep. Empty rows are skipped.
				DynamicObjectCollection sub_rules = getModel().getDataEntity(true).getDynamicObjectCollection("sub_rules");
				for (DynamicObject object : sub_rules) {
					DynamicObject rule = object.getDynamicObject("sub_rule");
					if (rule == null)
						continue;
					rule = BusinessDataServiceHelper.loadSingle("isc_value_conver_rule", "rule_type", new QFilter[] {
							new QFilter("id", "=", object.getDynamicObject("sub_rule").getPkValue()) });
					if ("composite".equals(D.s(rule.get("rule_type")))) {
						args.setCancel(true);
						getView().showErrorNotification(ResManager.loadKDString("当前规则集下不允许引用组合规则类型的值转换规则，请检查。",
								"MappingSchemaFormPlugin_7", "isc-iscb-platform-formplugin", new Object[0]));
					}

				}
			}
		} else if ((args.getSource() instanceof AbstractOperate)) {
			// For the modify operation the confirmation appears only when some reference exists.
			// This method does not cancel the operation; the Yes/No answer is handled in
			// confirmCallBack under the modify_rule id.
			AbstractOperate operate = (AbstractOperate) args.getSource();
			String operateKey = operate.getOperateKey();
			if ("modify".equals(operateKey)) {
				Map<String, String> ruleRefTips = new HashMap<>();
				if (getReferenceNum(ruleRefTips) > 0) {
					ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("modify_rule", this);
					// The placeholders are filled as %1 integration schemes, %2 service flows and
					// %3 composite rules. For example, counts 2, 0 and 1 read as two schemes, no
					// flows and one composite rule.
					String tips = String.format(
							ResManager.loadKDString("当前值转换规则已被引用（集成方案%1$s个，服务流程%2$s个，组合规则%3$s个），可以通过关联查询来查询被哪些资源引用。如无法判断影响范围可复制当前规则来处理，请问是否继续修改？",
									"MappingSchemaFormPlugin_22", "isc-iscb-platform-formplugin", new Object[0]),
							ruleRefTips.get(ISCB_DATA_COPY_MAPPING),
							ruleRefTips.get(ISC_SERVICE_FLOW_RES),
							ruleRefTips.get(ISC_VALUE_CONV_SUB_RULE));
					this.getView().showConfirm(tips, MessageBoxOptions.YesNo, confirmCallBacks);
				}
			}
		}
	}

	/**
	 * Puts each table's match count, as a string, into ruleRefTips and returns their sum; for
	 * example 2 + 0 + 1 = 3. A null id returns 0 and leaves the map empty, so the confirmation is
	 * never built from missing counts.
	 */
	private int getReferenceNum(Map<String, String> ruleRefTips) {
		int refNum = 0;
		Object ruleId = getModel().getValue("id");
		if (ruleId == null) {
			return refNum;
		}
		for (Map.Entry<String, String> entry : ruleRefTables.entrySet()) {
			String table = entry.getKey();
			String field = entry.getValue();
			List<Object> ids = MappingSchemaUtil.getRelationIds(getModel().getValue("id"), table, field);
			ruleRefTips.put(table, D.s(ids.size()));
			refNum += ids.size();
		}
		return refNum;
	}

	/**
	 * Advisory only, run after a successful save. The source is checked first, so when both ids
	 * are 0 only the source message is shown.
	 */
	private void checkSourceOrTarget(long source_data_schema_id, long target_data_schema_id) {
		if (source_data_schema_id == 0L) {
			getView().showMessage(ResManager.loadKDString(
					"源对象未指定，我们建议您指定源对象以表示相关值的业务语义；如果值不是基础资源ID或枚举，请人工创建\"元素\"类别的集成对象来表示，例如：用户姓名、用户帐号。",
					"MappingSchemaFormPlugin_23", "isc-iscb-platform-formplugin", new Object[0]));
		} else if (target_data_schema_id == 0L) {
			getView().showMessage(ResManager.loadKDString(
					"目标对象未指定，我们建议您指定目标对象以表示相关值的业务语义；如果值不是基础资源ID或枚举，请人工创建\"元素\"类别的集成对象来表示，例如：用户姓名、用户帐号。",
					"MappingSchemaFormPlugin_24", "isc-iscb-platform-formplugin", new Object[0]));
		}
	}

	private void doWhenRuleTypeChange(PropertyChangedArgs e) {
		ChangeData[] changeSet = e.getChangeSet();
		// Skips the visibility update when the change set is empty.
		if (changeSet.length <= 0) {
			return;
		}
		String rule_type = getModel().getDataEntity().getString(RULE_TYPE);

		controlBtnVisible(rule_type);
	}

	/**
	 * Only mapping rules show the auto-map, data, sync, log and data-map bars, and choosing
	 * mapping also resets the integration scheme and its run-on-missed flag. Because afterBindData
	 * calls this too, a loaded mapping rule has these two fields reset in the model as well.
	 */
	private void controlBtnVisible(String rule_type) {
		if ("mapping".equals(rule_type)) {
			getView().setVisible(Boolean.TRUE, new String[] { "auto_map_bar",
					"view_data_bar", "bar_sync_base_data", "bar_view_log",
					"data_map_btn" });
			getModel().setValue("data_copy_schema", null);
			getModel().setValue("run_data_copy_on_missed", Boolean.FALSE);
			getView().updateView("data_copy_schema");
			getView().updateView("run_data_copy_on_missed");
		} else {
			getView().setVisible(Boolean.FALSE, new String[] { "auto_map_bar",
					"view_data_bar", "bar_sync_base_data", "bar_view_log",
					"data_map_btn" });
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		// Status-dependent buttons are set before super, and the rule-type bars after it. The view
		// buttons are enabled only when ShowEnableUtil finds a base schema for the id.
		String rule_type = getModel().getDataEntity().getString(RULE_TYPE);
		setViewPropertiesVisible(rule_type);
		super.afterBindData(e);
		long source_data_schema_id = getModel().getDataEntity().getLong(SOURCE_DATA_SCHEMA_ID);
		long target_data_schema_id = getModel().getDataEntity().getLong(TARGET_DATA_SCHEMA_ID);
		if (ShowEnableUtil.IsBaseSchemaExist(source_data_schema_id)) {
			getView().setEnable(Boolean.TRUE, new String[] { "btn_view_src" });
		} else {
			getView().setEnable(Boolean.FALSE, new String[] { "btn_view_src" });
		}
		if (ShowEnableUtil.IsBaseSchemaExist(target_data_schema_id)) {
			getView().setEnable(Boolean.TRUE, new String[] { "btn_view_tar" });
		} else {
			getView().setEnable(Boolean.FALSE, new String[] { "btn_view_tar" });
		}
		controlBtnVisible(rule_type);
	}

	private OperationStatus getViewStatus(IFormView viewPar) {
		return viewPar.getFormShowParameter().getStatus();
	}

	/**
	 * Each side with an id above 0 is loaded and its group copied into the matching data source
	 * field. Mapping type, name and number are derived only once both sides are loaded.
	 */
	private void doWhenSchemaFieldChange(PropertyChangedArgs e) {
		ChangeData[] changeSet = e.getChangeSet();
		if (changeSet.length <= 0) {
			return;
		}
		long source_data_schema_id = getModel().getDataEntity().getLong(SOURCE_DATA_SCHEMA_ID);
		long target_data_schema_id = getModel().getDataEntity().getLong(TARGET_DATA_SCHEMA_ID);
		DynamicObject source_data_schema = null;
		DynamicObject target_data_schema = null;
		if (source_data_schema_id > 0L) {
			source_data_schema = getDataSchema(source_data_schema_id);
			getModel().getDataEntity().set("source_data_source", source_data_schema.getDynamicObject(GROUP));
			getView().updateView("source_data_source");
		}
		if (target_data_schema_id > 0L) {
			target_data_schema = getDataSchema(target_data_schema_id);
			getModel().getDataEntity().set("target_data_source", target_data_schema.getDynamicObject(GROUP));
			getView().updateView("target_data_source");
		}

		if ((source_data_schema != null) && (target_data_schema != null)) {
			MappingType mappingType = generateMappingType(source_data_schema, target_data_schema);
			getModel().getDataEntity().set("mapping_type", mappingType.getType());
			getView().updateView("mapping_type");

			// The name is built as "src-tar(srcGroup-tarGroup)", for example
			// "Unit-Measure(S1-S2)", which is 19 characters. Anything past 50 characters is cut,
			// including the group part. The number is Hash.mur32 of the cut name, so the same pair
			// and groups always produce the same number.
			String name = source_data_schema.getString("name") + "-" + target_data_schema.getString("name");
			name = name + "(" + source_data_schema.getDynamicObject(GROUP).getString("name") + "-" + target_data_schema.getDynamicObject(GROUP).getString("name") + ")";
			if (name.length() > 50) {
				name = name.substring(0, 50);
			}
			getModel().getDataEntity().set("number", Hash.mur32(new Object[] { name }));
			getModel().getDataEntity().set("name", name);
			getView().updateView("name");
			getView().updateView("number");
		}
	}

	/**
	 * Builds the lookup key as sourceType_targetType; for example the types "a" and "b" give
	 * "a_b".
	 */
	private MappingType generateMappingType(DynamicObject source_data_schema, DynamicObject target_data_schema) {
		String sourceType = source_data_schema.getString("type");
		String targetType = target_data_schema.getString("type");
		return MappingType.getType(sourceType + "_" + targetType);
	}

	private DynamicObject getDataSchema(long schema_id) {
		// Loads the schema through the isc_metadata_schema entity type so that its name, type and
		// group can be read.
		DynamicObjectType entityType = EntityMetadataCache.getDataEntityType("isc_metadata_schema");
		return BusinessDataServiceHelper.loadSingle(Long.valueOf(schema_id), entityType);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operate = args.getOperateKey();

		if ("auto_map".equals(operate)) {
			long source_data_schema_id = getModel().getDataEntity().getLong(SOURCE_DATA_SCHEMA_ID);
			long target_data_schema_id = getModel().getDataEntity().getLong(TARGET_DATA_SCHEMA_ID);
			// Auto-mapping stops if base data for either side is still syncing.
			// isSyncDataTaskRunning shows the message itself.
			if(isSyncDataTaskRunning(source_data_schema_id,target_data_schema_id)){
				return;
			}
			try {
				autoMapData();
			} catch (Exception e) {
				getView().showMessage(e.getMessage());
			}
		} else {
			Object id = getModel().getValue("id");
			if ("view_data".equals(operate)) {
				FormOpener.showList(this, "isc_mapping_data", "mapping_rule", id);
			} else if ("test".equals(operate)) {
				// A src_value passed in by whoever opened this form is forwarded to the test form,
				// so the test can start with that value.
				String src_value = D.s(this.getView().getFormShowParameter().getCustomParams().get("src_value"));
				Map<String, Object> params = new HashMap<>();
				params.put("id", id);
				if (src_value != null) {
					params.put("src_value", src_value);
				}
				FormOpener.showForm(this, "isc_val_conver_rule_test", ResManager.loadKDString("测试", "MappingSchemaFormPlugin_14", "isc-iscb-platform-formplugin", new Object[0]), params, "donothing");
			} else if ("view_log".equals(operate)) {
				FormOpener.showList(this, "isc_sync_data_log", "mapping_rule", id);
			} else if ("sync_base_data".equals(operate)) {
				// The base-data sync is only started here; the message tells the user to run
				// auto-map after it completes.
				long selectedId = (Long) id;
				try {
					MapDataUtil.syncBaseData(selectedId);
					getView().showMessage(
							ResManager.loadKDString("基础数据目前正在同步中，请同步完成后再点击按钮“自动匹配”完成自动匹配操作。",
									"MappingSchemaFormPlugin_15", "isc-iscb-platform-formplugin", new Object[0]));

				} catch (Exception e) {
					getView().showMessage(e.getMessage());
				}
			} else if ("view_src_model".equals(operate)) {
				long sourceDataSchemaId = (Long) getModel().getValue(SOURCE_DATA_SCHEMA_ID);
				viewBaseDataSchema(sourceDataSchemaId);
			} else if ("view_tar_model".equals(operate)) {
				long targetDataSchemaId = (Long) getModel().getValue(TARGET_DATA_SCHEMA_ID);
				viewBaseDataSchema(targetDataSchemaId);
			} else if ("cache_value".equals(operate)) {
				FormOpener.showList(this, "isc_value_convert_cache", "convert_rule", id);
			} 
			//关联集成方案
			else if ("find_dc_schema".equals(operate)) {
				// These three lookups use the same table and column pairs as ruleRefTables, so the
				// lists match the counts in the modify confirmation.
				List<Object> ids = MappingSchemaUtil.getRelationIds(id, ISCB_DATA_COPY_MAPPING, "fvalue_conver_rule");
				openBill("isc_data_copy", ids);
			} 
			//关联组合规则
			else if ("find_composite_rule".equals(operate)) {
				List<Object> ids = MappingSchemaUtil.getRelationIds(id, ISC_VALUE_CONV_SUB_RULE, "fsub_rule");
				openBill("isc_value_conver_rule", ids);
			}
			//关联服务流程
			else if ("find_service_flow".equals(operate)) {
				List<Object> ids = MappingSchemaUtil.getRelationIds(id, ISC_SERVICE_FLOW_RES, "fresouce");
				openBill("isc_service_flow", ids);
			}
			else if ("save".equals(operate) && args.getOperationResult().isSuccess()) {
				long source_data_schema_id = D.l(getModel().getDataEntity().get(SOURCE_DATA_SCHEMA_ID));
				long target_data_schema_id = D.l(getModel().getDataEntity().get(TARGET_DATA_SCHEMA_ID));
				checkSourceOrTarget(source_data_schema_id, target_data_schema_id);
				// After a successful save the form switches to VIEW, and the show parameter is
				// cached so the status is kept. Then the modify/save bars are swapped.
				getView().setStatus(OperationStatus.VIEW);
				getView().cacheFormShowParameter();
				setViewPropertiesVisible(D.s(getModel().getValue(RULE_TYPE)));
			}
			else if ("data_map".equals(operate) && args.getOperationResult().isSuccess()) {
				MappingSchemaListPlugin.openDataMapView(id,this);
			}
		}
	}

	/**
	 * Opens a list of the given entity filtered to exactly the referencing ids.
	 */
	private void openBill(String entity, List<Object> ids) {
		QFilter qf = new QFilter("id", "in", ids);
		List<QFilter> qfs = new ArrayList<>();
		qfs.add(qf);
		FormOpener.openBillList(this, entity, qfs);
	}

	private boolean isSyncDataTaskRunning(long source_data_schema_id, long target_data_schema_id) {
		
		// The source is checked first, so when both sides are syncing only the source error is
		// shown. Each error includes the base schema number.
		if(MappingSchemaUtil.isSyncDataRunning(source_data_schema_id)){
			FormOpener.showErrorMessage(getView(), ResManager.loadKDString("源集成基础数据尚未同步完成", "MappingSchemaFormPlugin_16", "isc-iscb-platform-formplugin", new Object[0])
					,String.format(ResManager.loadKDString("源集成基础数据编码：%s", "MappingSchemaFormPlugin_25", "isc-iscb-platform-formplugin", new Object[0]),MappingSchemaUtil.getBaseSchemaNumber(source_data_schema_id)));
			return true;
		}
		if(MappingSchemaUtil.isSyncDataRunning(target_data_schema_id)){
			FormOpener.showErrorMessage(getView(), ResManager.loadKDString("目标集成基础数据尚未同步完成", "MappingSchemaFormPlugin_18", "isc-iscb-platform-formplugin", new Object[0])
					,String.format(ResManager.loadKDString("目标集成基础数据编码：%s", "MappingSchemaFormPlugin_26", "isc-iscb-platform-formplugin", new Object[0]),MappingSchemaUtil.getBaseSchemaNumber(target_data_schema_id)));
			return true;
		}
		
		return false;
	}

	private void viewBaseDataSchema(long dataSchemaId) {
		// Ids of 0 or below do nothing. Otherwise the base schema linked to this data schema is
		// looked up, created when none exists, and opened modally in VIEW status.
		if (dataSchemaId > 0) {
			QFilter qFilter = new QFilter("data_schema", "=", dataSchemaId);
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("isc_base_schema", "id", new QFilter[] { qFilter });
			if (dynamicObject == null) {
				dynamicObject = MapDataUtil.createBaseSchemaIfNotExists(dataSchemaId);
			}
			BillShowParameter param = new BillShowParameter();
			param.setFormId("isc_base_schema");
			param.setPkId(dynamicObject.get("id"));
			param.getOpenStyle().setShowType(ShowType.Modal);
			param.setStatus(OperationStatus.VIEW);
			getView().showForm(param);
		}
	}

	private void autoMapData() throws SQLException {
		
		long ruleId = (Long) getModel().getValue("id");
		// An id of 0 means the record was never saved, so no job owner exists yet.
		if (ruleId == 0L) {
			getView().showMessage(ResManager.loadKDString("请先保存当前记录再操作同步任务", "MappingSchemaFormPlugin_20", "isc-iscb-platform-formplugin", new Object[0]));
			return;
		}
		List<JobInfo> jobs = JobEngine.getJobsWithOwnerId(ruleId);
		// If this rule already owns a job, the first one is reopened instead of starting another,
		// so one rule does not get two mapping jobs through this path.
		if (!jobs.isEmpty()) {
			String title = String.format(ResManager.loadKDString("执行自动映射：值转换规则(%s)", "MappingSchemaFormPlugin_27", "isc-iscb-platform-formplugin", new Object[0]),
					getModel().getValue("number"));
			FormOpener.reopenJob(this, ((JobInfo) jobs.get(0)).getId(), title, null);
			return;
		}
		Job job = SyncBaseDataTask.createMapJob(ruleId);

		FormOpener.startJob(this, job, null);
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		try {
			String callback = evt.getCallBackId();
			// Yes switches the form to EDIT and No back to VIEW. Any other result keeps the
			// status, and in every case the parameter is cached and the bars are refreshed.
			if ("modify_rule".equals(callback)) {
				if (evt.getResult() == MessageBoxResult.Yes) {
					getView().setStatus(OperationStatus.EDIT);
				} else if (evt.getResult() == MessageBoxResult.No) {
					getView().setStatus(OperationStatus.VIEW);
				}
				getView().cacheFormShowParameter();
				String rule_type = getModel().getDataEntity().getString(RULE_TYPE);
				setViewPropertiesVisible(rule_type);
			}
		} catch (Exception e) {
			FormOpener.showErrorMessage(getView(), e);
		}
	}

	/**
	 * In VIEW status the modify bar is shown and the save bar hidden; in any other status the
	 * reverse holds. view_sql_btn appears only in VIEW for sql rules; for example VIEW with "sql"
	 * shows it, while VIEW with "mapping" or EDIT with "sql" hides it.
	 */
	private void setViewPropertiesVisible(String rule_type) {
		IFormView view = getView();
		boolean btnVisible = this.getViewStatus(view) == OperationStatus.VIEW;
		getView().setVisible(Boolean.valueOf((btnVisible) && ("sql".equals(rule_type))), new String[] { "view_sql_btn" });
		getView().setVisible(Boolean.valueOf(btnVisible), new String[] { "bar_modify" });
		getView().setVisible(Boolean.valueOf(!btnVisible), new String[] { "bar_save" });
	}

}
