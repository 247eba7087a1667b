/*
 * Maps a connection type number to its editing form and to its connector. getForm first queries
 * isc_connection_type for a config_form, then checks a fixed set of built-in types, and finally
 * falls back to the common form. find asks FactoryManager and keeps only ConnectionFactory
 * results. resetEnvironment resets FactoryManager.
 */
package kd.isc.iscb.platform.core.connector;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.platform.core.factory.FactoryManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 连接类型（isc_connection_type，按编码）及其连接的编辑表单
 */
public class DatabaseType {
	private static final String FORM_PREFIX = "isc_database_link_";
	private static final String COMMON_FORM = "isc_database_link_common";

	/** 有专用表单 isc_database_link_<类型> 的内置类型 */
	private static final Set<String> OWN_FORMS = new HashSet<String>(
			Arrays.asList("eas", "k3cloud", "pgsql", "ierpapi", "dm", "curdb", "ierp", "self"));

	/**
	 * 编辑该类型连接的表单：连接类型指定的配置表单，否则内置类型的专用表单，否则通用表单
	 */
	public static String getForm(String type) {
		// A type that D.s turns into null is rejected before any query.
		if (D.s(type) == null) {
			throw new IscBizException(ResManager.loadKDString("连接类型为空。", "DatabaseType_0",
					"isc-iscb-platform-formplugin", new Object[0]));
		}
		DynamicObject ct = QueryServiceHelper.queryOne("isc_connection_type", "config_form",
				new QFilter[] { new QFilter("number", "=", type) });
		// A missing type row or an empty config_form both count as unset, so the lookup falls
		// through.
		String form = ct == null ? null : D.s(ct.get("config_form"));
		if (form != null) {
			return form;
		}
		// E.g. type "eas" with no config_form gives isc_database_link_eas, while type "mysql"
		// gives isc_database_link_common.
		if (OWN_FORMS.contains(type)) {
			return FORM_PREFIX + type;
		}
		return COMMON_FORM;
	}

	/** 连接类型的连接器，没有时为 null */
	public static ConnectionFactory find(String type) {
		Object factory = FactoryManager.find(type);
		// A registered factory of another kind counts as absent and yields null.
		return factory instanceof ConnectionFactory ? (ConnectionFactory) factory : null;
	}

	/** 连接类型启用、变更后，重新加载连接器 */
	public static void resetEnvironment() {
		FactoryManager.reset();
	}
}
