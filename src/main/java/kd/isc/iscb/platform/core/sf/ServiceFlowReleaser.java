/*
 * Publishes service flow definitions. generateFlowDefine flattens a definition record into the
 * define map that ServiceFlowParser reads, and releaseDefine compiles that map as a check. Only
 * after that check passes does createReleaseFlow build the next numbered release record, which is
 * saved. The definition is then marked released with the new version, and an enabled flow has its
 * timer scheduled again. enableDefine and disableDefine only touch the timer, and enabling is
 * refused until a release exists.
 */
package kd.isc.iscb.platform.core.sf;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.sf.trigger.ServiceFlowTimer;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;

/**
 * 服务流程的发布：流程定义（isc_service_flow：变量与流程图 define_json_tag）生成发布的定义，校验（编译）后
 * 保存为新的版本 isc_service_flow_r（define 为定义，diagram 为流程图）；启用、禁用登记或取消流程的定时启动
 */
public class ServiceFlowReleaser implements Const {
	private static final String RELEASED = "isc_service_flow_r";

	/**
	 * 已发布流程的流程图
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> getDiagramJson(long releasedId) {
		// Loads only the diagram field of the release.
		DynamicObject released = BusinessDataServiceHelper.loadSingle(releasedId, RELEASED, "diagram");
		if (released == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("已发布的流程(%s)不存在。", "ServiceFlowReleaser_0",
					"isc-iscb-platform-formplugin"), releasedId));
		}
		// createReleaseFlow stores this field as JSON text.
		return (Map<String, Object>) Json.toObject(released.getString("diagram"));
	}

	/**
	 * 发布用的定义：编码、名称、启动方式、轻量、互斥、变量（name、title、category、type、is_array、is_input、
	 * is_output、init_value）、依赖资源（alias、category、id、number、name）与流程图（未画时为启动方式的默认流程图）
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> generateFlowDefine(DynamicObject def) {
		Map<String, Object> define = new LinkedHashMap<String, Object>();
		String mode = D.s(def.get("init_mode"));
		// A blank or missing mode falls back to MANUAL, matching the parser's default.
		mode = mode == null || mode.isEmpty() ? FlowStarter.Type.MANUAL.name() : mode;
		define.put("id", def.getPkValue());
		define.put("number", def.getString("number"));
		define.put("name", def.getString("name"));
		define.put("init_mode", mode);
		define.put("light", D.x(def.get("is_light")));
		define.put("mutex", D.x(def.get("mutex")));
		List<Map<String, Object>> vars = new ArrayList<Map<String, Object>>();
		for (DynamicObject row : def.getDynamicObjectCollection("variables")) {
			Map<String, Object> v = new LinkedHashMap<String, Object>();
			String category = D.s(row.get("var_category"));
			// Only metadata-schema variables carry a referenced schema; for the others, ref stays
			// null.
			boolean meta = "isc_metadata_schema".equals(category);
			DynamicObject ref = meta ? row.getDynamicObject("var_type") : null;
			v.put("name", row.getString("var_name"));
			v.put("title", row.getString("var_desc"));
			// Arrays become "list" whatever their element type; otherwise metadata keeps its
			// category, and everything else is "basic".
			v.put("category", D.x(row.get("is_array")) ? "list" : meta ? category : "basic");
			// For basic and list variables the type is var_category itself. For example,
			// var_category int gives category basic with type int, and as an array it gives
			// category list with type int.
			v.put("type", meta ? (ref == null ? null : ref.getString("number")) : category);
			// Holds the schema's primary key only when a schema is referenced, and null otherwise.
			v.put("schema", ref == null ? null : ref.getPkValue());
			v.put("is_array", D.x(row.get("is_array")));
			v.put("is_input", D.x(row.get("is_input")));
			v.put("is_output", D.x(row.get("is_output")));
			// Kept raw here; parse converts it by the variable's type.
			v.put("init_value", row.get("init_value"));
			vars.add(v);
		}
		define.put("variables", vars);
		List<Map<String, Object>> resources = new ArrayList<Map<String, Object>>();
		for (DynamicObject row : def.getDynamicObjectCollection("resources")) {
			DynamicObject ref = row.getDynamicObject("res_ref");
			// Resource rows without a referenced record are left out of the define.
			if (ref != null) {
				Map<String, Object> res = new LinkedHashMap<String, Object>();
				res.put("alias", row.getString("res_alias"));
				res.put("category", row.getString("res_category"));
				res.put("id", ref.getPkValue());
				res.put("number", ref.getString("number"));
				res.put("name", ref.getString("name"));
				resources.add(res);
			}
		}
		define.put("resources", resources);
		String diagram = D.s(def.get("define_json_tag"));
		// Stored as parsed JSON, so the diagram entry is a map in both cases; an empty diagram
		// becomes the mode's default.
		define.put("diagram", Json.toObject(diagram == null || diagram.trim().isEmpty()
				? FlowStarter.Type.valueOf(mode).defaultDiagram() : diagram));
		return define;
	}

	/** 发布的版本（未保存）：版本号为已发布的最大版本加一 */
	public static DynamicObject createReleaseFlow(DynamicObject def, Map<String, Object> define) {
		DynamicObject r = BusinessDataServiceHelper.newDynamicObject(RELEASED);
		int version = 0;
		// Versions are held as text but compared numerically, so "10" counts as greater than "9".
		for (DynamicObject o : QueryServiceHelper.query(RELEASED, "version", new QFilter[] { new QFilter("flow", "=", def.getPkValue()) })) {
			version = Math.max(version, D.i(o.get("version")));
		}
		Timestamp now = new Timestamp(System.currentTimeMillis());
		r.set("flow", def.getPkValue());
		r.set("number", def.getString("number"));
		r.set("name", def.getString("name"));
		r.set("init_mode", define.get("init_mode"));
		// With no earlier release this gives "1"; with versions "1" and "2" it gives "3".
		r.set("version", String.valueOf(version + 1));
		// The diagram is stored on its own as well as inside define, so getDiagramJson can read it
		// without parsing the whole define.
		r.set("diagram", Json.toString(define.get("diagram")));
		r.set("define", Json.toString(define));
		// Both creator and modifier are set to the current user.
		r.set("creator", D.l(RequestContext.get().getUserId()));
		r.set("modifier", D.l(RequestContext.get().getUserId()));
		r.set("createtime", now);
		r.set("modifytime", now);
		return r;
	}

	/** 发布：校验流程定义，保存为新版本；返回发布的 id */
	public static long releaseDefine(long defId) {
		DynamicObject def = BusinessDataServiceHelper.loadSingle(defId, "isc_service_flow");
		if (def == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("服务流程(%s)不存在。", "ServiceFlowReleaser_1",
					"isc-iscb-platform-formplugin"), defId));
		}
		Map<String, Object> define = generateFlowDefine(def);
		// Compiles the define only to validate it; the result is discarded and not cached. Any
		// error throws here, before anything is saved.
		ServiceFlowParser.parse(define, "0");
		DynamicObject r = createReleaseFlow(def, define);
		// The release is saved first, and then the definition takes its version.
		SaveServiceHelper.save(new DynamicObject[] { r });
		def.set("is_released", Boolean.TRUE);
		def.set("version", r.getString("version"));
		SaveServiceHelper.save(new DynamicObject[] { def });
		if (D.x(def.get("enable"))) {
			// 已启用的流程，定时启动按新版本计划
			ServiceFlowTimer.schedule(defId);
		}
		// Returns the new release's id.
		return D.l(r.getPkValue());
	}

	/** 启用：流程须已发布；定时启动的流程计划下一次启动 */
	public static Boolean enableDefine(Long defId) {
		// A release is judged to exist when findReleasedFlowId returns a non-zero id.
		if (ServiceFlowParser.findReleasedFlowId(defId) == 0) {
			throw new IscBizException(ResManager.loadKDString("服务流程未发布，不能启用。", "ServiceFlowReleaser_2", "isc-iscb-platform-formplugin"));
		}
		// Scheduling is delegated to ServiceFlowTimer.
		ServiceFlowTimer.schedule(defId);
		// Always returns TRUE; failures surface as exceptions.
		return Boolean.TRUE;
	}

	/** 禁用：取消计划的定时启动 */
	public static Boolean disableDefine(Long defId) {
		// Unlike enableDefine, this does not check whether a release exists.
		ServiceFlowTimer.cancel(defId);
		return Boolean.TRUE;
	}
}
