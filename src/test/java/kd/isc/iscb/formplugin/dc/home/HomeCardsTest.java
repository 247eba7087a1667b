/*
 * Opens three home cards and checks their image URLs, the links their buttons open and the forms
 * the core-function card shows.
 */
package kd.isc.iscb.formplugin.dc.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.list.ListShowParameter;
import kd.isc.iscb.formplugin.HostTestCase;

public class HomeCardsTest extends HostTestCase {
	@Test
	public void overviewShowsItsImagesAndOpensTheMarket() {
		// Image URLs are built from this local address, port 8080 and the static path, as asserted
		// below.
		System.setProperty("isc.local.address", "10.1.2.3");
		String out = run("open isc_home_overview dc.home.newpage.CardOverviewFormPlugin", "click res_market");
		assertEquals("http://10.1.2.3:8080/ierp/kingdee/isc/iscb_static/home/video_cover.png", state("video_cover", "url"));
		assertTrue(out, out.contains("url: https://dev.vendor.example/dev/market"));
	}

	@Test
	public void resourceCardOpensItsLinks() {
		String out = run("open isc_home_resource dc.home.newpage.CardResourceFormPlugin", "click back4");
		assertTrue(String.valueOf(state("back2", "url")).endsWith("/kingdee/isc/iscb_static/home/product.png"));
		assertTrue(out, out.contains("url: https://community.vendor.example/article/462189076905506304"));
	}

	@Test
	public void coreFunctionsOpenTheListsAndTheWizard() {
		run("open isc_home_core_func dc.home.newpage.CardCoreFuncFormPlugin", "click new_dc_wizard", "click flow_wizard");
		// new_dc_wizard shows two forms, the data-copy list under the isc_integration_schema form
		// and the isc_dc_guide wizard; flow_wizard shows the third.
		ListShowParameter list = (ListShowParameter) view().getShownForms().get(0);
		assertEquals("isc_data_copy", list.getBillFormId());
		assertEquals("isc_integration_schema", list.getFormId());
		assertEquals("isc_dc_guide", view().getShownForms().get(1).getFormId());
		ListShowParameter flows = (ListShowParameter) view().getShownForms().get(2);
		// Custom params tell the flow list to open its wizard for the iscb app.
		assertEquals(Boolean.TRUE, flows.getCustomParam("autoOpenWizard"));
		assertEquals("iscb", flows.getCustomParam("appid"));
	}
}
