/*
 * Drives a dashboard card that counts failed, successful or running records of data-copy
 * executions, event logs, API logs, business-message tasks and flow instances inside a recent time
 * window, and opens a matching filtered list when a count tile is clicked. The page cache holds
 * the shared state: "type" keeps the selected tab key (suc_log, err_log or running_task) and
 * "datetype" keeps the chosen period as a day code. Tab selection, the date_list dropdown and the
 * vectorap11 control all lead into setCountByHour. setCountByHour builds a start, end and state
 * parameter list, runs COUNT queries over one ISCB connection and writes the totals into model
 * fields. click rebuilds the same window from the cache to filter the list it opens.
 */
package kd.isc.iscb.formplugin.dc.home.newpage;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.log.EventFailTotalUtil;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public class FocusViewCardFormPlugin extends AbstractFormPlugin implements TabSelectListener {

    /**
     * Keys of the model date fields; afterCreateNewData fills them and beforeBindData reads them
     * for the first summary.
     */
    private static final String START_TIME = "start_time";
    private static final String END_TIME = "end_time";
    /**
     * Tab control whose tab keys are passed straight to setCountByHour, so they must equal
     * SUC_LOG, ERR_LOG or RUNNING_TASK to produce counts.
     */
    private static final String TABAP = "tabap";
    /**
     * Tab keys, also stored in the page cache under "type" and mapped in click to the state codes
     * S, F and R.
     */
    private static final String SUC_LOG = "suc_log";
    private static final String ERR_LOG = "err_log";
    private static final String RUNNING_TASK = "running_task";
    private static final String EXEC_SELECT = "exec_select";
    /**
     * Count tile containers; click dispatches on the key prefix (dc, event, api, msg, flow), so a
     * new tile needs a key starting with one of these to open a list.
     */
    private static final String DC_LOG = "dc_log";
    private static final String EVENT_LOG = "event_log";
    private static final String API_LOG = "api_log";
    private static final String MSG_LOG = "msg_log";
    private static final String FLOW_LOG = "flow_inst";
    private static final String DC_SU = "dc_su";
    private static final String API_SU = "api_su";
    private static final String MSG_SU = "msg_su";
    private static final String FLOW_SU = "flow_su";
    private static final String DC_RUN = "dc_run";
    private static final String API_RUNLOG = "api_runlog";
    private static final String FLOW_INSTRUN = "flow_instrun";
    /**
     * Period dropdown whose values are handled in changeCount.
     */
    private static final String DATE_LIST = "date_list";
    /**
     * Clicking this control recounts the current tab without opening a list.
     */
    private static final String VECTORAP = "vectorap11";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Tab tab = this.getView().getControl(TABAP);
        tab.addTabSelectListener(this);
        Container dcLogContainer = this.getView().getControl(DC_LOG);
        dcLogContainer.addClickListener(this);
        Container eventLogContainer = this.getView().getControl(EVENT_LOG);
        eventLogContainer.addClickListener(this);
        Container apiLogContainer = this.getView().getControl(API_LOG);
        apiLogContainer.addClickListener(this);
        Container msgLogContainer = this.getView().getControl(MSG_LOG);
        msgLogContainer.addClickListener(this);
        Container flowLogContainer = this.getView().getControl(FLOW_LOG);
        flowLogContainer.addClickListener(this);
        Container dcSuContainer = this.getView().getControl(DC_SU);
        dcSuContainer.addClickListener(this);
        Container apiSuContainer = this.getView().getControl(API_SU);
        apiSuContainer.addClickListener(this);
        Container msgSuContainer = this.getView().getControl(MSG_SU);
        msgSuContainer.addClickListener(this);
        Container flowSuContainer = this.getView().getControl(FLOW_SU);
        flowSuContainer.addClickListener(this);
        Container dcRunContainer = this.getView().getControl(DC_RUN);
        dcRunContainer.addClickListener(this);
        Container apiRunlogContainer = this.getView().getControl(API_RUNLOG);
        apiRunlogContainer.addClickListener(this);
        Container flowInstrunContainer = this.getView().getControl(FLOW_INSTRUN);
        flowInstrunContainer.addClickListener(this);
        // Registers the remaining controls by key through the inherited helper; of these, click
        // acts on vectorap11.
        addClickListeners(START_TIME, END_TIME, EXEC_SELECT, VECTORAP);
    }

    @Override
    public void beforeBindData(EventObject e) {
        // afterCreateNewData fills these fields with the last 36 hours.
        Date start_time = (Date) this.getModel().getValue(START_TIME);
        Date end_time = (Date) this.getModel().getValue(END_TIME);
        // The first view shows failed counts, the same default that other paths use when no type
        // is cached.
        summaryView(start_time, end_time);
        refreshTimeLabel();

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.beforeBindData(e);
        // 36 hours matches the period used elsewhere for datetype 1 or for no datetype at all.
        this.getModel().setValue(START_TIME, getStartTime(36));
        this.getModel().setValue(END_TIME, getEndTime());
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // Both values come from the page cache written by setCountByHour and changeCount; either
        // may be null before a tab or period is picked, hence the defaults.
        String type = getPageCache().get("type");
        String datetype = getPageCache().get("datetype");
        // 默认查询失败的
        String state = "F";

        // 开始时间
        Date start_time = getStartTime(datetype == null ? 36 : convertTypeToHour(D.i(datetype)));
        // 结束时间
        Date end_time = getEndTime();


        // Maps the cached tab key to a state code: suc_log gives S, err_log F, running_task R;
        // with no cached type the F default stays.
        state=getState(type, state, SUC_LOG, "S", ERR_LOG, "F", RUNNING_TASK, "R");
        // Every key starting with dc (dc_log, dc_su, dc_run) lands here; the current tab, not the
        // tile, decides which state is opened.
        if (key.startsWith("dc")){
            // 执行日志
            QFilter filter = new QFilter("state", "=", state);
            // Running records are listed from the execution entity and filtered by modifytime,
            // other states from the execution log by created_time; the same R test picks the
            // entity and the caption below.
            if ("R".equals(state)){
                filter.and(new QFilter("modifytime", ">=", start_time));
                filter.and(new QFilter("modifytime", "<", end_time));
            }else {
                filter.and(new QFilter("created_time", ">=", start_time));
                filter.and(new QFilter("created_time", "<", end_time));
            }
            FormOpener.openBillListAddAppId(this, "R".equals(state) ?"isc_data_copy_execution":"isc_data_copy_exec_log",
                    "R".equals(state) ? getCaption(state, ResManager.loadKDString("执行结果", "FocusViewCardFormPlugin_0", "isc-iscb-platform-formplugin", new Object[0])):getCaption(state, ResManager.loadKDString("执行日志", "FocusViewCardFormPlugin_1", "isc-iscb-platform-formplugin", new Object[0])),
                    Collections.singletonList(filter));
        }else if(key.startsWith("event")){
            // 事件
            Map<String, String> maxFailedMap = EventFailTotalUtil.getMaxFailedDblink(getDateType(datetype));
            Map<String, Object> params = new HashMap<>(3);
            params.put("state", state);
            params.put("start_time", start_time);
            params.put("end_time", end_time);
            params.put("dblink", maxFailedMap.get("dblink"));
            params.put("name", maxFailedMap.get("dbname"));
            FormOpener.showAppIdTabFormWithAppId(this, "isc_con_evt_que", ResManager.loadKDString("失败的事件触发日志", "FocusViewCardFormPlugin_2", "isc-iscb-platform-formplugin", new Object[0]), params, "iscb");
        }else if(key.startsWith("api")){
            // API logs are filtered on their start_time field rather than on created_time.
            QFilter filter = getqFilter(state, start_time, end_time, "start_time");
            FormOpener.openBillListAddAppId(this, "isc_apic_log", getCaption(state, ResManager.loadKDString("集成API日志", "FocusViewCardFormPlugin_3", "isc-iscb-platform-formplugin", new Object[0])), Collections.singletonList(filter));
        }else if(key.startsWith("msg")){
            // 消息
            QFilter filter = getqFilter(state, start_time, end_time, "created_time");
            FormOpener.openBillListAddAppId(this, "isc_mq_bill_data_task", getCaption(state, ResManager.loadKDString("单据消息任务监控", "FocusViewCardFormPlugin_4", "isc-iscb-platform-formplugin", new Object[0])), Collections.singletonList(filter));
        }else if(key.startsWith("flow")){
            // Flow instances use their own state names: S becomes Complete, F becomes Failed,
            // anything else becomes Running; getCaption recognises these names too.
            if ("S".equals(state)){
                state="Complete";
            }else {
                state="F".equalsIgnoreCase(state) ? "Failed":"Running";
            }
            // 流程
            QFilter filter = getqFilter(state, start_time, end_time, "created_time");
            FormOpener.openBillListAddAppId(this, "isc_sf_proc_inst", getCaption(state,ResManager.loadKDString("流程实例", "FocusViewCardFormPlugin_5", "isc-iscb-platform-formplugin", new Object[0])), Collections.singletonList(filter));
        }else if (VECTORAP.equals(key)){
            setCountByHour(type == null ? ERR_LOG : type, datetype == null ? 36 : convertTypeToHour(D.i(datetype)));
        }

    }

    /**
     * Labels the period for list captions; only no datetype, 1, 7 and 30 have a label, so for 90,
     * 365 and 18250 the caption begins with an empty string.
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
            default:
                return "";

        }
    }

    /**
     * Joins the period label, the state label and the entity name; e.g. an API tile on the failed
     * tab with a 7-day period gets the 7-day label, the failed label and the API-log name.
     */
    private String getCaption(String state, String entityName) {
        state = getState(state);

        return String.format(ResManager.loadKDString("%1$s%2$s的%3$s", "FocusViewCardFormPlugin_20", "isc-iscb-platform-formplugin", new Object[0]), getDateDesc(), state, entityName);
    }

    /**
     * Accepts both the short codes S, F, R and the flow names Complete, Failed, Running; any other
     * value yields an empty label.
     */
    private String getState(String state) {
        if ("Complete".equals(state)) {
            return ResManager.loadKDString("已结束", "FocusViewCardFormPlugin_10", "isc-iscb-platform-formplugin", new Object[0]);
        }
        if ("Failed".equals(state)) {
            return ResManager.loadKDString("已失败", "FocusViewCardFormPlugin_11", "isc-iscb-platform-formplugin", new Object[0]);
        }
        if ("Running".equals(state)||"R".equals(state)) {
            return ResManager.loadKDString("执行中", "FocusViewCardFormPlugin_12", "isc-iscb-platform-formplugin", new Object[0]);
        }
        if ("S".equals(state)) {
            return ResManager.loadKDString("成功", "FocusViewCardFormPlugin_13", "isc-iscb-platform-formplugin", new Object[0]);
        }
        if ("F".equals(state)) {
            return ResManager.loadKDString("失败", "FocusViewCardFormPlugin_14", "isc-iscb-platform-formplugin", new Object[0]);
        }

        return "";
    }

    /**
     * Three-way lookup returning the value paired with whichever key equals type, or else the
     * given default; click uses it to turn a tab key into a state code, getFlowInstLog to turn a
     * code into a flow state name.
     */
    private String getState(String type, String state, String sucLog, String sucLog2, String errLog, String errLog2, String runningTask, String runningTask2) {
        // Comparing from the key side tolerates the null type that click passes when no tab has
        // been cached.
        if (sucLog.equals(type)) {
            state = sucLog2;
        } else if (errLog.equals(type)) {
            state = errLog2;
        } else if (runningTask.equals(type)) {
            state = runningTask2;
        }
        return state;
    }

    /**
     * Half-open window, start inclusive and end exclusive, on the field named by the last
     * argument, which callers set to start_time or created_time.
     */
    private QFilter getqFilter(String state, Date start_time, Date end_time, String created_time) {
        QFilter filter = new QFilter("state", "=", state);
        filter.and(new QFilter(created_time, ">=", start_time));
        filter.and(new QFilter(created_time, "<", end_time));
        return filter;
    }

    /**
     * Current time including milliseconds, whereas the start time is cut to whole seconds.
     */
    private Date getEndTime() {
        return new Date();
    }

    private Date getStartTime(int hour) {
        // Works in whole seconds and drops the current milliseconds; hour 36 subtracts 129600
        // seconds. The product is int arithmetic, and the largest input, 438000 hours, gives
        // 1576800000, still below Integer.MAX_VALUE.
        long mills = System.currentTimeMillis() / 1000L - hour * 60 * 60;
        return new Date(mills * 1000L);
    }


    /**
     * Returns 23:59:59 of the current day in the default time zone; the millisecond field keeps
     * its current value because the calendar starts from now.
     */
    public static Date getTodayEndTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        return calendar.getTime();

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();

        // Only the period dropdown triggers a recount; other property changes are ignored.
        if (DATE_LIST.equals(name)) {
            changeCount(e);
        }
    }

    private void changeCount(PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();
        if (changeSet != null) {
            // Only the first change entry is read.
            String newValue = D.s(changeSet[0].getNewValue());
            // Despite its name this holds the cached tab key; without one the failed tab is
            // recounted.
            String dateType = getPageCache().get("type");
            String type = dateType == null ? ERR_LOG : dateType;
            // date_list 控件的控件值 today,seven,thirty,ninety,year,all
            switch (newValue) {
                // Each option stores a day code in the cache and recounts with the matching hours;
                // the codes must stay among those convertTypeToHour accepts, since click and
                // tabSelected rebuild the window from them. today means the last 36 hours.
                case "today":
                    getPageCache().put("datetype", "1");
                    setCountByHour(type, 36);
                    break;
                case "seven":
                    getPageCache().put("datetype", "7");
                    setCountByHour(type, 168);
                    break;
                case "thirty":
                    getPageCache().put("datetype", "30");
                    setCountByHour(type, 720);
                    break;
                case "ninety":
                    getPageCache().put("datetype", "90");
                    setCountByHour(type, 2160);
                    break;
                case "year":
                    getPageCache().put("datetype", "365");
                    setCountByHour(type, 8760);
                    break;
                case "all":
                    // all means 18250 days, that is 438000 hours back from now.
                    getPageCache().put("datetype", "18250");
                    setCountByHour(type, 18250 * 24);
                    break;
                default:
                    // Unknown options throw before the cache is touched, so the previous datetype
                    // stays.
                    throw new IscBizException(String.format(ResManager.loadKDString("不支持的日期date_list:%s，请选择today,seven,thirty,ninety,year,all这些类型", "FocusViewCardFormPlugin_21", "isc-iscb-platform-formplugin", new Object[0]), newValue));
            }
        }
    }

    /**
     * Counts failed records for an explicit window on first bind; unlike setCountByHour it neither
     * caches a type nor refreshes the label itself.
     */
    private void summaryView(Date start_time, Date end_time) {
        List<Object> valuesDay = new ArrayList<>(3);
        List<Integer> typesDay = new ArrayList<>(3);
        // typesDay runs parallel to valuesDay with one type code per placeholder; both timestamps
        // share one code and the state string uses another.
        typesDay.add(93);
        typesDay.add(93);
        Timestamp tod = D.t(start_time);
        Timestamp next = D.t(end_time);
        valuesDay.add(tod);
        valuesDay.add(next);

        //默认展示失败
        typesDay.add(12);
        // The order start, end, state matches the placeholder order of every count query, and
        // index 2 must hold the state because getFlowInstLog replaces it.
        valuesDay.add("F");
        showErrorLog(valuesDay, typesDay);
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String subTabKey = tabSelectEvent.getTabKey();
        // The tab key becomes the cached type inside setCountByHour; the period comes from the
        // cached datetype, or 36 hours if none.
        String datetype = getPageCache().get("datetype");
        setCountByHour(subTabKey, datetype == null ? 36 : convertTypeToHour(D.i(datetype)));
    }

    /**
     * Builds the start, end and state list for a tab and hour count, caches the tab as type, runs
     * that tab's counts and stamps the refresh time; e.g. suc_log with 168 counts successes of the
     * last seven days.
     */
    private void setCountByHour(String subTabKey, int hour) {
        // 开始时间
        Date start_time = getStartTime(hour);

        // 结束时间
        Date end_time = getEndTime();
        List<Object> valuesDay = new ArrayList<>(3);
        List<Integer> typesDay = new ArrayList<>(3);
        typesDay.add(93);
        typesDay.add(93);
        Timestamp tod = D.t(start_time);
        Timestamp next = D.t(end_time);
        valuesDay.add(tod);
        valuesDay.add(next);

        switch (subTabKey) {
            // 成功
            case SUC_LOG:
                getPageCache().put("type", SUC_LOG);
                typesDay.add(12);
                valuesDay.add("S");
                showSuccessLog(valuesDay, typesDay);
                break;
            // 失败
            case ERR_LOG:
                getPageCache().put("type", ERR_LOG);
                typesDay.add(12);
                valuesDay.add("F");
                showErrorLog(valuesDay, typesDay);
                break;
            // 运行中
            case RUNNING_TASK:
                getPageCache().put("type", RUNNING_TASK);
                typesDay.add(12);
                valuesDay.add("R");
                showRunningTask(valuesDay, typesDay);
                break;
            default:
                // An unknown key only shows a tip: the cached type and the counts stay as they
                // were, though the refresh label still updates.
                this.getView().showTipNotification(String.format(ResManager.loadKDString("不存在的日志类型:%s", "FocusViewCardFormPlugin_22", "isc-iscb-platform-formplugin", new Object[0]), subTabKey));
        }
        refreshTimeLabel();
    }

    private void refreshTimeLabel() {

        // The label may be absent from the layout, so a null control is skipped.
        Label label = this.getView().getControl("refreshtimelabel");
        if (label!=null){
            label.setText(D.format(new Date(), "yyyy-MM-dd HH:mm:ss"));
        }
    }

    private void showErrorLog(List<Object> valuesDay, List<Integer> typesDay) {
        // All five counts share one connection that is closed in finally; model fields are written
        // only after every count returns, so a throwing query leaves the previous numbers shown.
        Connection cn = TX.getConnection("ISCB", true);
        try {
            long exec_count = getExecutionLog(cn, valuesDay, typesDay);
            long event_count = getEventLog(cn, valuesDay);
            long api_count = getApiLog(cn, valuesDay, typesDay);
            long mq_count = getMqLog(cn, valuesDay, typesDay);
            // Must stay last: getFlowInstLog rewrites the state entry of valuesDay, which would
            // change the state seen by any later query.
            long flow_count = getFlowInstLog(cn, valuesDay, typesDay);
            this.getModel().setValue("exec_failed", exec_count);
            this.getModel().setValue("event_failed", event_count);
            this.getModel().setValue("api_failed", api_count);
            this.getModel().setValue("mq_failed", mq_count);
            this.getModel().setValue("flow_failed", flow_count);
        } finally {
            DbUtil.close(cn);
        }
    }

    /**
     * The success view sets no event count.
     */
    private void showSuccessLog(List<Object> valuesDay, List<Integer> typesDay) {
        Connection cn = TX.getConnection("ISCB", true);
        try {
            long exec_count = getExecutionLog(cn, valuesDay, typesDay);
            long api_count = getApiLog(cn, valuesDay, typesDay);
            long mq_count = getMqLog(cn, valuesDay, typesDay);
            long flow_count = getFlowInstLog(cn, valuesDay, typesDay);
            this.getModel().setValue("exec_suc", exec_count);
            this.getModel().setValue("api_suc", api_count);
            this.getModel().setValue("mq_suc", mq_count);
            this.getModel().setValue("flow_suc", flow_count);
        } finally {
            DbUtil.close(cn);
        }
    }

    private void showRunningTask(List<Object> valuesDay, List<Integer> typesDay) {
        Connection cn = TX.getConnection("ISCB", true);
        try {
            // Running data copies are counted from the execution table by fstart_time instead of
            // from the execution log; this tab shows no event or message counts.
            long exec_count = getExecutionTask(cn, valuesDay, typesDay);
            long api_count = getApiLog(cn, valuesDay, typesDay);
            long flow_count = getFlowInstLog(cn, valuesDay, typesDay);
            this.getModel().setValue("exec_run", exec_count);
            this.getModel().setValue("api_run", api_count);
            this.getModel().setValue("flow_run", flow_count);
        } finally {
            DbUtil.close(cn);
        }
    }

    /**
     * Removes the state code at index 2 and appends the flow state name (F to Failed, S to
     * Complete, R to Running), so the caller's list keeps three entries but now holds the flow
     * name.
     */
    private long getFlowInstLog(Connection cn, List<Object> valuesDay, List<Integer> typesDay) {
        // 状态码转换为流程实例状态
        String type = D.s(valuesDay.remove(2));
        type=getState(type, type, "F", "Failed", "S", "Complete", "R", "Running");
        valuesDay.add(type);
        String sql = "select  count(*) from t_isc_sf_proc_inst  where  fcreated_time >= ? and fcreated_time < ? and fstate = ? ;";
        return DbUtil.executeCount(cn, sql, valuesDay, typesDay);
    }

    private long getExecutionTask(Connection cn, List<Object> valuesDay, List<Integer> typesDay) {
        String sql = "select count(*) count from t_isc_data_copy_execution where fstart_time >= ? and fstart_time < ? and FSTATE=?;";
        return DbUtil.executeCount(cn, sql, valuesDay, typesDay);
    }

    private long getMqLog(Connection cn, List<Object> valuesDay, List<Integer> typesDay) {
        String sql = "select count(*) count from t_iscb_biz_execution where fcreated_time >= ? and fcreated_time < ? and FSTATE = ? ;";
        return DbUtil.executeCount(cn, sql, valuesDay, typesDay);
    }

    private long getApiLog(Connection cn, List<Object> valuesDay, List<Integer> typesDay) {
        String sql = "select count(*)  from t_iscb_apic_log where  FSTART_TIME >= ? and FSTART_TIME < ? and FSTATE = ? ;";
        return DbUtil.executeCount(cn, sql, valuesDay, typesDay);
    }

    private long getExecutionLog(Connection cn, List<Object> valuesDay, List<Integer> typesDay) {
        String sql = "select count(*) from t_isc_data_copy_exec_log where fcreated_time >= ? and fcreated_time <= ? and FSTATE = ?";
        return DbUtil.executeCount(cn, sql, valuesDay, typesDay);

    }

    /**
     * Only the two timestamps matter here; the state entry and the type codes are not passed on.
     */
    private long getEventLog(Connection cn, List<Object> valuesDay) {
        return EventFailTotalUtil.getAllEventFailLogTotal(cn, getDateRange(valuesDay));
    }

    /**
     * @param valuesDay 选择的开始时间和结束时间
     * @return 相差天数不超过3天返回1，否则返回7
     */
    private Integer getDateRange(List<Object> valuesDay) {
        Calendar beginDate = Calendar.getInstance();
        beginDate.setTime(D.t(valuesDay.get(0)));
        Calendar endDate = Calendar.getInstance();
        endDate.setTime(D.t(valuesDay.get(1)));
        // Whole days by truncating division: 36 hours is 1 day and gives 1, 168 hours is 7 days
        // and gives 7, and a 4-day span would also give 7.
        return Math.abs(endDate.getTimeInMillis() - beginDate.getTimeInMillis()) / (24L * 60 * 60 * 1000) <= 3 ? 1 : 7;

    }

    /**
     * @param dateType 选择的日期类型
     * @return 大于等于7返回7，否则返回1
     */
    private String getDateType(String dateType) {
        // Codes 90, 365 and 18250 also map to "7".
        if (D.i(dateType) >= 7) {
            return "7";
        }
        return "1";

    }

    /**
     * Inverse of changeCount's mapping: code 1 gives 36 hours and the others give days times 24,
     * e.g. 30 gives 720; any other code throws, so the cache must only hold these six values.
     */
    private int convertTypeToHour(int type) {
        // 日期类型转换为小时数
        switch (type) {
            case 1:
                return 12 * 3;
            case 7:
                return 7 * 24;
            case 30:
                return 30 * 24;
            case 90:
                return 90 * 24;
            case 365:
                return 365 * 24;
            case 18250:
                return 18250 * 24;
            default:
                throw new IscBizException(String.format(ResManager.loadKDString("不支持的type:%s转换，请传入1,7,30,18250进行转换", "FocusViewCardFormPlugin_23", "isc-iscb-platform-formplugin", new Object[0]), type));
        }
    }

}
