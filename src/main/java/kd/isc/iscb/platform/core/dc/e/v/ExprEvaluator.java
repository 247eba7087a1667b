/*
 * Evaluates #{...} and <%...%> expressions against one variable map filled from target, then
 * source, then ctx. Later maps overwrite earlier ones, so context wins over source and source over
 * target. When the whole string is one expression, its raw value is returned. Otherwise each match
 * is replaced by its text.
 */
package kd.isc.iscb.platform.core.dc.e.v;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.isc.iscb.platform.core.fn.ext.Functions;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.Script;

/**
 * #{...}（及固定值选择器的 <%...%>）表达式求值：整段为一个表达式时返回其值，否则把每段表达式替换为其值的文本。
 * 表达式中的名称依次在上下文、源数据、目标数据中查找。
 */
public class ExprEvaluator {
	private static final Pattern EXPR = Pattern.compile("#\\{([^}]*)\\}|<%((?:(?!%>).)*)%>");

	public static Object calc(String expr, Map<String, Object> source, Map<String, Object> target, Map<String, Object> ctx) {
		Functions.init();
		Map<String, Object> vars = new HashMap<String, Object>();
		putAll(vars, target);
		putAll(vars, source);
		putAll(vars, ctx);
		// This fast path takes "#{a}" but not "#{a}-#{b}", whose second "#{" sends it to the
		// matcher.
		if (expr.startsWith("#{") && expr.endsWith("}") && expr.indexOf("#{", 2) < 0) {
			return Script.compileSimpleScript(expr.substring(2, expr.length() - 1)).eval(vars);
		}
		Matcher m = EXPR.matcher(expr);
		// Also returns the raw value when the whole string is a single <%...%> block.
		if (m.matches()) {
			return eval(m, vars);
		}
		m.reset();
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String s = D.s(eval(m, vars));
			// Null results become empty text, so "#{a}-#{b}" with a = "x" and b null gives "x-".
			// quoteReplacement keeps '$' and '\' literal.
			m.appendReplacement(sb, Matcher.quoteReplacement(s == null ? "" : s));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	private static Object eval(Matcher m, Map<String, Object> vars) {
		return Script.compileSimpleScript(m.group(1) != null ? m.group(1) : m.group(2)).eval(vars);
	}

	private static void putAll(Map<String, Object> vars, Map<String, Object> values) {
		if (values != null) {
			vars.putAll(values);
		}
	}
}
