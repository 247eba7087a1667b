package kd.isc.iscb.platform.core.sf.parser;

/**
 * 流程连线的类型及其配置界面
 */
public enum TransitionCategory {
	;

	private final String editorForm;

	TransitionCategory(String editorForm) {
		this.editorForm = editorForm;
	}

	public String getEditorForm() {
		return editorForm;
	}
}
