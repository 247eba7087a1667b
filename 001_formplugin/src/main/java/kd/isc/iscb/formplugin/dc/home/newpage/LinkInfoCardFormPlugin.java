/*
 * Shows database link health on a home-page card. Links are counted per fstate value: S counts as
 * active, F as failed, and any other state as unknown. The counts go into model fields and into a
 * donut chart. A query and a render run on beforeBindData and on refresh, each followed by a new
 * refresh-time tip, and clicking the pane opens the list of database links.
 */
package kd.isc.iscb.formplugin.dc.home.newpage;

import java.sql.Connection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.entity.Tips;
import kd.bos.form.chart.ItemValue;
import kd.bos.form.chart.Label;
import kd.bos.form.chart.PieChart;
import kd.bos.form.chart.PieSeries;
import kd.bos.form.chart.Position;
import kd.bos.form.chart.XAlign;
import kd.bos.form.chart.YAlign;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Vector;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;

public class LinkInfoCardFormPlugin extends AbstractFormPlugin {


	@Override
	public void registerListener(EventObject e) {
		addClickListeners("refreshview");
		// The pane is a container, so it is registered directly; click matches its key
		// "linkinfopane".
		Container linkinfopane = (Container) getView().getControl("linkinfopane");
		linkinfopane.addClickListener(this);
	}

	private void refreshTimeLabel() {
		Vector label = (Vector) getView().getControl("refreshtimelabel");
		Tips tips = new Tips();
		tips.setContent(new LocaleString(D.format(new Date(), "yyyy-MM-dd HH:mm:ss")));
		tips.setType("text");
		tips.setShowIcon(false);
		label.addTips(tips);
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		showLinkInfoViews();
		refreshTimeLabel();
	}


	private void showLinkInfoViews() {
		// The connection is closed in finally whether the query succeeds or throws.
		Connection cn = TX.__getConnection("ISCB", true);
		try {
			// Returns one row per distinct fstate value with its link count.
			String sql = "select  fstate, count(*) as num  from t_isc_database_link group by fstate;";
			List<DataRow> dataRows = DbUtil.executeList(cn, sql, Collections.emptyList(), Collections.emptyList());
			showLinkInfoViews(dataRows);
		} finally {
			DbUtil.close(cn);
		}
	}

	private void showLinkInfoViews(List<DataRow> dataRows) {
		int successCount = 0;
		int failCount = 0;
		int unknowCount = 0;

		for (DataRow dataRow : dataRows) {
			String state = D.s(dataRow.get("fstate"));
			// Rows with a state other than S or F are summed: rows S=5, F=2, A=1 and B=3 give
			// success 5, fail 2, unknown 4.
			if (!"S".equals(state) && !"F".equals(state)) {
				unknowCount += D.i(dataRow.get("num"));
				continue;
			}
			if ("S".equals(state)) {
				// A plain assignment is enough because the GROUP BY yields at most one row per
				// state.
				successCount = D.i(dataRow.get("num"));
			} else {
				failCount = D.i(dataRow.get("num"));
			}
		}

		// With no links at all, the whole pane is hidden.
		if (successCount == 0 && failCount == 0 && unknowCount == 0) {
			getView().setVisible(Boolean.FALSE, "linkinfopane");
		} else {
			getView().setVisible(Boolean.TRUE, "linkinfopane");
		}

		this.getModel().setValue("successcount", successCount);
		this.getModel().setValue("failcount", failCount);
		this.getModel().setValue("unknowcount", unknowCount);

		PieChart pieChart = this.<PieChart>getControl("piechartap");
		PieSeries series = pieChart.createSeries(ResManager.loadKDString("百分比", "LinkInfoCardFormPlugin_3", "isc-iscb-platform-formplugin"));

		// The slots run failed, active, unknown, and a segment is added only for a nonzero count.
		ItemValue[] itemValues = new ItemValue[3];
		itemValues[0] = new ItemValue(ResManager.loadKDString("连接异常", "LinkInfoCardFormPlugin_0", "isc-iscb-platform-formplugin"), failCount, "#F57582");
		itemValues[1] = new ItemValue(ResManager.loadKDString("活跃", "LinkInfoCardFormPlugin_1", "isc-iscb-platform-formplugin"), successCount, "#40A9FF");
		itemValues[2] = new ItemValue(ResManager.loadKDString("状态未知", "LinkInfoCardFormPlugin_2", "isc-iscb-platform-formplugin"), unknowCount, "#999999");

		//当分类数为0时，不绘制该段饼图
		if (failCount != 0) {
			series.addData(itemValues[0]);
		}

		if (successCount != 0) {
			series.addData(itemValues[1]);
		}
		if (unknowCount != 0) {
			series.addData(itemValues[2]);
		}

		Label label = new Label();
		// Segment labels are hidden, so values show through the tooltip.
		label.setShow(false);
		label.setPosition(Position.inside);
		series.setLabel(label);

		setChartStyle(pieChart, series);

		pieChart.refresh();
	}

	private void setChartStyle(PieChart pieChart, PieSeries series) {
		// No centre title here, unlike the health card.
		pieChart.setShowTitle(false);

		Map<String, Object> label = new HashMap<>();
		label.put("show", Boolean.TRUE);
		label.put("fontSize", 40);
		label.put("fontWeight", "bold");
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
		// A radius of 40% to 70% draws a ring.
		series.setRadius("40%", "70%");

		pieChart.setShowTooltip(true);
		pieChart.setLegendAlign(XAlign.center, YAlign.top);
		pieChart.setShowLegend(false);
	}

	@Override
	public void click(EventObject evt) {
		Control source = (Control) evt.getSource();
		String key = source.getKey();
		if ("refreshview".equals(key)) {
			showLinkInfoViews();
			refreshTimeLabel();
		} else if ("linkinfopane".equals(key)) {
			// Opens the isc_database_link list with no extra filter or parameters.
			FormOpener.openBillListAddAppId(this, "isc_database_link", null, null);
		}
	}
}
