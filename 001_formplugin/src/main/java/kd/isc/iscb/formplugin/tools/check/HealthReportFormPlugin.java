/*
 * Builds an integration health-check report form by ranking each selected risk item and filling
 * per-group entry grids, rank counters, a ring pie chart and an anchor bar. Both data binding and
 * the "refresh" operation run the same pass on a new HealthReportData, which collects counts per
 * rank and each group's normal-item text. The pass order is check time, clear, load, visibility
 * and anchors, chart, then counters. Clicking a row's view link opens a detail form, a list or a
 * form, chosen by the risk handler's detail type. Each grid bind re-sorts rows by rank and
 * recolors the rank cell.
 */
package kd.isc.iscb.formplugin.tools.check;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AnchorItems;
import kd.bos.entity.report.CellStyle;
import kd.bos.ext.form.control.AnchorControl;
import kd.bos.form.chart.ItemValue;
import kd.bos.form.chart.Label;
import kd.bos.form.chart.PieChart;
import kd.bos.form.chart.PieSeries;
import kd.bos.form.chart.Position;
import kd.bos.form.chart.XAlign;
import kd.bos.form.chart.YAlign;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.rc.CheckItem;
import kd.isc.iscb.platform.core.rc.EntityEnum;
import kd.isc.iscb.platform.core.rc.GroupEnum;
import kd.isc.iscb.platform.core.rc.RiskHandler;
import kd.isc.iscb.platform.core.rc.RiskHandlers;
import kd.isc.iscb.platform.core.rc.RiskInfo;
import kd.isc.iscb.platform.core.rc.RiskItem;
import kd.isc.iscb.platform.core.rc.RiskRank;
import kd.isc.iscb.platform.core.rc.Util;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * One instance listens to clicks and binds on every group grid. Grid, field and label keys are
 * built from the group name plus a suffix such as "entity", "type", "openview", "num" or "txt".
 */
public class HealthReportFormPlugin extends AbstractFormPlugin
		implements HyperLinkClickListener, EntryGridBindDataListener {
	/**
	 * Suffix of each group's hyperlink column; hyperLinkClick matches the clicked field name
	 * against the group name plus this value.
	 */
	private static final String OPENVIEW = "openview";
	private static final String ENTITY = "entity";
	private static final String HIGH_RISK_TITLE = "high_risk_title";
	private static final String MEDIUM_RISK_TITLE = "medium_risk_title";
	private static final String LOW_RISK_TITLE = "low_risk_title";
	private static final String NO_RISK_TITLE = "no_risk_title";
	// 红色
	private static final String CRITICALCOLOR = "#ff0000";
	// 橙色
	private static final String WARNCOLOR = "#ff991c";
	// 灰色
	private static final String RECOMMENDCOLOR = "#999999";

	public HealthReportFormPlugin() {
		super();
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Each GroupEnum value needs a grid keyed by its lower-case name plus "entity" so both
		// listeners can be attached to it.
		for (GroupEnum group : GroupEnum.values()) {
			EntryGrid entryGrid = getView().getControl(group.name().toLowerCase() + ENTITY);
			entryGrid.addHyperClickListener(this);
			entryGrid.addDataBindListener(this);
		}

	}

	private void drawChart(HealthReportData reportData) {
		PieChart pieChart = getControl("piechartap");
		// Slices are added only for nonzero counts, in the order high, medium, low, healthy,
		// attention. If all five counts are zero the series gets no data.
		PieSeries series = pieChart.createSeries("");
		// 数据，颜色
		ItemValue[] itemValues = new ItemValue[5];// 5种

		itemValues[0] = new ItemValue(ResManager.loadKDString("高风险", "HealthReportFormPlugin_0", "isc-iscb-platform-formplugin", new Object[0]), reportData.higNum, CRITICALCOLOR); // 红色
		itemValues[1] = new ItemValue(ResManager.loadKDString("中风险", "HealthReportFormPlugin_1", "isc-iscb-platform-formplugin", new Object[0]), reportData.medNum, WARNCOLOR); // 橙色
		itemValues[2] = new ItemValue(ResManager.loadKDString("低风险", "HealthReportFormPlugin_2", "isc-iscb-platform-formplugin", new Object[0]), reportData.lowNum, RECOMMENDCOLOR); // 灰色
		itemValues[3] = new ItemValue(ResManager.loadKDString("健康", "HealthReportFormPlugin_3", "isc-iscb-platform-formplugin", new Object[0]), reportData.normalNum, "#73D13D"); // 绿色
		itemValues[4] = new ItemValue(ResManager.loadKDString("关注", "HealthReportFormPlugin_4", "isc-iscb-platform-formplugin", new Object[0]), reportData.careNum, "#46B9ff"); // 蓝色
		if (reportData.higNum != 0) {
			series.addData(itemValues[0]);
		}
		if (reportData.medNum != 0) {
			series.addData(itemValues[1]);
		}
		if (reportData.lowNum != 0) {
			series.addData(itemValues[2]);
		}
		if (reportData.normalNum != 0) {
			series.addData(itemValues[3]);
		}
		if (reportData.careNum != 0) {
			series.addData(itemValues[4]);
		}

		// 向series中添加Label
		Label label = new Label();
		// Slice labels stay hidden until hover; the emphasis label set in setChartStyle shows them
		// enlarged.
		label.setShow(false);// 不显示标签
		label.setPosition(Position.inside);// 显示在内部中间
		series.setLabel(label);
		setChartStyle(pieChart, series, reportData);

		pieChart.refresh();
	}

	private void setChartStyle(PieChart pieChart, PieSeries series, HealthReportData reportData) {
		// 标题
		pieChart.setShowTitle(true);
		// The title is two lines: the localized "共检测", then the count from reportData.getSum().
		// For example, a sum of 12 reads "共检测\n12项".
		pieChart.setName(new LocaleString(ResManager.loadKDString("共检测", "HealthReportFormPlugin_15", "isc-iscb-platform-formplugin", new Object[0]) + "\n"
				+ String.format(ResManager.loadKDString("%s项", "HealthReportFormPlugin_16", "isc-iscb-platform-formplugin", new Object[0]), reportData.getSum())));// 总的序列名称
		pieChart.setTitleAlign(XAlign.center, YAlign.center);

		// 选中时样式
		Map<String, Object> label = new HashMap<String, Object>();
		label.put("show", true);// 是否开启
		label.put("fontSize", 40);// 标签字体大小
		label.put("fontWeight", "bold");// 标签文字的字体粗细,'nomal' 'bold' 'bolder' 'lighter'可选
		// Hover styling and rounded borders are passed as raw property maps on the series rather
		// than typed setters.
		series.setPropValue("emphasis", label);
		series.setPropValue("borderRadius", 10);// 圆角

		Map<String, Object> normal = new HashMap<String, Object>();
		normal.put("borderRadius", 20);
		normal.put("borderColor", "#fff");
		normal.put("borderWidth", 2 * 1);

		Map<String, Object> itemStyle = new HashMap<String, Object>();
		itemStyle.put("normal", normal);
		itemStyle.put("borderRadius", 10);
		series.setPropValue("itemStyle", itemStyle);

		// An inner radius of 40% and an outer radius of 70% make a ring, leaving the centre free
		// for the centred title.
		series.setRadius("40%", "70%");// 饼图半径大小，第一个值为内圈半径，第二个值为大圈半径

		// 离散tip
		pieChart.setShowTooltip(true);

		pieChart.setLegendAlign(XAlign.center, YAlign.top);// 图例位置居中最顶端
		pieChart.setShowLegend(false);// 不显示图例
	}

	private void setRankTitle(HealthReportData reportData) {
		// All four titles are hidden first, then exactly one is shown, picked by the highest rank
		// with a nonzero count. For example, higNum=0, medNum=3, lowNum=5 shows only the medium
		// title. With no high, medium or low items the no-risk title shows, whatever the care
		// count.
		getView().setVisible(Boolean.FALSE, new String[] { HIGH_RISK_TITLE });
		getView().setVisible(Boolean.FALSE, new String[] { MEDIUM_RISK_TITLE });
		getView().setVisible(Boolean.FALSE, new String[] { LOW_RISK_TITLE });
		getView().setVisible(Boolean.FALSE, new String[] { NO_RISK_TITLE });
		if (reportData.higNum > 0) {
			getView().setVisible(Boolean.TRUE, new String[] { HIGH_RISK_TITLE });
		} else if (reportData.medNum > 0) {
			getView().setVisible(Boolean.TRUE, new String[] { MEDIUM_RISK_TITLE });
		} else if (reportData.lowNum > 0) {
			getView().setVisible(Boolean.TRUE, new String[] { LOW_RISK_TITLE });
		} else {
			getView().setVisible(Boolean.TRUE, new String[] { NO_RISK_TITLE });
		}
	}

	private void setRankNumbers(HealthReportData reportData) {
		getModel().setValue("high_risk_num", reportData.higNum);
		getModel().setValue("medium_risk_num", reportData.medNum);
		getModel().setValue("low_risk_num", reportData.lowNum);
		// The "no risk" counter shows normalNum and "point" shows careNum.
		getModel().setValue("no_risk_num", reportData.normalNum);
		getModel().setValue("point_num", reportData.careNum);

		// 健康标题
		setRankTitle(reportData);
	}

	private void loadCheckTime() {

		// The stored check time is converted to a string. A null result blanks the field;
		// otherwise it fills the localized "检测时间" label.
		String time = D.s(Util.getRecordValue("checktime"));
		if (time != null) {
			getModel().setValue("checktime",
					String.format(ResManager.loadKDString("检测时间：%s", "HealthReportFormPlugin_17", "isc-iscb-platform-formplugin", new Object[0]), time));
		} else {
			getModel().setValue("checktime", "");
		}
	}

	private void clearReportData(HealthReportData reportData) {
		// 清空数据
		for (GroupEnum value : GroupEnum.values()) {
			// Resets the group's normal count and text to zero and "", and empties its rows.
			// recordNormalContent later reads and appends to this text, and a refresh would
			// otherwise add rows on top of old ones.
			reportData.setGroupNormalNum(value.name(), 0);
			reportData.setGroupNormalTxt(value.name(), "");
			DynamicObjectCollection entry_dc = getModel().getEntryEntity(value + ENTITY);
			entry_dc.clear();
		}
	}

	/**
	 * 加载数据
	 * 
	 * @param reportData
	 */
	private void loadReportData(HealthReportData reportData) {
		// The three queries run once per pass and are shared by every group, entity and check item
		// below.
		Map<String, Integer> metaDataCountMap = HealthReportUtil.queryResourceTotalCount();
		Map<String, Integer> riskCountMap = HealthReportUtil.queryRiskCount();
		List<String> selectedCheckItems = HealthReportUtil.queryCheckItemNumBer();

		for (GroupEnum group : GroupEnum.values()) {
			handleGroup(group, metaDataCountMap, riskCountMap, selectedCheckItems, reportData);
			// The grid is updated after the group's rows were added by handleGroup.
			getView().updateView(group + ENTITY);
			// 文案处理
			if (reportData.getGroupNormalNum(group.name()) != 0) {
				getView().setVisible(Boolean.TRUE, new String[] { group + "normal" });
				getModel().setValue(group + "num", String.format(ResManager.loadKDString("%s项检测状态正常", "HealthReportFormPlugin_18", "isc-iscb-platform-formplugin", new Object[0]), reportData.getGroupNormalNum(group.name())));
				getModel().setValue(group + "txt", reportData.getGroupNormalTxt(group.name()));

			} else {
				getView().setVisible(Boolean.FALSE, new String[] { group + "normal" });
			}
		}
	}

	private void handleGroup(GroupEnum group, Map<String, Integer> metaDataCountMap,
			Map<String, Integer> riskCountMap, List<String> selectedCheckItems, HealthReportData reportData) {

		// Walks group, then its entities, then each entity's check items, then each item's risk
		// items.
		List<EntityEnum> entityEnums = Util.getEntityEnums(group.name());
		for (EntityEnum entityEnum : entityEnums) {
			handleEntity(entityEnum, metaDataCountMap, riskCountMap, selectedCheckItems, reportData);

		}
	}

	private void handleEntity(EntityEnum entity, Map<String, Integer> metaDataCountMap,
			Map<String, Integer> riskCountMap, List<String> selectedCheckItems, HealthReportData reportData) {
		List<CheckItem> checkItemList = Util.getCheckItems(entity.name());
		// 处理CheckItem
		for (CheckItem checkItem : checkItemList) {
			// Check items whose number is not in the selected list are skipped entirely, so they
			// count nowhere and add no rows.
			if (selectedCheckItems.contains(checkItem.getNumber())) {
				handleCheckItem(metaDataCountMap, riskCountMap, checkItem, reportData);
			}
		}
	}

	private void handleCheckItem(Map<String, Integer> metaDataCountMap, Map<String, Integer> riskCountMap, CheckItem checkItem, HealthReportData reportData) {
		for (RiskItem riskItem : checkItem.getRiskItemList()) {

			RiskHandler riskHandler = Util.getRiskHandler(riskItem.number);
			// The handler ranks the risk from two numbers: the resource total for the check item's
			// entity and the risk count for this risk item's number. Both map lookups go through
			// D.i first.
			RiskInfo riskInfo = riskHandler.calcRiskInfo(D.i(metaDataCountMap.get(checkItem.getEntityName().name())), D.i(riskCountMap.get(riskItem.getNumber())));
			// A result with no rank is ignored: it is not counted and adds no row.
			if (riskInfo.getRiskRank() != null) {
				// 风险等级数量
				recordRiskRankNum(riskInfo, reportData);
				// Normal results only feed the group summary text. Every other rank, including
				// NoSuggestion, which is counted as "care", becomes a grid row.
				if (RiskRank.Normal == riskInfo.getRiskRank()) {
					recordNormalContent(riskInfo, checkItem.getGroupName().name(), reportData);
				} else {
					setEntityData(checkItem.getGroupName().name(), riskItem, riskInfo);
				}
			}
		}
	}

	private void setEntityData(String group, RiskItem riskItem, RiskInfo riskInfo) {

		DynamicObjectCollection entry_dc = getModel().getEntryEntity(group + ENTITY);
		DynamicObject obj = entry_dc.addNew();
		obj.set(group + "resultdesc", riskInfo.getResultDesc());
		// Stores the rank ordinal. sortAndSetColor sorts on it and setCellColor compares it
		// against rank ordinals.
		obj.set(group + "type", riskInfo.getRiskRank().ordinal());
		// 建议有长度限制，最长100
		obj.set(group + "suggestions", StringUtil.trim(riskInfo.getSuggestion(), 100));
		obj.set(group + OPENVIEW, ResManager.loadKDString("查看详情", "HealthReportFormPlugin_11", "isc-iscb-platform-formplugin", new Object[0]));
		obj.set(group + "risknumber", riskItem.getNumber());
		obj.set(group + "sug", riskInfo.getSuggestion());

	}

	private void recordNormalContent(RiskInfo riskInfo, String group, HealthReportData reportData) {

		int num;
		// 保存正常的信息内容
		String txt = reportData.getGroupNormalTxt(group);
		// Deduplicates by substring. If the description already appears in the group text, neither
		// normalNum nor the group count grows. For example, "A" yields "-A\n" with count 1, and a
		// second "A" is skipped.
		if (!txt.contains(riskInfo.getResultDesc())) {
			reportData.normalNum++;
			num = reportData.getGroupNormalNum(group);
			num++;
			reportData.setGroupNormalNum(group, num);
			txt = txt.concat("-");
			txt = txt.concat(riskInfo.getResultDesc());
			txt = txt.concat("\n");
			reportData.setGroupNormalTxt(group, txt);
		}

	}

	private void recordRiskRankNum(RiskInfo riskInfo, HealthReportData reportData) {

		// Reached only with a non-null rank, because a null would fail the enum switch. Normal
		// falls to default here because recordNormalContent counts it separately.
		switch (riskInfo.getRiskRank()) {
		case Critical:
			reportData.higNum++;
			break;
		case Warn:
			reportData.medNum++;
			break;
		case Recommend:
			reportData.lowNum++;
			break;
		case NoSuggestion:
			reportData.careNum++;
			break;
		default:
			break;
		}

	}

	private void setTableVisible(HealthReportData reportData) {
		List<AnchorItems> list = new ArrayList<>();
		// The anchor list always starts with the "return" item. A group gets an anchor, labelled
		// from HealthReportData.anchorItemMap, when it has risk rows or normal items.
		list.add(new AnchorItems("return", ResManager.loadKDString("返回", "HealthReportFormPlugin_13", "isc-iscb-platform-formplugin", new Object[0]), null));
		for (GroupEnum group : GroupEnum.values()) {
			DynamicObjectCollection entry_dc = getModel().getEntryEntity(group + ENTITY);
			if (!entry_dc.isEmpty()) {
				getView().setVisible(Boolean.TRUE, new String[] { group + ENTITY });
				getView().setVisible(Boolean.TRUE, new String[] { group.name() });
				// Rows are sorted and colored before updateView, so the grid shows them in rank
				// order.
				sortAndSetColor(group.name(), entry_dc);
				getView().updateView(group + ENTITY);
				list.add(new AnchorItems(group.name(), HealthReportData.anchorItemMap.get(group.name()), null));
			} else {
				// The grid is hidden when it has no rows. The group block still shows its normal
				// summary if any check in it was normal.
				getView().setVisible(Boolean.FALSE, new String[] { group + ENTITY });
				// 既无异常也无正常项时，整组不显示
				if (reportData.getGroupNormalNum(group.name()) == 0) {
					getView().setVisible(Boolean.FALSE, new String[] { group.name() });
				} else {
					getView().setVisible(Boolean.TRUE, new String[] { group.name() });
					list.add(new AnchorItems(group.name(), HealthReportData.anchorItemMap.get(group.name()), null));
				}
			}
		}
		AnchorControl anchorCtl1 = getView().getControl("anchorcontrolap");
		anchorCtl1.addItems(list);

	}

	private void sortAndSetColor(String group, DynamicObjectCollection entry_dc) {
		entry_dc.sort(new Comparator<DynamicObject>() {
			@Override
			public int compare(DynamicObject o1, DynamicObject o2) {
				// Ordinals are compared as strings, so the order follows the ordinal while the
				// ordinals are single digits.
				return D.s(o1.get(group + "type")).compareTo(D.s(o2.get(group + "type")));
			}
		});

		// Styles are built after sorting, so each style's row index matches the row's sorted
		// position.
		List<CellStyle> cellStyleList = new ArrayList<CellStyle>();

		for (int i = 0; i < entry_dc.getRowCount(); i++) {
			setCellColor(i, ((DynamicObject) entry_dc.get(i)).getString(group + "type"), cellStyleList,
					group + "type");
		}
		EntryGrid entryGrid = getView().getControl(group + ENTITY);
		entryGrid.setCellStyle(cellStyleList);
	}

	private void setCellColor(int index, String riskStr, List<CellStyle> cellStyleList, String field) {
		CellStyle cellStyle = new CellStyle();
		cellStyle.setRow(index);// 第几行
		cellStyle.setFieldKey(field);// 字段标识
		// Critical rows get red, Warn orange and Recommend grey. Any other value, such as
		// NoSuggestion, still adds a style but with no foreground color.
		if (D.s(RiskRank.Critical.ordinal()).equals(riskStr)) {
			cellStyle.setForeColor(CRITICALCOLOR);// 设置前景颜色
		} else if (D.s(RiskRank.Warn.ordinal()).equals(riskStr)) {
			cellStyle.setForeColor(WARNCOLOR);// 设置前景颜色
		} else if (D.s(RiskRank.Recommend.ordinal()).equals(riskStr)) {
			cellStyle.setForeColor(RECOMMENDCOLOR);// 设置前景颜色
		}
		cellStyleList.add(cellStyle);
	}

	@Override
	public void confirmCallBack(final MessageBoxClosedEvent evt) {
		super.confirmCallBack(evt);
	}

	@Override
	public void beforeBindData(EventObject e) {
		// Only data binding sets the declaration text; refresh leaves it as it is.
		getModel().setValue("textfield1", ResManager.loadKDString("特别声明：健康度检测服务由集成服务云提供，该报告仅针对集成管理模块所涵盖的功能进行健康度检测。所有检测内容均来自本账套静态系统数据，未对敏感数据进行读取、埋点、记录。", "HealthReportFormPlugin_19", "isc-iscb-platform-formplugin", new Object[0]));
		HealthReportData reportData = new HealthReportData();

		loadCheckTime();
		// clearReportData must run before loadReportData, because recordNormalContent calls
		// contains on the group text, which is set to "" here.
		clearReportData(reportData);
		loadReportData(reportData);
		// 设置哪些地方不显示
		setTableVisible(reportData);
		// 绘制图表
		drawChart(reportData);
		// 设置数量数字
		setRankNumbers(reportData);

	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
		super.afterDoOperation(eventArgs);
		// 点击刷新之后，数据的刷新
		if ("refresh".equals(eventArgs.getOperateKey())) {
			HealthReportData reportData = new HealthReportData();
			loadCheckTime();
			clearReportData(reportData);
			loadReportData(reportData);
			setTableVisible(reportData);
			drawChart(reportData);
			setRankNumbers(reportData);
			getView().showSuccessNotification(ResManager.loadKDString("刷新成功。", "HealthReportFormPlugin_14", "isc-iscb-platform-formplugin", new Object[0]));
		}
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent evt) {

		// Clicks with a negative row index are ignored. Only the group whose view-link column
		// matches the clicked field opens anything.
		if (evt.getRowIndex() >= 0) {

			for (GroupEnum group : GroupEnum.values()) {
				if ((group + OPENVIEW).equals(evt.getFieldName())) {
					openCheckDetailForm(evt.getRowIndex(), group + ENTITY, group + "risknumber", group + "sug",
							group + "resultdesc");
				}
			}

		}

	}

	private void openCheckDetailForm(int rowIndex, String entityName, String riskNumber, String sug, String resultdesc) {
		// The key parameters are used to read the row at rowIndex, and sug and resultdesc are then
		// overwritten with the stored values.
		DynamicObjectCollection collection = getModel().getDataEntity(true).getDynamicObjectCollection(entityName);
		String number = collection.get(rowIndex).getString(riskNumber);
		resultdesc = collection.get(rowIndex).getString(resultdesc);
		sug = collection.get(rowIndex).getString(sug);
		RiskItem riskItem = Util.getRiskItem(number);
		// 选择跳转方式
		RiskHandler riskHandler = RiskHandlers.getHandler(number);
		// "showDetail" passes the risk number, description and full suggestion to
		// isc_check_detail. "showList" and "showForm" open the risk item's own entity. Any other
		// detail type does nothing.
		switch (riskHandler.getDetailType()) {
		// 弹框展示详情
		case "showDetail":

			Map<String, Object> params = new HashMap<String, Object>();
			params.put("risknumber", number);
			params.put("resultdesc", resultdesc);
			params.put("sug", sug);
			FormOpener.showForm(this, "isc_check_detail", params);
			break;
		// 跳转列表数据
		case "showList":
			FormOpener.showList(this, riskItem.getEntity(), null);
			break;
		// 跳转表单
		case "showForm":
			FormOpener.showForm(this, riskItem.getEntity(), null);
			break;

		default:
			break;
		}

	}

	@Override
	public void entryGridBindData(EntryGridBindDataEvent e) {
		EntryGridBindDataListener.super.entryGridBindData(e);
		EntryGrid entryGrid = (EntryGrid) e.getSource();
		String entryKey = entryGrid.getEntryKey();
		// The group key is the entry key with every "entity" removed. Re-sorting and recoloring on
		// each bind keeps the cell styles aligned with the rows shown.
		String group = entryKey.replace("entity", "");
		DynamicObjectCollection entry_dc = getModel().getEntryEntity(entryKey);
		sortAndSetColor(group, entry_dc);
	}

}
