/*
 * Builds, once and lazily, an ordered catalog of the fixed risk definitions keyed by number, and
 * serves single lookups and a read-only list from it. Each SQL condition is assembled from table
 * and column names taken from EntityMetadataCache, so conditions follow the physical names in the
 * entity metadata rather than hardcoded ones. The catalog's insertion order is the order
 * getHandlers reports.
 */
package kd.isc.iscb.platform.core.rc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 风险的目录：各项风险的检测条件、等级、描述与建议
 */
public class RiskHandlers {
	private static final String SHOW_LIST = "showList";
	private static volatile Map<String, RiskHandler> handlers;

	public static RiskHandler getHandler(String number) {
		RiskHandler h = all().get(number);
		// An unknown number throws IscBizException with a localized message rather than returning
		// null.
		if (h == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("风险（%s）不存在。", "RiskHandlers_0",
					"isc-iscb-platform-formplugin"), number));
		}
		return h;
	}

	/** 全部风险，按目录的顺序 */
	public static List<RiskHandler> getHandlers() {
		// A fresh unmodifiable copy on each call, so callers cannot change the shared catalog.
		return Collections.unmodifiableList(new ArrayList<RiskHandler>(all().values()));
	}

	private static Map<String, RiskHandler> all() {
		Map<String, RiskHandler> map = handlers;
		// The volatile field makes a fully built map visible to other threads; two threads racing
		// on first use may each build one, and the map stored last stays.
		if (map == null) {
			map = new LinkedHashMap<String, RiskHandler>();
			// Recommend rank: RiskHandler raises it when at least half of the links are disabled.
			add(map, new RiskHandler("link_disabled", EntityEnum.isc_database_link, RiskRank.Recommend,
					"t." + column("isc_database_link", "enable") + " = '0'",
					ResManager.loadKDString("连接配置都已启用", "RiskHandlers_1", "isc-iscb-platform-formplugin"),
					ResManager.loadKDString("%1$s个连接配置（共%2$s个）已禁用", "RiskHandlers_2", "isc-iscb-platform-formplugin"),
					ResManager.loadKDString("不再使用的连接配置请删除，仍要使用的请启用。", "RiskHandlers_3", "isc-iscb-platform-formplugin"), SHOW_LIST));
			// A link counts as unused when no data source row references its id; the NoSuggestion
			// rank is never raised.
			add(map, new RiskHandler("link_unused", EntityEnum.isc_database_link, RiskRank.NoSuggestion,
					"NOT EXISTS (SELECT 1 FROM " + table("isc_data_source") + " s WHERE s." + column("isc_data_source", "dblink") + " = t.fid)",
					ResManager.loadKDString("连接配置都有数据源使用", "RiskHandlers_4", "isc-iscb-platform-formplugin"),
					ResManager.loadKDString("%1$s个连接配置（共%2$s个）没有数据源使用", "RiskHandlers_5", "isc-iscb-platform-formplugin"),
					ResManager.loadKDString("请确认这些连接配置是否还需要。", "RiskHandlers_6", "isc-iscb-platform-formplugin"), SHOW_LIST));
			// Matches plans with no mapping entry at all; the Critical rank is never raised.
			add(map, new RiskHandler("dc_no_mapping", EntityEnum.isc_data_copy, RiskRank.Critical,
					"NOT EXISTS (SELECT 1 FROM " + entryTable("isc_data_copy", "mapping_entries") + " m WHERE m.fid = t.fid)",
					ResManager.loadKDString("数据集成方案都配置了字段映射", "RiskHandlers_7", "isc-iscb-platform-formplugin"),
					ResManager.loadKDString("%1$s个数据集成方案（共%2$s个）没有字段映射", "RiskHandlers_8", "isc-iscb-platform-formplugin"),
					ResManager.loadKDString("没有字段映射的方案不会写入任何数据，请在方案中配置字段映射。", "RiskHandlers_9", "isc-iscb-platform-formplugin"), SHOW_LIST));
			// Requires at least one mapping entry, so a plan without mappings counts only under
			// dc_no_mapping; it then matches plans where no entry has candidate_key '1'.
			add(map, new RiskHandler("dc_no_key", EntityEnum.isc_data_copy, RiskRank.Warn,
					"EXISTS (SELECT 1 FROM " + entryTable("isc_data_copy", "mapping_entries") + " m WHERE m.fid = t.fid) AND NOT EXISTS (SELECT 1 FROM "
							+ entryTable("isc_data_copy", "mapping_entries") + " m WHERE m.fid = t.fid AND m."
							+ column("isc_data_copy", "mapping_entries", "candidate_key") + " = '1')",
					ResManager.loadKDString("数据集成方案都设置了候选键", "RiskHandlers_10", "isc-iscb-platform-formplugin"),
					ResManager.loadKDString("%1$s个数据集成方案（共%2$s个）没有设置候选键", "RiskHandlers_11", "isc-iscb-platform-formplugin"),
					ResManager.loadKDString("没有候选键时目标数据无法与源数据对应，重复执行会产生重复数据，请设置候选键。", "RiskHandlers_12", "isc-iscb-platform-formplugin"), SHOW_LIST));
			add(map, new RiskHandler("dc_disabled", EntityEnum.isc_data_copy, RiskRank.Recommend,
					"t." + column("isc_data_copy", "enable") + " = '0'",
					ResManager.loadKDString("数据集成方案都已启用", "RiskHandlers_13", "isc-iscb-platform-formplugin"),
					ResManager.loadKDString("%1$s个数据集成方案（共%2$s个）未启用", "RiskHandlers_14", "isc-iscb-platform-formplugin"),
					ResManager.loadKDString("未启用的方案不能执行，不再使用的请删除。", "RiskHandlers_15", "isc-iscb-platform-formplugin"), SHOW_LIST));
			// A null version and an empty version both count as never released.
			add(map, new RiskHandler("sf_unreleased", EntityEnum.isc_service_flow, RiskRank.Recommend,
					"(t." + column("isc_service_flow", "version") + " IS NULL OR t." + column("isc_service_flow", "version") + " = '')",
					ResManager.loadKDString("服务流程都已发布", "RiskHandlers_16", "isc-iscb-platform-formplugin"),
					ResManager.loadKDString("%1$s个服务流程（共%2$s个）从未发布", "RiskHandlers_17", "isc-iscb-platform-formplugin"),
					ResManager.loadKDString("未发布的流程不能启动，请发布或删除。", "RiskHandlers_18", "isc-iscb-platform-formplugin"), SHOW_LIST));
			// Published only after every handler is added, so readers never see a partly filled
			// catalog.
			handlers = map;
		}
		return map;
	}

	private static void add(Map<String, RiskHandler> map, RiskHandler h) {
		map.put(h.getNumber(), h);
	}

	static String table(String entity) {
		return EntityMetadataCache.getDataEntityType(entity).getTable();
	}

	private static String column(String entity, String field) {
		return EntityMetadataCache.getDataEntityType(entity).getProperty(field).getColumn();
	}

	private static String entryTable(String entity, String entry) {
		MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
		// The entry name must exist on the entity, or the casts and calls here fail.
		return ((MainEntityType.EntryType) ((EntryProp) type.getProperties().get(entry)).getItemType()).getTable();
	}

	private static String column(String entity, String entry, String field) {
		MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
		// Looks the field up in the entry's item type, not in the main entity, so a column of an
		// entry field is found.
		return ((DynamicProperty) ((EntryProp) type.getProperties().get(entry)).getItemType().getProperties().get(field)).getColumn();
	}
}
