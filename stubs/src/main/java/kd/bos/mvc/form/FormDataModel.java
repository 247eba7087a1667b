// Stand-in for the host platform's data model of an opened form (kd.bos).
package kd.bos.mvc.form;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;

public class FormDataModel extends AbstractFormDataModel {
	public FormDataModel(MainEntityType type) {
		super(type);
	}
}
