/*
 * Drives the edit form for connection configuration records (entity isc_database_link) and its
 * per-type variant forms, choosing behaviour by form id and by the database_type value. On save,
 * beforeDoOperation runs a required-field check picked by form id and cancels the save on failure;
 * afterDoOperation then dispatches toolbar operation keys to helpers that open dialogs, test the
 * connection or reopen the record in its type-specific form. Field edits pass through
 * propertyChanged, which presets ports, protocol and other defaults. For the generic form
 * isc_database_link_common, getEntityType, loadCustomControlMetas, onGetControl and beforeBindData
 * together add per-type dynamic fields, whose values are packed as JSON into attr_e1 on save and
 * unpacked on bind. The connection type id behind those fields comes from the dum_link custom
 * parameter, else from the page cache, else from the saved record.
 */
package kd.isc.iscb.formplugin.dc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;
import kd.isc.iscb.formplugin.dc.cntype.DynamicConfigForCnType;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.formplugin.util.InitBindDataUtil;
import kd.isc.iscb.platform.core.cache.data.ConnectionConfig;
import kd.isc.iscb.platform.core.connector.ConnectionFactory;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.platform.core.connector.DatabaseType;
import kd.isc.iscb.platform.core.connector.eas.Util;
import kd.isc.iscb.platform.core.connector.ierp.IerpUtil;
import kd.isc.iscb.platform.core.connector.k3cloud.cookie.CookieCache;
import kd.isc.iscb.platform.core.connector.k3cloud.metadata.K3CloudUtil;
import kd.isc.iscb.platform.core.connector.webapi.SessionCache;
import kd.isc.iscb.platform.core.factory.FactoryManager;
import kd.isc.iscb.platform.core.license.IscLicenseUtil;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.platform.core.util.ContextUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 数据库连接编辑界面
 */
public class DatabaseLinkFormPlugin extends AbstractFormPlugin {
    /**
     * Model field keys and literal type values; the TYPE_ constants are compared with the
     * database_type value, not with the dum_link basedata object.
     */
    private static final String ENABLE = "enable";
    private static final String ISC_CONNECTION_TYPE = "isc_connection_type";
    private static final String NUMBER = "number";
    private static final String DB_LINK = "dblink";
    private static final String APPSECRET = "appsecret";
    private static final String APPSECRET_NEW = "appsecret_new";
    /**
     * Legacy password field; migratePwd moves its value into newpwd when newpwd is empty, and both
     * are treated as password fields by hasPageModified.
     */
    private static final String FIELD_SECRET_KEY = "password";
    private static final String DUM_LINK = "dum_link";
    private static final String TYPE_EAS = "eas";
    private static final String TYPE_DB_PROXY = "db_proxy";
    private static final String TYPE_SAP_PROXY = "SAP-RFC-Proxy";
    private static final String TYPE_IERP = "ierp";

    private static final String ISC_DATABASE_LINK = "isc_database_link";
    private static final String OP_CREATE_DATA_SOURCE = "create_data_source";

    private static final String USER = "user";
    private static final String NEW_CIPHER = "newpwd";

    private static final String STATE = "state";
    private static final String HTTP_PROTOCAL = "http_protocal";
    private static final String SERVER_PORT = "server_port";
    private static final String SERVER_IP = "server_ip";
    private static final String DATABASE_TYPE = "database_type";
    private static final String DATA_CENTER = "data_center";
    private static final String SELECT_DC = "select_dc";

    private static final int MAX_COUNT_OF_COMBO = 15;

    // 判断页面是否修改时不参与比较的字段
    private static final Set<String> FIELDS_NEED_NOT_COMPARE = new HashSet<>(
            Arrays.asList("modifytime", "name", "license_info", "license_sn", "isv",
                    "createtime", "creator", "modifier", DUM_LINK));

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        FormShowParameter formShowParameter = e.getFormShowParameter();
        Map<String, Object> params = formShowParameter.getCustomParams();
        String number = D.s(params.get(NUMBER));
        // 星空企业版-API,在此处动态设置界面标题
        if (StringUtils.isNotEmpty(number) && number.equals("K3Cloud-API")) {
            formShowParameter.setCaption(ResManager.loadKDString("星空企业版-API连接配置", "DatabaseLinkFormPlugin_0",
                    "isc-iscb-platform-formplugin"));
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        addClickListeners(DATA_CENTER);

        BasedataEdit dum_link = (BasedataEdit) this.getView().getControl(DUM_LINK);
        // The dum_link control can be absent from some variant forms, so the listener is only
        // added when it exists.
        if (dum_link != null) {
            dum_link.addBeforeF7ViewDetailListener(new Consumer<BeforeF7ViewDetailEvent>() {
                @Override
                public void accept(BeforeF7ViewDetailEvent beforeF7ViewDetailEvent) {
                    BasedataEdit basedataEdit = (BasedataEdit) beforeF7ViewDetailEvent.getSource();
                    basedataEdit.getView().getFormShowParameter().getOpenStyle().setShowType(ShowType.Modal);
                }
            });
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        String type = (String) getModel().getValue(DATABASE_TYPE);
        Control src = (Control) evt.getSource();
        String key = src.getKey();
        if (DATA_CENTER.equals(key)) {
            try {
                if (TYPE_EAS.equals(type)) {
                    Map<String, Object> params = new HashMap<String, Object>();

                    DynamicObject dataEntity = getModel().getDataEntity();
                    String server_ip = dataEntity.getString(SERVER_IP);
                    String server_port = dataEntity.getString(SERVER_PORT);
                    String protocal = dataEntity.getString(HTTP_PROTOCAL);
                    params.put("dc_list", Util.getDataCenterList(protocal, server_ip, server_port));
                    FormOpener.showForm(this, "isc_datacenter_list", getDataCenterListCaption(),
                            params, SELECT_DC);
                } else if ("k3cloud".equals(type)) {
                    Map<String, Object> params = new HashMap<String, Object>(12);
                    DynamicObject dataEntity = getModel().getDataEntity();
                    String ip = dataEntity.getString(SERVER_IP);
                    String port = dataEntity.getString(SERVER_PORT);
                    String protocal = dataEntity.getString(HTTP_PROTOCAL);
                    String app = dataEntity.getString("web_app");
                    params.put("dc_list",
                            K3CloudUtil.getDataCenterList(protocal, ip, port, app));
                    FormOpener.showForm(this, "isc_datacenter_list", getDataCenterListCaption(),
                            params, SELECT_DC);
                } else {
                    getView().showMessage(ResManager.loadKDString(
                            "非EAS、k3cloud连接类型暂不支持选择数据中心，请手工输入", "DatabaseLinkFormPlugin_1",
                            "isc-iscb-platform-formplugin"));
                }
            } catch (Throwable e) {
                FormOpener.showErrorMessage(getView(), e);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        if (args.getSource() instanceof Save) {
            String account = D.s(getModel().getValue("account"));
            String tenant = D.s(getModel().getValue("tenant"));
            // Only a tip: the save is not cancelled when the link points to the current account
            // and tenant.
            if (ContextUtil.isCurrentContext(account, tenant)) {
                getView().showTipNotification(ResManager.loadKDString(
                        "检测到配置项为当前账套和租户，建立当前账套类型连接即可。", "DatabaseLinkFormPlugin_2",
                        "isc-iscb-platform-formplugin"));
            }

            String formId = getView().getFormShowParameter().getFormId();
            // The validator is chosen by the concrete form id, so a link edited through the
            // generic isc_database_link form gets no type-specific check here.
            if ("isc_database_link_eas".equals(formId)) {
                checkEASConfig(args);
            } else if ("isc_database_link_k3cloud".equals(formId)) {
                checkK3CloudLinkInfo(args);
            } else if ("isc_database_link_pgsql".equals(formId)) {
                checkPgSQLConfig(args);
            } else if ("isc_database_link_ierpapi".equals(formId)) {
                checkIerpApiConfig(args);
            } else if ("isc_database_link_dm".equals(formId)) {
                checkDmConfig(args);
            } else if ("isc_database_link_curdb".equals(formId)) {
                checkCurrentDBConfig(args);
            } else if ("isc_database_link_ierp".equals(formId)) {
                checkIerpConfig(args);
            } else if ("isc_database_link_self".equals(formId)) {
                // 判断是否存在自连接配置
                checkIsExistsSelf(args);
            }

            // Clearing state and dropping the cached session makes the next use of the link
            // rebuild its session with the edited settings; skipped when a validator cancelled the
            // save so the stored state stays as is.
            if (!args.isCancel()) {
                getModel().setValue(STATE, null);
                SessionCache.remove(getModel().getDataEntity());
            }

            ConnectorUtil.setCurrentAccount(args, getModel());

            if (isCustomPage()) {
                setJsonDataToSave(args);
            }
        }
    }

    /**
     * Cancels the save when another link already uses the connection type numbered self. The id
     * filter excludes the current record, so re-saving the existing self link passes; for a new
     * record the id is 0 and any existing self link blocks the save.
     */
    public void checkIsExistsSelf(BeforeDoOperationEventArgs args) {
        QFilter qFilter = new QFilter("dum_link.number", "=", "self").and("id", "!=", D.l(getModel().getValue("id")));
        boolean isc_database_link = QueryServiceHelper.exists("isc_database_link", new QFilter[]{qFilter});
        if (isc_database_link) {
            args.setCancel(true);
            getView().showTipNotification(ResManager.loadKDString("已存在当前账套的连接配置，请复用该连接配置。", "DatabaseLinkFormPlugin_40",
                    "isc-iscb-platform-formplugin"));
        }
    }

    private void checkIerpConfig(BeforeDoOperationEventArgs args) {
        // Every listed field is required; a port of 0 counts as missing. Any single gap shows one
        // combined message and cancels the save.
        if (StringUtils.isEmpty(D.s(getModel().getValue(SERVER_IP)))
                || D.i(getModel().getValue(SERVER_PORT)) == 0
                || StringUtil.isEmpty(D.s(getModel().getValue("account")))
                || StringUtil.isEmpty(D.s(getModel().getValue("tenant")))
                || StringUtil.isEmpty(D.s(getModel().getValue("appid")))
                || StringUtil.isEmpty(D.s(getModel().getValue(APPSECRET_NEW)))
                || StringUtil.isEmpty(D.s(getModel().getValue(USER)))
                || StringUtil.isEmpty(D.s(getModel().getValue(NEW_CIPHER)))
                || StringUtil.isEmpty(D.s(getModel().getValue("ierp_proxy_user")))
        ) {

            getView().showErrorNotification(ResManager.loadKDString(
                    "服务器IP或域名、服务器端口、账套ID、租户ID、开放应用编码、开放应用密码、远端苍穹登录用户、远端苍穹用户密码、当前账套回调代理用户、登录用户、登录密码为必填项。",
                    "DatabaseLinkFormPlugin_30",
                    "isc-iscb-platform-formplugin"));
            args.setCancel(true);
        }
    }

    /**
     * Serialises the dynamic per-type fields and stores them in attr_e1, tagging attr5 with a
     * marker for custom pages. The JSON length limit is strict: a string of 2000 characters is
     * saved, 2001 cancels the save and shows an error whose detail gives the actual length and
     * advice.
     */
    private void setJsonDataToSave(BeforeDoOperationEventArgs eventArgs) {
        String json = getJsonDataFromPage();
        int length = json.length();
        if (length > 2000) {
            String title = String.format(
                    ResManager.loadKDString("自定义鉴权参数的长度总和不能超过2000，当前%s。",
                            "DatabaseLinkFormPlugin_31", "isc-iscb-platform-formplugin"), length)
                    + "\n"
                    + ResManager.loadKDString("请点击详情查看解决办法",
                            "DatabaseLinkFormPlugin_32", "isc-iscb-platform-formplugin");
            String detail = String.format(ResManager.loadKDString(
                    "自定义鉴权参数的key和value组成的json串长度总和不能超过2000，当前%s。",
                    "DatabaseLinkFormPlugin_33",
                    "isc-iscb-platform-formplugin"), length)
                    + "\n"
                    + ResManager.loadKDString("建议:", "DatabaseLinkFormPlugin_34",
                            "isc-iscb-platform-formplugin")
                    + "\n"
                    + ResManager.loadKDString("1.连接类型参数分录的编码设置不要过长。",
                            "DatabaseLinkFormPlugin_35",
                            "isc-iscb-platform-formplugin")
                    + "\n"
                    + ResManager.loadKDString("2.连接配置填写的参数中若有空格和回车，可清除后再尝试保存",
                            "DatabaseLinkFormPlugin_36",
                            "isc-iscb-platform-formplugin");

            FormOpener.showErrorMessage(getView(), title, detail);
            eventArgs.setCancel(true);
        } else {
            // attr_e1 is read back by showJsonDataToPage when the record is bound again, so its
            // format must stay a JSON object.
            getModel().setValue("attr_e1", json);
            getModel().setValue("attr5", "@#is_custom_page");
        }
    }

    /**
     * DynamicConfigForCnType reads the current model values of the fields defined for the
     * connection type and returns them as a map keyed by field, which is turned into one JSON
     * string.
     */
    private String getJsonDataFromPage() {
        String id = getCnTypeID();
        DynamicConfigForCnType config = new DynamicConfigForCnType(id);
        Map<String, Object> map = config.collectConfigData(getModel());
        return Json.toString(map);
    }

    /**
     * Resolves the connection type id in order: the dum_link custom parameter (present when the
     * form was opened for a chosen type), then the page cache, then a database lookup of the saved
     * link.
     */
    private String getCnTypeID() {
        String id = D.s(getView().getFormShowParameter().getCustomParams().get(DUM_LINK));
        if (id == null) {
            id = getTypeIDFromCache();
        }
        return id;
    }

    /**
     * Uses the page cache so repeated calls during one page life avoid reloading the link; the
     * view can be null here, in which case the lookup goes straight to the database.
     */
    private String getTypeIDFromCache() {
        IFormView view = getView();
        if (view != null) {
            String id = (String) view.getPageCache().get(DUM_LINK);
            if (id != null) {
                return id;
            }
        }
        return getTypeIDByLinkID();
    }

    /**
     * Needs a saved record: the form must have been opened as a bill with a pk id. The loaded type
     * id is cached under dum_link for later calls to getTypeIDFromCache.
     */
    private String getTypeIDByLinkID() {
        BillShowParameter billShowParameter = (BillShowParameter) getView().getFormShowParameter();
        Object linkID = billShowParameter.getPkId();
        DynamicObject link = BusinessDataServiceHelper.loadSingle(linkID, ISC_DATABASE_LINK);
        String id = D.s(link.getDynamicObject(DUM_LINK).getPkValue());
        getView().getPageCache().put(DUM_LINK, id);
        return id;
    }

    /**
     * Same required-field rule as checkPgSQLConfig: host, a non-zero port, user and password.
     */
    private void checkDmConfig(BeforeDoOperationEventArgs args) {
        if (StringUtils.isEmpty(D.s(getModel().getValue(SERVER_IP)))
                || D.i(getModel().getValue(SERVER_PORT)) == 0
                || StringUtil.isEmpty(D.s(getModel().getValue(NEW_CIPHER)))
                || StringUtil.isEmpty(D.s(getModel().getValue(USER)))) {
            getView().showErrorNotification(ResManager.loadKDString("服务器IP或域名、服务器端口、登录用户、登录密码为必填项。",
                    "DatabaseLinkFormPlugin_10", "isc-iscb-platform-formplugin"));
            args.setCancel(true);
        }
    }

    /**
     * The current-database connector needs only attr1 filled; nothing else is checked for it.
     */
    private void checkCurrentDBConfig(BeforeDoOperationEventArgs args) {
        if (StringUtil.isEmpty(D.s(getModel().getValue("attr1")))) {
            getView().showErrorNotification(ResManager.loadKDString("当前数据库连接器：分库标识为必填项。",
                    "DatabaseLinkFormPlugin_11", "isc-iscb-platform-formplugin"));
            args.setCancel(true);
        }
    }

    /**
     * No port check here, unlike the other validators; host, appid, account and user are required.
     */
    private void checkIerpApiConfig(BeforeDoOperationEventArgs args) {
        if (StringUtils.isEmpty(D.s(getModel().getValue(SERVER_IP)))
                || StringUtil.isEmpty(D.s(getModel().getValue("appid")))
                || StringUtil.isEmpty(D.s(getModel().getValue("account")))
                || StringUtil.isEmpty(D.s(getModel().getValue(USER)))) {

            getView().showErrorNotification(ResManager.loadKDString(
                    "苍穹-API连接器：服务器IP或域名、开放应用编码、账套ID、登录用户为必填项。",
                    "DatabaseLinkFormPlugin_12", "isc-iscb-platform-formplugin"));
            args.setCancel(true);
        }
    }

    private void checkPgSQLConfig(BeforeDoOperationEventArgs args) {
        if (StringUtils.isEmpty(D.s(getModel().getValue(SERVER_IP)))
                || D.i(getModel().getValue(SERVER_PORT)) == 0
                || StringUtil.isEmpty(D.s(getModel().getValue(NEW_CIPHER)))
                || StringUtil.isEmpty(D.s(getModel().getValue(USER)))) {

            getView().showErrorNotification(ResManager.loadKDString("服务器IP或域名、服务器端口、登录用户、登录密码为必填项。",
                    "DatabaseLinkFormPlugin_10", "isc-iscb-platform-formplugin"));
            args.setCancel(true);
        }
    }

    /**
     * Runs two independent checks that can both fail: the required fields and the callback proxy
     * user. Both may add a notification and cancel, since the second check runs even when the
     * first cancelled.
     */
    private void checkEASConfig(BeforeDoOperationEventArgs args) {
        if (StringUtils.isEmpty(D.s(getModel().getValue(SERVER_IP)))
                || D.i(getModel().getValue(SERVER_PORT)) == 0
                || StringUtil.isEmpty(D.s(getModel().getValue(DATA_CENTER)))
                || StringUtil.isEmpty(D.s(getModel().getValue(USER)))) {

            getView().showErrorNotification(ResManager.loadKDString(
                    "服务器IP或域名、服务器端口、数据中心、登录用户为必填项。", "DatabaseLinkFormPlugin_13",
                    "isc-iscb-platform-formplugin"));
            args.setCancel(true);
        }

        // A proxy user id of 0 or below means none was picked and the save is refused; otherwise
        // the user is loaded only for its username, and an empty username clears the selection so
        // the user must pick again.
        long ierpProxyUser = D.l(getModel().getValue("ierp_proxy_user_id"));
        if (ierpProxyUser > 0) {
            DynamicObject user = BusinessDataServiceHelper.loadSingle(ierpProxyUser, "bos_user",
                    "username");
            if (StringUtil.isEmpty(D.s(user.get("username")))) {
                getModel().setValue("ierp_proxy_user", null);
                getView().showErrorNotification(ResManager.loadKDString("代理用户无用户名，请重新选择。",
                        "DatabaseLinkFormPlugin_14", "isc-iscb-platform-formplugin"));
                args.setCancel(true);
            }
        } else {
            getView().showErrorNotification(ResManager.loadKDString("请选择当前账套回调代理用户。",
                    "DatabaseLinkFormPlugin_15", "isc-iscb-platform-formplugin"));
            args.setCancel(true);
        }
    }

    /**
     * Cached cookies for this link are dropped before validation, so they are removed even when
     * the save is then cancelled.
     */
    private void checkK3CloudLinkInfo(BeforeDoOperationEventArgs args) {
        cleanK3CloudCookies();
        checkK3CloudDBLink(args);
    }

    /**
     * Uses ObjectUtils.isEmpty on raw model values, so null or empty values count as missing; all
     * six fields are required together.
     */
    private void checkK3CloudDBLink(BeforeDoOperationEventArgs args) {
        Object server_ip = getModel().getValue(SERVER_IP);
        Object server_port = getModel().getValue(SERVER_PORT);
        Object user = getModel().getValue(USER);
        String newpwd = (String) getModel().getValue(NEW_CIPHER);
        Object dc = getModel().getValue(DATA_CENTER);
        Object web_app = getModel().getValue("web_app");
        if (ObjectUtils.isEmpty(server_ip) || ObjectUtils.isEmpty(server_port)
                || ObjectUtils.isEmpty(user) || ObjectUtils.isEmpty(newpwd)
                || ObjectUtils.isEmpty(dc) || ObjectUtils.isEmpty(web_app)) {

            getView().showErrorNotification(ResManager.loadKDString(
                    "服务器IP或域名、服务器端口、登录用户、登录密码、数据中心、web应用名为必填项，请检查存在未填选项。",
                    "DatabaseLinkFormPlugin_16", "isc-iscb-platform-formplugin"));
            args.setCancel(true);
        }
    }

    private void cleanK3CloudCookies() {
        DynamicObject dataEntity = getModel().getDataEntity();
        if (dataEntity != null) {
            CookieCache.remove(dataEntity);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        try {
            String operateKey = args.getOperateKey();
            if ("view_access_key".equals(operateKey)) {
                getAccessKey();
            } else if ("test".equals(operateKey)) {
                testConnection();
            } else if ("get_datacenter_list".equals(operateKey)) {
                openDataCenterListForm();
            } else if ("save".equals(operateKey) || "delete".equals(operateKey)) {
                IscLicenseUtil.refreshCache();
                // After a successful save: license check, a possible switch to the type-specific
                // form, view mode, guide-mode page cache updates, then the callback button refresh
                // now that an id exists.
                if ("save".equals(operateKey) && isSuccess(args)) {
                    checkLicense();
                    openDetailForm();
                    getView().setStatus(OperationStatus.VIEW);
                    dealGuideMode(params, operateKey);
                    setCallbackVisible(getModel().getValue(DATABASE_TYPE));
                }
            } else if (OP_CREATE_DATA_SOURCE.equals(operateKey)) {
                autoCreateDataSource();
            } else if ("modify".equals(operateKey)) {
                getView().setStatus(OperationStatus.EDIT);
                dealGuideMode(params, operateKey);
            } else if ("get_sp_time".equals(operateKey)) {
                getConnectorInfo();
            } else if ("check_deploy_info".equals(operateKey)) {
                showDeployInfo(args);
            } else if ("getcallbackurl".equals(operateKey)) {
                // Asks the isc kem service for the base callback URL of this link by id and shows
                // the returned text in a read-only dialog.
                Object res = DispatchServiceHelper.invokeBizService("isc", "kem",
                        "kemEncryptionService", "getBaseAuthUrl",
                        new Object[]{getModel().getValue("id")});
                String url = D.s(res);
                Map<String, Object> p = new HashMap<>();
                p.put("content", url);
                FormOpener.showForm(this, "isc_text_content_dialog", ResManager
                        .loadKDString("回调地址", "DatabaseLinkListPlugin_38", "isc-iscb-platform-formplugin"),
                        p, null);
            }
        } catch (Throwable e) {
            FormOpener.showErrorMessage(getView(), e);
        }
    }

    private void showDeployInfo(AfterDoOperationEventArgs args) {
        // The selected id comes from FormOpener; an id of 0 opens nothing.
        long dblinkId = D.l(FormOpener.getSelectedId(this, args));
        if (dblinkId != 0) {
            Map<String, Object> params = new HashMap<>();
            params.put("id", dblinkId);
            FormOpener.showForm(this, "isc_connector_info", ResManager.loadKDString("检查部署信息",
                    "DatabaseLinkListPlugin_26", "isc-iscb-platform-formplugin"), params, null);
        }
    }

    /**
     * Does nothing unless the is_guide_mode custom parameter is true. In guide mode it writes the
     * saved link id and mode flags into the parent page cache so the wizard can continue, then
     * sets toolbar visibility from the parent's current_mode. Called with a null key from
     * afterBindData, only the visibility part runs.
     */
    private void dealGuideMode(Map<String, Object> params, String key) {
        if (D.x(params.get("is_guide_mode"))) {
            if ("save".equals(key)) {
                this.getView().getParentView().getPageCache().put("wizard_data_base_link_id",
                        D.s(this.getModel().getValue("id")));
                this.getView().getParentView().getPageCache().put("current_mode", "view_link_form");
                this.getView().getParentView().getPageCache().put("pageid", this.getView().getPageId());
                this.getView().getParentView().getPageCache().put("teststate", "false");
            } else if ("modify".equals(key)) {
                // Entering edit mode clears the stored link id so the wizard no longer treats the
                // link as saved.
                this.getView().getParentView().getPageCache().put("wizard_data_base_link_id", null);
                this.getView().getParentView().getPageCache().put("current_mode", "edit_link");
            }
            // In the test_link step only connection testing is offered; otherwise the edit and
            // save buttons follow the update parameter and testing is hidden. Close is hidden in
            // every guide-mode case.
            if ("test_link".equals(this.getView().getParentView().getPageCache().get("current_mode"))) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"bar_modify"});
                this.getView().setVisible(Boolean.TRUE, new String[]{"test_connection"});
            } else {
                if (!D.x(params.get("update"))) {
                    this.getView().setVisible(Boolean.FALSE, new String[]{"bar_modify", "bar_save"});
                } else {
                    this.getView().setVisible(Boolean.TRUE, new String[]{"bar_modify", "bar_save"});
                }
                this.getView().setVisible(Boolean.FALSE, new String[]{"test_connection"});
            }
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_close"});
        }
    }

    private boolean isSuccess(AfterDoOperationEventArgs args) {
        // A missing operation result counts as failure.
        return args.getOperationResult() != null && args.getOperationResult().isSuccess();
    }

    /**
     * eas lists are shown in the picker whose choice is written back through closedCallBack; any
     * other type, such as ierp, shows the list as plain text lines with no selection.
     */
    private void openDataCenterListForm() {
        Map<String, Object> params = new HashMap<String, Object>();
        List<String> dataCenterList = getDataCenterList();

        String type = (String) getModel().getValue(DATABASE_TYPE);
        if (TYPE_EAS.equals(type)) {
            params.put("dc_list", dataCenterList);
            FormOpener.showForm(this, "isc_datacenter_list", getDataCenterListCaption(), params,
                    SELECT_DC);
        } else {
            params.put("content", StringUtil.join(getDataCenterList(), "\n"));
            FormOpener.showForm(this, "isc_text_content_dialog", getDataCenterListCaption(), params,
                    null);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String action = evt.getActionId();
        Object data = evt.getReturnData();
        if (action.equals(SELECT_DC) && data instanceof Map) {
            getModel().setValue(DATA_CENTER, ((Map<String, Object>) data).get("datacenter"));
        }
    }

    /**
     * Only when the record was opened in the generic isc_database_link form: it is reopened in
     * place in the form mapped from its database_type, keeping the same pk and parent page.
     */
    private void openDetailForm() {
        String formId = getView().getFormShowParameter().getFormId();
        if (ISC_DATABASE_LINK.equals(formId)) {
            BillShowParameter param = new BillShowParameter();
            String type = D.s(getModel().getValue(DATABASE_TYPE));
            param.setFormId(DatabaseType.getForm(type));
            param.setPkId(getModel().getValue("id"));
            param.getOpenStyle().setShowType(ShowType.InCurrentForm);
            param.setParentPageId(getView().getParentView().getPageId());
            getView().showForm(param);
        }
    }

    /**
     * Loads the saved record rather than using the model, so the key reflects stored values. eas,
     * db_proxy, the SAP proxy type and ierp each show their own key; the SAP proxy key is built by
     * the db_proxy helper. Any other type shows nothing.
     */
    private void getAccessKey() {
        Object pk = getModel().getValue("id");
        DynamicObject cfg = BusinessDataServiceHelper.loadSingle(pk, ISC_DATABASE_LINK);
        Object type = cfg.get(DATABASE_TYPE);
        Map<String, Object> params = new HashMap<String, Object>();
        if (TYPE_EAS.equals(type)) {
            params.put("content", Util.getEasAccessKey(cfg));
            FormOpener.showForm(this, "isc_text_content_dialog",
                    ResManager.loadKDString("EAS访问键", "DatabaseLinkFormPlugin_17",
                            "isc-iscb-platform-formplugin"),
                    params, null);
        } else if (TYPE_DB_PROXY.equals(type)) {
            String accessKey =
                    kd.isc.iscb.platform.core.connector.db_proxy.Util.getDbProxyAccessKey(cfg);
            params.put("content", accessKey);
            FormOpener.showForm(this, "isc_text_content_dialog",
                    ResManager.loadKDString("数据库代理访问键", "DatabaseLinkFormPlugin_18",
                            "isc-iscb-platform-formplugin"),
                    params, null);
        } else if (TYPE_SAP_PROXY.equals(type)) {
            // 获取SAP-RFC代理访问键
            String accessKey =
                    kd.isc.iscb.platform.core.connector.db_proxy.Util.getDbProxyAccessKey(cfg);
            params.put("content", accessKey);
            FormOpener.showForm(this, "isc_text_content_dialog",
                    ResManager.loadKDString("SAP-RFC代理访问键",
                            "DatabaseLinkFormPlugin_19", "isc-iscb-platform-formplugin"),
                    params, null);
        } else if (TYPE_IERP.equals(type)) {
            // 获取远端苍穹访问键
            String accessKey = IerpUtil.getIerpAccessKey(cfg);
            params.put("content", accessKey);
            FormOpener.showForm(this, "isc_text_content_dialog",
                    ResManager.loadKDString("远端苍穹访问键",
                            "DatabaseLinkFormPlugin_41", "isc-iscb-platform-formplugin"),
                    params, null);
        }
    }

    /**
     * Testing is refused until the record is saved (pk not 0) and the page matches the stored
     * record, so the test never runs on unsaved edits.
     */
    private void testConnection() {
        DynamicObject dataEntity = getModel().getDataEntity();
        // 判断当前页面是否已经保存，判断页面数据是否被修改过
        if (D.l(dataEntity.getPkValue()) != 0 && !hasPageModified(dataEntity.getPkValue())) {
            Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
            DatabaseLinkUtil.testConnection(params, getView(), dataEntity);
        } else {
            getView().showTipNotification(ResManager.loadKDString("请先保存数据!",
                    "DatabaseLinkFormPlugin_20", "isc-iscb-platform-formplugin"));
        }
    }

    /**
     * Only eas links can report build information; other types get an error naming the type.
     */
    private void getConnectorInfo() {
        String type = D.s(getModel().getValue(DATABASE_TYPE));
        if (TYPE_EAS.equals(type)) {
            DynamicObject dbLink = getModel().getDataEntity();
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("content", Util.getConnectorInfo(dbLink));
            FormOpener.showForm(this, "isc_text_content_dialog",
                    ResManager.loadKDString("sp包构建信息", "DatabaseLinkFormPlugin_39",
                            "isc-iscb-platform-formplugin"),
                    params, null);
        } else {
            getView()
                    .showErrorNotification(
                            String.format(
                                    ResManager.loadKDString(
                                            "连接类型：%1$s，不支持查看sp包构建时间。",
                                            "DatabaseLinkFormPlugin_38",
                                            "isc-iscb-platform-formplugin"),
                                    type));
        }
    }

    /**
     * Compares every field of the isc_database_link entity between the model and a fresh database
     * load, skipping FIELDS_NEED_NOT_COMPARE. Returns true at the first difference. Basedata
     * fields are compared by pk, with 0 standing for an empty reference. Example: model server_ip
     * a, stored server_ip b gives true; a null model value is treated as unchanged.
     */
    private boolean hasPageModified(Object pkValue) {
        DynamicObject dbLink = BusinessDataServiceHelper.loadSingle(pkValue, ISC_DATABASE_LINK);
        MainEntityType entityType = (MainEntityType) EntityMetadataCache.getDataEntityType("isc_database_link");
        for (Map.Entry<String, IDataEntityProperty> entry : entityType.getAllFields().entrySet()) {
            String field = entry.getKey();
            // 忽略集合中的字段不需要判断
            if (FIELDS_NEED_NOT_COMPARE.contains(field)) {
                continue;
            }
            DynamicProperty property = entityType.getProperty(field);
            Object modelValue, dbValue;
            if (property instanceof BasedataProp) {
                DynamicObject modelObj = getModel().getDataEntity(true).getDynamicObject(field);
                DynamicObject dbObj = dbLink.getDynamicObject(field);
                modelValue = modelObj != null ? modelObj.getPkValue() : Long.valueOf(0L);
                dbValue = dbObj != null ? dbObj.getPkValue() : Long.valueOf(0L);
            } else {
                modelValue = getModel().getValue(field);
                dbValue = dbLink.get(field);
            }
            // 密码字段均为空、页面值为空或与库中值一致时视为未修改
            if ((isPwdField(field) && isEmpty((String) modelValue, (String) dbValue))
                    || (modelValue == null || modelValue.equals(dbValue)) || DUM_LINK.equals(field)
                    ) {
                continue;
            }
            return true;
        }
        return false;
    }

    /**
     * True only when both values are empty passwords; one empty side does not qualify.
     */
    private boolean isEmpty(String modelValue, String dbValue) {
        return ConnectionConfig.isEmptyPassword(modelValue)
                && ConnectionConfig.isEmptyPassword(dbValue);
    }

    /**
     * attr_e1 is counted as a password field, so two empty values there count as equal.
     */
    private boolean isPwdField(String field) {
        return field.equals(FIELD_SECRET_KEY) || field.equals(NEW_CIPHER)
                || field.equals(APPSECRET) || field.equals(APPSECRET_NEW)
                || field.equals("attr_e1") || field.equals("attr_e2");
    }


    /**
     * A new record (id 0) gets a short tip instead. When data sources already point to this link,
     * the user must confirm through confirmCallBack; otherwise the creation form opens directly.
     */
    private void autoCreateDataSource() {
        long linkId = D.l(getModel().getValue("id"));
        if (linkId == 0) {
            getView().showTipNotification(
                    ResManager.loadKDString("请先保存", "DatabaseLinkFormPlugin_21",
                            "isc-iscb-platform-formplugin"),
                    1000);
        } else {
            DynamicObject[] ds = BusinessDataServiceHelper.load("isc_data_source", DB_LINK,
                    new QFilter[] {new QFilter(DB_LINK, "=", linkId)});
            if (!CollectionUtils.isEmpty(ds)) {
                ConfirmCallBackListener confirmCallBacks =
                        new ConfirmCallBackListener(OP_CREATE_DATA_SOURCE, this);
                getView().showConfirm(
                        ResManager.loadKDString("当前连接已经存在数据源，是否继续创建?", "DatabaseLinkFormPlugin_22",
                                "isc-iscb-platform-formplugin"),
                        MessageBoxOptions.YesNo, confirmCallBacks);
            } else {
                openCreateDataSourceForm();
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        if ((OP_CREATE_DATA_SOURCE.equals(evt.getCallBackId()))
                && (evt.getResult() == MessageBoxResult.Yes)) {
            openCreateDataSourceForm();
        }
    }

    /**
     * Prefills the new data source with this link's id, number, name, type and isv.
     */
    private void openCreateDataSourceForm() {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put(DB_LINK, getModel().getValue("id"));
        params.put(NUMBER, getModel().getValue(NUMBER));
        params.put("name", getModel().getValue("name"));
        params.put("connection_type", getModel().getValue(DATABASE_TYPE));
        params.put("isv", getModel().getValue("isv"));
        FormOpener.showAddNew(this, "isc_data_source", params);
    }

    private boolean isAddNew() {
        return getView().getFormShowParameter().getStatus() == OperationStatus.ADDNEW;
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        getView().setVisible(Boolean.FALSE, new String[] {DATABASE_TYPE});
        getView().setVisible(Boolean.TRUE, new String[] {DUM_LINK});

        if (!hasModifyPermit()) {
            getView().setVisible(Boolean.FALSE, new String[] {"bar_save", "bar_modify"});
        }
        if (isCustomPage()) {
            addFieldToPage();
        }
    }

    /**
     * Builds runtime controls from the type's panel, appends them to params_pane and indexes them
     * so the view can find them by key, then applies field defaults and finally restores saved
     * values from attr_e1.
     */
    private void addFieldToPage() {
        String id = getCnTypeID();
        DynamicConfigForCnType config = new DynamicConfigForCnType(id);
        FlexPanelAp panelAP = config.getFlexPanelAP();
        List<Control> controlList =
                ((Container) panelAP.buildRuntimeControl()).getItems();
        Container myFldPanel = (Container) getView().getControl("params_pane");
        myFldPanel.getItems().addAll(controlList);
        getView().createControlIndex(myFldPanel.getItems());
        config.setDefaultFiledInfo(getView(), getModel());
        showJsonDataToPage(config);
    }

    private void showJsonDataToPage(DynamicConfigForCnType config) {
        // When attr_e1 holds no value nothing is restored; otherwise it must parse as a JSON
        // object map.
        String json = D.s(getModel().getValue("attr_e1"));
        if (json != null) {
            Map<String, Object> map = (Map<String, Object>) Json.toObject(json);
            config.setDynamicFieldValues(getModel(), map);
        }
    }

    /**
     * Permission defaults to allowed when the type is not set or no connection type with that
     * number exists. Otherwise the permit text must contain UPDATE: for example READ,UPDATE allows
     * editing, while an empty permit blocks it.
     */
    private boolean hasModifyPermit() {
        String databaseType = D.s(getModel().getValue(DATABASE_TYPE));
        if (databaseType == null) {
            return true;
        }

        QFilter filter = new QFilter(NUMBER, "=", databaseType);
        DynamicObject dt =
                QueryServiceHelper.queryOne(ISC_CONNECTION_TYPE, "permit", new QFilter[] {filter});
        if (dt == null) {
            return true;
        }

        String permit = dt.getString("permit");
        return permit != null && permit.contains("UPDATE");
    }

    /**
     * Only eas, ierp and db_proxy links show attr_e1, and only when ConnectorUtil says a password
     * is required.
     */
    private boolean supportsEvent() {
        String type = D.s(getModel().getValue(DATABASE_TYPE));
        return TYPE_EAS.equals(type) || TYPE_IERP.equals(type) || TYPE_DB_PROXY.equals(type);
    }

    /**
     * Checks the connection type metadata for a permit property.
     */
    private boolean hasPermitField() {
        DataEntityPropertyCollection properties =
                EntityMetadataCache.getDataEntityType(ISC_CONNECTION_TYPE).getProperties();
        return properties.containsKey("permit");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();

        String number = D.s(params.get(NUMBER));
        // 如果传入了连接类型，则处理连接类型
        {
            String new_type = D.s(params.get(DUM_LINK));
            if (number != null) {
                getModel().setValue(DATABASE_TYPE, number);
                // 设置隐藏字段的值
                getModel().setValue(DUM_LINK, new_type);
                getView().setEnable(Boolean.FALSE,
                        new String[] {DATABASE_TYPE, DUM_LINK});
            }
        }
        IDataModel model = getModel();
        // 如果是蜂巢的连接，则去掉创建数据源和保存按钮
        Object type = model.getValue(DATABASE_TYPE);
        // isc_hub links cannot be saved or used to create a data source here, and their number and
        // name are locked.
        if ("isc_hub".equals(type)) {
            getView().setVisible(Boolean.FALSE, new String[] {"create_data_source", "bar_save"});
            getView().setEnable(Boolean.FALSE, new String[] {NUMBER, "name"});
        }

        setBtnGetDataCenterListState(type);

        if (!isAddNew()) {
            checkLicense();
        }

        migratePwd();
        if (supportsEvent()) {
            getView().setVisible(ConnectorUtil.passwordRequired(),
                    new String[] {"attr_e1"});
        }

        dealGuideMode(params, null);
        setCallbackVisible(type);
    }

    /**
     * The callback URL button appears only for a saved record (id above 0) whose connection type
     * uses the webhook web API factory class; an unknown type hides it.
     */
    private void setCallbackVisible(Object type) {
        long pk = D.l(getModel().getValue("id"));
        boolean alreadySave = pk > 0;

        QFilter filter = new QFilter(NUMBER, "=", type);
        DynamicObject connType = BusinessDataServiceHelper.loadSingle(ISC_CONNECTION_TYPE,
                "factory_class", new QFilter[] {filter});
        if (connType == null) {
            getView().setVisible(Boolean.FALSE, new String[] {"getcallbackurl"});
        } else {
            boolean supportWebhook = "kd.isc.iscb.platform.core.connector.webapi.SupportWebhookWebApiFactory"
                    .equals(connType.get("factory_class"));
            getView().setVisible(supportWebhook && alreadySave, new String[] {"getcallbackurl"});
        }
    }

    /**
     * Moves values from the legacy password and appsecret fields into newpwd and appsecret_new
     * when the new field is empty, then blanks the legacy field. Example: newpwd empty and
     * password holds a value: newpwd gets it and password becomes an empty string.
     */
    private void migratePwd() {
        IDataModel model = getModel();
        String newpwd = (String) model.getValue(NEW_CIPHER);
        if (ConnectionConfig.isEmptyPassword(newpwd)) {
            model.setValue(NEW_CIPHER, model.getValue(FIELD_SECRET_KEY));
            model.setValue(FIELD_SECRET_KEY, "");
        }

        String appsecretNew = (String) getModel().getValue(APPSECRET_NEW);
        if (ConnectionConfig.isEmptyPassword(appsecretNew)) {
            model.setValue(APPSECRET_NEW, model.getValue(APPSECRET));
            model.setValue(APPSECRET, "");
        }
    }

    /**
     * The data center list button is shown for eas and ierp only.
     */
    private void setBtnGetDataCenterListState(Object type) {
        if (TYPE_EAS.equals(type) || TYPE_IERP.equals(type)) {
            getView().setVisible(Boolean.TRUE, new String[] {"btn_get_datacenter_list"});
        } else {
            getView().setVisible(Boolean.FALSE, new String[] {"btn_get_datacenter_list"});
        }
    }

    /**
     * Only shows a message when the tenant license has expired; it never blocks the form.
     */
    private void checkLicense() {
        if (isExpired()) {
            getView().showMessage(ResManager.loadKDString("检查到许可失效，请及时续期或者购买许可。",
                    "DatabaseLinkFormPlugin_23", "isc-iscb-platform-formplugin"));
            return;
        }
    }

    private boolean isExpired() {
        return IscLicenseUtil.getTenantLicenseInfo().isExpired();
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Turns off the platform's unsaved-change check so closing never prompts.
        e.setCheckDataChange(false);
        super.beforeClosed(e);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String prop = e.getProperty().getName();
        if (HTTP_PROTOCAL.equals(prop)) {
            setDefaultPortWhenProtocalChanged(e);
        }

        if ("database_type".equals(prop)) {
            databaseTypeChanged();
        } else if (SERVER_PORT.equals(prop)) {
            // Only the well-known ports switch the protocol: 443 selects https, 80 selects http;
            // any other port keeps the current protocol.
            Object newValue = e.getChangeSet()[0].getNewValue();
            int port = D.i(newValue);
            if (port == 443) {
                getModel().setValue(HTTP_PROTOCAL, "https");
            } else if (port == 80) {
                getModel().setValue(HTTP_PROTOCAL, "http");
            }
        } else if (HTTP_PROTOCAL.equals(prop)) {
            // Forms without a protocol control skip the http warning.
            if (getView().getControl(HTTP_PROTOCAL) == null) {
                return;
            }
            if ("http".equals(getModel().getValue(HTTP_PROTOCAL))) {
                getView().showMessage(ResManager.loadKDString(
                        "http是不安全协议，使用该协议在网络上传输数据时可能发生信息泄露，请慎重评估相关风险。",
                        "DatabaseLinkFormPlugin_24", "isc-iscb-platform-formplugin"));
            }
        } else if (SERVER_IP.equals(prop)) {
            Object newValue = e.getChangeSet()[0].getNewValue();
            if (StringUtil.isEmpty(D.s(newValue))) {
                return;
            }
            // A value made of four dot-separated digit groups switches to http; a host name with
            // letters does not match and keeps the protocol.
            if (Pattern.matches("\\d+\\.\\d+\\.\\d+\\.\\d+", D.s(newValue))) {
                getModel().setValue(HTTP_PROTOCAL, "http");
            }
        }
    }

    /**
     * Fills a port only when none is set (0 or below): https gives 443, anything else, including
     * an empty protocol, gives 80.
     */
    private void setDefaultPortWhenProtocalChanged(PropertyChangedArgs e) {
        int port = D.i(getModel().getValue(SERVER_PORT));
        if (port <= 0) {
            ChangeData[] changeSet = e.getChangeSet();
            String protocol = D.s(changeSet[0].getNewValue());
            if ("https".equals(protocol)) {
                getModel().setValue(SERVER_PORT, 443);
            } else {
                getModel().setValue(SERVER_PORT, 80);
            }
        }
    }

    /**
     * Loads enabled connection types, keeps those whose factory is a ConnectionFactory, and when
     * one matches the current database_type sets dum_link to that type and refreshes the control.
     * Nothing happens when database_type is empty.
     */
    private void setDefaultLink() {
        DynamicObject[] types = BusinessDataServiceHelper.load(ISC_CONNECTION_TYPE,
                new StringBuilder().append(NUMBER).append(',').append("name").append(',')
                        .append("index").toString(),
                new QFilter[] {new QFilter(ENABLE, "=", "1")});

        List<ComboItem> items =
                InitBindDataUtil.getComboItems(types, ConnectionFactory.class);
        Object databaseType = getModel().getValue(DATABASE_TYPE);
        if (databaseType == null) {
            return;
        }
        for (ComboItem item : items) {
            if (!databaseType.equals(item.getValue())) {
                continue;
            }
            DynamicObject type = BusinessDataServiceHelper.loadSingle(ISC_CONNECTION_TYPE,
                    "id,number,name", new QFilter[] {new QFilter(NUMBER, "=", databaseType)});
            getModel().setValue(DUM_LINK, type);
            getView().updateView(DUM_LINK);
        }
    }

    /**
     * Maps enabled connection type numbers to names, keeping only numbers whose factory is a
     * ConnectionFactory. Returns null when no type is enabled, but an empty map when types exist
     * and none qualify.
     */
    private Map<String, String> getAvailableDataType() {
        DynamicObject[] types = BusinessDataServiceHelper.load(ISC_CONNECTION_TYPE, "number,name",
                new QFilter[] {new QFilter(ENABLE, "=", "1")});
        if (types.length == 0) {
            return null;
        }
        Map<String, String> items = new HashMap<String, String>(types.length);
        for (DynamicObject i : types) {
            String number = i.getString(NUMBER);
            String name = i.getString("name");
            if (!(FactoryManager.find(number) instanceof ConnectionFactory)) {
                continue;
            }
            items.put(number, name);
        }
        return items;
    }

    /**
     * eas lists are fetched from the remote server using model values; ierp lists describe
     * accounts of the current environment; every other type returns null.
     */
    private List<String> getDataCenterList() {
        String type = (String) getModel().getValue(DATABASE_TYPE);
        if (TYPE_EAS.equals(type)) {
            DynamicObject dataEntity = getModel().getDataEntity();
            String server_ip = dataEntity.getString(SERVER_IP);
            String server_port = dataEntity.getString(SERVER_PORT);
            String protocal = dataEntity.getString(HTTP_PROTOCAL);
            return Util.getDataCenterList(protocal, server_ip, server_port);
        } else if (TYPE_IERP.equals(type)) {
            return getIerpDataCenters();
        } else {
            return null;
        }
    }

    /**
     * The result starts with two text lines, a notice naming the current domain URL and a column
     * header, followed by one line per account formatted as account id, name in parentheses, a
     * bar, then tenant id.
     */
    private List<String> getIerpDataCenters() {
        List<Account> accounts = AccountUtils.getAllAccountsOfCurrentEnv();
        List<String> list = new ArrayList<String>(accounts.size());

        list.add(String.format(
                ResManager.loadKDString(
                        "注意：以下为%s环境下的账套和租户，其他环境需要登录相应苍穹系统，在连接配置列表界面获取账套信息，或直接向运维人员索取。",
                        "DatabaseLinkFormPlugin_37",
                        "isc-iscb-platform-formplugin"),
                UrlService.getDomainContextUrl()));
        list.add(ResManager.loadKDString("账套ID（账套名） | 租户ID : ",
                "DatabaseLinkFormPlugin_28", "isc-iscb-platform-formplugin"));

        for (Account c : accounts) {
            list.add(c.getAccountId() + "( " + c.getAccountName() + " ) | " + c.getTenantId());
        }
        return list;
    }

    /**
     * Presets fields for the newly chosen type. Blocks run in order and later ones can override
     * earlier ones. Example for mysql: port 3306 and charset utf8, then oracle_service and
     * data_center are cleared. For ierp, data_center is cleared first, then user and port are
     * cleared by the ierp block.
     */
    private void databaseTypeChanged() {
        IDataModel model = getModel();
        String type = (String) model.getValue(DATABASE_TYPE);
        setBtnGetDataCenterListState(type);

        if ("sqlserver".equals(type) || "mysql".equals(type)) {
            if ("sqlserver".equals(type)) {
                model.setValue(SERVER_PORT, 1433);
            } else {
                model.setValue(SERVER_PORT, 3306);
                model.setValue("charset", "utf8");
            }

        } else {
            // Any type other than sqlserver or mysql loses its sql_database value.
            model.setValue("sql_database", null);
        }
        if (!"oracle".equals(type)) {
            model.setValue("oracle_service", null);
        } else {
            model.setValue(SERVER_PORT, 1521);
            model.setValue("oracle_service", "orcl");
        }
        // A self link clears host, port, user and the legacy password field.
        if ("self".equals(type)) {
            model.setValue(SERVER_IP, null);
            model.setValue(SERVER_PORT, null);
            model.setValue(USER, null);
            model.setValue(FIELD_SECRET_KEY, null);
        }

        if (!"eas".equals(type)) {
            model.setValue(DATA_CENTER, null);
        } else {
            model.setValue(USER, "db_proxy");
            model.setValue(SERVER_PORT, 6888);
        }
        if (TYPE_IERP.equals(type)) {
            model.setValue(USER, null);
            model.setValue(SERVER_PORT, null);
        }
        if ("PostgreSQL".equals(type)) {
            model.setValue("charset", "utf8");
            model.setValue(SERVER_PORT, 5432);
        }

        if ("FTP".equals(type) || "FTP(apache)".equals(type)) {
            model.setValue(SERVER_PORT, 21);
            model.setValue("charset", "UTF-8");
            model.setValue("attr8", "50M");
            model.setValue("attr9", "Passive");
        }
        if ("SFTP(jsch)".equals(type)) {
            model.setValue(SERVER_PORT, 22);
            model.setValue("charset", "UTF-8");
            model.setValue("attr8", "50M");
        }

        if ("TMS_KD100".equals(type)) {
            model.setValue(SERVER_IP, "www.kuaidi100.com");
            model.setValue(SERVER_PORT, 443);
        }

        if ("DM".equals(type)) {
            model.setValue(SERVER_PORT, 5236);
        }
    }

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        FormShowParameter billShowParameter = (FormShowParameter) e.getSource();
        if ("isc_database_link_common".equals(billShowParameter.getFormId())) {
            String typeID = D.s(billShowParameter.getCustomParams().get(DUM_LINK));
            if (typeID == null) {
                Object linkID = ((BillShowParameter) billShowParameter).getPkId();
                DynamicObject link = BusinessDataServiceHelper.loadSingle(linkID, ISC_DATABASE_LINK);
                typeID = D.s(link.getDynamicObject(DUM_LINK).getPkValue());
            }
            DynamicConfigForCnType config = new DynamicConfigForCnType(typeID);
            FlexPanelAp panelAP = config.getFlexPanelAP();
            Map<String, Object> mapHead = new HashMap<String, Object>();
            mapHead.put("id", "params_pane");
            mapHead.put("items", panelAP.createControl().get("items"));
            e.getItems().add(mapHead);
        }
    }

    /**
     * 复制原有的实体模型，并在副本上注册连接类型的自定义属性
     */
    public void getEntityType(GetEntityTypeEventArgs e) {
        // Only on the custom page: the original entity type is cloned so the dynamic per-type
        // properties are added to a copy, not to the shared original. A failed clone is rethrown
        // as a KDException.
        if (isCustomPage()) {
            MainEntityType oldMainType = e.getOriginalEntityType();
            MainEntityType newMainType = null;
            try {
                newMainType = (MainEntityType) oldMainType.clone();
            } catch (java.lang.CloneNotSupportedException exp) {
                throw new KDException(exp,
                        new ErrorCode("LoadCustomControlMetasSample", exp.getMessage()));
            }
            // 注册动态属性
            registerDynamicProps(newMainType);
            e.setNewEntityType(newMainType);
        }
    }

    /**
     * Loads the connection type's entryentity rows; each row's params_number is mapped to a
     * FieldProp, which is registered as a simple property so the model can hold the dynamic field
     * values. Rows without a matching FieldProp are skipped.
     */
    private void registerDynamicProps(MainEntityType newMainType) {
        String id = getCnTypeID();
        DynamicObject cnType = BusinessDataServiceHelper.loadSingle(id, ISC_CONNECTION_TYPE);
        DynamicObjectCollection collection = cnType.getDynamicObjectCollection("entryentity");
        DynamicConfigForCnType config = new DynamicConfigForCnType(collection);
        config.initFieldPropMap();
        for (DynamicObject object : collection) {
            FieldProp fieldProp = config.getFieldProp(D.s(object.get("params_number")));
            if (fieldProp != null) {
                newMainType.registerSimpleProperty(fieldProp);
            }
        }
    }

    /**
     * On the custom page, keys starting with config_ are resolved to the dynamic field editors of
     * the connection type and bound to this view; other keys use the default lookup.
     */
    public void onGetControl(OnGetControlArgs e) {
        if (isCustomPage() && e.getKey().startsWith("config_")) {
            String id = getCnTypeID();
            DynamicConfigForCnType config = new DynamicConfigForCnType(id);
            FieldEdit fieldEdit = config.getFieldEditByKey(e.getKey());
            if (fieldEdit != null) {
                fieldEdit.setView(getView());
                e.setControl(fieldEdit);
            }
        }
    }

    /**
     * The generic custom form is the only one that gets dynamic fields and JSON packing into
     * attr_e1.
     */
    private boolean isCustomPage() {
        return "isc_database_link_common".equals(getView().getFormShowParameter().getFormId());
    }

    private static String getDataCenterListCaption() {
        return ResManager.loadKDString("数据中心列表", "DatabaseLinkFormPlugin_29",
                "isc-iscb-platform-formplugin");
    }
}
