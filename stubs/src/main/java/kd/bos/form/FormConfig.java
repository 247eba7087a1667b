// Stand-in for the host platform's form configuration (kd.bos): its size.
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;

public class FormConfig {
	private LocaleString width;
	private LocaleString height;

	public void setWidth(LocaleString width) {
		this.width = width;
	}

	public void setHeight(LocaleString height) {
		this.height = height;
	}
}
