/*
 * Lets the user pick a connection type from a list grouped by business domain, then opens the
 * matching connection form in the same page. A side entry lists the domains; clicking one adds a
 * domain filter to the list and stores the chosen domain in the page cache. Searching, toggling
 * show_all and paging rebuild the whole filter set, and paging reapplies the cached domain. Each
 * reload attaches a list data provider that turns logo names into full image URLs and fills
 * missing domains. The "next" operation checks the single selected type and opens its form.
 */
package kd.isc.iscb.formplugin.dc;

import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PagerClickEvent;
import kd.bos.form.events.PagerClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.url.UrlService;
import kd.isc.iscb.platform.core.connector.DatabaseType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.misc.ReflectionUtil;

/**
 * 连接类型选择页面插件
 */
public class ConnectionTypeChooseFormPlugin extends AbstractFormPlugin implements HyperLinkClickListener, SearchEnterListener, PagerClickListener {

    private static final String BILLLISTAP = "billlistap";
    private static final String ENTRYENTITY = "entryentity";
    private static final String DOMAIN = "domain";
    private static final String LOGO = "logo";
    private static final String LOCALHOST = "localhost";
    /**
     * Every Domain constant except SS and F; the F group uses it as a "not in" list, so F also
     * catches any domain not named here.
     */
    private static final List<String> filterList = Arrays.asList("A", "B", "C", "D", "E", "G", "H", "I", "J", "K", "L", "M", "N");

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = this.getView().getControl(ENTRYENTITY);
        BillList billList = this.getControl(BILLLISTAP);
        if (entryGrid != null) {
            entryGrid.addHyperClickListener(this);
            billList.addPagerClickListener(this);
            Search search = this.getControl("searchap");
            search.addEnterListener(this);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String prop = e.getProperty().getName();
        if ("show_all".equals(prop)) {
            BillList billList = this.getControl(BILLLISTAP);
            this.setFilter(billList);
            this.reloadBillList(billList);
            this.getView().updateView("entryentity");
        }
    }

    private void setFilter(BillList billList) {
        // Clearing first is required because every refresh rebuilds the full filter set; without
        // it, filters from earlier clicks or searches would pile up. Either added filter may be
        // null.
        billList.getFilterParameter().getQFilters().clear();
        billList.getFilterParameter().getQFilters().add(this.getSearchFilter());
        billList.getFilterParameter().getQFilters().add(this.getEnableFilter());
    }

    @Override
    public void search(SearchEnterEvent evt) {
        BillList billList = this.getControl(BILLLISTAP);
        this.setFilter(billList);
        this.reloadBillList(billList);
        this.getView().updateView("entryentity");
    }

    private QFilter getEnableFilter() {
        // Depending on show_all, disabled types are either included (no enable filter) or left out
        // by requiring enable = 1.
        if (D.x(getModel().getValue("show_all")))
            return null;
        return new QFilter("enable", "=", "1");
    }

    private QFilter getSearchFilter() {
        Search search = this.getControl("searchap");
        if (search != null && StringUtils.isNotEmpty(search.getSearchKey())) {
            // Matches the search key anywhere in name or number, case-insensitively; for key "sql"
            // either field containing "sql" matches.
            return new QFilter("name", "ilike", "%" + search.getSearchKey() + "%").or(new QFilter("number", "ilike", "%" + search.getSearchKey() + "%"));
        }
        return null;
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // Negative row indexes carry no domain row and are ignored.
        if (evt.getRowIndex() >= 0) {
            DynamicObjectCollection collection = this.getModel().getDataEntity(true).getDynamicObjectCollection(ENTRYENTITY);
            String type = collection.get(evt.getRowIndex()).getString("typenumber");
            BillList billList = this.getControl(BILLLISTAP);
            this.setFilter(billList);
            this.setDomainFilter(type, billList);
            // Cached so that pagerClick can rebuild the same domain filter after setFilter clears
            // it.
            this.getView().getPageCache().put("Domain", type);
            this.reloadBillList(billList);

        }
    }

    private void setDomainFilter(String type, BillList billList) {
        // SS adds no filter, so it lists all types. F lists types whose domain is not among the
        // other letters. Any other domain, e.g. "B", adds domain = B.
        if (Domain.F == Domain.valueOf(type)) {
            billList.getFilterParameter().getQFilters().add(new QFilter(DOMAIN, "not in", filterList));
        } else if (Domain.SS != Domain.valueOf(type)) {
            billList.getFilterParameter().getQFilters().add(new QFilter(DOMAIN, "=", Domain.valueOf(type)));
        }
    }

    @Override
    public void pagerClick(PagerClickEvent pagerClickEvent) {
        BillList billList = this.getControl(BILLLISTAP);
        this.setFilter(billList);
        // Before any domain has been clicked the cache holds nothing and no domain filter is
        // added.
        String type = D.s(this.getView().getPageCache().get("Domain"));
        if (type != null)
            this.setDomainFilter(type, billList);
        this.reloadBillList(billList);
    }

    /**
     * List data provider that rewrites each loaded page of rows; it also answers the list's
     * provider-creation event by installing itself.
     */
    static class MyListDataProvider extends ListDataProvider implements CreateListDataProviderListener {
        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            DynamicObjectCollection rows = super.getData(start, limit);
            // Rows without a logo property are returned untouched, as are empty pages.
            if (rows.isEmpty() || !rows.get(0).getDataEntityType().getProperties().containsKey(LOGO))
                return rows;
            setLogoField(rows);
            return rows;
        }

        private void setLogoField(DynamicObjectCollection rows) {
            // Base URL with "localhost" replaced by the local network address, so the image links
            // point at this host.
            String url = UrlService.getDomainContextUrl().replace(LOCALHOST, NetUtil.getLocalAddress());
            for (DynamicObject row : rows) {
                String logo = D.s(row.get(LOGO));
                // A missing logo falls back to default_logo.png, e.g. logo "x.png" becomes the
                // base URL plus the connection_type_logo path plus "/x.png".
                logo = logo != null ? logo : "default_logo.png";
                row.set(LOGO, url + "/kingdee/isc/connection_type_logo/" + logo);
                String domain = D.s(row.get(DOMAIN));
                // Rows with no domain are shown under F, the same group whose filter catches
                // unlisted domains.
                row.set(DOMAIN, domain != null ? domain : Domain.F);
            }
        }

        @Override
        public void createListDataProvider(BeforeCreateListDataProviderArgs args) {
            args.setListDataProvider(this);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Domain entries are built before the list sort is set, so the side entry is ready when
        // the page first shows.
        this.initDomainGroup();
        BillList billList = this.getControl(BILLLISTAP);
        billList.setRowSort("index", 1);
        this.doOtherSetting();
    }

    private void doOtherSetting() {
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        // In guide mode the flexpanelap1 panel is hidden; without the parameter the page is
        // unchanged.
        if (D.x(params.get("is_guide_mode"))) {
            getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap1"});
        }

    }

    private void initDomainGroup() {
        DynamicObjectCollection entry_dc = this.getModel().getEntryEntity(ENTRYENTITY);
        // Cleared first so that rebinding does not add the domains a second time.
        entry_dc.clear();
        List<Domain> list = Arrays.asList((Domain[]) Domain.values().clone());
        // Sorts by index, not declaration order: SS(1), I(2), A(3), B(4), K(5) and so on up to
        // N(14) and E(15).
        list.sort(new Comparator<Domain>() {
            @Override
            public int compare(Domain o1, Domain o2) {
                return o1.getIndex() - o2.getIndex();
            }
        });
        for (Domain value : list) {
            DynamicObject obj = entry_dc.addNew();
            obj.set("typename", value.getName());
            // The enum value itself is stored; hyperLinkClick reads it back as a string and
            // resolves it with Domain.valueOf.
            obj.set("typenumber", value);
        }
        this.getView().updateView(ENTRYENTITY);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);
        if ("next".equals(eventArgs.getOperateKey())) {
            BillList billList = this.getControl(BILLLISTAP);
            ListSelectedRowCollection listSelectedRowCollection = billList.getSelectedRows();
            // Exactly one row must be selected; none or several give an error and open nothing.
            if (listSelectedRowCollection.size() == 1)
                this.showDataBaseLinkForm(listSelectedRowCollection);
            else
                this.getView().showErrorNotification(ResManager.loadKDString("请选择一种连接类型。", "ConnectionTypeChooseFormPlugin_0", "isc-iscb-platform-formplugin"
                        , new Object[0]));
        }
    }

    private void reloadBillList(BillList billList) {
        // A fresh provider is attached on every reload so the reloaded rows also get logo URLs and
        // default domains.
        billList.addCreateListDataProviderListener(new MyListDataProvider());
        billList.setRowSort("index", 1);
        this.getView().updateView(BILLLISTAP);
    }

    private void showDataBaseLinkForm(ListSelectedRowCollection listSelectedRowCollection) {
        Object pk = listSelectedRowCollection.get(0).getPrimaryKeyValue();
        String number = listSelectedRowCollection.get(0).getNumber();
        Map<String, Object> params = new HashMap<>();
        params.put("number", number);
        // The chosen type's number and primary key are passed to the opened form as custom
        // parameters.
        params.put("dum_link", pk);
        if (this.checkConnectionType(pk)) {
            BillShowParameter param = new BillShowParameter();
            // The form to open is looked up from the type number via DatabaseType.
            param.setFormId(DatabaseType.getForm(number));
            param.getOpenStyle().setShowType(ShowType.InCurrentForm);
            param.setStatus(OperationStatus.ADDNEW);
            param.setCustomParams(params);
            // The new form takes this page's parent, and this chooser is then closed, so the new
            // form replaces it under the same parent.
            param.setParentPageId(this.getView().getFormShowParameter().getParentPageId());
            // 在当前页面中显示数据库链接页面
            this.getView().showForm(param);
            this.getView().close();
        }
    }

    private boolean checkConnectionType(Object pk) {
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(pk, "isc_connection_type", "permit,factory_class");
        // A type whose permit text lacks "INSERT" cannot be used to create a connection and is
        // rejected with a tip.
        if (!obj.getString("permit").contains("INSERT")) {
            this.getView().showTipNotification(ResManager.loadKDString("当前连接类型没有新增的权限。", "ConnectionTypeChooseFormPlugin_1",
                    "isc-iscb-platform-formplugin", new Object[0]));
            return false;
        } else {
            try {
                String className = D.s(obj.get("factory_class"));
                // The factory class must be loadable; any exception, including a missing class,
                // shows the private-cloud tip and rejects the type.
                ReflectionUtil.getClass(className);
                return true;
            } catch (Exception e) {
                this.getView().showTipNotification(ResManager.loadKDString("只有私有云才可以使用该连接类型，使用之前需要先部署依赖的安装包，请联系集成服务云产品团队获取支持。", "ConnectionTypeChooseFormPlugin_2"
                        , "isc-iscb-platform-formplugin", new Object[0]));
                return false;
            }
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        BillList billList = this.getControl(BILLLISTAP);
        // Initial load shows only enabled types; later refreshes replace this through setFilter.
        billList.getFilterParameter().setFilter(new QFilter("enable", "=", "1"));
        billList.addCreateListDataProviderListener(new MyListDataProvider());
    }

    /**
     * Business domains for the side entry; index sets display order and name holds the
     * multilingual label.
     */
    enum Domain {
        SS(1, new MultiLangEnumBridge("全部", "ConnectionTypeChooseFormPlugin_3", "isc-iscb-platform-formplugin")),
        A(3, new MultiLangEnumBridge("财务/资源管理（ERP）", "ConnectionTypeChooseFormPlugin_5", "isc-iscb-platform-formplugin")),
        B(4, new MultiLangEnumBridge("客户关系管理（CRM）", "ConnectionTypeChooseFormPlugin_6", "isc-iscb-platform-formplugin")),
        C(7, new MultiLangEnumBridge("协同办公管理", "ConnectionTypeChooseFormPlugin_7", "isc-iscb-platform-formplugin")),
        D(6, new MultiLangEnumBridge("电商物流", "ConnectionTypeChooseFormPlugin_8", "isc-iscb-platform-formplugin")),
        E(15, new MultiLangEnumBridge("社交媒体", "ConnectionTypeChooseFormPlugin_9", "isc-iscb-platform-formplugin")),
        F(12, new MultiLangEnumBridge("工具服务软件", "ConnectionTypeChooseFormPlugin_10", "isc-iscb-platform-formplugin")),
        G(8, new MultiLangEnumBridge("邮件/信息收发服务", "ConnectionTypeChooseFormPlugin_11", "isc-iscb-platform-formplugin")),
        H(9, new MultiLangEnumBridge("人力资源管理", "ConnectionTypeChooseFormPlugin_18", "isc-iscb-platform-formplugin")),
        I(2, new MultiLangEnumBridge("金蝶专区", "ConnectionTypeChooseFormPlugin_12", "isc-iscb-platform-formplugin")),
        J(13, new MultiLangEnumBridge("开发者系统", "ConnectionTypeChooseFormPlugin_4", "isc-iscb-platform-formplugin")),
        K(5, new MultiLangEnumBridge("供应商关系管理（SRM）", "ConnectionTypeChooseFormPlugin_13", "isc-iscb-platform-formplugin")),
        L(10, new MultiLangEnumBridge("AI人工智能", "ConnectionTypeChooseFormPlugin_14", "isc-iscb-platform-formplugin")),
        M(11, new MultiLangEnumBridge("市场营销管理", "ConnectionTypeChooseFormPlugin_15", "isc-iscb-platform-formplugin")),
        N(14, new MultiLangEnumBridge("数据库管理", "ConnectionTypeChooseFormPlugin_19", "isc-iscb-platform-formplugin"));

        private final MultiLangEnumBridge name;
        private final int index;

        Domain(int index, MultiLangEnumBridge name) {
            this.name = name;
            this.index = index;
        }

        public String getName() {
            // The label is loaded on each call rather than cached.
            return this.name.loadKDString();
        }

        public int getIndex() {
            return this.index;
        }
    }
}
