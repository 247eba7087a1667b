/*
 * Backs the list of integration-object metadata records, with a data-source tree on one side and
 * schema rows on the other. afterDoOperation routes each toolbar operation by its key. Risky
 * operations first show a Yes/No confirm. Its callback id (syncmetalist, syncmetaschema or
 * reset_attachmenttag_cache) brings control back through confirmCallBack to the inner method that
 * does the work. Batch sync runs as a background job owned by the selected data-source id. An
 * existing job is reopened rather than a second one started, and closing the job form refreshes
 * the list. Clicking a tree node or a row shows or hides the matching sync button.
 */
package kd.isc.iscb.formplugin.dc.meta;

import java.sql.Timestamp;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.formplugin.common.topology.TopologyFormUtil;
import kd.isc.iscb.formplugin.util.ExportUtil;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.formplugin.util.ShowStackTraceUtil;
import kd.isc.iscb.platform.core.connector.ConnectionFactory;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.meta.doc.ExportMetaXML;
import kd.isc.iscb.platform.core.connector.meta.doc.TypeHandlers;
import kd.isc.iscb.platform.core.connector.self.AttachmentUtil;
import kd.isc.iscb.platform.core.connector.self.TableInfo;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.JobInfo;
import kd.isc.iscb.platform.core.meta.MetaSchemaUtil;
import kd.isc.iscb.platform.core.meta.SyncMetaJobFactory;
import kd.isc.iscb.platform.core.util.ExportAndImportFormUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.encoding.Hex;
import kd.isc.iscb.util.script.misc.SystemContext;

/**
 * Tree-list plugin; the tree model's current node is read as the data-source id by the log,
 * batch-sync and open-log paths.
 */
public class MetadataSchemaListPlugin extends AbstractTreeListPlugin {

	/**
	 * Control key of the per-row sync button, shown only while a list row is selected.
	 */
	private static final String SYNC_META_SCHEMA = "sync_meta_schema";
	/**
	 * Control key of the batch sync button; also used as the action id of the started job form, so
	 * closedCallBack can tell that form apart and refresh.
	 */
	private static final String SYNC_META_LIST = "sync_meta_list";
	private static final String ISC_METADATA_SCHEMA2 = "isc_metadata_schema";
	public static final String ISC_METADATA_SCHEMA = "isc_metadata_schema";
	public static final String BOS_TEM_LIST = "bos_templatetreelist";
	private static final Log LOG = LogFactory.getLog(MetadataSchemaListPlugin.class);

	static {
		// Runs TableInfo.initTableMapping once when the class is loaded, before any instance
		// handles a form event.
		TableInfo.initTableMapping();
	}

	@Override
	public void initializeTree(EventObject e) {
		super.initializeTree(e);
		((TreeListModel) this.getTreeModel()).getQueryParas().put("order", "name asc");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		// Initial toolbar state: batch sync stays hidden until a data-source node is clicked, and
		// per-row sync starts visible.
		this.getView().setVisible(Boolean.FALSE, SYNC_META_LIST);
		this.getView().setVisible(Boolean.TRUE, SYNC_META_SCHEMA);
		this.getView().setVisible(Boolean.FALSE, "show_log");

		// The cache-reset button is shown only when SystemContext.isProcEnv() returns false.
		this.getView().setVisible(!SystemContext.isProcEnv(), "reset_attachmenttag_cache");
	}

	@Override
	public void treeNodeClick(TreeNodeEvent e) {
		super.treeNodeClick(e);

		// A node with no parent id (the root) or no id of its own hides batch sync; any child node
		// shows it.
		if (D.s(e.getParentNodeId()) == null || D.s(e.getNodeId()) == null) {
			this.getView().setVisible(Boolean.FALSE, SYNC_META_LIST);
		} else {
			this.getView().setVisible(Boolean.TRUE, SYNC_META_LIST);
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
		// Caps how many rows export operations may take before they run; super is not called here.
		ExportUtil.limitCount(getView(), evt);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		super.afterDoOperation(evt);
		String operationKey = evt.getOperateKey();

		// Only this key is matched ignoring case; every other key below must match exactly.
		if ("syncmetalist".equalsIgnoreCase(operationKey)) {

			executeSyncMetaList();

		} else if ("syncmetaschema".equals(operationKey)) {

			executeMetaSchema(evt);

		} else if ("exportschema".equals(operationKey)) {
			// Only rows whose operation succeeded are loaded and exported.
			List<Object> pkIds = evt.getOperationResult().getSuccessPkIds();
			DynamicObject[] dObjects = BusinessDataServiceHelper.load(pkIds.toArray(),
					EntityMetadataCache.getDataEntityType(ISC_METADATA_SCHEMA));
			ExportAndImportFormUtil.export(this.getView(), dObjects);

		} else if ("importschema".equals(operationKey)) {
			FormOpener.openImportForm(this,this.getView(), ISC_METADATA_SCHEMA);
		} else if ("exportzip".equals(operationKey)) {
			List<Object> pkIds = evt.getOperationResult().getSuccessPkIds();
			Map<String, Object> params = new HashMap<>();
			// Success ids go to the progress form as one comma-joined string, e.g. ids 12 and 34
			// become "12,34".
			params.put("data", StringUtil.join(pkIds, ","));
			params.put("entity", ISC_METADATA_SCHEMA);
			FormOpener.showForm(this, "isc_export_progress", ResManager.loadKDString("导出zip包", "MetadataSchemaListPlugin_0", "isc-iscb-platform-formplugin", new Object[0]), params, null);

		} else if ("relation_query".equals(operationKey)) {

			relationQuery(this, evt);

		} else if ("open_log".equals(operationKey)) {

			openLogForm();

		} else if ("exportword".equals(operationKey)) {
			try {
				List<Object> pkIds = evt.getOperationResult().getSuccessPkIds();
				DynamicObject[] metas = BusinessDataServiceHelper.load(pkIds.toArray(),
						EntityMetadataCache.getDataEntityType(ISC_METADATA_SCHEMA));

				// Each record is exported on its own; the first exception stops the remaining
				// exports and is shown as an error.
				for (DynamicObject meta : metas) {
					new ExportMetaXML(meta, TypeHandlers.buildInfo(meta)).export(this.getView());
				}
			} catch (Exception e) {
				FormOpener.showErrorMessage(this.getView(), e);
			}
		} else if ("topology".equals(operationKey)) {
			showTopologyView(evt);
		} else if ("reset_attachmenttag_cache".equals(operationKey)) {
			// The callback id must match the check in confirmCallBack, or answering Yes does
			// nothing.
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("reset_attachmenttag_cache", this);
			this.getView().showConfirm(ResManager.loadKDString("该操作可能影响到正在运行的方案，正式环境请谨慎操作，建议只在开发阶段进行。此操作会重置当前账套附件面板/附件字段元数据标识缓存，解决在开发平台对基础资料或单据上扩展并增加附件面板或附件字段后，集成对象同步取不到最新附件标识的问题。是否继续？", "MetadataSchemaListPlugin_22", "isc-iscb-platform-formplugin", new Object[0]),
					MessageBoxOptions.YesNo, confirmCallBacks);
		}
	}

	/**
	 * 重置当前账套所有实体面板或附件字段附件标识的缓存
	 * 
	 */
	private void clearEntityPanelCache() {
		// Order is reset, then log, then notify; saveResetCacheLog swallows its own failures, so
		// the success notice still appears when logging fails.
		AttachmentUtil.resetCache();
		saveResetCacheLog();
		this.getView().showSuccessNotification(ResManager.loadKDString("重置当前账套附件面板/附件字段元数据标识缓存成功。", "MetadataSchemaListPlugin_33", "isc-iscb-platform-formplugin", new Object[0]));
	}

	/**
	 * 记录日志
	 */
	private void saveResetCacheLog() {
		try {
			DynamicObject opLog = BusinessDataServiceHelper.newDynamicObject("isc_operation_log");
			// This action has no single target record, so number and name are "-" and schemaid is
			// "0".
			opLog.set("number", "-");
			opLog.set("name", "-");
			opLog.set("schemaid", "0");
			opLog.set("desc", ResManager.loadKDString("重置当前账套附件面板/附件字段元数据标识缓存成功。", "MetadataSchemaListPlugin_33", "isc-iscb-platform-formplugin", new Object[0]));
			opLog.set("type", "isc_metadata_schema");
			// A user id that cannot be parsed as a long throws here and ends in the catch below,
			// so nothing is saved.
			opLog.set("creator", Long.parseLong(RequestContext.get().getUserId()));
			opLog.set("created_time", new Timestamp(System.currentTimeMillis()));
			opLog.set("operation_code", "reset_attachmenttag_cache");

			SaveServiceHelper.save(new DynamicObject[] { opLog });
		} catch (Exception e) {
			LOG.warn("记录操作日志失败，操作：" + "reset_attachmenttag_cache" + "，实体：" + "集成对象列表，" + " 原因：" + StringUtil.getCascadeMessage(e), e);

		}
	}

	private void showTopologyView(AfterDoOperationEventArgs args) {
		// Only a positive id opens the topology tab; zero or a negative value from the selection
		// does nothing.
		long id = D.l(FormOpener.getSelectedId(this,args));
		if (id > 0L) {
			Map<String, Object> params = new HashMap<>(2);
			params.put("type", "isc_metadata_schema");
			params.put("id", id);
			// The tab title comes from "isc_metadata_schema,<id>", e.g. id 42 gives
			// "isc_metadata_schema,42".
			FormOpener.showTabForm(this, "isc_topology_view", TopologyFormUtil.getName("isc_metadata_schema," + id), params, "");
		}
	}

	private void openLogForm() {
		String dataSourceId = getTreeModel().getCurrentNodeId().toString();
		// Only a numeric node id is taken as a data source; any other node gets the "select a data
		// source" tip.
		if (Hex.isNumber(dataSourceId)) {
			// Uses getAllJobsWithOwnerId, unlike the sync path's getJobsWithOwnerId; only the
			// first job returned is opened.
			List<JobInfo> jobs = JobEngine.getAllJobsWithOwnerId(D.l(dataSourceId));
			if (jobs.isEmpty()) {
				this.getView().showTipNotification(ResManager.loadKDString("暂无同步日志。", "MetadataSchemaListPlugin_1", "isc-iscb-platform-formplugin", new Object[0]));
			} else {
				FormOpener.showTabView(this, "isc_job_inst", Long.valueOf(jobs.get(0).getId()));
			}
		} else {
			this.getView().showTipNotification(ResManager.loadKDString("请选择一个数据源。", "MetadataSchemaListPlugin_2", "isc-iscb-platform-formplugin", new Object[0]));
		}
	}

	private void relationQuery(MetadataSchemaListPlugin form, AfterDoOperationEventArgs evt) {
		List<Object> successPkIds = evt.getOperationResult().getSuccessPkIds();
		String pk = null;
		// Exactly one successful row is required; zero or several rows get the "select only one
		// row" tip.
		if (successPkIds.size() == 1) {
			pk = D.s(successPkIds.get(0));
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pk, "isc_metadata_schema", "group");
			// A group_id of 0 means the schema has no data source, so there is nothing to match
			// against.
			long dataSourceId = D.l(dynamicObject.getString("group_id"));
			if (dataSourceId == 0L) {
				this.getView().showTipNotification(ResManager.loadKDString("数据源为空！", "MetadataSchemaListPlugin_4", "isc-iscb-platform-formplugin", new Object[0]));
				return;
			}
			// The selected row's bill number is used as the schema code searched for in other
			// schemas' property entries.
			String dataSchema = (String) evt.getOperationResult().getBillNos().get(successPkIds.get(0));
			if (StringUtils.isEmpty(dataSchema)) {
				this.getView().showTipNotification(ResManager.loadKDString("当前集成对象编码为空！", "MetadataSchemaListPlugin_5", "isc-iscb-platform-formplugin", new Object[0]));
				return;
			}
			// Matches schemas in the same data source that have a property entry whose data_schema
			// equals this code.
			QFilter qFilter = new QFilter("group", "=", dataSourceId).and(new QFilter("prop_entryentity.data_schema", "=", dataSchema));
			FormOpener.openBillList(this, "isc_metadata_schema", "isc_related_metadata", ResManager.loadKDString("关联集成对象", "MetadataSchemaListPlugin_6", "isc-iscb-platform-formplugin", new Object[0]), Collections.singletonList(qFilter));

		} else {
			form.getView().showTipNotification(ResManager.loadKDString("只能选择一行！", "MetadataSchemaListPlugin_3", "isc-iscb-platform-formplugin", new Object[0]));
		}
	}

	@Override
	public void listRowClick(ListRowClickEvent evt) {
		super.listRowClick(evt);
		// Per-row sync is shown only while a row is selected.
		if (evt.getCurrentListSelectedRow() == null) {
			this.getView().setVisible(Boolean.FALSE, SYNC_META_SCHEMA);
		} else {
			this.getView().setVisible(Boolean.TRUE, SYNC_META_SCHEMA);
		}
	}

	private void executeSyncMetaList() {
		// 1.获取数据源
		String dataSourceId = this.getTreeModel().getCurrentNodeId().toString();
		String rootId = this.getTreeModel().getRoot().getId();
		// The root node is not a data source, so batch sync needs a child node to be selected.
		if (rootId.equals(dataSourceId)) {
			getView().showMessage(ResManager.loadKDString("请选择一个数据源！", "MetadataSchemaListPlugin_7", "isc-iscb-platform-formplugin", new Object[0]));
			return;
		}

		// 2.根据数据源获取同步元数据的job
		List<JobInfo> jobs = JobEngine.getJobsWithOwnerId(D.l(dataSourceId));
		// A job already owned by this data source is reopened, so a second sync is not started;
		// otherwise the user must confirm.
		if (!jobs.isEmpty()) {
			FormOpener.reopenJob(this, jobs.get(0).getId(), ResManager.loadKDString("同步元数据", "MetadataSchemaListPlugin_8", "isc-iscb-platform-formplugin", new Object[0]));
		} else {
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("syncmetalist", this);
			getView().showConfirm(ResManager.loadKDString("批量同步将同步该数据源下所有元数据信息，但不会覆盖列表中已存在的元数据，且耗时可能较长，正式环境请谨慎操作。是否继续同步？", "MetadataSchemaListPlugin_9", "isc-iscb-platform-formplugin", new Object[0]), MessageBoxOptions.YesNo, confirmCallBacks);
		}
	}

	/**
	 * 保存日志
	 */
	private void saveLog(long dataSourceId) {
		try {
			DynamicObject opLog = BusinessDataServiceHelper.newDynamicObject("isc_operation_log");
			// Loads the data source to copy its number, name and id into the log; any failure,
			// including a missing record, is only logged as a warning.
			DynamicObject datasource = BusinessDataServiceHelper.loadSingle(Long.valueOf(dataSourceId), "isc_data_source");
			opLog.set("number", datasource.get("number"));
			opLog.set("name", datasource.get("name"));
			opLog.set("schemaid", datasource.get("id"));
			opLog.set("desc", "");
			opLog.set("type", "isc_data_source");
			opLog.set("creator", Long.parseLong(RequestContext.get().getUserId()));
			opLog.set("created_time", new Timestamp(System.currentTimeMillis()));
			opLog.set("operation_code", "syncmetalist");

			SaveServiceHelper.save(new DynamicObject[] { opLog });
		} catch (Exception e) {
			LOG.warn("记录操作日志失败，操作：" + "syncmetalist" + "，实体：" + "集成对象列表，" + " 原因：" + StringUtil.getCascadeMessage(e), e);

		}

	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		super.confirmCallBack(e);
		String callBackId = e.getCallBackId();
		try {
			// Only a Yes answer proceeds; No or closing the box does nothing.
			if (StringUtils.equals("syncmetalist", callBackId) && e.getResult() == MessageBoxResult.Yes) {
				innerExecuteSyncMetaList();
			} else if (StringUtils.equals("syncmetaschema", callBackId) && e.getResult() == MessageBoxResult.Yes) {
				innerExecuteMetaSchema();
			}
		} catch (Exception err) {
			// For batch sync the exception's own message is shown, e.g. the missing
			// system-connection text; any other callback shows a generic "sync failed".
			FormOpener.showErrorMessage(this.getView(), "syncmetalist".equals(callBackId) ? StringUtil.getMessage(err) : ResManager.loadKDString("同步失败！", "MetadataSchemaListPlugin_11", "isc-iscb-platform-formplugin", new Object[0]), ShowStackTraceUtil.getErrorMsg(err));
		}
		// Kept outside the try, so an exception from clearEntityPanelCache is not turned into the
		// sync error message.
		if ("reset_attachmenttag_cache".equals(callBackId) && e.getResult() == MessageBoxResult.Yes) {
			clearEntityPanelCache();
		}
	}

	private void innerExecuteMetaSchema() {
		// Reads the rows selected when the user confirms, not the success ids of the original
		// operation.
		Object[] primaryKeyValues = this.getSelectedRows().getPrimaryKeyValues();
		StringBuilder sb = new StringBuilder();
		for (Object id : primaryKeyValues) {
			DynamicObject metaObj = BusinessDataServiceHelper.loadSingle(id, ISC_METADATA_SCHEMA2);
			// 同步集成对象前先判断，支持同步才进行元数据同步
			if (isSyncEnabled(metaObj)) {
				MetaSchemaUtil.syncMetaSchema(id);
				// The record is reloaded after syncing, so the saved history reflects the synced
				// state.
				MetadataSchemaFormPlugin.saveHistories(BusinessDataServiceHelper.loadSingleFromCache(id, ISC_METADATA_SCHEMA2));
			} else {
				// valueOf throws when the stored type matches no constant; the exception ends the
				// loop, leaves earlier rows synced and skips the refresh.
				String type = MetaDataType.valueOf(metaObj.getString("type")).getName();
				String number = metaObj.getString("number");
				sb.append(String.format(ResManager.loadKDString("集成对象不支持同步，类型：[%1$s], 编码：[%2$s];\n", "MetadataSchemaListPlugin_12", "isc-iscb-platform-formplugin", new Object[0]), type, number));
			}
		}
		// Any unsupported row turns the whole result into a 3000 ms tip listing each skipped type
		// and number, even when other rows did sync.
		if (sb.length() > 0) {
			this.getView().showTipNotification(sb.toString(), Integer.valueOf(3000));
		} else {
			this.getView().showSuccessNotification(ResManager.loadKDString("同步成功！", "MetadataSchemaListPlugin_14", "isc-iscb-platform-formplugin", new Object[0]));
		}
		// Refreshes the list whenever the loop finishes, whichever notice was shown.
		this.getView().invokeOperation("refresh");
	}

	private void innerExecuteSyncMetaList() {
		// 1.获取数据源
		long dataSourceId = D.l(this.getTreeModel().getCurrentNodeId());
		DynamicObject ds = BusinessDataServiceHelper.loadSingle(Long.valueOf(dataSourceId), "isc_data_source", "dblink");
		long dblinkId = ds.getLong("dblink_id");
		String dsTitle = ds.getString("name") + '(' + ds.getString("number") + ')';
		// With no system connection configured this throws, and confirmCallBack shows the message,
		// which names the data source as "name(number)".
		if (dblinkId == 0) {
			throw new IscBizException(String.format(ResManager.loadKDString("数据源“%s”没有配置系统连接。", "MetadataSchemaListPlugin_15", "isc-iscb-platform-formplugin", new Object[0]), dsTitle));
		}
		// 根据数据源获取同步元数据的job
		List<JobInfo> jobs = JobEngine.getJobsWithOwnerId(dataSourceId);
		// The title is cut to 30 characters only after the error message above has used the full
		// name.
		dsTitle = StringUtil.trim(dsTitle, 30);
		// Job existence is checked again after the confirm, and the operation log is written only
		// when a new job is started.
		if (jobs.isEmpty()) {
			saveLog(dataSourceId);
			Job job = SyncMetaJobFactory.createJob(dataSourceId, String.format(ResManager.loadKDString("同步元数据：%s", "MetadataSchemaListPlugin_19", "isc-iscb-platform-formplugin", new Object[0]), dsTitle));
			// Uses SYNC_META_LIST as the action id, so closing this job form leads closedCallBack
			// to refresh the list.
			FormOpener.startJob(this, job, SYNC_META_LIST);
		} else {
			FormOpener.reopenJob(this, jobs.get(0).getId(), String.format(ResManager.loadKDString("同步元数据：%s", "MetadataSchemaListPlugin_19", "isc-iscb-platform-formplugin", new Object[0]), dsTitle));
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		if (StringUtils.equals(evt.getActionId(), SYNC_META_LIST)) {
			this.getView().invokeOperation("refresh");
		}
	}

	private void executeMetaSchema(AfterDoOperationEventArgs evt) {
		List<Object> pkIds = evt.getOperationResult().getSuccessPkIds();
		// Up to 100 rows are accepted; 101 or more get a tip and no confirm.
		if (pkIds.size() > 100) {
			this.getView().showTipNotification(ResManager.loadKDString("请不要选择超过100条，大批量同步建议选择同步元数据列表!", "MetadataSchemaListPlugin_20", "isc-iscb-platform-formplugin", new Object[0]));
			return;
		}

		ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("syncmetaschema", this);
		getView().showConfirm(ResManager.loadKDString("此操作将覆盖选定的元数据信息，并同步新增（但不覆盖）所引用的数据模型，可能影响到正在运行的方案，正式环境请谨慎操作。是否继续同步？", "MetadataSchemaListPlugin_21", "isc-iscb-platform-formplugin", new Object[0]), MessageBoxOptions.YesNo, confirmCallBacks);
	}

	// 部分系统连接可能本身不支持同步元数据
	private boolean isSyncEnabled(DynamicObject metaObj) {
		DynamicObject dataSource = BusinessDataServiceHelper.loadSingle(metaObj.get("group_id"), "isc_data_source");
		// The connection is checked before the resource license is pushed, so a failed check
		// leaves nothing pushed that would need popping.
		ConnectionManager.checkConnection(dataSource);

		ConnectionManager.pushResLicense(true);
		// try-with-resources closes the connection before the finally block pops the license, so
		// the push and pop stay paired even when hasMetaData throws.
		try (ConnectionWrapper connectionWrapper = ConnectionManager.getConnection(D.l(dataSource.get("dblink_id")))) {
			ConnectionFactory factory = connectionWrapper.getFactory();
			return factory.hasMetaData(D.s(metaObj.get("full_name")), D.s(metaObj.get("type")), connectionWrapper);
		} finally {
			ConnectionManager.popResLicense();
		}
	}

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		// Cancels the default hyperlink action and opens the record in a tab view instead, only
		// for a positive primary key.
		args.setCancel(true);
		BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
		long id = D.l(billList.getCurrentSelectedRowInfo().getPrimaryKeyValue());
		if (id > 0L) {
			FormOpener.showTabView(this, "isc_metadata_schema", Long.valueOf(id));
		}
	}

	/**
	 * Maps stored type codes to localized display names for the skipped-sync message; a stored
	 * type must match a constant name exactly.
	 */
	private enum MetaDataType {
		TABLE(new MultiLangEnumBridge("数据表", "DataCopyExecutionTimeAnalysisPlugin_42", "isc-iscb-platform-formplugin")), ENTITY(new MultiLangEnumBridge("实体", "DataCopyExecutionTimeAnalysisPlugin_43", "isc-iscb-platform-formplugin")), ENUM(new MultiLangEnumBridge("枚举", "DataCopyExecutionTimeAnalysisPlugin_44", "isc-iscb-platform-formplugin")), VIEW(new MultiLangEnumBridge("视图", "DataCopyExecutionTimeAnalysisPlugin_45", "isc-iscb-platform-formplugin")), SERVICE(new MultiLangEnumBridge("加载服务", "DataCopyExecutionTimeAnalysisPlugin_46", "isc-iscb-platform-formplugin")), QUERY(new MultiLangEnumBridge("查询服务", "DataCopyExecutionTimeAnalysisPlugin_47", "isc-iscb-platform-formplugin")), STRUCT(new MultiLangEnumBridge("结构", "DataCopyExecutionTimeAnalysisPlugin_48", "isc-iscb-platform-formplugin")), ELEMENT(new MultiLangEnumBridge("元素", "DataCopyExecutionTimeAnalysisPlugin_49", "isc-iscb-platform-formplugin")), EVT_RSC(new MultiLangEnumBridge("事件源", "DataCopyExecutionTimeAnalysisPlugin_50", "isc-iscb-platform-formplugin"));
		private final MultiLangEnumBridge name;

		MetaDataType(MultiLangEnumBridge name) {
			this.name = name;
		}

		/**
		 * Loads the localized text each time it is called, so the name follows the current request
		 * language.
		 */
		private String getName() {
			return name.loadKDString();
		}
	}

}
