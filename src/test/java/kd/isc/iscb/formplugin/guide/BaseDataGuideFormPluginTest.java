/*
 * Tests the last page of the connection wizard, which loads a database link by id and shows it.
 * The link comes from the `link_id` parameter, or from the wizard's cached JSON when
 * `stringFromCache` is present. Clicking the link opens the link's own form, chosen by its
 * database type.
 */
package kd.isc.iscb.formplugin.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.formplugin.HostTestCase;

public class BaseDataGuideFormPluginTest extends HostTestCase {
	@Test
	public void loadsTheGuidesRowsAndShowsTheLinkInItsForm() {
		DynamicObject link = BusinessDataServiceHelper.newDynamicObject("isc_database_link");
		link.set("number", "k3_link");
		link.set("database_type", "k3cloud");
		SaveServiceHelper.save(new DynamicObject[] { link });
		run("open isc_conn_guide_basedata guide.BaseDataGuideFormPlugin link_id=" + link.getPkValue());
		assertEquals("k3_link", ((DynamicObject) value("link")).getString("number"));
		// The form opened is named after `database_type`, here isc_database_link_k3cloud, and it
		// opens read-only on the same pk.
		String out = run("link link");
		assertTrue(out, out.contains("form shown: isc_database_link_k3cloud pk=" + link.getPkValue() + " Modal VIEW"));
	}

	@Test
	public void aStepRestoredFromTheWizardsCacheIgnoresTheIds() {
		DynamicObject link = BusinessDataServiceHelper.newDynamicObject("isc_database_link");
		link.set("number", "cached_link");
		SaveServiceHelper.save(new DynamicObject[] { link });
		// The cached JSON names the link, and `link_id=1` is ignored.
		String out = run("open isc_conn_guide_basedata guide.BaseDataGuideFormPlugin link_id=1 stringFromCache='{\"link\":" + link.getPkValue() + "}'");
		assertEquals(out, "cached_link", ((DynamicObject) value("link")).getString("number"));
	}
}
