/*
 * Drives the convert-code form through HostTestCase command strings: each step sets editor text or
 * a code type, or fires the convert operation. The result is read back from the target editor's
 * form state. One test turns curl commands into scripts and feeds a generated script back with the
 * types swapped to get curl. The other checks the messages for an empty command, equal types and
 * an unsupported target.
 */
package kd.isc.iscb.formplugin.apic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.isc.iscb.formplugin.HostTestCase;

/** Converting a curl command to an ISC script and back. */
public class ConvertCodeFormPluginTest extends HostTestCase {
	private static final String OPEN = "open isc_convert_code apic.ConvertCodeFormPlugin";

	@Test
	public void convertsACurlToAnIscScriptAndBack() {
		run(OPEN, "text src_code_editor curl -X POST 'http://127.0.0.1:1/login' -H 'Content-Type: application/json' -d '{\"user\": \"isc\"}'",
				"op convert");
		String script = (String) state("tar_code_editor", "text");
		// Only the start and the HttpAccess call are checked, so the rest of the script's layout
		// can change without breaking the test.
		assertTrue(script, script.startsWith("var url = \"http://127.0.0.1:1/login\";") && script.contains("HttpAccess(url, \"POST\", data"));
		// options with a value (a cookie, a timeout) after the address
		run("text src_code_editor curl 'http://127.0.0.1:1/orders' -b 'sid=9' -m 30 -H 'Accept: text/plain'", "op convert");
		String other = (String) state("tar_code_editor", "text");
		assertTrue(other, other.startsWith("var url = \"http://127.0.0.1:1/orders\";") && other.contains("text/plain"));
		// The form is still open from the first conversion, so only the types are switched. The
		// expected curl puts the JSON body back without the space after the colon.
		run("set src_code_type isc", "set tar_code_type curl", "text src_code_editor " + script.replace("\n", " "), "op convert");
		assertEquals("curl -X POST 'http://127.0.0.1:1/login' \\\n  -H 'Content-Type: application/json' \\\n  -d '{\"user\":\"isc\"}'",
				state("tar_code_editor", "text"));
	}

	@Test
	public void refusesAnEmptyCommandTheSameTypeAndUnsupportedPairs() {
		// Opening the form leaves the source editor empty, which the curl parser rejects first.
		String out = run(OPEN, "op convert");
		assertTrue(out, out.contains("{message=不是 curl 命令。"));
		// The source type is still curl, so setting the target to curl makes both sides equal.
		out = run("set tar_code_type curl", "op convert");
		assertTrue(out, out.contains("{message=相同代码类型不需要转换"));
		out = run("set tar_code_type java", "op convert");
		assertTrue(out, out.contains("{message=不支持从Curl命令转换为Java"));
	}
}
