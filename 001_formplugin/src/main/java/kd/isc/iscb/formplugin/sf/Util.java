/*
 * Keeps a service flow definition as a JSON string in a distributed cache, keyed by the view's
 * page id plus "/sf", and opens editor forms for its nodes, links and blocks. Each editor call
 * parses a fresh map from that string, picks an element by id, adds flags such as flow, editable
 * and released_id, and passes the map to FormOpener. setEditorData first drops links with a
 * missing end, then hands the definition to the "editor" control. openProcessDiagram and
 * openFlowDiagram load stored flow data and open the editor as a tab. saveDefineToCache must run
 * before any read, because a missing entry makes reads throw.
 */
package kd.isc.iscb.formplugin.sf;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.sf.ServiceFlowReleaser;
import kd.isc.iscb.platform.core.sf.parser.NodeCategory;
import kd.isc.iscb.platform.core.sf.parser.TransitionCategory;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

public class Util implements Const {

    /**
     * Used as a map key in setMetaJs; on the read-only path it is also the value.
     */
    public static final String META_JS = "meta.js";

    /**
     * The type decides the path: a name ending in "Transition" goes through TransitionCategory,
     * and any other goes through NodeCategory. valueOf throws for a name that is not a constant.
     * The id must exist in the definition, because wrap writes into the element it finds. The
     * definition is parsed fresh from the cache string, so the flags added here never reach the
     * cache.
     */
    static void openEditor(AbstractFormPlugin form, String event, Map<String, Object> params, boolean editable) {
        String type = (String) params.get("type");
        Object id = params.get("id");
        Map<String, Object> define = getDefineFromCache(form);
        Object flow = form.getView().getFormShowParameter().getCustomParam("flow");
        Object released_id = form.getView().getFormShowParameter().getCustomParam("released_id");
        if (type.endsWith("Transition")) {
            String editor = TransitionCategory.valueOf(type).getEditorForm();
            FormOpener.showForm(form, editor, ResManager.loadKDString("转移配置", "Util_16", "isc-iscb-platform-formplugin"), wrap(findLink(define, id), editable, flow, released_id), event, false);
        } else {
            String editor = NodeCategory.valueOf(type).getEditorForm();
            Map<String, Object> wrap = wrap(findNode(define, id), editable, flow, released_id);
            // Only node editors get the subflow and loop-block context, not transition editors.
            subFlowWrap(form, wrap);
            loopBlockWrap(form, wrap);
            FormOpener.showForm(form, editor, ResManager.loadKDString("节点配置", "Util_17", "isc-iscb-platform-formplugin"), wrap, event, false);
        }
    }

    /**
     * Desc: 是循环节点标识
     *
     * @param form
     * @param wrap
     */
    private static void loopBlockWrap(AbstractFormPlugin form, Map<String, Object> wrap) {
        // These are the parameters this form was opened with, not those of the element being
        // edited.
        Map<String, Object> params = form.getView().getFormShowParameter().getCustomParams();
        // This applies only when the current form is itself showing a LoopBlock, so editors opened
        // from inside it learn the enclosing block's id.
        if ("LoopBlock".equals(params.get("type"))) {
            // Because the condition was already checked, the stored value is always true.
            wrap.put("is_loop_block", "LoopBlock".equals(params.get("type")));
            wrap.put("loop_block_id", params.get("id"));
        }
    }


    /**
     * Desc: 子流程参数传递
     *
     * @param wrap
     */
    private static void subFlowWrap(AbstractFormPlugin form, Map<String, Object> wrap) {
        // Values are copied from this form's own parameters; any that are absent are stored as
        // null.
        wrap.put("proc_inst_id", form.getView().getFormShowParameter().getCustomParam("proc_inst_id"));
        wrap.put("is_sub_flow", form.getView().getFormShowParameter().getCustomParam("is_sub_flow"));
        wrap.put("sub_id", form.getView().getFormShowParameter().getCustomParam("sub_id"));

    }

    /**
     * The block node is taken straight from "nodes" by id and must exist, or the put below fails.
     * The node map is sent to the block editor as its parameters.
     */
    static void openBlock(AbstractFormPlugin form, Map<String, Object> params, String event, boolean editable) {
        Map<String, Object> define = getDefineFromCache(form);
        Map<String, Object> nodes = (Map<String, Object>) define.get("nodes");
        Object id = params.get("id");
        Map<String, Object> node = (Map<String, Object>) nodes.get(id);
        node.put("editable", editable);
        setMetaJs(form, node);
        Object released_id = form.getView().getFormShowParameter().getCustomParam("released_id");
        node.put("released_id", released_id);
        // Read-only mode is used for monitoring, so runtime activity, transition and instance data
        // are passed on.
        if (!editable) {
            node.put("acts", form.getView().getFormShowParameter().getCustomParam("acts"));
            node.put("trans", form.getView().getFormShowParameter().getCustomParam("trans"));
            node.put("proc_inst_id", form.getView().getFormShowParameter().getCustomParam("proc_inst_id"));
        }
        FormOpener.showForm(form, "isc_sf_block_editor", ResManager.loadKDString("节点块配置", "Util_18", "isc-iscb-platform-formplugin"), node, event, false);
    }

    /**
     * Desc: 设置节点块的配置脚本
     *
     * @param form
     * @param node
     */
    private static void setMetaJs(AbstractFormPlugin form, Map<String, Object> node) {
        // The branch depends on this form's own "editable" parameter, not on the editable argument
        // of openBlock.
        if (!D.x(form.getView().getFormShowParameter().getCustomParam("editable"))) {
            node.put(META_JS, META_JS);
        } else {
            node.put("flow", form.getView().getFormShowParameter().getCustomParam("flow"));
            String type = D.s(node.get("type"));
            // A LoopBlock gets loopBlockMeta.js, and every other block type gets blockMeta.js.
            String js = "LoopBlock".equals(type) ? "loopBlockMeta.js" : "blockMeta.js";
            node.put("meta.js", js);
        }
    }

    /**
     * This throws IscBizException when the cache entry is missing, as getDefineStringFromCache
     * does.
     */
    static Map<String, Object> getDefineFromCache(AbstractFormPlugin form) {
        return (Map<String, Object>) Json.toObject(getDefineStringFromCache(form));
    }

    /**
     * The pruned definition goes to the control, but it is not saved back to the cache here.
     */
    static void setEditorData(AbstractFormPlugin form, Map<String, Object> define, boolean editable) {
        repairDamage(form, define);
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("editable", editable);
        data.put("define", define);
        Map<String, Object> params = form.getView().getFormShowParameter().getCustomParams();
        Object acts = params.get("acts");
        // Absent values become empty maps, so the control always receives both keys.
        data.put("acts", acts != null ? acts : Collections.emptyMap());
        Object trans = params.get("trans");
        data.put("trans", trans != null ? trans : Collections.emptyMap());
        // The script defaults to "meta.js" unless the caller passed another one, as openBlock does
        // through setMetaJs.
        data.put("meta.js", params.get("meta.js") == null ? "meta.js" : params.get("meta.js"));
        data.put("flow.js", "flow.js");
        ((CustomControl) form.getControl("editor")).setData(data);
    }

    /**
     * Both "links" and "nodes" must be present. Removal goes through the iterator, so the map can
     * be changed while it is being iterated.
     */
    private static void repairDamage(AbstractFormPlugin form, Map<String, Object> define) {
        Map<String, Map<String, Object>> links = (Map<String, Map<String, Object>>) define.get("links");
        Map<String, Object> nodes = (Map<String, Object>) define.get("nodes");
        int damagedLinks = 0;

        for (Iterator<Map.Entry<String, Map<String, Object>>> it = links.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, Map<String, Object>> e = it.next();
            Map<String, Object> link = e.getValue();
            // A link is kept only when both its source and its target are node keys. For example,
            // with 3 links of which one points to a deleted node, that one is removed and the
            // message reports 1.
            if (nodes.containsKey(link.get("target")) && nodes.containsKey(link.get("source"))) continue;
            damagedLinks++;
            it.remove();
        }

        if (damagedLinks > 0) {
            form.getView().showMessage(String.format(ResManager.loadKDString("流程图内容被损坏，其中有%s根连线因为源节点或目标节点不存在已排除，请仔细检查流程图并修复。", "Util_31", "isc-iscb-platform-formplugin"), damagedLinks));
        }
    }

    /**
     * The element map is changed in place and returned, not copied.
     */
    private static Map<String, Object> wrap(Map<String, Object> ele, boolean editable, Object flow, Object released_id) {
        ele.put("flow", flow);
        ele.put("editable", editable);
        ele.put("released_id", released_id);
        return ele;
    }

    /**
     * Returns null when the id is not a link key.
     */
    static Map<String, Object> findLink(Map<String, Object> define, Object id) {
        Map<String, Object> links = (Map<String, Object>) define.get("links");
        Map<String, Object> line = (Map<String, Object>) links.get(id);
        return line;
    }

    /**
     * Returns null when the id is not a node key.
     */
    static Map<String, Object> findNode(Map<String, Object> define, Object id) {
        Map<String, Object> nodes = (Map<String, Object>) define.get("nodes");
        Map<String, Object> node = (Map<String, Object>) nodes.get(id);
        return node;
    }

    /**
     * The diagram is taken from the released flow that the process instance references. Runtime
     * state parsed from context_tag is added to the parameters so the editor can show progress.
     */
    public static void openProcessDiagram(AbstractFormPlugin form, long procInstId, String tag) {
        DynamicObject proc = BusinessDataServiceHelper.loadSingle((Long) procInstId, "isc_sf_proc_inst", "flow,context_tag");
        Map<String, Object> diagram = ServiceFlowReleaser.getDiagramJson(D.l(proc.get("flow_id")));
        HashMap<String, Object> params = new HashMap<String, Object>(7);
        params.put("diagram", diagram);
        params.put("released_id", proc.get("flow_id"));
        params.put("proc_inst_id", procInstId);
        params.put("$tag", tag);
        DynamicObject flow = (DynamicObject) proc.getDynamicObject("flow");
        params.put("name", flow.getString("name"));
        params.put("number", flow.getString("number"));
        params.put("version", flow.getString("version"));

        setStates(proc, params);

        FormOpener.showTabForm(form, "isc_service_flow_editor",
                ResManager.loadKDString("服务流程监控", "Util_21", "isc-iscb-platform-formplugin"),
                params, null);
    }

    public static void openFlowDiagram(AbstractFormPlugin form, long flowId, String tag) {
        Map<String, Object> diagram = ServiceFlowReleaser.getDiagramJson(flowId);
        HashMap<String, Object> params = new HashMap<String, Object>(5);
        params.put("diagram", diagram);
        params.put("$tag", tag);
        // flowId is the id of the released record; its "flow" field leads to the design record,
        // which supplies number and name.
        DynamicObject flowReleased = BusinessDataServiceHelper.loadSingle((Long) flowId, "isc_service_flow_r");
        DynamicObject flow = QueryServiceHelper.queryOne("isc_service_flow", "number,name", new QFilter[]{new QFilter("id", "=", flowReleased.get("flow"))});
        // Version comes from the released record, not from the design record.
        params.put("version", flowReleased.get("version"));
        params.put("name", flow.getString("name"));
        params.put("number", flow.getString("number"));
        params.put("released_id", flowId);
        FormOpener.showTabForm(form, "isc_service_flow_editor",
                ResManager.loadKDString("流程图（已发布）", "Util_22", "isc-iscb-platform-formplugin"),
                params, null);
    }

    /**
     * context_tag must hold a JSON object; its optional "properties" entry is a collection of
     * key/value maps.
     */
    public static void setStates(DynamicObject proc, Map<String, Object> params) {
        Map<?, ?> runtime = (Map<?, ?>) Json.toObject((String) proc.get("context_tag"));
        Collection<Map<?, ?>> properties = (Collection<Map<?, ?>>) runtime.get("properties");
        if (properties != null) {
            setParamMap(params, properties);
        }
    }

    private static void setParamMap(Map<String, Object> params, Collection<Map<?, ?>> properties) {
        for (Map<?, ?> o : properties) {
            String key = (String) o.get("key");
            // Only keys that start with "acts", "trans" or "subflows" are copied. For example,
            // "acts" is copied while "vars" is skipped. Every entry needs a non-null key.
            if (key.startsWith("acts") || key.startsWith("trans") || key.startsWith("subflows")) {
                params.put((String) key, o.get("value"));
            }
        }
    }

    /**
     * The control's current text wins and is stored in params. If the control returns null, the
     * value already in params under the same field is returned instead.
     */
    static String putScript(Map<String, Object> params, String field, AbstractFormPlugin plugin) {
        CodeEdit editor = (CodeEdit) (plugin.getView()).getControl(field);
        String script = editor.getText();
        if (script != null) {
            params.put(field, script);
        } else {
            script = D.s(params.get(field));
        }
        return script;
    }

    /**
     * For example, desc "Amount" and name "amt" give "Amount(amt)", and an empty desc gives just
     * "amt".
     */
    public static String getVarOrResName(String desc, String name) {
        return StringUtil.isEmpty(desc) ? name : (desc + "(" + name + ")");
    }

    /**
     * One shared cache region "isc.sf" holds one definition for each page.
     */
    private static final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("isc.sf");
    private static Log logger = LogFactory.getLog(Util.class);

    /**
     * A missing entry, for example after it has expired, is reported to the user as an
     * IscBizException rather than returned as null.
     */
    static String getDefineStringFromCache(AbstractFormPlugin form) {
        String s = (String) cache.get(form.getView().getPageId() + "/sf");
        if (s != null) {
            return s;
        }
        throw new IscBizException(ResManager.loadKDString("非常抱歉，流程图缓存因为不明原因失效，请关闭流程图重新配置。", "Util_23", "isc-iscb-platform-formplugin"));
    }

    /**
     * Cache failures are logged and turned into false, so the caller decides how to react.
     */
    static boolean saveDefineToCache(AbstractFormPlugin form, Map<String, Object> define) {
        try {
            cache.put(form.getView().getPageId() + "/sf", Json.toString(define));
            return true;
        } catch (Exception e) {
            logger.warn("分布式缓存异常，不能使用流程图功能", e);
            return false;
        }
    }

    /**
     * Errors are logged and swallowed, so cleanup never throws.
     */
    static void removeDefineFromCache(AbstractFormPlugin form) {
        try {
            cache.remove(form.getView().getPageId() + "/sf");
        } catch (Exception e) {
            logger.warn("分布式缓存异常，不能使用流程图功能", e);
        }
    }


    /**
     * Unlike the form-based variant, this returns null when there is no entry.
     */
    public static String getDefineStringFromCache(String pageId) {
        return (String) cache.get(pageId + "/sf");
    }

}
