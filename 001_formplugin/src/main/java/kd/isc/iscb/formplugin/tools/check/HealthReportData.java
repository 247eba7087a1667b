/*
 * Holds the counts behind a health check report. There are five public per-level counters, and
 * getSum adds them up on each call. Two maps hold a normal count and a text for each group.
 * Callers fill the fields and setters first and read them back later. A group that was never set
 * reads as 0 or an empty string, never null.
 */
package kd.isc.iscb.formplugin.tools.check;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

/**
 * 健康检测报告的统计：各风险等级的项数，各分组正常的项数与描述
 */
public class HealthReportData {
	/** 分组 -> 锚点的标题 */
	public static final Map<String, String> anchorItemMap = new LinkedHashMap<String, String>();

	static {
		// LinkedHashMap keeps insertion order, so code that iterates the groups sees connection,
		// datacopy, serviceflow in that order.
		anchorItemMap.put("connection", ResManager.loadKDString("连接管理", "HealthReportData_0", "isc-iscb-platform-formplugin"));
		anchorItemMap.put("datacopy", ResManager.loadKDString("数据集成", "HealthReportData_1", "isc-iscb-platform-formplugin"));
		anchorItemMap.put("serviceflow", ResManager.loadKDString("服务流程", "HealthReportData_2", "isc-iscb-platform-formplugin"));
	}

	public int higNum;
	public int medNum;
	public int lowNum;
	public int normalNum;
	public int careNum;

	/**
	 * Both maps are keyed by group, and a second set for the same group replaces the first value.
	 */
	private final Map<String, Integer> groupNormalNum = new HashMap<String, Integer>();
	private final Map<String, String> groupNormalTxt = new HashMap<String, String>();

	/** 检测的总项数 */
	public int getSum() {
		// Recomputed on every call from the current fields, e.g. 2+1+0+10+3 gives 16.
		return higNum + medNum + lowNum + normalNum + careNum;
	}

	public int getGroupNormalNum(String group) {
		Integer num = groupNormalNum.get(group);
		return num == null ? 0 : num;
	}

	public void setGroupNormalNum(String group, int num) {
		groupNormalNum.put(group, num);
	}

	public String getGroupNormalTxt(String group) {
		String txt = groupNormalTxt.get(group);
		return txt == null ? "" : txt;
	}

	public void setGroupNormalTxt(String group, String txt) {
		groupNormalTxt.put(group, txt);
	}
}
