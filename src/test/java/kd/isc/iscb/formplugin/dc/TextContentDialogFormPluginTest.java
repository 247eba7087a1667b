/*
 * Opens the text dialog with a content parameter, checks the text is shown in view status, and
 * checks that copy_local sends the content to the client.
 */
package kd.isc.iscb.formplugin.dc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.bill.OperationStatus;
import kd.isc.iscb.formplugin.HostTestCase;

public class TextContentDialogFormPluginTest extends HostTestCase {
	@Test
	public void showsTheTextReadOnlyAndCopiesIt() {
		String out = run("open isc_text_content_dialog dc.TextContentDialogFormPlugin content=stack-line-1", "op copy_local");
		assertEquals("stack-line-1", value("content"));
		assertEquals(OperationStatus.VIEW, view().getStatus());
		assertTrue(out, out.contains("client action copyLocal: {data={content=stack-line-1}}"));
	}
}
