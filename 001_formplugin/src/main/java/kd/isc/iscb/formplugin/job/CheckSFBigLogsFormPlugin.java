/*
 * Backs the form that runs the service-flow big-log check and shows its results. On bind, on the
 * refresh operation and when the check job form closes, it looks for a running check job with the
 * same owner id. If it finds one, it shows only that job's state. Otherwise it reads the stored
 * result from T_ISC_CHECK_LOG, which maps flow id to log length, and fills the entry grid sorted
 * by length, largest first. The execute operation starts a new check or reopens the running one.
 * Clicking a flow number opens that flow's diagram editor unless the flow has been deleted.
 */
package kd.isc.iscb.formplugin.job;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.check.CheckSFBigLogsJob;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.JobInfo;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Json;

public class CheckSFBigLogsFormPlugin extends AbstractFormPlugin implements HyperLinkClickListener {

    /**
     * Key for the check job and the action id of its job form; closedCallBack matches this value
     * to refresh the page when that form closes.
     */
    public static final String CHECK_SF_BIGLOGS = "CHECK_SF_BIGLOGS";
    // 刷新
    public static final String REFRESH = "refresh";
    // 列表实体
    public static final String ENTRYENTITY = "entryentity";
    // 20M
    public static final int MAX_SIZE = 20000000;

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Loads data before the first bind so the page opens with either the running job's state
        // or the last stored result.
        refreshData();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operationKey = args.getOperateKey();
        if ("execute".equals(operationKey)) {
            // 开始检测动作
            execute();
        } else if (REFRESH.equals(operationKey)) {
            // 刷新页面动作
            refreshData();
        }
    }

    private void execute() {
        CheckSFBigLogsJob job = new CheckSFBigLogsJob(ResManager.loadKDString("服务流程大日志检查", "CheckSFBigLogsFormPlugin_0", "isc-iscb-platform-formplugin"), "CHECK_SF_BIGLOGS");
        // A job built with the same title and key gives the owner id used to find a check already
        // running, so a second click reopens it instead of starting another.
        List<JobInfo> jobs = JobEngine.getJobsWithOwnerId(job.getOwnerId());
        if (jobs.isEmpty()) {
            FormOpener.startJob(this, job, CHECK_SF_BIGLOGS);
        } else {
            // 打开当前正在运行的检查任务
            FormOpener.reopenJob(this, jobs.get(0).getId(), job.getTitle(), CHECK_SF_BIGLOGS);
        }
    }

    private void openFlow(int index) {
        // The index is the clicked grid row, already checked as non-negative by hyperLinkClick.
        DynamicObjectCollection entries = this.getModel().getDataEntity(true).getDynamicObjectCollection(ENTRYENTITY);
        DynamicObject entry = entries.get(index);
        long id = entry.getLong("flowid");
        // The stored result can outlive the flow it lists, so the flow's existence is checked
        // before its editor is opened.
        boolean isDeleted = objIsDeleted(id);
        if (isDeleted){
            getView().showTipNotification(ResManager.loadKDString("服务流程已经不存在，无法查看。", "CheckSFBigLogsFormPlugin_1", "isc-iscb-platform-formplugin"), 1000);
        }else {
            FormOpener.showFlowDiagramEditor(this, id);
        }
    }

    /**
     * 判断当前流程id的服务流程是否被删除了
     * @param id 服务流程id
     * @return 已删除时为true
     */
    private boolean objIsDeleted(long id){
        QFilter qFilter = new QFilter("id", "=", id);
        // Only the id column is selected; a null result means no service flow row has this id.
        DynamicObject obj = QueryServiceHelper.queryOne("isc_service_flow", "id", new QFilter[]{qFilter});
        if (obj == null){
            return true;
        }else {
            return false;
        }
    }

    private void refreshData() {
        CheckSFBigLogsJob job = new CheckSFBigLogsJob(ResManager.loadKDString("服务流程大日志检查", "CheckSFBigLogsFormPlugin_0", "isc-iscb-platform-formplugin"), CHECK_SF_BIGLOGS);
        List<JobInfo> jobs = JobEngine.getJobsWithOwnerId(job.getOwnerId());
        // With no running job, the last stored result is shown. Otherwise the grid is left
        // unchanged and only the job state and the current time are set.
        if (jobs.isEmpty()) {
            checkAllJobs();
        } else {
            JobInfo info = jobs.get(0);
            this.getModel().setValue("state", info.getState());
            this.getModel().setValue("createdate", new Timestamp(System.currentTimeMillis()));
            this.getView().showSuccessNotification(ResManager.loadKDString("当前有检查任务正在执行，请点击开始检测观察进度。", "CheckSFBigLogsFormPlugin_2", "isc-iscb-platform-formplugin"));
        }
    }

    private void checkAllJobs() {
        // A positive id means the check log table has a row; 0 means no check result has been
        // stored yet.
        long id = getId();
        if (id > 0) {
            setPageData();
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("未检查到历史检查任务，请点击开始检测。", "CheckSFBigLogsFormPlugin_3", "isc-iscb-platform-formplugin"));
        }
    }

    private long getId() {
        long id = 0L;
        // TOP 1 returns at most one row, so the loop ends with that row's fid, or leaves 0 when
        // the table is empty.
        String sql = "SELECT TOP 1 fid FROM T_ISC_CHECK_LOG";
        Connection cn = TX.getConnection("ISCB", false);
        try {
            ObjectReader<DataRow> reader = DbUtil.executeQuery(cn, sql, Collections.<Object>emptyList(), Collections.<String>emptyList());
            try {
                DataRow data = reader.read();
                while (data != null) {
                    id = D.l(data.get("fid"));
                    data = reader.read();
                }
            } finally {
                DbUtil.close(reader);
            }
        } finally {
            DbUtil.close(cn, true);
        }
        return id;
    }

    @SuppressWarnings("unchecked")
    private void setPageData() {
        Map<String, Object> content = getContent();
        Map<Long, Long> map;
        // Empty content means no row with fid 1 was read; the map stays empty, so the grid is
        // cleared and the result reports no abnormal data.
        if (content.isEmpty()) {
            map = Collections.emptyMap();
        } else {
            // The stored JSON holds one entry per flow over the size limit; the result text below
            // reports map.size(), so three entries give a count of 3.
            map = (Map<Long, Long>) Json.toObject(D.s(content.get("content")));
            //刷新完毕后，显示时间为创建时间，而非最后检查时间
            this.getModel().setValue("createdate", content.get("createdate"));
        }
        // State is set to COMPLETE because this path is reached only when no check job is running.
        getModel().setValue("state", "COMPLETE");
        if (map.isEmpty()) {
            this.getModel().setValue("result", ResManager.loadKDString("检测完成，无异常数据", "CheckSFBigLogsFormPlugin_4", "isc-iscb-platform-formplugin"));
        } else {
            this.getModel().setValue("result", String.format(ResManager.loadKDString("检测完成，其中存在超过20M字节大数据服务流程日志共%s条", "CheckSFBigLogsFormPlugin_8", "isc-iscb-platform-formplugin"), map.size()));
        }
        getModel().getDataEntity(true);
        // 表格字段赋值
        DynamicObjectCollection entries = setDynamicEntries(map);
        // 按照context_length降序排序
        sortCollections(entries);
        this.getView().updateView(ENTRYENTITY);
    }

    private DynamicObjectCollection setDynamicEntries(Map<Long, Long> map) {
        DynamicObjectCollection entries = getModel().getEntryEntity(ENTRYENTITY);
        // Existing rows are cleared first so repeated refreshes rebuild the grid instead of
        // appending rows to it.
        entries.clear();
        for (Map.Entry<Long, Long> entry : map.entrySet()) {
            DynamicObject row = entries.addNew();
            QFilter qFilter = new QFilter("id", "=", D.l(entry.getKey()));
            // Each map entry costs one query. A missing flow shows the deleted label in both
            // number and name, while flowid keeps the original id for openFlow.
            DynamicObject obj = QueryServiceHelper.queryOne("isc_service_flow", "number,name", new QFilter[]{qFilter});
            row.set("number", obj == null? ResManager.loadKDString("已删除", "CheckSFBigLogsFormPlugin_7", "isc-iscb-platform-formplugin") : obj.get("number"));
            row.set("name", obj == null? ResManager.loadKDString("已删除", "CheckSFBigLogsFormPlugin_7", "isc-iscb-platform-formplugin") : obj.get("name"));
            row.set("context_length", entry.getValue());
            row.set("flowid", entry.getKey());
        }
        return entries;
    }

    private void sortCollections(DynamicObjectCollection entries){
        entries.sort((DynamicObject o1, DynamicObject o2) -> {
            // Lengths are converted with D.i before they are compared.
            int length1 = D.i(o1.get("context_length"));
            int length2 = D.i(o2.get("context_length"));
            // Larger lengths sort first: for o1 = 30000000 and o2 = 25000000 this returns
            // -5000000, which puts o1 ahead.
            return length2 - length1;
        });
    }

    private Map<String, Object> getContent() {
        // Reads only the row with fid 1, which holds the result content and its creation date; if
        // several rows matched, the last row read would win.
        String sql = "SELECT fcontent,fcreatedate FROM T_ISC_CHECK_LOG where fid = 1";
        Connection cn = TX.getConnection("ISCB", false);
        Map<String, Object> content = new HashMap<>(2);
        try {
            ObjectReader<DataRow> reader = DbUtil.executeQuery(cn, sql, Collections.<Object>emptyList(), Collections.<String>emptyList());
            DataRow data = reader.read();
            while (data != null) {
                content.put("content", data.get("fcontent"));
                content.put("createdate", data.get("fcreatedate"));
                data = reader.read();
            }
        } finally {
            DbUtil.close(cn, true);
        }
        return content;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String action = event.getActionId();
        // Refreshes only when the closed form is the check job form opened with this action id.
        if (CHECK_SF_BIGLOGS.equals(action)) {
            refreshData();
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Listens for hyperlink clicks on the grid; hyperLinkClick acts only on the number column.
        EntryGrid entryGrid = this.getView().getControl(ENTRYENTITY);
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        if ("number".equals(evt.getFieldName()) && evt.getRowIndex() >= 0) {
            openFlow(evt.getRowIndex());
        }
    }
}
