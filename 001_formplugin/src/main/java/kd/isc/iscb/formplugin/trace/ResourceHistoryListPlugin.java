/*
 * List plugin for resource history records ("isc_res_history") with two operations: comparing two
 * versions and restoring one. For "diff_comp", afterDoOperation loads the two selected records,
 * rejects them unless resid and res_type match, and puts the lower version first. It then parses
 * both stored JSON contents and opens the "isc_diff_comp" form. For "restore", beforeDoOperation
 * checks the selection, refuses database-link records, cancels the operation and asks for
 * confirmation. On Yes, confirmCallBack restores the record unless it is already the live latest
 * version. beforeBindData can hide the restore button through a custom parameter.
 */
package kd.isc.iscb.formplugin.trace;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.formplugin.common.RecycleResourceListPlugin;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.util.MultiLangUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.Pair;

public class ResourceHistoryListPlugin extends AbstractListPlugin implements Const {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        try {
            String key = e.getOperateKey();
            if ("diff_comp".equals(key)) {
                // Nothing happens when no pair of ids is returned.
                Pair<Object, Object> ids = FormOpener.getSelectedTwins(this, e);
                if (ids != null) {
                    DynamicObject ra = load(ids.getA());
                    DynamicObject rb = load(ids.getB());
                    // Two versions can only be compared when they belong to the same resource
                    // (resid) of the same type.
                    if (!ra.get("resid").equals(rb.get("resid")) || !ra.get("res_type").equals(rb.get("res_type")))
                        throw new IscBizException(ResManager.loadKDString("所选资源不属于同一个单据。", "ResourceHistoryListPlugin_0", "isc-iscb-platform-formplugin", new Object[0]));
                    // Swaps so that ra is the older version. For example, versions 5 and 3 become
                    // ra=3 and rb=5, so side A of the diff is always the lower version.
                    if (D.i(ra.get("version")) > D.i(rb.get("version"))) {
                        DynamicObject tmp = ra;
                        ra = rb;
                        rb = tmp;
                    }
                    showDiff(this, ra, rb);
                }
            } else if ("restore".equals(key)) {
                restoreHistory(D.l(FormOpener.getSelectedId(this, e)));
            }
        } catch (Exception ex) {
            // Any exception, including the mismatch above, is shown as an error message instead of
            // propagating.
            FormOpener.showErrorMessage(getView(), ex);
        }

    }

    private void restoreHistory(long pkid) {
        // An id of 0 is treated as no selection and does nothing.
        if (pkid == 0) return;
        // The stored content tag is the serialized resource; it is handed, together with its type,
        // to RecycleResourceListPlugin.restore.
        DynamicObject obj = QueryServiceHelper.queryOne("isc_res_history", "res_type,res_content_tag", new QFilter[]{new QFilter("id", "=", pkid)});
        String resType = obj.getString("res_type");
        RecycleResourceListPlugin.restore(resType, obj.getString("res_content_tag"));
    }

    private static void showDiff(AbstractFormPlugin form, DynamicObject ra, DynamicObject rb) {
        // Both contents are parsed from JSON and cast to maps, so the stored tag must be a JSON
        // object.
        Map<String, Object> contentA = (Map<String, Object>) Json.toObject(ra.getString("res_content_tag"));
        Map<String, Object> contentB = (Map<String, Object>) Json.toObject(rb.getString("res_content_tag"));
        //json内容增加json对比
        Object raDefJsonTag = contentA.get("define_json_tag");
        // Only A's define_json_tag decides whether to parse. Parsing both sides lets the diff
        // compare nested fields instead of one long string.
        if (raDefJsonTag != null) {
            contentA.put("define_json_tag", Json.toObject(D.s(raDefJsonTag)));
            contentB.put("define_json_tag", Json.toObject(D.s(contentB.get("define_json_tag"))));
        }
        //非标资源增加details_tag对比
        if ("iscx_resource".equals(ra.get("res_type"))) {
            // details_tag is parsed into a map only for the "iscx_resource" type.
            Object detailsTag = contentA.get("details_tag");
            if (detailsTag != null) {
                contentA.put("details_tag", Json.toObject(D.s(detailsTag)));
                contentB.put("details_tag", Json.toObject(D.s(contentB.get("details_tag"))));
            }
        }
        // When the two versions were recorded by different operations, keys present on only one
        // side are dropped. For example, A={name,x} and B={name,y} both end up as {name}.
        if (!Objects.equals(ra.get("operate_key"), rb.get("operate_key"))) {
            // Both calls are needed, because each one removes from its first map only the keys
            // missing from the second.
            removeKeys(contentA, contentB);
            removeKeys(contentB, contentA);
        }
        // The diff form receives the older content as A, the newer as B, and the resource type as
        // entity.
        Map<String, Object> params = new HashMap<>();
        params.put("A", contentA);
        params.put("B", contentB);
        params.put("entity", ra.get("res_type"));

        FormOpener.showForm(form, "isc_diff_comp", String.format(ResManager.loadKDString("数据差异对比%s", "ResourceHistoryListPlugin_4", "isc-iscb-platform-formplugin", new Object[0]), showName(contentA)), params, null);
    }

    /**
     * Returns "_" plus the name, or "_" plus the multi-language value when the name is a map. For
     * example, name "Order" gives "_Order". It returns an empty string when there is no usable
     * name.
     */
    private static String showName(Map<String, Object> tag) {
        Object name = tag.get("name");
        String zh_cn = "";
        if (name != null) {
            if (!(name instanceof Map)) {
                return "_" + D.s(name);
            }
            zh_cn = MultiLangUtil.getMultiLangValue(name);
            if (zh_cn != null) {
                return "_" + zh_cn;
            }
        }
        return zh_cn;
    }

    private static void removeKeys(Map<String, Object> a, Map<String, Object> b) {
        // Removes entries through the iterator so the map can be changed during iteration.
        Iterator<Map.Entry<String, Object>> it = a.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Object> e = it.next();
            if (!b.containsKey(e.getKey()))
                it.remove();
        }
    }

    private DynamicObject load(Object id) {
        return BusinessDataServiceHelper.loadSingle(id, "isc_res_history");
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        // Acts only on the "continue_restore" callback answered with Yes. The custom value is the
        // id string attached in beforeDoOperation.
        if ("continue_restore".equals(e.getCallBackId()) && e.getResult() == MessageBoxResult.Yes) {
            Object id = e.getCustomVaule();
            // Restoring is skipped when the record already matches the live resource's newest
            // history version.
            if (isLatestVersion(id)) {
                getView().showTipNotification(ResManager.loadKDString("已是当前版本", "ResourceHistoryListPlugin_3", "isc-iscb-platform-formplugin", new Object[0]));
                return;
            }
            restoreHistory(D.l(id));
            getView().showSuccessNotification(ResManager.loadKDString("还原成功", "ResourceHistoryListPlugin_7", "isc-iscb-platform-formplugin", new Object[0]));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operationKey = operate.getOperateKey();
        if ("restore".equals(operationKey)) {
            // Restore works on exactly one selected row.
            if (args.getListSelectedData().size() != 1) {
                args.setCancel(true);
                getView().showTipNotification(ResManager.loadKDString("只能选择一行", "ResourceHistoryListPlugin_2", "isc-iscb-platform-formplugin", new Object[0]));
                return;
            }
            //数据库连接配置数据特殊处理
            DynamicObject obj = QueryServiceHelper.queryOne("isc_res_history", "res_type,res_content_tag", new QFilter[]{new QFilter("id", "=", args.getListSelectedData().get(0).getPrimaryKeyValue())});
            // When no history row is found, the check is skipped and the confirmation is still
            // shown.
            if (obj!=null){
                if("isc_database_link".equals(obj.getString("res_type"))){
                    args.setCancel(true);
                    getView().showTipNotification(ResManager.loadKDString("连接配置不支持还原。", "ResourceHistoryListPlugin_5", "isc-iscb-platform-formplugin", new Object[0]));
                    return;
                }
            }

            // The operation is cancelled on every path. The actual restore runs only from
            // confirmCallBack after the user answers Yes.
            args.setCancel(true);
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("continue_restore", this);
            getView().showConfirm(ResManager.loadKDString("当前环境存在的ID相同的资源将会被覆盖，是否继续？", "ResourceHistoryListPlugin_6", "isc-iscb-platform-formplugin", new Object[0]), null, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks, null, D.s(args.getListSelectedData().get(0).getPrimaryKeyValue()));
        }
    }

    private boolean isLatestVersion(Object id) {
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(id, "isc_res_history", "resid,res_type,version");
        // Fetches the newest history entry for the same resid, ordered by created_time descending
        // and limited to one row.
        DynamicObject[] objs = BusinessDataServiceHelper.load("isc_res_history", "version", new QFilter[]{new QFilter("resid", "=", obj.get("resid"))},
                "created_time desc", 1);
        // Returns true only if the live resource still exists and the newest history version
        // equals this record's version. A deleted resource can therefore be restored even from its
        // newest version.
        return QueryServiceHelper.exists(obj.getString("res_type"), obj.get("resid")) && objs[0].getInt("version") == obj.getInt("version");
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // Hides the restore button when the opener passes a hidden_restore value that D.x treats
        // as true.
        if (D.x(customParams.get("hidden_restore"))) {
            getView().setVisible(Boolean.FALSE, "restore");
        }
    }
}
