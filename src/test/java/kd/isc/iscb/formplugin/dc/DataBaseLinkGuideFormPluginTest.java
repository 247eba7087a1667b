/*
 * Tests the connection wizard, which hosts one child form at a time: type chooser, link form,
 * deploy test and notification. nextstep and laststep move between them. The wizard decides from
 * page cache keys that its child forms write: the link id, current_mode, teststate and message_id.
 * The tests write these keys themselves at each point, then check which child form is shown, with
 * which parameters, and which tips and confirms appear.
 */
package kd.isc.iscb.formplugin.dc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.form.IPageCache;
import kd.isc.iscb.formplugin.HostTestCase;

public class DataBaseLinkGuideFormPluginTest extends HostTestCase {
	private static final String OPEN = "open isc_data_link_guide dc.DataBaseLinkGuideFormPlugin";

	/** The wizard's page cache, which its child forms write. */
	private IPageCache cache() {
		return view().getPageCache();
	}

	@Test
	public void walksFromTheTypeToTheNotificationAsTheChildFormsReport() {
		run("sql insert into t_iscb_connection_type (fid, fnumber, fname) values (7707001, 'ct77_wiz', 'Wizard type')");
		// "parent" returns to the wizard view. nextstep with no type selected only shows a tip.
		String out = run(OPEN, "open isc_database_link_chose", "parent", "op nextstep");
		assertTrue(out, out.contains("form shown: isc_database_link_chose InContainer ADDNEW {is_guide_mode=true}"));
		assertTrue(out, out.contains("tip: 请先选择连接类型。"));
		// The first nextstep opens the link form for the chosen type. The second is refused
		// because the link isn't saved yet.
		out = run("close", OPEN, "open isc_database_link_chose", "select billlistap 7707001", "parent", "op nextstep", "op nextstep");
		assertTrue(out, out.contains("form shown: isc_database_link_common InContainer ADDNEW {number=ct77_wiz, dum_link=7707001, update=true, is_guide_mode=true}"));
		assertTrue(out, out.contains("tip: 请先保存连接配置。"));
		// the link form saved the link
		cache().put("wizard_data_base_link_id", "7707101");
		cache().put("current_mode", "view_link_form");
		out = run("op nextstep", "op nextstep");
		assertTrue(out, out.contains("form shown: isc_database_link_common pk=7707101 InContainer VIEW {is_guide_mode=true, update=true}"));
		assertTrue(out, out.contains("tip: 当前连接未测试成功。"));
		assertEquals("test_link", cache().get("current_mode"));
		// the link form tested the link
		cache().put("teststate", "true");
		out = run("op nextstep");
		assertTrue(out, out.contains("form shown: isc_link_notification InContainer ADDNEW {link=7707101, is_guide_mode=true}"));
		assertEquals(true, state("finish", "visible"));
		assertEquals(false, state("nextstep", "visible"));
		cache().put("message_id", "7707201");
		// Going back shows the saved link again. Going forward opens the notification by the
		// cached message_id.
		out = run("op laststep", "op nextstep");
		assertTrue(out, out.contains("form shown: isc_database_link_common pk=7707101 InContainer VIEW"));
		assertTrue(out, out.contains("form shown: isc_link_notification pk=7707201 InContainer"));
	}

	@Test
	public void easAndIerpLinksDeployBeforeTheNotification() {
		// Opened with a link id and type eas, the wizard starts at the link step. It shows the eas
		// link form and then a deploy test step before the notification.
		String out = run(OPEN + " wizard_data_base_link_id=7707102 linkTypeNumber=eas update=false", "op nextstep", "op nextstep");
		assertTrue(out, out.contains("form shown: isc_database_link_eas pk=7707102 InContainer VIEW {is_guide_mode=true, update=false}"));
		assertTrue(out, out.contains("form shown: isc_connector_deploy_test InContainer ADDNEW {is_guide_mode=true, id=7707102}"));
		assertTrue(out, out.contains("tip: 当前连接未测试成功，请完成部署后再进行测试。"));
		cache().put("teststate", "true");
		// Stepping back from the notification passes through the deploy test form and sets the
		// mode back to view_link_form.
		out = run("op nextstep", "op laststep", "op laststep");
		assertTrue(out, out.contains("form shown: isc_link_notification"));
		assertTrue(out, out.contains("form shown: isc_connector_deploy_test"));
		assertEquals("view_link_form", cache().get("current_mode"));
	}

	@Test
	public void goingBackOrClosingAsksFirst() {
		run("sql insert into t_iscb_connection_type (fid, fnumber, fname) values (7707002, 'ct77_wiz2', 'Wizard type 2')");
		// Before anything is edited, closing asks with one message. No keeps the wizard open.
		String out = run(OPEN, "op close", "confirm close no");
		assertTrue(out, out.contains("confirm close: 未编辑连接配置信息，退出后将不保存本次连接配置向导化操作，是否继续？"));
		assertFalse(view().isClosed());
		run("open isc_database_link_chose", "select billlistap 7707002", "parent", "op nextstep");
		cache().put("teststate", "false");
		// Going back from the link form asks first. On yes the chooser is shown again, the mode
		// returns to select_link and teststate is removed.
		out = run("op laststep", "confirm select_link yes");
		assertTrue(out, out.contains("confirm select_link: 此操作将会丢失未保存的数据，重新选择连接类型，是否继续?"));
		assertTrue(out, out.contains("form shown: isc_database_link_chose InContainer"));
		assertEquals("select_link", cache().get("current_mode"));
		assertNull(cache().get("teststate"));
		run("open isc_database_link_chose", "select billlistap 7707002", "parent", "op nextstep");
		// Once a type has been chosen, closing asks with a different message, and yes closes the
		// wizard.
		out = run("op close", "confirm close yes");
		assertTrue(out, out.contains("confirm close: 此操作将会丢失未保存的数据并关闭页面，是否继续?"));
		assertTrue(out, out.contains("closed"));
	}
}
