/*
 * Checks the form for entering a manual starter's parameters before a flow is started by hand.
 * Params arrive as a JSON list; each entry becomes a grid row whose type column shows the declared
 * type. On "returndata" a plain value typed for a multi-valued parameter is refused with a tip,
 * and so is an empty row. Expressions are evaluated into a "values" list in row order, returned
 * together with the flow id. The last part inserts an environment variable row and resolves it
 * through an ISC_ENV expression.
 */
package kd.isc.iscb.formplugin.sf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

import kd.bos.mvc.form.FormView;
import kd.isc.iscb.formplugin.HostTestCase;

public class ManualStarterParamsFormPluginTest extends HostTestCase {
	@Test
	public void checksAndEvaluatesTheValuesOfTheFlowsParams() {
		// Three rows: qty with init value 5, ids with category list and type Long (shown as
		// List<Long>), and tag with no value.
		run("open isc_sf_manual_params sf.ManualStarterParamsFormPlugin flow_id=7 params:='[{\"name\": \"qty\", \"type\": \"Integer\", "
				+ "\"init_value\": \"5\"}, {\"name\": \"ids\", \"category\": \"list\", \"type\": \"Long\"}, {\"name\": \"tag\", \"type\": \"String\"}]'");
		FormView v = view();
		assertEquals("List<Long>", v.getModel().getValue("type", 1));
		// Both tips appear in one output, so the form reports every problem found in a single
		// pass.
		String out = run("set value 1,2 1", "op returndata");
		assertTrue(out, out.contains("tip: 参数 ids 为多值类型，请使用表达式赋值!"));
		assertTrue(out, out.contains("tip: 第2行参数值不能为空!"));
		// Expressions per row: #{2 * 3} gives 6, <%[1, 2]%> gives a list, and "a" + "b" gives ab,
		// which yields [6, [1, 2], ab]; row 0's plain value is then expected to be null rather
		// than its init value 5.
		run("set express_value #{2 * 3} 0", "set express_value <%[1, 2]%> 1", "set express_value \"a\" + \"b\" 2", "op returndata");
		assertEquals(null, v.getModel().getValue("value", 0));
		Map<?, ?> data = (Map<?, ?>) v.getReturnData();
		assertEquals("[6, [1, 2], ab]", String.valueOf(data.get("values")));
		// The flow id comes back as the string "7", not a number.
		assertEquals("7", data.get("flow_id"));
		// an environment variable picked in the fixed value picker
		run("sql insert into t_isc_evn_variable (fid, fnumber, fvalue) values (8621001, 'PLANT_CODE', 'P01')",
				"open isc_sf_manual_params sf.ManualStarterParamsFormPlugin flow_id=7 params:='[{\"name\": \"plant\", \"type\": \"String\"}]'");
		// The form was reopened, so the view has to be fetched again; the old reference points at
		// the closed form.
		v = view();
		// The environment row is removed in the same run call, right after returndata has read
		// PLANT_CODE and got P01.
		run("set express_value <%ISC_ENV.PLANT_CODE%> 0", "op returndata", "sql delete from t_isc_evn_variable where fid = 8621001");
		assertEquals("[P01]", String.valueOf(((Map<?, ?>) v.getReturnData()).get("values")));
	}
}
