/*
 * Shows a dialog for choosing operation parameters and returns them as JSON. Preset parameters are
 * read from a bundled JSON resource when the plugin is created. The caller's own op_param JSON map
 * is then merged into that list, and the list becomes grid rows. Rows whose names match a caller
 * key, ignoring case, are selected at the start. Each selection change rebuilds a markdown
 * description and merges the selected rows' defaults into the code editor. The OK button sends the
 * editor text back to the parent.
 */
package kd.isc.iscb.formplugin.dc;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.form.control.Markdown;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.script.Script;

/**
 * 操作参数选择器
 */
public class OpParamsSelectorFormPlugin extends AbstractListPlugin implements RowClickEventListener {
	public static final String ENTRYENTITY = "entryentity";
	public static final String OP_PARAM = "op_param";
	public static final String CODEEDITAP = "codeeditap";
	private static Log logger = LogFactory.getLog(OpParamsSelectorFormPlugin.class);
	/**
	 * Holds the preset entries, each a map with name, desc and default keys. addParams changes it
	 * before rows are built, so row order follows this list. It stays an empty list when the
	 * resource cannot be read.
	 */
	private List<Map<String,String>> op_params_list = new ArrayList<>();
	
	{
		// This runs once per plugin instance, so each dialog changes its own copy of the list.
		// Only IOException is caught and logged.
		try (InputStream in = AggrFnSelectorFormPlugin.class.getResourceAsStream("/aggr/op_params.json")) {
			String jsonStr = NetUtil.readText(in);
			// 解析 JSON 字符串到 List<Map<String, String>>
			op_params_list = (List<Map<String, String>>)Script.parseJson(jsonStr);
		} catch (IOException e) {
			logger.warn(ResManager.loadKDString("操作参数弹窗解析失败，原因是：", "OpParamsSelectorFormPlugin_2", "isc-iscb-platform-formplugin", new Object[0]),e);
		}
	}
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		EntryGrid entryentity = getView().getControl(ENTRYENTITY);
		// Row clicks call entryRowClick, and btnok clicks are sent to click.
		entryentity.addRowClickListener(this);
		this.addClickListeners(new String[]{"btnok"});
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		String op_param = (String) getView().getFormShowParameter().getCustomParam(OP_PARAM);
		// op_param is expected to be JSON object text. If parsing fails, the result is an empty
		// map, so nothing is merged or selected.
		Map<String, Object> paramMap = formatInputMap(op_param);
		// This must run before the rows are added, so that caller-only keys get rows and preset
		// defaults show the caller's values.
		addParams(paramMap);
		DynamicObjectCollection entryentity = this.getModel().getDataEntity(true).getDynamicObjectCollection(ENTRYENTITY);
		for (int i = 0; i < op_params_list.size(); i++) {
			DynamicObject item = entryentity.addNew();
			Map<String,String> map = op_params_list.get(i);
			// seq is the list index, so row i matches op_params_list entry i.
			item.set("seq", i);
			item.set(OP_PARAM, map.get("name"));
			item.set("desc", map.get("desc"));
			item.set("default",map.get("default"));
		}
		getView().updateView(ENTRYENTITY);
		//初始化参数
		if(!paramMap.isEmpty()) {
			// focus is sized to the number of caller keys, and j counts the matching rows. copyOf
			// trims the array to those matches. For example, caller key "Timeout" matches the row
			// "timeout", giving [i].
			int[] focus = new int[paramMap.size()];
			int j = 0;
			for(int i = 0; i < entryentity.size(); i++) {
				DynamicObject item = (DynamicObject) entryentity.get(i);
				if(containsKeyIgnoreCase(paramMap, item.getString(OP_PARAM))) {
					focus[j++] = i;
				}
			}
			EntryGrid entry = (EntryGrid)this.getControl(ENTRYENTITY);
			entry.selectRows(Arrays.copyOf(focus, j),0);
		}
		// This is called after the selection so the editor starts with the defaults of the
		// selected rows.
		setMarkDown();
	}

	/**
	 * Does a linear, case-insensitive scan that skips null keys. An empty map returns false.
	 */
	private boolean containsKeyIgnoreCase(Map<String, Object> map, String key) {
		for (String k : map.keySet()) {
			if (k != null && k.equalsIgnoreCase(key)) {
				return true;
			}
		}
		return false;
	}
	/**
	* @Description 格式化参数
	* @param op_param
	* @return java.util.Map<java.lang.String,java.lang.Object>
	**/
	private Map<String, Object> formatInputMap(String op_param) {
		Map<String,Object> paramMap = new HashMap<>();
		try{
			paramMap = (Map<String, Object>) Json.toObject(op_param);
		}
		catch (Exception ex){
			logger.warn("invalid json map string :" + op_param,ex);
		}
		// A null parse result becomes a new empty map, so callers never get null.
		return paramMap == null ? new HashMap<>() : paramMap;
	}
	/**
	* @Description 构建原始参数
	* @param paramMap
	* @return void
	**/
	private void addParams(Map<String, Object> paramMap) {
		if(paramMap == null) {
			return;
		}
		for(Map.Entry<String,Object> entry:paramMap.entrySet()) {
			// When a preset is found, this is the list's own map, so setting default below changes
			// that preset in place. Otherwise an empty map is returned, filled in, and added to
			// the list.
			Map<String, String> to_add_map = getPresit(entry.getKey());
			if(to_add_map.isEmpty()) {
				to_add_map.put("name",entry.getKey());
				to_add_map.put("desc",ResManager.loadKDString("非集成云提供，用户手动添加", "OpParamsSelectorFormPlugin_3", "isc-iscb-platform-formplugin", new Object[0]));
				Map<String,String> default_value = new HashMap<>();
				default_value.put(entry.getKey(),D.s(entry.getValue()));
				// The default is stored as pretty JSON text of a one-entry map keyed by the
				// parameter name. setMarkDown parses it back later.
				to_add_map.put("default",Json.toString(default_value, true));
				op_params_list.add(to_add_map);
			}
			else{
				Map<String,String> default_value = new HashMap<>();
				default_value.put(entry.getKey(),D.s(entry.getValue()));
				to_add_map.put("default",Json.toString(default_value, true));
			}
		}
	}
	/**
	* @Description 查找预置参数
	* @param key
	* @return java.util.Map<java.lang.String,java.lang.String>
	**/
	private Map<String,String> getPresit(String key) {
		for(Map<String,String> map:op_params_list) {
			// The first case-insensitive name match wins. Every entry must have a name key for
			// this comparison.
			if(map.get("name").equalsIgnoreCase(key)) {
				return map;
			}
		}
		return new HashMap<>();
	}
	@Override
	public void entryRowClick(RowClickEvent evt) {
		// Refreshes the description and the editor from the current selection.
		setMarkDown();
	}
	/**
	* @Description 设置说明
	* @return void
	**/
	private void setMarkDown() {
		EntryGrid entry = (EntryGrid)this.getControl(ENTRYENTITY);
		int[] selectRows = entry.getSelectRows();
		Markdown mk = (Markdown) getView().getControl("markdownap");
		CodeEdit codeeditap = (CodeEdit)getView().getControl(CODEEDITAP);
		StringBuilder sb = new StringBuilder();
		sb.append("\n\n").append(ResManager.loadKDString("#### 已选操作参数：", "OpParamsSelectorFormPlugin_1", "isc-iscb-platform-formplugin", new Object[0])).append('\n');
		Map<String,String> result = new HashMap<>();
		for (int selectRow : selectRows) {
			DynamicObject row = (DynamicObject) this.getModel().getEntryEntity(ENTRYENTITY).get(selectRow);
			sb.append("```\n\n").append(row.getString(OP_PARAM)).append('：').append(row.get("desc")).append("\n```\n\n");
			// Each selected row's default map is merged in, and later rows overwrite earlier ones
			// on the same key. For example, {"a":"1"} and then {"a":"2"} gives {"a":"2"}.
			result.putAll((Map<String,String>) Json.toObject(row.getString("default")));
		}
		mk.setText(sb.toString());
		// With nothing selected, the editor is cleared rather than showing an empty JSON object.
		if(result.isEmpty()) {
			codeeditap.setText("");
		}
		else {
			codeeditap.setText(Json.toString(result, true));
		}
		getView().updateView("markdownap, codeeditap");
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control srcControl = (Control)evt.getSource();
		if ("btnok".equals(srcControl.getKey())) {
			// The caller's custom params map is reused, with op_param replaced by the editor text.
			// The user can edit that text, so it may differ from the selected defaults.
			Map<String,Object> params = getView().getFormShowParameter().getCustomParams();
			CodeEdit codeeditap = (CodeEdit)getView().getControl(CODEEDITAP);
			String expression = D.s(codeeditap.getText());
			params.put(OP_PARAM, expression);
			getView().returnDataToParent(params);
			getView().close();
		}
	}
	private void remove() {
		op_params_list.clear();
	}
}
