// Stand-in for the host platform's design-time flex panel (kd.bos.metadata): a panel of field controls,
// from which the host builds the runtime container and the client's metadata.
package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.metadata.form.control.FieldAp;

public class FlexPanelAp {
	private String key;
	private final List<FieldAp> items = new ArrayList<>();

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public List<FieldAp> getItems() {
		return items;
	}

	/** The runtime container with the editors of its fields. */
	public Control buildRuntimeControl() {
		Container panel = new Container();
		panel.setKey(key);
		for (FieldAp item : items) {
			panel.getItems().add(item.buildRuntimeControl());
		}
		return panel;
	}

	/** The client's metadata: {"id": key, "items": [the fields' metadata]}. */
	public Map<String, Object> createControl() {
		List<Map<String, Object>> metas = new ArrayList<>();
		for (FieldAp item : items) {
			metas.add(item.createControl());
		}
		Map<String, Object> meta = new LinkedHashMap<>();
		meta.put("id", key);
		meta.put("items", metas);
		return meta;
	}
}
