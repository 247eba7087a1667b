// Stand-in for the host platform's form view (kd.bos): the plug-ins, model, controls and page
// cache of one opened form, the host's events fired on them, and a record of what the user sees.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class FormView implements IFormView, AbstractFormDataModel.ChangeListener {
	private static final Map<String, FormView> VIEWS = new LinkedHashMap<>();
	private static final String[] CONTROL_PACKAGES = { "kd.bos.form.control", "kd.bos.form.field", "kd.bos.form.container",
			"kd.bos.list", "kd.bos.ext.form.control", "kd.bos.form.chart", "kd.bos.form.cardentry" };
	/** Operations that do data work; any other key is a Donothing operation. */
	private static final List<String> DATA_OPERATIONS = java.util.Arrays.asList("save", "delete", "submit", "audit", "unaudit",
			"enable", "disable");

	protected final FormShowParameter parameter;
	protected final MainEntityType type;
	protected final FormDataModel model;
	protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
	private final Map<String, Control> controls = new LinkedHashMap<>();
	private final PageCache pageCache = new PageCache();
	private final List<String> seen = new ArrayList<>();
	private final List<FormShowParameter> shownForms = new ArrayList<>();
	private final Map<String, ConfirmCallBackListener> confirms = new LinkedHashMap<>();
	/** The custom value a confirmation carries back to its callback. */
	private final Map<String, String> confirmValues = new LinkedHashMap<>();
	private OperationStatus status;
	private Object returnData;
	private boolean closed;

	public FormView(FormShowParameter parameter) {
		this.parameter = parameter;
		this.type = EntityMetadataCache.getFormType(entityId(parameter));
		this.model = new FormDataModel(type);
		this.status = parameter.getStatus();
		model.setListener(this);
		VIEWS.put(parameter.getPageId(), this);
	}

	protected static boolean isDataOperation(String operateKey) {
		return DATA_OPERATIONS.contains(operateKey);
	}

	public static FormView find(String pageId) {
		return VIEWS.get(pageId);
	}

	protected String entityId(FormShowParameter p) {
		return p.getFormId();
	}

	public void addPlugin(AbstractFormPlugin plugin) {
		plugin.setView(this);
		plugins.add(plugin);
	}

	/** Fires a callback on every plug-in, in the order they were attached. */
	public void fire(Consumer<AbstractFormPlugin> event) {
		for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
			event.accept(p);
		}
	}

	/** Binds the model's data to the form: the plug-ins are told before and after. */
	protected void bindData() {
		fire(p -> p.beforeBindData(new EventObject(this)));
		fire(p -> p.afterBindData(new EventObject(this)));
	}

	/** The host's opening of the form: from preOpenForm to afterBindData. */
	public void open() {
		fire(p -> p.preOpenForm(new kd.bos.form.events.PreOpenFormEventArgs(parameter)));
		LoadCustomControlMetasArgs metas = new LoadCustomControlMetasArgs(parameter);
		fire(p -> p.loadCustomControlMetas(metas));
		for (Map<String, Object> meta : metas.getItems()) {
			// the client shows the controls a plug-in added to a container of the form
			Control c = getControl(String.valueOf(meta.get("id")));
			if (c != null) {
				c.getState().put("items", meta.get("items"));
			}
		}
		fire(p -> p.initialize());
		fire(p -> p.registerListener(new EventObject(this)));
		GetEntityTypeEventArgs entityType = new GetEntityTypeEventArgs(model, type);
		fire(p -> p.getEntityType(entityType));
		if (entityType.getNewEntityType() != null) {
			model.setDataEntityType(entityType.getNewEntityType());
		}
		for (Control c : new ArrayList<>(controls.values())) {
			if (c instanceof kd.bos.list.BillList) {
				((kd.bos.list.BillList) c).listenersRegistered();
			}
		}
		Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
		if (pk != null && type.getTable() != null) {
			DynamicObject row = BusinessDataServiceHelper.loadSingle(pk, type.getName());
			model.setDataEntity(row);
			fire(p -> p.afterLoadData(new EventObject(model)));
		} else {
			fire(p -> p.afterCreateNewData(new EventObject(model)));
		}
		bindData();
		for (String key : type.getListForms().keySet()) {
			((kd.bos.list.BillList) getControl(key)).refresh();
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs args) {
		fire(p -> p.propertyChanged(args));
	}

	@Override
	public void beforePropertyChanged(PropertyChangedArgs args) {
		fire(p -> p.beforePropertyChanged(args));
	}

	public List<String> getSeen() {
		return seen;
	}

	/**
	 * Each line is only recorded in the view's list; nothing reaches a client here. The platform's
	 * view shows these notifications, messages, confirmations and opened URLs to the user in the
	 * browser.
	 */
	public void see(String line) {
		seen.add(line);
	}

	public List<FormShowParameter> getShownForms() {
		return shownForms;
	}

	public Map<String, Control> getControls() {
		return controls;
	}

	public Map<String, String> getConfirmValues() {
		return confirmValues;
	}

	public Map<String, ConfirmCallBackListener> getConfirms() {
		return confirms;
	}

	public Object getReturnData() {
		return returnData;
	}

	public boolean isClosed() {
		return closed;
	}

	public OperationStatus getStatus() {
		return status;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends Control> T getControl(String key) {
		Control c = controls.get(key);
		if (c == null) {
			OnGetControlArgs args = new OnGetControlArgs(this, key);
			fire(p -> p.onGetControl(args));
			c = args.getControl() != null ? args.getControl() : newControl(key);
			if (c == null) {
				return null;
			}
			if (c instanceof kd.bos.list.BillList && type.getListForms().containsKey(key)) {
				((kd.bos.list.BillList) c).setBillFormId(type.getListForms().get(key));
			}
			c.setKey(key);
			c.setView(this);
			controls.put(key, c);
		}
		return (T) c;
	}

	private Control newControl(String key) {
		String name = type.getControlType(key);
		if (name != null) {
			for (String pkg : CONTROL_PACKAGES) {
				try {
					return (Control) Class.forName(name.contains(".") ? name : pkg + "." + name).newInstance();
				} catch (ClassNotFoundException e) {
					continue;
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException(e);
				}
			}
			throw new IllegalStateException("no control type " + name);
		}
		IDataEntityProperty p = type.getProperties().get(key);
		String fallback = p instanceof EntryProp ? "kd.bos.form.control.EntryGrid"
				: p instanceof BasedataProp ? "kd.bos.form.field.BasedataEdit" : p != null ? "kd.bos.form.field.FieldEdit" : null;
		if (fallback == null && EntityMetadataCache.exists(getFormShowParameter().getFormId())) {
			return null;
		}
		try {
			return fallback == null ? new Control() : (Control) Class.forName(fallback).newInstance();
		} catch (ReflectiveOperationException e) {
			return new Control();
		}
	}

	@Override
	public FormShowParameter getFormShowParameter() {
		return parameter;
	}

	@Override
	public FormDataModel getModel() {
		return model;
	}

	@Override
	public IPageCache getPageCache() {
		return pageCache;
	}

	@Override
	public String getPageId() {
		return parameter.getPageId();
	}

	@Override
	public String getEntityId() {
		return type.getName();
	}

	@Override
	public IFormView getParentView() {
		return parameter.getParentPageId() == null ? null : VIEWS.get(parameter.getParentPageId());
	}

	@Override
	public IFormView getMainView() {
		IFormView v = this;
		while (v.getParentView() != null) {
			v = v.getParentView();
		}
		return v;
	}

	@Override
	public IFormView getView(String pageId) {
		FormView v = VIEWS.get(pageId);
		return v != null ? v : openShownInContainer(pageId);
	}

	/**
	 * A form this one showed in a container is created by the host with it: reached by a plug-in
	 * before the user turns to it (`open`), it is opened now, without plug-ins; `open` then adds them.
	 */
	private FormView openShownInContainer(String pageId) {
		for (FormShowParameter p : shownForms) {
			if (p.getPageId().equals(pageId) && p.getOpenStyle().getShowType() == kd.bos.form.ShowType.InContainer) {
				FormView v = p instanceof BillShowParameter ? new kd.bos.mvc.bill.BillView(p) : new FormView(p);
				v.open();
				return v;
			}
		}
		return null;
	}

	@Override
	public IFormView getViewNoPlugin(String pageId) {
		return VIEWS.get(pageId);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T getService(Class<T> serviceType) {
		if (serviceType == IClientViewProxy.class) {
			return (T) new ClientViewProxy(this);
		}
		// Any service type other than the client proxy throws in this stub, while the platform's
		// view also supplies its other services.
		throw new UnsupportedOperationException(serviceType.getName());
	}

	@Override
	public OperationResult invokeOperation(String operateKey) {
		return invokeOperation(operateKey, OperateOption.create());
	}

	@Override
	public OperationResult invokeOperation(String operateKey, OperateOption option) {
		String opType = type.getOperationType(operateKey);
		FormOperate op = "save".equals(opType) ? new Save() : "modify".equals(opType) ? new kd.bos.form.operate.Modify()
				: DATA_OPERATIONS.contains(opType) ? new FormOperate() : new Donothing();
		op.setOperateKey(operateKey);
		op.setEntityId(getEntityId());
		op.setOption(option);
		BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op, getSelectedRows());
		fire(p -> p.beforeDoOperation(before));
		if (before.isCancel()) {
			OperationResult cancelled = new OperationResult();
			cancelled.setSuccess(false);
			return cancelled;
		}
		OperationResult result = execute(op);
		if (result.isSuccess() && DATA_OPERATIONS.contains(operateKey)) {
			showSuccessNotification(operateKey + " succeeded");
		} else if (result.getMessage() != null) {
			showErrorNotification(result.getMessage());
		}
		AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op, result);
		int asked = confirms.size();
		fire(p -> p.afterDoOperation(after));
		// close closes the form, unless a plug-in first asks the user to confirm it (its own close then)
		if ("close".equals(operateKey) && result.isSuccess() && confirms.size() == asked) {
			close();
		}
		return result;
	}

	/** The rows an operation acts on, as a list would have them selected. */
	protected ListSelectedRowCollection getSelectedRows() {
		ListSelectedRowCollection rows = new ListSelectedRowCollection();
		Object pk = model.getDataEntity().getPkValue();
		if (pk != null) {
			rows.add(new kd.bos.entity.datamodel.ListSelectedRow(pk));
		}
		return rows;
	}

	/** The data work of an operation on the form's row. */
	protected OperationResult execute(FormOperate op) {
		// an operation's type is its key, unless the form's definition names another ("operations")
		String opType = type.getOperationType(op.getOperateKey());
		if ("newentry".equals(opType) && model.getCurrentEntryKey() != null) {
			// an entry's new row, at its end: it becomes the current row; its fields have their defaults, its other text fields are empty text and its check boxes unticked, as the host's are
			kd.bos.dataentity.entity.DynamicObject added = model.getEntryEntity(model.getCurrentEntryKey()).addNew();
			added.set("seq", model.getEntryEntity(model.getCurrentEntryKey()).size());
			for (kd.bos.dataentity.metadata.IDataEntityProperty p : added.getDataEntityType().getProperties()) {
				Object dv = p instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicProperty ? ((kd.bos.dataentity.metadata.dynamicobject.DynamicProperty) p).getDefaultValue() : null;
				if (dv != null) {
					added.set(p.getName(), dv);
				} else if (p instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicProperty && ((kd.bos.dataentity.metadata.dynamicobject.DynamicProperty) p).getPropertyType() == String.class) {
					added.set(p.getName(), "");
				} else if (p instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicProperty && ((kd.bos.dataentity.metadata.dynamicobject.DynamicProperty) p).getPropertyType() == Boolean.class) {
					added.set(p.getName(), Boolean.FALSE);
				}
			}
			model.setEntryCurrentRowIndex(model.getCurrentEntryKey(), model.getEntryEntity(model.getCurrentEntryKey()).size() - 1);
		}
		if ("deleteentry".equals(opType) && model.getCurrentEntryKey() != null) {
			// an entry's delete row: the rows ticked in the grid
			kd.bos.form.control.EntryGrid grid = getControl(model.getCurrentEntryKey());
			int[] rows = grid.getSelectRows().clone();
			java.util.Arrays.sort(rows);
			for (int i = rows.length - 1; i >= 0; i--) {
				model.getEntryEntity(grid.getKey()).remove(rows[i]);
			}
			grid.selectRows(new int[0], 0);
		}
		if (!DATA_OPERATIONS.contains(opType)) {
			OperationResult result = new OperationResult();
			result.getSuccessPkIds().addAll(java.util.Arrays.asList(getSelectedRows().getPrimaryKeyValues()));
			return result;
		}
		// the host's check before a save: an empty field that the form marks must-input (setMustInput) is refused
		for (Control c : "save".equals(opType) ? controls.values() : new ArrayList<Control>()) {
			Object value = model.getDataEntity().containsProperty(c.getKey()) ? model.getDataEntity().get(c.getKey()) : "-";
			if (Boolean.TRUE.equals(c.getState().get("mustInput")) && (value == null || String.valueOf(value).trim().isEmpty())) {
				IDataEntityProperty p = model.getDataEntity().getDataEntityType().getProperties().get(c.getKey());
				OperationResult refused = new OperationResult();
				refused.setSuccess(false);
				refused.setMessage(String.format("请填写“%s”。", p instanceof kd.bos.entity.property.FieldProp
						&& ((kd.bos.entity.property.FieldProp) p).getDisplayName() != null ? ((kd.bos.entity.property.FieldProp) p).getDisplayName() : c.getKey()));
				return refused;
			}
		}
		return OperationServiceHelper.executeOperate(opType, getEntityId(),
				new DynamicObject[] { model.getDataEntity() }, op.getOption());
	}

	@Override
	public void openUrl(String url) {
		// The URL is only recorded here, while the platform's view opens it for the user.
		see("url: " + url);
	}

	@Override
	public void returnDataToParent(Object data) {
		this.returnData = data;
		see("returned to parent: " + data);
	}

	/** The host closing the form: beforeClosed, then the parent's closedCallBack with the returned data. */
	@Override
	public void close() {
		if (closed) {
			return;
		}
		BeforeClosedEvent e = new BeforeClosedEvent(this);
		fire(p -> p.beforeClosed(e));
		closed = true;
		see("closed");
		CloseCallBack callBack = parameter.getCloseCallBack();
		if (callBack != null && callBack.getPlugin() instanceof AbstractFormPlugin) {
			((AbstractFormPlugin) callBack.getPlugin()).closedCallBack(new ClosedCallBackEvent(this, callBack.getActionId(), returnData));
		}
		VIEWS.remove(getPageId());
	}

	@Override
	public void cacheFormShowParameter() {
	}

	@Override
	public void sendFormAction(IFormView view) {
	}

	@Override
	public void createControlIndex(List<Control> list) {
	}

	@Override
	public void setEnable(Boolean enable, String... keys) {
		for (String key : keys) {
			Control c = getControl(key);
			if (c != null) {
				c.getState().put("enabled", enable);
			}
		}
	}

	@Override
	public void setEnable(Boolean enable, int row, String... keys) {
		for (String key : keys) {
			Control c = getControl(key);
			if (c != null) {
				c.getState().put("enabled[" + row + "]", enable);
			}
		}
	}

	@Override
	public void setVisible(Boolean visible, String... keys) {
		for (String key : keys) {
			Control c = getControl(key);
			if (c != null) {
				c.getState().put("visible", visible);
			}
		}
	}

	@Override
	public void setStatus(OperationStatus status) {
		this.status = status;
		// the host's view and its show parameter have one status
		parameter.setStatus(status);
	}

	@Override
	public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
		// This stub keeps the listener under its callback id and records a line. No box is shown
		// and no answer comes back, so the callback runs only if a caller takes it from
		// getConfirms. On the platform it runs once the user answers.
		confirms.put(listener.getCallBackId(), listener);
		see("confirm " + listener.getCallBackId() + ": " + msg);
	}

	@Override
	public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
		showConfirm(detail == null ? msg : msg + " " + detail, options, listener);
	}

	@Override
	public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener,
			Map<Integer, String> buttons, String customValue) {
		confirmValues.put(listener.getCallBackId(), customValue);
		showConfirm(msg, detail, options, types, listener);
	}

	@Override
	public void showErrorNotification(String msg) {
		see("error: " + msg);
	}

	@Override
	public void showTipNotification(String msg) {
		see("tip: " + msg);
	}

	@Override
	public void showTipNotification(String msg, Integer millis) {
		// The display time is ignored in this stub; on the platform the notification stays up for
		// that long.
		showTipNotification(msg);
	}

	@Override
	public void showSuccessNotification(String msg) {
		see("success: " + msg);
	}

	@Override
	public void showSuccessNotification(String msg, Integer millis) {
		// The display time is ignored in this stub; on the platform the notification stays up for
		// that long.
		showSuccessNotification(msg);
	}

	@Override
	public void showMessage(String msg) {
		see("message: " + msg);
	}

	@Override
	public void showMessage(String msg, String detail, MessageTypes messageType) {
		see("message: " + msg + (detail == null ? "" : "\n" + detail));
	}

	@Override
	public void showRobotMessage(String msg, int messageType) {
		see("message: " + msg);
	}

	/**
	 * The form is only recorded and described here, not opened for the user. No view is created
	 * for it, except one shown InContainer, which getView opens when it is first reached. The
	 * platform's view opens the form on the client.
	 */
	@Override
	public void showForm(FormShowParameter p) {
		if (p.getParentPageId() == null) {
			p.setParentPageId(getPageId());
		}
		shownForms.add(p);
		String what = p instanceof kd.bos.list.ListShowParameter ? "list " + ((kd.bos.list.ListShowParameter) p).getBillFormId() : p.getFormId();
		if (p instanceof BillShowParameter && ((BillShowParameter) p).getPkId() != null) {
			what += " pk=" + ((BillShowParameter) p).getPkId();
		}
		see("form shown: " + what + (p.getFormId() != null && !what.startsWith(p.getFormId()) ? " (" + p.getFormId() + ")" : "")
				+ " " + p.getOpenStyle().getShowType() + " " + p.getStatus() + " " + p.getCustomParams()
				+ (p.getCaption() == null ? "" : " \"" + p.getCaption() + "\"")
				+ (p instanceof kd.bos.list.ListShowParameter && !((kd.bos.list.ListShowParameter) p).getListFilterParameter().getQFilters().isEmpty()
						? " filter " + ((kd.bos.list.ListShowParameter) p).getListFilterParameter().getQFilters() : ""));
	}

	/**
	 * Does nothing in this stub; on the platform this sends the view's pending changes to the
	 * client.
	 */
	@Override
	public void updateView() {
	}

	/**
	 * A list control binds its data again: its rows are loaded with its filters as they are now; an
	 * entry grid shows its rows again, none of them ticked (its bind listeners are told).
	 */
	@Override
	public void updateView(String key) {
		if (controls.get(key) instanceof kd.bos.list.BillList) {
			((kd.bos.list.BillList) controls.get(key)).refresh();
		} else if (controls.get(key) instanceof kd.bos.form.control.EntryGrid) {
			((kd.bos.form.control.EntryGrid) controls.get(key)).selectRows(new int[0], 0);
			((kd.bos.form.control.EntryGrid) controls.get(key)).bindData();
		}
	}
}
