/*
 * Manages the connection type list: it replaces the list data provider so each page gets an
 * absolute logo URL and a default domain, and it checks list operations before and after they run.
 * Before an operation, it cancels deletion of rows flagged preset, cancels enable or disable for
 * types whose config form matches a design under isc_cn_config in the sys.meta database, and
 * throws for the cloud update in a production environment. After an operation, it routes the key
 * to export, import, zip export, environment reset, the rebuild confirmation, cloud update,
 * history or the guide form. Background jobs are reopened when a job with the same owner id
 * already exists, and a new one is started only otherwise.
 */
package kd.isc.iscb.formplugin.dc;

import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.url.UrlService;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.connector.DatabaseType;
import kd.isc.iscb.platform.core.imp.JarResourceImportJob;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.JobInfo;
import kd.isc.iscb.platform.core.solution.UpdateCloudCnTypeJob;
import kd.isc.iscb.platform.core.util.ExportAndImportFormUtil;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.misc.SystemContext;

public class ConnectionTypeListPlugin extends AbstractListPlugin {

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // With this provider installed, every page of list data passes through
        // MyListDataProvider.getData before it is shown.
        args.setListDataProvider(new MyListDataProvider());
    }

    static class MyListDataProvider extends ListDataProvider {

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            DynamicObjectCollection rows = super.getData(start, limit);
            // Only the first row's entity type is checked, so all rows on the page are assumed to
            // share it. An empty page, or a type without a logo property, is returned unchanged.
            if (!rows.isEmpty() && ((DynamicObject) rows.get(0)).getDataEntityType().getProperties().containsKey("logo")) {
                setLogoField(rows);
                return rows;
            }
            return rows;
        }

        private void setLogoField(DynamicObjectCollection rows) {
            // Every occurrence of localhost in the domain context URL is replaced with the local
            // network address before it is used as the logo base.
            String url = UrlService.getDomainContextUrl().replace("localhost", NetUtil.getLocalAddress());
            for (DynamicObject row : rows) {
                String logo = D.s(row.get("logo"));
                // A null logo falls back to default_logo.png, so that row gets "<context
                // url>/kingdee/isc/connection_type_logo/default_logo.png".
                logo = logo != null ? logo : "default_logo.png";
                row.set("logo", url + "/kingdee/isc/connection_type_logo/" + logo);
                String domain = D.s(row.get("domain"));
                // A null domain is replaced with ConnectionTypeChooseFormPlugin.Domain.F. A
                // non-null value is written back unchanged.
                row.set("domain", domain != null ? domain : ConnectionTypeChooseFormPlugin.Domain.F);
            }
        }


    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        AbstractOperate oper = (AbstractOperate) args.getSource();
        String operateKey = oper.getOperateKey();
        String entityId = oper.getEntityId();
        // Delete and enable/disable signal refusal through setCancel. The cloud update instead
        // throws, which aborts the operation with the message.
        if ("delete".equals(operateKey)) {
            delete(args, entityId);
        } else if ("enable".equals(operateKey) || "disable".equals(operateKey)) {
            List<DataRow> icMetas = getIcMetas(args, entityId);
            // A single matching config form among the selected rows cancels enable or disable for
            // the whole selection.
            if (icMetas.size() > 0) {
                getView().showErrorNotification(ResManager.loadKDString("第三方接口发布到集成管理的连接类型，不允许启用/禁用。", "ConnectionTypeListPlugin_0", "isc-iscb-platform-formplugin"));
                args.setCancel(true);
            }
        } else if ("update_cloud_res".equals(operateKey) && SystemContext.isProcEnv()) {
            throw new KDBizException(ResManager.loadKDString("生产环境不允许执行该操作。", "ConnectionTypeListPlugin_1", "isc-iscb-platform-formplugin"));
        }
    }

    /**
     * Loads config_form for the selected ids and builds a parameterised IN query from them. It
     * runs the query on a sys.meta connection and returns the matching fid rows, or an empty list
     * when nothing was loaded.
     */
    private List<DataRow> getIcMetas(BeforeDoOperationEventArgs args, String entityId) {
        ListSelectedRowCollection listSelectedData = args.getListSelectedData();
        Object[] pks = listSelectedData.getPrimaryKeyValues();
        QFilter filter = new QFilter("id", QCP.in, pks);
        DynamicObject[] config_forms = BusinessDataServiceHelper.load(entityId, "config_form", new QFilter[]{filter});
        int length = config_forms.length;
        List<Object> values = new ArrayList<>(length);
        List<Integer> types = new ArrayList<>(length);
        String sql = getSql(config_forms, length, values, types);
        List<DataRow> metas = new ArrayList<>();
        // When no rows were loaded, the query is skipped, because getSql would have produced an
        // empty "in ()" list.
        if (values.size() > 0) {
            Connection cn = TX.getConnection("sys.meta", true);
            try {
                metas = DbUtil.executeList(cn, sql, values, types);
            } finally {
                // The connection is closed in finally, so it is released even when the query
                // throws.
                DbUtil.close(cn);
            }
        }
        return metas;
    }

    /**
     * Appends one placeholder per form and fills values and types in step. For three forms, the
     * query ends with "fnumber in (?,?,?)" and each list holds three entries, so callers must pass
     * empty lists. The subquery takes a single fid whose number is isc_cn_config as the parent.
     */
    private String getSql(DynamicObject[] config_forms, int length, List<Object> values, List<Integer> types) {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT fid FROM t_meta_formdesign WHERE FPARENTID = (SELECT top 1 fid FROM t_meta_formdesign WHERE FNUMBER = 'isc_cn_config') AND fnumber in (");
        for (int i = 0; i < length; i++) {
            sql.append('?');
            values.add(config_forms[i].getString("config_form"));
            types.add(Types.VARCHAR);
            if (i < length - 1) {
                sql.append(',');
            }
        }
        sql.append(')');
        return sql.toString();
    }

    /**
     * Only selected rows whose preset field equals "1" are loaded. Any hit cancels the delete for
     * the whole selection, not just those rows.
     */
    private void delete(BeforeDoOperationEventArgs args, String entityId) {
        ListSelectedRowCollection listSelectedData = args.getListSelectedData();
        Object[] pks = listSelectedData.getPrimaryKeyValues();
        QFilter filter = new QFilter("id", QCP.in, pks).and("preset", QCP.equals, "1");
        DynamicObject[] cnTypes = BusinessDataServiceHelper.load(entityId, "preset", new QFilter[]{filter});
        if (cnTypes.length > 0) {
            getView().showErrorNotification(ResManager.loadKDString("预置连接类型不允许删除。", "ConnectionTypeListPlugin_2", "isc-iscb-platform-formplugin"));
            args.setCancel(true);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String operationKey = evt.getOperateKey();
        AbstractOperate operate = (AbstractOperate) evt.getSource();
        String entityId = operate.getEntityId();
        if ("exporttype".equals(operationKey)) {
            // Only ids the operation reported as successful are exported.
            List<Object> pkIds = evt.getOperationResult().getSuccessPkIds();
            DynamicObject[] dObjects = BusinessDataServiceHelper.load(pkIds.toArray(), EntityMetadataCache.getDataEntityType(entityId));
            ExportAndImportFormUtil.export(getView(), dObjects);

        } else if ("importtype".equals(operationKey)) {
            FormOpener.openImportForm(this, getView(), entityId);

        } else if ("exportzip".equals(operationKey)) {
            List<Object> pkIds = evt.getOperationResult().getSuccessPkIds();
            Map<String, Object> params = new HashMap<>();
            // Ids are joined into one string, for example "101,102", for the isc_export_progress
            // form to read back.
            params.put("data", StringUtil.join(pkIds, ","));
            params.put("entity", entityId);
            FormOpener.showForm(this, "isc_export_progress", ResManager.loadKDString("导出zip包", "ConnectionTypeListPlugin_3", "isc-iscb-platform-formplugin"), params, null);
        } else if ("enable".equals(operationKey)) {
            // A successful enable resets the DatabaseType environment.
            DatabaseType.resetEnvironment();

        } else if ("rebuild".equals(operationKey)) {
            // The callback id updateLinkType is what confirmCallBack matches to start the rebuild.
            getView().showConfirm(ResManager.loadKDString("此操作将会更新所有的预置连接类型，是否更新？", "ConnectionTypeListPlugin_4", "isc-iscb-platform-formplugin"),
                    MessageBoxOptions.YesNo, new ConfirmCallBackListener("updateLinkType", this));

        } else if ("update_cloud_res".equals(operationKey)) {
            updateConnectionType();

        } else if ("show_history".equals(operationKey)) {
            // When getSelectedId returns null, no log list is opened. Otherwise, the row's number
            // is used to filter isc_operation_log.
            Object id = FormOpener.getSelectedId(this, evt);
            if (id != null) {
                DynamicObject object = BusinessDataServiceHelper.loadSingle(id, "isc_connection_type", "number");
                FormOpener.openBillList(this, "isc_operation_log", Collections.singletonList(new QFilter("number", QCP.equals, object.get("number"))), ResManager.loadKDString("操作日志", "ConnectionTypeListPlugin_5", "isc-iscb-platform-formplugin"));
            }
        } else if ("guide_new".equals(operationKey)) {
            FormOpener.showTabForm(this, "isc_conn_guide", new HashMap<String, Object>());
        }
    }

    /**
     * Runs the cloud update as a job keyed by its owner id. If jobs with that owner already exist,
     * the first one is reopened instead of starting another, so repeated clicks show the running
     * job.
     */
    private void updateConnectionType() {
        UpdateCloudCnTypeJob updateJob = new UpdateCloudCnTypeJob(ResManager.loadKDString("更新云端资源", "ConnectionTypeListPlugin_6", "isc-iscb-platform-formplugin"), "update_cloud_cn_type");
        List<JobInfo> jobs = JobEngine.getJobsWithOwnerId(updateJob.getOwnerId());
        if (jobs.isEmpty()) {
            FormOpener.startJob(this, updateJob, "update_cloud_cn_type");
        } else {
            FormOpener.reopenJob(this, jobs.get(0).getId(), updateJob.getTitle(), "update_cloud_cn_type");
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        // Any answer other than Yes, or any other callback id, does nothing.
        if ("updateLinkType".equals(evt.getCallBackId()) && evt.getResult() == MessageBoxResult.Yes) {
            // Imports preset connection types from resources under isc/iscb/connector. Like the
            // cloud update, it reuses the first existing job with the same owner id.
            JarResourceImportJob job = new JarResourceImportJob(ResManager.loadKDString("更新预置连接类型", "ConnectionTypeListPlugin_7", "isc-iscb-platform-formplugin"), "isc/iscb/connector");
            List<JobInfo> jobs = JobEngine.getJobsWithOwnerId(job.getOwnerId());
            if (jobs.isEmpty()) {
                FormOpener.startJob(this, job);
            } else {
                FormOpener.reopenJob(this, jobs.get(0).getId(), job.getTitle());
            }
        }
    }

    /**
     * A hyperlink click opens the clicked row in an isc_connection_type tab.
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        FormOpener.showTabView(this, "isc_connection_type", args);
    }

}
