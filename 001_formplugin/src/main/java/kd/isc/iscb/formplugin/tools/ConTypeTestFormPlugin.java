/*
 * Provides a workbench for a connection type's login, refresh and test scripts, run against one
 * connection configuration of that type. Before binding, the three scripts are loaded from the
 * connection type into code editors and the link combo is filled with matching configurations. The
 * "execute" operation compiles the script of the current tab, or just its selected text, and runs
 * it with the chosen link's config. Login and refresh results are stored as JSON in the page-cache
 * entry "session", and the refresh and test scripts receive that cached session as context.
 * "returndata" writes the edited scripts back to the connection type and returns them to the
 * parent form.
 */
package kd.isc.iscb.formplugin.tools;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.platform.core.connector.DatabaseType;
import kd.isc.iscb.platform.core.connector.webapi.SessionCache;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.ReflectionUtil;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.Script;
import kd.isc.iscb.util.script.core.Identifier;

public class ConTypeTestFormPlugin extends AbstractFormPlugin implements TabSelectListener {
	
	/**
	 * 初始化脚本
	 */
	@Override
	public void beforeBindData(EventObject e) {
		Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
		Object con_type = params.get("con_type");
		this.getModel().setValue("con_type_id", con_type);
		// Enum valueOf throws if the passed status text matches no OperationStatus constant, so
		// the caller must supply a valid name. In VIEW status, scripts can be run but the editors
		// and the OK button are locked.
		OperationStatus status = OperationStatus.valueOf(D.s(params.get("status")));
		if (status == OperationStatus.VIEW) {
			this.getView().setVisible(Boolean.FALSE, new String[]{"btnok"});
			this.getView().setEnable(Boolean.FALSE, new String[]{"login_editor", "refresh_editor", "test_editor"});
			this.getView().showTipNotification(ResManager.loadKDString("当前页面查看态只能测试，不能修改脚本。", "ConTypeTestFormPlugin_6", "isc-iscb-platform-formplugin", new Object[0]), 3000);
		}
		// script_extension is copied into the model so that initExtensions can read it on each
		// execute.
		DynamicObject conTypeObj = BusinessDataServiceHelper.loadSingle(con_type, "isc_connection_type", "login_script_tag,refresh_script_tag,test_script_tag,script_extension");
		String login_script_tag = conTypeObj.getString("login_script_tag");
		String refresh_script_tag = conTypeObj.getString("refresh_script_tag");
		String test_script_tag = conTypeObj.getString("test_script_tag");
		String script_extension = conTypeObj.getString("script_extension");
		this.getModel().setValue("script_extension", script_extension);
		this.initEditorData(login_script_tag, refresh_script_tag, test_script_tag);
		this.initCombo(con_type);
	}

	public void initEditorData(String login_script_tag, String refresh_script_tag, String test_script_tag) {
		CodeEdit loginEditor = (CodeEdit) this.getControl("login_editor");
		loginEditor.setText(login_script_tag);
		CodeEdit refreshEditor = (CodeEdit) this.getControl("refresh_editor");
		refreshEditor.setText(refresh_script_tag);
		CodeEdit testEditor = (CodeEdit) this.getControl("test_editor");
		testEditor.setText(test_script_tag);
	}
	
	/**
	 * 初始化下拉框
	 */
	private void initCombo(Object con_type) {
		// Offers only database links whose dum_link_id equals this connection type. Exactly one
		// match is selected automatically. With zero or several matches, the run and view buttons
		// start disabled until propertyChanged sees a positive link id.
		QFilter qFilter = new QFilter("dum_link_id", "=", con_type);
		DynamicObject[] objs = BusinessDataServiceHelper.load("isc_database_link", "id,number,name", new QFilter[] {qFilter});
		if (objs.length == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("需要为当前连接类型选择一个连接配置测试登录脚本，通常登录脚本所需的IP、端口、账号密码等都在连接配置上。", "ConTypeTestFormPlugin_1", "isc-iscb-platform-formplugin", new Object[0]), 15000);
		} else {
			List<ComboItem> items = new ArrayList<ComboItem>(objs.length);
			for (DynamicObject obj : objs) {
				ComboItem item = new ComboItem();
				item.setCaption(new LocaleString(obj.getString("number") + '(' + obj.getString("name") + ')'));
				item.setValue(obj.getString("id"));
				items.add(item);
			}
			ComboEdit combo = (ComboEdit) this.getView().getControl("link");
			combo.setComboItems(items);
		}
		if (objs.length == 1) {
			this.getModel().setValue("link", D.l(objs[0].get("id")));
		} else {
			this.getView().setEnable(Boolean.FALSE, new String[]{"execute_login", "execute_refresh", "execute_test", "view"});
		}
	}
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(new String[]{"view"});
	}
	
	/**
	 * 查看配置
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Object src = evt.getSource();
		// Only "view" is registered as a click listener in registerListener, so the source is a
		// control with that key.
		String key = ((Control)src).getKey();
		if ("view".equals(key)) {
			long link_id = D.l(this.getModel().getValue("link"));
			BillShowParameter param = new BillShowParameter();
			// The form to open is resolved from the link's database_type, and the configuration is
			// shown modally in read-only VIEW status.
			DynamicObject link = BusinessDataServiceHelper.loadSingle(link_id, "isc_database_link", "database_type");
			param.setFormId(DatabaseType.getForm(link.getString("database_type")));
			param.setPkId(link_id);
			param.getOpenStyle().setShowType(ShowType.Modal);
			param.setStatus(OperationStatus.VIEW);
			this.getView().showForm(param);
		}
		
	}
	
	/**
	 * 连接配置改了，查看配置才可点击
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		IDataEntityProperty p = e.getProperty();
		ChangeData[] changeSet = e.getChangeSet();
		// Only the first change entry is read; a link id above zero enables the buttons, and a
		// value that converts to 0 disables them again.
		ChangeData cd = changeSet[0];
		Object newValue = cd.getNewValue();
		if (p.getName().equals("link")) {
			this.getView().setEnable(Boolean.valueOf(D.l(newValue) > 0), new String[]{"execute_login", "execute_refresh", "execute_test", "view"});
		}
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		String operateKey = e.getOperateKey();
		// This guard runs before the tab dispatch below, so no script is compiled or connection
		// opened while no link is chosen.
		if ("execute".equals(operateKey) && D.l(this.getModel().getValue("link")) == 0L) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择一个连接配置。", "ConTypeTestFormPlugin_5", "isc-iscb-platform-formplugin", new Object[0]));
			return;
		}
		if ("execute".equals(operateKey)) {
			// The tab key (login, refresh or test) decides which editor and which SessionCache
			// call are used. Any other tab does nothing.
			String tabap = ((Tab) this.getControl("tabap")).getCurrentTab();
			if ("login".equals(tabap)) {
				CodeEdit codeEdit = (CodeEdit)this.getView().getControl("login_editor");
				String script_str = this.getScriptString(codeEdit);
				Script script = Script.compile(script_str);
				Map<String, Object> script_extension = initExtensions(this.getModel().getDataEntity().getString("script_extension"));
				long link = D.l(this.getModel().getValue("link"));
				// try-with-resources closes the connection once the script has run; only its
				// configuration object is passed to the script.
				try (ConnectionWrapper connection = ConnectionManager.getConnection(link)) {
					DynamicObject cfg = connection.getConfig();
					evalLoginSession(cfg, script, script_extension);
				}
			} else if ("refresh".equals(tabap)) {
				CodeEdit codeEdit = (CodeEdit) this.getView().getControl("refresh_editor");
				String script_str = this.getScriptString(codeEdit);
				Script script = Script.compile(script_str);
				Map<String, Object> script_extension = initExtensions(this.getModel().getDataEntity().getString("script_extension"));
				long link = D.l(this.getModel().getValue("link"));
				try (ConnectionWrapper connection = ConnectionManager.getConnection(link)) {
					DynamicObject cfg = connection.getConfig();
					evalRefreshSession(cfg, script, script_extension);
				}
			} else if ("test".equals(tabap)) {
				CodeEdit codeEdit = (CodeEdit) this.getView().getControl("test_editor");
				String script_str = this.getScriptString(codeEdit);
				Script script = Script.compile(script_str);
				Map<String, Object> script_extension = initExtensions(this.getModel().getDataEntity().getString("script_extension"));
				long link = D.l(this.getModel().getValue("link"));
				try {
					try (ConnectionWrapper connection = ConnectionManager.getConnection(link)) {
						DynamicObject cfg = connection.getConfig();
						// The test script also runs through evalRefresh with the cached session,
						// but its result is only displayed and is not written back to the
						// "session" cache.
						Object eval = SessionCache.evalRefresh(cfg, script, Json.toObject(getPageCache().get("session")), script_extension);
						CodeEdit result = (CodeEdit) this.getView().getControl("result");
						result.setText(String.format(ResManager.loadKDString("测试脚本执行成功，脚本执行返回的结果是：\n%s", "ConTypeTestFormPlugin_4", "isc-iscb-platform-formplugin", new Object[0]), JSON.toJSONString(eval, true)));
					}
				} catch(Exception ex) {
					CodeEdit result = (CodeEdit) this.getView().getControl("result");
					result.setText(StringUtil.toString(ex));
				}
			}
		} else if ("returndata".equals(operateKey)) {
			CodeEdit loginEditor = (CodeEdit) this.getControl("login_editor");
			String login_editor = loginEditor.getText();
			CodeEdit refreshEditor = (CodeEdit) this.getControl("refresh_editor");
			String refresh_editor = refreshEditor.getText();
			CodeEdit testEditor = (CodeEdit) this.getControl("test_editor");
			String test_editor = testEditor.getText();
			Map<String, Object> returnData = new HashMap<String, Object>();
			returnData.put("login_editor", login_editor);
			returnData.put("refresh_editor", refresh_editor);
			returnData.put("test_editor", test_editor);
			
			Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
			Object con_type = params.get("con_type");
			// The connection type is reloaded by the con_type parameter, and the three script
			// fields are overwritten with the editor texts before saving. The same texts are then
			// returned to the parent.
			DynamicObject conTypeObj = BusinessDataServiceHelper.loadSingle(con_type, "isc_connection_type", "login_script_tag,refresh_script_tag,test_script_tag");
			conTypeObj.set("login_script_tag", login_editor);
			conTypeObj.set("refresh_script_tag", refresh_editor);
			conTypeObj.set("test_script_tag", test_editor);
			ConnectorUtil.save(conTypeObj);
			
			this.getView().returnDataToParent(returnData);
		}
	}
	
	/**
	 * A non-empty selection wins over the full text, so a fragment of the script can be run on its
	 * own.
	 */
	public String getScriptString(CodeEdit codeEdit) {
		String selectionText = codeEdit.getSelectionText();
		String script_str;
		if ( ! StringUtil.isEmpty(selectionText)) {
			script_str = selectionText;
		} else {
			script_str = codeEdit.getText();
		}
		return script_str;
	}
	
	/**
	 * Runs the script with the session cached by the last login or refresh, parsed back from JSON.
	 * Any failure is shown as exception text instead of updating the cache.
	 */
	public void evalRefreshSession(DynamicObject cfg, Script script, Map<String, Object> script_extension) {
		try {
			Object eval = SessionCache.evalRefresh(cfg, script, Json.toObject(getPageCache().get("session")), script_extension);
			this.buildReturnText(eval);
		} catch (Exception e) {
			CodeEdit result = (CodeEdit) this.getView().getControl("result");
			result.setText(StringUtil.toString(e));
		}
	}
	
	/**
	 * The delay defaults to 900 seconds (15 × 60). If the result is a Map with a "$refreshTime" in
	 * epoch milliseconds still in the future, the delay becomes the whole seconds until then, but
	 * at least 5. For example, 120000 ms ahead gives 120, 2000 ms ahead gives 2 and then 5, and a
	 * past time keeps 900.
	 */
	public void buildReturnText(Object eval) {
		int delay = 15 * 60;
		if (eval instanceof Map) {
			long refreshTime = D.l(((Map)eval).get("$refreshTime"));
			if (refreshTime > 0) {
				long diff = (refreshTime - System.currentTimeMillis()) / 1000;
				if (diff > 0) {
					delay = Math.max(5, (int)diff);
				}
			}
		}
		CodeEdit result = (CodeEdit) this.getView().getControl("result");
		// Replaces the cached session with this result, which is what later refresh and test runs
		// use as context.
		getPageCache().put("session", Json.toString(eval));
		this.getView().showSuccessNotification(ResManager.loadKDString("脚本的登录session已加入缓存，下次执行将使用session作为上下文。", "ConTypeTestFormPlugin_3", "isc-iscb-platform-formplugin", new Object[0]), 5000);
		String text = String.format(ResManager.loadKDString("脚本的返回结果是：\n%1$s\n脚本刷新的执行时间间隔：%2$s秒", "ConTypeTestFormPlugin_2", "isc-iscb-platform-formplugin", new Object[0]),
				JSON.toJSONString(eval, true),
				delay);
		result.setText(text);
	}
	
	/**
	 * The login script runs without any cached session, and its result becomes the new cached
	 * session through buildReturnText.
	 */
	private void evalLoginSession(DynamicObject cfg, Script script, Map<String, Object> script_extension) {
		try {
			Object eval = SessionCache.eval(cfg, script, script_extension);
			this.buildReturnText(eval);
		} catch (Exception e) {
			CodeEdit result = (CodeEdit) this.getView().getControl("result");
			result.setText(StringUtil.toString(e));
		}
	}
	
	/**
	 * Takes a semicolon-separated list of class names and creates one instance of each by
	 * reflection. Each instance must be an Identifier, or the cast throws. Instances are keyed by
	 * their name(), so a later class with the same name replaces an earlier one, and insertion
	 * order is kept. Entries that D.s turns into null are skipped, and empty input gives an
	 * immutable empty map.
	 */
	private Map<String, Object> initExtensions(String script_extension) {
		if (StringUtil.isEmpty(script_extension)) {
			return Collections.emptyMap();
		}
		
		Map<String, Object> extensions = new LinkedHashMap<String, Object>();
		for (String className : script_extension.split(";")) {
			String cls = D.s(className);
			if (cls != null) {
				Identifier identifier = (Identifier)ReflectionUtil.newInstance(cls);
				extensions.put(identifier.name(), identifier);
			}
		}
		
		return Collections.unmodifiableMap(extensions);
	}

	/**
	 * Clearing the result on every tab switch keeps one script's output from being read as
	 * another's.
	 */
	@Override
	public void tabSelected(TabSelectEvent evt) {
		CodeEdit codeEdit = (CodeEdit) this.getView().getControl("result");
		codeEdit.setText("");
	}
}
