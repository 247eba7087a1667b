/*
 * Keeps the connection config given at construction in a protected field that subclasses may read
 * or replace, and leaves the remote URL to each subclass.
 */
package kd.isc.iscb.platform.core.connector;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 远程系统连接器的上下文：连接配置与远程服务的地址
 */
public abstract class AbstractRemoteContextProxy {
	protected DynamicObject cfg;

	public AbstractRemoteContextProxy(DynamicObject cfg) {
		this.cfg = cfg;
	}

	public DynamicObject getConfig() {
		return cfg;
	}

	/** 远程服务的地址 */
	public abstract String getRemoteURL();
}
