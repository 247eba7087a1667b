/*
 * Collects start-parameter values for manually running a flow. On bind, each map in the "params"
 * list becomes one entry row prefilled with its init value. Each row takes either a plain value or
 * an expression, and editing one clears the other. "returndata" is cancelled while any row has
 * neither. After it succeeds, each row becomes one value, with expressions evaluated. The list is
 * returned to the parent with a copy of the show parameters, and the dialog closes.
 */
package kd.isc.iscb.formplugin.sf;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.dc.e.v.ExprEvaluator;
import kd.isc.iscb.platform.core.fn.ext.Functions;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.Script;

public class ManualStarterParamsFormPlugin extends AbstractFormPlugin implements Const {
	static {
		// Runs once when the class loads, so it has completed before evalValue evaluates any
		// expression.
		Functions.init();
	}
	private static final String FIELD_VALUE = "value";
	private static final String EXPRESS_VALUE = "express_value";
	private static final String ENTRY_ENTITY = "entryentity";

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
		String flowId = D.s(params.get("flow_id"));
		// Without a flow id only a tip is shown and the entry grid stays empty.
		if (flowId == null) {
			getView().showTipNotification(ResManager.loadKDString("流程ID为空!", "ManualStarterParamsFormPlugin_0", "isc-iscb-platform-formplugin", new Object[0]));
		} else {
			@SuppressWarnings("unchecked")
			List<Map<String, Object>> variables = (List<Map<String, Object>>) params.get("params");
			showParams(variables);
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		ChangeData[] changeSet = e.getChangeSet();
		if(ObjectUtils.isEmpty(changeSet)) {
			return ;
		}
		// Only the first changed row is inspected.
		DynamicObject dataEntity = changeSet[0].getDataEntity();
		if(FIELD_VALUE.equals(name)) {
			Object express_value = dataEntity.get(EXPRESS_VALUE);
			// The type stored by showParams is checked here; any type containing "List" rejects a
			// plain value, which is cleared so the user must enter an expression instead.
			if (D.s(dataEntity.get("type")).contains("List")) {
				getView().showTipNotification(String.format(ResManager.loadKDString("参数 %s 为多值类型，请使用表达式赋值!", "ManualStarterParamsFormPlugin_5", "isc-iscb-platform-formplugin", new Object[0]), dataEntity.get("name")));
				dataEntity.set(FIELD_VALUE, null);
			}else if(!StringUtil.isEmpty(D.s(express_value))) {
				dataEntity.set(EXPRESS_VALUE, null);
			}
		}else if(EXPRESS_VALUE.equals(name)) {
			Object value = dataEntity.get(FIELD_VALUE);
			if(!StringUtil.isEmpty(D.s(value))) {
				dataEntity.set(FIELD_VALUE, null);
			}
		}
		// The row was changed directly on the entity, so the view is refreshed to show the cleared
		// field.
		getView().updateView();
	}

	/**
	 * 显示参数
	 * @param variables
	 */
	private void showParams(List<Map<String, Object>> variables) {
		DynamicObjectCollection entries = getModel().getEntryEntity(ENTRY_ENTITY);
		// Existing rows are cleared so that repeated binding does not duplicate parameters.
		entries.clear();
		for (Map<String, Object> var: variables) {
			
			DynamicObject item = entries.addNew();
			item.set("name", var.get("name"));
			item.set("class_type", var.get("class_type"));
			item.set("var_desc", var.get("var_desc"));
			String category = D.s(var.get("category"));
			String type = D.s(var.get("type"));
			item.set("type", EditorUtil.getDynamicType(category, type));
			item.set("is_array", D.x(var.get("is_array")));
			item.set("init_value", var.get("init_value"));
			// Prefilling with init_value lets a row with an init value pass the empty check
			// without user input.
			item.set(FIELD_VALUE, var.get("init_value"));
		}
		getView().updateView(ENTRY_ENTITY);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		Object source = args.getSource();
		if(source instanceof Donothing) {
			if ("returndata".equals(((Donothing) source).getOperateKey())) {
				DynamicObjectCollection collection = getModel().getEntryEntity(ENTRY_ENTITY);
				// i is the 1-based row number shown in the message, e.g. an empty third row
				// reports row 3.
				int i = 1;
				for (DynamicObject entry : collection) {
					String value = entry.getString(FIELD_VALUE);
					String express_value = entry.getString(EXPRESS_VALUE);
					// Stops at the first row where both fields are empty and cancels the
					// operation, so afterDoOperation never sees a failed validation.
					if(StringUtil.isEmpty(value) && StringUtil.isEmpty(express_value)) {
						getView().showTipNotification(String.format(ResManager.loadKDString("第%s行参数值不能为空!", "ManualStarterParamsFormPlugin_6", "isc-iscb-platform-formplugin", new Object[0]), i));
						args.setCancel(true);
						return;
					}
					i++;
				}
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		super.afterDoOperation(evt);
		// If evaluating an expression throws, the error is shown and the dialog stays open.
		if (evt.getOperationResult()!=null&&evt.getOperationResult().isSuccess() && evt.getOperateKey().equals("returndata")) {
				try {
					returnData();
					getView().close();
				} catch (Exception e) {
					FormOpener.showErrorMessage(getView(), e);
				}
		}
	}

	/**
	 * 返回数据到父页面
	 */
	private void returnData() {
		List<Object> values = getValues();
		Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
		// A copy is returned, so the show parameters are not changed; "values" follows the row
		// order.
		Map<String, Object> data = new HashMap<String, Object>(params);
		data.put("values", values);
		getView().returnDataToParent(data);
	}

	private List<Object> getValues() {
		DynamicObjectCollection collection = getModel().getEntryEntity(ENTRY_ENTITY);
		List<Object> values = new ArrayList<Object>(collection.size());
		for (DynamicObject entry: collection) {
			String value = entry.getString(FIELD_VALUE);
			String express_value = entry.getString(EXPRESS_VALUE);
			// A plain value takes precedence; the expression is used only when the value is empty.
			if(StringUtil.isEmpty(value)) {
				values.add(evalValue(express_value));
			}else {
				values.add(value);
			}
		}
		return values;
	}
	
	private Object evalValue(String express_value) {
		if (express_value == null) {
			return null;
		}
		// "#{...}" is handed whole to ExprEvaluator with no context arguments.
		if (express_value.startsWith("#{") && express_value.endsWith("}")) {
			return (Object)ExprEvaluator.calc(express_value, null, null, null);
		}
		else if (express_value.startsWith("<%") && express_value.endsWith("%>")) {
			// The two-character delimiters are stripped, e.g. "<%1+1%>" compiles "1+1".
			String s = express_value.substring(2, express_value.length() - 2);
			Script script = Script.compileSimpleScript(s);
			return (Object)script.eval();
		} else {
			// Text with neither delimiter is compiled as a script as it stands.
			Script script = Script.compileSimpleScript(express_value);
			return (Object)script.eval();
		}
	}
}
