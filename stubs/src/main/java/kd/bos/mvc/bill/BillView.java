// Stand-in for the host platform's bill view (kd.bos).
package kd.bos.mvc.bill;

import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;

public class BillView extends FormView {
	public BillView(FormShowParameter parameter) {
		super(parameter);
	}
}
