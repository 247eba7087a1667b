/*
 * Shared string keys for the connection guide plugins, which implement this interface to use the
 * keys unqualified. The keys name model fields and entries, page-cache and custom-parameter keys,
 * operation keys checked in afterDoOperation, and entity numbers passed to
 * BusinessDataServiceHelper.
 */
package kd.isc.iscb.formplugin.guide;

public interface Const {
	/**
	 * Field keys of the variable entry and of the URL, header and body parameter values.
	 */
	String VAR_LIST = "var_list";
	String VAR_NAME = "var_name";
	String VAR_VALUE = "var_value";
	String REQ_B_PARAM_VALUE = "req_b_param_value";
	String REQ_H_PARAM_VALUE = "req_h_param_value";
	String URL_PARAM_VALUE = "url_param_value";
	String WIZARDAP = "wizardap";
	String PRO_GRESS_BAR = "progressbarap";
	String WEB_RESP_BODY = "web_resp_body";

	/**
	 * Field keys for the connection's login, request and HTTP settings. IS_REFRESH_SAME_LOGIN
	 * decides whether the test button is shown after convert.
	 */
	String IS_REFRESH_SAME_LOGIN = "is_refresh_same_login";
	String HEADERS = "headers";
	String LOGIN_CODEEDIT = "login_codeedit";
	String URL_PATH = "url_path";
	String HTTP_PROTOCAL = "http_protocal";
	String SERVER_IP = "server_ip";
	String SERVER_PORT = "server_port";
	String METHOD = "method";
	String WEB_URL_PARAMS = "web_url_params";
    String WEB_REQ_HEADER = "web_req_header";
    String IS_BODY_USED_IN_LINK ="is_body_used_in_link";
    String IS_BODY_USED_VALUE = "is_body_used_value";
    String IS_PARAM_USED_IN_LINK = "is_param_used_in_link";
    String IS_EDIT_IN_SCRIPT = "is_edit_in_script";
    String WEB_REQ_BODY = "web_req_body";
    String IS_HEAD_USED_IN_LINK = "is_head_used_in_link";
    String SET_URL_PARAM ="SET_URL_PARAM";
    String SET_HEAD_PARAM ="SET_HEAD_PARAM";
    String SET_BODY_PARAM = "SET_BODY_PARAM";
    /**
     * Keys for the page cache and for custom parameters passed between guide pages. conn_id,
     * link_id, source_id and webapi_id carry the ids of records to preload.
     */
    String CURRENT_INDEX = "current_index";
	String GUIDE_TASKS = "guide_tasks";
	String WEB_RESP_BODY_STR = "webRespBodyStr";
	String CONN_ID = "conn_id";
	String CURRENT_CHILD_PAGEID = "current_child_pageid";
	String CONN_PARAMS_JSON_STR = "conn_params_json_str";
	String API_MODEL_STRING = "apiModelString";
	String LINK_ID = "link_id";
    String SOURCE_ID = "source_id";
    String WEBAPI_ID = "webapi_id";
    String STRING_FROM_CACHE = "stringFromCache";
    String GUIDE_TASK = "guideTask";

	/** 点击 */
	String SAVE_OBJ = "save_obj";
	/**
	 * Operation keys that are compared against the operate key in afterDoOperation handlers.
	 */
	String TEST = "test";
	String NEXT_STEP = "next_step";
	String GEN_CONN = "gen_conn";
	String CONVERT = "convert";
	String CLOSE_PAGE = "close_page";
	String COMPLETE = "complete";
	/** type */
	String ISC_SCRIPT_TO_CONTYPE = "isc_script_to_contype";
    String ISC_CONN_GUIDE_TASK = "isc_conn_guide_task";
    String ISC_GUIDE_CONN_GENCODE="isc_guide_conn_gencode";
    /**
     * Entity numbers used with BusinessDataServiceHelper to load or create connection types,
     * database links, data sources and web APIs.
     */
    String ISC_CONNECTION_TYPE = "isc_connection_type";
    String ISC_DATABASE_LINK = "isc_database_link";
    String ISC_DATA_SOURCE = "isc_data_source";
    String ISC_CONN_GUIDE_WEIAPI = "isc_conn_guide_weiapi";
    String ISC_APIC_WEBAPI = "isc_apic_webapi";
    String ISC_CONN_GUIDE_BASEDATA = "isc_conn_guide_basedata";
    String ISC_CONN_GUIDE_SOURCE = "isc_conn_guide_source";
    String ISC_CONN_GUIDE_LINK = "isc_conn_guide_link";
}
