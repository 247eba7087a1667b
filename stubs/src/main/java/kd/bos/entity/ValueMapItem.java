// Stand-in for the host platform's combo item of a field's metadata (kd.bos): a value and its caption.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class ValueMapItem {
	private final String value;
	private final LocaleString name;

	public ValueMapItem(String value, LocaleString name) {
		this.value = value;
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public LocaleString getName() {
		return name;
	}
}
