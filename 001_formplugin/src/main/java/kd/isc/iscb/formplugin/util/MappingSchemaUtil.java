/*
 * Database and job lookups for value mapping rule forms. One collects the distinct fid values of
 * rows whose given column holds an id. The other two look up the base schema of a data schema
 * through MapDataUtil. They report its number, or whether any job owned by it exists.
 */
package kd.isc.iscb.formplugin.util;

import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.syndata.MapDataUtil;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;

/**
 * 值转换规则界面的公共方法：引用规则的资源，集成基础数据的同步状态
 */
public class MappingSchemaUtil {

	/** 表的字段引用了规则的行所属的资源 id（分录表为其单据的 id） */
	public static List<Object> getRelationIds(Object id, String table, String field) {
		List<Object> ids = new ArrayList<>();
		// The connection is closed in finally, so it is released even when the query throws.
		Connection cn = TX.getConnection("ISCB", true);
		try {
			for (DataRow row : DbUtil.executeList(cn, "select distinct fid from " + table + " where " + field + "=?",
					Collections.singletonList(D.l(id)), Collections.singletonList(Types.BIGINT))) {
				ids.add(row.get("fid"));
			}
		} finally {
			DbUtil.close(cn);
		}
		return ids;
	}

	/** 集成对象的基础数据是否在同步中 */
	public static boolean isSyncDataRunning(long dataSchemaId) {
		DynamicObject base = MapDataUtil.getBaseSchema(dataSchemaId);
		// A missing base schema counts as not running. Otherwise any job found for the base schema
		// id counts as running.
		return base != null && !JobEngine.getJobsWithOwnerId(base.getLong("id")).isEmpty();
	}

	/** 集成对象的基础数据模型的编码 */
	public static String getBaseSchemaNumber(long dataSchemaId) {
		DynamicObject base = MapDataUtil.getBaseSchema(dataSchemaId);
		return base == null ? null : base.getString("number");
	}
}
