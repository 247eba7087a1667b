/*
 * Shows solutions fetched from a remote cloud service in a bill list, with a category tree and a
 * search box that narrow the remote query. Paging happens in memory: each page request fetches the
 * whole filtered list, slices it, and adds the local version and time for the rows on that page.
 * The page cache connects the event handlers to the data provider. It holds the focused category,
 * the search text and a one-shot "resetPage" flag, which the handlers write and the provider's
 * getData reads. From the list's toolbar the user can download the selected solutions through a
 * background job, compare one local solution with its cloud copy, or open a row in the developer
 * portal.
 */
package kd.isc.iscb.formplugin.solution;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.list.QueryResult;
import kd.bos.entity.report.CellStyle;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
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
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PagerClickEvent;
import kd.bos.form.events.PagerClickListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.app.AppParameterServiceHelper;
import kd.isc.iscb.platform.core.imp.SolutionSyncCloudUtil;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.JobInfo;
import kd.isc.iscb.platform.core.solution.PublicResourceUtil;
import kd.isc.iscb.platform.core.solution.SolutionUtil;
import kd.isc.iscb.platform.core.solution.UpdateCloudSolutionJob;
import kd.isc.iscb.platform.core.util.DynamicObjectUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Pair;

/**
 * Registers itself for tree, search, hyperlink, pager and list-data-provider events. Every path
 * that changes what the list shows ends in query(), which swaps in the custom provider defined
 * below.
 */
public class SolutionCloudDownloadListPlugin extends AbstractListPlugin implements HyperLinkClickListener, TreeNodeClickListener, SearchEnterListener, CreateListDataProviderListener, PagerClickListener {

    /**
     * Key under which the focused category id is sent in the cloud query parameters.
     */
    public static final String KEY_GROUP = "group";

    /**
     * 分类树的控件标识
     */
    public static final String KEY_TREEVIEW = "treeviewap";

    /**
     * 方案列表的控件标识
     */
    public static final String KEY_BILLLIST = "billlistap";

    /**
     * 搜索框标识
     */
    public static final String KEY_SEARCH = "solution_search";

    /**
     * 搜索条件
     */
    public static final String SEARCH_CONDITION = "search_condition";

    /**
     * 左侧点击的Id
     */
    public static final String FOCUS_ID = "focus_id";

    /**
     * Wires controls to this plugin. Tree clicks, search Enter and pager changes all lead back to
     * query(), and list hyperlinks open the developer portal.
     */
    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        // 注册树节点点击事件
        TreeView treeView = getControl(KEY_TREEVIEW);
        treeView.addTreeNodeClickListener(this);
        // 注册搜索框
        Search search = getControl(KEY_SEARCH);
        search.addEnterListener(this);
        // 注册超链接点击事件
        BillList list = getControl(KEY_BILLLIST);
        list.addHyperClickListener(this);
        list.addPagerClickListener(this);
    }

    /**
     * Builds the category tree first, then registers the provider, so the first list load queries
     * the cloud with whatever filters the page cache holds.
     */
    @Override
    public void afterCreateNewData(EventObject event) {
        super.afterCreateNewData(event);
        initTree();
        query();
    }

    /**
     * 查询分类tree
     */
    protected void initTree() {
        TreeView tree = getControl(KEY_TREEVIEW);
        // Clears existing nodes so that rebuilding the tree does not duplicate categories.
        tree.deleteAllNodes();
        // A null filter loads every domain record. Each record becomes a child of the root, and
        // its primary key is the node id that treeNodeClick stores as FOCUS_ID.
        DynamicObject[] dataSources = BusinessDataServiceHelper.load("isc_solution_domain", "id, number, name", null);
        // The root's id "root" is the value treeNodeClick checks to drop the category filter.
        TreeNode rootNode = new TreeNode("", "root", ResManager.loadKDString("全部分类", "SolutionCloudDownloadListPlugin_0", "isc-iscb-platform-formplugin", new Object[0]));
        tree.addNode(rootNode);
        for (DynamicObject ds : dataSources) {
            TreeNode node = new TreeNode(rootNode.getId(), ds.getPkValue().toString(), ds.getString("name"));
            tree.addNode(node);
        }
        tree.expand(rootNode.getId());
        tree.focusNode(rootNode);
    }

    /**
     * 树节点点击事件
     *
     * @param evt 事件节点
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // Handles only clicks that come from the category tree control.
        Control source = (Control) evt.getSource();
        if (StringUtils.equals(source.getKey(), KEY_TREEVIEW)) {
            String nodeId = D.s(evt.getNodeId());
            // Clicking the root removes FOCUS_ID, so getCloudSolution sends a null group. Any
            // other node restricts the query to that category id.
            if (!"root".equals(nodeId)) {
                getPageCache().put(FOCUS_ID, nodeId);
            } else {
                getPageCache().remove(FOCUS_ID);
            }
            // The filtered set may have fewer pages than the page currently shown, so the next
            // getData is forced back to the first page.
            getPageCache().put("resetPage", "1");
            query();
            getView().updateView(KEY_BILLLIST);
        }
    }

    /**
     * 搜索框
     *
     * @param evt 搜索事件
     */
    @Override
    public void search(SearchEnterEvent evt) {
        String text = D.s(evt.getText());
        // The stored text is read by getCloudSolution on the next data load, and the page is reset
        // just as for a tree click.
        getView().getPageCache().put(SEARCH_CONDITION, text);
        getPageCache().put("resetPage", "1");
        query();
        getView().updateView(KEY_BILLLIST);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
        super.beforeDoOperation(evt);
        AbstractOperate source = (AbstractOperate) evt.getSource();
        String operateKey = source.getOperateKey();
        if ("confirm".equals(operateKey)) {
            checkSelectRow(evt);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        // "confirm" opens a Yes/No dialog whose answer arrives in confirmCallBack under the id
        // "confirmDownload". "local_cloud_compare" diffs one solution, and "refresh" reloads the
        // list.
        super.afterDoOperation(evt);
        String key = evt.getOperateKey();
        if ("confirm".equals(key)) {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("confirmDownload", this);
            getView().showConfirm(ResManager.loadKDString("确定后将会获取云端最新的方案更新并覆盖至“我的方案”列表，可用作后续部署等操作。是否继续？", "SolutionCloudDownloadListPlugin_1", "isc-iscb-platform-formplugin", new Object[0]), MessageBoxOptions.YesNo, confirmCallBacks);
        } else if ("local_cloud_compare".equals(key)) {
            BillList billList = getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            // The comparison needs exactly one selected row. Zero rows or two or more rows only
            // show a tip.
            if (selectedRows.getPrimaryKeyValues().length != 1) {
                getView().showTipNotification(ResManager.loadKDString("请选择一个方案与云端方案进行差异比较。", "SolutionCloudDownloadListPlugin_5", "isc-iscb-platform-formplugin", new Object[0]), 2500);
                return;
            }
            Object id = selectedRows.getPrimaryKeyValues()[0];
            // Checks first that the solution exists locally, so a solution that only exists in the
            // cloud gets a tip instead of a failed load.
            boolean exists = QueryServiceHelper.exists("isc_solution_center", id);
            if (!exists) {
                getView().showTipNotification(ResManager.loadKDString("本地方案资源不存在，无法进行差异比较", "SolutionCloudDownloadListPlugin_2", "isc-iscb-platform-formplugin", new Object[0]), 2500);
                return;
            }
            DynamicObject object = BusinessDataServiceHelper.loadSingle(id, "isc_solution_center");
            Map<String, Object> localSolution = SolutionUtil.buildSolutionResource(object);
            // The same id is used to ask the cloud endpoint for that solution's resources. The
            // first element of the returned list is taken, so an empty response makes get(0) throw
            // IndexOutOfBoundsException.
            String api = "kapi/v2/kdec/iscb/isc_solution_center/query_resources_by_id?id=" + id;
            // 调用接口查询云端方案资源
            Map<String, Object> cloudSolution = (Map<String, Object>) PublicResourceUtil.queryListByGet(api, null).get(0);
            // The cloud map goes through map2Object and buildSolutionResource, the same builder
            // used for the local object, so both maps have the same shape for the diff.
            cloudSolution = SolutionUtil.buildSolutionResource(DynamicObjectUtil.map2Object("isc_solution_center", cloudSolution));
            // Removes fields from both maps before the diff form receives them, so those fields do
            // not appear as differences.
            handleSolution(localSolution, cloudSolution);
            FormOpener.showDiffComp(this, "isc_solution_center", localSolution, ResManager.loadKDString("本地方案包资源", "SolutionCloudDownloadListPlugin_3", "isc-iscb-platform-formplugin", new Object[0]), cloudSolution,
                    ResManager.loadKDString("云端方案包资源", "SolutionCloudDownloadListPlugin_4", "isc-iscb-platform-formplugin", new Object[0]));
        } else if ("refresh".equals(key)) {
            // The provider is re-registered and the list redrawn, which makes getData fetch the
            // cloud list again.
            query();
            getView().updateView(KEY_BILLLIST);
        }
    }

    /**
     * Removes keys in place from both maps. "is_store" is removed only from the local map, and the
     * other three keys are removed from both.
     */
    private void handleSolution(Map<String, Object> localSolution, Map<String, Object> cloudSolution) {
        localSolution.remove("is_enjoy");
        localSolution.remove("is_store");
        localSolution.remove("off_shelf_img");
        localSolution.remove("res_count");
        cloudSolution.remove("res_count");
        cloudSolution.remove("is_enjoy");
        cloudSolution.remove("off_shelf_img");
    }

    /**
     * Cancels the operation and shows a tip when the selection is empty. It returns true when at
     * least one row is selected.
     */
    private boolean checkSelectRow(BeforeDoOperationEventArgs evt) {
        BillList billList = getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows.isEmpty()) {
            evt.setCancel(true);
            getView().showTipNotification(ResManager.loadKDString("请至少选择一条数据", "SolutionCloudDownloadListPlugin_6", "isc-iscb-platform-formplugin", new Object[0]), 1500);
            return false;
        }
        return true;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        if (MessageBoxResult.Yes == evt.getResult()) {
            if (StringUtils.equals(evt.getCallBackId(), "confirmDownload")) {
                BillList billList = getControl(KEY_BILLLIST);
                ListSelectedRowCollection selectedRows = billList.getSelectedRows();
                // Each primary key is converted with D.l so the ids can be placed in the query
                // string.
                List<Long> ids = new ArrayList<>(selectedRows.size());
                for (ListSelectedRow selectedRow : selectedRows) {
                    ids.add(D.l(selectedRow.getPrimaryKeyValue()));
                }
                // 构建开发门户查询接口地址
                String querySolutionUrl = getApiUrl(ids);
                // 提交获取方案的后台job
                submitUpdateSolutionJob(querySolutionUrl);
            }
        }
    }

    /**
     * 提交获取方案的后台job
     *
     * @param querySolutionUrl 查询接口地址
     */
    public void submitUpdateSolutionJob(String querySolutionUrl) {
        UpdateCloudSolutionJob updateJob = new UpdateCloudSolutionJob(ResManager.loadKDString("下载云端方案", "SolutionCloudDownloadListPlugin_7", "isc-iscb-platform-formplugin", new Object[0]), querySolutionUrl);
        List<JobInfo> jobs = JobEngine.getJobsWithOwnerId(updateJob.getOwnerId());
        if (jobs.isEmpty()) {
            // JobFrom不存在，则发布
            FormOpener.startJob(this, updateJob, querySolutionUrl);

        } else {
            // 若jobForm存在，则打开
            FormOpener.reopenJob(this, jobs.get(0).getId(), updateJob.getTitle(), querySolutionUrl);
        }
    }

    /**
     * 获取云端查询接口地址
     *
     * @param ids ids
     * @return 接口地址
     */
    public String getApiUrl(List<Long> ids) {
        // Builds one repeated id parameter per id. For example, ids [7, 9] give
        // "...query_solution_by_id?id=7&id=9". An empty list leaves the URL ending in "?".
        StringBuilder api = new StringBuilder("kapi/v2/kdec/iscb/isc_solution_center/query_solution_by_id?");
        for (int i = 0; i < ids.size(); i++) {
            api.append("id=");
            api.append(ids.get(i));
            if (i != ids.size() - 1) {
                api.append('&');
            }
        }
        return D.s(api);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // The cast relies on this listener being registered only on the bill list, whose hyperlink
        // events carry the clicked row.
        BillListHyperLinkClickEvent billListHyperLinkClickEvent = (BillListHyperLinkClickEvent) evt;
        ListSelectedRow currentRow = billListHyperLinkClickEvent.getCurrentRow();
        String entryId = D.s(currentRow.getPrimaryKeyValue());
        String devPortalUrl = D.s(SystemParamServiceHelper.loadAppParameterFromCache(AppParameterServiceHelper.getAppParam(), "dev_portal_url"));
        // Without a configured portal URL the user only gets a tip, and nothing is opened.
        if (kd.bos.util.StringUtils.isEmpty(devPortalUrl)) {
            getView().showTipNotification(ResManager.loadKDString("开发者门户url未配置。请前往系统服务云-配置工具-参数配置-【集成管理系统参数】界面进行开发者门户url配置。", "SolutionCloudDownloadListPlugin_8", "isc-iscb-platform-formplugin", new Object[0]));
            return;
        }
        // Makes sure there is exactly one separator before the id. For example, "portal" and id 42
        // give "portal/42", and "portal/" also gives "portal/42".
        devPortalUrl = devPortalUrl.endsWith("/") ? devPortalUrl : devPortalUrl + "/";
        getView().openUrl(devPortalUrl + entryId);
    }

    /**
     * 注册列表数据提供者，重新加载列表数据
     */
    private void query() {
        // Registers the listener without loading anything. The framework calls
        // createListDataProvider on the next list refresh, which is why most callers then call
        // updateView.
        BillList list = getView().getControl(KEY_BILLLIST);
        list.addCreateListDataProviderListener(this);
    }

    @Override
    public void createListDataProvider(BeforeCreateListDataProviderArgs event) {
        // 创建一个自己的ListDataProvider
        ListDataProvider provider = new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                // The page reset runs before super.getData so the start index and the grid's page
                // index agree. super.getData is used only to obtain a collection of the list's row
                // type, which is then emptied and refilled from cloud data.
                start = resetPage(start);
                DynamicObjectCollection rows = super.getData(start, limit);
                rows.clear();
                fillData(rows, this.getQueryResult(), start, limit);
                return rows;
            }
        };
        event.setListDataProvider(provider);
    }

    /**
     * 填充列表数据
     */
    private void fillData(DynamicObjectCollection rows, QueryResult queryResult, int start, int limit) {
        BillList billList = getControl(KEY_BILLLIST);
        List<CellStyle> cslist = new ArrayList<>();
        String billFormId = billList.getBillFormId();
        try {
            Map<String, Object> result = buildData(billFormId, start, limit);
            int totalSize = D.i(result.get("totalSize"));
            List<Map<String, Object>> data = (List<Map<String, Object>>) result.get("data");
            int index = 0;
            // Cell-style row indexes continue from start. For example, the second page with limit
            // 10 styles rows 10 to 19.
            int styleIndex = start;
            for (Map<String, Object> item : data) {
                DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
                row.set("number", item.get("number"));
                row.set("name", item.get("name"));
                // The category is resolved with one loadSingle per row, using the group id sent by
                // the cloud.
                QFilter filter = new QFilter("id", "=", D.l(item.get("group")));
                DynamicObject group = BusinessDataServiceHelper.loadSingle("isc_solution_domain", new QFilter[]{filter});
                row.set("group", group);
                row.set("deploytimes", item.get("solution_download"));
                row.set("clicktimes", item.get("solution_click"));
                row.set("key_words", item.get("key_words"));
                row.set("id", item.get("id"));
                row.set("connect_system_name", item.get("connect_system_name"));
                row.set("version", item.get("version"));
                row.set("introduction", item.get("localversion"));
                row.set("createtime", item.get("localtime"));
                // The modification time is converted with D.t, while the other fields are copied
                // as received.
                row.set("modifytime", D.t(item.get("modifytime")));
                setStyle(item, cslist, styleIndex);
                rows.add(index, row);
                index++;
                styleIndex++;
            }
            // The total is the size of the full filtered cloud list, not of this page, so the
            // pager shows every page even though the collection holds only one.
            queryResult.setDataCount(totalSize);
            queryResult.setCollection(rows);
            // The bill data count is set to 0, while the data count above carries the full cloud
            // total.
            queryResult.setBillDataCount(0);
            // The selection is cleared because the rows have just been replaced.
            billList.clearSelection();
            billList.setCellStyle(cslist);
        } catch (Throwable t) {
            FormOpener.showErrorMessage(getView(), t);
        }
    }

    /**
     * 设置版本比较样式
     *
     * @param item    item
     * @param cslist  cslist
     * @param index   循环下标
     */
    private void setStyle(Map<String, Object> item, List<CellStyle> cslist, int index) {
        // Applies the version highlight, which depends on the row, and then the click and download
        // colors, which every row gets.
        setVersionColor(item, cslist, index);
        setClickAndDownloadColor(item, cslist, index);
    }

    /**
     * 设置版本比较颜色
     *
     * @param item    item
     * @param cslist  cslist
     * @param index   index
     */
    private void setVersionColor(Map<String, Object> item, List<CellStyle> cslist, int index) {
        // Runs only when a local copy exists, since buildLocalSolution puts "" for cloud solutions
        // with no local record. When compareVersion(cloud, local) returns false, the version cell
        // gets an orange foreground.
        if (StringUtils.isNotEmpty(D.s(item.get("localversion")))) {
            boolean oldVersion = SolutionUtil.compareVersion(D.s(item.get("version")), D.s(item.get("localversion")));
            if (!oldVersion) {
                CellStyle cs = new CellStyle();
                cs.setFieldKey("version");
                cs.setForeColor("#ff991c");
                cs.setRow(index);
                cslist.add(cs);
            }
        }
    }

    /**
     * 设置点击次数与下载次数颜色
     *
     * @param item    item
     * @param cslist  cslist
     * @param index   index
     */
    private void setClickAndDownloadColor(Map<String, Object> item, List<CellStyle> cslist, int index) {
        // Every row gets two styles, orange for click count and green for deploy count, whatever
        // their values.
        CellStyle clickCs = new CellStyle();
        clickCs.setFieldKey("clicktimes");
        clickCs.setForeColor("orange");
        clickCs.setRow(index);
        cslist.add(clickCs);

        CellStyle downloadCs = new CellStyle();
        downloadCs.setFieldKey("deploytimes");
        downloadCs.setForeColor("green");
        downloadCs.setRow(index);
        cslist.add(downloadCs);
    }

    /**
     * 构建数据,调用开发门户接口构建装饰方案数据
     *
     * @param billFormId billFormId
     * @param start      start
     * @param limit      limit
     * @return result
     */
    private Map<String, Object> buildData(String billFormId, int start, int limit) {
        // The whole filtered cloud list is fetched on every page request. totalSize comes from the
        // full list, and only the sliced page is enriched with local data.
        Map<String, Object> result = new HashMap<>();
        List<Map<String, Object>> cloudSolutionList = getCloudSolution();
        result.put("totalSize", cloudSolutionList.size());
        List<Map<String, Object>> pagingSolution = handlePage(cloudSolutionList, start, limit);
        buildLocalSolution(pagingSolution);
        result.put("data", pagingSolution);
        return result;
    }

    /**
     * 处理集合
     *
     * @param cloudSolutionList 云端获取的方案集合
     * @param start             索引开始（从0开始）
     * @param limit             每页展示条数
     * @return start开始limit结束的集合
     */
    private List<Map<String, Object>> handlePage(List<Map<String, Object>> cloudSolutionList, int start, int limit) {
        // Slices the page out of the full list. For example, with size 25, start 20 and limit 10,
        // 25 - 20 < 10, so subList(20, 25) returns 5 items. A start beyond size throws, which is
        // why filter changes set the resetPage flag. The returned subList is a view, so later puts
        // change the maps in the full list.
        int size = cloudSolutionList.size();
        List<Map<String, Object>> pagingSolution;
        if (size - start < limit) {
            pagingSolution = cloudSolutionList.subList(start, size);
        } else {
            pagingSolution = cloudSolutionList.subList(start, start + limit);
        }
        return pagingSolution;
    }

    /**
     * 构建本地方案数据，若有本地对应版本与创建时间则放入本地创建时间，本地版本列
     *
     * @param cloudSolutionList cloudSolutionList
     */
    private void buildLocalSolution(List<Map<String, Object>> cloudSolutionList) {
        // Only the ids on the current page are queried locally, in a single "in" query.
        List<Long> ids = cloudSolutionList.stream().map(k -> D.l(k.get("id"))).collect(Collectors.toList());
        QFilter qFilter = new QFilter("id", "in", ids);
        DynamicObjectCollection localSolutionCollection = QueryServiceHelper.query("isc_solution_center", "id,version,modifytime", new QFilter[]{qFilter});
        List<Map<String, Object>> localSolutionList = DynamicObjectUtil.objectCollection2List(localSolutionCollection);
        // Local rows are keyed by their id converted to a string. The value pairs the version (A)
        // with the modification time (B).
        Map<String, Pair> localSolution = localSolutionList.stream().collect(Collectors.toMap(k -> D.s(k.get("id")), v -> new Pair(v.get("version"), v.get("modifytime"))));
        for (Map<String, Object> cloudSolution : cloudSolutionList) {
            // A cloud solution with no local record gets "" for both the local version and the
            // local time.
            cloudSolution.put("localversion", localSolution.get(cloudSolution.get("id")) == null ? "" : localSolution.get(cloudSolution.get("id")).getA());
            cloudSolution.put("localtime", localSolution.get(cloudSolution.get("id")) == null ? "" : localSolution.get(cloudSolution.get("id")).getB());
        }
    }

    /**
     * 获取云端方案
     *
     * @return 云端方案对象
     */
    private List<Map<String, Object>> getCloudSolution() {
        // Sends the stored search text and focused category id. Either value is null when it was
        // never set or has been removed.
        Map<String, Object> queryParam = new HashMap<>();
        queryParam.put(SEARCH_CONDITION, getPageCache().get(SEARCH_CONDITION));
        queryParam.put(KEY_GROUP, getPageCache().get(FOCUS_ID));
        Map cloudSolutionMap = SolutionSyncCloudUtil.getCloudSolution(queryParam);
        // Only the "data" entry of the response is used, as a list of solution maps.
        return (List<Map<String, Object>>) cloudSolutionMap.get("data");
    }

    /**
     * 当改变了每页显示条数
     */
    @Override
    public void pagerClick(PagerClickEvent pagerClickEvent) {
        // Applies the new page size and re-registers the provider. resetPage is not set here, so
        // the next getData keeps the start index the grid passes.
        BillList billList = (BillList) pagerClickEvent.getSource();
        // 改变每页显示的条数
        billList.setPageRow(pagerClickEvent.getPageRows());
        query();
    }

    /**
     * 重置页码跳转
     *
     * @param start start
     * @return start
     */
    private int resetPage(int start) {
        // 将列表分页的当前页重置为第一页
        if (StringUtils.isNotEmpty(getPageCache().get("resetPage"))) {
            IClientViewProxy proxy = (IClientViewProxy) getView().getService(IClientViewProxy.class);
            AbstractGrid.GridState entryState = proxy.getEntryState(KEY_BILLLIST);
            entryState.setCurrentPageIndex(1);
            getPageCache().remove("resetPage");
            return 0;
        }
        return start;
    }
}
