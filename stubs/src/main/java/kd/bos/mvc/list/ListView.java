// Stand-in for the host platform's list view (kd.bos): the rows of the bill entity in the list
// control, selection, hyperlinks, and the list operations on the selected rows. A list with a tree
// list plug-in has the tree of groups (the entity its field `group` refers to, if it has one) in its control
// `treeview`: a node clicked shows the rows of that group. Every list has its filter panel
// `filtercontainerap`, with the columns its definition gives; the filters the user sets there
// (`filter`) narrow the rows.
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
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class ListView extends FormView implements IListView {
	public static final String BILL_LIST = "billlistap";
	public static final String TREE_VIEW = "treeview";
	private TreeListModel treeModel;
	public static final String FILTER_CONTAINER = "filtercontainerap";
	private final kd.bos.entity.filter.ControlFilters controlFilters = new kd.bos.entity.filter.ControlFilters();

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
		kd.bos.filter.FilterContainer filters = new kd.bos.filter.FilterContainer();
		filters.setKey(FILTER_CONTAINER);
		filters.setView(this);
		getControls().put(FILTER_CONTAINER, filters);
		list.addSetFilterListener(e -> {
			for (kd.bos.entity.filter.ControlFilter f : controlFilters.getFilters().values()) {
				e.getQFilters().add(toQFilter(f));
			}
		});
	}

	public kd.bos.entity.filter.ControlFilters getControlFilters() {
		return controlFilters;
	}

	/** The user sets a filter of the filter panel (no values: clears it); the list shows the rows that meet it. */
	public void filter(String field, List<Object> values) {
		if (type.getProperty(field) == null) {
			throw new IllegalArgumentException("no field " + field + " in " + getEntityId());
		}
		if (values.isEmpty()) {
			controlFilters.getFilters().remove(field);
		} else {
			controlFilters.getFilters().put(field, new kd.bos.entity.filter.ControlFilter(field, values));
		}
		getList().refresh();
	}

	/** A date filter is a range (from, to: a day when a date only); any other one the values allowed. */
	private QFilter toQFilter(kd.bos.entity.filter.ControlFilter f) {
		List<Object> v = f.getValue();
		if (!"datetime".equals(type.getProperty(f.getFieldName()).getFieldType())) {
			return new QFilter(f.getFieldName(), "in", v);
		}
		QFilter q = new QFilter(f.getFieldName(), ">=", time(v.get(0), false));
		return v.size() < 2 ? q : q.and(f.getFieldName(), "<", time(v.get(1), true));
	}

	private static java.sql.Timestamp time(Object v, boolean end) {
		String s = String.valueOf(v).trim();
		if (s.length() == 10) {
			java.sql.Timestamp day = java.sql.Timestamp.valueOf(s + " 00:00:00");
			return end ? new java.sql.Timestamp(day.getTime() + 24 * 3600 * 1000L) : day;
		}
		return java.sql.Timestamp.valueOf(s);
	}

	/** The host initialising the filter panel: its columns from the definition, as the plug-ins leave them. */
	private void initFilterContainer() {
		com.alibaba.fastjson.JSONObject def = type.getControlDef(FILTER_CONTAINER);
		if (def == null) {
			return;
		}
		kd.bos.filter.FilterContainer filters = getControl(FILTER_CONTAINER);
		List<String> common = def.getJSONArray("common") == null ? new ArrayList<>() : def.getJSONArray("common").toJavaList(String.class);
		List<String> scheme = def.getJSONArray("scheme") == null ? new ArrayList<>() : def.getJSONArray("scheme").toJavaList(String.class);
		kd.bos.form.control.events.FilterContainerInitEvent e = new kd.bos.form.control.events.FilterContainerInitEvent(filters, common, scheme);
		for (kd.bos.form.control.events.FilterContainerInitListener l : new ArrayList<>(filters.getFilterContainerInitListeners())) {
			l.filterContainerInit(e);
		}
		kd.bos.form.events.FilterContainerInitArgs args = new kd.bos.form.events.FilterContainerInitArgs(e);
		fire(p -> {
			if (p instanceof AbstractListPlugin) {
				((AbstractListPlugin) p).filterContainerInit(args);
			}
		});
		filters.showColumns(common, scheme);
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
		for (kd.bos.form.plugin.AbstractFormPlugin p : plugins) {
			if (p instanceof AbstractTreeListPlugin && treeModel == null && type.getProperty("group") instanceof BasedataProp) {
				openTree();
			}
		}
		super.open();
		initFilterContainer();
		getList().refresh();
		if (treeModel != null) {
			TreeView tree = getControl(TREE_VIEW);
			tree.addNode(treeModel.loadTree());
			tree.focusNode(treeModel.getRoot());
		}
	}

	public TreeListModel getTreeModel() {
		return treeModel;
	}

	/** The tree of groups: a node clicked filters the list by the group, then the plug-ins are told. */
	private void openTree() {
		treeModel = new TreeListModel(((BasedataProp) type.getProperty("group")).getBaseEntityId());
		TreeView tree = new TreeView();
		tree.setKey(TREE_VIEW);
		tree.setView(this);
		getControls().put(TREE_VIEW, tree);
		getList().addSetFilterListener(e -> {
			if (!TreeListModel.ROOT.equals(String.valueOf(treeModel.getCurrentNodeId()))) {
				e.getQFilters().add(new QFilter("group", "=", Long.valueOf(String.valueOf(treeModel.getCurrentNodeId()))));
			}
		});
		tree.addTreeNodeClickListener(e -> {
			treeModel.setCurrentNodeId(e.getNodeId());
			getList().refresh();
			fire(p -> {
				if (p instanceof AbstractTreeListPlugin) {
					((AbstractTreeListPlugin) p).treeNodeClick(e);
				}
			});
		});
		fire(p -> {
			if (p instanceof AbstractTreeListPlugin) {
				((AbstractTreeListPlugin) p).initializeTree(new java.util.EventObject(this));
			}
		});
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
		// the entity's operation plug-ins do the server work of its other operations too (a service flow's release)
		if ("refresh".equals(op.getOperateKey()) || !isDataOperation(op.getOperateKey()) && type.getOpPlugins().isEmpty()) {
			result = new OperationResult();
			for (ListSelectedRow r : getSelectedRows()) {
				result.getSuccessPkIds().add(r.getPrimaryKeyValue());
				result.getBillNos().put(r.getPrimaryKeyValue(), r.getNumber());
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
