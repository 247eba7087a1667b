/*
 * Keeps a per-integration-object table of value, number and name triples for value conversion
 * rules. createBaseSchemaIfNotExists decides which fields hold the value, number and name.
 * syncBaseData submits background jobs that end in syncBaseSchema, which reads the object's data
 * through readData and replaces its stored rows in one connection. loadBaseData is the read side
 * used for matching, and each sync writes a success or failure record through log.
 */
package kd.isc.iscb.platform.core.syndata;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.id.IDService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.cache.data.MetaDataSchema;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 集成基础数据：集成对象作为值转换的基础数据模型（isc_base_schema），经其数据源的连接把数据的值、编码、名称
 * 同步到 isc_base_data（枚举的数据是它的属性：值与编码是属性名，名称是属性标题）。同步与匹配记入 isc_sync_data_log
 */
public class MapDataUtil {
	/**
	 * Entity of value conversion rules; also the owner entity of auto-map jobs.
	 */
	static final String RULE = "isc_value_conver_rule";
	private static final String BASE_SCHEMA = "isc_base_schema";
	private static final String BASE_DATA_TABLE = "t_isc_base_data";

	/** 集成对象的基础数据模型，没有时新建：值是主键，编码、名称是同名的属性（没有时同值、同编码） */
	public static synchronized DynamicObject createBaseSchemaIfNotExists(long dataSchemaId) {
		DynamicObject base = getBaseSchema(dataSchemaId);
		if (base != null) {
			return base;
		}
		DynamicObject meta = MetaDataSchema.get(dataSchemaId);
		DynamicObject group = meta.getDynamicObject("group");
		base = BusinessDataServiceHelper.newDynamicObject(BASE_SCHEMA);
		// Number and name include the data source when there is one: object ORD in group ERP gives
		// number ERP.ORD and a name like Orders(ERP).
		base.set("number", (group == null ? "" : group.getString("number") + '.') + meta.getString("number"));
		base.set("name", meta.getString("name") + (group == null ? "" : '(' + group.getString("name") + ')'));
		base.set("data_schema", meta);
		base.set("data_source", group);
		// For an enum, each property is one datum, so the three fields name property columns
		// rather than object fields.
		if (MetaType.ENUM.name().equals(meta.getString("type"))) {
			base.set("value_field", "prop_name");
			base.set("number_field", "prop_name");
			base.set("name_field", "prop_label");
		} else {
			DynamicObjectCollection props = meta.getDynamicObjectCollection("prop_entryentity");
			String value = findPrimaryKey(props);
			// Number falls back to the value field, and name falls back to the number field, when
			// no usual column name is found.
			String number = findProp(props, value, "number", "fnumber", "code", "fcode");
			base.set("value_field", value);
			base.set("number_field", number);
			base.set("name_field", findProp(props, number, "name", "fname", "title"));
		}
		SaveServiceHelper.save(new DynamicObject[] { base });
		return base;
	}

	/** 集成对象的基础数据模型，没有时为 null */
	public static DynamicObject getBaseSchema(long dataSchemaId) {
		return BusinessDataServiceHelper.loadSingle(BASE_SCHEMA, new QFilter[] { new QFilter("data_schema", "=", dataSchemaId) });
	}

	private static String findPrimaryKey(DynamicObjectCollection props) {
		for (DynamicObject prop : props) {
			if (prop.getBoolean("is_primary_key")) {
				return prop.getString("prop_name");
			}
		}
		// Without a flagged key, a property named id (in any case) is used; otherwise the first
		// property is used. An object with no properties gets null.
		return findProp(props, props.isEmpty() ? null : props.get(0).getString("prop_name"), "id");
	}

	private static String findProp(DynamicObjectCollection props, String defaultName, String... names) {
		// Names are tried in the given order across all properties, so number beats fnumber even
		// if fnumber comes first in the list. Matching ignores case but returns the property's own
		// spelling.
		for (String name : names) {
			for (DynamicObject prop : props) {
				if (name.equalsIgnoreCase(prop.getString("prop_name"))) {
					return prop.getString("prop_name");
				}
			}
		}
		return defaultName;
	}

	/** 在后台同步值转换规则的源与目标集成基础数据；正在同步的不再提交 */
	public static void syncBaseData(Object ruleId) {
		DynamicObject rule = getRule(ruleId);
		long[] schemas = { rule.getLong("source_data_schema_id"), rule.getLong("target_data_schema_id") };
		// A zero id means the rule has no object on that side, and nothing is submitted for either
		// side.
		if (schemas[0] == 0 || schemas[1] == 0) {
			throw new IscBizException(String.format(ResManager.loadKDString("值转换规则（%s）没有指定源或目标集成对象，无法同步基础数据。",
					"MapDataUtil_0", "isc-iscb-platform-formplugin"), rule.getString("number")));
		}
		for (long schema : schemas) {
			DynamicObject base = createBaseSchemaIfNotExists(schema);
			// A model that already owns any job gets no new one, so repeated requests don't stack
			// syncs.
			if (JobEngine.getJobsWithOwnerId(base.getLong("id")).isEmpty()) {
				String title = String.format(ResManager.loadKDString("同步集成基础数据(%s)", "MapDataUtil_1", "isc-iscb-platform-formplugin"),
						base.getString("number"));
				// The job's owner is the base model id, which is what the check above looks up.
				JobEngine.submit(SyncBaseDataJobFactory.createJob(base.getLong("id"), D.l(ruleId), title));
			}
		}
	}

	/** 值转换规则，不存在时报错 */
	static DynamicObject getRule(Object ruleId) {
		DynamicObject rule = BusinessDataServiceHelper.loadSingle(ruleId, RULE);
		if (rule == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("值转换规则（%s）不存在。", "MapDataUtil_2",
					"isc-iscb-platform-formplugin"), ruleId));
		}
		return rule;
	}

	/** 同步一个基础数据模型：读取集成对象的数据，替换其基础数据；返回行数 */
	public static int syncBaseSchema(long baseSchemaId, long ruleId) {
		Timestamp start = new Timestamp(System.currentTimeMillis());
		DynamicObject base = BusinessDataServiceHelper.loadSingle(baseSchemaId, BASE_SCHEMA);
		// Any runtime failure, including one in readData, is logged as a failed sync with count 0
		// and then rethrown.
		try {
			List<List<Object>> rows = new ArrayList<List<Object>>();
			// All source data is read into memory before the ISCB connection is opened, so a
			// failing read leaves the stored rows untouched.
			for (Object[] data : readData(MetaDataSchema.get(base.getLong("data_schema_id")), base)) {
				rows.add(Arrays.asList(IDService.get().genLongId(), baseSchemaId, D.s(data[0]), D.s(data[1]), D.s(data[2])));
			}
			Connection cn = TX.getConnection("ISCB", false);
			boolean ok = false;
			try {
				// Delete, insert and the sync-time update share one connection. ok is set only
				// after all three succeed, and it is passed to DbUtil.close.
				DbUtil.executeUpdate(cn, "delete from " + BASE_DATA_TABLE + " where fbase_schema=?", Arrays.asList(baseSchemaId),
						Arrays.asList(Types.BIGINT));
				DbUtil.executeBatch(cn, "insert into " + BASE_DATA_TABLE + " (fid,fbase_schema,fdata_value,fdata_number,fdata_name) values (?,?,?,?,?)",
						rows, Arrays.asList(Types.BIGINT, Types.BIGINT, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR));
				// fdata_count equals the number of rows just inserted, e.g. 0 after syncing an
				// empty object.
				DbUtil.executeUpdate(cn, "update t_isc_base_schema set fsync_time=?, fdata_count=? where fid=?",
						Arrays.asList(new Timestamp(System.currentTimeMillis()), rows.size(), baseSchemaId),
						Arrays.asList(Types.TIMESTAMP, Types.INTEGER, Types.BIGINT));
				ok = true;
			} finally {
				DbUtil.close(cn, ok);
			}
			log(ruleId, baseSchemaId, "sync", null, rows.size(), base.getString("number"), start);
			return rows.size();
		} catch (RuntimeException e) {
			log(ruleId, baseSchemaId, "sync", e, 0, base.getString("number"), start);
			throw e;
		}
	}

	/** 集成对象的数据：值、编码、名称 */
	private static List<Object[]> readData(DynamicObject meta, DynamicObject base) {
		// The three field names are in value, number, name order, and both branches build each
		// array in that same order.
		List<String> fields = Arrays.asList(base.getString("value_field"), base.getString("number_field"), base.getString("name_field"));
		List<Object[]> data = new ArrayList<Object[]>();
		// Enum data comes from the schema's own property entries, so no data source connection is
		// opened.
		if (MetaType.ENUM.name().equals(meta.getString("type"))) {
			for (DynamicObject prop : meta.getDynamicObjectCollection("prop_entryentity")) {
				data.add(new Object[] { prop.get(fields.get(0)), prop.get(fields.get(1)), prop.get(fields.get(2)) });
			}
			return data;
		}
		// The object's group id is used as the data source id, and the connection is checked
		// before use.
		DynamicObject ds = BusinessDataServiceHelper.loadSingle(meta.getLong("group_id"), "isc_data_source");
		ConnectionManager.checkConnection(ds);
		// try-with-resources closes the connector connection even when the query throws.
		try (ConnectionWrapper cn = ConnectionManager.getConnection(ds.getLong("dblink_id"))) {
			for (Map<String, Object> row : cn.getFactory().query(cn, meta.getString("full_name"), fields)) {
				data.add(new Object[] { row.get(fields.get(0)), row.get(fields.get(1)), row.get(fields.get(2)) });
			}
			return data;
		}
	}

	/** 基础数据模型的基础数据：值、编码、名称 */
	static List<DataRow> loadBaseData(long baseSchemaId) {
		Connection cn = TX.getConnection("ISCB", true);
		try {
			// Rows are sorted by number; the connection is closed in finally.
			return DbUtil.executeList(cn, "select fdata_value, fdata_number, fdata_name from " + BASE_DATA_TABLE + " where fbase_schema=? order by fdata_number",
					Arrays.asList(baseSchemaId), Arrays.asList(Types.BIGINT));
		} finally {
			DbUtil.close(cn);
		}
	}

	/** 记一条同步日志：operation 为 sync 或 auto_map，error 为 null 时成功 */
	static void log(long ruleId, long baseSchemaId, String operation, Throwable error, int count, String message, Timestamp start) {
		DynamicObject log = BusinessDataServiceHelper.newDynamicObject("isc_sync_data_log");
		log.set("mapping_rule_id", ruleId);
		log.set("base_schema_id", baseSchemaId);
		log.set("operation", operation);
		log.set("state", error == null ? "S" : "F");
		log.set("data_count", count);
		// On failure the error's message is appended to the given text, e.g. ORG.DEPT: timeout.
		log.set("message", error == null ? message : message + ": " + error.getMessage());
		log.set("start_time", start);
		log.set("end_time", new Timestamp(System.currentTimeMillis()));
		SaveServiceHelper.save(new DynamicObject[] { log });
	}
}
