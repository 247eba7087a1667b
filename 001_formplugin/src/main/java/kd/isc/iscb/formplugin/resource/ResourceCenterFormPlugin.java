/*
 * Backs a resource-centre list page: a left tree of resource categories and entity types drives a
 * right-hand bill list whose rows come from a custom data provider rather than the list's own
 * query. Tree, pager, search and refresh events pick the data source (a comma-separated entity
 * list kept in the page cache, or the list's bill form id) and then call query(). The provider's
 * getData runs fillData, which calls selectByDataSet: a UNION SQL over the main- and
 * referenced-resource entry tables joined to the solution header, in-memory filters, a page slice,
 * and a check of which resources already exist locally. Deploy is checked first (row count, a
 * remote version comparison, an off-shelf warning). It then writes a deployment bill header plus
 * entry rows and opens that bill modally. The page cache shares state across calls: the entity
 * list, search text, advanced-search JSON, a page-reset flag and the current page's row maps.
 */
package kd.isc.iscb.formplugin.resource;

import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.list.QueryResult;
import kd.bos.entity.property.VarcharProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PagerClickEvent;
import kd.bos.form.events.PagerClickListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.id.IDService;
import kd.bos.list.BillList;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.cache.data.MetaDataSchema;
import kd.isc.iscb.platform.core.imp.FileResourceUtil;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.JobInfo;
import kd.isc.iscb.platform.core.license.IscWhiteListUtil;
import kd.isc.iscb.platform.core.solution.PublicResourceUtil;
import kd.isc.iscb.platform.core.solution.SolutionUtil;
import kd.isc.iscb.platform.core.solution.UpdateResourceListJob;
import kd.isc.iscb.platform.core.solution.resources.DeployResourceFromSolution;
import kd.isc.iscb.platform.core.util.DynamicObjectUtil;
import kd.isc.iscb.platform.core.util.MultiLangUtil;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.encoding.Hash;
import kd.isc.iscb.util.script.feature.tool.hash.Util;
import kd.isc.iscb.util.script.misc.SystemContext;

/**
 * kd.isc.iscb.formplugin.resource.ResourceCenterFormPlugin
 * 资源中心界面
 *
 */
public class ResourceCenterFormPlugin extends AbstractListPlugin implements
		PagerClickListener, HyperLinkClickListener, TreeNodeClickListener, CreateListDataProviderListener, SearchEnterListener {

	private final static String KEY_TREE = "treeviewap"; // 左侧树的Key
	private final static String KEY_LIST = "billlistap"; // 右侧主界面的Key
	/**
	 * Key of the search box whose Enter event is handled by search().
	 */
	private final static String KEY_SEARCH = "searchap";

	private final static String UPDATE_RESOURCE_LIST = "update_resource_list"; // 刷新解决方案包资源列表的操作
	private final static String DEPLOY = "deploy"; // 部署的操作
	/**
	 * Column in both entry tables holding a resource's content as JSON; the parsed map carries the
	 * resource id under "id" and its entity under DTS_ENTITYNAME_KEY.
	 */
	private final static String FCONTENT_TAG = "fcontent_tag";
	/**
	 * State written both to the deployment bill header and to every entry row inserted for it.
	 */
	private final static String READY = "READY";
	private final static String FNAME = "fname";
	private final static String FNUMBER = "fnumber";
	private final static String FRES_PK = "fres_pk";
	/**
	 * Page-cache key for the search-box text, applied in selectByDataSet as a substring match on
	 * resource number, resource name, solution number or solution name.
	 */
	private final static String SEARCH_CONDITION = "searchCondition";
	/**
	 * Page-cache key for the solution_number custom parameter; selectByDataSet keeps only rows
	 * whose solution number contains it.
	 */
	private final static String PAGE_SEARCH_PARAM = "pageSearchParam";
	private final static String NUMBER = "number";
	/**
	 * Page-cache flag set on tree clicks; resetPage consumes it once so the next fetch starts at
	 * row 0 and the grid returns to page 1.
	 */
	private final static String RESET_PAGE = "resetPage";
	/**
	 * Key added to every row map by setGroupDeployed; true when a record with the row's fres_pk
	 * exists in the row's entity.
	 */
	private final static String FIS_DEPLOYED = "fis_deployed";
	private final static String MODIFYTIME = "modifytime";

	/**
	 * Page-cache key holding a comma-separated list of entity numbers to show; when absent or
	 * empty, setQuerySQLParams filters by the list's bill form id alone.
	 */
	private static final String QUERY_ENTITY_KEY = "query_entity_key";
	/**
	 * Key inside the content JSON that names the resource's entity type; two resources can be
	 * compared only when this value matches.
	 */
	private static final String DTS_ENTITYNAME_KEY = "$entityname";

	private static Log logger = LogFactory.getLog(ResourceCenterFormPlugin.class);

	/**
	 * 【重要方法】
	 * 注册事件
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// 为左侧树添加节点监听
		TreeView treeView = getView().getControl(KEY_TREE);
		// Node clicks go to treeNodeClick, which switches the list's data source and reloads it.
		treeView.addTreeNodeClickListener(this);

		BillList list = getControl(KEY_LIST);
		list.addHyperClickListener(this);//添加分录单据超链接事件
		list.addPagerClickListener(this);//注册分页事件
		// No rows start out selected.
		list.setSelectedAll(false);

		Search search = getControl(KEY_SEARCH);
		search.addEnterListener(this);	// 注册回车事件
	}

	/**
	 * 【重要方法】
	 * 界面创建
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// 左侧树初始化
		initTree();
		// query() only registers this plugin as the list's data-provider listener; rows are
		// fetched later, when the list asks the provider from createListDataProvider for a page.
		query();
	}

	/**
	 * 加载数据前的准备
	 */
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// 获取当前树下面的分类
		BillList billList = getControl("billlistap");
		// On first binding the focus is ROOT, so every entity in getAllEntity is shown through the
		// isc_solution_center list; for any other focus, the bill form id is set to the node id
		// only if none is set yet.
		String focusNodeId = getFocusNodeId();
		if ("ROOT".equals(focusNodeId)) {
			// 如果根节点被点击，则显示所有分类下的资源
			this.getView().getPageCache().put(QUERY_ENTITY_KEY, getAllEntity());
			// 如果当前没有选择树，则默认获取根节点下的的所有资源
			billList.setBillFormId("isc_solution_center");

		} else if (StringUtils.isEmpty(billList.getBillFormId())) {
			billList.setBillFormId(focusNodeId);
		}
		// 生产环境隐藏部署按钮
		if (SystemContext.isProcEnv()) {
			getView().setVisible(false, DEPLOY);
		}

		// A caller can open this page for one solution; the number is cached so selectByDataSet
		// narrows every later page to rows of that solution.
		String solutionNumber = (String) getView().getFormShowParameter().getCustomParam("solution_number");
		if (!StringUtil.isEmpty(solutionNumber)) {
			this.getPageCache().put(PAGE_SEARCH_PARAM, solutionNumber);
		}
		//admin环境，展示构建白名单按钮
		String whiteListRole = System.getProperty("ISC_WHITE_LIST_ROLE");
		getView().setVisible("admin".equals(whiteListRole),"build_white_list");
	}

	/**
	 * 加载数据后的处理
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		//列表没有数据，提示未检测到数据
		BillList billList = getControl("billlistap");
		// Runs after the provider has filled the page, so an empty collection means no rows
		// matched the current type, search and filters.
		if (billList.getCurrentListAllRowCollection().isEmpty()) {
			this.getView().showTipNotification(ResManager.loadKDString("未检测到相关资源内容",
					"ResourceCenterFormPlugin_0", "isc-iscb-platform-formplugin"));
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
		super.beforeDoOperation(evt);
		// Validation for each operation key; any check that fails calls setCancel and shows a tip,
		// and the operation stops there.
		AbstractOperate source = (AbstractOperate) evt.getSource();
		if (UPDATE_RESOURCE_LIST.equals(source.getOperateKey())) {
			// 只能选择一条数据
			BillList billList = getControl("billlistap");
			ListSelectedRowCollection selectedRows = billList.getSelectedRows();
			// updateResourceList reads only selectedRows.get(0), so exactly one row is required.
			if (selectedRows.size() != 1) {
				evt.setCancel(true);
				this.getView().showTipNotification(ResManager.loadKDString("只能选择一条数据",
						"ResourceCenterFormPlugin_1", "isc-iscb-platform-formplugin"),1500);
			}
		} else if (DEPLOY.equals(source.getOperateKey())) {
			// Deploy checks include a remote version lookup and can end in a confirm dialog
			// instead of a plain cancel.
			beforeDeploy(evt);
		} else if ("res_diff_comp".equals(source.getOperateKey())) {
			// 只能选择两条数据
			BillList billList = getControl("billlistap");
			ListSelectedRowCollection selectedRows = billList.getSelectedRows();
			// showDiffComp reads rows 0 and 1, so exactly two rows are required.
			if (selectedRows.size() != 2) {
				evt.setCancel(true);
				this.getView().showTipNotification(ResManager.loadKDString("只能选择两条数据比较差异",
						"ResourceCenterFormPlugin_2", "isc-iscb-platform-formplugin"),1500);
			}
		} else if ("res_diff_local".equals(source.getOperateKey())) {
			// 只能选择一条数据
			resDiffLocalCheck(evt);
		}
	}

	/**
	 * 和本地的方案包资源比较差异。需要先检查该资源在本地是否存在
	 * @param evt
	 */
	private void resDiffLocalCheck(BeforeDoOperationEventArgs evt) {
		// 只能选择一条数据
		BillList billList = getControl("billlistap");
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		// showDiffLocal reads row 0 only, so exactly one row is required.
		if (selectedRows.size() != 1) {
			evt.setCancel(true);
			this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据",
					"ResourceCenterFormPlugin_4", "isc-iscb-platform-formplugin"),1500);
		} else {
			// The list row's primary key is the entry id (fillData stores fentryid as "id");
			// fres_pk and ftype give the resource's own id and entity, used to test whether it
			// exists locally.
			long entryId = D.l(selectedRows.get(0).getPrimaryKeyValue());
			String billId = loadValueByEntryId(FRES_PK, entryId);
			String entity = loadValueByEntryId("ftype", entryId);
			boolean exists = QueryServiceHelper.exists(entity, billId);
			if (!exists) {
				evt.setCancel(true);
				this.getView().showTipNotification(ResManager.loadKDString("您选择的资源在本地不存在，请部署后重试",
						"ResourceCenterFormPlugin_3", "isc-iscb-platform-formplugin"),1500);
			}
		}
	}

	/**
	 * 确定部署前的检查
	 * 部署选择的资源个数不能超过 20 个
	 * @param evt BeforeDoOperationEventArgs
	 */
	private void beforeDeploy(BeforeDoOperationEventArgs evt) {
		// Throws instead of cancelling, so no tip or confirm path runs in production.
		if (SystemContext.isProcEnv()) {
			throw new KDBizException(ResManager.loadKDString("生产环境不允许执行该操作。",
					"ResourceCenterFormPlugin_5", "isc-iscb-platform-formplugin"));
		}
		BillList billList = getControl("billlistap");
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		// Allowed selection size is 1 to 20 rows; e.g. 21 rows cancels with the maximum tip.
		if (selectedRows.isEmpty()) {
			evt.setCancel(true);
			this.getView().showTipNotification(ResManager.loadKDString("请至少选择一条数据",
					"ResourceCenterFormPlugin_6", "isc-iscb-platform-formplugin"),1500);
		} else if (selectedRows.size() > 20) {
			evt.setCancel(true);
			this.getView().showTipNotification(ResManager.loadKDString("最多只能选择20条数据",
					"ResourceCenterFormPlugin_7", "isc-iscb-platform-formplugin"),1500);
		}
		// The remote checks run only when the count check passed; if any step throws, the
		// operation is cancelled and a Yes/No confirm shows the cascaded error message. Yes goes
		// to confirmCallBack, which calls deploy() directly, so the version and off-shelf checks
		// are skipped.
		if (!evt.isCancel()) {
			try {
				checkSolutionVersion(evt);
			} catch (Exception e) {
				evt.setCancel(true);
				this.getView().showConfirm(ResManager.loadKDString("对比本地资源与云端资源版本时发生以下异常，继续部署将不再进行对比，可能导致本地资源不是最新的，确定继续吗？",
						"ResourceCenterFormPlugin_8", "isc-iscb-platform-formplugin"),
						StringUtil.getCascadeMessage(e), MessageBoxOptions.YesNo, ConfirmTypes.Default,
						new ConfirmCallBackListener("deployConfirm"));
			}
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		// The deploy operation was cancelled in beforeDoOperation whenever one of these confirms
		// appears, so on Yes deploy() is run here rather than from afterDoOperation.
		super.confirmCallBack(evt);
		String action = evt.getCallBackId();
		if ("deployConfirm".equals(action) && MessageBoxResult.Yes == evt.getResult()) {
			deploy();
		} else if ("offshelfConfirm".equals(action) && MessageBoxResult.Yes == evt.getResult()) {
			deploy();
		}
	}

	/**
	 * 校验引用方案的版本号，若引用方案版本号低于云端，则需先更新后再部署
	 */
	@SuppressWarnings("unchecked")
	private void checkSolutionVersion(BeforeDoOperationEventArgs evt) {
		BillList billList = getControl("billlistap");
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		// Each selected row's number is its solution number (fillData fills NUMBER from
		// FSOLUTION_NUMBER); the set removes duplicates when several resources share one solution.
		Set<String> numbers = new HashSet<>(selectedRows.size());
		for (ListSelectedRow selectedRow : selectedRows) {
			numbers.add(selectedRow.getNumber());
		}
		QFilter qFilter = new QFilter(NUMBER, "in", numbers);
		// Resolves the solution numbers to local solution ids, which are the ids sent to the
		// remote query.
		DynamicObject[] ids = BusinessDataServiceHelper.load("isc_solution_center", "id", new QFilter[]{qFilter});
		// Builds one GET with a repeated id parameter; e.g. ids 11 and 12 give
		// "...query_solution_by_id?id=11&id=12", and no ids leave the URL ending in "?".
		StringBuilder api = new StringBuilder("kapi/v2/kdec/iscb/isc_solution_center/query_solution_by_id?");
		for (int i = 0;i < ids.length;i++) {
			api.append("id=").append(ids[i].get("id"));
			if (i != ids.length -1) {
				api.append('&');
			}
		}
		// Each returned map is read by number, id, version and status in the checks below.
		List<Map<String, Object>> solutionList = PublicResourceUtil.queryListByGet(api.toString(), null);
		// Outdated versions are checked first; checkDownshelf returns at once if that check
		// cancelled, so only one dialog is shown.
		compareVersion(evt, selectedRows, solutionList);
		checkDownshelf(evt,selectedRows,solutionList);
	}

	/**
	 * 校验引用的方案是否已经下架
	 *
	 * @param evt           BeforeDoOperationEventArgs
	 * @param selectedRows  ListSelectedRowCollection
	 * @param solutionList  Map<String, Object>
	 */
	private void checkDownshelf(BeforeDoOperationEventArgs evt, ListSelectedRowCollection selectedRows, List<Map<String, Object>> solutionList) {
		// Skips when compareVersion already cancelled and showed its error.
		if (evt.isCancel()) {
			return;
		}
		StringBuilder str = new StringBuilder();
		for (ListSelectedRow selectedRow : selectedRows) {
			// findSolution returns an empty map when the remote list lacks this number, so status
			// is null and the row is not reported.
			Map<String,Object> solution = findSolution(selectedRow.getNumber(), solutionList);
			// Status "Z" is what marks a remote solution as off-shelf here; each such row adds one
			// line with the resource number and name.
			if ("Z".equals(solution.get("status"))) {
				Map<String, Object> res = querySolutionEntry(D.l(selectedRow.getPrimaryKeyValue()));
				str.append(String.format(ResManager.loadKDString("资源：（%1$s)%2$s\n",
						"ResourceCenterFormPlugin_9", "isc-iscb-platform-formplugin"),
						res.get(FNUMBER), res.get(FNAME)));
			}
		}
		// Any reported row cancels the operation and opens a Yes/No confirm whose Yes is handled
		// by confirmCallBack under "offshelfConfirm".
		if(!StringUtil.isEmpty(str.toString())) {
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("offshelfConfirm",this);
			this.getView().showConfirm(ResManager.loadKDString("当前方案在云端管理平台已下架，且不再更新维护，建议先咨询方案开发商或集成云管理员获取支持后再进行操作。是否继续部署？",
					"ResourceCenterFormPlugin_10", "isc-iscb-platform-formplugin"),
					str.toString(), MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
			evt.setCancel(true);

		}
	}

	/**
	 * 检查方案版本号，只有下载的资源是当前方案目前最新的版本号，才进行部署
	 * @param evt BeforeDoOperationEventArgs
	 * @param selectedRows ListSelectedRowCollection
	 * @param solutionList  Map<String, Object>
	 */
	private void compareVersion(BeforeDoOperationEventArgs evt, ListSelectedRowCollection selectedRows, List<Map<String, Object>> solutionList) {
		StringBuilder str = new StringBuilder();
		int index = 0;
		for (ListSelectedRow selectedRow : selectedRows) {
			// A row is reported only when the remote list has its solution and isOmitted returns
			// false for it; rows whose solution is missing remotely are passed over.
			Map<String, Object> solution = findSolution(selectedRow.getNumber(), solutionList);
			if (!solution.isEmpty()) {
				if (!isOmitted(solution)) {
					// Entry number, name and resource pk come from the entry tables; the local
					// version shown comes from the local solution header loaded by number.
					Map<String, Object> res = querySolutionEntry(D.l(selectedRow.getPrimaryKeyValue()));
					DynamicObject s = loadSolution(selectedRow.getNumber());
					String s1 = ResManager.loadKDString("%1$s 资源：%2$s    %3$s\n" +
									" 资源ID：%4$s\n" +
									" 所属方案包：%5$s    %6$s\n" +
									" 本地方案包版本：%7$s    云端方案包版本：%8$s\n\n",
							"ResourceCenterFormPlugin_11", "isc-iscb-platform-formplugin");
					// index is pre-incremented, so entries are numbered from 1 and its final value
					// is the count used in the message title.
					str.append(String.format(s1, ++index, res.get(FNAME), res.get(FNUMBER), res.get(FRES_PK),
							selectedRow.getName(), selectedRow.getNumber(),
							s.getString("version"), solution.get("version")));
				}
			}
		}
		// Any reported row shows one error listing all outdated resources and cancels the deploy.
		if (!StringUtil.isEmpty(str.toString())) {
			FormOpener.showErrorMessage(this.getView(), String.format(ResManager.loadKDString("以下%s个资源的方案包已过时，请先完成云更新操作后再进行",
					"ResourceCenterFormPlugin_40", "isc-iscb-platform-formplugin"), index), str.toString());
			evt.setCancel(true);
		}
	}

	private boolean isOmitted(Map<String, Object> solution) {
		// Looks up the local record in isc_solution_center_m by the remote solution's id; when
		// none is found the method returns false and the row is reported.
		long id = D.l(solution.get("id"));
		DynamicObject solutionFormDb = QueryServiceHelper.queryOne("isc_solution_center_m", "version,status", new QFilter[]{
				new QFilter("id","=",id)
		});
		if ( solutionFormDb != null) {
			//导入方案包的版本号
			String importVersion = D.s(solution.get("version"));
			//当前方案的版本号
			String currentVersion = D.s(solutionFormDb.get("version"));
			// A local record without a version also gives false, so the row is reported.
			if (currentVersion == null) {
				return false;
			}
			// Versions are compared as plain strings; e.g. remote "2.0.1" against local "2.0.0"
			// gives a positive result, false, and the row is reported, while equal strings give 0
			// and true.
			int i = importVersion.compareTo(currentVersion);
			return i <= 0;
		} else {
			return false;
		}
	}

	private DynamicObject loadSolution(String number) {
		// Returns the first local solution header with this number, or null when none matches.
		DynamicObject[] objects = BusinessDataServiceHelper.load("isc_solution_center", "version,status", new QFilter[]{
				new QFilter(NUMBER,"=",number)
		});
		if (objects.length >= 1) {
			return objects[0];
		}
		return null;
	}

	/**
	 * 使用分录id查询分录信息
	 */
	private Map<String, Object> querySolutionEntry(long entryid) {
		// The entry id may belong to either entry table; the UNION query binds the same id to both
		// halves as BIGINT, and only the first result row is used.
		String sql = "select fnumber, fname, fres_pk from t_isc_solution_mr WHERE fentryid = ? " +
				"union " +
				"SELECT fnumber, fname, fres_pk from t_isc_solution_rr WHERE fentryid = ?";
		Connection cn = TX.getConnection("ISCB", false);
		try {
			List<Object> values = new ArrayList<>();
			values.add(entryid);
			values.add(entryid);
			List<Integer> types = new ArrayList<>();
			types.add(Types.BIGINT);
			types.add(Types.BIGINT);
			List<DataRow> dataRows = DbUtil.executeList(cn, sql, values, types);
			if (!dataRows.isEmpty()) {
				return dataRows.get(0).toMap();
			}
		} catch (Exception e) {
			// Checked and unchecked failures are rethrown through D.e; the connection is closed in
			// finally either way.
			throw D.e(e);
		} finally {
			DbUtil.close(cn, true);
		}
		// No matching entry gives an empty map, so later get calls return null instead of
		// throwing.
		return Collections.emptyMap();
	}

	private Map<String,Object> findSolution(String number, List<Map<String, Object>> solutionList) {
		// Linear scan matching on the remote map's "number" key; the caller's number must be
		// non-null.
		for (Map<String, Object> s : solutionList) {
			if (number.equals(s.get(NUMBER))) {
				return s;
			}
		}
		return Collections.emptyMap();
	}

	/**
	 * 点击按钮后，进行各自操作动作
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		super.afterDoOperation(evt);
		// Runs only for operations not cancelled in beforeDoOperation; deploy reaches here only
		// when every pre-check passed without a dialog.
		String key = evt.getOperateKey();
		if ("viewcontent".equals(key)) {
			viewcontent();
		} else if (UPDATE_RESOURCE_LIST.equals(key)) {
			updateResourceList();
		} else if (DEPLOY.equals(key)) {
			deploy();
		} else if ("refresh".equals(key)) {
			refresh();
		} else if ("res_diff_comp".equals(key)) {
			showDiffComp();
		} else if ("res_diff_local".equals(key)) {
			showDiffLocal();
		} else if ("search".equals(key)) {
			// Opens the advanced-search form with the current conditions; its return is handled
			// under "search" in closedCallBack.
			FormOpener.showForm(this,"isc_res_center_field","", getSearchField(),"search");
		} else if ("reset".equals(key)) {
			// Removing the key makes getSearchField recreate an empty map, so the label is cleared
			// and refresh queries without extra filters.
			getPageCache().remove("search_field");
			showSearchField();
			refresh();
		} else if ("build_white_list".equals(key)) {
			//构建白名单
			buildWhitelist();
		}

	}

	private void buildWhitelist() {
		// Row maps come from the current page's cache, not from the database, so only rows on the
		// shown page can be used.
		List<Map<String, Object>> selectData = getSelectData();
		if (selectData.isEmpty()) {
			String s = ResManager.loadKDString("请至少选择一行数据",
					"ResourceCenterFormPlugin_51", "isc-iscb-platform-formplugin");
			getView().showTipNotification(s);
			return;
		}
		// One unsupported row stops the whole build; canBuildWhitelist has already shown the
		// reason.
		for (Map<String, Object> data : selectData) {
			if (!canBuildWhitelist(data)) {
				return;
			}
		}
		// Each row becomes a map of solution number and resource id; the list is passed to the
		// whitelist form as one JSON string under "list".
		List<Map<Object, Object>> list = new ArrayList<>(selectData.size());
		for (Map<String, Object> data : selectData) {
			String solutionNumber = D.s(getValueFromMapIgnoreCase(data, "FSOLUTION_NUMBER"));
			String resPk = D.s(getValueFromMapIgnoreCase(data, "fres_pk"));
			Map<Object,Object> map = new HashMap<>();
			map.put("solutionNumber",solutionNumber);
			map.put("resourceId",resPk);
			list.add(map);
		}
		Map<String,Object> params = new HashMap<>();
		params.put("list", Json.toString(list));
		FormOpener.showForm(this,"isc_solution_to_whitelist",params);
	}

	/**
	 * 判断是否可以生成白名单
	 */
	private boolean canBuildWhitelist(Map<String, Object> data) {
		// The resource's entity number drives both checks; an unsupported type is named by its
		// display name in the tip.
		String type = D.s(getValueFromMapIgnoreCase(data, "ftype"));
		if (!IscWhiteListUtil.isBuildWhitelistType(type)) {
			LocaleString displayName = EntityMetadataCache.getDataEntityType(type).getDisplayName();
			String tips = String.format(ResManager.loadKDString("不支持资源类型：%s 构建白名单",
					"ResourceCenterFormPlugin_48", "isc-iscb-platform-formplugin"), displayName.toString());
			getView().showTipNotification(tips);
			return false;
		}
		// Integration-object resources are loaded by id and accepted only when their type parses
		// to SERVICE or QUERY.
		if ("isc_metadata_schema".equals(type)) {
			//集成对象，只有服务和查询类型才支持构建白名单
			DynamicObject meta = MetaDataSchema.get(D.l(data.get("fres_pk")));
			if (MetaType.SERVICE != MetaType.valueOf(meta.getString("type")) && MetaType.QUERY != MetaType.valueOf(meta.getString("type"))) {
				String tips = ResManager.loadKDString("集成对象只支持加载服务和查询服务构建白名单",
						"ResourceCenterFormPlugin_50", "isc-iscb-platform-formplugin");
				getView().showTipNotification(tips);
				return false;
			}
		}
		return true;
	}

	private List<Map<String, Object>> getSelectData() {
		// CURR_PAGE_DATA is written by fillData on each page load and holds that page's row maps
		// as JSON.
		String s = getView().getPageCache().get("CURR_PAGE_DATA");
		List<Map<String, Object>> list = (List<Map<String, Object>>) Json.toObject(s);
		BillList billList = getControl("billlistap");
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		List<Map<String, Object>> select = new ArrayList<>(selectedRows.size());
		// Matches selected rows to cached maps by comparing entry ids as strings; a selected id
		// missing from the cache adds nothing.
		for (ListSelectedRow row : selectedRows) {
			Object rowpk = row.getPrimaryKeyValue();
			for (Map<String, Object> data : list) {//当前页所有数据
				if (D.s(getValueFromMapIgnoreCase(data, "fentryid")).equals(D.s(rowpk))) {
					select.add(data);
				}
			}
		}
		return select;
	}

	/**
	 * 获取搜索框数据，返回json
	 * @return  Map<String,Object>
	 */
	private Map<String,Object> getSearchField() {
		// On first use an empty map is stored and returned, so callers always get a map; its keys
		// are resNumber, resName, resPk and solutionName.
		String jsonStr = getPageCache().get("search_field");
		if (jsonStr == null) {
			Map<String,Object> data = new HashMap<>(1);
			getPageCache().put("search_field", Json.toString(data));
			return data;
		}
		return (Map<String,Object>)Json.toObject(getPageCache().get("search_field"));
	}

	private void showDiffComp() {
		BillList billList = getControl("billlistap");
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		// Both content JSONs are loaded by entry id; each entry may live in either entry table.
		long entryid1 = D.l(selectedRows.get(0).getPrimaryKeyValue());
		long entryid2 = D.l(selectedRows.get(1).getPrimaryKeyValue());
		String contentTag1 = loadValueByEntryId(FCONTENT_TAG, entryid1);
		String contentTag2 = loadValueByEntryId(FCONTENT_TAG, entryid2);
		@SuppressWarnings("unchecked")
		Map<String, Object> res1 = (Map<String, Object>) Json.toObject(contentTag1);
		@SuppressWarnings("unchecked")
		Map<String, Object> res2 = (Map<String, Object>) Json.toObject(contentTag2);
		// Comparison is allowed only when both resources name the same entity under
		// DTS_ENTITYNAME_KEY.
		if (!D.s(res1.get(DTS_ENTITYNAME_KEY)).equals(D.s(res2.get(DTS_ENTITYNAME_KEY)))) {
			// 资源类型相同才能比较
			this.getView().showTipNotification(ResManager.loadKDString("所选资源不属于同一类型，无法比较",
					"ResourceCenterFormPlugin_18", "isc-iscb-platform-formplugin"));
		} else {
			// Names are multi-language values and are reduced to one display string for the diff
			// captions.
			String resName1 = MultiLangUtil.getMultiLangValue(res1.get("name"));
			String resName2 = MultiLangUtil.getMultiLangValue(res2.get("name"));
			FormOpener.showDiffComp(this, D.s(res1.get(DTS_ENTITYNAME_KEY)), res1, resName1, res2, resName2);
		}
	}

	private void showDiffLocal() {
		// 只能选择一条数据
		BillList billList = getControl("billlistap");
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		// resDiffLocalCheck has already confirmed one row is selected and the resource exists
		// locally.
		long entryid = D.l(selectedRows.get(0).getPrimaryKeyValue());
		String contentTag = loadValueByEntryId(FCONTENT_TAG, entryid);
		@SuppressWarnings("unchecked")
		Map<String, Object> resPackage = (Map<String, Object>) Json.toObject(contentTag);
		// The local record is loaded using the id and entity stored inside the content JSON, then
		// converted to a map so both sides are maps.
		String pk = D.s(resPackage.get("id"));
		String entity = D.s(resPackage.get(DTS_ENTITYNAME_KEY));
		DynamicObject object = BusinessDataServiceHelper.loadSingle(pk, entity);
		@SuppressWarnings("unchecked")
		Map<String, Object> resLocal = DynamicObjectUtil.object2Map(object);
		// The local side is passed first; both captions use the local record's name, marked as
		// local or as package.
		FormOpener.showDiffComp(this, entity, resLocal,
				String.format(ResManager.loadKDString("%s（本地）",
						"ResourceCenterFormPlugin_41", "isc-iscb-platform-formplugin"),
						object.getString("name")),
				 resPackage,
				String.format(ResManager.loadKDString("%s（方案包）",
						"ResourceCenterFormPlugin_42", "isc-iscb-platform-formplugin"),
						object.getString("name")));
	}

	/**
	 * 更新资源列表
	 */
	private void updateResourceList() {
		BillList billList = getControl("billlistap");
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		// The selected row's number is its solution number, used to load that solution header.
		QFilter qFilter = new QFilter(NUMBER, "=", selectedRows.get(0).getNumber());
		DynamicObject solution = BusinessDataServiceHelper.loadSingle("isc_solution_center",
				new QFilter[]{qFilter});
		// The job is keyed by the solution id; if a job with the same owner id already exists its
		// progress view is reopened instead of starting a second one.
		UpdateResourceListJob updateJob = new UpdateResourceListJob(ResManager.loadKDString("更新云端资源",
				"ResourceCenterFormPlugin_21", "isc-iscb-platform-formplugin"),
				D.s(solution.getPkValue()));
		List<JobInfo> jobs = JobEngine.getJobsWithOwnerId(updateJob.getOwnerId());
		if (jobs.isEmpty()) {
			// The "update_resource_list" callback id makes closedCallBack run the refresh
			// operation when the job window closes.
			FormOpener.startJob(this, updateJob, "update_resource_list");
		} else {
			FormOpener.reopenJob(this, jobs.get(0).getId(), updateJob.getTitle(), "update_resource_list");
		}

	}

	/**
	 * 批量部署
	 */
	private void deploy() {
		// Reached from afterDoOperation after the checks, or from confirmCallBack after the user
		// accepted a warning.
		BillList billList = getControl("billlistap");
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		// 两张子表记录需要部署的资源
		List<DynamicObject> deployRefEntryList = new ArrayList<>();
		List<DynamicObject> deployMainEntryList = new ArrayList<>();
		for (ListSelectedRow selectedRow : selectedRows) {
			// Each selected row's deployer is built from its solution number; the entry id loads
			// the row's main entry and the entries it depends on.
			DeployResourceFromSolution deploier = new DeployResourceFromSolution(selectedRow.getNumber());
			List<DynamicObject> dependentEntry = deploier.loadDependencies(D.l(selectedRow.getPrimaryKeyValue()));
			deployRefEntryList.addAll(dependentEntry);
			deployMainEntryList.add(deploier.loadMain(D.l(selectedRow.getPrimaryKeyValue())));
		}
		// 打开部署表单
		openDeployForm(deployMainEntryList, deployRefEntryList);
	}

	/**
	 * 打开部署表单
	 *
	 * @param deployMainEntryList 主资源
	 * @param deployRefEntryList  子资源
	 */
	private void openDeployForm(List<DynamicObject> deployMainEntryList, List<DynamicObject> deployRefEntryList) {
		// The order is required: the mutex id goes into the header, the header's id is the FID of
		// every entry row, and the form opens that saved bill.
		String resid = generateMutexObjId(deployMainEntryList, deployRefEntryList);
		long billId = saveHead(resid);
		saveMainContents(billId, deployMainEntryList);
		saveRefContents(billId, deployRefEntryList);
		BillShowParameter param = new BillShowParameter();
		param.setFormId("isc_dts_solution_deploy");
		param.setPkId(billId);
		param.getOpenStyle().setShowType(ShowType.Modal);
		// Resources from the same set get the same mutex id, which the deploy form receives as
		// MUTEX_OBJ_ID.
		param.setCustomParam("MUTEX_OBJ_ID", resid);//同一批资源的互斥Id
		param.setCustomParam("entity", "isc_solution_center_m");
		param.setStatus(OperationStatus.EDIT);
		param.setCaption(ResManager.loadKDString("部署资源",
				"ResourceCenterFormPlugin_22", "isc-iscb-platform-formplugin"));
		// Opened in edit status with the callback id "importschema".
		param.setCloseCallBack(new CloseCallBack(this, "importschema"));
		getView().showForm(param);
	}

	/**
	 * 生成一批资源的互斥Id
	 *
	 * @param deployMainEntryList 方案的资源
	 * @param deployRefEntryList  方案的中依赖的资源
	 * @return String
	 */
	private String generateMutexObjId(List<DynamicObject> deployMainEntryList, List<DynamicObject> deployRefEntryList) {
		// Main and dependent entries are merged and sorted ascending by primary key, so the id
		// does not depend on selection order.
		List<DynamicObject> deployEntryList = new ArrayList<>();
		deployEntryList.addAll(deployMainEntryList);
		deployEntryList.addAll(deployRefEntryList);
		//先给资原先排序，保证一批资源得到一个互斥id
		deployEntryList.sort(new Comparator<DynamicObject>() {
			@Override
			public int compare(DynamicObject o1, DynamicObject o2) {
				if (D.l(o1.getPkValue()) > D.l(o2.getPkValue())) {
					return 1;
				} else if (D.l(o1.getPkValue()) == D.l(o2.getPkValue())) {
					return 0;
				} else {
					return -1;
				}
			}
		});
		// Keys are concatenated with no separator and hashed with SHA; e.g. keys 30 and 12 sort to
		// 12, 30 and hash the string "1230".
		StringBuilder str = new StringBuilder();
		for (DynamicObject o : deployEntryList) {
			str.append(D.s(o.getPkValue()));
		}
		return D.s(Util.hash(str.toString(), Hash.SHA));
	}

	/**
	 * 保存单据头信息
	 *
	 * @return 部署单的Id
	 */
	private long saveHead(String resid) {
		DynamicObject object = BusinessDataServiceHelper.newDynamicObject("isc_dts_solution_deploy");
		// The new long id becomes the bill's primary key and the FID of every row written by
		// saveMainContents and saveRefContents.
		long billId = IDService.get().genLongId();
		object.set("id", billId);
		object.set("billstatus", 'A');
		object.set("creator", RequestContext.get().getUserId());
		// The bill number is a 32-bit murmur hash of a random UUID.
		object.set("billno", kd.isc.iscb.util.misc.Hash.mur32(UUID.randomUUID().toString()));
		object.set("resid", resid);
		object.set("res_type", FileResourceUtil.getEntityTitle("isc_resouce_center"));
		// The bill starts as already parsed and in READY state, with creator and modifier set to
		// the current user.
		object.set("progress", "PARSED");
		object.set("state", READY);
		object.set(MODIFYTIME, D.t(System.currentTimeMillis()));
		object.set("modifier", RequestContext.get().getUserId());
		SaveServiceHelper.save(new DynamicObject[]{object});
		return billId;
	}

	/**
	 * 保存方法的资源信息
	 */
	private void saveMainContents(long billId, List<DynamicObject> entries) {
		// An empty list skips the batch insert entirely.
		if (entries.isEmpty()) {
			return;
		}
		List<Object[]> allParams = new ArrayList<>(entries.size());
		// Entries can be of the main_resources type or of another type; the branch only changes
		// which field prefix (main_res_ or ref_res_) is read.
		for (int i = 0;i < entries.size();i++) {
			DynamicObject e = entries.get(i);
			if (e.getDataEntityType().getName().equals("main_resources")) {
				// Array order must follow the INSERT column list: FID, FENTRYID, FSEQ, FOPERATION,
				// FNAME, FNUMBER, FRES_TIME, FLOCAL_TIME, FSTATE, FCONTENT, FRES_PK, FTYPE. FSEQ
				// is 1-based, so i = 0 gives 1.
				Object[] params = new Object[12];
				params[0] = billId;
				params[1] = IDService.get().genLongId();
				params[2] = i + 1;
				// Main resources are written with operation UPDATE, while saveRefContents writes
				// INSERT.
				params[3] = "UPDATE";
				params[4] = e.getString("main_res_name");
				params[5] = e.getString("main_res_number");
				params[6] = D.t(e.get("main_res_time"));
				String entity = e.getString("main_res_type");//ftype
				String pk =  D.s(e.get("main_res_pk"));
				//部署时填充本地修改时间字段
				params[7] = SolutionUtil.getLocalTime(entity, pk);
				params[8] = READY;
				params[9] = e.getString("main_res_content_tag");
				params[10] = pk;
				// FTYPE holds the entity's display name followed by its number in parentheses.
				params[11] = EntityMetadataCache.getDataEntityType(entity).getDisplayName() + "(" + entity + ")";
				allParams.add(params);
			} else {
				Object[] params = new Object[12];
				params[0] = billId;
				params[1] = IDService.get().genLongId();
				params[2] = i + 1;
				params[3] = "UPDATE";
				params[4] = e.getString("ref_res_name");
				params[5] = e.getString("ref_res_number");
				params[6] = D.t(e.get("ref_res_time"));
				String entity = e.getString("ref_res_type");//ftype
				String pk =  D.s(e.get("ref_res_pk"));
				//部署时填充本地修改时间字段
				params[7] = SolutionUtil.getLocalTime(entity, pk);
				params[8] = READY;
				params[9] = e.getString("ref_res_content_tag");
				params[10] = pk;
				params[11] = EntityMetadataCache.getDataEntityType(entity).getDisplayName() + "(" + entity + ")";
				allParams.add(params);
			}
		}
		String sql = "INSERT INTO T_ISCB_DTS_IMP_MRS2("
				+ "FID,"
				+ "FENTRYID, "
				+ "FSEQ, "
				+ "FOPERATION,"
				+ "FNAME,"
				+ "FNUMBER,"
				+ "FRES_TIME,"
				+ "FLOCAL_TIME,"
				+ "FSTATE,   "
				+ " FCONTENT,"
				+ "FRES_PK, "
				+ "FTYPE)"
				+ "VALUES("
				+ "?,?,?,?,   "
				+ " ?,?,?,?,?,   "
				+ " ?,?,?)";
		// One batch insert on the ISCB route writes all main rows of this bill.
		DB.executeBatch(DBRoute.of("ISCB"), sql, allParams);
	}

	private void saveRefContents(long billId, List<DynamicObject> entries) {
		// An empty dependency list skips the insert.
		if (entries.isEmpty()) {
			return;
		}
		List<Object[]> allParams = new ArrayList<>(entries.size());
		for (int i = 0;i < entries.size();i++) {
			DynamicObject e = entries.get(i);
			// Same column mapping as saveMainContents; only the operation (INSERT) and the target
			// table differ.
			if (e.getDataEntityType().getName().equals("main_resources")) {
				Object[] params = new Object[12];
				params[0] = billId;
				params[1] = IDService.get().genLongId();
				params[2] = i + 1;
				// Dependent resources are written with operation INSERT.
				params[3] = "INSERT";
				params[4] = e.getString("main_res_name");
				params[5] = e.getString("main_res_number");
				params[6] = D.t(e.get("main_res_time"));
				String entity = e.getString("main_res_type");//ftype
				String pk =  D.s(e.get("main_res_pk"));
				//部署时填充本地修改时间字段
				params[7] = SolutionUtil.getLocalTime(entity, pk);
				params[8] = READY;
				params[9] = e.getString("main_res_content_tag");
				params[10] = pk;
				params[11] = EntityMetadataCache.getDataEntityType(entity).getDisplayName() + "(" + entity + ")";
				allParams.add(params);
			} else {
				Object[] params = new Object[12];
				params[0] = billId;
				params[1] = IDService.get().genLongId();
				params[2] = i + 1;
				params[3] = "INSERT";
				params[4] = e.getString("ref_res_name");
				params[5] = e.getString("ref_res_number");
				params[6] = D.t(e.get("ref_res_time"));
				String entity = e.getString("ref_res_type");//ftype
				String pk =  D.s(e.get("ref_res_pk"));
				//部署时填充本地修改时间字段
				params[7] = SolutionUtil.getLocalTime(entity, pk);
				params[8] = READY;
				params[9] = e.getString("ref_res_content_tag");
				params[10] = pk;
				params[11] = EntityMetadataCache.getDataEntityType(entity).getDisplayName() + "(" + entity + ")";
				allParams.add(params);
			}
		}
		String sql = "INSERT INTO T_ISCB_DTS_IMP_RRS2("
				+ "FID,"
				+ "FENTRYID, "
				+ "FSEQ, "
				+ "FOPERATION,"
				+ "FNAME,"
				+ "FNUMBER,"
				+ "FRES_TIME,"
				+ "FLOCAL_TIME,"
				+ "FSTATE,   "
				+ " FCONTENT,"
				+ "FRES_PK,"
				+ "FTYPE)"
				+ "VALUES("
				+ "?,?,?,?,     "
				+ "?,?,?,?,    "
				+ "?,?,?,?)";
		// One batch insert on the ISCB route writes all dependency rows of this bill.
		DB.executeBatch(DBRoute.of("ISCB"), sql, allParams);
	}

	/**
	 * 查看内容
	 */
	private void viewcontent() {
		BillList billList = getControl(KEY_LIST);
		// Uses the row under focus, not the checked selection; its primary key is the entry id.
		ListSelectedRow listSelectedRow = billList.getCurrentSelectedRowInfo();
		long id = D.l(listSelectedRow.getPrimaryKeyValue());
		String contentTag = loadValueByEntryId(FCONTENT_TAG, id);
		Map<String, Object> params = new HashMap<>(2);
		params.put("content", contentTag);
		// The raw content JSON is shown read-only in a modal text dialog.
		FormOpener.showStatusForm(this, "isc_text_content_dialog", ResManager.loadKDString("内容",
				"ResourceCenterFormPlugin_23", "isc-iscb-platform-formplugin"),
				params, OperationStatus.VIEW, ShowType.Modal);
	}

	/**
	 * 刷新列表
	 */
	private void refresh() {
		// 获取当前树下面的分类
		BillList billList = getControl("billlistap");
		// Recomputes the data source from the focused node: ROOT shows every entity, a "dir"
		// category shows its child entities, and a leaf entity becomes the bill form id.
		String focusNodeId = getFocusNodeId();
		if ("ROOT".equals(focusNodeId)) {
			// 如果根节点被点击，则显示所有分类下的资源
			this.getView().getPageCache().put(QUERY_ENTITY_KEY, getAllEntity());
			// 如果当前没有选择树，则默认获取根节点下的的所有资源
			billList.setBillFormId("isc_solution_center");
		} else if (focusNodeId.startsWith("dir")) {
			this.getView().getPageCache().put(QUERY_ENTITY_KEY, getEntityByCatagory(focusNodeId));
			billList.setBillFormId("isc_solution_center");
		} else if (StringUtils.isEmpty(billList.getBillFormId()) || !billList.getBillFormId().equals(focusNodeId)) {
			billList.setBillFormId(focusNodeId);
		}
		// Re-registers the provider listener; updateView then makes the list fetch again.
		query();
		getView().updateView(KEY_LIST);
	}

	/**
	 * 刷新列表的回调
	 */
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String action = evt.getActionId();
		// The update job's window has closed, so the list is reloaded through the refresh
		// operation.
		if ("update_resource_list".equals(action)) {
			getView().invokeOperation("refresh");
		} else if ("search".equals(action)) {
			Map<String, Object> returnData = (Map<String, Object>) evt.getReturnData();
			// A null return means the search form closed without confirming, and the current
			// conditions are kept.
			if (returnData == null) {
				return;
			}
			// Stored conditions are read by setQuerySQLParams on the next fetch and shown by
			// showSearchField.
			getPageCache().put("search_field", Json.toString(returnData));
			showSearchField();
			refresh();
		}
	}

	private void showSearchField() {
		Map<String, Object> data = getSearchField();
		// Builds one label line from non-empty conditions; e.g. resNumber "A01" alone gives the
		// resource-number prefix, "A01" and a separator.
		StringBuilder sb = new StringBuilder();
		if (!StringUtil.isEmpty(D.s(data.get("resNumber")))) {
			sb.append(ResManager.loadKDString("资源编码：",
					"ResourceCenterFormPlugin_44", "isc-iscb-platform-formplugin"))
					.append(D.s(data.get("resNumber"))).append("； ");
		}
		if (!StringUtil.isEmpty(D.s(data.get("resName")))) {
			sb.append(ResManager.loadKDString("资源名称：",
					"ResourceCenterFormPlugin_45", "isc-iscb-platform-formplugin"))
					.append(D.s(data.get("resName"))).append("； ");
		}
		if (!StringUtil.isEmpty(D.s(data.get("resPk")))) {
			sb.append(ResManager.loadKDString("资源id：",
					"ResourceCenterFormPlugin_46", "isc-iscb-platform-formplugin"))
					.append(D.s(data.get("resPk"))).append("； ");
		}
		if (!StringUtil.isEmpty(D.s(data.get("solutionName")))) {
			sb.append(ResManager.loadKDString("方案包名称：",
					"ResourceCenterFormPlugin_47", "isc-iscb-platform-formplugin"))
					.append(D.s(data.get("solutionName"))).append("； ");
		}

		Label label = getControl("search_field");
		label.setText(sb.toString());
	}

	/**
	 * 初始化左侧树
	 */
	private void initTree() {
		// Rebuilds the tree from scratch with single selection, so each click yields one focus id.
		TreeView treeView = getView().getControl(KEY_TREE);
		// 删除所有的节点
		treeView.deleteAllNodes();
		// 设置当前树为单选
		treeView.setMulti(false);
		// 添加树的根节点
		TreeNode root = new TreeNode("", "ROOT", ResManager.loadKDString("全部",
				"ResourceCenterFormPlugin_24", "isc-iscb-platform-formplugin"));
		root.setExpend(true);
		List<TreeNode> nodes = getChildrenNodes();
		root.setChildren(nodes);
		treeView.addNode(root);
		// 显示根节点
		treeView.setRootVisible(true);
		treeView.expand("ROOT");
		// Focusing ROOT makes getFocusNodeId return "ROOT" until the user clicks another node.
		treeView.focusNode(root);
	}

	/**
	 * 获取树所有的子节点
	 * @return List<TreeNode>
	 */
	private List<TreeNode> getChildrenNodes() {
		// Category nodes have ids starting with "dir", which the refresh, search, pager and click
		// handlers use to tell categories from entity leaves. Leaf ids are entity numbers used as
		// bill form ids and matched against the ftype column.
		List<TreeNode> nodes = new ArrayList<>();
		// 添加连接管理的树
		TreeNode connection = new TreeNode("ROOT", "dir_connection", ResManager.loadKDString("连接管理",
				"ResourceCenterFormPlugin_25", "isc-iscb-platform-formplugin"));
		connection.addChild(new TreeNode("dir_connection", "isc_connection_type",
				ResManager.loadKDString("连接类型",
						"ResourceCenterFormPlugin_49", "isc-iscb-platform-formplugin")));
		connection.addChild(new TreeNode("dir_connection", "isc_data_source",
				ResManager.loadKDString("数据源",
						"ResourceCenterFormPlugin_26", "isc-iscb-platform-formplugin")));
		connection.addChild(new TreeNode("dir_connection", "isc_user_defined_event",
				ResManager.loadKDString("集成云自定义事件",
						"ResourceCenterFormPlugin_27", "isc-iscb-platform-formplugin")));
		nodes.add(connection);
		// 添加元数据树
		TreeNode metaCatalog = new TreeNode("ROOT", "dir_meta",
				ResManager.loadKDString("集成元数据", "ResourceCenterFormPlugin_28", "isc-iscb-platform-formplugin"));
		// Each leaf's label is the entity's display name from metadata, so every listed entity
		// must have metadata.
		List<String> list = Arrays.asList("isc_metadata_schema",
				"isc_apic_for_external_api","isc_apic_mservice",
				"isc_custom_function");
		for (String entity : list) {
			metaCatalog.addChild(new TreeNode("dir_meta", entity, getEntityName(entity)));
		}
		nodes.add(metaCatalog);

		// 添加数据集成树
		TreeNode datacopyCatalog = new TreeNode("ROOT", "dir_datacopy",
				ResManager.loadKDString("数据集成", "ResourceCenterFormPlugin_29",
						"isc-iscb-platform-formplugin"));
		list = Arrays.asList("isc_data_copy",
				"isc_data_copy_trigger", "isc_value_conver_rule");
		for (String entity : list) {
			datacopyCatalog.addChild(new TreeNode("dir_datacopy", entity, getEntityName(entity)));
		}
		nodes.add(datacopyCatalog);

		// 添加apic树
		TreeNode apiCatalog = new TreeNode("ROOT", "dir_api", ResManager.loadKDString("API集成",
				"ResourceCenterFormPlugin_30", "isc-iscb-platform-formplugin"));
		list = Arrays.asList("isc_apic_by_meta_schema", "isc_apic_by_dc_schema",
				"isc_apic_by_dc_trigger", "isc_apic_by_vc",
				"isc_apic_by_sf", "isc_apic_script",
				"isc_call_api_by_evt", "isc_call_api_by_timer",
				"isc_call_api_by_mq", "isc_apic_webapi");
		for (String entity : list) {
			apiCatalog.addChild(new TreeNode("dir_api", entity, getEntityName(entity)));
		}
		nodes.add(apiCatalog);

		// 添加消息集成树
		TreeNode mqCatalog = new TreeNode("ROOT", "dir_mq", ResManager.loadKDString("消息集成",
				"ResourceCenterFormPlugin_31", "isc-iscb-platform-formplugin"));
		list = Arrays.asList("isc_mq_publisher", "isc_mq_subscriber",
				"isc_mq_bill_data_pub", "isc_mq_bill_data_sub");
		for (String entity : list) {
			mqCatalog.addChild(new TreeNode("dir_mq", entity, getEntityName(entity)));
		}
		nodes.add(mqCatalog);

		// 添加服务流程树
		TreeNode sfCatalog = new TreeNode("ROOT", "dir_sf", ResManager.loadKDString("服务流程管理",
				"ResourceCenterFormPlugin_32", "isc-iscb-platform-formplugin"));
		// This category has one entity, but it goes through the same loop as the others.
		list = Collections.singletonList("isc_service_flow");
		for (String entity : list) {
			sfCatalog.addChild(new TreeNode("dir_sf", entity, getEntityName(entity)));
		}
		nodes.add(sfCatalog);

		// 添加离线数据集成树
		TreeNode transferCatalog = new TreeNode("ROOT", "dir_transfer",
				ResManager.loadKDString("离线数据集成", "ResourceCenterFormPlugin_33",
						"isc-iscb-platform-formplugin"));
		list = Arrays.asList("isc_export_file", "isc_import_file",
				"isc_export_file_trigger", "isc_import_file_trigger");
		for (String entity : list) {
			transferCatalog.addChild(new TreeNode("dir_transfer", entity, getEntityName(entity)));
		}
		nodes.add(transferCatalog);

		// 添加数据治理树
		TreeNode dataCompCatalog = new TreeNode("ROOT", "dir_dataComp",
				ResManager.loadKDString("数据治理", "ResourceCenterFormPlugin_34",
						"isc-iscb-platform-formplugin"));
		// The single child of this category is the data-governance entity.
		dataCompCatalog.addChild(new TreeNode("dir_connection", "isc_data_comp",
				getEntityName("isc_data_comp")));
		nodes.add(dataCompCatalog);

		// getEntityByCatagory calls this again on each lookup, so the tree content and category
		// lookups come from the same source.
		return nodes;
	}

	/**
	 * 根据实体编码获取该实体的全称
	 *
	 * @param entity 实体编码
	 * @return 实体名称
	 */
	private String getEntityName(String entity) {
		return EntityMetadataCache.getDataEntityType(entity).getDisplayName().getLocaleValue();
	}

	/**
	 * @return 逗号分隔的所有实体编码
	 */
	private String getAllEntity() {
		// Names the same thirty entities as the tree's leaf nodes, in the same order; a leaf added
		// to getChildrenNodes appears under ROOT only if it is also added here. The string is
		// split on commas in setQuerySQLParams.
		return "isc_connection_type," +
				"isc_data_source," +
				"isc_user_defined_event," +

				"isc_metadata_schema," +
				"isc_apic_for_external_api," +
				"isc_apic_mservice," +
				"isc_custom_function," +

				"isc_data_copy," +
				"isc_data_copy_trigger," +
				"isc_value_conver_rule," +

				"isc_apic_by_meta_schema," +
				"isc_apic_by_dc_schema," +
				"isc_apic_by_dc_trigger," +
				"isc_apic_by_vc," +
				"isc_apic_by_sf," +
				"isc_apic_script," +
				"isc_call_api_by_evt," +
				"isc_call_api_by_timer," +
				"isc_call_api_by_mq," +
				"isc_apic_webapi," +

				"isc_mq_publisher," +
				"isc_mq_subscriber," +
				"isc_mq_bill_data_pub," +
				"isc_mq_bill_data_sub," +

				"isc_service_flow," +

				"isc_export_file," +
				"isc_import_file," +
				"isc_export_file_trigger," +
				"isc_import_file_trigger," +

				"isc_data_comp";
	}

	/**
	 * 根据分类获取分类下的实体
	 *
	 * @param catagory 分类名称
	 * @return 逗号分隔的实体编码
	 */
	private String getEntityByCatagory(String catagory) {
		// An unknown category leaves the list empty, and the method returns "".
		List<TreeNode> leaf = new ArrayList<>();
		// Rebuilds the tree nodes, each with its metadata name lookup, and keeps the children of
		// the node whose id matches.
		for (TreeNode node : getChildrenNodes()) {
			if (node.getId().equals(catagory)) {
				leaf = node.getChildren();
			}
		}
		StringBuilder entity = new StringBuilder();
		for (TreeNode node : leaf) {
			entity.append(node.getId());
			entity.append(',');
		}
		// Drops the trailing comma; e.g. "dir_sf" gives "isc_service_flow". An empty result makes
		// setQuerySQLParams fall back to the bill form id.
		if (StringUtil.isEmpty(entity.toString())) {
			return "";
		} else {
			return entity.substring(0, entity.length()-1);
		}
	}


	@Override
	public void treeNodeClick(TreeNodeEvent evt) {
		// Clears the previous entity list first, so a leaf click does not keep a category's or
		// ROOT's list.
		String nodeId = evt.getNodeId().toString();
		BillList billList = getControl(KEY_LIST);
		//需要先移除上一次的分类Id
			getView().getPageCache().remove(QUERY_ENTITY_KEY);
		if ("ROOT".equals(nodeId)) {
			// 如果根节点被点击，则显示所有分类下的资源
			this.getView().getPageCache().put(QUERY_ENTITY_KEY, getAllEntity());
			billList.setBillFormId("isc_solution_center");
		} else if (nodeId.startsWith("dir")) {
			this.getView().getPageCache().put(QUERY_ENTITY_KEY, getEntityByCatagory(nodeId));
			billList.setBillFormId("isc_solution_center");
		} else {
			billList.setBillFormId(nodeId);
		}
		// Page size comes from the "pageRows" page-cache entry.
		billList.setPageRow(D.i(getPageCache().get("pageRows")));
		// A new node starts from the first page, and its search text and search box are cleared.
		getPageCache().put(RESET_PAGE,"1"); // 重置页码
		getPageCache().remove(SEARCH_CONDITION);
		Search search = getView().getControl(KEY_SEARCH);
		search.setSearchKey("");
		query();
		getView().updateView(KEY_LIST);
	}

	/**
	 * 分录单据超链接处理事件
	 */
	@Override
	public void hyperLinkClick(HyperLinkClickEvent evt) {
		// The hyperlink's row primary key is the entry id; its content JSON gives the resource id
		// and entity.
		BillListHyperLinkClickEvent billListHyperLinkClickEvent = (BillListHyperLinkClickEvent) evt;
		ListSelectedRow currentRow = billListHyperLinkClickEvent.getCurrentRow();
		long entryId = D.l(currentRow.getPrimaryKeyValue());
		String contentTag = loadValueByEntryId(FCONTENT_TAG, entryId);
		Map<String, Object> resMap = (Map<String, Object>)Json.toObject(contentTag);
		String billId = D.s(resMap.get("id"));
		String entity = D.s(resMap.get(DTS_ENTITYNAME_KEY));
		// A click on the resource number opens the local record in a tab if it exists, otherwise a
		// tip says it must be deployed first.
		if(StringUtils.equals(evt.getFieldName(), "main_res_number")){
			boolean exists = QueryServiceHelper.exists(entity, billId);
			if (exists) {
				FormOpener.showTabViewIfNotExist(this, entity, billId);
			} else {
				this.getView().showTipNotification(
						String.format(ResManager.loadKDString("不存在对应的%s资源，请部署后再查看。",
								"ResourceCenterFormPlugin_35", "isc-iscb-platform-formplugin"), getEntityName(entity))
				);
			}
		}
		// A click on the solution name column opens the local solution header found by the row's
		// solution number.
		if(StringUtils.equals(evt.getFieldName(), "name")){
			QFilter filter = new QFilter("number", "=", currentRow.getNumber());
			DynamicObjectCollection objects = QueryServiceHelper.query("isc_solution_center", "id", new QFilter[]{filter});
			if (!objects.isEmpty()) {
				FormOpener.showTabViewIfNotExist(this, "isc_solution_center", objects.get(0).get("id"));
			} else {
				this.getView().showTipNotification(
						String.format(ResManager.loadKDString("不存在对应的%s资源",  "ResourceCenterFormPlugin_36",
								"isc-iscb-platform-formplugin"), currentRow.getName())
				);
			}
		}
	}

	public void search(SearchEnterEvent evt) {
		// Picks the data source from the focused node the same way refresh does, before applying
		// the search text.
		String text = D.s(evt.getText());
		BillList billList = getControl(KEY_LIST);
		String focusNodeId = getFocusNodeId();
		if ("ROOT".equals(focusNodeId))
		// 如果根节点被点击，则显示所有分类下的资源
		{
			this.getView().getPageCache().put(QUERY_ENTITY_KEY, getAllEntity());
			billList.setBillFormId("isc_solution_center");
		} else if (focusNodeId.startsWith("dir")) {
			this.getView().getPageCache().put(QUERY_ENTITY_KEY, getEntityByCatagory(focusNodeId));
			billList.setBillFormId("isc_solution_center");
		} else if (StringUtils.isEmpty(billList.getBillFormId()) || !billList.getBillFormId().equals(focusNodeId)) {
			billList.setBillFormId(focusNodeId);
		}
		// The text becomes the in-memory filter in selectByDataSet; a null text removes it.
		if (text != null) {
			getPageCache().put(SEARCH_CONDITION, text);
			query();
		} else {
			getPageCache().remove(SEARCH_CONDITION);
			query();
		}
		getView().updateView(KEY_LIST);
	}

	@Override
	public void pagerClick(PagerClickEvent pagerClickEvent) {
		// The pager's list is pointed at the same data source as the focused node, then takes the
		// page size from the event.
		BillList billList = (BillList) pagerClickEvent.getSource();
		String focusNodeId = getFocusNodeId();
		if ("ROOT".equals(focusNodeId)) {
			// 如果根节点被点击，则显示所有分类下的资源
			this.getView().getPageCache().put(QUERY_ENTITY_KEY, getAllEntity());
			billList.setBillFormId("isc_solution_center");
		} else if (focusNodeId.startsWith("dir")) {
			this.getView().getPageCache().put(QUERY_ENTITY_KEY, getEntityByCatagory(focusNodeId));
			billList.setBillFormId("isc_solution_center");
		} else if (StringUtils.isEmpty(billList.getBillFormId()) || !billList.getBillFormId().equals(focusNodeId)) {
			billList.setBillFormId(focusNodeId);
		}
		billList.setPageRow(pagerClickEvent.getPageRows());
		query();
	}


	/**
	 * 查询数据
	 */
	private void query() {
		// Adds this plugin as the provider listener; the rows are fetched when the list is next
		// loaded or updated.
		BillList list = getView().getControl(KEY_LIST);
		list.addCreateListDataProviderListener(this);
	}

	@Override
	public void createListDataProvider(BeforeCreateListDataProviderArgs e) {
		ListDataProvider provider = new ListDataProvider() {
			@Override
			public DynamicObjectCollection getData(int start, int limit) {
				// resetPage turns start into 0 once after a tree click.
				start = ResourceCenterFormPlugin.this.resetPage(start);
				// The parent call supplies a collection of the list's row type; its rows are
				// discarded and replaced by fillData.
				DynamicObjectCollection rows = super.getData(start, limit);
				rows.clear();
				ResourceCenterFormPlugin.this.fillData(rows, getQueryResult(), start, limit);
				return rows;
			}
		};
		e.setListDataProvider(provider);
	}

	/**
	 * 填充数据
	 */
	@SuppressWarnings("unchecked")
	private void fillData(DynamicObjectCollection rows, QueryResult queryResult, int start, int limit) {
		// The bill form id is the single entity type used when no entity list is cached.
		BillList billList = getControl(KEY_LIST);
		String billFormId = billList.getBillFormId();
		// The result map holds "totalSize" (rows after all filters) and "data" (only this page's
		// row maps).
		Map<String, Object> result = selectByDataSet(billFormId, start, limit);
		int totalSize = D.i( result.get("totalSize"));
		List<Map<String, Object>> data = (List<Map<String, Object>>) result.get("data");
		int index = 0;
		for (Map<String, Object> item : data) {
			DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
			// The list row id is the entry id, so selected-row primary keys elsewhere are entry
			// ids; the number column holds the solution number.
			row.set("id", getValueFromMapIgnoreCase(item, "fentryid"));
			row.set("name", getValueFromMapIgnoreCase(item, "FSOLUTION_NAME"));
			row.set(NUMBER, getValueFromMapIgnoreCase(item, "FSOLUTION_NUMBER"));
			// is_deployed is true only when setDeployed found the resource locally.
			row.set("is_deployed", Boolean.TRUE.equals(getValueFromMapIgnoreCase(item,FIS_DEPLOYED)));
			// The resource type is shown through an object-type value carrying the entity number
			// and its display name.
			DynamicObject resType = BusinessDataServiceHelper.newDynamicObject("bos_objecttype");
			String resTypeEntity = D.s(getValueFromMapIgnoreCase(item, "ftype"));
			resType.set(NUMBER, resTypeEntity);
			resType.set("name", getEntityName(resTypeEntity));
			row.set("main_resources.main_res_type", resType);
			row.set("main_resources.main_res_number", getValueFromMapIgnoreCase(item, FNUMBER));
			row.set("main_resources.main_res_name", getValueFromMapIgnoreCase(item, FNAME));
			row.set("main_resources.main_res_pk", getValueFromMapIgnoreCase(item, FRES_PK));
			row.set(MODIFYTIME, getValueFromMapIgnoreCase(item,MODIFYTIME));
			row.set("main_resources.main_res_time", getValueFromMapIgnoreCase(item, "fres_time"));
			row.set("main_resources.main_res_size", getValueFromMapIgnoreCase(item, "fsize"));
			row.set("main_resources.main_res_remark", getValueFromMapIgnoreCase(item, "fremark"));
			rows.add(index, row);
			index++;
		}

		// The total count drives the pager; the collection is this page only.
		queryResult.setDataCount(totalSize);
		queryResult.setCollection(rows);
		queryResult.setBillDataCount(0);
		// The selection is cleared each time a page is loaded.
		billList.clearSelection();
		// 用于缓存页面数据
		this.getView().getPageCache().put("CURR_PAGE_DATA", Json.toString(data));
	}

	private Map<String,Object> selectByDataSet(String billFormId, int start, int limit) {
		Map<String,Object> result = new HashMap<>();
		// Both cache values are read once and captured by the filter functions below.
		final String searchCondition = getPageCache().get(SEARCH_CONDITION);
		final String pageSearchParam = getPageCache().get(PAGE_SEARCH_PARAM);
		String types = getView().getPageCache().get(QUERY_ENTITY_KEY);
		StringBuilder typeOfPlaceholder = new StringBuilder();
		List<Object> params = new ArrayList<>();
		StringBuilder otherFilter = new StringBuilder();
		// Fills the IN-list placeholders, the extra WHERE conditions and a parameter list ordered
		// for both UNION halves.
		setQuerySQLParams(billFormId, types, typeOfPlaceholder, otherFilter, params);
		// The referenced-resource half has no remark column and selects null there; UNION also
		// drops rows repeated across both halves.
		String sql = "SELECT en.fid, en.fentryid, en.ftype, en.fnumber, en.fname, en.fres_pk, en.fres_time, en.fsize, en.fremark, so.fname as fsolution_name, so.fnumber as fsolution_number" +
				" FROM t_isc_solution_mr en, t_isc_solution_center so" +
				" WHERE en.ftype in (" + typeOfPlaceholder + ") and en.fid = so.fid " + otherFilter +
				" UNION" +
				" SELECT en.fid, en.fentryid, en.ftype, en.fnumber, en.fname, en.fres_pk, en.fres_time, en.fsize, null, so.fname as fsolution_name, so.fnumber as fsolution_number" +
				" FROM t_isc_solution_rr en, t_isc_solution_center so" +
				" WHERE en.ftype in (" + typeOfPlaceholder + ") and en.fid = so.fid " + otherFilter +
				" ORDER BY ftype ASC, fres_time DESC";
		// Runs on the iscb route with the built parameters.
		DataSet dataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("iscb"), sql, params.toArray());
		// These filters run in memory after the SQL, so totalSize below counts only rows that pass
		// them.
		if (StringUtils.isNotEmpty(pageSearchParam)) {
			dataSet = dataSet.filter(new FilterFunction() {
				@Override
				public boolean test(Row row) {
					return row.getString("FSOLUTION_NUMBER").contains(pageSearchParam);
				}
			});
		}
		// A row passes when any one of the four text columns contains the search text.
		if (StringUtils.isNotEmpty(searchCondition)) {
			dataSet = dataSet.filter(new FilterFunction() {
				@Override
				public boolean test(Row row) {
					return row.getString(FNUMBER).contains(searchCondition)
							|| row.getString(FNAME).contains(searchCondition)
							|| row.getString("FSOLUTION_NUMBER").contains(searchCondition)
							|| row.getString("FSOLUTION_NAME").contains(searchCondition);
				}
			});
		}
		// 获取数据总量
		DataSet copy = dataSet.copy();
		// totalSize is the number of filtered rows; range then takes only the rows for the pager's
		// start and page size.
		int totalSize = copy.count("fid", false);
		// 取当前页显示的资源
		DataSet resultDataSet = copy.range(start, limit);
		List<Map<String, Object>> list = new ArrayList<>(32);
		// 获取所有查询的字段，二表相同
		Set<String> fieldSet = getDataSetField(resultDataSet);
		while (resultDataSet.hasNext()) {
			Row row = resultDataSet.next();
			Map<String, Object> o = new HashMap<>();
			if (!CollectionUtils.isEmpty(fieldSet)) {
				for(String selectField : fieldSet) {
					// Null column values are stored as "", so every key is present in the map and
					// in the cached JSON.
					if (row.get(selectField) != null) {
						o.put(selectField, row.get(selectField));
					} else {
						o.put(selectField, "");
					}
				}
			}
			list.add(o);
		}
		resultDataSet.close();
		logger.info("查询资源明细数据，详情：" + Json.toString(list));
		// Adds FIS_DEPLOYED and, for resources found locally, their modify time, before the maps
		// reach fillData.
		setDeployed(list);
		result.put("totalSize", totalSize);
		result.put("data", list);
		return result;
	}

	/**
	 * 设置 sql 的参数项
	 */
	private void setQuerySQLParams(String billFormId, String types, StringBuilder placeholder, StringBuilder otherFilter, List<Object> params) {
		// Without a cached entity list one placeholder is bound to the bill form id; otherwise one
		// placeholder per listed entity, e.g. "a,b,c" gives "?,?,?" and params [a, b, c].
		if (StringUtil.isEmpty(types)) {
			placeholder.append('?');
			params.add(billFormId);
		} else {
			String[] split = types.split(",");
			for (int i = 0;i < split.length;i++) {
				if (i == split.length - 1) {
					placeholder.append('?');
				} else {
					placeholder.append("?,");
				}
			}
			params.addAll(Arrays.asList(split));
		}
		Map<String, Object> searchField = getSearchField();
		String resNumber = D.s(searchField.get("resNumber"));
		String resName = D.s(searchField.get("resName"));
		String resPk = D.s(searchField.get("resPk"));
		String solutionName = D.s(searchField.get("solutionName"));
		// Number, name and solution-name conditions match substrings through LIKE with surrounding
		// %; the resource pk must match exactly.
		if (!StringUtil.isEmpty(resNumber)) {
			otherFilter.append(" and en.fnumber like ?");
			params.add("%" + resNumber + "%");
		}
		if (!StringUtil.isEmpty(resName)) {
			otherFilter.append(" and en.fname like ?");
			params.add("%" + resName + "%");
		}
		if (!StringUtil.isEmpty(resPk)) {
			otherFilter.append(" and en.fres_pk = ?");
			params.add(resPk);
		}
		if (!StringUtil.isEmpty(solutionName)) {
			otherFilter.append(" and so.fname like ?");
			params.add("%" + solutionName + "%");
		}
		// Doubles the list so the second UNION half gets the same values in the same order; e.g.
		// [a, b, "%X%"] becomes [a, b, "%X%", a, b, "%X%"].
		List<Object> copy = new ArrayList<>(params);
		params.addAll(copy);// UNION 的两段查询使用同一组参数
	}

	/**
	 * 判断单据是否在集成云中已经存在，存在为已部署，不存在为未部署
	 *
	 * @param list 分录数据集合
	 */
	private void setDeployed(List<Map<String, Object>> list) {
		// Empty pages skip all local lookups.
		if (list.isEmpty()) {
			return;
		}
		// Groups rows by entity, so each entity is queried once per page.
		Map<String, List<Map<String, Object>>> classify = classify(list);
		for (Map.Entry<String, List<Map<String, Object>>> cls : classify.entrySet()) {
			String ftype = cls.getKey(); // 实体名
			List<Map<String, Object>> group = cls.getValue(); // 分类完成的集合
			setGroupDeployed(ftype, group);
		}
	}

	/**
	 * 设置每一个分类的数据是否已部署
	 *
	 * @param ftype 实体名
	 * @param group 同一个实体名的数据
	 */
	private void setGroupDeployed(String ftype, List<Map<String, Object>> group) {
		// The id filter must match the entity's key type, so resource pks are converted to strings
		// for a varchar key and to longs otherwise.
		ISimpleProperty pkField = EntityMetadataCache.getDataEntityType(ftype).getPrimaryKey();
		Object[] pkArray = new Object[group.size()];
		for (int i = 0;i < group.size();i++) {
			Map<String, Object> map = group.get(i);
			// Every row starts as not deployed and stays so unless its pk is found below.
			map.put(FIS_DEPLOYED,Boolean.FALSE);
			if (pkField instanceof VarcharProp) {
				pkArray[i] = D.s(map.get(FRES_PK));
			} else {
				pkArray[i] = D.l(map.get(FRES_PK));
			}
		}
		QFilter qFilter = new QFilter("id", "in", pkArray);
		// Queries the entity for the page's pks; each record found marks the rows with that pk.
		DynamicObjectCollection dbObjects = QueryServiceHelper.query(ftype, "id,modifytime", new QFilter[]{qFilter});
		for (DynamicObject o : dbObjects) {
			for (Map<String, Object> map : group) {
				// Matches by the record id as a string; matched rows also take the local modify
				// time for the list's modify-time column.
				if (D.s(o.get("id")).equals(getValueFromMapIgnoreCase(map, FRES_PK))) {
					map.put(FIS_DEPLOYED, Boolean.TRUE);
					map.put(MODIFYTIME, o.get(MODIFYTIME));
				}
			}
		}
	}

	/**
	 * 分类
	 * @param list List<Map<String, Object>>
	 * @return Map<String, List<Map<String, Object>>>
	 */
	private Map<String, List<Map<String, Object>>> classify(List<Map<String, Object>> list) {
		// Row maps are added to their groups by reference, so flags set on groups show up in the
		// original list.
		Map<String, List<Map<String, Object>>> result = new HashMap<>();
		for (Map<String, Object> map : list) {
			String ftype = D.s(getValueFromMapIgnoreCase(map, "ftype"));
			List<Map<String, Object>> group = result.computeIfAbsent(ftype, k -> new ArrayList<>());
			group.add(map);
		}
		return result;
	}

	/**
	 * 无视大小写获取Map的值
	 * @param data Map
	 * @param key key
	 *
	 */
	private <T> T getValueFromMapIgnoreCase(Map<String, T> data, String key) {
		// Column-name case depends on the database, so the exact key is tried first, then its
		// lower-case and upper-case forms; e.g. "FSOLUTION_NUMBER" also finds "fsolution_number".
		// A mixed-case key is not found, and the result is null.
		T value = data.get(key);
		if (value != null) {
			return value;
		}
		value = data.get(key.toLowerCase());
		if (value != null) {
			return value;
		}
		return data.get(key.toUpperCase());
	}

	public static Set<String> getDataSetField(DataSet dataSet) {
		Field[] fields = dataSet.getRowMeta().getFields();
		// A LinkedHashSet keeps the columns in result order.
		Set<String> fieldSet = new LinkedHashSet<>(fields.length);
		for (Field field : fields) {
			String fieldName = field.getName();
			fieldSet.add(fieldName);
		}
		return fieldSet;
	}

	/**
	 *
	 * @param key 加载值
	 * @param entryId 分录id
	 * @return string
	 */
	private String loadValueByEntryId(String key, long entryId) {
		// The column name is formatted into both halves of the query, so callers pass fixed column
		// names; the entry id is bound twice as BIGINT.
		Connection cn = TX.getConnection("ISCB", true);
		try {
			String sql = "select %s from t_isc_solution_mr where fentryid = ? union all select %s from t_isc_solution_rr where fentryid = ?";
			sql = String.format(sql, key, key);
			DataRow dataRow = DbUtil.executeRow(cn, sql,
					Arrays.asList(new Object[]{entryId, entryId}),
					Arrays.asList(Types.BIGINT, Types.BIGINT));
			// A missing column in the returned row gives "" instead of null.
			return dataRow.getOrDefault(key,"").toString();
		} finally {
			DbUtil.close(cn, false);
		}
	}

	/**
	 * 重置页码
	 * @param start int
	 * @return int
	 */
	private int resetPage(int start) {
		// Only the first fetch after a tree click is affected: the grid goes back to page 1, the
		// flag is removed, and 0 is returned as the start.
		if (StringUtils.isNotEmpty(getPageCache().get(RESET_PAGE))) {
			IClientViewProxy proxy = (IClientViewProxy)getView().getService(IClientViewProxy.class);
			AbstractGrid.GridState entryState = proxy.getEntryState(KEY_LIST);
			entryState.setCurrentPageIndex(1);
			getPageCache().remove(RESET_PAGE);
			return 0;
		}
		return start;
	}

	/**
	 * 获取树当前焦点节点的Id
	 * @return nodeId
	 */
	private String getFocusNodeId() {
		// After initTree the focus is ROOT, until a node click moves it.
		TreeView treeView = getView().getControl(KEY_TREE);
		return treeView.getTreeState().getFocusNodeId();
	}

}
