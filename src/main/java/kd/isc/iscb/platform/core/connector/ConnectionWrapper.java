package kd.isc.iscb.platform.core.connector;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 一个打开的连接：连接配置与其连接器
 */
public class ConnectionWrapper implements AutoCloseable {
	private final ConnectionFactory factory;
	private final DynamicObject cfg;

	public ConnectionWrapper(ConnectionFactory factory, DynamicObject cfg) {
		this.factory = factory;
		this.cfg = cfg;
	}

	public ConnectionFactory getFactory() {
		return factory;
	}

	public DynamicObject getConfig() {
		return cfg;
	}

	@Override
	public void close() {
	}
}
