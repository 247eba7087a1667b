/*
 * Runs auto-matching for one manual mapping rule as a job owned by the rule. autoMap makes sure
 * both sides have synced base data, indexes the target rows by number and by name, and then walks
 * the source rows. It writes a mapping row for each source value that has no mapping yet and finds
 * a target. Progress is reported at 30 after the source side and at 60 after the target side.
 */
package kd.isc.iscb.platform.core.syndata;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.id.IDService;
import kd.isc.iscb.platform.core.job.AbstractJob;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobContext;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.job.JobInfo;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 人工映射规则的自动匹配作业（属于值转换规则）：源与目标的集成基础数据（没有同步过的先同步），源值按编码、
 * 编码找不到时按唯一的名称找到目标值，记为规则的映射数据（isc_mapping_data，自动匹配）；已有映射的源值不动
 */
public class SyncBaseDataTask implements JobFactory {
	private static final String MAPPING_TABLE = "t_isc_mapping_data";

	/** 自动匹配的作业 */
	public static Job createMapJob(long ruleId) {
		DynamicObject rule = getMappingRule(ruleId);
		return createJob(ruleId, String.format(ResManager.loadKDString("执行自动映射：值转换规则(%s)", "SyncBaseDataTask_0",
				"isc-iscb-platform-formplugin"), rule.getString("number")));
	}

	/** 在后台自动匹配；规则正在自动匹配时报错 */
	public static void autoMapData(Long ruleId) {
		// The job is built first, so an invalid rule is reported before the busy check.
		Job job = createMapJob(ruleId);
		// Any job owned by the rule id counts as busy, since jobs from this factory use the rule
		// id as owner.
		if (!JobEngine.getJobsWithOwnerId(ruleId).isEmpty()) {
			throw new IscBizException(ResManager.loadKDString("当前值转换规则正在自动匹配，请稍后查看匹配结果。", "SyncBaseDataTask_1",
					"isc-iscb-platform-formplugin"));
		}
		JobEngine.submit(job);
	}

	private static Job createJob(final long ruleId, final String title) {
		return new AbstractJob(SyncBaseDataTask.class, title, ruleId, Collections.<String, Object>emptyMap()) {
			@Override
			public void run(JobContext ctx) {
				autoMap(ruleId, ctx);
			}
		};
	}

	private static DynamicObject getMappingRule(long ruleId) {
		DynamicObject rule = MapDataUtil.getRule(ruleId);
		if (!"mapping".equals(rule.getString("rule_type"))) {
			throw new IscBizException(ResManager.loadKDString("只有人工映射类型的值转换规则才能自动匹配。", "SyncBaseDataTask_2",
					"isc-iscb-platform-formplugin"));
		}
		if (rule.getLong("source_data_schema_id") == 0 || rule.getLong("target_data_schema_id") == 0) {
			throw new IscBizException(ResManager.loadKDString("人工映射规则的源和目标集成对象必填。", "SyncBaseDataTask_3",
					"isc-iscb-platform-formplugin"));
		}
		return rule;
	}

	/** 匹配并保存映射数据，返回新匹配的个数 */
	static int autoMap(long ruleId, JobContext ctx) {
		Timestamp start = new Timestamp(System.currentTimeMillis());
		try {
			DynamicObject rule = getMappingRule(ruleId);
			long src = syncedBaseSchema(rule.getLong("source_data_schema_id"), ruleId);
			ctx.setProgress(30);
			long tar = syncedBaseSchema(rule.getLong("target_data_schema_id"), ruleId);
			ctx.setProgress(60);
			Map<String, DataRow> byNumber = new HashMap<String, DataRow>();
			Map<String, List<DataRow>> byName = new HashMap<String, List<DataRow>>();
			for (DataRow row : MapDataUtil.loadBaseData(tar)) {
				String number = D.s(row.get("fdata_number"));
				// When several targets share a number, the first one read wins; loadBaseData
				// returns rows sorted by number.
				if (number != null && !byNumber.containsKey(number)) {
					byNumber.put(number, row);
				}
				String name = D.s(row.get("fdata_name"));
				// Every row is kept under its name, so an ambiguous name can be detected below.
				if (name != null) {
					List<DataRow> same = byName.get(name);
					if (same == null) {
						byName.put(name, same = new ArrayList<DataRow>(1));
					}
					same.add(row);
				}
			}
			// Source values that already have a mapping row are left unchanged.
			Set<String> mapped = getMappedValues(ruleId);
			List<List<Object>> rows = new ArrayList<List<Object>>();
			int missed = 0;
			for (DataRow row : MapDataUtil.loadBaseData(src)) {
				String value = D.s(row.get("fdata_value"));
				// mapped.add also records each new value, so a value repeated in the source is
				// matched only once. Null values are skipped.
				if (value == null || !mapped.add(value)) {
					continue;
				}
				DataRow target = byNumber.get(D.s(row.get("fdata_number")));
				List<DataRow> same = byName.get(D.s(row.get("fdata_name")));
				// A name is used only when number matching fails and exactly one target has that
				// name. If two targets are named Cash, a source named Cash with an unknown number
				// counts as missed.
				if (target == null && same != null && same.size() == 1) {
					target = same.get(0);
				}
				if (target == null) {
					missed++;
				} else {
					// Rows are marked auto and stamped with the run's start time.
					rows.add(Arrays.asList(IDService.get().genLongId(), ruleId, value, row.get("fdata_number"), row.get("fdata_name"),
							target.get("fdata_value"), target.get("fdata_number"), target.get("fdata_name"), "auto", start));
				}
			}
			save(rows);
			// Logged against base model 0, since one run spans two models. The message gives the
			// matched and missed counts.
			MapDataUtil.log(ruleId, 0, "auto_map", null, rows.size(), String.format(ResManager.loadKDString(
					"自动匹配了 %1$s 个值，%2$s 个源值没有匹配到目标值。", "SyncBaseDataTask_4", "isc-iscb-platform-formplugin"), rows.size(), missed),
					start);
			return rows.size();
		} catch (RuntimeException e) {
			MapDataUtil.log(ruleId, 0, "auto_map", e, 0, ResManager.loadKDString("自动匹配失败", "SyncBaseDataTask_5",
					"isc-iscb-platform-formplugin"), start);
			throw e;
		}
	}

	/** 集成对象的基础数据模型，没有同步过的先同步 */
	private static long syncedBaseSchema(long dataSchemaId, long ruleId) {
		DynamicObject base = MapDataUtil.createBaseSchemaIfNotExists(dataSchemaId);
		// A model that has never synced is synced now, inside this job; a model that has a sync
		// time is used as stored.
		if (base.get("sync_time") == null) {
			MapDataUtil.syncBaseSchema(base.getLong("id"), ruleId);
		}
		return base.getLong("id");
	}

	private static Set<String> getMappedValues(long ruleId) {
		Connection cn = TX.getConnection("ISCB", true);
		try {
			Set<String> values = new HashSet<String>();
			// Loads every source value already mapped by this rule.
			for (DataRow row : DbUtil.executeList(cn, "select fsrc_value from " + MAPPING_TABLE + " where fmapping_rule=?",
					Arrays.asList(ruleId), Arrays.asList(Types.BIGINT))) {
				values.add(D.s(row.get("fsrc_value")));
			}
			return values;
		} finally {
			DbUtil.close(cn);
		}
	}

	private static void save(List<List<Object>> rows) {
		Connection cn = TX.getConnection("ISCB", true);
		try {
			DbUtil.executeBatch(cn, "insert into " + MAPPING_TABLE + " (fid,fmapping_rule,fsrc_value,fsrc_number,fsrc_name,"
					+ "ftar_value,ftar_number,ftar_name,fmap_type,fcreatetime) values (?,?,?,?,?,?,?,?,?,?)", rows,
					Arrays.asList(Types.BIGINT, Types.BIGINT, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR,
							Types.VARCHAR, Types.VARCHAR, Types.TIMESTAMP));
		} finally {
			DbUtil.close(cn);
		}
	}

	@Override
	public String getOwnerEntity() {
		return MapDataUtil.RULE;
	}

	@Override
	public Job restore(JobInfo info) {
		// The owner id is the rule id, the same as in createJob.
		return createJob(info.getOwnerId(), info.getTitle());
	}
}
