/*
 * Builds a generated HTTP request script for a connection type from the grids of a web request,
 * and saves it as that connection type's login or refresh script. On first display, initData and
 * buildApiModal fill the form from the custom parameters of the form show parameter, and bindResp
 * loads any response body. After that, propertyChanged and closedCallBack call refreshScript,
 * which rebuilds the script text in the login_codeedit control. getUrlString, getHeaderString and
 * getBodyString each produce a script-expression fragment, and generateScript places them into a
 * fixed template. The save operations copy that text into an isc_connection_type record, and
 * getAllKeys turns the request rows flagged as link variables into connection parameters.
 */
package kd.isc.iscb.formplugin.guide;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Tab;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.isv.ISVService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.apic.webapi.ReqHandler;
import kd.isc.iscb.formplugin.apic.webapi.ReqHeadHandler;
import kd.isc.iscb.formplugin.apic.webapi.RespHandler;
import kd.isc.iscb.formplugin.apic.webapi.UrlParamHandler;
import kd.isc.iscb.formplugin.guide.tasks.GuideTaskEnum;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.api.quick.HttpItem;
import kd.isc.iscb.platform.core.api.quick.UrlItem;
import kd.isc.iscb.platform.core.api.webapi.FormatType;
import kd.isc.iscb.platform.core.api.webapi.WebReqBody;
import kd.isc.iscb.platform.core.api.webapi.WebRespBody;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.platform.core.connector.self.MicroServiceInvoker2;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.err.CommonError;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.Script;

public class ConvertScriptFormPlugin extends GuideClickFormPlugin implements Const, CellClickListener {
	/**
	 * Template for the generated script; its placeholders take, in order, the url expression, the
	 * method, the header map, the body, the name of the script variable passed to HttpAccess as
	 * the body, and the next-refresh-time expression.
	 */
	private static final String formatStr = "var url = %s ;\nvar httpMethod = \"%s\";\nvar header = %s;\nvar data = %s;\nvar result = HttpAccess(url, httpMethod, %s, \"UTF-8\", null, header).result;\nif(result is Map){ \n  result.$refreshTime = %s ;\n}\nreturn result ;\n";
	/**
	 * Same template as formatStr, except that the HttpAccess result text is parsed as JSON before
	 * $refreshTime is set on it; generateScript picks it when need_format_result is set.
	 */
	private static final String formatJsonStr = "var url = %s ;\nvar httpMethod = \"%s\";\nvar header = %s;\nvar data = %s;\nvar result = String.ParseJson(HttpAccess(url, httpMethod, %s, \"UTF-8\", null, header).result);\nif(result is Map){ \n  result.$refreshTime = %s ;\n}\nreturn result ;\n";

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// On a fresh load the model is filled from the custom parameters; when the form comes from
		// cache, only the headers tab is reopened, so the cached edits are kept.
		if (!isFromCache()) {
			initData();
			bindResp();
		}else{
			selectHeaders();
		}
		// When the refresh script is the same as the login script, the checkbox is locked and the
		// request target fields are hidden, because the saved script is then just Relogin().
		getView().setEnable(!getModel().getDataEntity().getBoolean("is_refresh_same_login"), new String[]{"is_refresh_same_login"});
		getView().setVisible(!getModel().getDataEntity().getBoolean("is_refresh_same_login"), new String[]{"method", "http_protocal", "server_ip", "server_port", "url_path"});
	}
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// All three parameter grids route clicks to this plugin so that cellDoubleClick can open
		// the variable picker on their value columns.
		EntryGrid urlPrams =  getView().getControl("web_url_params");
		urlPrams.addCellClickListener(this);
		EntryGrid reqHeader =  getView().getControl("web_req_header");
		reqHeader.addCellClickListener(this);
		EntryGrid reqBody =  getView().getControl("web_req_body");
		reqBody.addCellClickListener(this);
	}

	private void bindResp() {
		// A response body string passed in by the caller becomes the response grid and the
		// response tab is shown; otherwise the headers tab is shown.
		Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
		Object respResult = customParams.get("webRespBodyStr");
		if (respResult != null) {
			DynamicObject obj = getModel().getDataEntity(true);
			obj.set("web_resp_body", RespHandler.initRespBody(D.s(respResult), obj));
			selectResp();
		}else {
			selectHeaders();
		}
	}
	
	private void selectHeaders() {
		Tab tabCtrl = (Tab) getView().getControl("tabap");
		tabCtrl.activeTab("headers");
		getPageCache().put("tabap", "true");
	}
	
	private void selectResp() {
		Tab tabCtrl = (Tab) getView().getControl("tabap");
		tabCtrl.activeTab("response");
		getPageCache().put("tabap", "true");
	}

	public void initData() {
		FormShowParameter formShowParameter = getView().getFormShowParameter();
		// When a connection id is given, the existing connection type is loaded and its number and
		// name are copied, so that saving updates that record instead of creating a new one.
		if (formShowParameter.getCustomParam("conn_id") != null) {
			DynamicObject conn = BusinessDataServiceHelper.loadSingle(formShowParameter.getCustomParam("conn_id"), "isc_connection_type");
			getModel().setValue("conn", conn);
			getModel().setValue("number", conn.get("number"));
			getModel().setValue("name", conn.get("name"));
		}
		
		Object customParam = formShowParameter.getCustomParam("guideTask");
		// A guide task is required: without it the form cannot decide between login and refresh
		// behaviour, so opening fails with a business exception.
		if (customParam == null) {
			String s = ResManager.loadKDString("此处不应为空。", "ConvertScriptFormPlugin_5", "isc-iscb-platform-formplugin");
			throw new IscBizException(s);
		}
		getModel().setValue("guide_task", customParam);
		buildApiModal(formShowParameter);
		
		getModel().setValue("is_refresh_same_login", formShowParameter.getCustomParam("is_refresh_same_login"));
	}
	
	public void buildApiModal(FormShowParameter formShowParameter) {
		Object operation_data = formShowParameter.getCustomParam("apiModelString");
		if (operation_data != null) {
			DynamicObject obj = getModel().getDataEntity(true);
			// OrderedField keeps the JSON key order, so that the parameter, header and body rows
			// appear in the same order as in the source model.
			HttpItem httpItem = JSON.parseObject(D.s(operation_data), new TypeReference<HttpItem>(){}, Feature.OrderedField);
			UrlItem urlItem = httpItem.getUrlItem();
			obj.set("url_path", urlItem.getPath());
			obj.set("http_protocal", urlItem.getProtocol());
			obj.set("server_ip", urlItem.getIp());
			obj.set("server_port", urlItem.getPort());
			obj.set("method", httpItem.getHttpMethod());
			obj.set("web_url_params", UrlParamHandler.initParams(urlItem.getQueryParamMap(), obj));
			obj.set("web_req_header", ReqHeadHandler.initHeaders(httpItem.getHeaders(), obj));
			obj.set("web_req_body", ReqHandler.initReqBody(httpItem.getDataMap(), obj));
			// The model string is cleared after use so that a later call does not apply it again
			// over the user's edits.
			formShowParameter.setCustomParam("apiModelString", null);
			// The initial script always uses a literal path and a 900 second refresh time, which
			// becomes the expression "L(NOW) + 900000".
			String script = getCodeEditScript(httpItem.getHttpMethod(), urlItem.getPort(), urlItem.getPath(), false, 900);
			CodeEdit codeEdit = getControl("login_codeedit");
			codeEdit.setText(script);
		}
	}

	/**
	 * Returns a script-expression fragment, not plain text; every piece starts with " + " so that
	 * getUrlString can append it after '?'. For rows a=1 and b flagged as a link variable, the
	 * result is " + 'a=' + '1' + '&' + 'b=' + this.u_b". An empty grid gives an empty string.
	 */
	private String buildQueryString() {
		StringBuilder queryStr = new StringBuilder();
		DynamicObjectCollection web_url_params = getModel().getDataEntity(true).getDynamicObjectCollection("web_url_params");
		for (DynamicObject web_url_param : web_url_params) {
			if (queryStr.length() > 0) {
				queryStr.append(" + '&'");
			}
			String key = encodeWhenNotContainPercent( web_url_param.getString("url_param_name"));
			queryStr.append(" + '").append(key).append("='");
			if (web_url_param.getBoolean("is_param_used_in_link")) {
				// A link variable reads the connection parameter named u_ plus the key, which
				// matches the name that getAllKeys gives it.
				queryStr.append(" + ").append("this.u_"+key);
			} else {
				String url_param_value = web_url_param.getString("url_param_value");
				// Values that begin with $session or this. are written unquoted, so that the
				// script evaluates them at run time.
				if (isFromSessionOrLink(url_param_value)) {
					queryStr.append(" + ").append(url_param_value);
				} else {
					queryStr.append(" + '").append(encodeWhenNotContainPercent(url_param_value)).append('\'');
				}
			} 
		}
		return queryStr.toString();
	}
	
	/**
	 * Flags values that the generated script must treat as expressions rather than literals: those
	 * that begin with $session or this. and for which D.s returns non-null.
	 */
	private boolean isFromSessionOrLink(String value) {
		return D.s(value) != null && (value.startsWith("$session") || value.startsWith("this."));
	}
	
	/**
	 * Text that already contains a percent sign is treated as already encoded and passed through,
	 * so that it is not encoded twice; any other text is URL-encoded as UTF-8.
	 */
	private String encodeWhenNotContainPercent(String sourceStr){
		if (sourceStr.contains("%"))
			return sourceStr;
		return encode(sourceStr);
	}
	
	private String encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// The checked charset exception is rethrown as the platform's invalid-charset error.
			throw CommonError.INVALID_CHARSET.create(e, new String[] {"UTF-8"});
		}
	}
	
	/**
	 * @param refreshTime refresh interval in seconds
	 */
	private String getCodeEditScript(String method, int port, String url_path, boolean is_url_path_used, int refreshTime) {
		String urlString = getUrlString(port, url_path, is_url_path_used);
		String headerString = getHeaderString();
		String bodyString = getBodyString();
		// Converts seconds to milliseconds for the refresh expression; for example, 60 gives
		// "L(NOW) + 60000".
		return generateScript(urlString, method, headerString, bodyString, "L(NOW) + " + refreshTime*1000);
	}



	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Any field change regenerates the script, so the code editor follows the grids unless
		// script editing is switched on.
		refreshScript();
	}

	public void refreshScript() {
		// Hand edits are kept when is_edit_in_script is set. The same-login check runs last, so
		// Relogin(); replaces any generated text.
		if (!getModel().getDataEntity(true).getBoolean("is_edit_in_script")) {
			refreshInvokeScript();
		}
		if (getModel().getDataEntity(true).getBoolean("is_refresh_same_login")) {
			CodeEdit codeEdit = getControl("login_codeedit");
			codeEdit.setText("Relogin();");
		}
	}
	
	private void refreshInvokeScript() {
		DynamicObject obj = getModel().getDataEntity(true);
		// Unlike buildApiModal, this takes the path mode and refresh seconds from the form fields.
		String script = getCodeEditScript(obj.getString("method"), obj.getInt("server_port"), obj.getString("url_path"), obj.getBoolean("is_url_used_in_link"), obj.getInt("refresh_seconds"));
		CodeEdit codeEdit = getControl("login_codeedit");
		codeEdit.setText(script);
	}

	/**
	 * Builds a map-literal body from top-level rows only; rows with pid > 0 are children and reach
	 * the output only through their STRUCT parent.
	 */
	private String buildBodyMapString(DynamicObjectCollection web_req_bodys) {
		StringBuilder ss = new StringBuilder();
		for (DynamicObject web_req_body : web_req_bodys) {
			if (web_req_body.getLong("pid") > 0) {
				continue;
			}
			
			if (ss.length() > 0) {
				ss.append(",\n");
			}
			String fieldName = web_req_body.getString("req_b_param_name");
			ss.append("    \"").append(fieldName).append('"').append(':');
			if (web_req_body.getBoolean("is_body_used_in_link")) {
				// A link variable reads the connection parameter named b_ plus the field name,
				// which matches getAllKeys.
				ss.append(" this.b_").append(fieldName);
			}else {
				if (isFromSessionOrLink(web_req_body.getString("req_b_param_example"))) {
					ss.append(' ').append(web_req_body.getString("req_b_param_example"));
				}else {
					// The example map is built from the whole collection, so that a STRUCT value
					// includes its nested child rows.
					WebReqBody webReqBody = new WebReqBody(web_req_bodys);
					Map<String, Object> exampleParamMap = webReqBody.getExampleParamMap();
					if ("STRUCT".equals(web_req_body.getString("req_b_param_type"))) {
						Object paramValue = exampleParamMap.get(fieldName);
						ss.append(JSON.toJSONString(paramValue, true));
					}else {
						String paramValue = web_req_body.getString("req_b_param_example");
						// A non-structure example is emitted as a JSON string literal; for
						// example, field id with example 5 gives "id":"5".
						ss.append(JSON.toJSONString(paramValue, true));
					}
				}
			}
		}
		// Wraps the entries in braces, one per line; with no top-level rows the result is an empty
		// map literal.
		return "{\n" + ss + "\n}";
	}
	

	/**
	 * Builds the header map literal in the same way as the body. A header Authorization with value
	 * $session.token gives "Authorization":$session.token, while a plain value is quoted as a JSON
	 * string. Link headers read this.h_ plus the name.
	 */
	public String getHeaderString() {
		StringBuilder ss = new StringBuilder();
		DynamicObjectCollection web_req_headers = getModel().getDataEntity(true).getDynamicObjectCollection("web_req_header");
		for (DynamicObject web_req_header : web_req_headers) {
			if (ss.length() > 0) {
				ss.append(",\n");
			}
			String fieldName = web_req_header.getString("req_h_param_name");
			ss.append("    \"").append(fieldName).append('"').append(':');
			if (web_req_header.getBoolean("is_head_used_in_link")) {
				ss.append(" this.h_").append(fieldName);
			}else {
				String paramValue = web_req_header.getString("req_h_param_value");
				if (isFromSessionOrLink(paramValue)) {
					ss.append(paramValue);
				}else {
					ss.append(JSON.toJSONString(paramValue));
				}
			}
			
		}
		return "{\n" + ss.toString() + "\n}";
	}

	/**
	 * Builds a URL expression from the connection fields. For port 8080 with path /api used
	 * literally and no query, the result is this.http_protocal + '://' + this.server_ip + ':' +
	 * this.server_port + '/api'.
	 */
	private String getUrlString(int port, String url_path, boolean is_url_path_used) {
		String url = "this.http_protocal + '://' + this.server_ip ";
		// A port of -1 or below leaves the port out of the URL.
		if (D.i(port) > -1) {
			url += "+ ':' + this.server_port " ;
		}
		// When the path is a link variable, it comes from this.url_path; otherwise the typed path
		// is embedded inside single quotes.
		if (is_url_path_used) {
			url+= " + this.url_path " ;
		}else {
			url += " + '"+url_path+"' " ;
		}
		String queryString = buildQueryString();
		if (queryString.length() > 0) {
			url += " + '?' "+queryString;
		}
		return url;
	}

	public String getBodyString() {
		DynamicObjectCollection web_req_bodys = getModel().getDataEntity(true).getDynamicObjectCollection("web_req_body");
		String data = buildBodyMapString(web_req_bodys);
		String content_type = getContentType();
		// The body map literal is handed to a format type chosen from the Content-Type header,
		// which produces the body expression.
		FormatType formatType = getFormatType(content_type, web_req_bodys);
		return formatType.genScript(data);
	}

	public FormatType getFormatType(String content_type, DynamicObjectCollection web_req_bodys) {
		FormatType formatType;
		if (web_req_bodys.isEmpty()) {
			formatType = FormatType.DEFAULT ;
		}
		// An empty Content-Type selects JSON; any other value is looked up through FormatType.
		if (StringUtil.isEmpty(content_type)) {
			formatType =  FormatType.JSON ;
		}else {
			formatType = FormatType.getFormatTypeByContentType(content_type);
		}
		return formatType;
	}

	/**
	 * Header names are matched without regard to case, and the last matching row wins; with no
	 * Content-Type header, an empty string is returned.
	 */
	public String getContentType() {
		DynamicObjectCollection web_req_headers = getModel().getDataEntity(true).getDynamicObjectCollection("web_req_header");
		String content_type = "";
		for (DynamicObject object : web_req_headers) {
			if ("Content-Type".equalsIgnoreCase(object.getString("req_h_param_name"))) {
				content_type = object.getString("req_h_param_value");
			}
		}
		return content_type;
	}

	private String generateScript(String url, String httpMethod, String headers, String data, String nextTime) {
		if (getModel().getDataEntity().getBoolean("need_format_result")) {
			// The fifth argument is the literal variable name data, so the template passes the
			// script's own data variable to HttpAccess.
			return String.format(formatJsonStr, url, httpMethod, headers, data, "data", nextTime);
		}
		return String.format(formatStr, url, httpMethod, headers, data, "data", nextTime);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		// Dispatches on the operation key: generate or update the connection type, save the
		// refresh script, run the script, or open the import form for a JSON response model.
		if ("gen_conn".equals(args.getOperateKey())) {
			saveConntype();
		}else if ("save_refresh".equals(args.getOperateKey())) {
			saveRefresh();
		}else if ("test".equals(args.getOperateKey())) {
			test();
		}else if ("gen_resp_model".equals(args.getOperateKey())) {
			FormOpener.showForm(this, "isc_data_content", ResManager.loadKDString("导入响应模型（json格式）", "WebApiFormPlugin_13", "isc-iscb-platform-formplugin"), 
					new HashMap<>(), "gen_resp_model");
		}
	}
	
	/**
	 * Runs the editor text with the context from buildContext, turns the result into a pretty JSON
	 * string, rebuilds the response grid from it and shows the response tab.
	 */
	public void test() {
		if (!getModel().getDataEntity().getBoolean("is_refresh_same_login")) {
			CodeEdit codeEdit = getControl("login_codeedit");
			Map<String, Object> context = buildContext();
			Object eval = Script.compile(codeEdit.getText()).eval(context);
			setRespData(Json.toString(eval, true));
			selectResp();
			return;
		}else {
			// When the refresh script is Relogin(), there is nothing separate to run, so only a
			// message is shown.
			FormOpener.showMessage(this, ResManager.loadKDString("刷新脚本和登录脚本相同时只需测试登录脚本", "ConvertScriptFormPlugin_2", "isc-iscb-platform-formplugin"), "");
		}
	}
	
	/**
	 * Requires a connection already set on the form; the stored record is reloaded by key so that
	 * only its refresh script fields change before saving.
	 */
	public void saveRefresh() {
		DynamicObject obj = getModel().getDataEntity(true);
		DynamicObject conn = BusinessDataServiceHelper.loadSingle(obj.getDynamicObject("conn").getPkValue(), "isc_connection_type");
		if (obj.getBoolean("is_refresh_same_login")) {
			conn.set("refresh_script_tag", "Relogin();");
			conn.set("refresh_script", ResManager.loadKDString("刷新脚本与登录脚本相同", "ConvertScriptFormPlugin_3", "isc-iscb-platform-formplugin"));
		}else{
			CodeEdit codeEdit = getControl("login_codeedit");
			String text = codeEdit.getText();
			conn.set("refresh_script_tag", text);
			conn.set("refresh_script", ResManager.loadKDString("向导生成", "ConvertScriptFormPlugin_4", "isc-iscb-platform-formplugin"));
		}
		ConnectorUtil.save(conn);
	}

	private void saveConntype() {
		DynamicObject obj = getModel().getDataEntity(true);
		// Without a linked connection, a new record is created with the current user and time and
		// then linked to the form, so that later saves update it.
		if (obj.get("conn") == null) {
			DynamicObject conn = BusinessDataServiceHelper.newDynamicObject("isc_connection_type");
			conn.set("creator", RequestContext.get().getCurrUserId());
			conn.set("createtime", new Timestamp(System.currentTimeMillis()));
			saveConn(conn);
			getModel().setValue("conn", conn);
		}else {
			DynamicObject conn = BusinessDataServiceHelper.loadSingle(obj.getDynamicObject("conn").getPkValue(), "isc_connection_type");
			saveConn(conn);
		}
	}

	/**
	 * Overwrites the connection type with fixed web API settings, the editor text as login script,
	 * and a test script that always returns true.
	 */
	private void saveConn(DynamicObject conn) {
		DynamicObject obj = getModel().getDataEntity(true);
		conn.set("number", obj.get("number"));
		conn.set("name", obj.get("name"));
		conn.set("isv", ISVService.getISVInfo().getName());
		conn.set("iscustom", Boolean.TRUE);
		conn.set("enable", "1");
		conn.set("preset", Boolean.FALSE);
		conn.set("protect_level", "DEFAULT");
		conn.set("domain", "F");
		conn.set("permit", ",INSERT,UPDATE,DELETE,");
		conn.set("config_form", "isc_database_link_common");
		conn.set("factory_class", "kd.isc.iscb.platform.core.connector.webapi.WebApiConnectionFactory");
		
		CodeEdit codeEdit = getControl("login_codeedit");
		String text = codeEdit.getText();
		conn.set("login_script_tag", text);
		conn.set("login_script", ResManager.loadKDString("向导生成", "ConvertScriptFormPlugin_4", "isc-iscb-platform-formplugin"));
		
		// The refresh script is written here only when it is the same as login; otherwise it is
		// left for saveRefresh.
		if (obj.getBoolean("is_refresh_same_login")) {
			conn.set("refresh_script_tag", "Relogin();");
			conn.set("refresh_script", ResManager.loadKDString("刷新脚本与登录脚本相同", "ConvertScriptFormPlugin_3", "isc-iscb-platform-formplugin"));
		}
		conn.set("test_script", ResManager.loadKDString("向导生成的连接类型不提供测试脚本，永远返回true。如有需要，请手动修改。", "ConvertScriptFormPlugin_6", "isc-iscb-platform-formplugin"));
		conn.set("test_script_tag", "return true;");
		DynamicObjectCollection collection = conn.getDynamicObjectCollection("entryentity");
		// The parameter entries are rebuilt from scratch on each save: first server_ip,
		// http_protocal and server_port, then the link variables.
		collection.clear();

		DynamicObject ipObj = collection.addNew();
		ipObj.set("params_number", "server_ip");
		ipObj.set("params_name", ResManager.loadKDString("服务器IP或域名", "ConnectionTypeFormPlugin_22", "isc-iscb-platform-formplugin"));;
		ipObj.set("default_value", obj.get("server_ip"));
		ipObj.set("params_type", "string");
		ipObj.set("params_preset", Boolean.TRUE);
		ipObj.set("isrequired", Boolean.TRUE);

		DynamicObject httpObj = collection.addNew();
		httpObj.set("params_number", "http_protocal");
		httpObj.set("params_name",  ResManager.loadKDString("HTTP协议", "ConnectionTypeFormPlugin_24", "isc-iscb-platform-formplugin"));
		String http_protocal = obj.getString("http_protocal");
		httpObj.set("default_value", http_protocal);
		httpObj.set("params_type", "string");
		httpObj.set("params_preset", Boolean.TRUE);
		httpObj.set("isrequired", Boolean.TRUE);

		int server_port = obj.getInt("server_port");
		// A port of -1 or below is replaced by the protocol default; for example, https gives 443
		// and anything else gives 80.
		if (server_port <= -1) {
			if ("HTTPS".equalsIgnoreCase(http_protocal)) {
				server_port = 443;
			}else {
				server_port = 80;
			}
		}
		DynamicObject portObj = collection.addNew();
		portObj.set("params_number", "server_port");
		portObj.set("params_name", ResManager.loadKDString("端口", "ConnectionTypeFormPlugin_23", "isc-iscb-platform-formplugin"));;
		portObj.set("default_value", server_port);
		portObj.set("params_type", "long");
		portObj.set("params_preset", Boolean.TRUE);
		portObj.set("isrequired", Boolean.TRUE);


		// With needDefault false, a variable keeps its example value as default only when its
		// used-value flag is set.
		List<Map<String, Object>> keys = getAllKeys(obj, false);
		for (Map<String, Object> key : keys) {
			DynamicObject obje = collection.addNew();

			obje.set("params_number", key.get("params_number"));
			obje.set("params_name", key.get("params_name"));
			obje.set("params_type", key.get("params_type"));
			obje.set("isrequired", key.get("isrequired"));
			obje.set("default_value", key.get("default_value"));
			obje.set("desc", key.get("desc"));
		}
		ConnectorUtil.save(conn);
	}

	
	/**
	 * Builds the evaluation context. this holds the connection fields, and invokeMicroService2 is
	 * bound so that scripts can call it.
	 */
	private Map<String, Object> buildContext() {
		Map<String, Object> this_map = new HashMap<String, Object>();
		DynamicObject obj = getModel().getDataEntity(true);
		this_map.put("server_ip", obj.get("server_ip"));
		this_map.put("server_port", obj.get("server_port"));
		this_map.put("http_protocal", obj.get("http_protocal"));
		// For the login-creation task, every link variable is filled with its example value, so
		// that the test can run without a saved connection.
		if (GuideTaskEnum.is_create_login.name().equals(getModel().getDataEntity().getString("guide_task"))) {
			List<Map<String, Object>> allKeys = getAllKeys(obj, true);
			for (Map<String, Object> key : allKeys) {
				this_map.put(D.s(key.get("params_number")), key.get("default_value"));
			}
			
			Map<String, Object> context = new HashMap<>();
			context.put("this", this_map);
			context.put("invokeMicroService2", new MicroServiceInvoker2());
			return context;
		}else {
			// For other tasks, $session is the example map of the response grid, standing in for
			// the login result, and the connection parameters passed by the caller as JSON are
			// merged into this.
			DynamicObjectCollection web_resp_body = getModel().getDataEntity(true).getDynamicObjectCollection("web_resp_body");
			WebRespBody webRespBody = new WebRespBody(web_resp_body);
			Map<String, Object> exampleParamMap = webRespBody.getExampleParamMap();
			Map<String, Object> context = new HashMap<>();
			context.put("$session", exampleParamMap);
			Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
			if (customParams.get("conn_params_json_str") != null) {
				this_map.putAll((Map<String, Object>) Json.toObject(D.s(customParams.get("conn_params_json_str"))));
			}
			context.put("this", this_map);
			context.put("invokeMicroService2", new MicroServiceInvoker2());
			return context;
		}
		
	}

	/**
	 * Collects connection parameters for every request part flagged as a link variable, in the
	 * order path, URL params (u_), headers (h_), then body fields (b_). These prefixes match the
	 * this.u_, this.h_ and this.b_ references in the generated script.
	 */
	public static List<Map<String, Object>> getAllKeys(DynamicObject obj, boolean needDefault) {
		DynamicObjectCollection web_url_params = obj.getDynamicObjectCollection("web_url_params");
		DynamicObjectCollection web_req_header = obj.getDynamicObjectCollection("web_req_header");
		DynamicObjectCollection web_req_body = obj.getDynamicObjectCollection("web_req_body");
		List<Map<String, Object>> keys = new ArrayList<>();
		// The path variable takes the name url_path itself and always carries the current path as
		// its default, regardless of needDefault.
		if (obj.getBoolean("is_url_used_in_link")) {
			Map<String, Object> dparam = new HashMap<>();
			String number = "url_path";
			dparam.put("params_number", number);
			dparam.put("params_name", number);
			dparam.put("default_value", obj.getString(number));
			dparam.put("params_type", "string");
			dparam.put("desc", number);
			keys.add(dparam);
		}
		for (DynamicObject web_url_param : web_url_params) {
			boolean is_param_used_in_link = web_url_param.getBoolean("is_param_used_in_link");
			if (is_param_used_in_link) {
				String url_param_name = web_url_param.getString("url_param_name");
				Map<String, Object> dparam = new HashMap<>();
				String number ="u_"+url_param_name;
				dparam.put("params_number", number);
				dparam.put("params_name", number);
				boolean is_param_used_value = web_url_param.getBoolean("is_param_used_value");
				if (needDefault) {
					dparam.put("default_value", web_url_param.get("url_param_value"));
				}else {
					if(is_param_used_value) {
						dparam.put("default_value", web_url_param.get("url_param_value"));
					}
				}
				// Rows flagged as passwords become password-type parameters; all others become
				// strings.
				if (web_url_param.getBoolean("is_param_used_pwd")) {
					dparam.put("params_type", "password");
				}else {
					dparam.put("params_type", "string");
				}
				dparam.put("desc", web_url_param.get("url_param_desc"));
				dparam.put("isrequired", web_url_param.get("is_param_need"));
				keys  .add(dparam);
			}
		}
		for (DynamicObject header : web_req_header) {
			boolean is_head_used_in_link = header.getBoolean("is_head_used_in_link");
			if (is_head_used_in_link) {
				String url_param_name = header.getString("req_h_param_name");
				Map<String, Object> dparam = new HashMap<>();
				String number ="h_"+url_param_name;
				dparam.put("params_number", number);
				dparam.put("params_name", number);
				boolean is_head_used_value = header.getBoolean("is_head_used_value");
				if (needDefault) {
					dparam.put("default_value", header.get("req_h_param_value"));
				}else { 
					if (is_head_used_value) {
						dparam.put("default_value", header.get("req_h_param_value"));
					}
				}
				if (header.getBoolean("is_head_used_pwd")) {
					dparam.put("params_type", "password");
				}else {
					dparam.put("params_type", "string");
				}
				dparam.put("desc", header.get("req_h_param_desc"));
				dparam.put("isrequired", header.get("is_head_need"));
				keys.add(dparam);
			}
		}
		for (DynamicObject body : web_req_body) {
			boolean is_body_used_in_link = body.getBoolean("is_body_used_in_link");
			if (is_body_used_in_link) {
				String req_b_param_name = body.getString("req_b_param_name");
				Map<String, Object> dparam = new HashMap<>();
				String number ="b_"+req_b_param_name;
				dparam.put("params_number", number);
				dparam.put("params_name", number);
				boolean is_head_used_value = body.getBoolean("is_body_used_value");
				if (needDefault) {
					dparam.put("default_value", body.get("req_b_param_example"));
				}else { 
					if (is_head_used_value) {
						dparam.put("default_value", body.get("req_b_param_example"));
					}
				}
				if (body.getBoolean("is_body_used_pwd")) {
					dparam.put("params_type", "password");
				}else {
					dparam.put("params_type", "string");
				}
				dparam.put("desc", body.get("req_b_param_desc"));
				dparam.put("isrequired", body.get("is_body_need"));
				keys.add(dparam);
			}
		}
		return keys;
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String action = evt.getActionId();
		// The action id names the grid that opened the picker, so each reply writes back into the
		// matching value column; the script is then rebuilt in every case.
		if (action.equals("gen_resp_model")) {
			setRespBody(evt);
		}else if (action.equals("web_url_params")) {
			setCell(evt, "web_url_params", "url_param_value");
		}else if (action.equals("web_req_body")) {
			setCell(evt, "web_req_body", "req_b_param_example");
		}else if (action.equals("web_req_header")) {
			setCell(evt, "web_req_header", "req_h_param_value");
		}
		refreshScript();
	}

	private void setRespBody(ClosedCallBackEvent evt) {
		// The import form's return value becomes the response grid only when D.s returns non-null
		// for it.
		String respData = D.s(evt.getReturnData());
		if (respData != null) {
			setRespData(respData);
		}
	}

	private void setRespData(String respData) {
		DynamicObject obj = getModel().getDataEntity(true);
		// Replaces the whole response grid with the rows parsed from the JSON text and refreshes
		// its display.
		DynamicObjectCollection dynamicObjects = RespHandler.initRespBody(respData, obj);
		obj.set("web_resp_body", dynamicObjects);
		getView().updateView("web_resp_body");
	}

	@Override
	public void cellClick(CellClickEvent evt) {
	}

	@Override
	public void cellDoubleClick(CellClickEvent evt) {
		try {
			// The variable picker is offered only while building a refresh script, and only on the
			// three value columns; any error is shown as a message instead of being thrown.
			if (GuideTaskEnum.is_create_refresh.name().equals(getModel().getDataEntity().getString("guide_task"))) {
				String fieldKey = evt.getFieldKey();
				if("url_param_value".equals(fieldKey)){
					selectParam(evt, "web_url_params","is_param_used_in_link");
				}else if ("req_h_param_value".equals(fieldKey)) {
					selectParam(evt, "web_req_header", "is_head_used_in_link");
				}else if ("req_b_param_example".equals(fieldKey)) {
					selectParam(evt, "web_req_body", "is_body_used_in_link");
				}
			}
			
		}catch (Throwable e) {
			FormOpener.showMessage(this, StringUtil.getCascadeMessage(e), StringUtil.getCascadeMessage(e));
		}
	}

	private void selectParam(CellClickEvent cellClickEvent, String entryName, String used) {
		// The clicked row is put under $row into the custom parameter map that is passed to the
		// picker, and the grid name is used as the callback action id, so setCell knows where to
		// write.
		Map<String, Object> param = getView().getFormShowParameter().getCustomParams();
		int row = cellClickEvent.getRow();
		param.put("$row", row);
		FormOpener.showFloatForm(this, "isc_guide_conn_variables", ResManager.loadKDString("选择变量", "WebApiFormPlugin_18", "isc-iscb-platform-formplugin"), param, entryName);
	}
	
	private void setCell(ClosedCallBackEvent evt, String entryName, String varValue) {
		Object returnData = evt.getReturnData();
		// Only a map reply is applied. Its $row picks the grid row, and var_name becomes the cell
		// value.
		if (returnData instanceof Map) {
			Map<String, Object> mapData = (Map<String, Object>) returnData;
			DynamicObject row = getModel().getEntryRowEntity(entryName, D.i(mapData.get("$row")));
			row.set(varValue, mapData.get("var_name"));
			getView().updateView(entryName);
		}
	}
	
	
}
