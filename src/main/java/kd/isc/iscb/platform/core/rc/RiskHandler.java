/*
 * Holds one risk definition. calcRiskInfo turns a total and a risk count into a RiskInfo with a
 * possibly raised rank and a formatted description. findRisks runs the definition's SQL condition
 * against the entity's table to list the risky ids.
 */
package kd.isc.iscb.platform.core.rc;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;

/**
 * 一项风险的检测与评定：条件 where（对资源表 t）选出有风险的资源；有风险的资源达到总数的一半时，
 * 等级升一级（高风险与关注不变）
 */
public class RiskHandler {
	private final String number;
	private final EntityEnum entity;
	private final RiskRank rank;
	private final String where;
	private final String normalDesc;
	private final String riskDesc;
	private final String suggestion;
	private final String detailType;

	/**
	 * @param riskDesc 有风险时的描述，%1$s 为有风险的资源数，%2$s 为资源总数
	 * @param detailType 查看详情的方式：showList 打开资源的列表，showDetail 弹出详情，showForm 打开表单
	 */
	public RiskHandler(String number, EntityEnum entity, RiskRank rank, String where, String normalDesc, String riskDesc,
			String suggestion, String detailType) {
		this.number = number;
		this.entity = entity;
		this.rank = rank;
		this.where = where;
		this.normalDesc = normalDesc;
		this.riskDesc = riskDesc;
		this.suggestion = suggestion;
		this.detailType = detailType;
	}

	public String getNumber() {
		return number;
	}

	public EntityEnum getEntity() {
		return entity;
	}

	public String getDetailType() {
		return detailType;
	}

	/** 评定：totalCount 为资源总数，riskCount 为有风险的资源数 */
	public RiskInfo calcRiskInfo(int totalCount, int riskCount) {
		// No resources gives a null rank; no risky resources gives Normal with the normal
		// description and an empty suggestion.
		if (totalCount <= 0) {
			return new RiskInfo(null, normalDesc, "");
		}
		if (riskCount <= 0) {
			return new RiskInfo(RiskRank.Normal, normalDesc, "");
		}
		RiskRank r = rank;
		// Raising takes the constant declared just before the rank in RiskRank; for example, 3 of
		// 5 risky gives 6 >= 5 and raises, while 2 of 5 gives 4 < 5 and keeps the rank.
		if (riskCount * 2 >= totalCount && (rank == RiskRank.Warn || rank == RiskRank.Recommend)) {
			r = RiskRank.values()[rank.ordinal() - 1];
		}
		return new RiskInfo(r, String.format(riskDesc, riskCount, totalCount), suggestion);
	}

	/** 数据库中有风险的资源的 id */
	public List<Long> findRisks(Connection cn) {
		// where is spliced in as raw SQL and must refer to the alias t; no parameters are bound,
		// and ids come back in ascending order.
		String sql = "SELECT t.fid FROM " + Util.getQueryEntitySql(entity.name()) + " t WHERE " + where + " ORDER BY t.fid";
		List<DataRow> rows = DbUtil.executeList(cn, sql, Collections.emptyList(), Collections.emptyList());
		List<Long> ids = new ArrayList<Long>(rows.size());
		for (DataRow row : rows) {
			ids.add(D.l(row.get("fid")));
		}
		return ids;
	}
}
