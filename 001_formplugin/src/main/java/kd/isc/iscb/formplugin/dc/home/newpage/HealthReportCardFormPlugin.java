/*
 * Builds the home-page health card from the last recorded health check. When a check time exists,
 * calculate walks the selected check items and their risk items and tallies each risk rank into
 * one HealthReportData. setCountLabel, drawChart and setRankTitle then read that object, so
 * calculate must run first. A fresh HealthReportData is built on every render, so repeated
 * refreshes never add onto earlier counts. Rendering runs from beforeBindData and from the refresh
 * button, and view_report opens the check item page in a new tab.
 */
package kd.isc.iscb.formplugin.dc.home.newpage;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.Tips;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.chart.ItemValue;
import kd.bos.form.chart.Label;
import kd.bos.form.chart.PieChart;
import kd.bos.form.chart.PieSeries;
import kd.bos.form.chart.Position;
import kd.bos.form.chart.XAlign;
import kd.bos.form.chart.YAlign;
import kd.bos.form.control.Control;
import kd.bos.form.control.Vector;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.formplugin.tools.check.HealthReportData;
import kd.isc.iscb.formplugin.tools.check.HealthReportUtil;
import kd.isc.iscb.platform.core.rc.CheckItem;
import kd.isc.iscb.platform.core.rc.RiskHandler;
import kd.isc.iscb.platform.core.rc.RiskInfo;
import kd.isc.iscb.platform.core.rc.RiskItem;
import kd.isc.iscb.platform.core.rc.Util;
import kd.isc.iscb.util.dt.D;

public class HealthReportCardFormPlugin extends AbstractFormPlugin {
	/**
	 * Control keys for the four rank headlines; setRankTitle hides all of them and then shows at
	 * most one.
	 */
	private static final String HIGH_RISK_TITLE = "high_risk_title";
	private static final String MEDIUM_RISK_TITLE = "medium_risk_title";
	private static final String LOW_RISK_TITLE = "low_risk_title";
	private static final String NO_RISK_TITLE = "no_risk_title";


	@Override
	public void registerListener(EventObject e) {
		// These keys must match the ones tested in click, or the buttons do nothing.
		addClickListeners("view_report", "refreshview");
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// Rendering happens before binding, so the count fields and the chart are filled on first
		// display.
		showReportViews();
	}

	@Override
	public void click(EventObject evt) {
		Control source = (Control) evt.getSource();
		String key = source.getKey();
		if ("view_report".equals(key)) {
			FormShowParameter p = new FormShowParameter();
			// Opens the check item form in a new main tab rather than as a dialog.
			p.setFormId("isc_check_item");
			p.setAppId("iscb");
			p.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			getView().showForm(p);
		} else if ("refreshview".equals(key)) {
			// Re-renders from scratch, including a new query of the recorded check time.
			showReportViews();
		}
	}


	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {

	}

	private void showReportViews() {
		// The recorded check time decides whether any report exists; without it, the report panels
		// stay hidden.
		String time = D.s(Util.getRecordValue("checktime"));

		if (time != null) {
			getView().setVisible(Boolean.TRUE, "flexpanelap11", "flexpanelap2");
			HealthReportData data = new HealthReportData();
			calculate(data);
			setCountLabel(data);
			drawChart(data);
			setRankTitle(data);
		} else {
			// With no check time, the counts are zeroed and calculate is skipped, so no queries
			// run.
			getView().setVisible(Boolean.FALSE, "flexpanelap11", "flexpanelap2");
			initCountLabel();
			HealthReportData data = new HealthReportData();
			// This HealthReportData never passes through calculate, so setRankTitle chooses from
			// the counts the object starts with.
			setRankTitle(data);
		}

		// Unlike the other cards, the tip shows the time of the recorded check, not the time of
		// the refresh.
		Vector label = getView().getControl("refreshtimelabel");
		Tips tips = new Tips();
		tips.setContent(new LocaleString(D.format(D.t(time), "yyyy-MM-dd HH:mm:ss")));
		tips.setType("text");
		tips.setShowIcon(false);
		label.addTips(tips);
	}

	private void setRankTitle(HealthReportData data) {
		// All five titles are hidden first, so a title left from an earlier refresh cannot stay
		// visible beside the new one.
		getView().setVisible(Boolean.FALSE, HIGH_RISK_TITLE);
		getView().setVisible(Boolean.FALSE, MEDIUM_RISK_TITLE);
		getView().setVisible(Boolean.FALSE, LOW_RISK_TITLE);
		getView().setVisible(Boolean.FALSE, NO_RISK_TITLE);
		getView().setVisible(Boolean.FALSE, "no_report");

		// The chain shows the worst rank that has a count: high 0, medium 2, low 5 shows only the
		// medium title. careNum is not consulted, so a report with only care items shows
		// no_report.
		if (data.higNum > 0) {
			getView().setVisible(Boolean.TRUE, HIGH_RISK_TITLE);
		} else if (data.medNum > 0) {
			getView().setVisible(Boolean.TRUE, MEDIUM_RISK_TITLE);
		} else if (data.lowNum > 0) {
			getView().setVisible(Boolean.TRUE, LOW_RISK_TITLE);
		} else if (data.normalNum > 0) {
			getView().setVisible(Boolean.TRUE, NO_RISK_TITLE);
		} else {
			getView().setVisible(Boolean.TRUE, "no_report");
		}
	}

	private void drawChart(HealthReportData data) {
		PieChart pieChart = this.<PieChart>getControl("piechartap");
		PieSeries series = pieChart.createSeries(ResManager.loadKDString("百分比", "HealthReportCardFormPlugin_8", "isc-iscb-platform-formplugin"));

		// Six slots hold the five ranks plus a placeholder that is filled only when the total is
		// zero.
		ItemValue[] itemValues = new ItemValue[6];
		itemValues[0] = new ItemValue(ResManager.loadKDString("高风险", "HealthReportCardFormPlugin_2", "isc-iscb-platform-formplugin"), data.higNum, "#F57582");
		itemValues[1] = new ItemValue(ResManager.loadKDString("中风险", "HealthReportCardFormPlugin_3", "isc-iscb-platform-formplugin"), data.medNum, "#FFC53D");
		itemValues[2] = new ItemValue(ResManager.loadKDString("低风险", "HealthReportCardFormPlugin_4", "isc-iscb-platform-formplugin"), data.lowNum, "#999999");
		itemValues[3] = new ItemValue(ResManager.loadKDString("健康", "HealthReportCardFormPlugin_5", "isc-iscb-platform-formplugin"), data.normalNum, "#26C9C3");
		itemValues[4] = new ItemValue(ResManager.loadKDString("关注", "HealthReportCardFormPlugin_6", "isc-iscb-platform-formplugin"), data.careNum, "#40A9FF");

		//当分类数为0时，不绘制该段饼图
		if (data.higNum != 0) {
			series.addData(itemValues[0]);
		}
		if (data.medNum != 0) {
			series.addData(itemValues[1]);
		}
		if (data.lowNum != 0) {
			series.addData(itemValues[2]);
		}

		if (data.normalNum != 0) {
			series.addData(itemValues[3]);
		}

		if (data.careNum != 0) {
			series.addData(itemValues[4]);
		}

		// When getSum() returns 0, a zero-valued "no data" item is added so the series is not left
		// without entries.
		if (data.getSum() == 0) {
			itemValues[5] = new ItemValue(ResManager.loadKDString("无数据", "HealthReportCardFormPlugin_1", "isc-iscb-platform-formplugin"), 0, "#999999");
			series.addData(itemValues[5]);
		}

		Label label = new Label();
		// Segment labels are hidden, so values show only through the tooltip that setChartStyle
		// turns on.
		label.setShow(false);
		label.setPosition(Position.inside);
		series.setLabel(label);

		setChartStyle(pieChart, series, data);

		// Pushes the finished series and style to the client, so it must come after all
		// configuration.
		pieChart.refresh();
	}

	private void setChartStyle(PieChart pieChart, PieSeries series, HealthReportData data) {
		pieChart.setShowTitle(true);
		// The title is centred so it sits inside the ring that setRadius leaves open.
		pieChart.setTitleAlign(XAlign.center, YAlign.center);

		if (data.getSum() != 0) {
			// The format string holds a line break, so a sum of 12 renders as the localized
			// "checked" text with "12 items" on a second line.
			pieChart.setName(new LocaleString(String.format(ResManager.loadKDString("共检测\n%s项", "HealthReportCardFormPlugin_7", "isc-iscb-platform-formplugin"), data.getSum())));
		} else {
			// With nothing checked the centre stays blank, and the "no data" segment stands in for
			// the chart.
			pieChart.setName(new LocaleString(""));
		}

		Map<String, Object> label = new HashMap<>();
		label.put("show", Boolean.TRUE);
		label.put("fontSize", 40);
		label.put("fontWeight", "bold");
		// The emphasis map styles the hovered segment with a large bold label.
		series.setPropValue("emphasis", label);
		series.setPropValue("borderRadius", 10);

		Map<String, Object> normal = new HashMap<>();
		normal.put("borderRadius", 20);
		normal.put("borderColor", "#fff");
		normal.put("borderWidth", 2);

		Map<String, Object> itemStyle = new HashMap<>();
		itemStyle.put("normal", normal);
		itemStyle.put("borderRadius", 10);
		series.setPropValue("itemStyle", itemStyle);
		// An inner radius of 40% and an outer radius of 70% draw a ring rather than a full pie.
		series.setRadius("40%", "70%");

		pieChart.setShowTooltip(true);
		pieChart.setLegendAlign(XAlign.center, YAlign.top);
		pieChart.setShowLegend(false);
	}

	private void setCountLabel(HealthReportData data) {
		initCountLabel();
		// These model fields back the five count labels on the card.
		this.getModel().setValue("high_risk_num", data.higNum);
		this.getModel().setValue("medium_risk_num", data.medNum);
		this.getModel().setValue("low_risk_num", data.lowNum);
		this.getModel().setValue("no_risk_num", data.normalNum);
		this.getModel().setValue("point_num", data.careNum);
	}

	private void initCountLabel() {
		this.getModel().setValue("high_risk_num", 0);
		this.getModel().setValue("medium_risk_num", 0);
		this.getModel().setValue("low_risk_num", 0);
		this.getModel().setValue("no_risk_num", 0);
		this.getModel().setValue("point_num", 0);
	}

	private void calculate(HealthReportData data) {
		// Resource totals are keyed by entity name and risk counts by risk item number; both are
		// looked up per risk item in handleCheckItem.
		Map<String, Integer> metaDateCountMap = HealthReportUtil.queryResourceTotalCount();
		Map<String, Integer> riskCountMap = HealthReportUtil.queryRiskCount();
		List<String> selectedCheckItems = HealthReportUtil.queryCheckItemNumBer();
		List<CheckItem> checkItemList = Util.getAllCheckItems();
		for (CheckItem checkItem : checkItemList) {
			// Only check items whose number appears in the selected list contribute to the counts.
			if (selectedCheckItems.contains(checkItem.getNumber())) {
				handleCheckItem(metaDateCountMap, riskCountMap, checkItem, data);
			}
		}
	}

	
	private void handleCheckItem(Map<String, Integer> metaDateCountMap, Map<String, Integer> riskCountMap, CheckItem checkItem, HealthReportData data) {
		for (RiskItem riskItem : checkItem.getRiskItemList()) {
			RiskHandler riskHandler = Util.getRiskHandler(riskItem.number);
			// The handler for each risk item gets two inputs: the resource total of the check
			// item's entity and the risk count recorded for this risk item.
			RiskInfo riskInfo = riskHandler.calcRiskInfo(D.i(metaDateCountMap.get(checkItem.getEntityName().name())), D.i(riskCountMap.get(riskItem.getNumber())));
			// A risk item whose handler gives no rank is left out of every bucket and of getSum.
			if (riskInfo.getRiskRank() == null) {
				continue;
			}
			recordRiskRankNum(riskInfo, data);
		}
	}


	private void recordRiskRankNum(RiskInfo riskInfo, HealthReportData data) {
		// Critical, Warn and Recommend feed high, medium and low; NoSuggestion feeds careNum and
		// Normal feeds normalNum; any other rank is ignored.
		switch (riskInfo.getRiskRank()) {
			case Critical:
				data.higNum++;
				break;
			case Warn:
				data.medNum++;
				break;
			case Recommend:
				data.lowNum++;
				break;
			case NoSuggestion:
				data.careNum++;
				break;
			case Normal:
				data.normalNum++;
				break;
			default:
				break;

		}
	}

}
