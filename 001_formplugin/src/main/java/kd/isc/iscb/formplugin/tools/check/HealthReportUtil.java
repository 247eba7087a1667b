/*
 * Reads summary figures for a health report from the database: the distinct check-item numbers, a
 * row count for each resource entity type, and a count of check results grouped by risk number.
 * Each public method opens its own connection and runs its query, either through a private helper
 * or built inline. It closes the connection in finally and wraps any failure in an IscBizException
 * with a localized message. No state is kept between calls, so the methods can be called in any
 * order.
 */
package kd.isc.iscb.formplugin.tools.check;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.isc.iscb.platform.core.rc.EntityEnum;
import kd.isc.iscb.platform.core.rc.Util;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public class HealthReportUtil {


  public static List<String> queryCheckItemNumBer() {
    Connection cn = null;
    try {
      cn = TX.getConnection("ISCB", true);
      List<DataRow> dataRows = getCheckItemNumBers(cn);
      // The list is pre-sized to the row count. Duplicates are already removed by DISTINCT in the
      // SQL, so each number appears once.
      List<String> selectedCheckItem = new ArrayList<>(dataRows.size());
      for (DataRow dataRow : dataRows) {
        selectedCheckItem.add(D.s(dataRow.get("fcheck_number")));
      }
      return selectedCheckItem;
    } catch (Exception e) {
      throw new IscBizException(ResManager.loadKDString("读取检测信息失败：", "HealthReportFormPlugin_12",
              "isc-iscb-platform-formplugin", new Object[0]), e);
    } finally {
      DbUtil.close(cn);
    }
  }

  private static List<DataRow> getCheckItemNumBers(Connection cn) {
    String sql = "SELECT DISTINCT fcheck_number FROM T_ISC_RES_CHECK_LIST";
    return DbUtil.executeList(cn, sql, Collections.<String>emptyList(), Collections.<Class<?>>emptyList());
  }

  /**
   * 查询数据中心中资源总数
   */
  public static Map<String, Integer> queryResourceTotalCount() {
    Connection cn = null;
    Map<String, Integer> resourceTotalCountMap = new HashMap<>(100);
    try {
      cn = TX.getConnection("ISCB", true);
      for (EntityEnum entity : EntityEnum.values()) {
        // Entity types with no query SQL are skipped, so a missing key in the result means the
        // type has no SQL, not that its count is zero.
        if (Util.getQueryEntitySql(entity.name()) == null) {
          continue;
        }
        // The SQL fragment is appended directly after "from", so it must yield a source with an
        // fid column for count(fid) to work.
        String sql = "select count(fid) as num from " + Util.getQueryEntitySql(entity.name());
        DataRow dataRow = DbUtil.executeRow(cn, sql);
        // Keys are the enum constant names, and the count is converted through D.i.
        resourceTotalCountMap.put(entity.name(), D.i(dataRow.get("num")));
      }
    } catch (Exception e) {
      throw new IscBizException(ResManager.loadKDString("读取资源总数失败：", "HealthReportFormPlugin_9",
              "isc-iscb-platform-formplugin", new Object[0]), e);
    } finally {
      DbUtil.close(cn);
    }
    return resourceTotalCountMap;
  }

  private static List<DataRow> getRiskCount(Connection cn) {
    // Returns one row per risk number that has at least one result; a risk number with no results
    // is absent rather than zero.
    String sql = "SELECT frisk_number,count(*) as num FROM T_ISC_RES_CHECK_RESULT GROUP BY frisk_number";
    return DbUtil.executeList(cn, sql, Collections.<String>emptyList(), Collections.<Class<?>>emptyList());
  }

  /**
   * 查询高中低风险数
   */
  public static Map<String, Integer> queryRiskCount() {
    Connection cn = null;
    Map<String, Integer> riskCountMap = new HashMap<>();
    try {
      cn = TX.getConnection("ISCB", true);
      List<DataRow> riskCountDataRows = getRiskCount(cn);
      for (DataRow row : riskCountDataRows) {
        // Keys are risk numbers as strings. Callers should treat a missing key as zero results for
        // that risk.
        riskCountMap.put(D.s(row.get("frisk_number")), D.i(row.get("num")));
      }
    } catch (Exception e) {
      throw new IscBizException(ResManager.loadKDString("读取检测结果失败：", "HealthReportFormPlugin_8",
              "isc-iscb-platform-formplugin", new Object[0]), e);
    } finally {
      DbUtil.close(cn);
    }
    return riskCountMap;
  }
}
