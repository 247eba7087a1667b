/*
 * Builds a script editor for one service-flow step and hands the edited step back to the view that
 * opened it. Before binding, it builds two hint lists from loaded flow data: variable names under
 * "context_variables" and hint maps under "dynamic_tips". For a loop block these come from the
 * block's node in a cached definition; otherwise they come from the flow's variables. In both
 * cases the flow's resources are added. Clicks on the two retry-script fields open a child form,
 * and its result comes back through closedCallBack. handleScript requires a title, copies the
 * edited fields and the script into the custom params, returns them to the parent and closes.
 */
package kd.isc.iscb.formplugin.sf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.tools.AbstractScriptEditorFormPlugin;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * <pre>
 * 步骤脚本编辑器
 * </pre>
 */
public class ScriptNodeEditorFormPlugin extends AbstractScriptEditorFormPlugin implements Const {

	/**
	 * Key of the editor control, which is enabled or disabled to match the editable param.
	 */
	private static final String EDITOR = "editor";

	@Override
	public void beforeBindData(EventObject e) {
		Map<String, Object> params = getView().getFormShowParameter().getCustomParams();

		// The hints are only built when the editable param passes D.x; otherwise
		// "context_variables" and "dynamic_tips" stay as they were passed in.
		params.put("env", "sf_script_node");
		// 格式化上下文变量（从基础资料中读取）
		if (D.x(params.get("editable"))) {
			// 生成上下文变量
			if(D.x(params.get("is_loop_block"))) {
				//循环块数据处理
				buildLoopBlockScriptTips(params);
			}else {
				// The "flow" param goes through D.l to become the id given to getInnerVars, which
				// loads the flow and gathers variable and resource hints.
				Pair<List<String>, List<Map<String, Object>>> innervarPair = getInnerVars(D.l(params.get("flow")));
				params.put("context_variables", innervarPair.getA());
				params.put("dynamic_tips", innervarPair.getB());
			}
		}

		super.beforeBindData(e);

		// Read after super.beforeBindData, so the view status and editor enablement are set once
		// the base class has bound its data.
		boolean editable = D.x(params.get("editable"));
		if (!editable) {
			getView().setStatus(OperationStatus.VIEW);
		}
		// These four model fields are what handleScript later copies back into the params, so the
		// values the step was opened with round-trip unchanged unless edited.
		getModel().setValue("title", params.get("title"));
		getModel().setValue("save_state_on_success", D.x(params.get("save_state_on_success")));
		getModel().setValue("wait_for_on_failed", D.s(params.get("wait_for_on_failed")));
		getModel().setValue("wait_for_premise", D.s(params.get("wait_for_premise")));
		getView().setEnable(editable, EDITOR);
	}

	//组织循环块数据
	@SuppressWarnings("unchecked")
	public void buildLoopBlockScriptTips(Map<String, Object> params) {
		List<String> innerVars = new ArrayList<String>();
		List<Map<String, Object>> tips = new ArrayList<Map<String,Object>>();
		// The definition is looked up by the page id of the view two levels above this editor, not
		// the direct parent.
		String pageId = getView().getParentView().getParentView().getPageId();
		String stringFromCache = Util.getDefineStringFromCache(pageId);
		// With no cached definition, the loop input, output and variable hints are skipped, but
		// the flow's resource hints below are still added.
		if(!StringUtil.isEmpty(stringFromCache)) {
			Map<String, Object> map = (Map<String, Object>) Json.toObject(stringFromCache);
			Object id = params.get("loop_block_id");
			// Hints are appended in a fixed order: inputs, then outputs, then the loop variable.
			Map<String, Object> node = Util.findNode(map, id);
			buildLoopInputTips(innerVars, tips, node);
			buildLoopOutputTips(innerVars, tips, node);
			buildLoopVarTips(innerVars, tips, node);
		}
		// Here the raw "flow" param object is passed to loadSingle, while getInnerVars receives it
		// after D.l.
		DynamicObject flow = BusinessDataServiceHelper.loadSingle(params.get("flow"), "isc_service_flow");
		if (flow != null) {
			Pair<List<String>, List<Map<String, Object>>> resources = buildResourcesTips(flow);
			innerVars.addAll(resources.getA());
			tips.addAll(resources.getB());
		}
		params.put("context_variables", innerVars);
		params.put("dynamic_tips", tips);
	}

	//组织循环快映射参数数据
	public void buildLoopVarTips(List<String> innerVars, List<Map<String, Object>> tips,
			Map<String, Object> node) {
		// inner_split_var takes precedence: with inner_split_var "row" and loop_var "item", only
		// "row" is added; loop_var is used only when inner_split_var is empty.
		String inner_split_var = D.s(node.get("inner_split_var"));
		if(!StringUtil.isEmpty(inner_split_var)) {
			innerVars.add(inner_split_var);
			Map<String, Object> tip = new HashMap<String, Object>();
			tip.put("title", inner_split_var + ResManager.loadKDString("// 循环块映射变量", "ScriptNodeEditorFormPlugin_7", "isc-iscb-platform-formplugin", new Object[0]));
			tip.put("text", inner_split_var);
			tips.add(tip);
		}else {
			String loop_var = D.s(node.get("loop_var"));
			if(!StringUtil.isEmpty(loop_var)) {
				innerVars.add(loop_var);
				Map<String, Object> tip = new HashMap<String, Object>();
				tip.put("title", loop_var + ResManager.loadKDString("// 循环块变量", "ScriptNodeEditorFormPlugin_6", "isc-iscb-platform-formplugin", new Object[0]));
				tip.put("text", loop_var);
				tips.add(tip);
			}
		}
	}

	//组织循环快输出参数数据
	public void buildLoopOutputTips(List<String> innerVars, List<Map<String, Object>> tips, Map<String, Object> node) {
		String loop_block_output = D.s(node.get("output"));
		if(!StringUtil.isEmpty(loop_block_output)) {
			// Comma-separated names with empty pieces skipped, so "a,,b" yields hints for "a" and
			// "b" only.
			String[] split = loop_block_output.split(",");
			for(String s:split) {
				if(!StringUtil.isEmpty(s)) {					
					innerVars.add(s);
					Map<String, Object> tip = new HashMap<String, Object>();
					tip.put("title", s + ResManager.loadKDString("// 循环块输出变量", "ScriptNodeEditorFormPlugin_5", "isc-iscb-platform-formplugin", new Object[0]));
					tip.put("text", s);
					tips.add(tip);
				}
			}
		}
	}

	//组织循环快输入参数数据
	public void buildLoopInputTips(List<String> innerVars, List<Map<String, Object>> tips, Map<String, Object> node) {
		String loop_block_input = D.s(node.get("input"));
		if(!StringUtil.isEmpty(loop_block_input)) {
			// Same splitting rule as outputs: "x,y," yields "x" and "y", each with an
			// input-variable title.
			String[] split = loop_block_input.split(",");
			for(String s:split) {
				if(!StringUtil.isEmpty(s)) {
					innerVars.add(s);
					Map<String, Object> tip = new HashMap<String, Object>();
					tip.put("title", s + ResManager.loadKDString("// 循环块输入变量", "ScriptNodeEditorFormPlugin_4", "isc-iscb-platform-formplugin", new Object[0]));
					tip.put("text", s);
					tips.add(tip);
				}
			}
		}
	}

	/**
	 * Variable hints first, then resource hints; a missing flow gives two empty lists, so no hints
	 * are shown.
	 */
	private Pair<List<String>, List<Map<String, Object>>> getInnerVars(long flowid) {
		DynamicObject flow = BusinessDataServiceHelper.loadSingle(flowid, "isc_service_flow");
		if (flow == null) {
			return new Pair<List<String>, List<Map<String, Object>>>(Collections.<String>emptyList(),
					Collections.<Map<String, Object>>emptyList());
		}

		Pair<List<String>, List<Map<String, Object>>> inputs = buildVarTips(flow);
		// Copied into new ArrayLists so that resource hints can be appended to them.
		List<String> innerVars = new ArrayList<String>(inputs.getA());
		List<Map<String, Object>> tips = new ArrayList<Map<String, Object>>(inputs.getB());

		Pair<List<String>, List<Map<String, Object>>> resources = buildResourcesTips(flow);
		innerVars.addAll(resources.getA());
		tips.addAll(resources.getB());

		return new Pair<List<String>, List<Map<String, Object>>>(innerVars, tips);
	}

	/**
	 * Each flow variable's name goes into the name list. A variable whose category is
	 * isc_metadata_schema gets a grouped hint with one child per property; any other variable gets
	 * a plain hint whose title is "name // " plus the variable mark and description, and whose
	 * text is the name.
	 */
	private Pair<List<String>, List<Map<String, Object>>> buildVarTips(DynamicObject flow) {
		DynamicObjectCollection entries = flow.getDynamicObjectCollection("variables");
		List<String> innerVars = new ArrayList<String>(entries.size());
		List<Map<String, Object>> tips = new ArrayList<Map<String, Object>>(entries.size());
		for (DynamicObject entry : entries) {
			String field = entry.getString("var_name");
			String fieldDesc = entry.getString("var_desc");
			innerVars.add(field);
			String descMark = ResManager.loadKDString("流程变量 - ", "ScriptNodeEditorFormPlugin_0", "isc-iscb-platform-formplugin",
					new Object[0]);
			String titleDesc = field + " // " + descMark + fieldDesc;
			if (entry.getString("var_category").equals("isc_metadata_schema")) {
				buildMetaProp(tips, entry, field, titleDesc);
			} else {
				HashMap<String, Object> tip = new HashMap<String, Object>();
				tip.put("title", titleDesc);
				tip.put("text", field);
				tips.add(tip);
			}

		}
		return new Pair<List<String>, List<Map<String, Object>>>(innerVars, tips);
	}

	/**
	 * Each resource alias goes into the name list. Five categories get a call-signature hint, web
	 * APIs get two hints, and every other category gets a plain alias hint.
	 */
	private Pair<List<String>, List<Map<String, Object>>> buildResourcesTips(DynamicObject flow) {
		DynamicObjectCollection entries = flow.getDynamicObjectCollection("resources");
		List<String> innerVars = new ArrayList<String>(entries.size());
		List<Map<String, Object>> tips = new ArrayList<Map<String, Object>>(entries.size());
		for (DynamicObject entry : entries) {
			String field = entry.getString("res_alias");
			innerVars.add(field);
			DynamicObject basedata = entry.getDynamicObject("res_ref");
			// Description is name followed by number in full-width parentheses, for example
			// "Orders（ORD01）".
			String fieldDesc = basedata.getString("name") + "（" + basedata.getString("number") + "）";
			String descMark = ResManager.loadKDString("依赖资源 - ", "ScriptNodeEditorFormPlugin_1", "isc-iscb-platform-formplugin",
					new Object[0]);
			String res_category = entry.getString("res_category");

			if (Arrays.asList("isc_custom_function", "isc_apic_script", "isc_apic_mservice",
					"isc_service_flow", "isc_apic_for_external_api").contains(res_category)) {

				Map<String, Object> tip = buildResourceWithInput(res_category, basedata.getLong("id"), field,
						descMark + fieldDesc);
				tips.add(tip);
			} else if ("isc_apic_webapi".equalsIgnoreCase(res_category)) {

				buildWebapiTips(tips, field, basedata, fieldDesc, descMark, res_category);
			} else {

				Map<String, Object> tip = new HashMap<String, Object>();
				tip.put("title", field + " // " + descMark + fieldDesc);
				tip.put("text", field);
				tips.add(tip);
			}
		}
		return new Pair(innerVars, tips);
	}

	/**
	 * Adds two hints for a web API: a short call taking only the body, and a full call taking
	 * body, head and queryParam. Both title and text hold the whole string, so choosing a hint
	 * inserts its comment part too.
	 */
	private void buildWebapiTips(List<Map<String, Object>> tips, String field, DynamicObject basedata,
			String fieldDesc, String descMark, String res_category) {

		DynamicObject webapi = BusinessDataServiceHelper.loadSingle(basedata.getLong("id"),
				res_category);
		String bodyDesc = buildWebapiBodyDesc(webapi);

		Map<String, Object> tip = new HashMap<String, Object>();
		String fun1  = field + "(body); // (只需传入未设置参数值的参数) - body请求体 - "
				+ bodyDesc + " - " + descMark + fieldDesc;
		tip.put("title", fun1);
		tip.put("text", fun1);
		tips.add(tip);

		Map<String, Object> tip1 = new HashMap<String, Object>();
		String queryStringDesc = buildQueryStringDesc(webapi);
		String headDesc = buildHeadDesc(webapi);

		String fun2 = String.format(ResManager.loadKDString("%1$s(body,head,queryParam); // (只需传入未设置参数值的参数) - body请求体 -%2$s  head请求头 -%3$s url参数 -  %4$s - %5$s %6$s",
				"ScriptNodeEditorFormPlugin_3", "isc-iscb-platform-formplugin", "isc-iscx-platform-core"), field, bodyDesc, headDesc  , queryStringDesc , descMark , fieldDesc  );
		tip1.put("title", fun2);
		tip1.put("text", fun2);
		tips.add(tip1);
	}

	/**
	 * Lists only headers whose preset value is empty, mapping name to description, because only
	 * those need values from the script.
	 */
	private String buildHeadDesc(DynamicObject webapi) {
		DynamicObjectCollection web_req_body = webapi
				.getDynamicObjectCollection("web_req_header");
		Map<String, Object> desc = new HashMap<String, Object>();
		for (DynamicObject object : web_req_body) {
			if (StringUtil.isEmpty(object.getString("req_h_param_value"))) {
				desc.put(object.getString("req_h_param_name"), object.getString("req_h_param_desc"));
			}
		}
		return Json.toString(desc, true);
	}

	private String buildQueryStringDesc(DynamicObject webapi) {
		DynamicObjectCollection web_req_body = webapi
				.getDynamicObjectCollection("web_url_params");
		Map<String, Object> desc = new HashMap<String, Object>();
		for (DynamicObject object : web_req_body) {
			if (StringUtil.isEmpty(object.getString("url_param_value"))) {
				desc.put(object.getString("url_param_name"), object.getString("url_param_desc"));
			}
		}
		return Json.toString(desc, true);
	}

	private String buildWebapiBodyDesc(DynamicObject webapi) {
		DynamicObjectCollection web_req_body = webapi
				.getDynamicObjectCollection("web_req_body");
		Map<String, Object> desc = new HashMap<String, Object>();
		for (DynamicObject object : web_req_body) {
			// Only top-level body params (pid 0) with no preset value are listed; nested params
			// are not shown.
			if (StringUtil.isEmpty(object.getString("req_b_param_value"))
					&& object.getLong("pid") == 0) {
				desc.put(object.getString("req_b_param_name"), object.getString("req_b_param_desc"));
			}
		}
		return Json.toString(desc, true);
	}

	/**
	 * Builds "alias(args); // desc". For the three API categories, args are the input fields
	 * without a dot, and j counts the ones emitted so commas go only between them: inputs "id",
	 * "user.name", "code" give "alias(id,code); // ...". For custom functions, args are the
	 * function names. Any other category, such as isc_service_flow, gets "alias(); // desc" with
	 * nothing loaded.
	 */
	private Map<String, Object> buildResourceWithInput(String res_category,
			long id, String field, String titleDesc) {
		StringBuilder sb = new StringBuilder();
		sb.append(field).append('(');
		if (Arrays.asList("isc_apic_script", "isc_apic_mservice",
				"isc_apic_for_external_api").contains(res_category)) {

			DynamicObject object = BusinessDataServiceHelper.loadSingle(id,
					res_category);
			DynamicObjectCollection collection = object
					.getDynamicObjectCollection("inputs");
			int j = 0;
			for (int i = 0; i < collection.size(); i++) {
				String input_field = ((DynamicObject) collection.get(i))
						.getString("input_field");
				if (!input_field.contains(".")) {
					if (j > 0) {
						sb.append(',');
					}
					sb.append(input_field);
					j++;
				}
			}
		} else if (res_category.equalsIgnoreCase("isc_custom_function")) {
			DynamicObject object =
					BusinessDataServiceHelper.loadSingle(id, res_category);
			DynamicObjectCollection collection =
					object.getDynamicObjectCollection("function_entries");

			for (int i = 0; i < collection.size(); i++) {
				if (i > 0) {
					sb.append(',');
				}
				sb.append(((DynamicObject)collection.get(i)).getString("function_name"));
			}
		}
		sb.append("); // ").append(titleDesc);
		Map<String, Object> tip = new HashMap<String, Object>();
		tip.put("title", sb.toString());
		tip.put("text", sb.toString());
		return tip;
	}

	/**
	 * Produces one grouped hint keyed by "field." whose children are the schema's properties.
	 * File-list, attachment and entry-type properties are left out of the children.
	 */
	private void buildMetaProp(List<Map<String, Object>> tips, DynamicObject entry, String field, String titleDesc) {
		Map<String, Object> childTip = new HashMap<String, Object>();
		childTip.put("title", titleDesc);
		childTip.put("group", field + '.');

		List<Map<String, Object>> childList = new ArrayList<Map<String, Object>>();
		childTip.put("children", childList);

		long id = entry.getLong("var_type_id");
		DynamicObject meta = BusinessDataServiceHelper.loadSingle(id, "isc_metadata_schema");
		DynamicObjectCollection collection = meta.getDynamicObjectCollection("prop_entryentity");
		for (DynamicObject object : collection) {
			String propName = object.getString("prop_name");
			String data_schema = object.getString("data_schema");
			String data_type = object.getString("data_type");
			if ("$FILE_LIST".equalsIgnoreCase(propName) || "bd_attachment".equals(data_schema)
					|| "bos_attachment".equals(data_schema) || "ENTRIES".equals(data_type)) {
				continue;
			}
			buildProp(childList, object, propName);
		}
		tips.add(childTip);
	}

	/**
	 * Child title is "propName // label-type" and its text is the bare property name.
	 */
	private void buildProp(List<Map<String, Object>> childList, DynamicObject object, String propName) {
		Map<String, Object> each = new HashMap<String, Object>();
		String prop_label = propName + " // " + object.getString("prop_label") + '-'
				+ object.getString("data_type");
		each.put("title", prop_label);
		each.put("text", propName);
		childList.add(each);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// These two keys are the ones click and closedCallBack react to.
		addClickListeners("wait_for_premise", "wait_for_on_failed");
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String action = evt.getActionId();
		// The action id matches the field key, because click passes that key when opening the
		// child form.
		if ("wait_for_premise".equals(action) || "wait_for_on_failed".equals(action)) {
			// 编辑等待-重试机制脚本的返回值
			ScriptTextUtil.retryScriptFormCallBack(evt, this, getModel(), action);
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		boolean editable = D.x(getView().getFormShowParameter().getCustomParam("editable"));
		// In view mode, clicking the retry fields opens nothing.
		if (editable && ("wait_for_premise".equals(key) || "wait_for_on_failed".equals(key))) {
			// 打开编辑等待-重试机制脚本
			ScriptTextUtil.openRetryScriptForm(getModel().getValue(key), this, key, key);
		}
	}

	@Override
	protected int getHeight() {
		return 400;
	}

	@Override
	protected int getWidth() {
		return 1050;
	}

	@Override
	protected void handleScript(String script) {
		// Saving stops with a tip when D.s gives null for the title; nothing is returned and the
		// form stays open.
		if (D.s(getModel().getValue("title")) == null) {
			getView().showTipNotification(ResManager.loadKDString("请填写标题。", "ScriptNodeEditorFormPlugin_2", "isc-iscb-platform-formplugin",
					new Object[0]));
			return;
		}

		// The whole custom params map is returned, so whatever other entries it already holds go
		// back with the edited fields and script.
		Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
		params.put("title", getModel().getValue("title"));
		params.put("save_state_on_success", getModel().getValue("save_state_on_success"));
		params.put("wait_for_on_failed", getModel().getValue("wait_for_on_failed"));
		params.put("wait_for_premise", getModel().getValue("wait_for_premise"));
		params.put("script", script);
		// Data is returned to the parent before the view closes.
		getView().returnDataToParent(params);
		getView().close();
	}
}
