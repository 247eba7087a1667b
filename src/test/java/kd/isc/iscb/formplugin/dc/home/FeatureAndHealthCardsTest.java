/*
 * Checks two home cards built on resources. The feature card reads new_features.json from the
 * market directory; the test writes five builds to it and deletes it in finally. The health card
 * runs with the check interval property at zero, over an enabled data-copy row that has no
 * mapping; the property and the row are restored afterwards.
 */
package kd.isc.iscb.formplugin.dc.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

import kd.isc.iscb.formplugin.ResourceTestCase;

public class FeatureAndHealthCardsTest extends ResourceTestCase {

	@Test
	public void theFeatureCardPagesTheNewsOfTheMarket() throws IOException {
		Path news = market().resolve("new_features.json");
		StringBuilder items = new StringBuilder();
		for (int i = 1; i <= 5; i++) {
			// Item i is Build i, with one patch entry whose desc and url both end in i.
			items.append(i == 1 ? "" : ", ").append("{\"id\": \"cf").append(i).append("\", \"build_title\": \"Build ").append(i)
					.append("\", \"patchentry\": [{\"desc\": \"Fix ").append(i).append("\", \"url\": \"http://127.0.0.1/notes/").append(i).append("\"}]}");
		}
		Files.write(news, ("[" + items + "]").getBytes(StandardCharsets.UTF_8));
		try {
			run("open isc_home_new_feature dc.home.newpage.CardFeatureFormPlugin");
			// Four items per page, so five items make the two pages that total_count shows.
			assertEquals(4, view().getModel().getEntryEntity("entryentity").size());
			assertEquals("2", state("total_count", "text"));
			// Page 2 holds only Build 5. Clicking its patch0 opens that patch's URL, and view_all
			// opens a fixed article.
			String out = run("click next_page", "link patch0 0", "link view_all 0");
			assertEquals(2, value("page_no"));
			assertEquals("Build 5", view().getModel().getEntryEntity("entryentity").get(0).get("build_title"));
			assertTrue(out, out.contains("url: http://127.0.0.1/notes/5") && out.contains("url: https://developer.vendor.example/article/146134"));
			// Next on the last page stays on page 2, and previous returns to the page that starts
			// with Build 1.
			run("click next_page");
			assertEquals(2, value("page_no"));
			run("click pre_page");
			assertEquals("Fix 1", view().getModel().getEntryEntity("entryentity").get(0).get("patch0"));
			// no news: no page count to keep the page number in
			Files.write(news, "[]".getBytes(StandardCharsets.UTF_8));
			run("open isc_home_new_feature dc.home.newpage.CardFeatureFormPlugin", "set page_no 2");
			assertEquals(0, view().getModel().getEntryEntity("entryentity").size());
		} finally {
			Files.deleteIfExists(news);
		}
	}

	@Test
	public void theHealthCardCountsTheRisksByRank() {
		System.setProperty("isc.health.check.interval", "0");
		// An enabled scheme with no source, mapping or target, which is expected among the high
		// risks.
		run("sql insert into t_iscb_data_copy (fid, fnumber, fname, fenable) values (9413801, 'hcc_nomap', 'No mapping', '1')");
		try {
			String out = run("open isc_home_health_report dc.home.newpage.HealthReportCardFormPlugin", "show");
			assertTrue(((Number) value("high_risk_num")).intValue() >= 1);
			assertTrue(out, out.contains("control high_risk_title {visible=true}") && out.contains("共检测") && String.valueOf(state("refreshtimelabel", "tips")).matches("\\d{4}-.*"));
			assertTrue(run("click view_report").contains("form shown: isc_check_item MainNewTabPage"));
		} finally {
			System.clearProperty("isc.health.check.interval");
			run("sql delete from t_iscb_data_copy where fid = 9413801");
		}
	}
}
