/*
 * Describes one flow variable: name, title, initial value, input and output flags, plus free-form
 * attributes. FlowRuntime seeds each instance's value from the initial value, and
 * Flow.getInputVariables keeps the input-flagged ones in definition order.
 */
package kd.isc.iscb.util.flow.core;

import java.util.HashMap;
import java.util.Map;

/**
 * 流程变量：名称、标题、初始值，输入/输出标记与其它属性（如变量的定义 define）
 */
public class Variable {
	private final String name;
	private final String title;
	private final Object initValue;
	private final boolean input;
	private final boolean output;
	/**
	 * Mutable while the other fields are final, so attributes can be attached after construction.
	 */
	private final Map<String, Object> attributes = new HashMap<String, Object>();

	public Variable(String name, String title, Object initValue, boolean input, boolean output) {
		this.name = name;
		this.title = title;
		this.initValue = initValue;
		this.input = input;
		this.output = output;
	}

	public String getName() {
		return name;
	}

	public String getTitle() {
		return title;
	}

	public Object getInitValue() {
		return initValue;
	}

	public boolean isInput() {
		return input;
	}

	public boolean isOutput() {
		return output;
	}

	public Object getAttribute(String key) {
		return attributes.get(key);
	}

	public void setAttribute(String key, Object value) {
		attributes.put(key, value);
	}
}
