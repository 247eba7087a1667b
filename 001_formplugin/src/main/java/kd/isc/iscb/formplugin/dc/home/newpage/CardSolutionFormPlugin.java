/*
 * Drives the solution card. A bill list shows solution rows, and a custom data provider switches
 * between that list and a "no data" placeholder each time rows are fetched. Clicking a row opens
 * that solution in view status in a new main tab. "more_solution" opens the full solution center
 * list, and "solution_label" opens an external page.
 */
package kd.isc.iscb.formplugin.dc.home.newpage;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.mvc.list.ListDataProvider;

public class CardSolutionFormPlugin extends AbstractFormPlugin implements ListRowClickListener,
CreateListDataProviderListener {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(new String[] { "more_solution", "solution_label"});

		BillList list = this.getControl("billlistap");
		// The row-click listener is registered here, while the provider listener is added in
		// afterCreateNewData.
		list.addListRowClickListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		BillList list = this.getControl("billlistap");
		// Registered on each new-data creation; the list then asks this plugin for its data
		// provider through createListDataProvider.
		list.addCreateListDataProviderListener(this);
	}

	@Override
	public void createListDataProvider(BeforeCreateListDataProviderArgs e) {
		// switch between the list and the empty placeholder depending on the loaded rows
		ListDataProvider provider = new ListDataProvider() {
			@Override
			public DynamicObjectCollection getData(int start, int limit) {
				// Runs on every fetch with that fetch's start and limit. Visibility follows the
				// latest fetch, so an empty later page also shows the placeholder.
				DynamicObjectCollection rows = super.getData(start, limit);
				if (rows.isEmpty()) {
					showNoData();
				} else {
					showList();
				}
				// The rows are returned unchanged; only control visibility is affected.
				return rows;
			}
		};

		e.setListDataProvider(provider);
	}

	private void showNoData() {
		// The two controls are always set to opposite states, so exactly one of them is visible
		// after any fetch.
		getView().setVisible(Boolean.FALSE, new String[] { "billlistap" });
		getView().setVisible(Boolean.TRUE, new String[] { "no_data" });
	}

	private void showList() {
		getView().setVisible(Boolean.TRUE, new String[] { "billlistap" });
		getView().setVisible(Boolean.FALSE, new String[] { "no_data" });
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Object src = evt.getSource();
		String key = ((Control) src).getKey();
		if ("more_solution".equals(key)) {
			ListShowParameter param = new ListShowParameter();
			param.setBillFormId("isc_solution_center");
			param.setAppId("iscb");
			param.setCustomParam("appid", "iscb");
			param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			this.getView().showForm(param);
		}else if("solution_label".equals(key)) {
			getView().openUrl("https://dev.vendor.example/dev/solutionlib");
		}
	}
	
	@Override
	public void listRowClick(ListRowClickEvent evt) {
		ListSelectedRow row = evt.getCurrentListSelectedRow();
		BillShowParameter param = new BillShowParameter();
		param.setAppId("iscb");
		param.setFormId("isc_solution_center");
		param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		// The clicked row's primary key selects the solution record, and VIEW status opens it
		// read-only.
		param.setPkId(row.getPrimaryKeyValue());
		param.setStatus(OperationStatus.VIEW);
		this.getView().showForm(param);
	}
}
