/*
 * Throws IscBizException, naming the object and its type, unless the type on the metadata record
 * is ENTITY, TABLE or VIEW.
 */
package kd.isc.iscb.formplugin.util;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 集成对象的种类检查：事件触发的补偿要按条件查询源对象，只有实体、表与视图能查询
 */
public class MetaTypeChecker {
	/**
	 * Types are compared as enum name text, so the stored type must match exactly. A null type is
	 * not in the list and is rejected.
	 */
	private static final List<String> QUERYABLE = Arrays.asList(MetaType.ENTITY.name(), MetaType.TABLE.name(), MetaType.VIEW.name());

	public static void checkMetaType(DynamicObject meta) {
		String type = D.s(meta.get("type"));
		if (!QUERYABLE.contains(type)) {
			throw new IscBizException(String.format(ResManager.loadKDString("集成对象“%1$s”的种类为 %2$s，不能按条件查询数据，不支持事件触发补偿。",
					"MetaTypeChecker_0", "isc-iscb-platform-formplugin"), meta.getString("name"), type));
		}
	}
}
