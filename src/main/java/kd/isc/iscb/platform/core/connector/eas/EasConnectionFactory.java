/*
 * Each EAS connection gets a plain ConnectionWrapper that holds the config and this factory. test
 * makes the HTTP call in Util.getConnectorInfo, so any failure there propagates out of test as the
 * error. The factory reports that it supports both remote deployment and events.
 */
package kd.isc.iscb.platform.core.connector.eas;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionFactory;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;

/**
 * EAS 连接器：集成云的连接器（sp 包）远程部署到 EAS 上，经 EAS 服务器的 HTTP 服务访问，EAS 的事件由它推送
 */
public class EasConnectionFactory implements ConnectionFactory {

	@Override
	public ConnectionWrapper create(DynamicObject cfg) {
		return new ConnectionWrapper(this, cfg);
	}

	/** 读取 EAS 上连接器的构建信息，读不到时连接不通 */
	@Override
	public void test(ConnectionWrapper cn) {
		// The connector info text is discarded; test fails only if the call throws.
		Util.getConnectorInfo(cn.getConfig());
	}

	@Override
	public boolean supportsRemoteDeploy() {
		return true;
	}

	@Override
	public boolean supportsEvent() {
		return true;
	}
}
