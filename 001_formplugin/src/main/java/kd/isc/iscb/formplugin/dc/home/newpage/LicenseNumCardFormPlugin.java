/*
 * Shows the tenant's license usage on a home-page card: used and total counts, the expiry date, a
 * progress bar, and a pane that counts database links flagged as having no license.
 * showLicenseCardViews reads the license info, then queries the link table, and picks one bar to
 * show from both results. It runs together with refreshTimeLabel on beforeBindData and on refresh,
 * and view_license opens the license info form in a new tab.
 */
package kd.isc.iscb.formplugin.dc.home.newpage;

import java.sql.Connection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.entity.Tips;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.Vector;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.platform.core.license.IscLicenseUtil;
import kd.isc.iscb.platform.core.license.n.TenantInfo;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;

public class LicenseNumCardFormPlugin extends AbstractFormPlugin {

	@Override
	public void registerListener(EventObject e) {
		addClickListeners("refreshview", "view_license");
	}

	@Override
	public void click(EventObject evt) {
		Control source = (Control) evt.getSource();
		String key = source.getKey();
		if ("refreshview".equals(key)) {
			showLicenseCardViews();
			refreshTimeLabel();
		} else if ("view_license".equals(key)) {
			// An empty map is passed as the custom parameters of the license form.
			HashMap<String, Object> params = new HashMap<String, Object>();
			FormShowParameter p = new FormShowParameter();
			p.setFormId("isc_license_info");
			p.setAppId("iscb");
			p.setCaption(ResManager.loadKDString("许可信息", "LicenseNumCardFormPlugin_0", "isc-iscb-platform-formplugin"));
			p.setCustomParams(params);
			p.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			getView().showForm(p);
		}
	}

	private void showLicenseCardViews() {
		TenantInfo tenantLicenseInfo = IscLicenseUtil.getTenantLicenseInfo();
		Label used_count_label = (Label) getView().getControl("used_count_label");
		int used_count = tenantLicenseInfo.getUsedLicenseCount();
		used_count_label.setText(D.s(used_count));
		int total_count = tenantLicenseInfo.getTotalLicenseCount();
		Label total_count_label = (Label) getView().getControl("total_count_label");
		total_count_label.setText(D.s(total_count));
		Label expired_date_label = (Label) getView().getControl("expired_date_label");
		expired_date_label.setText(D.s(tenantLicenseInfo.getExpiredDate()));
		// Both bars and the pane are hidden first; every path below reveals exactly one bar, and
		// the red one only when unlicensed links exist and the quota is full.
		getView().setVisible(Boolean.FALSE, "progressbarap_red", "no_license_pane", "progressbarap");
		ProgressBar bar = (ProgressBar) getView().getControl("progressbarap");
		ProgressBar bar_red = (ProgressBar) getView().getControl("progressbarap_red");
		if (total_count != 0) {
			// For example, 45 used of 60 gives 75.0 and a bar at 75; both bars get the same value,
			// so whichever one is shown displays it.
			int percent = D.i(used_count * 1.0 / total_count * 100.00);
			bar.setPercent(percent);
			bar_red.setPercent(percent);
		} else {
			// A total of zero skips the division and shows an empty normal bar.
			bar.setPercent(0);
			getView().setVisible(Boolean.TRUE, "progressbarap");
		}

		// The connection is closed in the finally block even if the query throws.
		Connection cn = TX.__getConnection("ISCB", true);
		try {
			// Counts the database links whose flicense_info column is 'no'.
			String sql = "select  count(*) as num  from t_isc_database_link where flicense_info='no';";
			DataRow dataRows = DbUtil.executeRow(cn, sql, Collections.emptyList(), Collections.emptyList());
			int no_license_count = D.i(dataRows.get("num"));
			if (no_license_count > 0) {
				getView().setVisible(Boolean.TRUE, "no_license_pane");
				// With 10 used of 10 the red bar is shown; a total of zero never shows red.
				if (used_count >= total_count && total_count != 0) {
					getView().setVisible(Boolean.TRUE, "progressbarap_red");
				} else {
					getView().setVisible(Boolean.TRUE, "progressbarap");
				}
				Label label = (Label) getView().getControl("no_license_count");
				label.setText(D.s(no_license_count));
			} else {
				getView().setVisible(Boolean.TRUE, "progressbarap");
			}

		} finally {
			DbUtil.close(cn);
		}
	}


	private void refreshTimeLabel() {
		Vector label = (Vector) getView().getControl("refreshtimelabel");
		Tips tips = new Tips();
		// The tip shows the moment of the refresh, not a stored time.
		tips.setContent(new LocaleString(D.format(new Date(), "yyyy-MM-dd HH:mm:ss")));
		tips.setType("text");
		tips.setShowIcon(false);
		label.addTips(tips);
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		showLicenseCardViews();
		refreshTimeLabel();
	}
}
