/*
 * Pairs a connector factory with a connection config. get exposes config fields to scripts but
 * returns nothing for secret field names. rewrite attaches a suppressed IscBizException naming the
 * config to an error. close is empty, so closing the wrapper does nothing of its own.
 */
package kd.isc.iscb.platform.core.connector;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.except.IscBizException;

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

	/** 密码、密钥等不作为连接的属性 */
	private static final Set<String> SECRETS = new HashSet<String>(Arrays.asList("password", "newpwd", "appsecret", "appsecret_new"));

	/** 连接的属性（脚本中取用）：连接配置的字段，密码与密钥除外 */
	public Object get(String property) {
		// A null config or property, a secret field name, or a field the config lacks all give
		// null instead of an exception.
		if (cfg == null || property == null || SECRETS.contains(property) || !cfg.containsProperty(property)) {
			return null;
		}
		return cfg.get(property);
	}

	/** 连接上的操作出错：在异常上注明是哪个连接配置（编码与名称），已注明的不再注明 */
	public static void rewrite(Exception e, ConnectionWrapper cn) {
		if (e == null || cn == null || cn.getConfig() == null) {
			return;
		}
		String note = String.format(ResManager.loadKDString("连接配置：%1$s（%2$s）", "ConnectionWrapper_0", "isc-iscb-platform-formplugin"),
				cn.getConfig().getString("number"), cn.getConfig().getString("name"));
		// Existing suppressed messages are compared with the note, so rewriting the same exception
		// at several call levels adds the note only once.
		for (Throwable t : e.getSuppressed()) {
			if (note.equals(t.getMessage())) {
				return;
			}
		}
		e.addSuppressed(new IscBizException(note));
	}

	@Override
	public void close() {
	}
}
