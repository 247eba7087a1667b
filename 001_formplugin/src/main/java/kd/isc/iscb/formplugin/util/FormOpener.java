/*
 * Opens platform pages from form plugins. Each opener builds a ListShowParameter,
 * BillShowParameter, BaseShowParameter or FormShowParameter, sets a show type (modal, new main
 * tab, floating or new window) and an optional close callback, then passes it to the plugin's
 * view. Several tab openers first search the application's sub-main tab container for a tab with
 * the same entity and the same custom params or filters, and activate it instead of opening a
 * duplicate. Other helpers pick the one or two selected rows from an operation result, submit a
 * job and show its executor dialog, prepare two version maps for a diff dialog, and show error and
 * text dialogs. Every method is static; the only shared data are constant control keys and form
 * ids.
 */
package kd.isc.iscb.formplugin.util;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.connector.DatabaseType;
import kd.isc.iscb.platform.core.imp.FileResourceUtil;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.trace.Caller;
import kd.isc.iscb.platform.core.trace.TraceStack;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.trace.TraceTask;

public class FormOpener {
    /**
     * Used only to write warnings: when the existing-tab lookup fails and when the sleep before
     * reading a stack trace is interrupted.
     */
    private static final Log LOG = LogFactory.getLog(FormOpener.class);

    // 应用主页签
    private static final String APP_MIAN_TAB = "appmiantab";
    // 应用内的子页签容器
    private static final String CTRL_SUBMAINTAB = "_submaintab_";

    // 列表页
    private static final String BOS_LIST = "bos_list";

    /**
     * Same as the three-argument form with a null callback, so the executor dialog opens without a
     * close callback.
     */
    public static void startJob(final AbstractFormPlugin form,
                                final Job job) {
        startJob(form, job, null);
    }

    public static void startJob(final AbstractFormPlugin form,
                                final Job job,
                                final String callback) {
        // Submission, title lookup and dialog opening all run inside a TraceTask handed to
        // TraceStack.trace with Caller.Front.
        TraceStack.trace(Caller.Front, new TraceTask() {
            public void run() {
                long jobId = JobEngine.submit(job);
                String jobTitle = getJobTitle(job);
                // Must run after JobEngine.submit, because the dialog only receives the id that
                // submit returns.
                reopenJob(form, jobId, jobTitle, callback);
            }
        });
    }

    /**
     * Reopens the executor dialog for a job id that is already known, without submitting anything
     * and without a close callback.
     */
    public static void reopenJob(AbstractFormPlugin form,
                                 long jobId,
                                 String jobTitle) {
        reopenJob(form, jobId, jobTitle, null);
    }

    public static void reopenJob(AbstractFormPlugin form,
                                 long jobId,
                                 String jobTitle,
                                 String callback) {
        // The map holds only the job id under key jobId; the caption is the only other data the
        // dialog gets from here.
        Map<String, Object> params = new HashMap<>(1);
        params.put("jobId", jobId);
        showModalForm(form, "isc_job_executor",
                jobTitle, params, callback);
    }

    /**
     * A title that is null or exactly the text {none} is replaced by the localized default, so the
     * dialog caption is never empty from a missing title.
     */
    private static String getJobTitle(Job job) {
        String title = job.getTitle();
        if (title == null || "{none}".equals(title)) {
            title = ResManager.loadKDString("执行任务",
                    "FormOpener_0",
                    "isc-iscb-platform-formplugin");
        }
        return title;
    }

    /**
     * Succeeds only when exactly one primary key passed the operation: 1 id returns that id; 0 ids
     * or 3 ids show a message and return null. Callers treat null as "do nothing", because the
     * user has already been told why.
     */
    public static Object getSelectedId(AbstractFormPlugin form, AfterDoOperationEventArgs e) {
        // Only successful primary keys count, so a selected row whose operation failed is left out
        // of the count.
        List<Object> successPkIds = e.getOperationResult().getSuccessPkIds();
        switch (successPkIds.size()) {
            case 0:
                form.getView().showMessage(ResManager.loadKDString("必须选择一行。",
                        "FormOpener_1",
                        "isc-iscb-platform-formplugin"));
                return null;
            case 1:
                return successPkIds.get(0);
            default:
                form.getView().showMessage(ResManager.loadKDString("只能选择一行。",
                        "FormOpener_2",
                        "isc-iscb-platform-formplugin"));
                return null;
        }
    }

    /**
     * Needs exactly two successful keys. With 0 or 1 it shows "must select two rows", with 3 or
     * more it shows "only two rows"; in both cases it returns null.
     */
    public static Pair<Object, Object> getSelectedTwins(AbstractFormPlugin form, AfterDoOperationEventArgs e) {
        List<Object> successPkIds = e.getOperationResult().getSuccessPkIds();
        switch (successPkIds.size()) {
            case 0:
            case 1:
                form.getView().showMessage(ResManager.loadKDString("必须选择两行。",
                        "FormOpener_3",
                        "isc-iscb-platform-formplugin"));
                return null;
            case 2:
                // The pair keeps the list order: the first success id is the first element.
                return new Pair<>(successPkIds.get(0), successPkIds.get(1));
            default:
                form.getView().showMessage(ResManager.loadKDString("只能选择两行。",
                        "FormOpener_4",
                        "isc-iscb-platform-formplugin"));
                return null;
        }
    }

    /**
     * The event source must be a FormOperate, otherwise the cast throws; the key comes from the
     * list's focused row, not from the success ids.
     */
    public static Object getListFocusRowId(AfterDoOperationEventArgs e) {
        return ((FormOperate) e.getSource()).getListFocusRow().getPrimaryKeyValue();
    }

    /**
     * Opens nothing when the selection is not exactly one row, since getSelectedId has already
     * shown the message.
     */
    public static void showList(AbstractFormPlugin form,
                                String entity,
                                String field,
                                AfterDoOperationEventArgs e) {
        Object id = getSelectedId(form, e);
        if (id != null) {
            showList(form, entity, field, id);
        }
    }

    /**
     * Same as showList, but the extra params are passed to the opened list as custom params and no
     * caption is set.
     */
    public static void showListWithParam(AbstractFormPlugin form,
                                         String entity,
                                         String field,
                                         AfterDoOperationEventArgs e, Map<String, Object> params) {
        Object id = getSelectedId(form, e);
        if (id != null) {
            showListWithParam(form, entity, field, id, params);
        }
    }

    /**
     * Goes through openBillList, so an open tab with the same entity and an equal single filter is
     * activated instead of opening a second one.
     */
    public static void showList(AbstractFormPlugin form, String entity, String field, Object id) {
        QFilter filter = new QFilter(field, "=", id);
        openBillList(form, entity, Collections.singletonList(filter));
    }

    public static void showListWithParam(AbstractFormPlugin form,
                                         String entity,
                                         String field,
                                         Object id,
                                         Map<String, Object> params) {
        // The caption is null here; the params become the list's custom params only when they are
        // not empty.
        QFilter filter = new QFilter(field, "=", id);
        openBillListWithParam(form, entity, Collections.singletonList(filter), null, params);
    }

    /**
     * Filter version: the given QFilter is the list's only filter, and the usual existing-tab
     * reuse still applies.
     */
    public static void showList(AbstractFormPlugin form, String entity, QFilter filter) {
        openBillList(form, entity, Collections.singletonList(filter));
    }

    /**
     * Unlike the other showList overloads, this one never looks for an existing tab and always
     * opens a new page. params must not be null, since it is read directly for caption and
     * showType.
     */
    public static void showList(AbstractFormPlugin form, String entity, String field, Object value, Map<String, Object> params) {
        QFilter filter = new QFilter(field, "=", value);
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId(entity);
        showParameter.setFormId(BOS_LIST);
        // The caption is optional; any non-null value is turned into text with String.valueOf.
        Object caption = params.get("caption");
        if (caption != null) {
            showParameter.setCaption(String.valueOf(caption));
        }
        showParameter.getListFilterParameter().setQFilters(Collections.singletonList(filter));
        // With no showType key the list opens in a new main tab.
        ShowType type = getShowType(params);
        showParameter.getOpenStyle().setShowType(type);
        form.getView().showForm(showParameter);
    }

    /**
     * 获取showType
     * @param params custom map
     * @return show type
     */
    private static ShowType getShowType(Map<String, Object> params) {
        ShowType type;
        Object showType = params.get("showType");
        // A missing key gives MainNewTabPage, and a ShowType instance is used as is. Any other
        // value, for example the text Modal, throws IscBizException naming both the value and its
        // class.
        if( showType == null){
            type = ShowType.MainNewTabPage;
        }else if(showType instanceof ShowType){
            type = (ShowType) showType;
        }else{
            throw new IscBizException(String.format(ResManager.loadKDString("不支持的showType赋值:%1$s,showType类型:%2$s","FormOpener_12","isc-iscb-platform-formplugin"),showType,showType.getClass()));
        }
        return type;
    }

    /**
     * Delegates with a null caption and no custom params.
     */
    public static void openBillList(AbstractFormPlugin form, String entity, List<QFilter> filters) {
        openBillList(form, entity, filters, null);
    }

    public static void openBillList(AbstractFormPlugin form, String entity, List<QFilter> filters, String caption) {
        openBillListWithParam(form, entity, filters, caption, null);
    }

    /**
     * On reuse, the caption and params are not applied to the existing tab. Reuse is decided by
     * entity and filters only, so tabs with different custom params still count as the same page.
     */
    public static void openBillListWithParam(AbstractFormPlugin form,
                                             String entity,
                                             List<QFilter> filters, String caption, Map<String, Object> params) {
        // 保证界面单例，不会重复打开
        if (openTabIfExist(form, entity, filters)) {
            return;
        }
        ListShowParameter param = getListShowParameter(entity, filters, params);
        // setCaption is called even when caption is null.
        param.setCaption(caption);
        form.getView().showForm(param);
    }

    /**
     * Always targets the bos_list form in a new main tab. Custom params are set only for a
     * non-empty map, so a null or empty map leaves the parameter's own defaults.
     */
    private static ListShowParameter getListShowParameter(String entity, List<QFilter> filters, Map<String, Object> params) {
        ListShowParameter param = new ListShowParameter();
        param.setBillFormId(entity);
        param.setFormId(BOS_LIST);
        param.getListFilterParameter().setQFilters(filters);
        if (!CollectionUtils.isEmpty(params)) {
            param.setCustomParams(params);
        }
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return param;
    }

    /**
     * Reuses any list tab of the entity whatever its filters, then refreshes it. It opens a new
     * list with the given filters only when no such tab is found, or when the current view is the
     * main view itself.
     */
    public static void openExistedBillList(AbstractFormPlugin form, String entity, List<QFilter> filters) {
        IFormView view = form.getView();
        IFormView mainView = view.getMainView();
        if (mainView != null && !mainView.getPageId().equals(view.getPageId())) {
            // The session key of the application view is the app id followed by the main view's
            // page id.
            IFormView appView = SessionManager.getCurrent().getViewNoPlugin(
                    view.getFormShowParameter().getAppId() + mainView.getPageId());
            // When the application view is missing, control becomes null, the instanceof test
            // fails and a new list is opened.
            Control control = appView == null ? null : appView.getControl(CTRL_SUBMAINTAB);
            // 已存在该单据的页签，激活该页签；否则走正常打开逻辑
            if (control instanceof Tab) {
                if (isExistTabPage(entity, view, appView, (Tab)control)) {
                   return;
                }
            }
        }
        ListShowParameter param = getListShowParameter(entity, filters, null);
        form.getView().showForm(param);
    }

    /**
     * Walks the tabs in item order and skips the application's main tab. It returns true on the
     * first list tab whose bill form id equals entity, after activating it and running its refresh
     * operation.
     */
    private static boolean isExistTabPage(String entity, IFormView view, IFormView appView, Tab control) {
        for (Object c : control.getItems()) {
            TabPage tabPage = (TabPage) c;
            String tabPageKey = tabPage.getKey();
            if(APP_MIAN_TAB.equals(tabPageKey)){
                continue;
            }
            IFormView lv = appView.getView(tabPageKey);
            // 如果标签页已经有该entity的列表tab，则激活该tab
            if (lv instanceof IListView) {
                // The cast relies on a list view's show parameter being a ListShowParameter.
                String billFormId = ((ListShowParameter) lv.getFormShowParameter()).getBillFormId();
                if (entity.equals(billFormId)) {
                    control.activeTab(tabPageKey);
                    // 激活之后刷新列表
                    lv.invokeOperation("refresh");
                    // The tab switch and refresh are done on appView; sending its actions through
                    // the current view is what brings them to the client.
                    view.sendFormAction(appView);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Params variant. Any exception during the lookup, including a missing application view, is
     * logged as a warning and gives false, so the caller falls back to opening a new page.
     */
    private static boolean openTabIfExist(AbstractFormPlugin form, String entity, Map<String, Object> params) {
        try {
            IFormView view = form.getView();
            IFormView mainView = view.getMainView();
            // Applies only to a view that has a main view and is not that main view; otherwise
            // there is no tab container to search.
            if (mainView != null && !mainView.getPageId().equals(view.getPageId())) {
                IFormView appView = SessionManager.getCurrent().getViewNoPlugin(
                        view.getFormShowParameter().getAppId() + mainView.getPageId());
                Control control = appView.getControl(CTRL_SUBMAINTAB);
                // 已存在[单据+参数]的页签，激活该页签；否则走正常打开逻辑
                return (control instanceof Tab) && existTabPage(entity, view, appView, (Tab) control, params);
            }
            return false;
        } catch (Exception e) {
            LOG.warn("判断是否存在新页签时失败,原因是：" + StringUtil.getCascadeMessage(e), e);
            return false;
        }
    }

    /**
     * Matches by form id: a list tab's bill form id, or any other tab's form id. Every entry of
     * params must then equal the tab's custom param with the same key. Example: params
     * {MUTEX_OBJ_ID: "42"} matches a tab whose custom params hold "42" plus other keys, but not
     * one holding "43". Null or empty params match the first tab of the entity.
     */
    private static boolean existTabPage(String entity, IFormView view, IFormView appView, Tab control, Map<String, Object> params) {
        for (Object c : control.getItems()) {
            TabPage tabPage = (TabPage) c;
            String tabPageKey = tabPage.getKey();
            // Tabs that have no view in the application view are skipped.
            IFormView lv = appView.getViewNoPlugin(tabPageKey);
            // 如果标签页已经有entity+params的tab，则激活该tab
            if (lv == null) {
                continue;
            }
            // The application's main tab is never reused.
            if (APP_MIAN_TAB.equals(tabPageKey)) {
                continue;
            }
            FormShowParameter formShowParameter = lv.getFormShowParameter();
            String formId;
            if (formShowParameter instanceof ListShowParameter) {
                formId = ((ListShowParameter) formShowParameter).getBillFormId();
            } else {
                formId = formShowParameter.getFormId();
            }
            if (!entity.equals(formId)) {
                continue;
            }
            boolean flag = true;
            if (params != null && !params.isEmpty()) {
                Map<String, Object> customParams = formShowParameter.getCustomParams();
                for (Map.Entry<String, Object> entry : params.entrySet()) {
                    String key = entry.getKey();
                    // Objects.equals treats a null param value as equal to a key the tab lacks, so
                    // a null value does not stop a match.
                    if (!Objects.equals(entry.getValue(), customParams.get(key))) {
                        flag = false;
                        break;
                    }
                }
            }
            if (flag) {
                // Unlike the entity-only lookup for lists, a tab matched here is activated but not
                // refreshed.
                control.activeTab(tabPageKey);
                view.sendFormAction(appView);
                return true;
            }
        }
        return false;
    }

    /**
     * Filters variant. It has no try/catch, but it returns false itself when the application view
     * cannot be found.
     */
    private static boolean openTabIfExist(AbstractFormPlugin form, String entity, List<QFilter> filters) {
        IFormView view = form.getView();
        IFormView mainView = view.getMainView();
        if (mainView != null && !mainView.getPageId().equals(view.getPageId())) {
            IFormView appView = SessionManager.getCurrent().getViewNoPlugin(
                    view.getFormShowParameter().getAppId() + mainView.getPageId());
            if (appView == null) {
                return false;
            }
            Control control = appView.getControl(CTRL_SUBMAINTAB);
            // 已存在[单据+过滤条件]的页签，激活该页签；否则走正常打开逻辑
            return (control instanceof Tab) && existTabPage(entity, view, appView, (Tab) control, filters);
        }
        return false;
    }

    /**
     * Only list tabs with the same bill form id and the same number of filters can match. Filters
     * are compared pair by pair in order, by property, compare operator and value. Example: [id =
     * 5L] matches [id = 5L], but not [id = 5] holding an Integer, and not the same filters in
     * another order.
     */
    private static boolean existTabPage(String entity, IFormView view, IFormView appView, Tab control, List<QFilter> filters) {
        for (Object c : control.getItems()) {
            TabPage tabPage = (TabPage) c;
            String tabPageKey = tabPage.getKey();
            IFormView lv = appView.getViewNoPlugin(tabPageKey);
            // 如果标签页已经有entity+filter的tab，则激活该tab
            if (lv == null) {
                continue;
            }
            if (APP_MIAN_TAB.equals(tabPageKey)) {
                continue;
            }
            FormShowParameter formShowParameter = lv.getFormShowParameter();
            if (formShowParameter instanceof ListShowParameter) {
                ListShowParameter parameter = (ListShowParameter) formShowParameter;
                String formId = parameter.getBillFormId();
                // entity相等，且filter相等
                if(filters == null || !entity.equals(formId)){
                    continue;
                }
                boolean flag = true;
                boolean flush=false;
                ListFilterParameter listFilterParameter = parameter.getListFilterParameter();
                if (listFilterParameter==null){
                    continue;
                }
                List<QFilter> qFilters = listFilterParameter.getQFilters();
                // A different filter count rules the tab out before any filter is compared.
                if(filters.size() != qFilters.size()){
                    continue;
                }
                for (int i = 0; i < qFilters.size(); i++) {
                    QFilter qFilter = qFilters.get(i);
                    QFilter filter = filters.get(i);
                    boolean property = qFilter.getProperty().equals(filter.getProperty());
                    // The property and compare operator must both be equal before the values are
                    // looked at.
                    boolean cp = qFilter.getCP().equals(filter.getCP());
                    if(!property || !cp){
                        flag = false;
                        break;
                    }
                    Object value = qFilter.getValue();
                    Object value1 = filter.getValue();
                    // List values are compared element by element with equals at the same index,
                    // so [1, 2] and [2, 1] do not match.
                    if(value instanceof List && value1 instanceof List){
                        List val = (List) value;
                        List val1 = (List) value1;
                        if (val.size() != val1.size()) {
                            flag = false;
                        }
                        for (int i1 = 0; i1 < val.size(); i1++) {
                            if(val1.size()>i1 && val.get(i1).equals(val1.get(i1))){
                                continue;
                            }
                            flag = false;
                            break;
                        }
                    }
                    else if(value instanceof Long && value1 instanceof Long){
                        if(value.equals(value1)){
                            continue;
                        }
                        flag = false;
                        break;
                    }
                    else if(value instanceof String && value1 instanceof String){
                        if(value.equals(value1)){
                            continue;
                        }
                        flag = false;
                        break;
                    }
                    else if(value instanceof Integer && value1 instanceof Integer){
                        if(value.equals(value1)){
                            continue;
                        }
                        flag = false;
                        break;
                    }
                    else {
                        // Any other pairing, such as a Long against an Integer, a null value or an
                        // unlisted type, counts as a mismatch.
                        flag = false;
                        break;
                    }
                }
                // The first tab whose filters all matched is activated, and its actions are sent
                // through the current view.
                if (flag) {
                    control.activeTab(tabPageKey);
                    if(flush){
                        lv.invokeOperation("refresh");
                    }
                    view.sendFormAction(appView);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Opens the filtered list as a modal dialog and never looks for an existing tab; nothing opens
     * unless exactly one row was selected.
     */
    public static void openBillListByModel(AbstractFormPlugin form,
                                           String entity,
                                           String field,
                                           AfterDoOperationEventArgs e) {
        Object id = getSelectedId(form, e);
        if (id != null) {
            QFilter filter = new QFilter(field, "=", id);
            ListShowParameter param = new ListShowParameter();
            param.setBillFormId(entity);
            param.setFormId(BOS_LIST);
            param.getListFilterParameter().setQFilters(Collections.singletonList(filter));
            param.getOpenStyle().setShowType(ShowType.Modal);
            form.getView().showForm(param);
        }
    }

    /**
     * The caller chooses the list form id. The filters are added to the parameter's existing
     * filter list rather than replacing it, so filters must not be null. The caption is set only
     * when one is given, and no existing-tab check is made.
     */
    public static void openBillList(AbstractFormPlugin form,
                                    String entity,
                                    String formId,
                                    String caption,
                                    List<QFilter> filters) {
        ListShowParameter param = new ListShowParameter();
        param.setBillFormId(entity);
        param.setFormId(formId);
        if (caption != null) {
            param.setCaption(caption);
        }
        param.getListFilterParameter().getQFilters().addAll(filters);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        form.getView().showForm(param);
    }

    /**
     * Delegates with disable_view_trace set to false.
     */
    public static void showView(AbstractFormPlugin form,
                                String entity,
                                Object id) {
        showView(form, entity, id, false);
    }

    /**
     * Opens the bill read-only in a modal dialog, with the given map as its custom params and
     * without the disable_view_trace param.
     */
    public static void showView(AbstractFormPlugin form,
                                String entity,
                                Object id,
                                Map<String, Object> params) {
        BillShowParameter param = new BillShowParameter();
        param.setFormId(entity);
        param.setPkId(id);
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setStatus(OperationStatus.VIEW);
        param.setCustomParams(params);
        form.getView().showForm(param);
    }

    /**
     * The flag reaches the opened bill only as the custom param disable_view_trace.
     */
    public static void showView(AbstractFormPlugin form,
                                String entity,
                                Object id,
                                boolean disable_view_trace) {
        BillShowParameter param = new BillShowParameter();
        param.setFormId(entity);
        param.setPkId(id);
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setStatus(OperationStatus.VIEW);
        param.setCustomParam("disable_view_trace", disable_view_trace);
        form.getView().showForm(param);
    }

    /**
     * Opens a new main tab in view status on every call, even when the same bill is already open.
     */
    public static void showTabView(AbstractFormPlugin form,
                                   String entity,
                                   Object id) {
        BillShowParameter param = new BillShowParameter();
        param.setFormId(entity);
        param.setPkId(id);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.setStatus(OperationStatus.VIEW);
        form.getView().showForm(param);
    }

    /**
     * Opens the row behind a list hyperlink. The event source must be a BillList; the key is taken
     * from its currently selected row.
     */
    public static void showTabView(AbstractFormPlugin form,
                                   String entity,
                                   HyperLinkClickArgs args) {
        // Cancels the default hyperlink handling, so only the tab opened here is shown.
        args.setCancel(true);
        BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
        Object selectedId = billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
        showTabView(form, entity, selectedId);
    }

    /**
     * Opens an empty bill in ADDNEW status in a modal dialog, with no close callback.
     */
    public static void showAddNew(AbstractFormPlugin form,
                                  String entity,
                                  Map<String, Object> params) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(entity);
        p.setCustomParams(params);
        p.getOpenStyle().setShowType(ShowType.Modal);
        p.setStatus(OperationStatus.ADDNEW);
        form.getView().showForm(p);
    }

    /**
     * The close callback is registered only when callback is not null; otherwise this behaves like
     * the three-argument showAddNew.
     */
    public static void showAddNew(AbstractFormPlugin form,
                                  String entity,
                                  Map<String, Object> params,
                                  String callback) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(entity);
        p.setCustomParams(params);
        p.getOpenStyle().setShowType(ShowType.Modal);
        if (callback != null) {
            p.setCloseCallBack(new CloseCallBack(form, callback));
        }
        p.setStatus(OperationStatus.ADDNEW);
        form.getView().showForm(p);
    }

    /**
     * The new import dialog gets the entity name under custom param entity and reports back
     * through the close callback importschema on the given plugin. Its caption embeds the entity
     * title looked up by FileResourceUtil.
     */
    public static void openImportForm(IFormPlugin form, IFormView view, String entityName) {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId("isc_dts_imp");
        showParameter.setCustomParam("entity", entityName);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.setCloseCallBack(new CloseCallBack(form, "importschema"));
        showParameter.setCaption(String.format(
                ResManager.loadKDString("导入 - %s",
                        "FormOpener_13",
                        "isc-iscb-platform-formplugin"),
                FileResourceUtil.getEntityTitle(entityName)));
        view.showForm(showParameter);
    }

    /**
     * The older upload form gets the entity under key entityName, not entity, and no caption, but
     * uses the same importschema callback name.
     */
    public static void openOldImportForm(IFormPlugin form, IFormView view, String entityName) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("isc_schema_upload");
        showParameter.setCustomParam("entityName", entityName);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.setCloseCallBack(new CloseCallBack(form, "importschema"));
        view.showForm(showParameter);
    }

    /**
     * Modal form built by getFormShowParameter; showClose decides whether the dialog shows its
     * close button.
     */
    public static void showForm(AbstractFormPlugin form,
                                String entity,
                                String caption,
                                Map<String, Object> params,
                                String callback,
                                boolean showClose) {
        FormShowParameter p = getFormShowParameter(form, entity, caption, params, callback);
        p.setShowClose(showClose);
        p.getOpenStyle().setShowType(ShowType.Modal);
        form.getView().showForm(p);
    }

    /**
     * Floating form whose close button is always hidden.
     */
    public static void showFloatForm(AbstractFormPlugin form,
                                     String entity,
                                     String caption,
                                     Map<String, Object> params,
                                     String callback) {
        FormShowParameter p = getFormShowParameter(form, entity, caption, params, callback);
        p.setShowClose(false);
        p.getOpenStyle().setShowType(ShowType.Floating);
        form.getView().showForm(p);
    }

    /**
     * Same as the six-argument showForm with the close button shown.
     */
    public static void showForm(AbstractFormPlugin form,
                                String entity,
                                String caption,
                                Map<String, Object> params,
                                String callback) {
        showForm(form, entity, caption, params, callback, true);
    }

    /**
     * Bare modal form: no caption, no close callback and no status set.
     */
    public static void showForm(AbstractFormPlugin form,
                                String entity,
                                Map<String, Object> params) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(entity);
        p.setCustomParams(params);
        p.getOpenStyle().setShowType(ShowType.Modal);
        form.getView().showForm(p);
    }

    /**
     * The caller picks both status and show type. The caption is set even when null, and there is
     * no close callback.
     */
    public static void showStatusForm(AbstractFormPlugin form,
                                      String entity,
                                      String caption,
                                      Map<String, Object> params,
                                      OperationStatus status,
                                      ShowType showType) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(entity);
        p.setCaption(caption);
        p.setCustomParams(params);
        p.setStatus(status);
        p.getOpenStyle().setShowType(showType);
        form.getView().showForm(p);
    }

    /**
     * Bill variant of showStatusForm that also sets the primary key.
     */
    @Deprecated
    public static void showStatusBill(AbstractFormPlugin form,
                                      String entity,
                                      Object id,
                                      Map<String, Object> params,
                                      OperationStatus status,
                                      ShowType showType) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(entity);
        p.setPkId(id);
        p.setCustomParams(params);
        p.setStatus(status);
        p.getOpenStyle().setShowType(showType);
        form.getView().showForm(p);
    }

    /**
     * Writes each title into its own map under $version before comparing, so both maps must be
     * mutable; the caller's maps are changed.
     */
    public static void showDiffComp(AbstractFormPlugin form,
                                    String entity,
                                    Map<String, Object> versionA,
                                    String titleA,
                                    Map<String, Object> versionB,
                                    String titleB) {
        versionA.put("$version", titleA);
        versionB.put("$version", titleB);
        showDiffComp(form, entity, versionA, versionB);
    }

    /**
     * Both version maps are changed in place: timestamps become text and the define_json_tag text
     * is replaced by a parsed object.
     */
    public static void showDiffComp(AbstractFormPlugin form,
                                    String entity,
                                    Map<String, Object> versionA,
                                    Map<String, Object> versionB) {
        // Timestamps are converted first, so the maps the diff form receives hold formatted text
        // instead of Timestamp objects.
        prehandleTimestamp(versionA);
        prehandleTimestamp(versionB);
        // The params map holds references to the same two maps, so the flow-diagram parsing done
        // after this still shows up in what the form receives.
        Map<String, Object> params = new HashMap<>();
        params.put("A", versionA);
        params.put("B", versionB);
        params.put("entity", entity);
        // 如果版本记录包含流程图，将流程图JSON解析为对象
        handleServiceFlowDiagram(versionA);
        handleServiceFlowDiagram(versionB);

        FormShowParameter p = new FormShowParameter();
        p.setFormId("isc_diff_comp");
        // Caption is the localized "difference comparison" text followed by the entity title.
        p.setCaption(String.format(
                ResManager.loadKDString("差异比较 - %s",
                        "FormOpener_14",
                        "isc-iscb-platform-formplugin"),
                FileResourceUtil.getEntityTitle(entity)));
        p.setCustomParams(params);
        p.getOpenStyle().setShowType(ShowType.Modal);
        form.getView().showForm(p);
    }

    /**
     * 前置处理timestamp，turn to string
     * 并递归处理集合中的map
     *
     * @param map map
     */
    private static void prehandleTimestamp(Map<String, Object> map) {
        // The formatter is created per call, so no SimpleDateFormat instance is shared between
        // threads. Output has year-month-day, then hour:minute:second and milliseconds.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        for (Map.Entry<String, Object> e : map.entrySet()) {
            Object value = e.getValue();
            if (value instanceof Timestamp) {
                // Replacing the value through the entry leaves the map's structure unchanged
                // during iteration. A Map stored directly as a value is not visited; only maps
                // inside collections are.
                e.setValue(sdf.format(value));
            } else if (value instanceof Collection) {
                prehandleTimestamp((Collection<?>)value);
            }
        }
    }

    /**
     * Only Map elements are handled; an element that is itself a collection is not descended into.
     */
    private static void prehandleTimestamp(Collection<?> list) {
        for (Object o : list) {
            if (o instanceof Map) {
                // The unchecked cast assumes the nested maps have String keys.
                prehandleTimestamp((Map<String, Object>)o);
            }
        }
    }

    private static void handleServiceFlowDiagram(Map<String, Object> data) {
        // Nothing changes when the value derived from define_json_tag is null; otherwise the key
        // is overwritten with the result of Json.toObject.
        String s = D.s(data.get("define_json_tag"));
        if (s != null) {
            data.put("define_json_tag", Json.toObject(s));
        }
    }

    /**
     * Uses pk_id as the matching key, so a tab opened earlier with the same entity and pk_id is
     * reused. The id reaches the new form only as custom param pk_id, not as a primary key.
     */
    public static void showTabForm(AbstractFormPlugin form,
                                   String entity,
                                   Object id) {
        Map<String, Object> params = new HashMap<>();
        params.put("pk_id", id);
        if (openTabIfExist(form, entity, params)) {
            return;
        }
        FormShowParameter param = new FormShowParameter();
        param.setFormId(entity);
        param.setCustomParam("pk_id", id);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.setStatus(OperationStatus.VIEW);
        form.getView().showForm(param);
    }

    /**
     * Reuse requires the same entity and every param entry equal. On reuse, caption and callback
     * are ignored.
     */
    public static void showTabForm(AbstractFormPlugin form,
                                   String entity,
                                   String caption,
                                   Map<String, Object> params,
                                   String callback) {
        if (openTabIfExist(form, entity, params)) {
            return;
        }

        FormShowParameter p = getFormShowParameter(form, entity, caption, params, callback);
        p.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        form.getView().showForm(p);
    }

    /**
     * Opens in a new window, with no check for an existing page.
     */
    public static void showNewWindow(AbstractFormPlugin form,
                                     String entity,
                                     String caption,
                                     Map<String, Object> params,
                                     String callback) {
        FormShowParameter p = getFormShowParameter(form, entity, caption, params, callback);
        p.getOpenStyle().setShowType(ShowType.NewWindow);
        form.getView().showForm(p);
    }

    /**
     * Shared builder for form id, custom params, caption and optional close callback; the show
     * type is left to the caller.
     */
    private static FormShowParameter getFormShowParameter(AbstractFormPlugin form, String entity, String caption, Map<String, Object> params, String callback) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(entity);
        p.setCustomParams(params);
        p.setCaption(caption);
        if (callback != null) {
            p.setCloseCallBack(new CloseCallBack(form, callback));
        }
        return p;
    }

    /**
     * Opens the bill in EDIT status in a new main tab on every call, with no duplicate check.
     */
    public static void showTabBill(AbstractFormPlugin form,
                                   String entity,
                                   String caption,
                                   Map<String, Object> params,
                                   String callback) {
        BillShowParameter p = setBillShowParameter(form, entity, caption, params, callback);
        p.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        form.getView().showForm(p);
    }

    /**
     * Same bill setup as showTabBill, shown as a modal dialog.
     */
    public static void showModalBill(AbstractFormPlugin form,
                                     String entity,
                                     String caption,
                                     Map<String, Object> params,
                                     String callback) {
        BillShowParameter p = setBillShowParameter(form, entity, caption, params, callback);
        p.getOpenStyle().setShowType(ShowType.Modal);
        form.getView().showForm(p);
    }

    /**
     * The dialog path used by reopenJob for the job executor.
     */
    public static void showModalForm(AbstractFormPlugin form,
                                     String entity,
                                     String caption,
                                     Map<String, Object> params,
                                     String callback) {
        FormShowParameter p = getFormShowParameter(form, entity, caption, params, callback);
        p.getOpenStyle().setShowType(ShowType.Modal);
        form.getView().showForm(p);
    }

    /**
     * Public builder that always sets EDIT status; the close callback is added only for a non-null
     * callback.
     */
    public static BillShowParameter setBillShowParameter(AbstractFormPlugin form, String entity, String caption, Map<String, Object> params, String callback) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(entity);
        p.setCustomParams(params);
        p.setCaption(caption);
        if (callback != null) {
            p.setCloseCallBack(new CloseCallBack(form, callback));
        }
        p.setStatus(OperationStatus.EDIT);
        return p;
    }

    /**
     * The caller supplies the tree or list form id and the bill form id; there is no existing-tab
     * check.
     */
    public static void showTreeForm(AbstractFormPlugin form,
                                    String formId,
                                    String billFormId,
                                    List<QFilter> filters) {
        ListShowParameter param = new ListShowParameter();
        param.setFormId(formId);
        param.setBillFormId(billFormId);
        param.getListFilterParameter().setQFilters(filters);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        form.getView().showForm(param);
    }

    /**
     * For the five entities listed, reuse needs an open tab whose MUTEX_OBJ_ID equals the text of
     * id. For any other entity the map is empty, so any open tab of that entity is activated
     * whatever its id. Example: isc_service_flow with id 42 matches only a tab holding "42".
     */
    public static void showTabViewIfNotExist(AbstractFormPlugin form, String entity, Object id) {
        HashMap<String, Object> map = new HashMap<>();
        if (("isc_service_flow".equals(entity)) || ("isc_data_copy_trigger".equals(entity)) || ("isc_data_copy".equals(entity)) || ("isc_solution_center".equals(entity)) ||("dbc_table_copy_log".equals(entity))) {
            // Stored as text because innerEdit stores MUTEX_OBJ_ID as text; a Long 42 would not
            // equal "42" under Objects.equals.
            map.put("MUTEX_OBJ_ID", String.valueOf(id));
        }
        if (openTabIfExist(form, entity, map)) {
            return;
        }
        innerEdit(form, entity, id,ShowType.MainNewTabPage, OperationStatus.VIEW);
    }

    /**
     * Always keys reuse on MUTEX_OBJ_ID, for every entity, and opens in EDIT status when no tab
     * matches.
     */
    public static void showMainEditIfNotExist(AbstractFormPlugin form, String entity, Object id) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("MUTEX_OBJ_ID", String.valueOf(id));
        if (openTabIfExist(form, entity, map)) {
            return;
        }
        innerEdit(form, entity, id,ShowType.MainNewTabPage, OperationStatus.EDIT);
    }

    /**
     * Modal edit with no existing-tab check; it still stamps MUTEX_OBJ_ID through innerEdit.
     */
    public static void showEdit(AbstractFormPlugin form, String entity, Object id) {
        innerEdit(form, entity, id,ShowType.Modal, OperationStatus.EDIT);
    }

    /**
     * Only isc_service_flow looks for an existing tab by MUTEX_OBJ_ID; every other entity always
     * opens a new edit tab.
     */
    public static void showTabEdit(AbstractFormPlugin form, String entity, Object id) {
        if (("isc_service_flow".equals(entity))) {
            HashMap<String, Object> map = new HashMap<>();
            map.put("MUTEX_OBJ_ID", String.valueOf(id));
            if (openTabIfExist(form, entity, map)) {
                return;
            }
        }
        innerEdit(form, entity, id,ShowType.MainNewTabPage, OperationStatus.EDIT);
    }

    /**
     * Every bill opened here carries MUTEX_OBJ_ID as the text of id, which is the value the
     * params-based tab lookup later compares. A null id is stored as the text null.
     */
    private static void innerEdit(AbstractFormPlugin form, String entity, Object id, ShowType type, OperationStatus operationStatus) {
        BillShowParameter param = new BillShowParameter();
        param.setFormId(entity);
        param.setPkId(id);
        param.getOpenStyle().setShowType(type);
        param.setCustomParam("MUTEX_OBJ_ID", String.valueOf(id));
        param.setStatus(operationStatus);
        form.getView().showForm(param);
    }

    /**
     * The caption is the cascaded exception message, and the detail is whatever
     * ShowStackTraceUtil.getErrorMsg builds from the throwable.
     */
    public static void showErrorMessage(IFormView view, Throwable e) {
        String details = ShowStackTraceUtil.getErrorMsg(e);
        showErrorMessage(view, StringUtil.getCascadeMessage(e), details);
    }

    /**
     * The message is passed through StringUtil.trim with a limit of 50. The detail is shown in
     * full when stack traces are allowed or when it does not look like a stack trace. Otherwise
     * only its first line is kept, followed by a localized notice that stack viewing is disabled.
     */
    public static void showErrorMessage(IFormView view, String title, String detail) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("isc_biz_message");
        Map<String, Object> params = new HashMap<>(2);
        params.put("message", StringUtil.trim(title, 50));
        if (ShowStackTraceUtil.isShowStackTrace()) {
            params.put("detail", detail);
        } else if (isStackTrace(detail)) {
            int i = detail.indexOf('\n');
            // Example: detail "X: boom\n\tat kd.isc.A" keeps "X: boom". When the detail has no
            // newline, or starts with one, the title is used instead.
            String shortDetail = i <= 0 ? title : detail.substring(0, i);
            params.put("detail",
                    shortDetail + "\r\n\r\n" +
                            ResManager.loadKDString("非常抱歉，当前环境已被管理员禁止查看错误堆栈信息。",
                                    "FormOpener_15",
                                    "isc-iscb-platform-formplugin"));
        } else {
            params.put("detail", detail);
        }
        p.setCustomParams(params);
        p.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(p);
    }

    /**
     * Counts as a stack trace only when a frame line (tab plus "at ") names a class under kd.isc.,
     * kd.bos. or java.lang.; frames from other packages alone do not count, and null is false.
     */
    public static boolean isStackTrace(String detail) {
        if (detail == null) {
            return false;
        }
        return detail.contains("\tat kd.isc.") || detail.contains("\tat kd.bos.") || detail.contains("\tat java.lang.");
    }

    /**
     * Shows the text in the modal content dialog under key content, with the given caption.
     */
    public static void showInfo(IFormView view, String info, String caption) {
        Map<String, Object> params = new HashMap<>(2);
        params.put("content", info);

        FormShowParameter p = new FormShowParameter();
        p.setFormId("isc_text_content_dialog");
        p.setCustomParams(params);
        p.setCaption(caption);
        p.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(p);
    }

    /**
     * Uses the platform message box with the default message type; details are passed as the
     * second text.
     */
    public static void showMessage(AbstractFormPlugin form, String title, String details) {
        form.getView().showMessage(title, details, MessageTypes.Default);
    }

    /**
     * The given keys are preset as the selected rows. A CloseCallBack is created even when
     * callback is null, and the arguments to createShowListForm are passed as they stand.
     */
    public static void showListForSelected(AbstractFormPlugin form,
                                           String entity,
                                           String caption,
                                           Object[] pks,
                                           Map<String, Object> params,
                                           String callback) {
        ListShowParameter parameter = ShowFormHelper.createShowListForm(entity, false, 0);
        parameter.setCloseCallBack(new CloseCallBack(form, callback));
        parameter.setSelectedRows(pks);
        parameter.setCaption(caption);
        parameter.setCustomParams(params);
        form.getView().showForm(parameter);
    }

    /**
     * Tab reuse compares entity and filters only; the app id iscb, also put in custom param appid,
     * plays no part in the match.
     */
    public static void showTreeFormAddAppId(AbstractFormPlugin form,
                                            String formId,
                                            String billFormId,
                                            String caption,
                                            List<QFilter> filters) {
        if (openTabIfExist(form, billFormId, filters)) {
            return;
        }
        ListShowParameter param = new ListShowParameter();
        param.setFormId(formId);
        param.setBillFormId(billFormId);
        param.getListFilterParameter().setQFilters(filters);
        param.setAppId("iscb");
        param.setCaption(caption);
        param.setCustomParam("appid", "iscb");
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        form.getView().showForm(param);
    }

    /**
     * bos_list counterpart of showTreeFormAddAppId: same reuse rule and the same iscb app id and
     * appid param.
     */
    public static void openBillListAddAppId(AbstractFormPlugin form, String entity, String caption, List<QFilter> filters) {
        if (openTabIfExist(form, entity, filters)) {
            return;
        }
        ListShowParameter param = new ListShowParameter();
        param.setBillFormId(entity);
        param.setFormId(BOS_LIST);
        param.setAppId("iscb");
        param.setCaption(caption);
        param.setCustomParam("appid", "iscb");
        param.getListFilterParameter().setQFilters(filters);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        form.getView().showForm(param);
    }

    /**
     * Opens in view status with a caller-chosen show type and no existing-tab check; the app id
     * iscb is set both as app id and as custom param appid.
     */
    public static void openBillAddAppId(AbstractFormPlugin form, String entity, String caption, Object pk, ShowType type) {
        BaseShowParameter param = new BaseShowParameter();
        param.setBillStatus(BillOperationStatus.VIEW);
        param.setFormId(entity);
        param.setPkId(pk);
        param.setAppId("iscb");
        param.setCaption(caption);
        param.setCustomParam("appid", "iscb");
        param.getOpenStyle().setShowType(type);
        form.getView().showForm(param);
    }

    /**
     * Loads only the database_type field of the isc_database_link record. DatabaseType.getForm
     * maps that type to the form to open, so different database types open different forms for the
     * same id.
     */
    public static void showDatabaseLinkForm(AbstractFormPlugin form, Object id) {
        BillShowParameter param = new BillShowParameter();
        DynamicObject ds = BusinessDataServiceHelper.loadSingle(id, "isc_database_link", "database_type");
        param.setFormId(DatabaseType.getForm(ds.getString("database_type")));
        param.setPkId(id);
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setStatus(OperationStatus.VIEW);
        form.getView().showForm(param);
    }

    /**
     * Goes through showTabForm, so an open editor tab whose flow, ENTITY and editable params are
     * all equal is activated instead. flow is stored as a boxed Long and matches only an equal
     * Long.
     */
    public static void showFlowDiagramEditor(AbstractFormPlugin form, long id) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("flow", id);
        params.put("ENTITY", "isc_service_flow");
        params.put("editable", Boolean.TRUE);
        showTabForm(form, "isc_service_flow_editor", ResManager.loadKDString("流程图", "FormOpener_11", "isc-iscb-platform-formplugin"), params, null);
    }

    /**
     * Delegates with no filters and the flat list form.
     */
    public static void showF7(AbstractFormPlugin form, String entity, String callback, boolean multiSelect) {
        showF7(form, entity, null, callback, multiSelect);
    }

    /**
     * Delegates with no filters, keeping the tree choice.
     */
    public static void showF7(AbstractFormPlugin form, String entity, String callback, boolean multiSelect, boolean isTreeList) {
        showF7(form, entity, null, callback, multiSelect, isTreeList);
    }

    /**
     * Delegates with the flat list form.
     */
    public static void showF7(AbstractFormPlugin form, String entity, QFilter[] filters, String callback, boolean multiSelect) {
        showF7(form, entity, filters, callback, multiSelect, false);
    }

    /**
     * Opens a lookup list in a 960 by 580 pixel modal without a title. Tree lists use
     * bos_templatetreelistf7 and others bos_listf7. Filters are applied only when the array is
     * non-empty, and the close callback is always registered with the given name.
     */
    public static void showF7(AbstractFormPlugin form, String entity, QFilter[] filters, String callback, boolean multiSelect, boolean isTreeList) {
        ListShowParameter param = new ListShowParameter();
        param.setBillFormId(entity);
        // 对于树
        if (isTreeList) {
            param.setFormId("bos_templatetreelistf7");
        } else {
            param.setFormId("bos_listf7");
        }
        StyleCss css = new StyleCss();
        css.setWidth("960px");
        css.setHeight("580px");
        param.getOpenStyle().setInlineStyleCss(css);
        param.setLookUp(true);
        param.setShowTitle(false);
        param.setMultiSelect(multiSelect);
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCloseCallBack(new CloseCallBack(form, callback));
        if (filters != null && filters.length > 0) {
            param.getListFilterParameter().setQFilters(Arrays.asList(filters));
        }
        form.getView().showForm(param);
    }

    /**
     * 以自定义宽高的弹窗查看单据
     */
    public static void showSpecificSizeView(AbstractFormPlugin form,
                                String entity,
                                Object id,
                                String width,
                                String height) {
        BillShowParameter param = new BillShowParameter();
        param.setFormId(entity);
        param.setPkId(id);
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setStatus(OperationStatus.VIEW);
        // The view trace is left enabled, as in the three-argument showView.
        param.setCustomParam("disable_view_trace", false);
        // Width and height are set on the form config obtained for the entity, and that config is
        // then attached to this show parameter.
        FormConfig fc = FormMetadataCache.getFormConfig(entity);
        fc.setWidth(new LocaleString(width));
        fc.setHeight(new LocaleString(height));
        param.setFormConfig(fc);
        form.getView().showForm(param);
    }

    /**
     * Delegates with a null app id, so the form opens with no app id set here.
     */
    public static void showAppIdTabForm(AbstractFormPlugin form,
                                        String entity,
                                        String caption,
                                        Map<String, Object> params) {
        showAppIdTabFormWithAppId(form, entity, caption, params, null);
    }

    /**
     * 以新页签打开表单，appId不为空时设置到打开参数中；已存在相同页签时直接激活
     */
    public static void showAppIdTabFormWithAppId(AbstractFormPlugin form,
                                                 String entity,
                                                 String caption,
                                                 Map<String, Object> params,
                                                 String appId) {
        // Reuse compares entity and params only; appId and caption are not applied to a reused
        // tab.
        if (openTabIfExist(form, entity, params)) {
            return;
        }

        FormShowParameter p = new FormShowParameter();
        p.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        p.setFormId(entity);
        p.setCustomParams(params);
        p.setCaption(caption);
        // A null appId leaves the parameter's app id untouched.
        if (appId != null) {
            p.setAppId(appId);
        }
        form.getView().showForm(p);
    }

    /**
     * Blocks the calling thread for two seconds before reading. An interruption is only logged,
     * and the method goes on to read anyway.
     */
    public static void showStackTraceForm(AbstractFormPlugin form, long id) {
        try {
            // 先睡眠2s再读取堆栈信息
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            LOG.warn(e.getMessage());
        }
        QFilter filter = new QFilter("id", "=", id);
        // Reads only remark_tag of the job instance with the given id, going through the cache
        // loader.
        DynamicObject dataEntity = BusinessDataServiceHelper.loadSingleFromCache("isc_job_inst", "remark_tag", new QFilter[]{filter});
        Map<String, Object> params = new HashMap<>();
        // When the value derived from remark_tag is null, a localized hint asking the user to
        // close and retry is shown instead of the stored text.
        if (D.s(dataEntity.getString("remark_tag"))==null){
            params.put("content", ResManager.loadKDString("当前堆栈信息为空，请重新关闭弹窗后重新点击“当前调用堆栈”按钮尝试获取对应的堆栈信息。","FormOpener_17","isc-iscb-platform-formplugin"));
        }else {
            params.put("content", dataEntity.getString("remark_tag"));
        }
        // Shown through the five-argument showForm: a modal with its close button and no close
        // callback.
        showForm(form, "isc_text_content_dialog", ResManager.loadKDString("堆栈信息","FormOpener_16","isc-iscb-platform-formplugin"), params, null);
    }
}
