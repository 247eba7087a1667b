/*
 * Feeds a dashboard card that shows success and failure counts, with a pie chart each, for data
 * copy executions, service-flow process instances, API invocations and message tasks within a time
 * window. afterCreateNewData seeds the model with a 36-hour window, and beforeBindData reads that
 * window back to draw the first view. A date_list change stores a type code in the page cache and
 * redraws. Later clicks rebuild the window from that cached code, then either redraw or open a
 * filtered bill list. Each redraw shares one ISCB connection across four query groups, writes the
 * counts to model fields and styles the pie charts.
 */
package kd.isc.iscb.formplugin.dc.home.newpage;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.chart.ItemValue;
import kd.bos.form.chart.PieChart;
import kd.bos.form.chart.PieSeries;
import kd.bos.form.chart.Position;
import kd.bos.form.chart.XAlign;
import kd.bos.form.chart.YAlign;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;

public class SuccessRateCardFormPlugin extends AbstractFormPlugin {

    /**
     * Model property keys for the window bounds; afterCreateNewData writes them and beforeBindData
     * reads them.
     */
    private static final String START_TIME = "start_time";
    private static final String END_TIME = "end_time";

    /**
     * Each key registered here is one of the keys that click dispatches on, so a pane left out
     * here never reaches click.
     */
    @Override
    public void registerListener(EventObject e) {
        addClickListeners(new String[]{"refreshview"});

        Container dc_success_pane = this.getView().getControl("dc_success_pane");
        dc_success_pane.addClickListener(this);
        Container dc_err_pane = this.getView().getControl("dc_err_pane");
        dc_err_pane.addClickListener(this);

        Container flow_success_pane = this.getView().getControl("flow_success_pane");
        flow_success_pane.addClickListener(this);
        Container flow_err_pane = this.getView().getControl("flow_err_pane");
        flow_err_pane.addClickListener(this);

        Container api_success_pane = this.getView().getControl("api_success_pane");
        api_success_pane.addClickListener(this);
        Container api_err_pane = this.getView().getControl("api_err_pane");
        api_err_pane.addClickListener(this);

        Container mq_success_pane = this.getView().getControl("mq_success_pane");
        mq_success_pane.addClickListener(this);
        Container mq_err_pane = this.getView().getControl("mq_err_pane");
        mq_err_pane.addClickListener(this);

    }

    /**
     * Runs before beforeBindData, so the window stored here is the one used for the first draw.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.beforeBindData(e);
        //初始化当前时间
        getModel().setValue(START_TIME, getStartTime(36));
        getModel().setValue(END_TIME, getEndTime());

    }

    private Date getEndTime() {
        return new Date();
    }

    /**
     * The window start is computed from the current clock, so two calls moments apart give
     * slightly different starts.
     */
    private Date getStartTime(int hour) {
        // Works in whole seconds and drops the sub-second part of now; the largest span, 8760
        // hours, gives 31,536,000 seconds, which still fits in the int product.
        long mills = System.currentTimeMillis() / 1000 - (hour * 60 * 60);
        return new Date(mills * 1000L);
    }


    /**
     * The window is rebuilt from the clock on every click, so a pane opened later shows records up
     * to the moment of the click, not up to the last redraw.
     */
    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        String datetype = getPageCache().get("datetype");
        // With no cached code the window falls back to 36 hours, the same default that getDateDesc
        // uses for the caption; a cached "7" gives D.i 7, so 168 hours.
        Date start_time = getStartTime(datetype == null ? 36 : convertTypeToHour(D.i(datetype)));
        Date end_time = getEndTime();

        // This check stands apart from the pane chain below, but the keys differ, so at most one
        // branch runs per click.
        if ("refreshview".equals(key)) {
            showViews(start_time, end_time);
            refreshTimeLabel();
        }

        // Both S and P count as finished here, the same set that showExecutionView counts, so the
        // list matches the chart's finished slice.
        if ("dc_success_pane".equals(key)) {
            QFilter filter = new QFilter("state", "in", Arrays.asList("S", "P"));
            addTimeFilter(start_time, end_time, filter, "modifytime");
            FormOpener.openBillListAddAppId(this, "isc_data_copy_execution", getCaption(ResManager.loadKDString("完成/部分成功的执行结果", "SuccessRateCardFormPlugin_5", "isc-iscb-platform-formplugin", new Object[0])), Collections.singletonList(filter));
        }
        if ("dc_err_pane".equals(key)) {
            QFilter filter = new QFilter("state", "=", "F");
            addTimeFilter(start_time, end_time, filter, "modifytime");
            FormOpener.openBillListAddAppId(this, "isc_data_copy_execution", getCaption(ResManager.loadKDString("已失败的执行结果", "SuccessRateCardFormPlugin_6", "isc-iscb-platform-formplugin", new Object[0])), Collections.singletonList(filter));

        } else if ("flow_success_pane".equals(key)) {
            QFilter filter = new QFilter("state", "=", "Complete");
            addTimeFilter(start_time, end_time, filter, "created_time");
            FormOpener.openBillListAddAppId(this, "isc_sf_proc_inst", getCaption(ResManager.loadKDString("已结束的流程实例", "SuccessRateCardFormPlugin_7", "isc-iscb-platform-formplugin", new Object[0])), Collections.singletonList(filter));

        } else if ("flow_err_pane".equals(key)) {
            QFilter filter = new QFilter("state", "=", "Failed");
            addTimeFilter(start_time, end_time, filter, "created_time");
            FormOpener.openBillListAddAppId(this, "isc_sf_proc_inst", getCaption(ResManager.loadKDString("已失败的流程实例", "SuccessRateCardFormPlugin_8", "isc-iscb-platform-formplugin", new Object[0])), Collections.singletonList(filter));
        } else if ("api_success_pane".equals(key) || "api_err_pane".equals(key)) {
            // The API panes open the list with no caption or filter, so it is not limited to the
            // current window.
            FormOpener.openBillListAddAppId(this, "isc_api_invoke_stat", null, null);
        } else if ("mq_success_pane".equals(key)) {
            QFilter filter = new QFilter("state", "=", "S");
            addTimeFilter(start_time, end_time, filter, "created_time");
            FormOpener.openBillListAddAppId(this, "isc_mq_bill_data_task", getCaption(ResManager.loadKDString("成功的单据消息集成任务", "SuccessRateCardFormPlugin_9", "isc-iscb-platform-formplugin", new Object[0])), Collections.singletonList(filter));
        } else if ("mq_err_pane".equals(key)) {
            QFilter filter = new QFilter("state", "=", "F");
            addTimeFilter(start_time, end_time, filter, "created_time");
            FormOpener.openBillListAddAppId(this, "isc_mq_bill_data_task", getCaption(ResManager.loadKDString("失败的单据消息集成任务", "SuccessRateCardFormPlugin_10", "isc-iscb-platform-formplugin", new Object[0])), Collections.singletonList(filter));
        }

    }

    /**
     * The interval is half-open, [start, end), matching the >= and < bounds in the SQL, so the
     * list rows are the same rows that were counted.
     */
    private void addTimeFilter(Date start_time, Date end_time, QFilter filter, String time) {
        filter.and(new QFilter(time, ">=", start_time));
        filter.and(new QFilter(time, "<", end_time));
    }

    /**
     * Joins the window label and the description through a localized two-slot pattern, e.g. the
     * 7-day label followed by the failed-results text.
     */
    private String getCaption(String desc) {
        return String.format(ResManager.loadKDString("%1$s%2$s", "SuccessRateCardFormPlugin_12", "isc-iscb-platform-formplugin", new Object[0]), getDateDesc(), desc);
    }

    /**
     * Codes other than 1, 7, 30 and 365 give an empty prefix here, while convertTypeToHour throws
     * on them.
     */
    private String getDateDesc() {
        if (getPageCache().get("datetype") == null) {
            return ResManager.loadKDString("近36小时", "FocusViewCardFormPlugin_6", "isc-iscb-platform-formplugin", new Object[0]);
        }
        switch (D.i(getPageCache().get("datetype"))) {
            case 1:
                return ResManager.loadKDString("近36小时", "FocusViewCardFormPlugin_6", "isc-iscb-platform-formplugin", new Object[0]);
            case 7:
                return ResManager.loadKDString("近7天", "FocusViewCardFormPlugin_7", "isc-iscb-platform-formplugin", new Object[0]);
            case 30:
                return ResManager.loadKDString("近30天", "FocusViewCardFormPlugin_8", "isc-iscb-platform-formplugin", new Object[0]);
            case 365:
                return ResManager.loadKDString("近一年", "FocusViewCardFormPlugin_9", "isc-iscb-platform-formplugin", new Object[0]);

        }
        return "";
    }


    /**
     * Maps the cached type code to a span in hours; code 1 stands for 36 hours, not 24, matching
     * the today case in refreshView.
     */
    private int convertTypeToHour(int type) {
        switch (type) {
            case 1:
                return 36;
            case 7:
                return 168;
            case 30:
                return 720;
            case 365:
                return 8760;
            default:
                throw new IscBizException(String.format(ResManager.loadKDString("不支持的type:%s转换，请传入1,7,30,365进行转换", "SuccessRateCardFormPlugin_0", "isc-iscb-platform-formplugin", new Object[0]), type));
        }
    }

    private void refreshTimeLabel() {
        Label label = this.getView().getControl("refreshtimelabel");
        label.setText(D.format(new Date(), "yyyy-MM-dd HH:mm:ss"));
    }


    /**
     * Draws from the window stored in the model, not from the clock, so the first view covers
     * exactly the seeded range.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Date start_time = (Date) getModel().getValue(START_TIME);
        Date end_time = (Date) getModel().getValue(END_TIME);
        showViews(start_time, end_time);
        refreshTimeLabel();
    }

    /**
     * Only date_list drives a redraw; other property changes are ignored.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if ("date_list".equals(name)) {
            refreshView(e);
        }
    }

    private void refreshViewByHour(int hour) {
        //初始化刷新时间
        Date start_time = getStartTime(hour);
        Date end_time = getEndTime();
        showViews(start_time, end_time);
        refreshTimeLabel();
    }

    /**
     * Only the first change entry is read; a null change set leaves the view and cached code
     * untouched.
     */
    private void refreshView(PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();
        if (changeSet != null) {
            String newValue = D.s(changeSet[0].getNewValue());
            switch (newValue) {
                case "today": {
                    // The cached code must match the hours passed below, since click later turns
                    // the code back into hours through convertTypeToHour.
                    getPageCache().put("datetype", "1");
                    refreshViewByHour(36);
                    break;
                }
                case "seven": {
                    getPageCache().put("datetype", "7");
                    refreshViewByHour(168);
                    break;
                }
                case "thirty": {
                    getPageCache().put("datetype", "30");
                    refreshViewByHour(720);
                    break;
                }
                case "year": {
                    getPageCache().put("datetype", "365");
                    refreshViewByHour(8760);
                    break;
                }
                default:
                    // Any other value throws before the cache is written, so the previous code
                    // stays in effect.
                    throw new IscBizException(String.format(ResManager.loadKDString("不支持的日期date_list:%s，请选择today,seven,thirty,year这些类型", "SuccessRateCardFormPlugin_1", "isc-iscb-platform-formplugin", new Object[0]), newValue));
            }
        }
    }

    /**
     * Binds start then end as SQL TIMESTAMP values, matching the two placeholders, in that order,
     * in every query below.
     */
    private void showViews(Date start_time, Date end_time) {
        List<Object> valuesDay = new ArrayList<>(2);
        List<Integer> typesDay = new ArrayList<>(2);
        typesDay.add(Types.TIMESTAMP);
        typesDay.add(Types.TIMESTAMP);
        Timestamp tod = D.t(start_time);
        Timestamp next = D.t(end_time);
        valuesDay.add(tod);
        valuesDay.add(next);
        showViews(valuesDay, typesDay);
    }

    /**
     * One connection serves all four views in turn and is closed in finally even if a query or
     * chart fails midway.
     */
    private void showViews(List<Object> valuesDay, List<Integer> typesDay) {
        Connection cn = TX.__getConnection("ISCB", true);
        try {
            showExecutionView(cn, valuesDay, typesDay);
            showProcInstView(cn, valuesDay, typesDay);
            showApiView(cn, valuesDay, typesDay);
            showMqView(cn, valuesDay, typesDay);
        } finally {
            DbUtil.close(cn);
        }
    }


    /**
     * Each returned row is one instance, so the counts come from tallying rows; e.g. Failed,
     * Complete, Complete gives 1 failed and 2 finished.
     */
    private void showProcInstView(Connection cn, List<Object> valuesDay, List<Integer> typesDay) {
        ObjectReader<DataRow> reader = null;
        int finishCount = 0;
        int errCount = 0;
        try {
            reader = getProcInstStateGroup(cn, valuesDay, typesDay);
            DataRow row = reader.read();
            while (row != null) {
                String state = D.s(row.get("fstate"));
                if ("Failed".equals(state)) {
                    errCount += 1;
                } else if ("Complete".equals(state)) {
                    finishCount += 1;
                }
                row = reader.read();
            }
        } finally {
            DbUtil.close(reader);
        }
        //获取数量
        DataRow row = getProcInstNum(cn, valuesDay, typesDay);
        // This total counts every state in the window, so it can exceed finished plus failed.
        long proc_num = D.i(row.get("num"));
        getModel().setValue("proc_finish_count", finishCount);
        getModel().setValue("proc_err_count", errCount);
        getModel().setValue("proc_inst_count", proc_num);
        drawChart(finishCount, errCount, "proc_piechartap"
                , ResManager.loadKDString("已结束", "SuccessRateCardFormPlugin_13", "isc-iscb-platform-formplugin", new Object[0])
                , ResManager.loadKDString("已失败", "SuccessRateCardFormPlugin_14", "isc-iscb-platform-formplugin", new Object[0]));
    }

    /**
     * All counts come from one summed row of the runtime statistics table.
     */
    private void showApiView(Connection cn, List<Object> valuesDay, List<Integer> typesDay) {
        DataRow row = getApiInvokeData(cn, valuesDay, typesDay);
        int api_total_count = D.i(row.get("api_total_count"));
        int api_failed_count = D.i(row.get("api_failed_count"));
        //这个是成功的。接口调用表里面没有记录成功的值
        int api_success_count = api_total_count - api_failed_count;
        getModel().setValue("api_success_count", api_success_count);
        getModel().setValue("api_err_count", api_failed_count);
        getModel().setValue("api_invoke_count", api_total_count);
        drawChart(api_success_count, api_failed_count, "api_piechartap"
                , ResManager.loadKDString("成功", "SuccessRateCardFormPlugin_2", "isc-iscb-platform-formplugin", new Object[0])
                , ResManager.loadKDString("失败", "SuccessRateCardFormPlugin_3", "isc-iscb-platform-formplugin", new Object[0]));

    }

    /**
     * The rows are grouped per state, so each row already carries its count in num instead of
     * being one record.
     */
    private void showMqView(Connection cn, List<Object> valuesDay, List<Integer> typesDay) {
        List<DataRow> dataRows = getMqData(cn, valuesDay, typesDay);
        int finishCount = 0;
        int errCount = 0;
        for (DataRow dataRow : dataRows) {
            String state = D.s(dataRow.get("fstate"));
            if ("F".equals(state)) {
                errCount = D.i(dataRow.get("num"));
            } else if ("S".equals(state)) {
                finishCount += D.i(dataRow.get("num"));
            }
        }
        //字段流量的单位是字节，需要转换成MB
        BigDecimal mqBytes = D.n(DbUtil.executeScalar(cn, "select SUM(fmq_published_bytes + fmq_consumed_bytes)/1048576 from T_ISCB_RUNTIME_STAT  where fcreated_time>=? and fcreated_time<?;"
                , valuesDay, typesDay));
        // The byte total is the sum of published plus consumed bytes for the window, divided by
        // 1048576 (2^20) in the SQL itself.
        getModel().setValue("mq_success_count", finishCount);
        getModel().setValue("mq_err_count", errCount);
        getModel().setValue("mq_sum_bytes", mqBytes);
        drawChart(finishCount, errCount, "mq_piechartap"
                , ResManager.loadKDString("成功", "SuccessRateCardFormPlugin_2", "isc-iscb-platform-formplugin", new Object[0])
                , ResManager.loadKDString("失败", "SuccessRateCardFormPlugin_3", "isc-iscb-platform-formplugin", new Object[0]));
    }

    /**
     * Counts come from row-by-row tallying; e.g. rows F, S, P, S give 1 failed and 3 finished.
     */
    private void showExecutionView(Connection cn, List<Object> valuesDay, List<Integer> typesDay) {
        //获取结束的和失败的数量
        ObjectReader<DataRow> reader = null;
        int finishCount = 0;
        int errCount = 0;
        try {
            reader = getExecutionStateGroup(cn, valuesDay, typesDay);
            DataRow row = reader.read();
            while (row != null) {
                String state = D.s(row.get("fstate"));
                if ("F".equals(state)) {
                    errCount += 1;
                } else if ("S".equals(state) || "P".equals(state)) {
                    finishCount += 1;
                }
                row = reader.read();
            }
        } finally {
            DbUtil.close(reader);
        }
        //拉取成功的记录;
        DataRow row = getExecutionSuccessCount(cn, valuesDay, typesDay);
        // This sums fsuccess_count over every execution in the window, whatever its state, so it
        // is not the same figure as the finished count.
        long exec_success_count = D.i(row.get("success_count"));
        getModel().setValue("exec_finish_count", finishCount);
        getModel().setValue("exec_err_count", errCount);
        getModel().setValue("exec_success_count", exec_success_count);
        drawChart(finishCount, errCount, "exec_piechartap"
                , ResManager.loadKDString("已结束", "SuccessRateCardFormPlugin_13", "isc-iscb-platform-formplugin", new Object[0])
                , ResManager.loadKDString("已失败", "SuccessRateCardFormPlugin_14", "isc-iscb-platform-formplugin", new Object[0]));
    }

    /**
     * Returns a reader that the caller must close; the state filter limits rows to those tallied
     * by showExecutionView.
     */
    private ObjectReader<DataRow> getExecutionStateGroup(Connection cn, List<Object> valuesDay, List<Integer> typesDay) {
        String sql = "select fstate  from t_isc_data_copy_execution where fstate in ('F' , 'S' , 'P') and  fmodifytime >= ? and fmodifytime < ?  ";
        return DbUtil.executeQuery(cn, sql, valuesDay, typesDay);
    }

    /**
     * Returns a single row with the sum aliased success_count, which is the name showExecutionView
     * reads.
     */
    private DataRow getExecutionSuccessCount(Connection cn, List<Object> valuesDay, List<Integer> typesDay) {
        String sql = "select sum(fsuccess_count) as success_count  from t_isc_data_copy_execution where fmodifytime >= ? and fmodifytime < ?  ";
        return DbUtil.executeRow(cn, sql, valuesDay, typesDay);
    }

    /**
     * Returns a reader the caller closes; it filters on creation time, unlike executions, which
     * use modify time.
     */
    private ObjectReader<DataRow> getProcInstStateGroup(Connection cn, List<Object> valuesDay, List<Integer> typesDay) {
        String sql = "select fstate  from t_isc_sf_proc_inst where  fstate  in ('Failed' , 'Complete') and  fcreated_time >=? and fcreated_time < ?";
        return DbUtil.executeQuery(cn, sql, valuesDay, typesDay);
    }

    /**
     * Counts all instances created in the window, with no state filter.
     */
    private DataRow getProcInstNum(Connection cn, List<Object> valuesDay, List<Integer> typesDay) {
        String sql = "select count(*) as num  from t_isc_sf_proc_inst where fcreated_time >= ? and fcreated_time < ?  ";
        return DbUtil.executeRow(cn, sql, valuesDay, typesDay);
    }

    /**
     * The aliases api_total_count and api_failed_count are the keys showApiView reads.
     */
    private DataRow getApiInvokeData(Connection cn, List<Object> valuesDay, List<Integer> typesDay) {
        String sql = "select sum(fapi_total_count) as api_total_count ,sum(fapi_failed_count) as api_failed_count    from  t_iscb_runtime_stat where fcreated_time>=? and fcreated_time<?";
        return DbUtil.executeRow(cn, sql, valuesDay, typesDay);
    }

    /**
     * Grouping by state lets showMqView read the success and failure counts directly from the num
     * column.
     */
    private List<DataRow> getMqData(Connection cn, List<Object> valuesDay, List<Integer> typesDay) {
        String sql = "select  fstate,count(*) as num from  t_iscb_biz_execution where fcreated_time>=? and fcreated_time<?  group by fstate;";
        return DbUtil.executeList(cn, sql, valuesDay, typesDay);
    }

    /**
     * Only non-zero slices are added, so a zero count leaves no empty wedge; when both are zero, a
     * grey "no data" item stands in.
     */
    private void drawChart(int success, int err, String key, String successDesc, String errDesc) {
        PieChart pieChart = getControl(key);
        PieSeries series = pieChart.createSeries(ResManager.loadKDString("百分比", "SuccessRateCardFormPlugin_11", "isc-iscb-platform-formplugin", new Object[0]));
        //数据，主要是成功和失败和无数据
        ItemValue[] itemValues = new ItemValue[3];
        // The two items are built in any case, but only those passing the checks below are added
        // to the series.
        itemValues[0] = new ItemValue(successDesc, success, "#40A9FF");
        itemValues[1] = new ItemValue(errDesc, err, "#F57582");
        if (success != 0) {
            series.addData(itemValues[0]);
        }
        if (err != 0) {
            series.addData(itemValues[1]);
        }
        // The placeholder slot stays null unless both counts are zero.
        if (success == 0 && err == 0) {
            itemValues[2] = new ItemValue(ResManager.loadKDString("无数据", "SuccessRateCardFormPlugin_4", "isc-iscb-platform-formplugin", new Object[0]), 0, "#999999");
            series.addData(itemValues[2]);
        }
        //隐藏扇区标签
        kd.bos.form.chart.Label label = new kd.bos.form.chart.Label();
        label.setShow(false);
        label.setPosition(Position.inside);
        series.setLabel(label);
        //计算成功率，无数据时为-1
        int rate = -1;
        // Guards the division; with no data the rate stays -1, which setChartStyle turns into an
        // empty title.
        if (success + err != 0) {
            // Example: 3 successes and 1 failure give 3 * 1.0 / 4 * 100 = 75.0, which D.i converts
            // for the title.
            rate = D.i(success * 1.0 / (success + err) * 100);
        }
        setChartStyle(pieChart, series, rate);
        pieChart.refresh();
    }

    /**
     * The rate appears as the chart title, centred on both axes, so it sits in the middle of the
     * ring.
     */
    private void setChartStyle(PieChart pieChart, PieSeries series, int rate) {
        //设置标题
        pieChart.setShowTitle(true);
        pieChart.setTitleAlign(XAlign.center, YAlign.center);
        // -1 is the no-data sentinel from drawChart and gives a blank title instead of "-1%".
        if (rate != -1) {
            pieChart.setName(new LocaleString(rate + "%"));
        } else {
            pieChart.setName(new LocaleString(""));
        }
        //高亮样式
        Map<String, Object> label = new HashMap<>();
        label.put("show", true);
        label.put("fontSize", 40);
        label.put("fontWeight", "bold");
        series.setPropValue("emphasis", label);
        series.setPropValue("borderRadius", 10);
        //设置样式
        Map<String, Object> normal = new HashMap<>();
        normal.put("borderRadius", 20);
        normal.put("borderColor", "#fff");
        normal.put("borderWidth", 2);
        //itemstyle
        Map<String, Object> itemStyle = new HashMap<>();
        itemStyle.put("normal", normal);
        itemStyle.put("borderRadius", 10);
        // The border settings sit under both a nested normal entry and the item style itself, so
        // the series carries both forms.
        series.setPropValue("itemStyle", itemStyle);
        //设置半径
        series.setRadius("40%", "70%");
        //设置显示工具提示
        pieChart.setShowTooltip(true);
        //设置图例位置
        pieChart.setLegendAlign(XAlign.center, YAlign.top);
        //不显示图例
        pieChart.setShowLegend(false);
    }
}
