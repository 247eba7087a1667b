/*
 * Reads and refreshes the health-check results. getRecordValue runs checkIfExpired before it reads
 * the checktime key from T_ISC_RES_CHECK_RECORD, and check rebuilds the list and result tables
 * from the registered risk handlers. Check items are not stored anywhere; they are built on demand
 * by grouping RiskHandlers.getHandlers() by entity, one item per entity type that has at least one
 * handler. check holds the class lock and uses one connection from its first delete to its last
 * insert.
 */
package kd.isc.iscb.platform.core.rc;

import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.db.tx.TX;
import kd.bos.id.IDService;
import kd.bos.orm.util.CollectionUtils;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;

/**
 * 健康检测：检测项的目录，检测的执行与记录。
 * <p>
 * 检测逐项统计有风险的资源，结果记入 T_ISC_RES_CHECK_LIST（检测了的检测项）与 T_ISC_RES_CHECK_RESULT（每个有风险的资源一行），
 * 检测时间记入 T_ISC_RES_CHECK_RECORD。读取检测记录时，没有检测过或上次检测已超过系统参数 isc.health.check.interval 秒
 * （默认 60），先重新检测。
 */
public class Util {
	/**
	 * Key of the single record row that holds the last check time. Both the expiry test and check
	 * use it, so the row check writes is the row that is read back.
	 */
	private static final String CHECK_TIME = "checktime";

	/** 检测记录的值（checktime：上次检测的时间） */
	public static Object getRecordValue(String key) {
		// Only the checktime key can trigger a fresh check; any other key is returned as stored.
		if (CHECK_TIME.equals(key)) {
			checkIfExpired();
		}
		return readRecord(key);
	}

	/** 全部检测项 */
	public static List<CheckItem> getAllCheckItems() {
		List<CheckItem> items = new ArrayList<CheckItem>();
		// Items follow the EntityEnum declaration order, and an entity type without any handler
		// adds nothing.
		for (EntityEnum entity : EntityEnum.values()) {
			items.addAll(getCheckItems(entity.name()));
		}
		return items;
	}

	/** 分组中的资源类别 */
	public static List<EntityEnum> getEntityEnums(String group) {
		List<EntityEnum> list = new ArrayList<EntityEnum>();
		// Matches the group's enum name against the given text, so an unknown group yields an
		// empty list rather than an error.
		for (EntityEnum entity : EntityEnum.values()) {
			if (entity.getGroup().name().equals(group)) {
				list.add(entity);
			}
		}
		return list;
	}

	/** 一类资源的检测项（每类一项，含该类的全部风险） */
	public static List<CheckItem> getCheckItems(String entityName) {
		// Enum.valueOf throws IllegalArgumentException for a name that is not an EntityEnum
		// constant.
		EntityEnum entity = EntityEnum.valueOf(entityName);
		List<RiskItem> risks = new ArrayList<RiskItem>();
		// Every registered handler is scanned, so one entity gathers all its risks into a single
		// item. For example, entity X with handlers r1 and r2 gives one item "X_check" holding two
		// risk items.
		for (RiskHandler h : RiskHandlers.getHandlers()) {
			if (h.getEntity() == entity) {
				risks.add(new RiskItem(h.getNumber(), entity.name()));
			}
		}
		// An entity without handlers yields no item, so check writes no list row for it.
		if (risks.isEmpty()) {
			return Collections.emptyList();
		}
		return Collections.singletonList(new CheckItem(entity.name() + "_check", entity, risks));
	}

	public static RiskHandler getRiskHandler(String riskNumber) {
		return RiskHandlers.getHandler(riskNumber);
	}

	public static RiskItem getRiskItem(String riskNumber) {
		RiskHandler h = RiskHandlers.getHandler(riskNumber);
		return new RiskItem(h.getNumber(), h.getEntity().name());
	}

	/** 统计一类资源的 FROM 子句（其表），没有表时为 null */
	public static String getQueryEntitySql(String entityName) {
		return RiskHandlers.table(entityName);
	}

	/** 执行全部检测，记录结果与检测时间 */
	public static synchronized void check() {
		Connection cn = TX.getConnection("ISCB", false);
		// Set only after the last statement has run, then passed to the close call in finally,
		// which can therefore tell a completed run from one that threw.
		boolean ok = false;
		try {
			// Both tables are emptied first, so after a run they hold only the current findings; a
			// risk that has gone away leaves no row behind.
			DbUtil.executeUpdate(cn, "DELETE FROM T_ISC_RES_CHECK_LIST", Collections.emptyList(), Collections.emptyList());
			DbUtil.executeUpdate(cn, "DELETE FROM T_ISC_RES_CHECK_RESULT", Collections.emptyList(), Collections.emptyList());
			for (CheckItem item : getAllCheckItems()) {
				DbUtil.executeUpdate(cn, "INSERT INTO T_ISC_RES_CHECK_LIST (fid, fcheck_number) VALUES (?, ?)",
						Arrays.<Object>asList(IDService.get().genLongId(), item.getNumber()), Arrays.asList(Types.BIGINT, Types.VARCHAR));
				for (RiskItem risk : item.getRiskItemList()) {
					List<List<Object>> batch = new ArrayList<List<Object>>();
					// Each resource id the handler returns becomes one result row, tagged with the
					// risk number and the entity name.
					for (Long id : getRiskHandler(risk.getNumber()).findRisks(cn)) {
						batch.add(Arrays.<Object>asList(IDService.get().genLongId(), risk.getNumber(), risk.getEntity(), id));
					}
					// Empty batches are skipped, so no batch statement is issued without rows.
					if (!CollectionUtils.isEmpty(batch)) {
						DbUtil.executeBatch(cn, "INSERT INTO T_ISC_RES_CHECK_RESULT (fid, frisk_number, fentity, fres_id) VALUES (?, ?, ?, ?)",
								batch, Arrays.asList(Types.BIGINT, Types.VARCHAR, Types.VARCHAR, Types.BIGINT));
					}
				}
			}
			// Deleting before inserting keeps exactly one checktime row, so readRecord's
			// single-row read sees the latest time.
			DbUtil.executeUpdate(cn, "DELETE FROM T_ISC_RES_CHECK_RECORD WHERE fkey = ?", Arrays.<Object>asList(CHECK_TIME),
					Arrays.asList(Types.VARCHAR));
			// The time is stored as text with second precision, and checkIfExpired reads this text
			// back to compare it with the clock.
			DbUtil.executeUpdate(cn, "INSERT INTO T_ISC_RES_CHECK_RECORD (fkey, fvalue) VALUES (?, ?)",
					Arrays.<Object>asList(CHECK_TIME, D.format(new Date(), "yyyy-MM-dd HH:mm:ss")), Arrays.asList(Types.VARCHAR, Types.VARCHAR));
			ok = true;
		} finally {
			DbUtil.close(cn, ok);
		}
	}

	private static void checkIfExpired() {
		String time = D.s(readRecord(CHECK_TIME));
		// Long.getLong reads a JVM system property given in seconds, which is scaled to
		// milliseconds; the default 60 gives 60000 ms.
		long interval = Long.getLong("isc.health.check.interval", 60L) * 1000L;
		// A missing record forces a check. Otherwise, with the default interval, a check 59 s old
		// is kept, while one exactly 60 s old (elapsed equal to interval) is redone.
		if (time == null || System.currentTimeMillis() - D.t(time).getTime() >= interval) {
			check();
		}
	}

	private static Object readRecord(String key) {
		Connection cn = TX.getConnection("ISCB", true);
		try {
			DataRow row = DbUtil.executeRow(cn, "SELECT fvalue FROM T_ISC_RES_CHECK_RECORD WHERE fkey = ?", Arrays.<Object>asList(key),
					Arrays.asList(Types.VARCHAR));
			// A key with no row yields null rather than an exception.
			return row == null ? null : row.get("fvalue");
		} finally {
			DbUtil.close(cn);
		}
	}
}
