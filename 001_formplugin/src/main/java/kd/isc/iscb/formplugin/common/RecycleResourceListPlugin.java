/*
 * Lists recycle-bin records and restores the selected one on the "restore" operation. The record's
 * resource type, resource id and stored content are queried. If a resource with that id already
 * exists in its entity type, the restore is refused. Otherwise the stored JSON content is
 * re-imported through ImportDynamicObject. When the list opens with a truthy hidden_restore custom
 * parameter, the restore control is hidden.
 */
package kd.isc.iscb.formplugin.common;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.dts.ImportDynamicObject;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

/**
 * 回收站中的资源
 *
 */
public class RecycleResourceListPlugin extends AbstractListPlugin {

    public void afterDoOperation(AfterDoOperationEventArgs args) {

        super.afterDoOperation(args);

        // 获取操作关键字
        String operateKey = args.getOperateKey();
        if ("restore".equals(operateKey)) {

            // 获取选择行的主键
            Object selectedId = FormOpener.getSelectedId(this, args);
            // Only selected ids that convert to a positive long trigger a restore.
            if (D.l(selectedId) > 0) {
                this.restoreResource(selectedId);
            }
        }

    }

    /**
     * 还原集成云资源
     *
     * @param pkId 主键ID
     */
    private void restoreResource(Object pkId) {

        // 查询当前选中的集成云回收资源记录信息
        DynamicObject obj = QueryServiceHelper.queryOne("isc_res_recycle", "res_type,resid,res_content_tag", new QFilter[]{new QFilter("id", "=", pkId)});

        // 获取资源的业务类型
        String resType = obj.getString("res_type");

        // 根据资源业务类型和资源ID，判断资源是否已存在
        boolean flag = QueryServiceHelper.exists(resType, obj.get("resid"));

        // A resource with the same id already exists, so the deleted copy is not imported, to
        // avoid overwriting it.
        if (flag) {
            this.getView().showTipNotification(ResManager.loadKDString("资源已存在，当前已删除资源不会还原。", "RecycleResourceListPlugin_0", "isc-iscb-platform-formplugin", new Object[0]));
            return;
        }

        // Errors from restore, including the refusal for connection configurations, are shown on
        // the view rather than thrown.
        try {
            // 资源不存在，则还原
            restore(resType, obj.getString("res_content_tag"));
            this.getView().showSuccessNotification(ResManager.loadKDString("还原成功。", "RecycleResourceListPlugin_1", "isc-iscb-platform-formplugin", new Object[0]));
        } catch (Exception e) {
            FormOpener.showErrorMessage(this.getView(), e);
        }
    }

    /**
     * Connection configurations are rejected before any parsing. For other types, the content must
     * be a JSON object; it is tagged with the target entity name and $isref false, then handed to
     * executeImport.
     */
    @SuppressWarnings("unchecked")
    public static void restore(String resType, String content) {

        if ("isc_database_link".equals(resType)) {
            throw new KDBizException(ResManager.loadKDString("连接配置不支持还原。", "RecycleResourceListPlugin_2", "isc-iscb-platform-formplugin", new Object[0]));
        }

        // The unchecked cast relies on the stored content being a JSON object, not an array or
        // scalar.
        Map<String, Object> dtMap = (Map<String, Object>) Json.toObject(content);

        dtMap.put("$entityname", resType);
        dtMap.put("$isref", false);

        ImportDynamicObject.executeImport(dtMap);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // Hides the "restore" control when the opener passed a truthy hidden_restore, as
        // ResourceListPlugin does with "true".
        if (D.x(customParams.get("hidden_restore"))) {
            getView().setVisible(false, "restore");
        }
    }
}
