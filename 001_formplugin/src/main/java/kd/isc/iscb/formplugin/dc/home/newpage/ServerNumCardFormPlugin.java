/*
 * Drives a home-page card that counts online server instances and those started within the past
 * hour. Before data binding, and again on a refresh click, the instance table is read, both counts
 * go to the model, and a tip with the current time is added to the time label. Clicking either
 * online-server pane opens the server instance list instead.
 */
package kd.isc.iscb.formplugin.dc.home.newpage;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.tx.TX;
import kd.bos.entity.Tips;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Vector;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;

public class ServerNumCardFormPlugin extends AbstractFormPlugin {
	private static final String ONLINE_SERVER_PANE_1 = "onlineserver_pane1";
	private static final String ONLINE_SERVER_PANE_2 = "onlineserver_pane2";
	private static final String REFRESH_VIEW_BT = "refreshview";

	@Override
	public void registerListener(EventObject e) {
		// Both panes share this plugin as click listener, and click tells them apart by key.
		Container ctrl = getView().getControl(ONLINE_SERVER_PANE_1);
		ctrl.addClickListener(this);
		ctrl = getView().getControl(ONLINE_SERVER_PANE_2);
		ctrl.addClickListener(this);

		this.addClickListeners(REFRESH_VIEW_BT);
	}

	@Override
	public void click(EventObject evt) {
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		if ("refreshview".equals(key)) {
			this.showServerViews();

			refreshTimeLabel();
        } else if (ONLINE_SERVER_PANE_2.equals(key) || ONLINE_SERVER_PANE_1.equals(key)) {
            FormOpener.openBillListAddAppId(this, "isc_server_instance", null, null);
        }
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);

		showServerViews();

		refreshTimeLabel();
	}

	/**
	 * 展示所有服务器视图的状态
	 */
	private void showServerViews() {
		// Closing in finally releases the connection even if the query or the model update throws.
		Connection conn = TX.__getConnection("ISCB", true);
		try {
			String sql = "select fis_online,fstart_time  from t_iscb_server_instance;";
			List<DataRow> dataRows = DbUtil.executeList(conn, sql, Collections.emptyList(), Collections.emptyList());
			setServerView(dataRows);
		} finally {
			DbUtil.close(conn);
		}
	}

	/**
	 * 更新服务器视图状态
	 */
	private void setServerView(List<DataRow> dataRows) {
		int onlineCount = 0;
		int latestHourStartCount = 0;
		// Cutoff is one hour before now, in epoch milliseconds (3600 * 1000 = 3,600,000).
		long mills = System.currentTimeMillis() - 3600 * 1000;
		for (DataRow dataRow : dataRows) {
			if (D.x(dataRow.get("fis_online"))) {
				onlineCount++;
				// 另 一小时内启动过
				Timestamp startTime = D.t(dataRow.get("fstart_time"));
				// Only online rows reach this check. With now at 10:00 and cutoff 09:00, a start
				// at 09:30 or exactly 09:00 is counted, and one at 08:59 is not.
				if (startTime.getTime() - mills >= 0) {
					latestHourStartCount++;
				}
			}
		}
		getModel().setValue("latest_hour_online", latestHourStartCount);
		getModel().setValue("total_online", onlineCount);
	}

	/**
	 * 刷新显示时间
	 */
	private void refreshTimeLabel() {
		Vector control = (Vector) getView().getControl("refreshtimelabel");
		Tips tips = new Tips();
		// The time is taken after the counts are reloaded, so it shows when they were last read.
		tips.setContent(new LocaleString(D.format(new Date(), "yyyy-MM-dd HH:mm:ss")));
		tips.setType("text");
		tips.setShowIcon(false);
		control.addTips(tips);
	}

}
