/*
 * Backs the loop-block editor dialog. On bind, it copies the title, loop variable, inner split
 * variable, input and output from the show parameters into the model, and fills the three combo
 * boxes in between. In editable mode the combos list variables of the current flow. Otherwise the
 * view switches to view status and the combos are built from the passed strings. A "returndata"
 * operation in editable mode writes the edited fields back into the same custom-params map and
 * hands it to the parent.
 */
package kd.isc.iscb.formplugin.sf;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.util.dt.D;

/**
 * 循环块
 *
 */
public class LoopBlockEditorFormPlugin extends AbstractFormPlugin implements Const {
	private static final String LOOP_VAR = "loop_var";
	private static final String INNER_SPLIT_VAR = "inner_split_var";
	private static final String OUTPUT = "output";
	private static final String INPUT = "input";
	
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
		getModel().setValue("title", params.get("title"));
		String loop_var = D.s(params.get("loop_var"));
		getModel().setValue("loop_var", loop_var);
		String loop_alias = D.s(params.get(INNER_SPLIT_VAR));
		getModel().setValue(INNER_SPLIT_VAR, loop_alias);
		// Input and output are set only after buildCombos, so each value goes into a combo that
		// already holds its options.
		buildCombos();
		getModel().setValue(INPUT, params.get(INPUT));
		getModel().setValue(OUTPUT, params.get(OUTPUT));
	}

	private void buildCombos() {
		List<ComboItem> items;
		// The loop and output combos get the flow's array variables, and the input combo gets its
		// non-array ones.
		if (isEditable()) {
			items = getEditorComboItems(true);
			ComboEdit loop_combo = getView().getControl(LOOP_VAR);
			loop_combo.setComboItems(items);
			
			ComboEdit out_combo = getView().getControl(OUTPUT);
			out_combo.setComboItems(items);
			
			items = getEditorComboItems(false);
			ComboEdit in_combo = getView().getControl(INPUT);
			in_combo.setComboItems(items);
		} else {
			// The read-only path builds no lists from flow variables; it shows only the values
			// passed in.
			getView().setStatus(OperationStatus.VIEW);
			EditorUtil.setInstCombo(this, LOOP_VAR, "loop_var");
			setCombos(INPUT);
			setCombos(OUTPUT);
		}
	}
	
	private void setCombos(String fieldName) {
		// The parameter is a comma-separated string, e.g. "a,b" gives two items with caption and
		// value "a" and "b". If the parameter is absent, the combo is left untouched.
		String ins = (String)getView().getFormShowParameter().getCustomParam(fieldName);
		if (ins != null) {
			List<ComboItem> in_items = new ArrayList<ComboItem>(ins.length());
			String[] in_array = ins.split(",");
			for (String resAlias: in_array) {
				ComboItem item = new ComboItem();
				item.setCaption(new LocaleString(resAlias));
				item.setValue(resAlias);
				in_items.add(item);
			}
			ComboEdit in_combo = getView().getControl(fieldName);
			in_combo.setComboItems(in_items);
		}
	}
	
	/**
	 * The is_array test puts each flow variable into exactly one of the two lists, depending on
	 * isArray.
	 */
	private List<ComboItem> getEditorComboItems(boolean isArray) {
		DynamicObject flow = EditorUtil.getFlow(this);
		DynamicObjectCollection vars = flow.getDynamicObjectCollection("variables");
		List<ComboItem> items = new ArrayList<ComboItem>(vars.size());
		for (DynamicObject var: vars) {
			if (isArray && D.x(var.get("is_array"))) {
				getItems(items, var);
			} else if (!isArray && !D.x(var.get("is_array"))) {
				getItems(items, var);
			}
		}
		return items;
	}

	private void getItems(List<ComboItem> items, DynamicObject var) {
		String resAlias = D.s(var.get("var_name"));
		String resName = D.s(var.get("var_desc"));
		ComboItem item = new ComboItem();
		// The caption comes from Util.getVarOrResName over var_desc and var_name, while the stored
		// value is always var_name.
		item.setCaption(new LocaleString(Util.getVarOrResName(resName, resAlias)));
		item.setValue(resAlias);
		items.add(item);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		super.afterDoOperation(evt);
		// In view mode "returndata" triggers nothing here, so no data goes back to the parent.
		if (isEditable() && "returndata".equals(evt.getOperateKey())) {
			setReturnData();
		}
	}

	private void setReturnData() {
		// The map the dialog was opened with is updated in place and then returned, so keys the
		// dialog does not edit pass through unchanged.
		Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
		params.put("title", getModel().getValue("title"));
		params.put(LOOP_VAR, getModel().getValue(LOOP_VAR));
		params.put(INNER_SPLIT_VAR, getModel().getValue(INNER_SPLIT_VAR));
		params.put(INPUT, getModel().getValue(INPUT));
		params.put(OUTPUT, getModel().getValue(OUTPUT));
		getView().returnDataToParent(params);
	}
	
	private boolean isEditable() {
		return D.x(getView().getFormShowParameter().getCustomParam("editable"));
	}

}
