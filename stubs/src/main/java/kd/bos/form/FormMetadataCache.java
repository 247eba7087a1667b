// Stand-in for the host platform's form metadata (kd.bos): a form's configuration, and the root of
// its layout: an editor for each field of the form's definition (not its entries), in their order,
// then its attachment panels (the controls of type AttachmentPanel in the definition).
package kd.bos.form;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;

public class FormMetadataCache {
	public static FormConfig getFormConfig(String formId) {
		return new FormConfig();
	}

	public static FormRoot getRootControl(String formId) {
		FormRoot root = new FormRoot();
		root.setKey(formId);
		for (IDataEntityProperty p : EntityMetadataCache.getFormType(formId).getProperties()) {
			if (!(p instanceof EntryProp)) {
				Control edit = p instanceof BasedataProp ? new BasedataEdit() : new FieldEdit();
				edit.setKey(p.getName());
				root.getItems().add(edit);
			}
		}
		for (String key : EntityMetadataCache.getFormType(formId).getControlKeys("AttachmentPanel")) {
			Control panel = new kd.bos.form.control.AttachmentPanel();
			panel.setKey(key);
			root.getItems().add(panel);
		}
		return root;
	}
}
