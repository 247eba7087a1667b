/*
 * Checks the health report form. Before each test, the check interval is set to 0 and seed rows
 * are inserted, along with a scheme without mappings, a scheme without a candidate key and a
 * disabled link; after each test these are removed and the check is run again. Tests read risk
 * entries by group and number and verify their rank, text, suggestion, colour and stored result
 * rows. They also cover the link to the resource list, reuse of the last check within the
 * interval, and how a handler ranks a share of resources at risk.
 */
package kd.isc.iscb.formplugin.tools.check;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.formplugin.ResourceTestCase;
import kd.isc.iscb.platform.core.rc.RiskHandler;
import kd.isc.iscb.platform.core.rc.RiskRank;
import kd.isc.iscb.platform.core.rc.Util;

public class HealthReportFormPluginTest extends ResourceTestCase {
	private static final long BASE = 9_413_700L;
	private static final String OPEN = "open isc_check_item tools.check.HealthReportFormPlugin";

	/** The rows of seed, and two schemes at risk: one without mappings, one without a candidate key; a link disabled. */
	@Before
	public void risks() {
		// An interval of 0 makes each open or refresh run a new check instead of reading the last
		// one.
		System.setProperty("isc.health.check.interval", "0");
		seed(BASE, "hrp");
		run("sql insert into t_iscb_data_copy (fid, fnumber, fname, fenable) values (" + (BASE + 10) + ", 'hrp_nomap', 'No mapping', '1'), (" + (BASE + 11)
				+ ", 'hrp_nokey', 'No key', '1')",
				"sql insert into t_iscb_data_copy_mapping (fentryid, fid, fseq, fmapping_tar_column, fcandidate_key) values (" + (BASE + 12) + ", " + (BASE + 11) + ", 1, 'a', '0')",
				"sql insert into t_isc_database_link (fid, fnumber, fname, fenable) values (" + (BASE + 13) + ", 'hrp_off', 'Old link', '0')");
	}

	@After
	public void cleanUp() {
		System.clearProperty("isc.health.check.interval");
		clean(BASE, "hrp");
		// Checks again once the rows are deleted, so later tests do not read results about them.
		Util.check();
	}

	private DynamicObject risk(String group, String number) {
		// Entry keys and fields are the group name plus a fixed suffix, for example datacopy gives
		// datacopyentity and datacopyrisknumber.
		for (DynamicObject row : view().getModel().getEntryEntity(group + "entity")) {
			if (number.equals(row.get(group + "risknumber"))) {
				return row;
			}
		}
		// Null when the group has no risk with this number.
		return null;
	}

	@Test
	public void showsTheRisksOfTheRowsByGroupRatedWithSuggestions() {
		String out = run(OPEN);
		assertTrue(String.valueOf(value("checktime")).startsWith("检测时间："));
		DynamicObject noMap = risk("datacopy", "dc_no_mapping");
		assertTrue(String.valueOf(noMap.get("datacopyresultdesc")).matches("\\d+个数据集成方案（共\\d+个）没有字段映射"));
		assertEquals(RiskRank.Critical.ordinal(), noMap.get("datacopytype"));
		assertEquals("没有字段映射的方案不会写入任何数据，请在方案中配置字段映射。", noMap.get("datacopysuggestions"));
		assertTrue(risk("datacopy", "dc_no_key") != null && risk("connection", "link_disabled") != null);
		assertTrue(((Number) value("high_risk_num")).intValue() >= 1);
		out = run("show");
		// A critical risk on the first row is coloured red, and the high risk title is shown.
		assertTrue(out, out.contains("control high_risk_title {visible=true}") && out.contains("datacopytype[0]=#ff0000") && out.contains("高风险="));
		out = run("sql select fres_id from t_isc_res_check_result where frisk_number = 'dc_no_mapping' and fres_id = " + (BASE + 10));
		assertTrue(out, out.contains("fres_id=" + (BASE + 10)));
	}

	@Test
	public void aRiskOpensTheListOfItsResources() {
		run(OPEN);
		int row = view().getModel().getEntryEntity("datacopyentity").indexOf(risk("datacopy", "dc_no_mapping"));
		String out = run("link datacopyopenview " + row);
		assertTrue(out, out.contains("form shown: list isc_data_copy (bos_list) MainNewTabPage"));
	}

	@Test
	public void theReportReadsTheLastCheckWhileItIsRecent() {
		run(OPEN);
		// With a 3600 s interval, refresh reads the last check, so disabling scheme BASE + 6 is
		// not yet recorded.
		System.setProperty("isc.health.check.interval", "3600");
		run("sql update t_iscb_data_copy set fenable = '0' where fid = " + (BASE + 6), "op refresh");
		assertTrue(!run("sql select count(*) n from t_isc_res_check_result where fres_id = " + (BASE + 6)).contains("n=1"));
		// Back at 0, refresh checks anew and records dc_disabled for the scheme.
		System.setProperty("isc.health.check.interval", "0");
		String out = run("op refresh");
		assertTrue(out, out.contains("success: 刷新成功。"));
		assertTrue(run("sql select frisk_number from t_isc_res_check_result where fres_id = " + (BASE + 6)).contains("frisk_number=dc_disabled"));
	}

	@Test
	public void aRiskIsRatedByTheShareOfResourcesAtRisk() {
		RiskHandler h = Util.getRiskHandler("dc_no_key");
		// 0 resources gives no rank; out of 4, 0 at risk is Normal, 1 is Warn and 2 is Critical.
		assertNull(h.calcRiskInfo(0, 0).getRiskRank());
		assertEquals(RiskRank.Normal, h.calcRiskInfo(4, 0).getRiskRank());
		assertEquals(RiskRank.Warn, h.calcRiskInfo(4, 1).getRiskRank());
		assertEquals(RiskRank.Critical, h.calcRiskInfo(4, 2).getRiskRank());
		assertEquals("2个数据集成方案（共4个）没有设置候选键", h.calcRiskInfo(4, 2).getResultDesc());
	}
}
