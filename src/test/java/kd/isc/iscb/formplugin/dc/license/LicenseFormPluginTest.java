/*
 * Checks the licence screens while the platform grants no licence. The info form reports expiry
 * with zero totals, and the home card shows no licence along with the count of unlicensed
 * connections. The licence checks refuse a connection and a resource even after the database marks
 * them as licensed.
 */
package kd.isc.iscb.formplugin.dc.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.isc.iscb.formplugin.HostTestCase;
import kd.isc.iscb.platform.core.license.IscLicenseUtil;
import kd.isc.iscb.platform.core.license.IscResourceLicenseUtil;

/** The licence screens and checks, with the platform's licence service refusing as it does here. */
public class LicenseFormPluginTest extends HostTestCase {

	@Test
	public void licenceInfoSaysThereIsNoLicence() {
		String out = run("open isc_license_info dc.license.IscLicenseInfoFormPlugin", "op refresh");
		assertTrue(out, out.contains("error: 您的许可已到期，已不能使用集成服务云，请及时购买。"));
		assertTrue(out.contains("tip: 检测到平台返回的集成管理许可数量为0"));
		// Without a licence, the total is 0, the expiry date falls back to 1970-01-01, and the
		// entries hold only the totals row.
		assertEquals(0, value("total_count"));
		assertEquals("1970-01-01", value("expired_date"));
		assertEquals(1, view().getModel().getEntryEntity("entryentity").size());
		assertEquals("合计", view().getModel().getEntryEntity("entryentity").get(0).get("account_name"));
	}

	@Test
	public void licenceCardShowsNoLicenceAndTheUnlicensedLinks() {
		run("sql insert into t_isc_database_link (fid, fnumber, flicense_info) values (7401001, 'lic_no', 'no')");
		// The count is taken from the second line of the query output, where the row is printed;
		// endsWith compares it with the card's text, which carries only the number.
		String unlicensed = run("sql select count(*) n from t_isc_database_link where flicense_info = 'no'").split("\n")[1].trim();
		String out = run("open isc_home_license_num dc.home.newpage.LicenseNumCardFormPlugin", "click view_license");
		assertEquals("0", state("total_count_label", "text"));
		assertEquals(0, state("progressbarap", "percent"));
		assertEquals(true, state("no_license_pane", "visible"));
		assertTrue(unlicensed, unlicensed.endsWith(String.valueOf(state("no_license_count", "text"))));
		assertTrue(out, out.contains("form shown: isc_license_info MainNewTabPage"));
	}

	@Test
	public void nothingPassesACheckWithoutALicence() {
		run("sql insert into t_isc_database_link (fid, fnumber, flicense_info) values (7401002, 'lic_yes', 'yes')",
				"sql insert into t_isc_lic_resource (fid, ftype, fresourceid) values (7401003, 'isc_service_flow', 7401004)");
		// The state is synced from the platform and the cache cleared before asking, so the
		// answers reflect the platform's refusal rather than a cached state or the yes stored for
		// the connection.
		IscResourceLicenseUtil.syncLicenseState();
		IscResourceLicenseUtil.clearCache();
		assertFalse(IscLicenseUtil.hasLicense(7401002L));
		assertFalse(IscLicenseUtil.resHasLicense("isc_service_flow", 7401004L));
		assertTrue(IscLicenseUtil.getTenantLicenseInfo().isExpired());
	}
}
