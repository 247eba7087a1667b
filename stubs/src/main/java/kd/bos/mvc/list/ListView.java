// Stand-in for the host platform's list view (kd.bos): the rows of the bill entity in the list
// control, selection, hyperlinks, and the list operations on the selected rows.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class ListView extends FormView implements IListView {
	public static final String BILL_LIST = "billlistap";

	public ListView(ListShowParameter parameter) {
		super(parameter);
		// the list control of every list form, whatever the bill entity defines
		BillList list = new BillList();
		list.setKey(BILL_LIST);
		list.setView(this);
		getControls().put(BILL_LIST, list);
		list.setBillFormId(parameter.getBillFormId());
		list.getFilterParameter().getQFilters().addAll(parameter.getListFilterParameter().getQFilters());
		list.addSetFilterListener(e -> fire(p -> {
			if (p instanceof AbstractListPlugin) {
				((AbstractListPlugin) p).setFilter(e);
			}
		}));
		list.addCreateListDataProviderListener(args -> fire(p -> {
			if (p instanceof AbstractListPlugin) {
				((AbstractListPlugin) p).beforeCreateListDataProvider(args);
			}
		}));
	}

	@Override
	protected String entityId(FormShowParameter p) {
		return ((ListShowParameter) p).getBillFormId();
	}

	public BillList getList() {
		return getControl(BILL_LIST);
	}

	@Override
	public void open() {
		super.open();
		getList().refresh();
	}

	/** The user selecting rows by their primary keys; the last one is clicked. */
	public void select(List<String> pks) {
		ListSelectedRowCollection selected = new ListSelectedRowCollection();
		for (String pk : pks) {
			for (DynamicObject row : getList().getRows()) {
				if (String.valueOf(row.getPkValue()).equals(pk)) {
					selected.add(getList().toSelectedRow(row));
				}
			}
		}
		getList().setSelectedRows(selected);
		if (!selected.isEmpty()) {
			ListRowClickEvent e = new ListRowClickEvent(getList(), selected.get(selected.size() - 1), selected);
			fire(p -> {
				if (p instanceof AbstractListPlugin) {
					((AbstractListPlugin) p).listRowClick(e);
				}
			});
		}
	}

	/** A hyperlink on a row, which becomes the current row: the plug-ins first, then, unless cancelled, the row's bill is shown. */
	public void link(String field, int row) {
		DynamicObject data = getList().getRows().get(row);
		// the clicked row becomes the list's current row
		ListSelectedRowCollection current = new ListSelectedRowCollection();
		current.add(getList().toSelectedRow(data));
		getList().setSelectedRows(current);
		HyperLinkClickArgs args = new HyperLinkClickArgs(new BillListHyperLinkClickEvent(getList(), field, row, getList().toSelectedRow(data)));
		fire(p -> {
			if (p instanceof AbstractListPlugin) {
				((AbstractListPlugin) p).billListHyperLinkClick(args);
			}
		});
		if (!args.isCancel()) {
			BillShowParameter p = new BillShowParameter();
			p.setFormId(getEntityId());
			p.setPkId(data.getPkValue());
			p.setStatus(OperationStatus.EDIT);
			p.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			showForm(p);
		}
	}

	@Override
	protected ListSelectedRowCollection getSelectedRows() {
		return getList().getSelectedRows();
	}

	/** In a list opened to pick rows (lookUp), returndata returns the selected rows to the parent and closes. */
	@Override
	protected OperationResult execute(FormOperate op) {
		if ("returndata".equals(op.getOperateKey()) && ((ListShowParameter) parameter).isLookUp()) {
			returnDataToParent(getSelectedRows());
			close();
		}
		op.setListFocusRow(getList().getCurrentSelectedRowInfo());
		OperationResult result;
		if ("refresh".equals(op.getOperateKey()) || !isDataOperation(op.getOperateKey())) {
			result = new OperationResult();
			for (ListSelectedRow r : getSelectedRows()) {
				result.getSuccessPkIds().add(r.getPrimaryKeyValue());
			}
		} else {
			List<DynamicObject> rows = new ArrayList<>();
			for (ListSelectedRow r : getSelectedRows()) {
				rows.add(BusinessDataServiceHelper.loadSingle(r.getPrimaryKeyValue(), getEntityId()));
			}
			result = OperationServiceHelper.executeOperate(op.getOperateKey(), getEntityId(), rows.toArray(new DynamicObject[rows.size()]),
					op.getOption());
		}
		return result;
	}

	/** The list shows its rows again after the operation, the plug-ins' afterDoOperation included. */
	@Override
	public OperationResult invokeOperation(String operateKey, kd.bos.dataentity.OperateOption option) {
		OperationResult result = super.invokeOperation(operateKey, option);
		getList().refresh();
		return result;
	}
}
