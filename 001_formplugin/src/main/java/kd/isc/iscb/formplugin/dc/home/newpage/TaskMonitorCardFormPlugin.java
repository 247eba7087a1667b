/*
 * Home-page card that shows how many background job instances are in each state, and opens a
 * filtered job list when one of its panes is clicked. The counts come from a single grouped SQL
 * query over t_isc_job_inst. That query runs before data binding and again when refreshview is
 * clicked, and each run also stamps the refresh-time label with the current time. WAITING and
 * READY are summed into one waiting figure, and the waiting pane's list filter uses the same pair
 * of states.
 */
package kd.isc.iscb.formplugin.dc.home.newpage;

import java.sql.Connection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;

public class TaskMonitorCardFormPlugin extends AbstractFormPlugin {

  private static final String SYSTEM_CODE = "isc-iscb-platform-formplugin";

  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);

    //注册点击事件
    Container run_task_pane = (Container) getView().getControl("run_task_pane");
    // Each pane has to be registered here or its clicks never reach click(). The control keys are
    // the same strings that click() compares against.
    run_task_pane.addClickListener(this);
    Container wait_task_pane = (Container) getView().getControl("wait_task_pane");
    wait_task_pane.addClickListener(this);
    Container fail_task_pane = (Container) getView().getControl("fail_task_pane");
    fail_task_pane.addClickListener(this);
    Container plan_task_pane = (Container) getView().getControl("plan_task_pane");
    plan_task_pane.addClickListener(this);


    addClickListeners("refreshview");
  }

  @Override
  public void click(EventObject evt) {
    // 获得控件标识
    Control source = (Control)evt.getSource();
    String key = source.getKey();

    // A refresh recomputes the counts and the time label, then returns so it never falls through
    // to the pane branches below.
    if ("refreshview".equals(key)) {

      showTaskViews();

      refreshTimeLabel();
      return;
    }

    // A key that matches none of the branches leaves this null and opens nothing.
    QFilter qFilter = null;

    if ("run_task_pane".equals(key)) {

      qFilter = new QFilter("state","=","RUNNING");
      FormOpener.openBillListAddAppId(this,"isc_job_inst",ResManager.loadKDString("执行中的后台任务","TaskMonitorCardFormPlugin_0",SYSTEM_CODE,new Object[0]),Collections.singletonList(qFilter));

    } else if ("wait_task_pane".equals(key)) {

      // Lists both WAITING and READY, which matches how setTaskView folds those two states into
      // wait_task.
      qFilter = new QFilter("state","=","WAITING").or("state","=","READY");
      FormOpener.openBillListAddAppId(this,"isc_job_inst",ResManager.loadKDString("排队中的后台任务","TaskMonitorCardFormPlugin_1",SYSTEM_CODE,new Object[0]),Collections.singletonList(qFilter));

    } else if ("fail_task_pane".equals(key)) {

      qFilter = new QFilter("state","=","FAILED");
      FormOpener.openBillListAddAppId(this,"isc_job_inst",ResManager.loadKDString("已失败的后台任务","TaskMonitorCardFormPlugin_2",SYSTEM_CODE,new Object[0]),Collections.singletonList(qFilter));

    }else if ("plan_task_pane".equals(key)) {

      qFilter = new QFilter("state","=","CREATED");
      FormOpener.openBillListAddAppId(this,"isc_job_inst",ResManager.loadKDString("计划中的后台任务","TaskMonitorCardFormPlugin_3",SYSTEM_CODE,new Object[0]),Collections.singletonList(qFilter));
    }
  }

    private void refreshTimeLabel() {
      Label label = (Label) getView().getControl("refreshtimelabel");
      label.setText(D.format(new Date(),"yyyy-MM-dd HH:mm:ss"));
    }

    @Override
  public void beforeBindData(EventObject e) {
    super.beforeBindData(e);

    showTaskViews();

    refreshTimeLabel();
  }

  private void showTaskViews() {

      // The finally block closes this connection even when the query or setTaskView throws.
      Connection cn = TX.__getConnection("ISCB", true);
      try {
          // Yields one row per distinct fstate with its count, for example (RUNNING, 3), (READY,
          // 2), (WAITING, 1).
          String sql = "select  fstate, count(*) as num  from t_isc_job_inst group by fstate;";
          List<Object> parameters = Collections.emptyList();
          List<Integer> types = Collections.emptyList();
          List<DataRow> dataRows = DbUtil.executeList(cn, sql, parameters, types);

          setTaskView(dataRows);

      } finally {
          DbUtil.close(cn);
      }
  }

    private void setTaskView(List<DataRow> dataRows) {

      int waitCount = 0;

      // All four counters are zeroed first, so a state that has no rows shows 0 instead of the
      // value from an earlier refresh.
      getModel().setValue("plan_task", 0);
      getModel().setValue("fail_task", 0);
      getModel().setValue("run_task", 0);
      getModel().setValue("wait_task", 0);

      for (DataRow dataRow : dataRows) {

          String state = D.s(dataRow.get("fstate"));
          int num = D.i(dataRow.get("num"));


          if ("CREATED".equals(state)) {
              getModel().setValue("plan_task", num);
          } else if ("FAILED".equals(state)) {
             getModel().setValue("fail_task", num);
          } else if ("RUNNING".equals(state)) {
              getModel().setValue("run_task", num);
          } else if ("WAITING".equals(state) || "READY".equals(state)) {
              // READY and WAITING accumulate here and are written once after the loop. With READY
              // 2 and WAITING 1, wait_task becomes 3. States not listed in these branches are
              // ignored.
              waitCount += num;
          }
      }

      getModel().setValue("wait_task", waitCount);
  }
}
