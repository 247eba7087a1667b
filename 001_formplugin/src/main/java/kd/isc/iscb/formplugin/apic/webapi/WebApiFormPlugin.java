/*
 * Backs the form that registers a Web API. Choosing a data source fills `url_prefix` and
 * `conn_type` from its WebApi connection. Saving a POST checks the Content-Type header, stores the
 * invoke script in `invoke_script_tag` and refuses while the stored API is enabled. Dialogs opened
 * from operations, digest clicks and cell double clicks report back through `closedCallBack` by
 * action id, which rebuilds the matching entry or cell. Confirmations return through
 * `confirmCallBack` by callback id. Button visibility follows the view status, set in
 * `afterBindData` and switched again after a successful Save or Modify.
 */
package kd.isc.iscb.formplugin.apic.webapi;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.Modify;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.formplugin.apic.ApiCommonUtil;
import kd.isc.iscb.formplugin.sf.ScriptTextUtil;
import kd.isc.iscb.formplugin.sf.ServiceFlowFormPlugin;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.api.quick.HttpItem;
import kd.isc.iscb.platform.core.api.quick.UrlItem;
import kd.isc.iscb.platform.core.api.webapi.Const;
import kd.isc.iscb.platform.core.api.webapi.Util;
import kd.isc.iscb.platform.core.api.webapi.WebApi;
import kd.isc.iscb.platform.core.cache.data.ConnectionConfig;
import kd.isc.iscb.platform.core.cache.data.DataSource;
import kd.isc.iscb.platform.core.connector.ConnectionFactory;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.DatabaseType;
import kd.isc.iscb.platform.core.connector.webapi.SessionCache;
import kd.isc.iscb.platform.core.connector.webapi.WebApiConnectionFactory;
import kd.isc.iscb.platform.core.util.CommonUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.Script;

/**
 * The plugin keeps no instance fields of its own; every value it reads or writes lives in the form
 * model, the view or the form show parameter, so each handler starts from that shared state.
 */
public class WebApiFormPlugin extends AbstractFormPlugin implements Const, CellClickListener, BeforeF7SelectListener {
    private static final Log LOG = LogFactory.getLog(WebApiFormPlugin.class);

    /**
     * Action ids for the variable picker; `closedCallBack` compares the returned action id against
     * them to choose URL params, headers or body as the entry that receives the chosen variable.
     */
    private static final String SET_URL_PARAM = "SET_URL_PARAM";
    private static final String SET_HEAD_PARAM = "SET_HEAD_PARAM";

    private static final String SET_BODY_PARAM = "SET_BODY_PARAM";

    /**
     * Form key of the variable selection dialog opened by `selectParam`.
     */
    private static final String ISC_CONN_VARIABLES = "isc_conn_variables";

      /**
       * Keys read from the map the variable dialog returns; `setCell` copies the values under
       * `VAR_NAME` and `VAR_DESC` into the double-clicked row.
       */
      private static final String  VAR_NAME = "var_name";
    private static final String  VAR_DESC = "var_desc";
    private static final String  VAR_TYPE = "var_type";

    /**
     * Each is both an operation key handled in `doOperation` and the action id given to the JSON
     * import dialog, so `closedCallBack` can pass the returned text to the matching entry builder.
     */
    private static final String GEN_REQ_MODEL = "gen_req_model";
    private static final String GEN_RESP_MODEL = "gen_resp_model";
    private static final String IMPORT_URL_PARAM = "import_url_param";
    private static final String IMPORT_HEAD_PARAM = "import_head_param";


    /**
     * Field keys of the two digest controls, used as click targets and also as the action id of
     * the digest script dialog.
     */
    private static final String IN_DIGEST = "in_digest";

    private static final String OUT_DIGEST = "out_digest";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid urlPrams = (EntryGrid) getView().getControl("web_url_params");
        urlPrams.addCellClickListener(this);
        EntryGrid reqHeader = (EntryGrid) getView().getControl("web_req_header");
        reqHeader.addCellClickListener(this);
        EntryGrid reqBody = (EntryGrid) getView().getControl("web_req_body");
        reqBody.addCellClickListener(this);
        addClickListeners(IN_DIGEST,OUT_DIGEST);
        // Hooks the F7 picker of the group field so `beforeF7Select` can narrow its list to WebApi
        // data sources.
        BasedataEdit  baseentity = this.getView().getControl("group");
        baseentity.addBeforeF7SelectListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object src = evt.getSource();
        String key = ((Control)src).getKey();
        if (IN_DIGEST.equals(key) || OUT_DIGEST.equals(key)){
           ScriptTextUtil.openDigestScriptForm(getModel().getValue(key), this, key, key);
        }
    }

    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
        String property = e.getProperty().getName();
        if ("group".equals(property)) {
            initUrlPrefixAndType(getNewDatasourceId(e));
        }
    }

    /**
     * Reads only the first change. The new value may be a loaded `DynamicObject`, whose primary
     * key is taken, or a raw value passed straight to `D.l`; `initUrlPrefixAndType` treats a
     * result of 0 or below as no data source.
     */
    private long getNewDatasourceId(PropertyChangedArgs e){
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        if (newValue instanceof DynamicObject) {
            return D.l(((DynamicObject) newValue).getPkValue());
        } else {
            return D.l(newValue);
        }
    }
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        try {
            String property = e.getProperty().getName();
            ChangeData[] changeSet = e.getChangeSet();
            if ("script_mode".equals(property)) {
                initInvokeScriptAdvc();
            } else if ("need_format_result".equals(property)) {
                resetRespBody(e);
            }else if (changeSet.length == 1 && "res_ref".equals(property)) {
                int rowIndex = changeSet[0].getRowIndex();
                DynamicObject rowEntity = getModel().getEntryRowEntity("resources", rowIndex);
                if (rowEntity.get("res_ref") != null && StringUtil.isEmpty(D.s(rowEntity.get("res_alias")))) {
                    rowEntity.set("res_alias", ServiceFlowFormPlugin.getRandVarName());
                }
                this.getView().updateView("resources");
            }
        } catch (Exception ex) {
            FormOpener.showErrorMessage(getView(), ex);
        }
    }



    
    /**
     * Deletes the response body rows only when `need_format_result` goes from true to false, as
     * read through `D.x`; switching it on, or any other pair of values, leaves the rows as they
     * are.
     */
    private void resetRespBody(PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();
        ChangeData changeData = changeSet[0];
        boolean newValue = D.x(changeData.getNewValue());
        boolean oldValue = D.x(changeData.getOldValue());
        if (oldValue && !newValue) {
            getModel().deleteEntryData("web_resp_body");
            getView().updateView("web_resp_body");
        }
    }


    /**
     * For a positive id, the data source needs a connection (`dbLink` above 0) whose
     * `database_type` resolves to a `WebApiConnectionFactory`, else a `KDBizException` is thrown.
     * On success both `url_prefix` and `conn_type` are written; with an id of 0 or less only
     * `conn_type` is cleared and `url_prefix` keeps its text.
     */
    private void initUrlPrefixAndType(long newDsId) {
        if (newDsId > 0) {
            DataSource dataSource = DataSource.get(newDsId);
            long dbLink = dataSource.getDbLink();
            if (0 >= dbLink) {
                throw new KDBizException(ResManager.loadKDString("请为当前的数据源配置一个WebApi连接。","WebApiListPlugin_21","isc-iscb-platform-formplugin"));
            }
            DynamicObject cn = ConnectionConfig.getConfig(dbLink);
            ConnectionFactory factory = DatabaseType.find(cn.getString("database_type"));
            if (!(factory instanceof WebApiConnectionFactory)) {
                throw new KDBizException(ResManager.loadKDString("只允许选择连接类型为WebApi类的数据源","WebApiFormPlugin_0","isc-iscb-platform-formplugin"));
            }
            getModel().setValue("url_prefix", getUrlPrefix(cn));
            getModel().setValue("conn_type", Util.queryConnTypeByConn(cn));
        } else {
            getModel().setValue("conn_type", null);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operationKey = operate.getOperateKey();
        if (operate instanceof Save) {
            String method = D.s(getModel().getValue("method"));
            // Only POST is checked; GET and other methods save without any Content-Type header.
            if ("post".equalsIgnoreCase(method) && !isContentTypeValid()) {
                args.setCancel(true);
                return;
            }
            setScriptTag();
            checkEnable(args, "save_disable_webapi",
                    ResManager.loadKDString("WebAPI禁用后才能保存，是否禁用？","WebApiFormPlugin_1","isc-iscb-platform-formplugin"));
            handleScriptFunctions(args);
        } else if ("modify".equals(operationKey)) {
            checkEnable(args, "modify_disable_webapi", ResManager.loadKDString("WebAPI禁用后才能修改，是否禁用？","WebApiFormPlugin_2","isc-iscb-platform-formplugin"));
        }
    }
    
    /**
     * Outside script mode the resources entry is emptied, so no dependencies are kept. In script
     * mode each alias is tested with `CommonUtil.isIllegalString`, and the first bad one cancels
     * the save and reports its row counted from 1: index 2 is shown as row 3.
     */
    private void handleScriptFunctions(BeforeDoOperationEventArgs args) {
        DynamicObjectCollection resources = this.getModel().getEntryEntity("resources");
        if (!D.x(getModel().getValue("script_mode"))){
            resources.clear();
        } else{
            for(int i = 0; i < resources.size(); ++i) {
                DynamicObject resource = (DynamicObject)resources.get(i);
                String res_alias = resource.getString("res_alias");
                if (CommonUtil.isIllegalString(res_alias)) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("依赖资源分录第 %1$s 行别名命名不规范，只允许以字母、数字或下划线作为元素, 不允许以数字开头，更不允许使用其他特殊字符'%2$s'","WebApiFormPlugin_20","isc-iscb-platform-formplugin"), i + 1, res_alias));
                    args.setCancel(true);
                    return;
                }
            }
        }

    }

    /**
     * New records, with no id or id 0, skip the check. Otherwise `enable` is reloaded from the
     * stored `isc_apic_webapi` record rather than the form. When it equals 1, the operation is
     * cancelled and a Yes/No prompt offers to disable; the answer arrives in `confirmCallBack`
     * under `callBackID`.
     */
    private void checkEnable(BeforeDoOperationEventArgs args, String callBackID, String tips) {
        Object apiId = getModel().getValue("id");
        if (apiId == null || Long.parseLong(apiId.toString()) == 0) {
            return;
        }
        DynamicObject schema = BusinessDataServiceHelper.loadSingle(apiId, "isc_apic_webapi", "enable");
        if (schema.getInt("enable") == 1) {
            args.setCancel(true);
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(callBackID, this);
            this.getView().showConfirm(tips, MessageBoxOptions.YesNo, confirmCallBacks);
        }
    }

    /**
     * Three rejections, each with its own tip: no Content-Type header at all, a value starting
     * with `$` (not a constant), or a value without a supported type. For example
     * `application/json;charset=utf-8` passes, `$ct` fails the second test and
     * `multipart/form-data` fails the third.
     */
    private boolean isContentTypeValid() {
        String contentType = getContentType();
        if (contentType == null) {
            getView().showTipNotification(ResManager.loadKDString("请求头中必须包含Content-Type，且参数值应使用常量赋值","WebApiFormPlugin_5","isc-iscb-platform-formplugin"));
            return false;
        } else if (contentType.startsWith("$")) {
            getView().showTipNotification(ResManager.loadKDString("请求头中的Content-Type参数值应使用常量赋值","WebApiFormPlugin_6","isc-iscb-platform-formplugin"));
            return false;
        } else if (!isValid(contentType)){
            getView().showTipNotification(ResManager.loadKDString("WebAPI登记只支持application/x-www-form-urlencoded、application/json、text/xml格式的Content-Type","WebApiFormPlugin_7","isc-iscb-platform-formplugin"));
            return false;
        }
        return true;
    }
    /**
     * Plain substring test, case sensitive: both `text/xml` and `application/xml` match `xml`, but
     * `APPLICATION/JSON` matches none.
     */
    private boolean isValid(String contentType){
        return contentType.contains("json") || contentType.contains("x-www-form-urlencoded") || contentType.contains("xml");
    }
    /**
     * Returns the value of the first header row whose name equals `content-type` ignoring case,
     * passed through `D.s`; null when no row matches, which `isContentTypeValid` reports as a
     * missing header.
     */
    private String getContentType() {
        DynamicObject obj = this.getModel().getDataEntity(true);
        DynamicObjectCollection headers = obj.getDynamicObjectCollection("web_req_header");
        for (DynamicObject header : headers) {
            if ("content-type".equalsIgnoreCase(header.getString("req_h_param_name"))) {
                return D.s(header.get("req_h_param_value"));
            }
        }
        return null;
    }

    /**
     * In script mode the editor's current text is stored. Outside script mode, or when the editor
     * text comes back null from `D.s`, the script is regenerated from the current data by
     * `WebApi.getInvokeScript`, replacing any earlier tag.
     */
    private void setScriptTag() {
        DynamicObject obj = this.getModel().getDataEntity(true);
        boolean isScriptMode = D.x(obj.get("script_mode"));
        CodeEdit invokeTap = (CodeEdit) this.getView().getControl("invoke_tap");
        String newInvokeScript = D.s(invokeTap.getText());
        if (isScriptMode && newInvokeScript != null) {
            this.getModel().setValue("invoke_script_tag", newInvokeScript);
        } else {
            WebApi webApi = new WebApi(obj);
            this.getModel().setValue("invoke_script_tag", webApi.getInvokeScript());
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        initDataSource();
    }

    /**
     * `source_id` and `conn_id` are optional custom params; `conn_id` is read only when
     * `source_id` is present. They preset the group and connection type with loaded records.
     */
    private void initDataSource() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object source_id = formShowParameter.getCustomParam("source_id");
        if (source_id != null) {
            DynamicObject source = BusinessDataServiceHelper.loadSingle(source_id, "isc_data_source");
            getModel().setValue("group", source);
            Object conn_id = formShowParameter.getCustomParam("conn_id");
            if (conn_id != null) {
                getModel().setValue("conn_type", BusinessDataServiceHelper.loadSingle(conn_id, "isc_connection_type"));
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        try {
            initDataByOperInfo();
            initTestBtn();
            initInvokeScriptAdvc();
            setModifyBtnVisible();
            long dsId = D.l(getModel().getValue("group_id"));
            initUrlPrefixAndType(dsId);
        } catch (Exception ex) {
            FormOpener.showErrorMessage(getView(), ex);
        }
    }

    /**
     * Add-new and edit states show save, hide modify and enable, and unlock the script editor; any
     * other status does the reverse.
     */
    private void setModifyBtnVisible() {
        if (isAddNewOrEdit()) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_modify"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"btn_enable"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"bar_save"});
            this.getView().setEnable(Boolean.TRUE, new String[]{"invoke_tap"});
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[]{"bar_modify"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"btn_enable"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_save"});
            this.getView().setEnable(Boolean.FALSE, new String[]{"invoke_tap"});
        }
    }

    /**
     * Reads the status from the form show parameter, which `resetBtnVisible` updates and caches
     * after Save or Modify.
     */
    private boolean isAddNewOrEdit() {
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        return status == OperationStatus.ADDNEW || status == OperationStatus.EDIT;
    }

    /**
     * The advanced script area is shown only in script mode. The editor is filled from
     * `invoke_script_tag` only when it is empty, so text typed during this session is not
     * overwritten when `script_mode` is toggled.
     */
    private void initInvokeScriptAdvc() {
        this.getView().setVisible(D.x(this.getModel().getValue("script_mode")), new String[]{"advc_req_script"});
        CodeEdit invokeTap = (CodeEdit) this.getView().getControl("invoke_tap");

        String oldText = D.s(invokeTap.getText());
        String newText = D.s(getModel().getValue("invoke_script_tag"));
        if (oldText == null && newText != null) {
            invokeTap.setText(newText);
        }
    }

    /**
     * Test and code buttons appear only in debug mode, and even then stay hidden while the bill
     * status is EDIT.
     */
    private void initTestBtn() {
        if (Util.isDebugMode()) {
            BillShowParameter billShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
            if (billShowParameter.getBillStatus().equals(BillOperationStatus.EDIT)) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"btn_test", "btn_gen_code"});
            } else {
                this.getView().setVisible(Boolean.TRUE, new String[]{"btn_test", "btn_gen_code"});
            }
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"btn_test", "btn_gen_code"});
        }
    }
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        try {
            doOperation(args);
        } catch (Exception e) {
            FormOpener.showErrorMessage(getView(), e);
        }
        OperationResult operationResult = args.getOperationResult();
        if (operationResult != null && operationResult.isSuccess()) {
            resetBtnVisible(args);
        }

    }

    /**
     * After a successful Save the form switches to VIEW, locks the editor and shows test, code and
     * enable buttons. After Modify it switches to EDIT. Each status change is cached in the show
     * parameter so later checks read the new state.
     */
    private void resetBtnVisible(AfterDoOperationEventArgs args) {
        if (args.getSource() instanceof Save ) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"bar_modify"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_save"});
            this.getView().setEnable(Boolean.FALSE, new String[]{"invoke_tap"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"btn_test", "btn_gen_code", "btn_enable"});
            this.getView().setStatus(OperationStatus.VIEW);
            this.getView().cacheFormShowParameter();
        } else if (args.getSource() instanceof Modify ) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_modify", "btn_enable"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"bar_save"});
            this.getView().setEnable(Boolean.TRUE, new String[]{"invoke_tap"});
            this.getView().setStatus(OperationStatus.EDIT);
            this.getView().cacheFormShowParameter();
        }
    }


    /**
     * Dispatches on the operation key once the operation has run. Dialogs opened with a fifth
     * argument return through `closedCallBack` under that action id.
     */
    private void doOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        if ("test".equals(operateKey)) {
            // Reads `enable` from the stored record, so testing needs a saved API that is enabled.
            DynamicObject api = BusinessDataServiceHelper.loadSingle(getModel().getValue("id"), "isc_apic_webapi", "enable");
            if (!api.getBoolean("enable")){
                this.getView().showTipNotification(ResManager.loadKDString("请先启用API后再执行测试。","WebApiFormPlugin_8","isc-iscb-platform-formplugin"));
                return;
            }
            Map<String, Object> param = new HashMap<>();
            param.put("webapi", getModel().getValue("id"));
            FormOpener.showForm(this, "isc_webapi_test", ResManager.loadKDString("API测试","WebApiFormPlugin_9","isc-iscb-platform-formplugin"), param, null);
        } else if ("clear_result".equals(operateKey)) {
            CodeEdit result = (CodeEdit) this.getView().getControl("result");
            result.setText("");
        } else if ("format_result".equals(operateKey)) {
            CodeEdit result = (CodeEdit) this.getView().getControl("result");
            String text = result.getText();
            // Parses the result text and prints it indented, keeping keys whose value is null
            // instead of dropping them.
            String formatStr = JSON.toJSONString(Script.parseJson(text), SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue);
            result.setText(formatStr);
        } else if ("parse_result".equals(operateKey)) {
            CodeEdit result = (CodeEdit) this.getView().getControl("result");
            String text = result.getText();
            DynamicObject obj = getModel().getDataEntity(true);
            // Rebuilds the response body entry from the result text, then switches to the response
            // tab so the new rows are in view.
            obj.set("web_resp_body", RespHandler.initRespBody(text, obj));
            this.getView().updateView("web_resp_body");
            Tab tabCtrl = (Tab) this.getView().getControl("tabap1");
            tabCtrl.activeTab("resp_param_tab");
        } else if ("gen_code".equals(operateKey)) {
            DynamicObject obj = getModel().getDataEntity(true);
            WebApi webApi = new WebApi(obj);
            // Builds an `HttpItem` from the example data of the current, possibly unsaved, form
            // data and passes it as a JSON string to the snippet form.
            HttpItem httpItem = webApi.generateHttpItemByExampleData();
            HashMap<String, Object> params = new HashMap<>();
            params.put("httpItemStr", JSON.toJSONString(httpItem));
            FormOpener.showForm(this, "isc_code_snippet", ResManager.loadKDString("代码片段","WebApiFormPlugin_10","isc-iscb-platform-formplugin"), params, null);
        } else if ("reset_script".equals(operateKey)){
            // Regeneration happens only after the user answers Yes; `confirmCallBack` then calls
            // `resetScript`.
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("reset_script", this);
            this.getView().showConfirm(ResManager.loadKDString("重新生成脚本会丢失个人修改部分，请注意做好备份，确定重新生成吗？","WebApiFormPlugin_11","isc-iscb-platform-formplugin"), MessageBoxOptions.YesNo, confirmCallBacks);
        } else if ("show_log".equals(operateKey)){
           ApiCommonUtil.openLog(this,args);
        } else if (GEN_REQ_MODEL.equals(operateKey)) {
            FormOpener.showForm(this, "isc_data_content", ResManager.loadKDString("导入请求模型（json格式）","WebApiFormPlugin_12","isc-iscb-platform-formplugin"), new HashMap<String, Object>() , GEN_REQ_MODEL);
        } else if (GEN_RESP_MODEL.equals(operateKey)) {
            FormOpener.showForm(this, "isc_data_content", ResManager.loadKDString("导入响应模型（json格式）","WebApiFormPlugin_13","isc-iscb-platform-formplugin"), new HashMap<String, Object>() , GEN_RESP_MODEL);
        }else if (IMPORT_URL_PARAM.equals(operateKey)) {
            FormOpener.showForm(this, "isc_data_content", ResManager.loadKDString("导入URL参数模型（json格式）","WebApiFormPlugin_14","isc-iscb-platform-formplugin"), new HashMap<String, Object>() , IMPORT_URL_PARAM);
        }else if (IMPORT_HEAD_PARAM.equals(operateKey)) {
            FormOpener.showForm(this, "isc_data_content", ResManager.loadKDString("导入请求头模型（json格式）","WebApiFormPlugin_15","isc-iscb-platform-formplugin"), new HashMap<String, Object>() , IMPORT_HEAD_PARAM);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        if (evt.getResult() != MessageBoxResult.Yes) {
            return;
        }
        try {
            String callback = evt.getCallBackId();
            if ("reset_script".equals(callback)) {
                resetScript();
            } else if ("modify_disable_webapi".equals(callback)) {
                // Modify is retried only when disable succeeds; a failed disable leaves the form
                // as it was.
                OperationResult result = this.getView().invokeOperation("disable");
                if (result.isSuccess()) {
                    this.getView().invokeOperation("modify");
                }
            } else if ("save_disable_webapi".equals(callback)) {
                // Save is not retried automatically; after a successful disable the user is asked
                // to save again, and the next attempt passes `checkEnable`.
                OperationResult result = this.getView().invokeOperation("disable");
                if (result.isSuccess()) {
                    this.getView().showMessage(ResManager.loadKDString("WebAPI已禁用，请再次尝试保存。","WebApiFormPlugin_16","isc-iscb-platform-formplugin"));
                }
            }
        } catch (Exception e) {
            FormOpener.showErrorMessage(getView(), e);
        }
    }

    /**
     * Writes the regenerated script to both the model tag and the editor, so the next save in
     * script mode stores this text through `setScriptTag`.
     */
    private void resetScript() {
        CodeEdit invokeTap = (CodeEdit) this.getView().getControl("invoke_tap");
        DynamicObject obj = getModel().getDataEntity(true);
        WebApi webApi = new WebApi(obj);
        String invokeScript = webApi.getInvokeScript();
        getModel().setValue("invoke_script_tag", invokeScript);
        invokeTap.setText(invokeScript);
        this.getView().showSuccessNotification(ResManager.loadKDString("已重新生成请求脚本。","WebApiFormPlugin_17","isc-iscb-platform-formplugin"));
    }


    /**
     * Runs only for a new record opened with `apiModelString`, parsed as an `HttpItem` with
     * `OrderedField` so keys keep their JSON order. The last path segment becomes number and name:
     * `/api/v1/getUser` gives `getUser`. A path with no slash leaves both unset. The param is
     * cleared afterwards so a later bind does not import again over the user's edits.
     */
    private void initDataByOperInfo() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object operation_data = formShowParameter.getCustomParam("apiModelString");
        if (operation_data != null && isAddNew()) {
            DynamicObject obj = getModel().getDataEntity(true);
            HttpItem httpItem = JSON.parseObject(D.s(operation_data), new TypeReference<HttpItem>() {}, Feature.OrderedField);
            UrlItem urlItem = httpItem.getUrlItem();
            String path = urlItem.getPath();
            int i = path.lastIndexOf('/');
            if (i >= 0) {
                String number = path.substring(i + 1);
                obj.set("number", number);
                obj.set("name", number);
            }
            obj.set("url_path", path);
            obj.set("url_prefix", urlItem.getUrlPrefix());
            obj.set("method", httpItem.getHttpMethod());
            obj.set("web_req_header", ReqHeadHandler.initHeaders(httpItem.getHeaders(), obj));
            obj.set("web_url_params", UrlParamHandler.initParams(urlItem.getQueryParamMap(), obj));
            obj.set("web_req_body", ReqHandler.initReqBody(httpItem.getDataMap(), obj));
            formShowParameter.setCustomParam("apiModelString", null);
            this.getView().updateView();
        }
    }

    private boolean isAddNew() {
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        return status == OperationStatus.ADDNEW;
    }


    private String getUrlPrefix(DynamicObject cn) {
        String http_protocal = D.s(cn.get("http_protocal"));
        if (http_protocal == null) {
            http_protocal = "http";
        }
        return http_protocal + "://" + cn.getString("server_ip") + ":" + getPort(cn, http_protocal);
    }

    /**
     * A port of 0 or below falls back to 443 for exactly `https`, case sensitive, and to 80
     * otherwise, so `HTTPS` with no port gets 80.
     */
    private int getPort(DynamicObject cn, String http_protocal) {
        int port = D.i(cn.get("server_port"));
        if (port <= 0) {
            if ("https".equals(http_protocal)) {
                port = 443;
            } else {
                port = 80;
            }
        }
        return port;
    }

    @Override
    public void cellClick(CellClickEvent cellClickEvent) {

    }

    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {
        String fieldKey = cellClickEvent.getFieldKey();
        if ("url_param_value".equals(fieldKey)) {
            selectParam(cellClickEvent, SET_URL_PARAM);
        } else if ("req_h_param_value".equals(fieldKey)) {
            selectParam(cellClickEvent, SET_HEAD_PARAM);
        }else if ("req_b_param_value".equals(fieldKey)){
            selectParam(cellClickEvent, SET_BODY_PARAM);
        }
    }

    /**
     * Needs a data source id above 0, since the dialog's parameters are built from that data
     * source and its connection type.
     */
    private void selectParam(CellClickEvent cellClickEvent, String callback) {
        long groupId = D.l(getModel().getValue("group_id"));
        if (groupId > 0){
            FormOpener.showForm(this, ISC_CONN_VARIABLES, ResManager.loadKDString("选择变量","WebApiFormPlugin_18","isc-iscb-platform-formplugin"), makeVarListParam(cellClickEvent), callback);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请先保存数据源再选择变量","WebApiFormPlugin_19","isc-iscb-platform-formplugin"));
        }

    }

    /**
     * `$row` is sent so the dialog can echo it back to `setCell`. A `webRespBodyStr` given by the
     * opener is preferred. Otherwise the cached login result of the data source's WebApi
     * connection is sent as pretty JSON when it is a map. Any `Throwable` there is only logged,
     * and the dialog opens without it.
     */
    private Map<String, Object> makeVarListParam(CellClickEvent cellClickEvent) {
        DynamicObject connType = getModel().getDataEntity().getDynamicObject("conn_type");
        Map<String, Object> param = new HashMap<>();
        param.put("$row", cellClickEvent.getRow());
        param.put("conn_type", connType.getString("number"));
        if (getView().getFormShowParameter().getCustomParam("webRespBodyStr") != null) {
            param.put("webRespBodyStr", getView().getFormShowParameter().getCustomParam("webRespBodyStr"));
        } else {
            try {
                //查询相关连接，构建变量选择参数
                long ds_id = getModel().getDataEntity().getLong("group_id");
                DataSource dataSource = DataSource.get(ds_id);
                long dbLink = dataSource.getDbLink();
                if ( dbLink > 0) {
                    DynamicObject cfg = ConnectionConfig.getConfig(dbLink);
                    ConnectionWrapper cn = ConnectionManager.getConnection(cfg.getLong("id"));
                    // The cast relies on the connection being a WebApi one, which
                    // `initUrlPrefixAndType` requires before a data source is accepted here.
                    WebApiConnectionFactory factory = (WebApiConnectionFactory)cn.getFactory();
                    Object loginInfo = SessionCache.getLoginInfo(cfg, factory.getLoginScript(), factory.getExtensions());
                    if (loginInfo instanceof Map){
                        param.put("webRespBodyStr", Json.toString(loginInfo, true));
                    }
                }
            } catch (Throwable e) {
                LOG.warn("获取连接配置session失败", e);
            }
        }
        return param;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String action = evt.getActionId();
        if (action.equals(SET_URL_PARAM)) {
            setCell(evt, "web_url_params", "url_param_value", "url_param_desc");
        } else if (action.equals(SET_BODY_PARAM)) {
            setCell(evt, "web_req_body", "req_b_param_value", "req_b_param_desc");
        }  else if (action.equals(SET_HEAD_PARAM)) {
            setCell(evt, "web_req_header", "req_h_param_value", "req_h_param_desc");
        } else if (action.equals(GEN_REQ_MODEL)) {
            setReqBody(evt);
        } else if (action.equals(GEN_RESP_MODEL)) {
            setRespBody(evt);
        } else if (action.equals(IMPORT_HEAD_PARAM)) {
            setHeadParam(evt);
        } else if (action.equals(IMPORT_URL_PARAM)) {
            setUrlParam(evt);
        } else if ( IN_DIGEST.equals(action) ||   OUT_DIGEST.equals(action)){
            ScriptTextUtil.retryScriptFormCallBack(evt,this, getModel(),action);
        }
    }

    /**
     * Null return data leaves the entry unchanged; otherwise the whole URL param entry is replaced
     * by the rows `UrlParamHandler` builds from the text.
     */
    private void setUrlParam(ClosedCallBackEvent evt) {
        String dataStr = D.s(evt.getReturnData());
        if ( dataStr !=null) {
            DynamicObject obj = getModel().getDataEntity(true);
            obj.set("web_url_params", UrlParamHandler.initParams(dataStr, obj));
            this.getView().updateView("web_url_params");
        }
    }

    /**
     * Same as `setUrlParam`, but the header entry is replaced through `ReqHeadHandler`.
     */
    private void setHeadParam(ClosedCallBackEvent evt) {
        String dataStr = D.s(evt.getReturnData());
        if ( dataStr !=null) {
            DynamicObject obj = getModel().getDataEntity(true);
            obj.set("web_req_header", ReqHeadHandler.initHeaders(dataStr, obj));
            this.getView().updateView("web_req_header");
        }
    }

    /**
     * Null leaves the response rows; otherwise they are all replaced from the JSON text.
     */
    private void setRespBody(ClosedCallBackEvent evt) {
        String respData = D.s(evt.getReturnData());
        if (respData !=null) {
            DynamicObject obj = getModel().getDataEntity(true);
            obj.set("web_resp_body", RespHandler.initRespBody(respData, obj));
            this.getView().updateView("web_resp_body");
        }
    }

    /**
     * Null leaves the request body rows; otherwise they are all replaced from the JSON text.
     */
    private void setReqBody(ClosedCallBackEvent evt) {
        String reqData = D.s(evt.getReturnData());
        if ( reqData !=null) {
            DynamicObject obj = getModel().getDataEntity(true);
            obj.set("web_req_body", ReqHandler.initReqBody(reqData, obj));
            this.getView().updateView("web_req_body");
        }
    }

    /**
     * Writes into the row index the dialog returns under `$row`, the one sent by
     * `makeVarListParam`; data that is not a map changes nothing.
     */
    private void setCell(ClosedCallBackEvent evt, String entryName, String varName, String varDesc) {
        Object returnData = evt.getReturnData();
        if (returnData instanceof Map) {
            Map<String, Object> mapData = (Map<String, Object>) returnData;
            DynamicObject row = getModel().getEntryRowEntity(entryName, D.i(mapData.get("$row")));
            row.set(varName, mapData.get(VAR_NAME));
            row.set(varDesc, mapData.get(VAR_DESC));
            this.getView().updateView(entryName);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        if ("group".equals(fieldKey)) {
            List<Long> webApiLinkIds = getWebApiLinks();
            List<Long> webApiDataSourceIds = getWebApiDataSources(webApiLinkIds);
            QFilter qFilter = new QFilter("id", "in", webApiDataSourceIds);
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(qFilter);
        }
    }

    /**
     * Loads every database link without a filter and keeps the ids whose `database_type` resolves
     * to a `WebApiConnectionFactory`.
     */
    private List<Long> getWebApiLinks() {
        DynamicObjectCollection links = QueryServiceHelper.query("isc_database_link", "id,database_type", null);
        List<Long> linkIds =new ArrayList<>();
        for (DynamicObject link : links) {
            String databaseType = link.getString("database_type");
            ConnectionFactory factory = DatabaseType.find(databaseType);
            if (factory instanceof WebApiConnectionFactory ) {
                linkIds.add(D.l(link.get("id")));
            }
        }
        return linkIds;
    }

    /**
     * Returns the ids of data sources whose `dblink` is one of the given connection ids, in query
     * order.
     */
    private List<Long> getWebApiDataSources(List linkIds) {
        QFilter dblinkFilter = new QFilter("dblink", "in", linkIds);
        DynamicObjectCollection dataSources = QueryServiceHelper.query("isc_data_source", "id", new QFilter[]{dblinkFilter});
        List<Long> dataSourceIds =new ArrayList<>();
        for (DynamicObject dataSource : dataSources) {
            dataSourceIds.add(D.l(dataSource.get("id")));
        }
        return dataSourceIds;
    }


}
