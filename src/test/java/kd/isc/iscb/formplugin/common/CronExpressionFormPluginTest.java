/*
 * Tests the cron expression editor. It splits an expression into fields, previews upcoming run
 * times, rebuilds the expression after fields are edited, and warns when an end time stops the
 * schedule.
 */
package kd.isc.iscb.formplugin.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

import kd.isc.iscb.formplugin.HostTestCase;

public class CronExpressionFormPluginTest extends HostTestCase {
	@Test
	public void splitsPreviewsAndReturnsTheCron() {
		run("open isc_cron_expression common.CronExpressionFormPlugin cron_expr=\"0 0/5 * * * ?\"");
		assertEquals("0/5", value("minute"));
		assertEquals("?", value("week"));
		String desc = (String) state("desc", "text");
		// The preview lists twenty run times, one per line.
		assertEquals(desc, 20, desc.split("\n").length);
		assertTrue(desc.startsWith("第1次："));
		run("set hour 3", "op returndata");
		// Setting hour to 3 replaces only the third field of the returned expression.
		assertEquals("0 0/5 3 * * ?", ((Map<?, ?>) view().getReturnData()).get("cron_expr"));
	}

	@Test
	public void answersACronThatDoesNotParse() {
		run("open isc_cron_expression common.CronExpressionFormPlugin");
		assertTrue(String.valueOf(state("desc", "text")).contains("非法，无法计算"));
		String out = run("op returndata");
		assertTrue(out, out.contains("error: 表格内填写内容解析的cron表达式非法，无法返回cron表达式。"));
		// With no valid cron, returndata refuses and no data is passed back.
		assertNull(view().getReturnData());
	}

	@Test
	public void warnsWhenTheEndTimeStopsTheSchedule() {
		long now = System.currentTimeMillis();
		// The end time is three hours and one minute from now. A run at minute 0 of every hour
		// fires 3 or 4 times before it, depending on where now falls, so either count is accepted.
		run("open isc_cron_expression common.CronExpressionFormPlugin end_time=" + (now + 3 * 3600_000L + 60_000L));
		run("set second 0", "set minute 0", "set hour *", "set day *", "set month *", "set week ?");
		String desc = (String) state("desc", "text");
		assertTrue(desc, desc.contains("当前任务将在执行3次后停止") || desc.contains("当前任务将在执行4次后停止"));
	}
}
