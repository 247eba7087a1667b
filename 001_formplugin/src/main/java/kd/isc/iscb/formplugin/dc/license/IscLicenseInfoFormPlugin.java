/*
 * Builds the license information page from IscLicenseUtil's tenant license data. It fills the
 * header fields and then an entry grid with one row per license group of each account, followed by
 * a total row. setEntryValues both fills a row and adds to instance-level running totals, and
 * addTotalEntry reads those totals, so every group row must be added before the total row. After
 * the rows are in place, repeated account names are blanked, enabled-count cells are coloured by
 * expiry, and the grid is refreshed. Clicking a connection-count link opens a detail form that
 * receives the clicked row's account and category plus comma-joined lists of every account and
 * category in the grid.
 */
package kd.isc.iscb.formplugin.dc.license;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.license.IscLicenseUtil;
import kd.isc.iscb.platform.core.license.n.AccountInfo;
import kd.isc.iscb.platform.core.license.n.GroupCategory;
import kd.isc.iscb.platform.core.license.n.GroupInfo;
import kd.isc.iscb.platform.core.license.n.TenantInfo;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;

public class IscLicenseInfoFormPlugin extends AbstractFormPlugin implements HyperLinkClickListener {

    private static final String SYSTEM_CODE = "isc-iscb-platform-formplugin";

    private static final String RED = "red";
    private static final String GREEN = "green";
    private static final String FREE_COUNT = "free_count";
    private static final String DISABLED_COUNT = "disabled_count";
    private static final String ENABLED_COUNT = "enabled_count";
    private static final String CONNECTION_COUNT = "connection_count";
    private static final String LICENSE_USED_COUNT = "license_used_count";
    private static final String ACCOUNT_NAME = "account_name";
    private static final String ACCOUNT_ID = "account_id";
    private static final String LICENSE_CATAGORY = "license_catagory";
    private static final String LICENSE_USED_COUNT_SUB = "license_used_count_sub";
    private static final String FREE_COUNT_SUB = "free_count_sub";
    private static final String DISABLED_COUNT_SUB = "disabled_count_sub";
    private static final String ENABLED_COUNT_SUB = "enabled_count_sub";
    private static final String CONNECTION_COUNT_SUB = "connection_count_sub";

    private static final String ENTRY_ENTITY = "entryentity";

    /**
     * Running totals that setEntryValues adds to for every group row and addTotalEntry writes into
     * the final row.
     */
    private int connection_count;
    private int enabled_count;
    private int disabled_count;
    private int free_count;
    private int license_used_count;


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        showLicenseList();
    }

    private void showLicenseList() {

        // Existing rows are removed first, so each call rebuilds the grid from the current license
        // data.
        getModel().deleteEntryData(ENTRY_ENTITY);
        DynamicObjectCollection entries = getModel().getDataEntity(true).getDynamicObjectCollection(ENTRY_ENTITY);

        TenantInfo tenantLicenseInfo = IscLicenseUtil.getTenantLicenseInfo();
        // Also checks expiry through judgeLicense, so an expiry notification can appear before any
        // rows are built.
        showBaseInfo(tenantLicenseInfo);
        // Only the very first group row added across all accounts gets the highlighted background
        // on grid row 0.
        boolean flag = true;
        Map<String, AccountInfo> accounts = tenantLicenseInfo.getAccounts();
        HashMap<String, Integer> coutnMap = new HashMap<>();
        List<String> treeNodeFilterList = new ArrayList<>(accounts.size());
        for (AccountInfo licenseInfo : accounts.values()) {
            String accountId = licenseInfo.getAccountId();
            // Skips an account whose id has already been seen, so each account id contributes its
            // group rows only once.
            if (treeNodeFilterList.contains(accountId)) {
                continue;
            } else {
                treeNodeFilterList.add(accountId);
            }

            Map<GroupCategory, GroupInfo> groups = licenseInfo.getGroups();
            // These per-account subtotals are reset to zero at the start of each account and then
            // increased by setEntryValues for each of its groups.
            coutnMap.put(CONNECTION_COUNT_SUB, 0);
            coutnMap.put(ENABLED_COUNT_SUB, 0);
            coutnMap.put(DISABLED_COUNT_SUB, 0);
            coutnMap.put(FREE_COUNT_SUB, 0);
            coutnMap.put(LICENSE_USED_COUNT_SUB, 0);
            for (Map.Entry<GroupCategory, GroupInfo> entry : groups.entrySet()) {

                GroupInfo value = entry.getValue();
                if (flag) {
                    DynamicObject object = entries.addNew();
                    setEntryValues(value, object, coutnMap);

                    EntryGrid grid = this.getView().getControl(ENTRY_ENTITY);
                    grid.setRowBackcolor("#eff3fd", new int[]{0});
                    flag = false;
                } else {

                    DynamicObject row = entries.addNew();
                    setEntryValues(value, row, coutnMap);
                }
            }

        }
        String expiredDate = tenantLicenseInfo.getExpiredDate();

        // The order matters here. Names are merged and colours set before the total row exists, so
        // the total's label is never blanked and its colour is set separately in addTotalEntry.
        mergeEntry(entries);
        setFontColor(entries, expiredDate);
        addTotalEntry(tenantLicenseInfo, entries);

        getView().updateView(ENTRY_ENTITY);

        // A zero total license count shows guidance on resynchronising licenses, in addition to
        // the rows already shown.
        if (tenantLicenseInfo.getTotalLicenseCount() == 0) {
            this.getView().showTipNotification(getZeroLicenseTips());
        }

    }

    /**
     * Walks the rows in order and blanks the account name on any later row that repeats an earlier
     * non-empty name. For example, names A, A, B become A, "", B. Empty names are never blanked.
     */
    private void mergeEntry(DynamicObjectCollection entries) {

        List<String> accountNameList = new ArrayList<>(entries.size());

        for (DynamicObject entry : entries) {

            String string = entry.getString(ACCOUNT_NAME);

            if (!StringUtil.isEmpty(string) && accountNameList.contains(string)) {
                entry.set(ACCOUNT_NAME,"");
                continue;
            }
            accountNameList.add(string);
        }
    }

    private void addTotalEntry(TenantInfo tenantLicenseInfo, DynamicObjectCollection entries) {

        DynamicObject entry = entries.addNew();

        // The total row has no account id or category set, so hyperLinkClick skips it when
        // collecting categories.
        entry.set(ACCOUNT_NAME, ResManager.loadKDString("合计","IscLicenseInfoFormPlugin_15", SYSTEM_CODE,new Object[0]));
        entry.set(LICENSE_USED_COUNT, license_used_count);
        entry.set(CONNECTION_COUNT, connection_count);
        entry.set(ENABLED_COUNT, enabled_count);
        entry.set(DISABLED_COUNT, disabled_count);
        entry.set(FREE_COUNT, free_count);

        List<CellStyle> styles = new ArrayList<>();
        long daysBetween = getDaysBetween(tenantLicenseInfo.getExpiredDate());

        CellStyle cellStyle = new CellStyle();
        // Targets the row that addNew just appended, which is the last index in the collection.
        cellStyle.setRow(entries.size() - 1);
        cellStyle.setFieldKey(ENABLED_COUNT);
        if (daysBetween >= 0) {
            cellStyle.setForeColor(GREEN);
        } else {
            cellStyle.setForeColor(RED);
        }

        styles.add(cellStyle);
        EntryGrid grid = this.getView().getControl(ENTRY_ENTITY);
        grid.setCellStyle(styles);

    }

    private void setEntryValues(GroupInfo groupInfo, DynamicObject row, HashMap<String, Integer> coutnMap) {

        // The category is stored as the enum constant name, which hyperLinkClick later converts
        // back with GroupCategory.valueOf.
        String category = getCatagoryName(groupInfo);
        String accountIdStr = groupInfo.getAccount().getAccountId();
        row.set(ACCOUNT_ID, accountIdStr);
        row.set(ACCOUNT_NAME, groupInfo.getAccount().getAccountName());
        row.set(LICENSE_CATAGORY, category);

        int usedCount = groupInfo.getUsedLicenseCount();
        int connectionCount = groupInfo.getConnectionCount();
        int withCount = groupInfo.getWithLicenseConnectionCount();
        int withoutCount = groupInfo.getWithoutLicenseConnectionCount();
        int freeCount = groupInfo.getFreeConnectionCount();

        row.set(LICENSE_USED_COUNT, usedCount);// 已使用许可数
        row.set(CONNECTION_COUNT, connectionCount);// 连接数
        row.set(ENABLED_COUNT, withCount);// 许可在用数
        row.set(DISABLED_COUNT, withoutCount);// 许可停用数
        row.set(FREE_COUNT, freeCount);// 免费连接数

        license_used_count += usedCount;
        connection_count += connectionCount;
        enabled_count += withCount;
        disabled_count += withoutCount;
        free_count += freeCount;

        coutnMap.put(CONNECTION_COUNT_SUB, coutnMap.get(CONNECTION_COUNT_SUB) + connectionCount);
        coutnMap.put(ENABLED_COUNT_SUB, coutnMap.get(ENABLED_COUNT_SUB) + withCount);
        coutnMap.put(DISABLED_COUNT_SUB, coutnMap.get(DISABLED_COUNT_SUB) + withoutCount);
        coutnMap.put(FREE_COUNT_SUB, coutnMap.get(FREE_COUNT_SUB) + freeCount);
        coutnMap.put(LICENSE_USED_COUNT_SUB, coutnMap.get(LICENSE_USED_COUNT_SUB) + usedCount);

    }

    private String getCatagoryName(GroupInfo groupInfo) {
        return groupInfo.getCategory().name();
    }

    private void showBaseInfo(TenantInfo licInfo) {
        getModel().setValue("group_number", licInfo.getGroupNumber());
        getModel().setValue("group_name", licInfo.getGroupName());
        getModel().setValue("price_mode", licInfo.getCalcType());
        getModel().setValue("file_type", licInfo.getFileType());
        getModel().setValue("domain", licInfo.getRegion());
        getModel().setValue("total_count", licInfo.getTotalLicenseCount());
        getModel().setValue("used_count", licInfo.getUsedLicenseCount());
        getModel().setValue("unused_count", licInfo.getUnusedLicenseCount());
        getModel().setValue("expired_date", licInfo.getExpiredDate());
        getModel().setValue("license_version", licInfo.getLicenseVersion());
        getModel().setValue("iscx_enabled", licInfo.iscxEnabled());

        judgeLicense(licInfo.getExpiredDate());
    }

    /**
     * 判断许可是否过期
     */
    public void judgeLicense(String expiredDate) {

        // A date-only expiry is extended to the end of that day, so the day itself still counts as
        // valid.
        if (D.getDateFormat(expiredDate).equals("yyyy-MM-dd")) {
            expiredDate = (expiredDate + " 23:59:59");
        }
        long daysBetween = getDaysBetween(expiredDate);
        // Between 0 and 30 days left shows a tip with the number of days. A negative value shows
        // an error. More than 30 days shows nothing.
        if (daysBetween <= 30) {
            if (daysBetween >= 0) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("您的许可还有%s天到期，请尽快续费。","IscLicenseInfoFormPlugin_22", SYSTEM_CODE,new Object[0]), daysBetween));
            } else {
                this.getView().showErrorNotification(ResManager.loadKDString("您的许可已到期，已不能使用集成服务云，请及时购买。","IscLicenseInfoFormPlugin_18", SYSTEM_CODE,new Object[0]));
            }
        }
    }

    private long getDaysBetween(String expiredDate) {
        // The millisecond difference is divided by one day's milliseconds, and integer division
        // truncates toward zero. An expiry 36 hours ahead gives 1, and one 12 hours past gives 0,
        // which callers still treat as not expired.
        return (D.t(expiredDate).getTime() - System.currentTimeMillis()) / (1000 * 60 * 60 * 24);
    }

    private void setFontColor(DynamicObjectCollection entries, String expiredDate) {

        List<CellStyle> styles = new ArrayList<>(entries.size());

        long daysBetween = getDaysBetween(expiredDate);
        // Colours the enabled-count cell in every current row green if the license has not expired
        // and red if it has. All rows share the same colour because it depends only on the expiry
        // date.
        for (int i = 0; i < entries.size(); i++) {
            CellStyle cellStyle = new CellStyle();
            cellStyle.setRow(i);
            cellStyle.setFieldKey(ENABLED_COUNT);
            if (daysBetween >= 0) {
                cellStyle.setForeColor(GREEN);
            } else {
                cellStyle.setForeColor(RED);
            }
            styles.add(cellStyle);
        }

        EntryGrid grid = this.getView().getControl(ENTRY_ENTITY);
        grid.setCellStyle(styles);

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, clicks on the grid's hyperlink cells would not reach
        // hyperLinkClick.
        EntryGrid entryGrid = getView().getControl(ENTRY_ENTITY);
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);

        String operationKey = evt.getOperateKey();
        // Refresh clears the license cache and waits one second before rebuilding the grid. If the
        // wait is interrupted, the thread's interrupt flag is restored and the rebuild still runs.
        if ("refresh".equals(operationKey)) {
            IscLicenseUtil.refreshCache();
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            showLicenseList();
        } else if ("syn_license".equals(operationKey)) {
            IscLicenseUtil.refreshCache();
            this.getView().showSuccessNotification(ResManager.loadKDString("已发起同步平台许可数任务，请稍后刷新许可信息","IscLicenseInfoFormPlugin_19", SYSTEM_CODE,new Object[0]));
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {

        // Only connection-count links on real data rows are handled; a negative row index is
        // ignored.
        if (CONNECTION_COUNT.equals(evt.getFieldName()) && evt.getRowIndex() >= 0) {

            DynamicObjectCollection collection = getModel().getDataEntity(true).getDynamicObjectCollection(ENTRY_ENTITY);
            String acId = collection.get(evt.getRowIndex()).getString(ACCOUNT_ID);
            String licenseCatagory = collection.get(evt.getRowIndex()).getString(LICENSE_CATAGORY);

            Map<String, Object> params = new HashMap<>();

            StringBuilder catagorysb = new StringBuilder(collection.size());
            StringBuilder accountsb = new StringBuilder(collection.size());

            for (DynamicObject doc : collection) {
                String accountId = doc.getString(ACCOUNT_ID);
                String catagory = doc.getString(LICENSE_CATAGORY);
                // Rows with no category, such as the total row, contribute neither a category nor
                // an account id.
                if (StringUtil.isEmpty(catagory)) {
                    continue;
                }
                String cg = "";
                // A TOTAL category is sent as BIZ_OTHER. Any other value must be a GroupCategory
                // constant name, or valueOf throws.
                if (catagory.equals("TOTAL")) {
                    cg = GroupCategory.BIZ_OTHER.name();
                } else {
                    cg = GroupCategory.valueOf(catagory).name();
                }
                // A value already contained in the built string is not appended again. Each
                // appended value is comma-terminated, for example "A1,A2,".
                if (!catagorysb.toString().contains(cg)) {
                    catagorysb.append(cg).append(',');
                }
                if (!accountsb.toString().contains(accountId)) {
                    accountsb.append(accountId).append(',');
                }

            }

            params.put("acId", acId);
            // The clicked row's category is passed as empty when it is null or TOTAL.
            params.put("licenseCatagory", licenseCatagory != null && !licenseCatagory.equals("TOTAL") ? licenseCatagory : "");
            params.put("accountId", accountsb.toString());
            params.put("license_catagory", catagorysb.toString());

            FormOpener.showForm(this, "isc_license_schema", ResManager.loadKDString("连接配置详情","IscLicenseInfoFormPlugin_20", SYSTEM_CODE,new Object[0]), params, null);
        }

    }
    private static String getZeroLicenseTips() {
        return ResManager.loadKDString("检测到平台返回的集成管理许可数量为0，请前往基础服务云-安全管理-许可管理-许可分配用户页面，先点击"
            + "清除缓存后再点击同步许可，在页面许可分组明细确认有集成管理许可数量后，再点击集成管理-其他-许可信息页面的同步"
            + "许可按钮","IscLicenseInfoFormPlugin_21", SYSTEM_CODE,new Object[0]);
    }
}
