/*
 * Drives the edit form for one solution-library entry: it toggles admin-only controls, lets the
 * user pick main resources and labels through picker dialogs, and keeps the preset flag consistent
 * with the chosen resources. A save first validates and fills derived fields such as the resource
 * count. It then switches the page to read-only HTML display and, if resources changed, runs a
 * background job that refreshes the referenced resources. Dialog results return through
 * closedCallBack and confirmCallBack, keyed by the callback ids set when each dialog opens. A
 * page-cache flag records resource edits between the grid operations and the next save.
 */
package kd.isc.iscb.formplugin.solution;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.Html;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.IDService;
import kd.bos.list.ListShowParameter;
import kd.bos.login.utils.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.imp.FileResourceUtil;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.JobInfo;
import kd.isc.iscb.platform.core.solution.SolutionUtil;
import kd.isc.iscb.platform.core.solution.UpdateRefResourceJob;
import kd.isc.iscb.platform.core.util.DynamicObjectUtil;
import kd.isc.iscb.platform.core.util.ExportAndImportFormUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.misc.SystemContext;

/**
 * 方案库管理插件
 */
public class SolutionCenterManageFormPlugin extends AbstractFormPlugin {
    /**
     * Field key of the rich-text editor used in edit mode; its text is copied into detail_tag on
     * save and shown again through the HTML control afterwards.
     */
    private static final String RICHTEXT_DETAIL = "richtext_detail";
    private static final String KEY_WORDS = "key_words";
    private static final String SOURCE = "source";
    private static final String CONNECT_SYSTEM_NAME = "connect_system_name";
    private static final String ISPRESET = "ispreset";
    private static final String BRIEF_PANEL = "brief_panel";
    private static final String HTML_DETAIL = "html_detail";
    /**
     * Page-cache key set to "true" whenever main resources are added or deleted; after a save, the
     * referenced-resource job runs only while it is set, and it is cleared when that job's dialog
     * closes.
     */
    private static final String RES_CHANGED = "res_changed";
    /**
     * Marker looked for in the joined keyword text; when found, the admin view shows the extra
     * image panel.
     */
    private static final String FREEMARK_TEXT = "免费";
    /**
     * Entity types whose main resources, if marked READ_ONLY, still let the solution be flagged as
     * preset; see controlIsPreset.
     */
    private static final Set<String> PRESETCHECKSET = new HashSet<String>(
            Arrays.asList("isc_service_flow", "isc_metadata_schema", "isc_data_copy", "isc_apic_script"));

    @Override
    public void initialize() {
        super.initialize();
        // Admins see delete, modify, resource update and export, and lose flexpanelap; every other
        // user sees the reverse, so both branches must name the same controls.
        if ("admin".equals(System.getProperty("solution.user.type"))) {
            this.getView().setVisible(true, "delete", "bar_modify", "update_res", "export");
            this.getView().setVisible(false, "flexpanelap");
        } else {
            this.getView().setVisible(true, "flexpanelap");
            this.getView().setVisible(false, "delete", "bar_modify", "update_res", "export");

        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        if ("admin".equals(System.getProperty("solution.user.type"))) {
            // D.s may turn the empty string from getKeyWords into null, so the null check below
            // covers a solution with no keywords.
            Object keyWords = D.s(getKeyWords());
            if (keyWords != null && ((String) keyWords).contains(FREEMARK_TEXT)) {
                // The image URL is built from the domain context URL with "localhost" swapped for
                // this machine's network address, so a browser on another host can load the
                // picture.
                String url = UrlService.getDomainContextUrl().replace("localhost", NetUtil.getLocalAddress())
                        + "/kingdee/isc/solution_images/";
                this.getModel().setValue("freemark1", url + "freemark.png");
                this.getView().setVisible(false, "flex_freemark");
                this.getView().setVisible(true, "flex_freemark1");
            } else {
                this.getView().setVisible(false, "flex_freemark", "flex_freemark1");
            }
        }
        // Runs for every user: the preset checkbox is enabled only when controlIsPreset allows it,
        // and that call may also force the stored value to false.
        this.getView().setEnable(controlIsPreset(), ISPRESET);
    }

    /**
     * Splits the comma-separated key_words value, keeps only the parts D.s does not reduce to
     * null, and joins them with '、'; for example "a,b" becomes "a、b". Returns "" when the field is
     * null.
     */
    private Object getKeyWords() {
        String key_words = D.s(this.getModel().getValue(KEY_WORDS));
        if (key_words == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        String[] split = StringUtil.split(key_words, ',');
        for (String s : split) {
            if (D.s(s) != null) {
                // Add the separator only once text is present, so neither a leading nor a doubled
                // separator appears.
                if (sb.length() > 0) {
                    sb.append('、');
                }
                sb.append(s);
            }
        }
        return sb.toString();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers clicks on the three text fields, which open pickers instead of accepting typed
        // input.
        this.addClickListeners(KEY_WORDS, SOURCE, CONNECT_SYSTEM_NAME);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctrl = (Control) evt.getSource();
        String operateKey = ctrl.getKey();
        // Each picker's callback id is handled in closedCallBack, which writes the chosen names
        // back into the same field; the last argument is true for keywords and connection types
        // and false for source.
        if (KEY_WORDS.equals(operateKey)) {
            FormOpener.showF7(this, "isc_solution_keywords", "select_keywords", true);
        } else if (SOURCE.equals(operateKey)) {
            FormOpener.showF7(this, "isc_solution_source", "select_source", false);
        } else if (CONNECT_SYSTEM_NAME.equals(operateKey)) {
            FormOpener.showF7(this, "isc_connection_type", "select_connection_type", true);
        }
    }

    /**
     * Opens the resource picker as a 1200x700 modal multi-select list with filters hidden; the
     * selected rows come back under "select_res" and are merged by addResources.
     */
    private void showF7() {

        ListShowParameter p = new ListShowParameter();
        p.setFormId("isc_resource_f7");
        p.getOpenStyle().setShowType(ShowType.Modal);
        p.setF7Style(0);
        p.setMultiSelect(true);
        p.setShowTitle(true);
        p.setHasRight(true);
        StyleCss css = new StyleCss();
        css.setWidth("1200px");
        css.setHeight("700px");
        p.getOpenStyle().setInlineStyleCss(css);
        p.setCloseCallBack(new CloseCallBack(this, "select_res"));
        p.setShowFilter(false);
        p.setShowQuickFilter(false);
        this.getView().showForm(p);

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof Save) {
            // checkSave can cancel the save to show a preset confirmation; choosing Yes sets
            // confirmSave and re-invokes save, which then passes this check.
            boolean check = checkSave(args);
            if (!check) {
                args.setCancel(true);
                return;
            }
            // The confirmation flag is dropped once a save gets through, so the next save will ask
            // again.
            this.getView().getPageCache().remove("confirmSave");
            this.getModel().setValue("freemark", "");
            RichTextEditor editor = this.getView().getControl(RICHTEXT_DETAIL);
            // Editor text is copied only when non-null, so a save made while the editor is hidden
            // keeps the stored detail_tag.
            String text = D.s(editor.getText());
            if (text != null) {
                this.getModel().setValue("detail_tag", text);
            }
            DynamicObject obj = this.getModel().getDataEntity(true);
            // The resource count is main plus referenced rows; for example, 3 main and 5
            // referenced rows store res_count 8.
            int count = obj.getDynamicObjectCollection("main_resources").size()
                    + obj.getDynamicObjectCollection("ref_resources").size();
            obj.set("res_count", count);
            // Package size is recomputed on the data entity, and only the size field is redrawn.
            SolutionUtil.evalPackageSize(obj);
            this.getView().updateView("size");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if ("export".equals(operateKey)) {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("export", this);
            // The export itself runs in confirmCallBack under the "export" id, and only after the
            // user answers Yes.
            this.getView().showConfirm(ResManager.loadKDString("确认发布并导出？", "SolutionCenterManageFormPlugin_0",
                    "isc-iscb-platform-formplugin"), MessageBoxOptions.YesNo,
                    confirmCallBacks);
        } else if ("update_res".equals(operateKey)) {
            // Only successfully processed keys are used; updateResources does nothing when the
            // list is empty and otherwise uses the first key.
            List<Object> pkIds = args.getOperationResult().getSuccessPkIds();
            updateResources(pkIds);
        } else if ("save".equals(operateKey) && args.getOperationResult() != null
                && args.getOperationResult().isSuccess()) {
            executeAfterSave(args);
        } else if ("modify".equals(operateKey)) {
            executeAfterModify();
        } else if ("add_main_res".equals(operateKey)) {
            showF7();
        } else if ("delete_main_res".equals(operateKey)) {
            // Deleting main rows can change whether preset is allowed, and the flag makes the next
            // save rebuild referenced resources.
            this.getView().setEnable(controlIsPreset(), ISPRESET);
            this.getPageCache().put(RES_CHANGED, "true");
        } else if ("update_ref".equals(operateKey)) {
            // An id of 0 means the entry has never been saved, so there is no stored solution for
            // the job to update yet.
            if (D.l(this.getModel().getValue("id")) == 0) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请先保存再更新引用资源关系", "SolutionCenterManageFormPlugin_1",
                                "isc-iscb-platform-formplugin"));
            } else {
                updateRefResources(this.getModel().getValue("id"));
            }
        }
    }

    /**
     * Puts the form into edit mode and swaps the read-only HTML and brief panel for the rich-text
     * editor, loaded from detail_tag.
     */
    private void executeAfterModify() {
        this.getView().setStatus(OperationStatus.EDIT);

        this.getView().setVisible(Boolean.TRUE, RICHTEXT_DETAIL);
        this.getView().setVisible(Boolean.FALSE, BRIEF_PANEL, HTML_DETAIL);

        RichTextEditor editor = this.getView().getControl(RICHTEXT_DETAIL);
        editor.setText(D.s(this.getModel().getValue("detail_tag")));
        this.getView().updateView(RICHTEXT_DETAIL);
    }

    /**
     * Decides whether the preset flag may be set. In a proc environment every main resource must
     * have an $entityname in PRESETCHECKSET and protect_level READ_ONLY. With no rows, or at the
     * first row that fails, it returns false and also writes false into ispreset. Example: rows
     * isc_service_flow/READ_ONLY and isc_data_copy with any other level give false at the second
     * row. Outside a proc environment it returns true and leaves the model alone.
     */
    private Boolean controlIsPreset() {
        Boolean isAllowPreset = Boolean.FALSE;
        if (SystemContext.isProcEnv()) {
            DynamicObjectCollection entries = this.getModel().getDataEntity(true)
                    .getDynamicObjectCollection("main_resources");
            if (entries.isEmpty()) {
                this.getModel().setValue(ISPRESET, isAllowPreset);
                return isAllowPreset;
            }
            for (DynamicObject entry : entries) {
                String json = D.s(entry.get("main_res_content_tag"));
                // The content JSON is the map built in addResources, which carries $entityname
                // beside the resource's own fields.
                Map<String, Object> mainContent = (Map<String, Object>) Json.toObject(json);
                String protect_level = D.s(mainContent.get("protect_level"));
                String entityName = D.s(mainContent.get("$entityname"));
                if (PRESETCHECKSET.contains(entityName) && "READ_ONLY".equals(protect_level)) {
                    // A passing row does not end the loop; the remaining rows must pass too.
                    isAllowPreset = Boolean.TRUE;
                } else {
                    isAllowPreset = Boolean.FALSE;
                    this.getModel().setValue(ISPRESET, isAllowPreset);
                    return isAllowPreset;
                }
            }
        }

        else

        {
            isAllowPreset = Boolean.TRUE;
        }
        return isAllowPreset;
    }

    /**
     * Moves the page back to view mode after a successful save and shows detail_tag as HTML. When
     * resources changed, it starts the referenced-resource update for the first saved key.
     */
    private void executeAfterSave(AfterDoOperationEventArgs args) {
        this.getView().setStatus(OperationStatus.VIEW);

        // Caches the current show parameters after the switch to view status.
        this.getView().cacheFormShowParameter();

        this.getView().setVisible(Boolean.FALSE, RICHTEXT_DETAIL);
        this.getView().setVisible(Boolean.TRUE, BRIEF_PANEL, HTML_DETAIL);

        Html html = this.getView().getControl(HTML_DETAIL);
        html.setConent(D.s(this.getModel().getValue("detail_tag")));
        this.getView().updateView(HTML_DETAIL);

        OperationResult result = args.getOperationResult();
        if (result != null && !result.getSuccessPkIds().isEmpty()) {
            // Without the change flag the job is skipped; the flag is cleared only in the
            // "update_ref" close callback.
            if (D.x(this.getPageCache().get(RES_CHANGED)) == false) {
                // 资源没有变更，不重新检查了
                return;
            }
            updateRefResources(result.getSuccessPkIds().get(0));
        } else {
            this.getView().showTipNotification(
                    ResManager.loadKDString("保存失败。", "SolutionCenterManageFormPlugin_2", "isc-iscb-platform-formplugin"));
        }
    }

    /**
     * Collects each main row's pk, its type key as a string and its number, plus the form's size.
     * These go with the solution id into the JSON parameter of the update job.
     */
    private void updateRefResources(Object pkId) {
        DynamicObjectCollection entries = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection("main_resources");

        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(entries.size());
        for (DynamicObject entry : entries) {
            Map<String, Object> map = new HashMap<String, Object>(2);
            map.put("main_res_pk", entry.get("main_res_pk"));
            String entity = D.s(entry.getDynamicObject("main_res_type").getPkValue());
            map.put("main_res_type", entity);
            map.put("main_res_number", entry.get("main_res_number"));
            list.add(map);
        }

        Map<String, Object> param = new HashMap<String, Object>(4);
        param.put("id", pkId);
        param.put("main_resources", list);
        param.put("size", this.getModel().getValue("size"));
        updateRef(param);
    }

    /**
     * Looks up existing jobs under this job's owner id; if one is found it reopens the first one's
     * progress dialog instead of starting a second run. Both paths report back under "update_ref".
     */
    private void updateRef(Map<String, Object> param) {
        UpdateRefResourceJob job = new UpdateRefResourceJob(
                ResManager.loadKDString("引用资源更新", "SolutionCenterManageFormPlugin_3", "isc-iscb-platform-formplugin"),
                Json.toString(param));
        List<JobInfo> jobs = JobEngine.getJobsWithOwnerId(job.getOwnerId());
        if (jobs.isEmpty()) {
            // 没有正在执行的任务
            FormOpener.startJob(this, job, "update_ref");
        } else {
            FormOpener.reopenJob(this, jobs.get(0).getId(), job.getTitle(), "update_ref");
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        if (MessageBoxResult.Yes == evt.getResult()) {
            if ("export".equals(evt.getCallBackId())) {
                // Builds the export zip for the saved id and sends it to the browser, then
                // refreshes the form.
                File zipFile = SolutionUtil.export2(this.getModel().getValue("id"));
                ExportAndImportFormUtil.download(this.getView(), zipFile.getAbsolutePath());
                this.getView().showSuccessNotification(
                        ResManager.loadKDString("导出成功。", "SolutionCenterManageFormPlugin_4", "isc-iscb-platform-formplugin"));
                this.getView().invokeOperation("refresh");
            }
            if ("presetSave".equals(evt.getCallBackId())) {
                // Sets the bypass flag before re-invoking save, so checkSave accepts the retried
                // save without asking again.
                this.getView().getPageCache().put("confirmSave", "true");
                this.getView().invokeOperation("save");
            }
        }
    }

    /**
     * Runs the update comparison only when every main resource still exists in its source entity;
     * otherwise it shows the list of missing ones for 3000 ms and opens nothing.
     */
    private void updateResources(List<Object> pkIds) {
        if (!pkIds.isEmpty()) {
            String info = getNotExistedResources();
            if (info.length() > 0) {
                this.getView()
                        .showTipNotification(String.format(
                                ResManager.loadKDString("%s请先将其移除。", "SolutionCenterManageFormPlugin_15",
                                        "isc-iscb-platform-formplugin"),
                                info), 3000);
            } else {
                updateSource(pkIds.get(0));
            }
        }
    }

    /**
     * Saves a fresh comparison record and opens it in a modal edit window, passing its id as
     * MUTEX_OBJ_ID. closedCallBack refreshes only when the window returns "UPDATED".
     */
    private void updateSource(Object pk) {
        long id = saveResourceCompare(D.l(pk));
        BillShowParameter param = new BillShowParameter();
        param.setFormId("isc_resource_compare");
        param.setPkId(id);
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCustomParam("MUTEX_OBJ_ID", String.valueOf(id));
        param.setStatus(OperationStatus.EDIT);
        param.setCaption(ResManager.loadKDString("方案对比", "SolutionCenterManageFormPlugin_6", "isc-iscb-platform-formplugin"));
        param.setCloseCallBack(new CloseCallBack(this, "solution_update"));
        this.getView().showForm(param);
    }

    /**
     * Copies the stored solution's main rows, marked UPDATE, and referenced rows, marked INSERT,
     * into a new isc_resource_compare record with progress READY. It saves that record and returns
     * its generated id.
     */
    private static long saveResourceCompare(long pkValue) {
        DynamicObject solution = BusinessDataServiceHelper.loadSingle(pkValue, "isc_solution_center_m");
        DynamicObjectCollection mainEntries = solution.getDynamicObjectCollection("main_resources");
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject("isc_resource_compare");
        DynamicObjectCollection main = object.getDynamicObjectCollection("main_resources");

        long billId = IDService.get().genLongId();
        object.set("id", billId);
        // The number is a 32-bit Murmur hash of a random UUID, giving each comparison record a
        // fresh code.
        object.set("number", Hash.mur32(UUID.randomUUID().toString()));
        object.set("solution", solution);
        object.set("progress", "READY");
        object.set("modifytime", D.t(System.currentTimeMillis()));
        object.set("modifier", RequestContext.get().getUserId());

        for (DynamicObject e : mainEntries) {
            DynamicObject item = main.addNew();
            item.set("main_importing_operation", "UPDATE");
            item.set("main_res_number", e.get("main_res_number"));
            item.set("main_res_name", e.get("main_res_name"));
            String pk = D.s(e.get("main_res_pk"));
            item.set("main_res_pk", pk);
            DynamicObject type = e.getDynamicObject("main_res_type");
            item.set("main_res_type", type);
            item.set("main_res_time", D.t(e.get("main_res_time")));
            String content = e.getString("main_res_content_tag");
            item.set("main_res_content_tag", content);
            // Size is the character length of the stored content JSON, the same measure
            // addResources uses.
            item.set("main_res_size", content.length());
            item.set("main_res_remark", e.get("main_res_remark"));
        }

        DynamicObjectCollection refEntries = solution.getDynamicObjectCollection("ref_resources");
        DynamicObjectCollection ref = object.getDynamicObjectCollection("ref_resources");

        for (DynamicObject e : refEntries) {
            DynamicObject item = ref.addNew();
            item.set("ref_importing_operation", "INSERT");
            item.set("ref_res_number", e.get("ref_res_number"));
            item.set("ref_res_name", e.get("ref_res_name"));
            String pk = D.s(e.get("ref_res_pk"));
            DynamicObject type = e.getDynamicObject("ref_res_type");
            item.set("ref_res_type", type);
            item.set("ref_res_time", D.t(e.get("ref_res_time")));
            item.set("ref_res_pk", pk);
            String content = e.getString("ref_res_content_tag");
            item.set("ref_res_content_tag", content);
            item.set("ref_res_size", content.length());
        }

        SaveServiceHelper.save(new DynamicObject[] { object });
        return billId;
    }

    /**
     * Checks each main row by parsing its stored pk for its type and testing existence. For each
     * missing row it appends a localized line with its number and the entity's display name,
     * ending in CRLF; an empty result means all exist.
     */
    private String getNotExistedResources() {
        StringBuilder sb = new StringBuilder();
        DynamicObjectCollection mainResources = this.getModel().getEntryEntity("main_resources");
        for (DynamicObject o : mainResources) {
            DynamicObject type = o.getDynamicObject("main_res_type");
            String entity = D.s(type.getPkValue());
            Object id = FileResourceUtil.parseResPK(D.s(o.get("main_res_pk")), entity);
            boolean exists = QueryServiceHelper.exists(entity, id);
            if (!exists) {
                String entityName = EntityMetadataCache.getDataEntityType(entity).getDisplayName().getLocaleValue();
                sb.append(
                        String.format(
                                ResManager.loadKDString("编码为：%1$s的主资源%2$s已不存在；",
                                        "SolutionCenterManageFormPlugin_7",
                                        "isc-iscb-platform-formplugin"),
                                o.get("main_res_number"),
                                entityName))
                        .append("\r\n");
            }
        }
        return sb.toString();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        // Handled before the null check because the job dialog is acted on whether or not it
        // returns data. Clearing the change flag stops the next save from rerunning the job unless
        // resources change again.
        if ("update_ref".equals(actionId)) {
            this.getPageCache().remove(RES_CHANGED);
            this.getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("引用资源更新完成。", "SolutionCenterManageFormPlugin_10", "isc-iscb-platform-formplugin"));
            this.getView().invokeOperation("refresh");
        }
        Object returnData = e.getReturnData();
        if (returnData == null) {
            return;
        }
        if ("select_res".equals(actionId)) {
            addResources((ListSelectedRowCollection) returnData);
        } else if ("refresh_solution".equals(actionId)) {
            if (D.x(returnData)) {
                this.getView().invokeOperation("refresh");
            }
        } else if ("select_keywords".equals(actionId) && returnData instanceof ListSelectedRowCollection) {
            String s = getSelectedName((ListSelectedRowCollection) returnData);
            getModel().setValue("key_words", s);
        } else if ("select_source".equals(actionId) && returnData instanceof ListSelectedRowCollection) {
            String s = getSelectedName((ListSelectedRowCollection) returnData);
            getModel().setValue("source", s);
        } else if ("solution_update".equals(actionId)) {
            if ("UPDATED".equals(returnData)) {
                this.getView().showSuccessNotification(
                        ResManager.loadKDString("资源更新完成。", "SolutionCenterManageFormPlugin_11", "isc-iscb-platform-formplugin"));
                this.getView().invokeOperation("refresh");
            }
        } else if ("select_connection_type".equals(actionId) && returnData instanceof ListSelectedRowCollection) {
            String s = getSelectedName((ListSelectedRowCollection) returnData);
            getModel().setValue("connect_system_name", s);
        }
    }

    /**
     * Joins the display names of the picked rows with '、'; picking A then B gives "A、B", and an
     * empty selection gives "".
     */
    private String getSelectedName(ListSelectedRowCollection returnData) {
        StringBuilder sb = new StringBuilder();
        for (ListSelectedRow row : (ListSelectedRowCollection) returnData) {
            if (sb.length() > 0) {
                sb.append('、');
            }
            sb.append(row.getName());
        }
        return sb.toString();
    }

    /**
     * Merges picked resources into the main grid, keyed by type and pk. A row already present is
     * overwritten in place rather than added twice, so picking the same resource again just
     * refreshes its data.
     */
    private void addResources(ListSelectedRowCollection collection) {
        DynamicObjectCollection entries = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection("main_resources");
        Map<String, DynamicObject> objectMap = convertToMap(entries);
        for (ListSelectedRow row : collection) {
            Object resourcesId = row.getPrimaryKeyValue();
            String entity = row.getFormID();
            String key = SolutionUtil.getFullKey(entity, resourcesId);
            DynamicObject existedRes = objectMap.get(key);
            DynamicObject item;
            if (existedRes != null) {
                item = existedRes;
            } else {
                item = entries.addNew();
            }
            // Each pick is reloaded in full from its own entity so the snapshot holds current
            // field values, not just the list columns.
            DynamicObject res = BusinessDataServiceHelper.loadSingle(resourcesId, entity);
            item.set("main_res_type", BusinessDataServiceHelper.loadSingleFromCache(entity, "bos_objecttype"));
            item.set("main_res_number", res.getString("number"));
            item.set("main_res_name", res.getString("name"));
            Object pkValue = res.getPkValue();
            item.set("main_res_pk", pkValue);
            // Which field holds the modification time depends on the entity type, so SolutionUtil
            // chooses it.
            item.set("main_res_time", res.get(SolutionUtil.getTimeField(entity)));
            item.set("main_res_remark", SolutionUtil.getRemark(res));

            Map<String, Object> map = DynamicObjectUtil.object2Map(res);
            // The $id, $entityname and $isref keys are added to the snapshot; controlIsPreset
            // reads $entityname from it later.
            map.put("$id", pkValue);
            map.put("$entityname", entity);
            map.put("$isref", Boolean.FALSE);
            String content = Json.toString(map);
            item.set("main_res_content_tag", content);
            item.set("main_res_size", content.length());
        }
        // Added rows may change preset eligibility, and the flag makes the next save rebuild
        // referenced resources.
        this.getView().setEnable(controlIsPreset(), ISPRESET);
        this.getPageCache().put(RES_CHANGED, "true");
        this.getView().updateView("main_resources");
    }

    /**
     * Indexes existing grid rows by the full key of their type key and string pk; a LinkedHashMap
     * keeps grid order, and a later duplicate key replaces the earlier row.
     */
    private static Map<String, DynamicObject> convertToMap(DynamicObjectCollection entries) {
        // 保持顺序
        Map<String, DynamicObject> map = new LinkedHashMap<String, DynamicObject>(entries.size());
        for (DynamicObject object : entries) {
            String entity = D.s(((DynamicObject) object.get("main_res_type")).getPkValue());
            String pk = D.s(object.get("main_res_pk"));
            map.put(SolutionUtil.getFullKey(entity, pk), object);
        }
        return map;
    }

    private boolean checkSave(BeforeDoOperationEventArgs args) {
        // The domain field "group" is required; a save without it stops here with a tip.
        if (StringUtils.isEmpty(D.s(this.getModel().getValue("group")))) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请填写“所属领域”。", "SolutionCenterManageFormPlugin_12", "isc-iscb-platform-formplugin"));
            return false;
        }

        // An unchecked preset flag needs explicit confirmation once per save. The dialog answers
        // under "presetSave", and this save is blocked until then.
        if (!D.x(this.getModel().getValue(ISPRESET))
                && !D.x(this.getView().getPageCache().get("confirmSave"))) {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("presetSave", this);
            this.getView().showConfirm(
                    ResManager.loadKDString("该方案默认为非预置方案，用户正式环境不可以进行部署操作。是否继续？",
                            "SolutionCenterManageFormPlugin_13", "isc-iscb-platform-formplugin"),
                    MessageBoxOptions.YesNo, confirmCallBacks);
            return false;
        }

        return true;
    }
}
