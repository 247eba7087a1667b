/*
 * Registers data copy triggers with the scheduler or with the source system, and unregisters them.
 * submit reloads each trigger. A timed (auto) trigger must yield at least one scheduled run time,
 * or the call fails. An event trigger binds its selected events through the source connection's
 * factory, which must support events. cancel unschedules every trigger by id, then detaches events
 * only for enabled event triggers. Both paths reach the source through the copy scheme's source
 * integration object and that object's data source link, and event bindings point to this
 * service's /isc/hub address.
 */
package kd.isc.iscb.formplugin.dc.trigger;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.url.UrlService;
import kd.isc.iscb.platform.core.cache.data.MetaDataSchema;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.util.TimerJobUtil;
import kd.isc.iscb.util.connector.EventBindingUtil.TriggerType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 启动方案列表插件：启动方案启用时登记（定时启动计划作业，事件触发在源系统绑定事件），禁用时注销
 */
public class DataCopyTriggerListPlugin extends AbstractListPlugin {
	private static final String ISC_DATA_COPY_TRIGGER = "isc_data_copy_trigger";
	private static final String TRIGGER_TYPE = "trigger_type";
	private static final String AUTO = "auto";
	private static final String EVENT = "event";

	/** 登记启动方案：定时启动的按调度计划计划作业，事件触发的在源系统绑定事件 */
	public static void submit(DynamicObject[] triggers) {
		for (DynamicObject t : triggers) {
			// Reloaded by primary key, so the full saved trigger is used rather than the row
			// passed in.
			DynamicObject trigger = BusinessDataServiceHelper.loadSingle(t.getPkValue(), ISC_DATA_COPY_TRIGGER);
			String type = D.s(trigger.get(TRIGGER_TYPE));
			if (AUTO.equals(type)) {
				// Scheduling happens inside this call; an empty list means no run falls within the
				// validity period, and the whole submit stops with an error.
				List<Date> times = TimerJobUtil.schedule(trigger);
				if (times.isEmpty()) {
					throw new IscBizException(String.format(ResManager.loadKDString("启动方案“%s”在有效期内没有下次执行时间，请检查调度计划、启用时间和过期时间。",
							"DataCopyTriggerListPlugin_0", "isc-iscb-platform-formplugin"), trigger.getString("name")));
				}
			} else if (EVENT.equals(type)) {
				attachEvents(trigger);
			}
		}
	}

	/** 注销启动方案：取消计划中的作业，解除已启用的事件触发在源系统的事件绑定 */
	public static void cancel(DynamicObject[] triggers) {
		for (DynamicObject t : triggers) {
			long id = D.l(t.getPkValue());
			// Unscheduling runs for every trigger type and before the reload, so it happens even
			// when the trigger no longer exists.
			TimerJobUtil.unschedule(id);
			DynamicObject trigger = BusinessDataServiceHelper.loadSingle(id, ISC_DATA_COPY_TRIGGER);
			// Only event triggers whose enable field is "1" are detached; a trigger that cannot be
			// loaded is skipped.
			if (trigger != null && EVENT.equals(D.s(trigger.get(TRIGGER_TYPE))) && "1".equals(D.s(trigger.get("enable")))) {
				detachEvents(trigger);
			}
		}
	}

	private static void attachEvents(DynamicObject trigger) {
		String[] events = splitEvents(trigger.getString("events"));
		// An event trigger with no events is rejected before any connection is opened.
		if (events.length == 0) {
			throw new IscBizException(String.format(ResManager.loadKDString("事件触发的启动方案“%s”没有选择触发事件。",
					"DataCopyTriggerListPlugin_1", "isc-iscb-platform-formplugin"), trigger.getString("name")));
		}
		DynamicObject meta = getSourceSchema(trigger);
		// try-with-resources closes the source connection even when the check or the binding
		// throws.
		try (ConnectionWrapper cn = getSourceConnection(meta)) {
			checkSupportsEvent(cn, meta);
			// The binding is identified by trigger type, trigger id and the object's full name,
			// and detachEvents passes the same three to undo it.
			cn.getFactory().attachEvents(cn, getIscHub(), TriggerType.DataCopyTrigger, D.l(trigger.getPkValue()),
					meta.getString("full_name"), events, new HashMap<String, Object>());
		}
	}

	/** 多选的事件（",save,audit,"） */
	private static String[] splitEvents(String events) {
		List<String> list = new ArrayList<String>();
		// Blank pieces left by the leading and trailing commas are dropped, so ",save,audit,"
		// gives save and audit.
		for (String e : StringUtil.split(events == null ? "" : events, ',')) {
			if (!StringUtil.isEmpty(e.trim())) {
				list.add(e.trim());
			}
		}
		return list.toArray(new String[list.size()]);
	}

	private static void detachEvents(DynamicObject trigger) {
		DynamicObject meta = getSourceSchema(trigger);
		try (ConnectionWrapper cn = getSourceConnection(meta)) {
			if (!cn.getFactory().supportsEvent()) {
				// 连接类型不支持事件，没有绑定过
				return;
			}
			cn.getFactory().detachEvents(cn, getIscHub(), TriggerType.DataCopyTrigger, D.l(trigger.getPkValue()),
					meta.getString("full_name"));
		}
	}

	private static DynamicObject getSourceSchema(DynamicObject trigger) {
		DynamicObject schema = BusinessDataServiceHelper.loadSingle(trigger.get("data_copy_id"), "isc_data_copy");
		// Goes from the trigger to its copy scheme, then to that scheme's source integration
		// object id, and loads the schema through MetaDataSchema.
		return MetaDataSchema.get(schema.getLong("source_schema_id"));
	}

	/** 源系统（集成对象的数据源）的连接 */
	private static ConnectionWrapper getSourceConnection(DynamicObject meta) {
		DynamicObject ds = meta.getDynamicObject("group");
		// The data source is checked before a connection is opened through its dblink id.
		ConnectionManager.checkConnection(ds);
		return ConnectionManager.getConnection(D.l(ds.getDynamicObject("dblink").getPkValue()));
	}

	/** 事件触发须源系统的连接类型支持事件 */
	private static void checkSupportsEvent(ConnectionWrapper cn, DynamicObject meta) {
		if (!cn.getFactory().supportsEvent()) {
			throw new IscBizException(String.format(ResManager.loadKDString("源系统“%s”的连接类型不支持事件触发，请使用定时启动。",
					"DataCopyTriggerListPlugin_2", "isc-iscb-platform-formplugin"), meta.getDynamicObject("group").getString("name")));
		}
	}

	/** 源系统推送事件的集成云地址 */
	private static String getIscHub() {
		// Built from the platform's domain context URL, so the source system pushes events to this
		// same deployment.
		return UrlService.getDomainContextUrl() + "/isc/hub";
	}
}
