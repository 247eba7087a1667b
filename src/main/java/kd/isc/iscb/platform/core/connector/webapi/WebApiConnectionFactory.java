/*
 * Connection factory for WebAPI connections. It reads the login script, the test script and the
 * script extension classes from the connection type record. A test logs in through SessionCache
 * and then runs the test script with that session.
 */
package kd.isc.iscb.platform.core.connector.webapi;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.IscScript;
import kd.isc.iscb.platform.core.connector.ConnectionFactory;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.ReflectionUtil;
import kd.isc.iscb.util.script.core.Identifier;

/**
 * WebAPI 连接器：连接类型的登录、刷新、测试脚本与脚本扩展（script_extension，分号分隔的类名）
 */
public class WebApiConnectionFactory implements ConnectionFactory {
	private final DynamicObject type;

	public WebApiConnectionFactory(DynamicObject type) {
		this.type = type;
	}

	@Override
	public ConnectionWrapper create(DynamicObject cfg) {
		return new ConnectionWrapper(this, cfg);
	}

	/** 以会话执行测试脚本，返回 false 即不通 */
	@Override
	public void test(ConnectionWrapper cn) {
		Object session = SessionCache.getLoginInfo(cn.getConfig(), getLoginScript(), getExtensions());
		String test = D.s(type.get("test_script_tag"));
		// Only an explicit Boolean false fails the test; null, true or any other result passes.
		// With no test script, a successful login is enough.
		if (test != null && Boolean.FALSE.equals(SessionCache.evalRefresh(cn.getConfig(), IscScript.compile(test), session, getExtensions()))) {
			throw new IscBizException(ResManager.loadKDString("测试脚本返回 false。", "WebApiConnectionFactory_0", "isc-iscb-platform-formplugin"));
		}
	}

	@Override
	public boolean supportsRemoteDeploy() {
		return false;
	}

	public String getLoginScript() {
		return type.getString("login_script_tag");
	}

	public Map<String, Object> getExtensions() {
		Map<String, Object> extensions = new LinkedHashMap<String, Object>();
		String classes = D.s(type.get("script_extension"));
		if (classes != null) {
			// Blank parts between semicolons are skipped. Each class is created by reflection,
			// cast to Identifier and stored under its name(), so a later class with the same name
			// replaces an earlier one.
			for (String cls : classes.split(";")) {
				if (D.s(cls) != null) {
					Identifier identifier = (Identifier) ReflectionUtil.newInstance(cls.trim());
					extensions.put(identifier.name(), identifier);
				}
			}
		}
		return extensions;
	}
}
