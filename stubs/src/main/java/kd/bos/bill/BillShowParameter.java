// Stand-in for the host platform's parameters of a bill form to show (kd.bos): with the row's pk.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
	private Object pkId;
	private BillOperationStatus billStatus;

	public Object getPkId() {
		return pkId;
	}

	public void setPkId(Object pkId) {
		this.pkId = pkId;
	}

	/** The bill's status; unless set, that of the form (as the host keeps them together). */
	public BillOperationStatus getBillStatus() {
		return billStatus != null || getStatus() == null ? billStatus : BillOperationStatus.valueOf(getStatus().name());
	}

	public void setBillStatus(BillOperationStatus billStatus) {
		this.billStatus = billStatus;
		if (billStatus != null) {
			setStatus(OperationStatus.valueOf(billStatus.name()));
		}
	}
}
