// Stand-in for the host platform's bill view (kd.bos): a form of one row of an entity; its
// "refresh" operation loads the row again and binds it to the form again; "modify" turns it to EDIT and binds it
// again; "save" binds the files of its attachment panels to the row.
package kd.bos.mvc.bill;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BillView extends FormView {
	public BillView(FormShowParameter parameter) {
		super(parameter);
	}

	@Override
	protected OperationResult execute(FormOperate op) {
		OperationResult result = super.execute(op);
		Object pk = model.getDataEntity().getPkValue();
		if (pk == null) {
			pk = ((BillShowParameter) parameter).getPkId();
		}
		if ("save".equals(type.getOperationType(op.getOperateKey())) && result.isSuccess() && pk != null) {
			// the host binds the files of the bill's attachment panels to the row saved
			for (kd.bos.form.control.Control c : new java.util.ArrayList<>(getControls().values())) {
				if (c instanceof kd.bos.form.control.AttachmentPanel) {
					((kd.bos.form.control.AttachmentPanel) c).bindTo(pk);
				}
			}
		}
		if ("modify".equals(type.getOperationType(op.getOperateKey())) && result.isSuccess()) {
			// the host's modify: the view turns to EDIT and binds the row again
			setStatus(kd.bos.bill.OperationStatus.EDIT);
			bindData();
		}
		if ("refresh".equals(op.getOperateKey()) && pk != null && type.getTable() != null) {
			DynamicObject row = BusinessDataServiceHelper.loadSingle(pk, type.getName());
			if (row != null) {
				model.setDataEntity(row);
				fire(p -> p.afterLoadData(new EventObject(model)));
				bindData();
			}
		}
		return result;
	}
}
