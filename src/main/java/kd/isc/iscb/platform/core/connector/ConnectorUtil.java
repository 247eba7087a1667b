/*
 * Static helpers for connector records and callbacks. save persists one record and then resets the
 * connector factories through DatabaseType. enable sets enable to "1" before saving. getAccessKey
 * builds a Base64-encoded JSON key from the current request context and the connection number.
 */
package kd.isc.iscb.platform.core.connector;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;
import kd.isc.iscb.platform.core.util.ContextUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

/**
 * 连接器的公共方法
 */
public class ConnectorUtil {

	/** 保存连接类型、连接配置或数据源，连接器随之重新加载 */
	public static void save(DynamicObject obj) {
		SaveServiceHelper.save(new DynamicObject[] { obj });
		// Runs after the save, so the reset happens only if saving did not throw.
		DatabaseType.resetEnvironment();
	}

	/** 启用资源（如向导生成的 WebAPI）：置为启用并保存 */
	public static void enable(DynamicObject obj) {
		obj.set("enable", "1");
		// Goes through save, so enabling also triggers the factory reset.
		save(obj);
	}

	public static void close(ConnectionWrapper cn) {
		if (cn != null) {
			cn.close();
		}
	}

	/** 连接配置属于当前的数据中心 */
	public static void setCurrentAccount(BeforeDoOperationEventArgs args, IDataModel model) {
		model.setValue("datacenter", RequestContext.get().getAccountId());
	}

	/** 远端系统回调集成云时是否需要密码：租户参数 ISC_CONNECTOR_PASSWORD_REQUIRED */
	public static boolean passwordRequired() {
		return D.x(ContextUtil.getTenantProperty("ISC_CONNECTOR_PASSWORD_REQUIRED"));
	}

	/** 远端系统上的连接器回调集成云所用的访问键：集成云的地址、租户、数据中心与连接的编码 */
	public static String getAccessKey(DynamicObject cfg) {
		// A LinkedHashMap hands Json.toString the keys in the fixed order url, tenant, account,
		// link.
		Map<String, Object> key = new LinkedHashMap<String, Object>();
		key.put("url", UrlService.getDomainContextUrl());
		key.put("tenant", RequestContext.get().getTenantId());
		key.put("account", RequestContext.get().getAccountId());
		key.put("link", cfg.getString("number"));
		// The JSON text is turned into UTF-8 bytes and then into standard Base64, so the key uses
		// only A–Z, a–z, 0–9, + and /, with = padding.
		return Base64.getEncoder().encodeToString(Json.toString(key).getBytes(StandardCharsets.UTF_8));
	}
}
