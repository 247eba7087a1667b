// Stand-in for the host platform's list control (kd.bos): the rows of an entity that meet the
// list's filters, the selection, and the listeners of its events. The rows are loaded when the list is
// bound, or before if a plug-in asks for them; a page size below 1 is ignored.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PagerClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;

public class BillList extends Control {
	private String billFormId;
	private int pageRow = 1000;
	private int pageIndex;
	private final ListFilterParameter filterParameter = new ListFilterParameter();
	private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
	private DynamicObjectCollection rows = new DynamicObjectCollection();
	private boolean loaded;
	private final List<CreateListDataProviderListener> providerListeners = new ArrayList<>();
	private final List<Consumer<SetFilterEvent>> setFilterListeners = new ArrayList<>();
	private int registeredFilterListeners = -1;
	private final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<>();
	private final List<ListRowClickListener> listRowClickListeners = new ArrayList<>();
	private final List<PagerClickListener> pagerClickListeners = new ArrayList<>();

	public String getBillFormId() {
		return billFormId;
	}

	public void setBillFormId(String billFormId) {
		this.billFormId = billFormId;
	}

	/** The list shows the rows of another entity; the rows already selected stay selected. */
	public void changeBillFormId(String billFormId) {
		this.billFormId = billFormId;
		refresh();
	}

	public String getEntityId() {
		return billFormId;
	}

	public ListFilterParameter getFilterParameter() {
		return filterParameter;
	}

	public void addCreateListDataProviderListener(CreateListDataProviderListener listener) {
		providerListeners.add(listener);
	}

	/**
	 * The host builds its controls again on each request and plug-ins register their listeners again:
	 * a filter listener added after registerListener serves only the next refresh.
	 */
	public void listenersRegistered() {
		registeredFilterListeners = setFilterListeners.size();
	}

	public void addSetFilterListener(Consumer<SetFilterEvent> listener) {
		setFilterListeners.add(listener);
	}

	public void addHyperClickListener(HyperLinkClickListener listener) {
		hyperClickListeners.add(listener);
	}

	public List<HyperLinkClickListener> getHyperClickListeners() {
		return hyperClickListeners;
	}

	public void addListRowClickListener(ListRowClickListener listener) {
		listRowClickListeners.add(listener);
	}

	public List<ListRowClickListener> getListRowClickListeners() {
		return listRowClickListeners;
	}

	/** The rows of a page; a size below 1 is ignored (the page keeps its size). */
	public void setPageRow(int pageRow) {
		if (pageRow > 0) {
			this.pageRow = pageRow;
		}
	}

	public int getPageRow() {
		return pageRow;
	}

	/** The page (from 1) the list shows at its next refresh. */
	public void setPageIndex(int page) {
		pageIndex = page - 1;
	}

	public void addPagerClickListener(PagerClickListener listener) {
		pagerClickListeners.add(listener);
	}

	public List<PagerClickListener> getPagerClickListeners() {
		return pagerClickListeners;
	}

	/** The user turning to a page (from 1) of a given size: the list shows it. */
	public void turnPage(int page, int rows) {
		pageIndex = page - 1;
		pageRow = rows;
		refresh();
	}

	/** Loads the rows again: the filters of the list and of its listeners, through the data provider. */
	public void refresh() {
		List<QFilter> filters = new ArrayList<>(filterParameter.getQFilters());
		SetFilterEvent e = new SetFilterEvent(this, filters);
		for (Consumer<SetFilterEvent> l : setFilterListeners) {
			l.accept(e);
		}
		while (registeredFilterListeners >= 0 && setFilterListeners.size() > registeredFilterListeners) {
			setFilterListeners.remove(setFilterListeners.size() - 1);
		}
		BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(this);
		for (CreateListDataProviderListener l : providerListeners) {
			l.createListDataProvider(args);
		}
		ListDataProvider provider = args.getListDataProvider() == null ? new ListDataProvider() : args.getListDataProvider();
		provider.setEntityId(billFormId);
		provider.setFilters(filters);
		rows = provider.getData(pageIndex * pageRow, pageRow);
		loaded = true;
		record("rows", rows.size());
	}

	public DynamicObjectCollection getRows() {
		return rows;
	}

	/** The row at an index, as a selected row: its pk, number and name. */
	public ListSelectedRow toSelectedRow(DynamicObject row) {
		ListSelectedRow r = new ListSelectedRow(row.getPkValue());
		r.setNumber(row.getValues().get("number") == null ? null : String.valueOf(row.getValues().get("number")));
		r.setName(row.getValues().get("name") == null ? null : String.valueOf(row.getValues().get("name")));
		r.setFormID(billFormId);
		return r;
	}

	public ListSelectedRowCollection getSelectedRows() {
		return selectedRows;
	}

	public void setSelectedRows(ListSelectedRowCollection selectedRows) {
		this.selectedRows = selectedRows;
	}

	public ListSelectedRow getCurrentSelectedRowInfo() {
		return selectedRows.isEmpty() ? null : selectedRows.get(selectedRows.size() - 1);
	}

	/** The rows of the page the list shows, loaded first if the list has not loaded them yet. */
	public ListSelectedRowCollection getCurrentListAllRowCollection() {
		if (!loaded) {
			refresh();
		}
		ListSelectedRowCollection all = new ListSelectedRowCollection();
		for (DynamicObject row : rows) {
			all.add(toSelectedRow(row));
		}
		return all;
	}

	public void clearSelection() {
		selectedRows = new ListSelectedRowCollection();
	}

	public void setSelectedAll(boolean all) {
		selectedRows = all ? getCurrentListAllRowCollection() : new ListSelectedRowCollection();
	}

	/** The row of this key, taken out of the picked rows on the client, is no longer selected. */
	public void restoreSelection(String key) {
		for (int i = selectedRows.size() - 1; i >= 0; i--) {
			if (key.equals(String.valueOf(selectedRows.get(i).getPrimaryKeyValue()))) {
				selectedRows.remove(i);
			}
		}
	}

	public void setCellStyle(List<CellStyle> styles) {
		record("styles", new ArrayList<>(styles));
	}

	public void setRowSort(String field, int order) {
	}
}
