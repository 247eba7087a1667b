/*
 * Sets four background images on the resource card from static files under the domain context URL,
 * with "localhost" replaced by the local address. Each of those four image controls is also a
 * link: clicking back1 to back4 opens the matching external page. afterCreateNewData,
 * registerListener and click all use the same control keys, so renaming a control means changing
 * all three.
 */
package kd.isc.iscb.formplugin.dc.home.newpage;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.url.UrlService;
import kd.isc.iscb.util.misc.NetUtil;

public class CardResourceFormPlugin extends AbstractFormPlugin {

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		
		// The base URL is recomputed for each image; the paths differ only in file name.
		String solulib = UrlService.getDomainContextUrl().replace("localhost", NetUtil.getLocalAddress())
				+ "/kingdee/isc/iscb_static/home/solulib.png";
		String product = UrlService.getDomainContextUrl().replace("localhost", NetUtil.getLocalAddress())
				+ "/kingdee/isc/iscb_static/home/product.png";
		String learn = UrlService.getDomainContextUrl().replace("localhost", NetUtil.getLocalAddress())
				+ "/kingdee/isc/iscb_static/home/learn.png";
		String iscauth = UrlService.getDomainContextUrl().replace("localhost", NetUtil.getLocalAddress())
				+ "/kingdee/isc/iscb_static/home/iscauth.png";
		
		Image back1 = getControl("back1");
		back1.setUrl(solulib);
		
		Image back2 = getControl("back2");
		back2.setUrl(product);
		
		Image back3 = getControl("back3");
		back3.setUrl(learn);
		
		Image back4 = getControl("back4");
		back4.setUrl(iscauth);
	}
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// These are the same controls that hold the images above, so the images themselves are the
		// click targets.
		this.addClickListeners(new String[] {"back1", "back2", "back3", "back4"});
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Object src = evt.getSource();
		String key = ((Control) src).getKey();
		// Each key opens the page that belongs to its own image, e.g. back1 shows solulib.png and
		// opens the solution library.
		if("back1".equals(key)) {
			getView().openUrl("https://dev.vendor.example/dev/solutionlib");
		}else if("back2".equals(key)) {
			getView().openUrl("https://community.vendor.example/knowledge/specialDetail/184698074009519872");
		}else if("back3".equals(key)) {
			getView().openUrl("https://community.vendor.example/school/newList?cty=path&productLineId=29&fl=20220820");
		}else if("back4".equals(key)) {
			getView().openUrl("https://community.vendor.example/article/462189076905506304");
		}
	}

}
