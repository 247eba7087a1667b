/*
 * Maps each flow node kind to the identifier of the form used to edit it, returned by
 * getEditorForm. ManualStarter and SubFlowStarter share the same editor form.
 */
package kd.isc.iscb.platform.core.sf.parser;

/**
 * 流程节点的类型及其配置界面
 */
public enum NodeCategory {
	ManualStarter("isc_sf_starter_editor"), TimerStarter("isc_sf_timer_starter_editor"), EventStarter(
			"isc_sf_event_starter_editor"), SubFlowStarter("isc_sf_starter_editor"), End("isc_sf_end_editor"), Script(
					"isc_sf_script_editor"), DataRetriever("isc_sf_data_retriever_editor"), LoopBlock("isc_sf_loop_block_editor"), SubFlow(
							"isc_sf_sub_flow_editor");

	private final String editorForm;

	NodeCategory(String editorForm) {
		this.editorForm = editorForm;
	}

	public String getEditorForm() {
		return editorForm;
	}
}
