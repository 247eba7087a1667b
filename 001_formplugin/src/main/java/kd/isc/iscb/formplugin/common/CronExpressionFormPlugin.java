/*
 * Edits a Quartz cron expression split across six fields, from second through week. An incoming
 * cron_expr custom parameter fills the fields when it is valid. Every property change rebuilds the
 * expression and previews its next 20 fire times in the "desc" code editor, bounded by the
 * start_time and end_time custom parameters. After an operation, the rebuilt expression is
 * returned to the parent through the show parameter's custom params.
 */
package kd.isc.iscb.formplugin.common;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;

import org.quartz.CronExpression;

public class CronExpressionFormPlugin extends AbstractFormPlugin implements Const {

    /**
     * The six field keys match the cron positions in order: getExpression joins them and
     * beforeBindData fills them by index 0–5.
     */
    private final static String SECOND = "second";
    private final static String MINUTE = "minute";
    private final static String HOUR = "hour";
    private final static String DAY = "day";
    private final static String MONTH = "month";
    private final static String WEEK = "week";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        String cron = (String) this.getView().getFormShowParameter().getCustomParam("cron_expr");
        if (!StringUtil.isEmpty(cron) && CronExpression.isValidExpression(cron)) {
            // Runs of two or more spaces are collapsed so that each position yields one token; for
            // example, "0  0/5 * * * ?" splits into six tokens and minute gets "0/5". Only tokens
            // 0–5 are copied.
            String[] split = cron.replaceAll(" {2,}", " ").split(" ");
            this.getModel().setValue(SECOND, split[0]);
            this.getModel().setValue(MINUTE, split[1]);
            this.getModel().setValue(HOUR, split[2]);
            this.getModel().setValue(DAY, split[3]);
            this.getModel().setValue(MONTH, split[4]);
            this.getModel().setValue(WEEK, split[5]);
        }
        // The preview runs even when no valid cron was passed, in which case it shows the
        // invalid-expression message.
        this.showRecent20Plans();
    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        final Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        params.put("cron_expr", buildCron());
        this.getView().returnDataToParent(params);
    }

    private String buildCron() {
        String cronExpression = getExpression();
        if (CronExpression.isValidExpression(cronExpression)) {
            return cronExpression;
        }
        throw new KDBizException(ResManager.loadKDString("表格内填写内容解析的cron表达式非法，无法返回cron表达式。", "CronExpressionFormPlugin_0", "isc-iscb-platform-formplugin", new Object[0]));
    }

    private String getExpression() {
        // Java string concatenation turns an unset field into the text "null", so a blank field
        // yields an expression that fails validation.
        return String.valueOf(this.getModel().getValue(SECOND)) + ' ' + this.getModel().getValue(MINUTE) + ' '
                + this.getModel().getValue(HOUR) + ' ' + this.getModel().getValue(DAY) + ' ' + this.getModel().getValue(MONTH)
                + ' ' + this.getModel().getValue(WEEK);
    }

    /**
     * Every change recomputes the preview from all six fields.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        //展示最近20次执行的时间
        showRecent20Plans();
    }


    /**
     * 展示最近20次执行的时间
     */
    private void showRecent20Plans() {
        String recent20PlansDesc;
        String expression = getExpression();
        if (CronExpression.isValidExpression(expression)) {
            recent20PlansDesc = getRecent20PlansDesc(expression);
        } else {
            recent20PlansDesc = String.format(ResManager.loadKDString("表格内填写内容解析的Cron表达式:%s非法，无法计算，请参考上方tips规则更改...", "CronExpressionFormPlugin_9", "isc-iscb-platform-formplugin", new Object[0]), expression);
        }
        final CodeEdit codeEdit = (CodeEdit) this.getView().getControl("desc");
        codeEdit.setText(recent20PlansDesc);
    }

    /**
     * 获取最近20次执行的时间
     */
    private String getRecent20PlansDesc(String cron) {
        final StringBuilder sb = new StringBuilder();
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date date = getStartDate();
            // Each time is the next one after the previous result, so the 20 lines come out in
            // strictly increasing order starting from getStartDate.
            for (int i = 1; i <= 20; ++i) {
                CronExpression cronExe = new CronExpression(cron);
                date = cronExe.getNextValidTimeAfter(date);
                // Throws once a fire time passes end_time; the catch below then appends the
                // message after the lines already written. For example, if the 3rd time is late,
                // the preview shows runs 1–2 and a note that the task stops after 2 runs.
                checkDateIsExpired(date, i, format);
                sb.append(ResManager.loadKDString("第", "CronExpressionFormPlugin_5", "isc-iscb-platform-formplugin", new Object[0])).append(i)
                        .append(ResManager.loadKDString("次：", "CronExpressionFormPlugin_3", "isc-iscb-platform-formplugin", new Object[0])).append(format.format(date)).append('\n');
            }
        } catch (Exception e) {
            // Any exception ends the loop early, and its cascade message becomes the tail of the
            // preview text.
            sb.append(StringUtil.getCascadeMessage(e));
        }
        return sb.toString();
    }

    /**
     * 获取参考时间
     */
    private Date getStartDate() {
        final Timestamp start = D.t(this.getView().getFormShowParameter().getCustomParam("start_time"));
        // A missing or past start_time falls back to now, so the preview never lists times before
        // the present; a future start_time is used as given.
        if (start == null || start.getTime() < System.currentTimeMillis()) {
            return new Date();
        }
        return start;
    }

    /**
     * 终止时间设置提醒
     */
    private void checkDateIsExpired(final Date date, final int i, final SimpleDateFormat format) {
        final Timestamp end_time = D.t(this.getView().getFormShowParameter().getCustomParam("end_time"));
        if (end_time == null) {
            return;
        }
        // An end_time of zero or less disables the limit, and so does an absent one.
        if (end_time.getTime() > 0L && date.getTime() > end_time.getTime()) {
            throw new IscBizException(String.format(ResManager.loadKDString("根据调度计划计算，第%1$s次执行时间是%2$s,\n大于结束时间%3$s，当前任务将在执行%4$s次后停止。", "CronExpressionFormPlugin_10", "isc-iscb-platform-formplugin", new Object[0]), i, format.format(date), D.t(end_time), i - 1));
        }
    }
}
