/*
 * Handles operations on the Web API list once they have run, opening the curl import dialog, the
 * call log, the test page or the list of import records for Web APIs. A hyperlink click on a row
 * opens that record in a tab instead of the default handling. The test page opens only for a
 * single selected API that is enabled.
 */
package kd.isc.iscb.formplugin.apic.webapi;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.apic.ApiCommonUtil;
import kd.isc.iscb.formplugin.tpl.AbstractIscListPlugin;
import kd.isc.iscb.formplugin.util.FormOpener;

/**
 * Web API清单的列表界面插件。
 */
public class WebApiListPlugin extends AbstractIscListPlugin {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String operateKey = evt.getOperateKey();
        // Unlike the other operation keys, this one is compared without regard to case.
        if ("import_by_curl".equalsIgnoreCase(operateKey)) {
            HashMap<String, Object> params = new HashMap<>();
            // Tells the import form that the source is in curl format and that the target entity
            // is the Web API entity.
            params.put("format_type", "CURL");
            params.put("api_entity", "isc_apic_webapi");
            FormOpener.showForm(this, "isc_import_api", ResManager.loadKDString("根据curl导入WebAPI", "WebApiListPlugin_0", "isc-iscb-platform-formplugin", new Object[0]), params, null);
        } else if ("show_log".equals(operateKey)) {
            ApiCommonUtil.openLog(this, evt);
        } else if ("test".equals(operateKey)) {
            showTestPage(evt);
        } else if ("view_webapi_imp".equals(operateKey)) {
            // Matches import records whose res_type ends with "(isc_apic_webapi)".
            QFilter filter = new QFilter("res_type", "like", "%(isc_apic_webapi)");
            FormOpener.openBillList(this, "isc_dts_imp", Collections.singletonList(filter), ResManager.loadKDString("资源导入记录", "DataCopyListPlugin_11", "isc-iscb-platform-formplugin", new Object[0]));
        }
    }

    private void showTestPage(AfterDoOperationEventArgs evt) {
        List<Object> successPkIds = evt.getOperationResult().getSuccessPkIds();
        // Counts the records the operation succeeded on, so a selection of zero or several records
        // stops with a tip.
        if (successPkIds.size() != 1) {
            this.getView().showTipNotification(ResManager.loadKDString("只能选择一条数据。", "WebApiListPlugin_1", "isc-iscb-platform-formplugin", new Object[0]));
            return;
        }
        // Loads only the enable field, which is enough for the check below.
        DynamicObject api = BusinessDataServiceHelper.loadSingle(successPkIds.get(0), "isc_apic_webapi", "enable");
        if (!api.getBoolean("enable")) {
            this.getView().showTipNotification(ResManager.loadKDString("请先启用API后再执行测试。", "WebApiListPlugin_2", "isc-iscb-platform-formplugin", new Object[0]));
            return;
        }
        Map<String, Object> param = new HashMap<>();
        // The test form receives the API's primary key under "webapi".
        param.put("webapi", successPkIds.get(0));
        FormOpener.showForm(this, "isc_webapi_test", ResManager.loadKDString("API测试", "WebApiListPlugin_3", "isc-iscb-platform-formplugin", new Object[0]), param, null);
    }

    /**
     * 在单据列表上，超链接点击事件
     *
     * @param args 超链接点击事件参数
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Cancelling the default handling lets the record open through FormOpener.showTabView.
        args.setCancel(true);
        String entityName = ((BillList) (args.getHyperLinkClickEvent().getSource())).getEntityId();
        // Uses the list's currently selected row, which is the row whose link was clicked.
        Object selectedId = ((BillList) (args.getHyperLinkClickEvent().getSource())).getCurrentSelectedRowInfo().getPrimaryKeyValue();
        FormOpener.showTabView(this, entityName, selectedId);
    }
}
