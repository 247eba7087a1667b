/*
 * Maps the two transition kinds, plain and conditional, to the identifiers of their editor forms,
 * returned by getEditorForm.
 */
package kd.isc.iscb.platform.core.sf.parser;

/**
 * 流程连线的类型及其配置界面：普通连线（条件都不成立时走它），条件连线（condition 为脚本表达式，成立时走它）
 */
public enum TransitionCategory {
	Transition("isc_sf_transition_editor"), ConditionTransition("isc_sf_condition_editor");

	private final String editorForm;

	TransitionCategory(String editorForm) {
		this.editorForm = editorForm;
	}

	public String getEditorForm() {
		return editorForm;
	}
}
