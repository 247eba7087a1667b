package kd.isc.iscb.util.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;

public class ScriptTest {
	private static Object eval(String script) {
		return Script.compile(script).eval();
	}

	private static String error(String script) {
		try {
			eval(script);
		} catch (RuntimeException e) {
			return e.getMessage();
		}
		fail("no error: " + script);
		return null;
	}

	@Test
	public void statementsGiveTheReturnedOrLastValue() {
		assertEquals("{x=1, $t=5}", String.valueOf(eval("var r = {x: 1};\nif (r is Map) {\n  r.$t = 5;\n}\nreturn r;")));
		// Whole-number arithmetic gives a Long; b is declared without a value.
		assertEquals(7L, eval("var a = 1 + 2 * 3, b; a"));
		assertEquals("no", eval("if ([] is Map) 'yes'; else if (1 > 2) 'big' else 'no'"));
		assertEquals(3L, eval("var m = {'a': [1, {b: 3}]};\nm.a[1]['b']"));
		// return ends the script, so l = null never runs.
		assertEquals("[5, 2]", String.valueOf(eval("var l = [1, 2]; l[0] = 5; return l; l = null;")));
		assertEquals(2L, Script.compile("return x + 1;").eval(Collections.<String, Object>singletonMap("x", 1)));
	}

	@Test
	public void operatorsFollowTheValuesTypes() {
		// A division that is not exact gives a BigDecimal; an exact one (10 / 5) gives a Long.
		assertEquals(new BigDecimal("2.5"), eval("10 / 4"));
		assertEquals(2L, eval("10 / 5"));
		assertEquals("a1null", eval("'a' + 1 + null"));
		assertEquals(true, eval("1 == 1.0 && 'b' > 'a' && !(2 <= 1)"));
		assertEquals("d", eval("null || 'd'"));
		// && gives back an operand, not a boolean: 0 counts as false.
		assertEquals(0L, eval("0 && 1"));
		// % binds tighter: 1 % 2 = 1, then -3 + 1 = -2.
		assertEquals(-2L, eval("-3 + 1 % 2"));
		assertEquals("ABC", eval("'abc'.toUpperCase()"));
		// Java String methods keep their int results.
		assertEquals(2, eval("'abc'.indexOf('c')"));
		assertEquals(2, eval("[1, 2].size()"));
		assertEquals(false, ((Map<?, ?>) Script.parseJson("{\"IsSuccess\": false}")).get("IsSuccess"));
	}

	@Test
	public void errorsNameTheirLine() {
		assertEquals("脚本第2行：语法错误，缺少表达式，位于 ;", error("var x = 1;\nvar y = ;"));
		// Comment lines count toward the reported line number.
		assertEquals("脚本第3行：未定义的变量 foo", error("var x = 1;\n// note\nfoo(x)"));
		assertEquals("脚本第2行：不能计算 a - 1", error("var s = 'a';\ns - 1"));
		assertTrue(error("1 +\n'x").startsWith("脚本第2行：字符串没有结束"));
		assertTrue(error("'abc'.nothing()").startsWith("脚本第1行：String 没有方法 nothing"));
		assertTrue(error("x is Date").startsWith("脚本第1行：语法错误，未知的类型 Date"));
		try {
			Script.compileSimpleScript("1 2");
			fail();
		} catch (RuntimeException e) {
			assertEquals("脚本第1行：语法错误，多余的内容 2，位于 2", e.getMessage());
		}
	}

	@Test
	public void breakpointsAttachOnlyToLinesWithStatements() {
		Script s = Script.compile("var a = 1;\n\nif (a) {\n  a = 2;\n}");
		// The blank line and the closing brace are counted as lines.
		assertEquals(5, s.getProgram().getScriptReader().lineCount());
		assertTrue(s.getProgram().attachBreakpoint(4));
		assertFalse(s.getProgram().attachBreakpoint(2));
		assertEquals("[4]", String.valueOf(s.getProgram().getBreakpoints()));
	}
}
