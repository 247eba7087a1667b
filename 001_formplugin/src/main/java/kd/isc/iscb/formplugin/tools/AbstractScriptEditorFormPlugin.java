/*
 * Base for script editor forms that drive a custom control named editor in a request and reply
 * exchange. Before binding, it sends the editor the env, global keywords from a classpath
 * resource, the context variables, the tips, editability, the size from the subclass, and the
 * script. Confirming through btnok or the get_script_data operation sends a command asking for the
 * script. The editor's get_script_data custom event then passes the text to handleScript.
 */
package kd.isc.iscb.formplugin.tools;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.NetUtil;

/**
 * 脚本编辑器界面的基类：控件 editor 显示脚本、关键字与上下文变量的提示；
 * 确定（btnok 或操作 get_script_data）时向编辑器取脚本，编辑器以同名事件送回脚本文本，交给 handleScript
 */
public abstract class AbstractScriptEditorFormPlugin extends AbstractFormPlugin {
	private static final String EDITOR = "editor";
	private static final String GET_SCRIPT_DATA = "get_script_data";
	private static Log logger = LogFactory.getLog(AbstractScriptEditorFormPlugin.class);

	protected abstract int getHeight();

	protected abstract int getWidth();

	protected abstract void handleScript(String script);

	/** 读取类路径下的 JSON 资源，没有或不能解析时返回 defaultValue */
	@SuppressWarnings("unchecked")
	public static Map<Object, Object> readResource(String path, Map<?, ?> defaultValue) {
		// A missing resource returns defaultValue without logging; an IO or runtime failure is
		// logged as a warning before defaultValue is returned.
		try (InputStream in = AbstractScriptEditorFormPlugin.class.getClassLoader().getResourceAsStream(path)) {
			if (in != null) {
				return (Map<Object, Object>) Json.toObject(NetUtil.readText(in));
			}
		} catch (IOException | RuntimeException e) {
			logger.warn("读取资源 " + path + " 失败", e);
		}
		return (Map<Object, Object>) defaultValue;
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addClickListeners("btnok");
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
		Map<String, Object> keys = new LinkedHashMap<String, Object>();
		Object vars = params.get("context_variables");
		if (vars instanceof List) {
			// Every context variable maps to the marker context; the LinkedHashMap keeps the
			// caller's order, and duplicate names collapse to one key.
			for (Object var : (List<?>) vars) {
				keys.put(D.s(var), "context");
			}
		}
		Object tips = params.get("dynamic_tips");
		Object editable = params.get("editable");
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("env", params.get("env"));
		data.put("keywords", readResource("iscb/script/global/keys.js", Collections.emptyMap()));
		data.put("all_keys", keys);
		// Tips that are not a list become an empty list.
		data.put("tips", tips instanceof List ? tips : Collections.emptyList());
		// Editing is allowed unless the editable parameter is present and D.x of it is false, so
		// an absent parameter means the script is editable.
		data.put("editable", editable == null || D.x(editable));
		data.put("height", getHeight());
		data.put("width", getWidth());
		data.put("script", D.s(params.get("script")));
		((CustomControl) getControl(EDITOR)).setData(data);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		if ("btnok".equals(((Control) evt.getSource()).getKey())) {
			requestScript();
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		if (GET_SCRIPT_DATA.equals(args.getOperateKey())) {
			requestScript();
		}
	}

	/** 编辑器送回脚本 */
	@Override
	public void customEvent(CustomEventArgs e) {
		super.customEvent(e);
		// Only the get_script_data event from the editor control is handled; its arguments are
		// passed on as the script text.
		if (EDITOR.equals(e.getKey()) && GET_SCRIPT_DATA.equals(e.getEventName())) {
			handleScript(D.s(e.getEventArgs()));
		}
	}

	private void requestScript() {
		Map<String, Object> cmd = new HashMap<String, Object>();
		cmd.put("cmd", GET_SCRIPT_DATA);
		// A fresh UUID makes each command's data differ from the previous one.
		cmd.put("id", UUID.randomUUID().toString());
		((CustomControl) getControl(EDITOR)).setData(cmd);
	}
}
