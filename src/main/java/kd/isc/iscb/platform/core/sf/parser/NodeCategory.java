package kd.isc.iscb.platform.core.sf.parser;

/**
 * 流程节点的类型及其配置界面
 */
public enum NodeCategory {
	LoopBlock("isc_sf_loop_block_editor");

	private final String editorForm;

	NodeCategory(String editorForm) {
		this.editorForm = editorForm;
	}

	public String getEditorForm() {
		return editorForm;
	}
}
