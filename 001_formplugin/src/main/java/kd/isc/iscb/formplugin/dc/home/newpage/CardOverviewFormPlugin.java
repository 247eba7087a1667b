/*
 * Fills the overview card's five image controls with static images under the domain context URL,
 * with "localhost" replaced by the local address. Clicking the market label, the learn-more label
 * or the video cover opens an external page in the browser.
 */
package kd.isc.iscb.formplugin.dc.home.newpage;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.url.UrlService;
import kd.isc.iscb.util.misc.NetUtil;

public class CardOverviewFormPlugin extends AbstractFormPlugin {
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Computed once and reused for all five image paths.
		String urlCtx = UrlService.getDomainContextUrl().replace("localhost",
				NetUtil.getLocalAddress());

		Image imageap = getControl("video_cover");
		imageap.setUrl(urlCtx + "/kingdee/isc/iscb_static/home/video_cover.png");

		Image codeImg = getControl("code");
		codeImg.setUrl(urlCtx + "/kingdee/isc/iscb_static/home/code.png");

		Image logImg = getControl("log");
		logImg.setUrl(urlCtx + "/kingdee/isc/iscb_static/home/log.png");

		Image resImg = getControl("res");
		resImg.setUrl(urlCtx + "/kingdee/isc/iscb_static/home/res.png");

		Image expImg = getControl("exp");
		expImg.setUrl(urlCtx + "/kingdee/isc/iscb_static/home/exp.png");
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// video_cover is both an image and a click target, so clicking the cover opens the video
		// page.
		this.addClickListeners(new String[] { "res_market", "know_more", "video_cover" });
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Object src = evt.getSource();
		// Any key outside these three does nothing.
		String key = ((Control) src).getKey();
		if ("res_market".equals(key)) {
			getView().openUrl("https://dev.vendor.example/dev/market");
		} else if("know_more".equals(key)) {
			getView().openUrl("https://community.vendor.example/article/500360351469313536");
		}else if("video_cover".equals(key)) {
			getView().openUrl("https://club.vendor-cloud.example/school/detail/322399076471981312");
		}
	}

}
