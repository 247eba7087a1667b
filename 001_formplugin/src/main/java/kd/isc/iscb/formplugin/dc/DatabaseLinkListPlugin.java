/*
 * Backs the list of connection configurations (isc_database_link) with per-row actions, each keyed
 * to the selected link's database_type or its connection type. A hyperlink click on a row opens
 * the type's form, in edit mode only when the connection type's permit contains UPDATE.
 * afterDoOperation sends each toolbar key to a helper. The helper checks the link (remote-deploy
 * support, state, data-source use, type), then opens a dialog, list or tab. Any exception those
 * checks throw is shown as an error message. A custom data provider fills in missing connection
 * types, license info and logo URLs for each page, and a background task saves fresh license info
 * for all links. beforeDoOperation blocks deletes whose type permit lacks DELETE, and listRowClick
 * shows or hides buttons by database_type.
 */
package kd.isc.iscb.formplugin.dc;

import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.cache.data.ConnectionConfig;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.platform.core.connector.DatabaseType;
import kd.isc.iscb.platform.core.connector.eas.Util;
import kd.isc.iscb.platform.core.license.IscLicenseUtil;
import kd.isc.iscb.platform.core.license.n.AccountInfo;
import kd.isc.iscb.platform.core.license.n.ConnectionInfo;
import kd.isc.iscb.platform.core.license.n.LicenseCache;
import kd.isc.iscb.platform.core.task.Task;
import kd.isc.iscb.platform.core.task.TaskManager;
import kd.isc.iscb.platform.core.util.QFilterUtil;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.NetUtil;

public class DatabaseLinkListPlugin extends AbstractListPlugin {
	
	/**
	 * Field keys shared by the hyperlink handler, data provider, license refresh and row-click
	 * logic; LICENSE_INFO also acts as the marker that the list entity carries license columns.
	 */
	private static final String DATABASE_TYPE = "database_type";
	private static final String LICENSE_SN = "license_sn";
	private static final String LICENSE_INFO = "license_info";
	private static final String NUMBER = "number";
	private static final String LOGO = "logo";
	private static final String NAME = "name";
	
	@Override
	@SuppressWarnings("rawtypes")
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		String field = args.getFieldName();
		// Only these three columns open a form; for any other hyperlink the method returns before
		// cancelling, so the framework's default handling runs.
		if (!NUMBER.equals(field) && !LOGO.equals(field) && !NAME.equals(field))
			return;
		// Cancelling the default action leaves only the form chosen below to open.
		args.setCancel(true);
		BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
		ListSelectedRow current = billList.getCurrentSelectedRowInfo();
		Object selectedId = current.getPrimaryKeyValue();
		// The connection type comes from the link's dum_link reference, not from a lookup by
		// database_type.
		DynamicObject cnType = getCnType(selectedId);
		String type =  D.s(cnType.get("number"));
		String permit =  D.s(cnType.getString("permit"));
		try {
			// With no permit the form opens read-only; only a permit string containing UPDATE
			// opens it for editing, so a permit holding just VIEW still opens in view mode.
			if(permit == null){
				showView(this, DatabaseType.getForm(type), selectedId, false);
			}else{
				if(permit.contains("UPDATE")){ // 编辑
					FormOpener.showEdit(this, DatabaseType.getForm(type), selectedId);
				}else{
					showView(this, DatabaseType.getForm(type), selectedId, false);
				}
			}
		} catch (Exception e) {
			// Any exception while opening the form becomes a plain message instead of propagating
			// out of the click handler.
			getView().showMessage(D.s(e));
		}
	}

	/**
	 * Loads the link's dum_link and database_type, then resolves the connection type by the
	 * dum_link primary key; a missing type row raises KDBizException naming that id.
	 */
	private DynamicObject getCnType(Object selectedId){
		DynamicObject cfg = BusinessDataServiceHelper.loadSingle(selectedId, "isc_database_link",
				"dum_link,database_type");
		String id = D.s(cfg.getDynamicObject("dum_link").getPkValue());
		DynamicObject cnType = BusinessDataServiceHelper.loadSingle("isc_connection_type", "permit,number",
				new QFilter[]{ new QFilter("id", "=", id) });
		if(null == cnType){
			throw new KDBizException(String.format(ResManager.loadKDString("连接配置对应的id为：%s的连接类型不存在。", "DatabaseLinkListPlugin_28", "isc-iscb-platform-formplugin", new Object[0]), id));
		}
		return cnType;
	}
	
	/**
	 * Opens the entity modally in VIEW status and passes disable_view_trace and update=false as
	 * custom parameters the target form can read; being static, it takes the calling plugin
	 * explicitly and shows the form on that plugin's view.
	 */
	public static void showView(AbstractFormPlugin form, String entity, Object id, boolean disable_view_trace) {
		BillShowParameter param = new BillShowParameter();
		param.setFormId(entity);
		param.setPkId(id);
		param.getOpenStyle().setShowType(ShowType.Modal);
		param.setStatus(OperationStatus.VIEW);
		param.setCustomParam("disable_view_trace", disable_view_trace);
		param.setCustomParam("update",Boolean.FALSE);
		form.getView().showForm(param);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		// Runs after the framework has executed the operation; keys not matched below do nothing,
		// and any exception from a branch, including the IscBizException thrown by the validation
		// helpers, is shown through FormOpener.showErrorMessage.
		super.afterDoOperation(args);
		try {
			String operateKey = args.getOperateKey();
			if ("test".equals(operateKey)) {
				test(args);
			} else if ("deploy".equals(operateKey)) {
				deploy(args);
			} else if ("undeploy".equals(operateKey)) {
				undeploy(args);
			} else if("view_permit".equals(operateKey)) {
				showPermit(args);
			}else if("push_permit".equals(operateKey)) {
				pushPermit(args);
			}else if("init_env".equals(operateKey)) {
				initEnvironment(args);
			}else if ("show_evt_que".equals(operateKey)) {
				showEventQueue(args);
			} else if ("evt_bind".equals(operateKey)) {
				showEventBinding(args);
			} else if ("delete".equals(operateKey)) {
				// A completed delete only refreshes the license cache; the permission check for
				// deletes happens earlier, in beforeDoOperation.
				IscLicenseUtil.refreshCache();
			} else if ("network_test".equals(operateKey)) {
				networkTest(args);
			} else if ("cur_account_info".equals(operateKey)) {
				showContextInfo();
			} else if ("notice_config".equals(operateKey)) {
				showNoticeForm(args);
			} else if ("notice_manage".equals(operateKey)) {
				// The id > 0 filter lists every notification row with a positive id rather than
				// narrowing to the selected link.
				QFilter filter = new QFilter("id", QCP.large_than, "0");
				FormOpener.showList(this, "isc_link_notification", filter);
			} else if ("show_udf_event_list".equals(operateKey)) {
				QFilter filter = new QFilter("id", QCP.large_than, 0);
				FormOpener.showList(this, "isc_user_defined_event", filter);
			} else if ("addnew".equals(operateKey)) {
				FormOpener.showForm(this, "isc_database_link_chose", null);
			} else if ("guideadd".equals(operateKey)) {
				showGuideForm();
			}else if ("check_deploy_info".equals(operateKey)) {
				showDeployInfo(args);
			}else if ("get_sp_time".equals(operateKey)) {
				getConnectorInfo(args);
			}
		} catch (Exception e) {
			FormOpener.showErrorMessage(getView(), e);
		}
	}
	
	/**
	 * Only eas links have connector info to show; any other type gets an error notification that
	 * includes the type value. The config is read through ConnectionConfig rather than a fresh
	 * entity load.
	 */
	private void getConnectorInfo(AfterDoOperationEventArgs args) {
		Object id = FormOpener.getSelectedId(this, args);
		if(id == null)
			return;
		DynamicObject dblink = ConnectionConfig.getConfig(D.l(id));
		String type = dblink.getString(DATABASE_TYPE);
		if ("eas".equals(type)) {
			Map<String, Object> params = new HashMap<>();
			params.put("content", Util.getConnectorInfo(dblink));
			FormOpener.showForm(this, "isc_text_content_dialog", ResManager.loadKDString("sp包构建信息", "DatabaseLinkFormPlugin_39", "isc-iscb-platform-formplugin", new Object[0]), params, null);
		} else {
			getView()
					.showErrorNotification(
							String.format(ResManager.loadKDString("连接类型：%1$s，不支持查看sp包构建时间。", "DatabaseLinkFormPlugin_38", "isc-iscb-platform-formplugin", new Object[0]), type));
		}
	}
	
	/**
	 * With exactly one selected row the guide opens for that link, carrying its id, type number
	 * and an update flag as the string "true" or "false"; with none it opens with empty
	 * parameters; two or more rows only show a message.
	 */
	private void showGuideForm() {
		ListSelectedRowCollection successPkIds = getSelectedRows();
		Map<String, Object> params = new HashMap<>(3);
		if (successPkIds.size() == 1) {
			DynamicObject cnType = getCnType(successPkIds.get(0).getPrimaryKeyValue());
			String permit = D.s(cnType.getString("permit"));
			params.put("update", "false");
			// The flag is "true" only when the type's permit contains UPDATE; a missing permit
			// keeps the "false" set just above.
			if(permit != null && permit.contains("UPDATE")){
				params.put("update", "true");
			}
			params.put("wizard_data_base_link_id", successPkIds.get(0).getPrimaryKeyValue());
			params.put("linkTypeNumber", cnType.getString("number"));
			FormOpener.showTabForm(this, "isc_data_link_guide", null, params, null);
		} else if (successPkIds.isEmpty()) {
			FormOpener.showTabForm(this, "isc_data_link_guide", null, params, null);
		} else {
			getView().showMessage(ResManager.loadKDString("只能选择一行。", "DatabaseLinkListPlugin_2", "isc-iscb-platform-formplugin", new Object[0]));
		}
	}
	
	/**
	 * 连接通知
	 * @param args
	 */
	@SuppressWarnings("unchecked")
	public void showNoticeForm(AfterDoOperationEventArgs args){
		// Proceeds only when the selected id, read through D.l, is positive.
		Object id = FormOpener.getSelectedId(this, args);
		if(D.l(id) > 0){
			QFilter[] qf = QFilterUtil.builder().put("dblink", "=", id).build();
			// Sorting by modifydate descending makes notices[0] the most recently changed
			// notification for this link, which opens in view mode; with none, a new modal bill
			// opens with the link id under "link".
			DynamicObject[] notices = BusinessDataServiceHelper.load("isc_link_notification", "id", qf, "modifydate desc");
			if(notices.length > 0){
				FormOpener.showView(this, "isc_link_notification", notices[0].getPkValue());
			}else{
				Map<String, Object> params = new HashMap<>(2);
				params.put("link", id);
				FormOpener.showModalBill(this, "isc_link_notification", ResManager.loadKDString("连接通知", "DatabaseLinkListPlugin_3", "isc-iscb-platform-formplugin", new Object[0]), params, null);
			}
		}
	}
	
	/**
	 * Delegates the connection test for the selected link to DatabaseLinkUtil, passing the id in a
	 * one-entry parameter map.
	 */
	private void test(AfterDoOperationEventArgs args){
        Object id = FormOpener.getSelectedId(this, args);
        if(id != null){
        	Map<String, Object> params = new HashMap<>(1);
        	params.put("id", id);
        	DatabaseLinkUtil.testConnection(params, getView(), null);
        }
	}
	
	/**
	 * The remote-deploy check runs before the form is chosen, so an unsupported link fails without
	 * opening anything; the deploy_back callback makes closedCallBack refresh the list.
	 */
	private void deploy(AfterDoOperationEventArgs args){
        Object id = FormOpener.getSelectedId(this, args);
        if(id != null){
			validateOperation(id, ResManager.loadKDString("远程部署", "DatabaseLinkListPlugin_4", "isc-iscb-platform-formplugin", new Object[0]));
        	Map<String, Object> params = new HashMap<>();
           	params.put("id", id);
        	String formNumber = getDeployFormNumberByConnType(id);
        	FormOpener.showForm(this, formNumber, ResManager.loadKDString("连接器部署", "DatabaseLinkListPlugin_5", "isc-iscb-platform-formplugin", new Object[0]), params, "deploy_back");
        }
	}
	
	/**
	 * Reads only database_type for the given link id; both deploy and undeploy pick their form
	 * from this value.
	 */
	private String getDatabaseTypeByDblinkId(Object id){
		QFilter qFilter = new QFilter("id","=", id);
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("isc_database_link", "database_type", qFilter.toArray());
		String database_type = D.s(dynamicObject.get("database_type"));
		return database_type;
	}
	
	/**
	 * Maps eas and ierp to their deploy forms; any other type raises IllegalArgumentException,
	 * which afterDoOperation's catch shows to the user.
	 */
	private String getDeployFormNumberByConnType(Object id){
		final String database_type = getDatabaseTypeByDblinkId(id);
		if("eas".equals(database_type)){
			return "isc_eas_connector_deploy";
		}else if("ierp".equals(database_type)){
			return "isc_ierp_connector_deploy";
		}else{
			throw new IllegalArgumentException(String.format(ResManager.loadKDString("%s连接类型不支持部署。", "DatabaseLinkListPlugin_29", "isc-iscb-platform-formplugin", new Object[0]), database_type));
		}
	}
	
	/**
	 * Same mapping as for deploy but to the undeploy forms, with its own message for unsupported
	 * types.
	 */
	private String getUnDeployFormNumberByConnType(Object id){
		final String database_type = getDatabaseTypeByDblinkId(id);
		if("eas".equals(database_type)){
			return "isc_eas_database_undeploy";
		}else if("ierp".equals(database_type)){
			return "isc_ierpdatabase_undeploy";
		}else{
			throw new IllegalArgumentException(String.format(ResManager.loadKDString("%s连接类型不支持反部署。", "DatabaseLinkListPlugin_30", "isc-iscb-platform-formplugin", new Object[0]), database_type));
		}
	}
	
	/**
	 * Order matters: the state and data-source checks run first, then remote-deploy support, and
	 * only then the form opens; a zero id from the selection skips everything.
	 */
	private void undeploy(AfterDoOperationEventArgs args){
	    long dblinkId = D.l(FormOpener.getSelectedId(this, args));
        if(dblinkId != 0L){
        	checkAvaliableUndeploy(dblinkId);
			validateOperation(dblinkId, ResManager.loadKDString("远程反部署", "DatabaseLinkListPlugin_8", "isc-iscb-platform-formplugin", new Object[0]));
        	Map<String, Object> params = new HashMap<>();
           	params.put("id", dblinkId);
           	String formNumber = getUnDeployFormNumberByConnType(dblinkId);
        	FormOpener.showForm(this, formNumber, ResManager.loadKDString("连接器反部署", "DatabaseLinkListPlugin_9", "isc-iscb-platform-formplugin", new Object[0]), params, "undeploy_back");
        }
	}
	
	/**
	 * Rules for undeploy: an existing link must have state "S", and no isc_data_source row may
	 * reference it. A link missing from the table skips the state check but still goes through the
	 * reference check.
	 */
	private void checkAvaliableUndeploy(long dblinkId){
		// 连接是否存在，且是正常状态
		QFilter qFilter = new QFilter("id", "=", dblinkId);
		DynamicObject dblink = QueryServiceHelper.queryOne("isc_database_link", "state", new QFilter[]{qFilter} );
		if(dblink != null){
			if(!"S".equals(dblink.getString("state"))){
				throw new IscBizException(ResManager.loadKDString("连接状态异常,请先测试通过后再进行反部署", "DatabaseLinkListPlugin_10", "isc-iscb-platform-formplugin", new Object[0]));
			}
		}
		// 该连接是否已经被数据源引用，如果被引用，则不允许反部署
		QFilter filter = new QFilter("dblink", "=", dblinkId);
		DynamicObject dataSource = QueryServiceHelper.queryOne("isc_data_source", "id", new QFilter[]{filter} );
		if(dataSource != null ){
			throw new IscBizException(ResManager.loadKDString("存在数据源引用该连接,请先删除数据源引用再进行反部署", "DatabaseLinkListPlugin_11", "isc-iscb-platform-formplugin", new Object[0]));
		}
	}

    /**
     * After the remote-deploy check, lists the isc_connector_permit rows whose data_source.dblink
     * equals the selected id.
     */
    private void showPermit(AfterDoOperationEventArgs args) {
    	Object id = FormOpener.getSelectedId(this, args);
    	if(id != null){
			validateOperation(id, ResManager.loadKDString("管理授权", "DatabaseLinkListPlugin_12", "isc-iscb-platform-formplugin", new Object[0]));
	    	FormOpener.showList(this, "isc_connector_permit", "data_source.dblink", id);
    	}
	}
    
	/**
	 * Same remote-deploy check as deploy, then opens the pusher dialog with the link id and no
	 * close callback.
	 */
	private void pushPermit(AfterDoOperationEventArgs args) {
        Object id = FormOpener.getSelectedId(this, args);
        if(id != null){
			validateOperation(id, ResManager.loadKDString("推送授权", "DatabaseLinkListPlugin_13", "isc-iscb-platform-formplugin", new Object[0]));
        	Map<String, Object> params = new HashMap<>();
        	params.put("id", id);
        	FormOpener.showForm(this, "isc_connector_pusher", ResManager.loadKDString("推送授权", "DatabaseLinkListPlugin_13", "isc-iscb-platform-formplugin", new Object[0]), params, null);
        }
	}
	
	/**
	 * pushResLicense(true) and popResLicense bracket the connection lookup; try-with-resources
	 * closes the wrapper before the finally block pops, and the pop runs even when getConnection
	 * or the support check throws.
	 */
	private void validateOperation(Object id, String operation){
		ConnectionManager.pushResLicense(true);
		try (ConnectionWrapper cn = ConnectionManager.getConnection(D.l(id))) {
			if (!cn.getFactory().supportsRemoteDeploy()) {
				throw new IscBizException(String.format(ResManager.loadKDString("该连接不支持%s！", "DatabaseLinkListPlugin_31", "isc-iscb-platform-formplugin", new Object[0]), operation));
			}
		} finally {
			ConnectionManager.popResLicense();
		}
	}
	
	/**
	 * Like validateOperation, except a link whose database_type is "self" passes even when its
	 * factory lacks remote deploy; any other type without remote deploy is rejected with the
	 * operation name in the message.
	 */
	private void validateInitEnv(Object id, String operation) {
		ConnectionManager.pushResLicense(true);
		try (ConnectionWrapper cn = ConnectionManager.getConnection(D.l(id))) {
			DynamicObject cfg = cn.getConfig();
			if (!cn.getFactory().supportsRemoteDeploy() && !"self".equals(cfg.get("database_type"))) {
				throw new IscBizException(
						String.format(ResManager.loadKDString("该连接不支持%s！", "DatabaseLinkListPlugin_31", "isc-iscb-platform-formplugin", new Object[0]), operation));
			}
		} finally {
			ConnectionManager.popResLicense();
		}
	}
	
	/**
	 * Opens the init panel for the selected link only after validateInitEnv accepts it; a null
	 * selection does nothing.
	 */
	private void initEnvironment(AfterDoOperationEventArgs args) {
	    Object id = FormOpener.getSelectedId(this, args);
	    if (id != null) {
	    	validateInitEnv(id, ResManager.loadKDString("环境初始化", "DatabaseLinkListPlugin_16", "isc-iscb-platform-formplugin", new Object[0]));
	    	Map<String, Object> params = new HashMap<>();
	    	params.put("id", id);
	    	FormOpener.showForm(this, "isc_init_panel", ResManager.loadKDString("环境初始化", "DatabaseLinkListPlugin_16", "isc-iscb-platform-formplugin", new Object[0]), params, null);
	    }
	}
	
	/**
	 * 查看选中连接的触发日志
	 */
	private void showEventQueue(AfterDoOperationEventArgs args) {
		// Non-isc_hub links need a factory that supports events. The factory's test must also pass
		// before the per-link queue tab opens, so a failing test throws before any form is shown.
		// isc_hub links instead open the platform event log list in a new main tab, without
		// filtering by link.
		Object id = FormOpener.getSelectedId(this, args);
		if(id == null)
			return;
		DynamicObject dblink = ConnectionConfig.getConfig(D.l(id));
		// 非平台连接器
		if (!"isc_hub".equals(dblink.getString(DATABASE_TYPE))) {
			ConnectionManager.pushResLicense(true);
			try (ConnectionWrapper cn = ConnectionManager.getConnection(D.l(id))) {
				if (!cn.getFactory().supportsEvent()) {
					getView().showTipNotification(ResManager.loadKDString("该连接类型不支持查看“触发日志”。", "DatabaseLinkListPlugin_17", "isc-iscb-platform-formplugin", new Object[0]),
							1500);
					// Returning inside the try still closes the wrapper and pops the license flag
					// in finally.
					return;
				}
				cn.getFactory().test(cn);
			} finally {
				ConnectionManager.popResLicense();
			}

			Map<String, Object> params = new HashMap<>();
			params.put("dblink", id);
			params.put("name", dblink.getString("name"));
			params.put("frompage", "databaseLink");
			FormOpener.showTabForm(this, "isc_con_evt_que", null, params, null);
		} else {// 平台事件日志
			ListShowParameter param = new ListShowParameter();
			param.setBillFormId("isc_res_evt_log");
			param.setFormId("bos_list");
			param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			getView().showForm(param);
		}
	}

	/**
	 * 查看选中连接的事件绑定
	 */
	private void showEventBinding(AfterDoOperationEventArgs args) {
		// Same gate as showEventQueue: event support plus a passing connection test for
		// non-isc_hub links. isc_hub links get the list of all isc_res_evt_bnd rows with a
		// positive id.
		Object id = FormOpener.getSelectedId(this, args);
		if(id == null)
			return;
		// 判断是否平台连接器
		DynamicObject dblink = ConnectionConfig.getConfig(D.l(id));
		if (!"isc_hub".equals(dblink.getString(DATABASE_TYPE))) {
			ConnectionManager.pushResLicense(true);
			try (ConnectionWrapper cn = ConnectionManager.getConnection(D.l(id))) {
				if (!cn.getFactory().supportsEvent()) {
					getView().showTipNotification(ResManager.loadKDString("该连接类型不支持查看“事件绑定”。", "DatabaseLinkListPlugin_18", "isc-iscb-platform-formplugin", new Object[0]),
							1500);
					return;
				}
				cn.getFactory().test(cn);
			} finally {
				ConnectionManager.popResLicense();
			}
			Map<String, Object> params = new HashMap<>();
			params.put("dblink", id);
			FormOpener.showTabForm(this, "isc_con_evt_bnd", null, params, null);
		} else {
			// 事件绑定
			FormOpener.showList(this, "isc_res_evt_bnd", new QFilter("id", QCP.large_than, 0));
		}
	}

	/**
	 * 显示当前账套和租户信息
	 */
	private void showContextInfo() {
		
		Map<String, Object> params = new HashMap<>();
		params.put("content",
				String.format(ResManager.loadKDString("账套ID：%s", "DatabaseLinkListPlugin_32", "isc-iscb-platform-formplugin", new Object[0]), RequestContext.get().getAccountId()) + "\n"
						+ String.format(ResManager.loadKDString("租户ID：%s", "DatabaseLinkListPlugin_33", "isc-iscb-platform-formplugin", new Object[0]), RequestContext.get().getTenantId()));
		FormOpener.showForm(this, "isc_text_content_dialog", ResManager.loadKDString("数据中心列表", "DatabaseLinkListPlugin_21", "isc-iscb-platform-formplugin", new Object[0]), params, null);
	}

	/**
	 * Links of type "self" are refused with a business exception; every other type opens the
	 * network check panel for the selected id.
	 */
	private void networkTest(AfterDoOperationEventArgs args) {
		Object id = FormOpener.getSelectedId(this, args);
		if (id != null) {
			DynamicObject cfg = BusinessDataServiceHelper.loadSingle(id, "isc_database_link",
					"database_type");
			if ("self".equals(cfg.getString(DATABASE_TYPE)))
				throw new IscBizException(ResManager.loadKDString("当前账套不需要网络测试", "DatabaseLinkListPlugin_22", "isc-iscb-platform-formplugin", new Object[0]));
			Map<String, Object> params = new HashMap<>();
			params.put("id", id);
			FormOpener.showForm(this, "isc_check_network_panel", ResManager.loadKDString("网络检查", "DatabaseLinkListPlugin_23", "isc-iscb-platform-formplugin", new Object[0]), params, null);
		}
	}
	
	/*
	 * 增加列表中,连接操作状态列
	 * */
	@Override
	public void beforeCreateListDataProvider(
			BeforeCreateListDataProviderArgs args) {
		// The custom provider post-processes every page the list loads.
		args.setListDataProvider(new MyListDataProvider());
		final String taskId = "RefreshConnectionLicenseInfo";
		// The refresh task has a fixed id, so no new one is submitted while TaskManager still
		// reports one under that id.
		if (!TaskManager.exists(taskId))
			asyncRefreshLicenseInfo(taskId);
	}
	
	/**
	 * The task loads every link (null filter) with its type and license fields, sets license state
	 * and serial from the license cache, and saves them all in one call.
	 */
	private void asyncRefreshLicenseInfo(final String taskId){
		TaskManager.submit(new Task() {
			
			@Override
			public String getId() {
				return taskId;
			}
			
			@Override
			public void run() {
				DynamicObject[] links = BusinessDataServiceHelper.load("isc_database_link", DATABASE_TYPE+", license_info,license_sn", null);
				setLicenseInfo(Arrays.asList(links));
				SaveServiceHelper.save(links);
			}
		});
	}

	/**
	 * Shared by the background task, which saves the result, and the list provider, which only
	 * changes the rows it returns.
	 */
	private void setLicenseInfo(Collection<DynamicObject> links) {
		if (links.isEmpty())
			return;
		
		AccountInfo account = LicenseCache.getTenant().getCurrentAccount();
		// A missing current account triggers one tenant refresh before the loop.
		if (account == null)
			account = LicenseCache.refreshTenant2().getCurrentAccount();
		for (DynamicObject link : links) {
			long id = link.getLong("id");
			// Each link not found in the current account forces another refresh and a retry, so
			// three unknown links cause three refreshes; links still not found keep their stored
			// license values.
			ConnectionInfo cn = account.getSystemConnection(id);
			if (cn == null) {
				account = LicenseCache.refreshTenant2().getCurrentAccount();
				cn = account.getSystemConnection(id);
			}
			if ( cn != null) {
				link.set(LICENSE_INFO, cn.getStateString());
				link.set(LICENSE_SN, cn.getLicenseSN());
			}
		}
	}
	
	/**
	 * Post-processes only pages whose row type has a license_info property; an empty page, or a
	 * page without that property, is returned as the super class built it.
	 */
	class MyListDataProvider extends ListDataProvider{
		@Override
		public DynamicObjectCollection getData(int start, int limit) {
			DynamicObjectCollection rows = super.getData(start, limit);
			if (!rows.isEmpty()
					&& rows.get(0).getDataEntityType().getProperties().containsKey(LICENSE_INFO)){
				// Order: connection types are filled first, because setLinkLogoField reads
				// dum_link.id, which refreshConnectionType may have just set.
				refreshConnectionType(rows);
				setLicenseInfo(rows);
				setLinkLogoField(rows);
				return rows;
			} else
				return rows;
		}
		
		// 连接类型为空时按 database_type 补全，并回写数据库
		private void refreshConnectionType(DynamicObjectCollection rows){
			List<List<Object>> batch = new ArrayList<>();
			for (DynamicObject row : rows){
				String dum_link = D.s(row.get("dum_link.number"));
				if (dum_link == null) {
					Object database_type = row.get(DATABASE_TYPE);
					DynamicObject conn = BusinessDataServiceHelper.loadSingle("isc_connection_type", "number,name,id", new QFilter[]{new QFilter("number", "=", database_type)});
					if (conn != null){
						List<Object> values = new ArrayList<>(2);
						values.add(conn.get("id"));
						values.add(row.get("id"));
						batch.add(values);
						row.set("dum_link", conn);
					}
				}
			}
			
			if (!batch.isEmpty())
				innerRefreshType(batch);
		}

		/**
		 * The two SQL parameter types line up with each queued pair, VARCHAR for the type id bound
		 * to fdum_link and BIGINT for the link id bound to fid; the connection is closed in
		 * finally even if the batch fails.
		 */
		private void innerRefreshType(List<List<Object>> batch) {
			Connection cn = TX.getConnection("ISCB", false);
			try {
				String sql = "update t_isc_database_link set fdum_link = ? where fid = ?";
				List<Integer> types = new ArrayList<>(2);
				types.add(Types.VARCHAR);
				types.add(Types.BIGINT);
				DbUtil.executeBatch(cn, sql, batch, types);
			} finally {
				DbUtil.close(cn, true);
			}
		}
		
		/**
		 * Adds a String logo property, default "0", to the page's row type, then resolves a logo
		 * URL for each distinct connection type id. If no row has a type id, the method returns
		 * after adding the property. A row whose type is not found in the map gets null.
		 */
		private void setLinkLogoField(DynamicObjectCollection rows) {
			rows.getDynamicObjectType().getProperties().add(new DynamicSimpleProperty(LOGO, String.class, "0"));
			// The base URL has "localhost" replaced by the local network address before logo paths
			// are appended to it.
			String url = UrlService.getDomainContextUrl().replace("localhost", NetUtil.getLocalAddress());
			Set<String> idSet=new HashSet<>();
			for (DynamicObject row : rows) {
				String id = D.s(row.get("dum_link.id"));
				if (id != null) {
					idSet.add(id);
				}
			}
			if (idSet.isEmpty()) {
				return;
			}
			Map<String,String> map = getLogoMap(url,idSet);
			for (DynamicObject row : rows) {
				row.set(LOGO, map.get(row.getString("dum_link.id")));
			}
		}

		/**
		 * One query loads all needed types by id; a type with no logo falls back to
		 * default_logo.png, so a logo value a.png becomes the base URL plus
		 * /kingdee/isc/connection_type_logo/a.png.
		 */
		private Map<String,String> getLogoMap(String url,Set<String> idSet) {
			DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("isc_connection_type","id,number,logo",new QFilter[]{new QFilter("id","in",idSet)});
			Map<String,String> map = new HashMap<>(dynamicObjects.length);
			for (DynamicObject object : dynamicObjects) {
				String logo = D.s(object.get("logo"));
				logo = logo != null ? logo : "default_logo.png";
				map.put(D.s(object.get("id")), url + "/kingdee/isc/connection_type_logo/" + logo);
			}
			return map;
		}
	}
	
	@Override
	public void listRowClick(ListRowClickEvent evt) {
		// With no current row, init_env, deploy and evt_bind are made visible and the rest keep
		// their state.
		ListSelectedRow currentListSelectedRow = evt.getCurrentListSelectedRow();
		if (currentListSelectedRow == null) {
			getView().setVisible(Boolean.TRUE, "init_env", "deploy", "evt_bind");
			return;
		}
		Object primaryKeyValue = currentListSelectedRow.getPrimaryKeyValue();
		DynamicObject object = QueryServiceHelper.queryOne("isc_database_link", "id, database_type",
				new QFilter[] { new QFilter("id", QCP.equals, primaryKeyValue) });
		if (object == null) {
			return;
		}
		String type = D.s( object.get(DATABASE_TYPE));
		boolean visible = "eas".equals(type);
		// 仅 eas、self、ierp 有初始化功能
		boolean initEnvVisible = "eas".equals(type) || "self".equals(type) || "ierp".equals(type);
		getView().setVisible(initEnvVisible, "init_env");
		getView().setVisible(visible, "get_deploy_info", "get_sp_time");
		// From here visible means eas or ierp, the two types that have deploy forms.
		visible = visible || "ierp".equals(type);
		getView().setVisible(visible, "deploy");
		getView().setVisible(visible || "db_proxy".equals(type) || "self".equals(type) || "isc_hub".equals(type), "evt_bind");
		// 隐藏 “网络测试”
		getView().setVisible(!"self".equals(type) && !"isc_hub".equals(type), "network_test");
		// 只有连接类型为isc_hub时才显示 自定义事件列表按钮
		getView().setVisible("isc_hub".equals(type), "show_udf_event_list");
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
		// Only operations from an AbstractOperate with a non-empty selection are inspected, and
		// only the delete key triggers the permit check.
		ListSelectedRowCollection collection = evt.getListSelectedData();
		if(evt.getSource() instanceof AbstractOperate && collection.size() > 0) {
			AbstractOperate operate = (AbstractOperate)evt.getSource();
			String operateKey = operate.getOperateKey();
			if("delete".equals(operateKey)) {
				executeDelete(evt, collection);
			}
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String actionId = evt.getActionId();
		// Closing the deploy or undeploy dialog refreshes the list so the changed link state shows
		// up.
		if("deploy_back".equals(actionId) || "undeploy_back".equals(actionId)) {
			getView().invokeOperation("refresh");
		}
	}

	/**
	 * The permit comes from the connection type joined on database_type number, not on dum_link. A
	 * link with no matching type row, or a null permit, may be deleted. The first row whose permit
	 * lacks DELETE shows an error naming its number, cancels the whole delete and stops the scan.
	 */
	private void executeDelete(BeforeDoOperationEventArgs evt,	ListSelectedRowCollection collection) {
		Object[] ids = collection.getPrimaryKeyValues();
		int length = ids.length;
		List<Object> values = new ArrayList<>(length);
		List<Integer> types = new ArrayList<>(length);
		String selectSql = getSelectSql(ids, length, values, types);
		if(values.size() > 0) {
			Connection cn = TX.getConnection("ISCB", true);
			try {
				List<DataRow> dataRows = DbUtil.executeList(cn, selectSql, values, types);
				for ( DataRow dataRow : dataRows ) {
					String permit = D.s(dataRow.get("fpermit"));
					if (permit == null || permit.contains("DELETE") )
						continue;
					getView()
							.showErrorNotification( // 错误提示
									String.format(ResManager.loadKDString("编码为:(%s)的连接配置没有删除权限。", "DatabaseLinkListPlugin_34", "isc-iscb-platform-formplugin", new Object[0]),
											(Object) dataRow.get("fnumber")));
					evt.setCancel(true);
					break;
				}
			} finally {
				DbUtil.close(cn);
			}
		}
	}
	
	/**
	 * Builds one placeholder per id with a matching BIGINT type, so three ids give IN (?,?,?);
	 * with zero ids the values list stays empty and executeDelete skips the query.
	 */
	private String getSelectSql(Object[] pks,
			final int length, final List<Object> values,
			final List<Integer> types) {
		StringBuilder selectSql = new StringBuilder();
		selectSql.append("SELECT a.fnumber,b.fpermit FROM t_isc_database_link a LEFT JOIN t_iscb_connection_type b ON a.fdatabase_type = b.fnumber" +
				" WHERE A.fid IN (");
		for (int i = 0; i < length; i++) {
			selectSql.append('?');
			values.add(pks[i]);
			types.add(Types.BIGINT);
			// The comma goes between placeholders only, never after the last one.
			if (i < length - 1)
				selectSql.append(',');
		}
		selectSql.append(')');
		return selectSql.toString();
	}
	
	/**
	 * A zero id from the selection skips the check; otherwise only eas links pass checkIsEas and
	 * get the deploy info form.
	 */
	private void showDeployInfo(AfterDoOperationEventArgs args){
		long dblinkId = D.l(FormOpener.getSelectedId(this, args));
        if(dblinkId != 0L){
			checkIsEas(dblinkId);
        	Map<String, Object> params = new HashMap<>();
           	params.put("id", dblinkId);
        	FormOpener.showForm(this, "isc_connector_info", ResManager.loadKDString("检查部署信息", "DatabaseLinkListPlugin_26", "isc-iscb-platform-formplugin", new Object[0]), params, null);
        }
	}
	
	/**
	 * Unlike validateOperation, this reads the link's config without pushing the license flag. The
	 * finally block releases the connection even when the type check throws.
	 */
	private void checkIsEas(long dblinkId) {
		ConnectionWrapper connection = null;
		try {
			connection = ConnectionManager.getConnection(dblinkId);
			DynamicObject cfg = connection.getConfig();
			if ( !"eas".equals(cfg.getString(DATABASE_TYPE)) ) {
				throw new IscBizException(ResManager.loadKDString("当前连接类型不支持检查部署信息。", "DatabaseLinkListPlugin_27", "isc-iscb-platform-formplugin", new Object[0]));
			}
		} finally {
			ConnectorUtil.close(connection);
		}
	}
}
