// Stand-in for the host platform's design-time field control (kd.bos.metadata): a field's key and caption.
package kd.bos.metadata.form.control;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;

public class FieldAp {
	private String key;
	private LocaleString name;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public LocaleString getName() {
		return name;
	}

	public void setName(LocaleString name) {
		this.name = name;
	}

	/** The runtime editor of the field. */
	public Control buildRuntimeControl() {
		FieldEdit edit = new FieldEdit();
		edit.setKey(key);
		return edit;
	}

	/** The client's metadata of the field. */
	public Map<String, Object> createControl() {
		Map<String, Object> meta = new LinkedHashMap<>();
		meta.put("id", key);
		meta.put("name", name == null ? null : name.toString());
		return meta;
	}
}
