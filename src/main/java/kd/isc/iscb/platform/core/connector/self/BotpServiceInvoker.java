/*
 * Script function that validates its arguments, builds a push-down argument map and passes it as
 * JSON to the platform conversion service, returning that service's result unchanged.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 脚本函数 IERP_BOTP(源单实体, 目标单实体, 源单 id 列表[, 转换规则 id])：按单据转换规则（BOTP）下推并保存目标单，
 * 经平台的单据转换服务（bos 云 botp 应用的 ConvertService.pushAndSave）执行，参数为下推参数的 JSON
 */
public class BotpServiceInvoker implements NativeFunction {
	@Override
	public String name() {
		return "IERP_BOTP";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		// Needs at least three arguments, and the source and target entity arguments must not come
		// out null through D.s.
		if (args.length < 3 || D.s(args[0]) == null || D.s(args[1]) == null) {
			throw new IscBizException(ResManager.loadKDString("请指定源单实体、目标单实体和源单 id。", "BotpServiceInvoker_0", "isc-iscb-platform-formplugin"));
		}
		List<Object> ids = new ArrayList<Object>();
		if (args[2] instanceof Collection) {
			ids.addAll((Collection<?>) args[2]);
		} else {
			ids.add(args[2]);
		}
		// A single value is added as one id even when it is null, so only an empty collection
		// reaches this error.
		if (ids.isEmpty()) {
			throw new IscBizException(ResManager.loadKDString("请指定源单 id。", "BotpServiceInvoker_1", "isc-iscb-platform-formplugin"));
		}
		Map<String, Object> pushArgs = new LinkedHashMap<String, Object>();
		pushArgs.put("sourceEntityNumber", D.s(args[0]));
		pushArgs.put("targetEntityNumber", D.s(args[1]));
		pushArgs.put("selectedRows", ids);
		// The rule id is null when there is no fourth argument, and autoSave is always true.
		pushArgs.put("ruleId", args.length > 3 ? D.s(args[3]) : null);
		pushArgs.put("autoSave", true);
		return DispatchServiceHelper.invokeBizService("bos", "botp", "ConvertService", "pushAndSave", Json.toString(pushArgs));
	}
}
