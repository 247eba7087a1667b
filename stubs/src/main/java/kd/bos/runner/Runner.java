// The host's part of starting a plug-in (stand-in for the host platform, kd.bos): reads commands,
// opens forms with their plug-ins, fires the host's events on each user action and prints what the
// user would see. Commands are listed in the README.
package kd.bos.runner;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EventObject;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.tx.TX;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.container.Tab;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.container.Wizard;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.StepEvent;
import kd.bos.form.control.events.WizardStepsListener;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.list.BillList;
import kd.bos.list.F7SelectedList;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.F7SelectedListRemoveListener;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.mvc.bill.BillView;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

public class Runner {
	private final PrintStream out;
	private final Deque<FormView> views = new ArrayDeque<>();
	private final Map<FormView, Integer> printed = new IdentityHashMap<>();
	/** Forms the user left for their parent (`parent`), still open in its container. */
	private final List<FormView> left = new ArrayList<>();
	/** Commands the browser sent without waiting for their answer (`async`), and the form each acts on. */
	private final List<Thread> pending = new ArrayList<>();
	private final ThreadLocal<FormView> pinned = new ThreadLocal<>();

	public Runner(PrintStream out) {
		this.out = out;
	}

	public static void main(String[] args) throws IOException {
		InputStream in = args.length > 0 ? new FileInputStream(args[0]) : System.in;
		isc.market.MarketServer.start();
		eas.EasServer.start();
		k3cloud.K3CloudServer.start();
		// the host starts the integration application on this node, which records the node as online (offline when it stops)
		kd.isc.iscb.platform.core.startjob.ServerInstanceUtil.register();
		// and starts its job engine: the jobs the last stop cut off are taken up, the due ones dispatched
		kd.isc.iscb.platform.core.job.JobEngine.notify(System.currentTimeMillis());
		Runner runner = new Runner(System.out);
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			for (String line; (line = reader.readLine()) != null;) {
				runner.run(line);
			}
		}
		kd.isc.iscb.platform.core.startjob.ServerInstanceUtil.unregister();
		System.exit(0);
	}

	/** The form on top: the one the user acts on. */
	public FormView current() {
		FormView view = pinned.get();
		return view != null ? view : views.peek();
	}

	/** Runs one command line, printing what the user sees; an error is printed, not thrown. */
	public void run(String line) {
		line = line.trim();
		if (line.isEmpty() || line.startsWith("#")) {
			return;
		}
		out.println("> " + line);
		FormView view = current();
		try {
			exec(line);
		} catch (RuntimeException e) {
			Throwable t = e;
			while (t.getCause() != null && (t instanceof InvocationTargetException || t.getMessage() == null)) {
				t = t.getCause();
			}
			out.println("  error: " + t.getMessage());
		}
		printNew(view);
		if (current() != view) {
			printNew(current());
		}
		for (FormView child : left) {
			// what a form left open in a container showed when its parent acted on it
			printNew(child);
		}
	}

	public void exec(String line) {
		String[] w = line.split("\\s+", 3);
		String cmd = w[0];
		FormView view = current();
		switch (cmd) {
		case "open":
			open(w[1], w.length > 2 ? w[2] : "");
			break;
		case "list":
			ListShowParameter lp = new ListShowParameter();
			lp.setFormId("bos_list");
			lp.setBillFormId(w[1]);
			for (FormShowParameter shown : view == null ? new ArrayList<FormShowParameter>() : view.getShownForms()) {
				if (shown instanceof ListShowParameter && w[1].equals(((ListShowParameter) shown).getBillFormId())) {
					lp = (ListShowParameter) shown;
				}
			}
			if (view != null) {
				view.getShownForms().remove(lp);
			}
			open(new ListView(lp), w.length > 2 ? w[2] : "");
			break;
		case "select":
			if (!(view instanceof ListView) && view.getControl(w[1]) instanceof EntryGrid) {
				tickEntryRows(view, w[1], w[2].split(","));
				break;
			}
			if (!(view instanceof ListView)) {
				tickListRows((BillList) view.getControl(w[1]), w[2].split(","));
				break;
			}
			((ListView) view).select(java.util.Arrays.asList(w[1].split(",")));
			break;
		case "link":
			if (view instanceof ListView) {
				((ListView) view).link(w[1], Integer.parseInt(w[2]));
			} else if (w.length < 3) {
				viewDetail(view, w[1]);
			} else if (listHolding(view, w[1]) != null) {
				// the hyperlink of a row of a list control in the form
				BillList linked = listHolding(view, w[1]);
				DynamicObject data = linked.getRows().get(Integer.parseInt(w[2]));
				ListSelectedRowCollection current = new ListSelectedRowCollection();
				current.add(linked.toSelectedRow(data));
				linked.setSelectedRows(current);
				kd.bos.form.events.BillListHyperLinkClickEvent le = new kd.bos.form.events.BillListHyperLinkClickEvent(linked, w[1],
						Integer.parseInt(w[2]), linked.toSelectedRow(data));
				for (HyperLinkClickListener l : new ArrayList<>(linked.getHyperClickListeners())) {
					l.hyperLinkClick(le);
				}
			} else if (view.getControl(w[1]) instanceof BasedataEdit) {
				// a reference field of an entry row: that row becomes current, and the user asks to see the row it holds
				view.getModel().setEntryCurrentRowIndex(entryOf(view, w[1]), Integer.parseInt(w[2]));
				viewDetail(view, w[1]);
			} else {
				EntryGrid grid = view.getControl(entryOf(view, w[1]));
				HyperLinkClickEvent he = new HyperLinkClickEvent(grid, w[1], Integer.parseInt(w[2]));
				for (HyperLinkClickListener l : new ArrayList<>(grid.getHyperClickListeners())) {
					l.hyperLinkClick(he);
				}
			}
			break;
		case "row":
		case "double":
			String[] rowArgs = w[2].split("\\s+");
			int r = Integer.parseInt(rowArgs[0]);
			if (view.getControl(w[1]) instanceof BillList) {
				clickListRow((BillList) view.getControl(w[1]), r);
				break;
			}
			EntryGrid grid = view.getControl(w[1]);
			view.getModel().setEntryCurrentRowIndex(w[1], r);
			grid.selectRows(r);
			for (RowClickEventListener l : new ArrayList<>(grid.getRowClickListeners())) {
				l.entryRowClick(new RowClickEvent(grid, r));
			}
			if ("double".equals(cmd)) {
				for (RowClickEventListener l : new ArrayList<>(grid.getRowClickListeners())) {
					l.entryRowDoubleClick(new RowClickEvent(grid, r));
				}
			}
			// a cell of the row: its cell click listeners are told too
			for (CellClickListener l : rowArgs.length > 1 ? new ArrayList<>(grid.getCellClickListeners()) : new ArrayList<CellClickListener>()) {
				CellClickEvent ce = new CellClickEvent(grid, rowArgs[1], r);
				if ("double".equals(cmd)) {
					l.cellDoubleClick(ce);
				} else {
					l.cellClick(ce);
				}
			}
			break;
		case "f7":
			f7(view, w[1]);
			break;
		case "step":
			// the user clicks a step of a wizard's step bar
			Wizard wizard = view.getControl(w[1]);
			for (WizardStepsListener l : new ArrayList<>(wizard.getWizardStepsListeners())) {
				l.update(new StepEvent(wizard, Integer.parseInt(w[2])));
			}
			break;
		case "set":
			String[] setArgs = w[2].split("\\s+");
			String value = w[2];
			int row = -1;
			if (setArgs.length > 1 && setArgs[setArgs.length - 1].matches("\\d+") && isEntryField(view, w[1])) {
				row = Integer.parseInt(setArgs[setArgs.length - 1]);
				value = w[2].substring(0, w[2].lastIndexOf(' ')).trim();
			}
			Object v = "null".equals(value) ? null : value;
			if (row >= 0) {
				view.getModel().setValue(w[1], v, row);
			} else {
				view.getModel().setValue(w[1], v);
			}
			break;
		case "text":
			if (view.getControl(w[1]) instanceof kd.bos.form.control.RichTextEditor) {
				((kd.bos.form.control.RichTextEditor) view.getControl(w[1])).setText(w.length > 2 ? w[2] : "");
				break;
			}
			((CodeEdit) view.getControl(w[1])).setText(w.length > 2 ? w[2] : "");
			break;
		case "upload":
			// the user uploads a local file into an attachment panel
			((kd.bos.form.control.AttachmentPanel) view.getControl(w[1])).upload(java.nio.file.Paths.get(w[2]));
			break;
		case "click":
			Control c = view.getControl(w[1]);
			for (ClickListener l : new ArrayList<>(c.getClickListeners())) {
				l.click(new EventObject(c));
			}
			break;
		case "tab":
			Tab tab = view.getControl(w[1]);
			tab.activeTab(w[2]);
			for (TabSelectListener l : new ArrayList<>(tab.getTabSelectListeners())) {
				l.tabSelected(new TabSelectEvent(tab, w[2]));
			}
			break;
		case "node":
			TreeView tree = view.getControl(w[1]);
			TreeNode node = tree.findNode(w[2]);
			tree.focusNode(node);
			for (TreeNodeClickListener l : new ArrayList<>(tree.getTreeNodeClickListeners())) {
				l.treeNodeClick(new TreeNodeEvent(tree, node.getParentid(), node.getId()));
			}
			break;
		case "expand":
			// the user expands a node of a tree: one not loaded yet asks for its children
			((TreeView) view.getControl(w[1])).expand(w[2]);
			break;
		case "search":
			Search search = view.getControl(w[1]);
			search.setSearchKey(w.length > 2 ? w[2] : "");
			for (SearchEnterListener l : new ArrayList<>(search.getEnterListeners())) {
				l.search(new SearchEnterEvent(search, w.length > 2 ? w[2] : ""));
			}
			break;
		case "pager":
			BillList paged = view.getControl(w[1]);
			String[] pageArgs = w[2].split("\\s+");
			paged.turnPage(Integer.parseInt(pageArgs[0]), pageArgs.length > 1 ? Integer.parseInt(pageArgs[1]) : 20);
			for (kd.bos.form.events.PagerClickListener l : new ArrayList<>(paged.getPagerClickListeners())) {
				l.pagerClick(new kd.bos.form.events.PagerClickEvent(paged));
			}
			break;
		case "remove":
			F7SelectedList picked = view.getControl(w[1]);
			for (F7SelectedListRemoveListener l : new ArrayList<>(picked.getRemoveListeners())) {
				l.RemoveClick(new F7SelectedListRemoveEvent(picked, w[2]));
			}
			break;
		case "item":
			Toolbar bar = view.getControl(w[1]);
			for (ItemClickListener l : new ArrayList<>(bar.getItemClickListeners())) {
				l.itemClick(new ItemClickEvent(bar, w[2]));
			}
			break;
		case "op":
			if (w.length > 2) {
				// an operation of an entry's toolbar (newentry, deleteentry) acts on that entry
				view.getModel().setEntryCurrentRowIndex(w[2], view.getModel().getEntryCurrentRowIndex(w[2]));
			}
			view.invokeOperation(w[1]);
			break;
		case "progress":
			ProgressBar progressBar = view.getControl(w[1]);
			if (!progressBar.isStarted()) {
				throw new IllegalStateException("progress bar " + w[1] + " is not started");
			}
			for (ProgresssListener l : new ArrayList<>(progressBar.getProgressListeners())) {
				l.onProgress(new ProgressEvent(progressBar));
			}
			break;
		case "event":
			String[] eventArgs = (w[2] + " ").split(" ", 2);
			CustomEventArgs ce = new CustomEventArgs(view.getControl(w[1]), w[1], eventArgs[0], eventArgs[1].trim().replace("\\n", "\n"));
			view.fire(p -> p.customEvent(ce));
			break;
		case "confirm":
			ConfirmCallBackListener listener = view.getConfirms().remove(w[1]);
			if (listener == null) {
				throw new IllegalArgumentException("no confirmation " + w[1]);
			}
			MessageBoxClosedEvent e = new MessageBoxClosedEvent(view, w[1], "yes".equals(w[2]) ? MessageBoxResult.Yes : MessageBoxResult.No,
					view.getConfirmValues().remove(w[1]));
			if (listener.getPlugin() instanceof AbstractFormPlugin) {
				((AbstractFormPlugin) listener.getPlugin()).confirmCallBack(e);
			} else {
				view.fire(p -> p.confirmCallBack(e));
			}
			break;
		case "close":
			if (w.length > 1) {
				// the data the form returns to its parent, as the plug-in of a picker not here would
				view.returnDataToParent(com.alibaba.fastjson.JSON.parse(line.substring(5).trim()));
			}
			view.close();
			break;
		case "parent":
			// the form stays open in its parent's container while the user acts on the parent
			if (views.size() < 2) {
				throw new IllegalStateException("no parent form");
			}
			left.add(views.pop());
			break;
		case "child":
			// turns back to a form left open in a container of the form on top
			FormView child = null;
			for (FormView l : left) {
				if (l.getFormShowParameter().getFormId().equals(w[1]) && !l.isClosed() && view.getPageId().equals(l.getFormShowParameter().getParentPageId())) {
					child = l;
				}
			}
			if (child == null) {
				throw new IllegalStateException("no form " + w[1] + " open in " + view.getFormShowParameter().getFormId());
			}
			left.remove(child);
			views.push(child);
			break;
		case "filter":
			// the user sets a filter in a list's filter panel: the values, separated by commas
			((ListView) view).filter(w[1], w.length > 2 ? new ArrayList<Object>(java.util.Arrays.asList(w[2].split("\\s*,\\s*"))) : new ArrayList<Object>());
			break;
		case "show":
			show(view);
			break;
		case "async":
			// the browser sends the command and does not wait for its answer (a request the server holds, such as a
			// script paused at a breakpoint): the user goes on; what it shows is printed with the form's next command
			String held = line.substring(5).trim();
			Thread request = new Thread(() -> {
				pinned.set(view);
				try {
					exec(held);
				} catch (RuntimeException error) {
					out.println("  error (" + held.split("\\s+")[0] + "): " + error.getMessage());
				} finally {
					pinned.remove();
				}
			}, "runner-async");
			request.setDaemon(true);
			pending.add(request);
			request.start();
			break;
		case "await":
			// the user waits for the answers of the commands sent with async
			for (Thread t : new ArrayList<>(pending)) {
				try {
					t.join(w.length > 1 ? Long.parseLong(w[1]) : 60000L);
				} catch (InterruptedException interrupted) {
					Thread.currentThread().interrupt();
				}
				if (!t.isAlive()) {
					pending.remove(t);
				}
			}
			break;
		case "wait":
			try {
				Thread.sleep(Long.parseLong(w[1]));
			} catch (InterruptedException interrupted) {
				Thread.currentThread().interrupt();
			}
			break;
		case "sql":
			sql(line.substring(4).trim());
			break;
		default:
			throw new IllegalArgumentException("unknown command " + cmd);
		}
		while (pinned.get() == null && current() != null && current().isClosed()) {
			FormView closed = views.pop();
			// a form it showed in its own place (InCurrentForm) is still to be opened, over the form beneath
			for (FormShowParameter shown : closed.getShownForms()) {
				// and so is a new main tab it showed (a monitor showing itself again on refresh)
				if (current() != null && (shown.getOpenStyle().getShowType() == kd.bos.form.ShowType.InCurrentForm
						|| shown.getOpenStyle().getShowType() == kd.bos.form.ShowType.MainNewTabPage)) {
					current().getShownForms().add(shown);
				}
			}
		}
	}

	/** The user ticking rows of a list control in a form by their keys: they join its selection, the last one is clicked. */
	private static void tickListRows(BillList list, String[] pks) {
		ListSelectedRowCollection rows = list.getSelectedRows();
		for (String pk : pks) {
			for (DynamicObject row : list.getRows()) {
				if (String.valueOf(row.getPkValue()).equals(pk) && !java.util.Arrays.asList(rows.getPrimaryKeyValues()).contains(row.getPkValue())) {
					rows.add(list.toSelectedRow(row));
				}
			}
		}
		if (!rows.isEmpty()) {
			for (ListRowClickListener l : new ArrayList<>(list.getListRowClickListeners())) {
				l.listRowClick(new ListRowClickEvent(list, rows.get(rows.size() - 1), rows));
			}
		}
	}

	/** The user ticking rows of an entry grid: they join the rows ticked, the last one is clicked. */
	private static void tickEntryRows(FormView view, String entry, String[] rows) {
		EntryGrid grid = view.getControl(entry);
		java.util.Set<Integer> ticked = new java.util.TreeSet<>();
		for (int r : grid.getSelectRows()) {
			ticked.add(r);
		}
		int last = Integer.parseInt(rows[rows.length - 1].trim());
		for (String r : rows) {
			ticked.add(Integer.parseInt(r.trim()));
		}
		grid.selectRows(ticked.stream().mapToInt(Integer::intValue).toArray(), last);
		view.getModel().setEntryCurrentRowIndex(entry, last);
		for (RowClickEventListener l : new ArrayList<>(grid.getRowClickListeners())) {
			l.entryRowClick(new RowClickEvent(grid, last));
		}
	}

	/** The user clicking a row of a list control in a form: it is selected and the list's row listeners are told. */
	private static void clickListRow(BillList list, int row) {
		ListSelectedRow selected = list.toSelectedRow(list.getRows().get(row));
		ListSelectedRowCollection rows = new ListSelectedRowCollection();
		rows.add(selected);
		list.setSelectedRows(rows);
		for (ListRowClickListener l : new ArrayList<>(list.getListRowClickListeners())) {
			l.listRowClick(new ListRowClickEvent(list, selected, rows));
		}
	}

	/** The user opening the selector of a reference field: its listeners, then the host shows the list of the referenced entity. */
	private static void f7(FormView view, String field) {
		BasedataEdit edit = view.getControl(field);
		BasedataProp prop = (BasedataProp) view.getModel().getDataEntityType().getProperty(field);
		ListShowParameter p = new ListShowParameter();
		p.setFormId("bos_listf7");
		p.setBillFormId(prop.getBaseEntityId());
		p.setLookUp(true);
		kd.bos.form.field.events.BeforeF7SelectEvent e = new kd.bos.form.field.events.BeforeF7SelectEvent(edit, prop, p);
		for (kd.bos.form.field.events.BeforeF7SelectListener l : new ArrayList<>(edit.getBeforeF7SelectListeners())) {
			l.beforeF7Select(e);
		}
		view.showForm(p);
	}

	/** The user asking to see the row a reference field holds: its listeners, then the host shows it. */
	private static void viewDetail(FormView view, String field) {
		BasedataEdit edit = view.getControl(field);
		DynamicObject row = (DynamicObject) view.getModel().getValue(field);
		if (row == null) {
			// the host offers no link on an empty field
			return;
		}
		BeforeF7ViewDetailEvent e = new BeforeF7ViewDetailEvent(edit, row.getPkValue());
		for (java.util.function.Consumer<BeforeF7ViewDetailEvent> l : edit.getViewDetailListeners()) {
			l.accept(e);
		}
		if (!e.isCancel()) {
			BillShowParameter p = new BillShowParameter();
			p.setFormId(((BasedataProp) view.getModel().getDataEntityType().getProperty(field)).getBaseEntityId());
			p.setPkId(row.getPkValue());
			view.showForm(p);
		}
	}

	/** The entry that holds a field. */
	private static String entryOf(FormView view, String field) {
		for (IDataEntityProperty p : view.getModel().getDataEntityType().getProperties()) {
			if (p instanceof EntryProp && ((EntryProp) p).getItemType().getProperties().containsKey(field)) {
				return p.getName();
			}
		}
		throw new IllegalArgumentException("no entry holds field " + field);
	}

	/** The list control of a form whose rows a field not of an entry is shown in, or null. */
	private static BillList listHolding(FormView view, String field) {
		for (IDataEntityProperty p : view.getModel().getDataEntityType().getProperties()) {
			if (p instanceof EntryProp && ((EntryProp) p).getItemType().getProperties().containsKey(field)) {
				return null;
			}
		}
		for (Control c : view.getControls().values()) {
			if (c instanceof BillList) {
				return (BillList) c;
			}
		}
		return null;
	}

	private static boolean isEntryField(FormView view, String field) {
		return !view.getModel().getDataEntity().containsProperty(field);
	}

	/** Opens a form: the one its parent asked to show, if it did, else a new one. */
	public FormView open(String formId, String rest) {
		String[] w = words(rest);
		FormShowParameter p = null;
		if (current() != null) {
			for (FormShowParameter shown : current().getShownForms()) {
				if (formId.equals(shown.getFormId())) {
					p = shown;
				}
			}
			if (p != null) {
				current().getShownForms().remove(p);
			}
		}
		for (int i = 1; i < w.length; i++) {
			if (w[i].startsWith("pk=")) {
				if (!(p instanceof BillShowParameter)) {
					// an existing row is opened to be viewed, as the host opens it
					p = new BillShowParameter();
					p.setFormId(formId);
					p.setStatus(kd.bos.bill.OperationStatus.VIEW);
				}
				((BillShowParameter) p).setPkId(w[i].substring(3));
			}
		}
		if (p == null) {
			// a bill form (its entity has a table) is opened as the host opens a bill
			p = kd.bos.entity.EntityMetadataCache.getFormType(formId).getTable() != null ? new BillShowParameter() : new FormShowParameter();
			p.setFormId(formId);
		}
		for (int i = 1; i < w.length; i++) {
			int eq = w[i].indexOf('=');
			if (eq > 0 && !w[i].startsWith("pk=")) {
				// <param>:=<json> passes a map or list, as a parent form would
				boolean json = w[i].charAt(eq - 1) == ':';
				p.setCustomParam(w[i].substring(0, json ? eq - 1 : eq), json ? com.alibaba.fastjson.JSON.parse(w[i].substring(eq + 1)) : w[i].substring(eq + 1));
			}
		}
		if (p.getParentPageId() == null && current() != null) {
			// opened by the user from the form on top, as every page of the host has the page it was opened from
			p.setParentPageId(current().getPageId());
		}
		// a form shown in a container that a plug-in already reached is there: the user turns to it
		FormView view = FormView.find(p.getPageId());
		if (view == null) {
			view = p instanceof BillShowParameter ? new BillView(p) : new FormView(p);
		}
		return open(view, w.length > 0 ? w[0] : "");
	}

	/** Attaches the plug-ins to the view and fires the host's opening events. */
	public FormView open(FormView view, String pluginNames) {
		for (String name : pluginNames.split(",")) {
			if (!name.isEmpty()) {
				view.addPlugin(newPlugin(name));
			}
		}
		views.push(view);
		out.println("  opened " + view.getFormShowParameter().getFormId() + " (" + view.getPageId() + ")");
		view.open();
		return view;
	}

	/** Words split at blanks; "a b" is one word without its quotes; 'a "b"' keeps the double quotes (JSON). */
	private static String[] words(String s) {
		List<String> words = new ArrayList<>();
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("([^\\s\"']*'[^']*'[^\\s]*)|([^\\s\"]*\"[^\"]*\"[^\\s]*|\\S+)").matcher(s);
		while (m.find()) {
			words.add(m.group(1) != null ? m.group(1).replace("'", "") : m.group(2).replace("\"", ""));
		}
		return words.toArray(new String[0]);
	}

	private static AbstractFormPlugin newPlugin(String name) {
		try {
			Class<?> c;
			try {
				c = Class.forName(name);
			} catch (ClassNotFoundException e) {
				c = Class.forName("kd.isc.iscb.formplugin." + name);
			}
			return (AbstractFormPlugin) c.getConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("no plug-in " + name, e);
		}
	}

	private void printNew(FormView view) {
		if (view == null) {
			return;
		}
		List<String> seen = view.getSeen();
		int from = printed.getOrDefault(view, 0);
		for (int i = from; i < seen.size(); i++) {
			out.println("  " + seen.get(i).replace("\n", "\n    "));
		}
		printed.put(view, seen.size());
	}

	private void show(FormView view) {
		out.println("  form " + view.getFormShowParameter().getFormId() + " status=" + view.getStatus());
		if (view instanceof ListView) {
			out.println("  list " + view.getEntityId() + ": " + ((ListView) view).getList().getRows().size() + " rows");
			for (DynamicObject row : ((ListView) view).getList().getRows()) {
				out.println("    " + format(row.getValues()));
			}
		}
		for (Map.Entry<String, Object> e : view.getModel().getDataEntity().getValues().entrySet()) {
			if (e.getValue() instanceof DynamicObjectCollection) {
				out.println("  entry " + e.getKey() + ":");
				int i = 0;
				for (DynamicObject row : (DynamicObjectCollection) e.getValue()) {
					out.println("    [" + i++ + "] " + format(row.getValues()));
				}
			} else {
				out.println("  field " + e.getKey() + " = " + format(e.getValue()));
			}
		}
		for (Control c : view.getControls().values()) {
			if (!c.getState().isEmpty()) {
				out.println("  control " + c.getKey() + " " + format(c.getState()).replace("\n", "\n    "));
			}
			if (c instanceof BillList && !(view instanceof ListView)) {
				for (DynamicObject row : ((BillList) c).getRows()) {
					// a row of a list control in a form: its values that are set
					Map<String, Object> set = new java.util.LinkedHashMap<>(row.getValues());
					set.values().removeIf(v -> v == null || v instanceof DynamicObjectCollection && ((DynamicObjectCollection) v).isEmpty());
					out.println("    " + format(set));
				}
			}
		}
	}

	/** A value as the user reads it: a referenced row by its number or name. */
	public static String format(Object v) {
		if (v instanceof DynamicObject) {
			DynamicObject d = (DynamicObject) v;
			Object label = d.getValues().get("number") != null ? d.getValues().get("number") : d.getValues().get("name");
			return label == null ? "#" + d.getPkValue() : "#" + d.getPkValue() + "(" + label + ")";
		}
		if (v instanceof Map) {
			StringBuilder sb = new StringBuilder("{");
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				sb.append(sb.length() > 1 ? ", " : "").append(e.getKey()).append('=').append(format(e.getValue()));
			}
			return sb.append('}').toString();
		}
		return String.valueOf(v);
	}

	private void sql(String sql) {
		try (Connection cn = TX.getConnection("ISCB", true); Statement st = cn.createStatement()) {
			if (!st.execute(sql)) {
				out.println("  " + st.getUpdateCount() + " rows");
				return;
			}
			try (ResultSet rs = st.getResultSet()) {
				ResultSetMetaData md = rs.getMetaData();
				while (rs.next()) {
					StringBuilder sb = new StringBuilder();
					for (int i = 1; i <= md.getColumnCount(); i++) {
						sb.append(i > 1 ? ", " : "").append(md.getColumnLabel(i).toLowerCase()).append('=').append(rs.getObject(i));
					}
					out.println("  " + sb);
				}
			}
		} catch (java.sql.SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}
}
