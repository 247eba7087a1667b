/*
 * An edge whose fields are all final, from a source to a target activity with an optional
 * condition; Activity.next tests conditions against the variables, and a null condition marks a
 * fallback transition.
 */
package kd.isc.iscb.util.flow.core;

import java.util.Map;

/**
 * 转移（连线）：从源活动到目标活动，可带条件
 */
public class Transition {
	private final String id;
	private final String title;
	private final Activity source;
	private final Activity target;
	/**
	 * Null means unconditional; Activity.next takes the first such transition only when no
	 * condition holds.
	 */
	private final Condition condition;

	/** 转移的条件：在变量上求值 */
	public interface Condition {
		boolean test(Map<String, Object> scope);

		/** 条件的文本，用于显示 */
		String getText();
	}

	public Transition(String id, String title, Activity source, Activity target, Condition condition) {
		this.id = id;
		this.title = title;
		this.source = source;
		this.target = target;
		this.condition = condition;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public Activity getSource() {
		return source;
	}

	public Activity getTarget() {
		return target;
	}

	public Condition getCondition() {
		return condition;
	}
}
