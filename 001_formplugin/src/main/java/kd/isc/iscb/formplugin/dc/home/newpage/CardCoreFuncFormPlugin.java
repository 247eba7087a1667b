/*
 * Drives a home-page card of core functions. On creation it points four image controls at static
 * images under the domain context URL. Clicks on seven registered controls either open an external
 * page or open lists and forms of the iscb app in new main tabs. The openList and openForm
 * overloads fill in defaults (no form id, an empty custom-param map, MainNewTabPage) and each ends
 * in a single showForm call.
 */
package kd.isc.iscb.formplugin.dc.home.newpage;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.url.UrlService;
import kd.isc.iscb.util.misc.NetUtil;

public class CardCoreFuncFormPlugin extends AbstractFormPlugin {
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Every occurrence of "localhost" in the domain context URL is replaced with the local
		// address before the image path is appended. The base URL is recomputed for each of the
		// four images.
		String img1 = UrlService.getDomainContextUrl().replace("localhost", NetUtil.getLocalAddress())
				+ "/kingdee/isc/iscb_static/home/func1.png";
		String img2 = UrlService.getDomainContextUrl().replace("localhost", NetUtil.getLocalAddress())
				+ "/kingdee/isc/iscb_static/home/func2.png";
		String img3 = UrlService.getDomainContextUrl().replace("localhost", NetUtil.getLocalAddress())
				+ "/kingdee/isc/iscb_static/home/func3.png";
		String img4 = UrlService.getDomainContextUrl().replace("localhost", NetUtil.getLocalAddress())
				+ "/kingdee/isc/iscb_static/home/func4.png";
		
		Image img1Control = getControl("img1");
		img1Control.setUrl(img1);
		
		Image img2Control = getControl("img2");
		img2Control.setUrl(img2);
		
		Image img3Control = getControl("img3");
		img3Control.setUrl(img3);
		
		Image img4Control = getControl("img4");
		img4Control.setUrl(img4);
	}
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Only these keys reach click; a key with no matching branch there does nothing.
		this.addClickListeners(new String[] {"how_start", "dc_list", "new_dc_wizard", "webapi", "flow_list", "flow_wizard", "mq_server"});
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Object src = evt.getSource();
		// The event source is cast to Control, and its key selects the action.
		String key = ((Control) src).getKey();
		if("how_start".equals(key)) {
			this.getView().openUrl("https://developer.vendor.example/school/detail/96657797806266624");
		}else if("dc_list".equals(key)) {
			openList("isc_data_copy", "isc_integration_schema");
		}else if("new_dc_wizard".equals(key)) {
			// The wizard case opens the data-copy list first and then the guide form, so two tabs
			// open and the guide opens last.
			openList("isc_data_copy", "isc_integration_schema");
			openForm("isc_dc_guide");
		}else if("webapi".equals(key)) {
			openList("isc_apic_webapi");
		}else if("flow_list".equals(key)) {
			openList("isc_service_flow", "isc_service_flow_tree");
		}else if("flow_wizard".equals(key)) {
			// Only this case passes its own custom params; the other list cases send an empty map.
			Map<String, Object> customParams = new HashMap<>();
			customParams.put("autoOpenWizard", Boolean.TRUE);
			openList("isc_service_flow", "isc_service_flow_tree", customParams);
		}else if("mq_server".equals(key)) {
			openList("isc_mq_server");
		}
	}
	
	private void openList(String entityName) {
		openList(entityName, null);
	}
	
	private void openList(String entityName, String formId) {
		openList(entityName, formId, new HashMap<String, Object>());
	}
	
	/**
	 * formId is optional. When it is null, no form id is set and only the bill form id identifies
	 * the list to show.
	 */
	private void openList(String entityName, String formId, Map<String, Object> customParams) {
		ListShowParameter param = new ListShowParameter();
		if(formId != null) {
			param.setFormId(formId);
		}
		param.setBillFormId(entityName);
		param.setAppId("iscb");
		param.setCustomParam("appid", "iscb");
		param.setCustomParams(customParams);
		param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		this.getView().showForm(param);
	}
	
	private void openForm(String entityName) {
		openForm(entityName, ShowType.MainNewTabPage);
	}
	
	private void openForm(String entityName, ShowType showType) {
		FormShowParameter p = new FormShowParameter();
		p.setFormId(entityName);
		p.setAppId("iscb");
		p.getOpenStyle().setShowType(showType);
	    this.getView().showForm(p);
	}

}
