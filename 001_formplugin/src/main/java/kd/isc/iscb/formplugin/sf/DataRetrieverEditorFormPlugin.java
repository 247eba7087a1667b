/*
 * Drives the editor dialog for a data-retrieval step of a service flow. Input arrives in the
 * form's custom params: when editable, the combos are filled from the flow's metadata-schema
 * resources and variables, otherwise the saved choices are shown read-only. Both paths then load
 * the four entry grids from the same params. The fields, filters and sort columns picked in child
 * forms come back through closedCallBack into the grid rows, and autofill walks the schema's
 * nested entry properties recursively. On OK the model is validated and written back into the
 * params map, which is returned to the parent. Which tabs show depends on the schema type: TABLE,
 * VIEW and ENTITY, or QUERY.
 */
package kd.isc.iscb.formplugin.sf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.platform.core.util.DynamicObjectUtil;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * Implements CellClickListener so that double-clicks on the three grids registered in
 * registerListener reach cellDoubleClick.
 */
public class DataRetrieverEditorFormPlugin extends AbstractFormPlugin implements Const, CellClickListener {
	/**
	 * Keys of the columns in the grids' rows. loadParams uses the same strings as map keys when it
	 * copies rows from the custom params.
	 */
	private static final String PROP_LABEL = "prop_label";
	/**
	 * Data type of a property that holds nested entries. The checks below compare against the
	 * literal "ENTRIES" or test contains("ENTRIES") rather than use this constant.
	 */
	private static final String TYPE_ENTRIES = "ENTRIES";
	private static final String DATA_TYPE = "data_type";
	private static final String PROP_NAME = "prop_name";
	private static final String PARAM_VALUE_FIXED = "param_value_fixed";
	private static final String PARAM_TYPE = "param_type";
	private static final String PARAM_TITLE = "param_title";
	private static final String SORT_MODE = "sort_mode";
	private static final String SORT_FIELD_LABEL = "sort_field_label";
	private static final String FILTER_LINK = "filter_link";
	private static final String FILTER_RIGHT_BRACKET = "filter_right_bracket";
	private static final String FILTER_VALUE_FIXED = "filter_value_fixed";
	private static final String FILTER_COMPARE = "filter_compare";
	private static final String FILTER_LABEL = "filter_label";
	private static final String FILTER_LEFT_BRACKET = "filter_left_bracket";
	private static final String READER_FIELD_TYPE = "reader_field_type";
	private static final String READER_FIELD_LABEL = "reader_field_label";
	private static final String VIEW_META = "view_meta";

	/**
	 * PARAM_VALUE and FILTER_VALUE are registered as click targets that open the variable
	 * selector. The grid keys here also name the model entry collections.
	 */
	private static final String PARAM_VALUE = "param_value";
	private static final String FILTER_VALUE = "filter_value";
	private static final String ASSIGNMENT_VAR = "assignment_var";
	private static final String RETRIEVER_ENTRIES = "retriever_entries";
	private static final String FILTER_ENTRIES = "filter_entries";
	private static final String SORT_ENTRIES = "sort_entries";
	private static final String PARAM_ENTRIES = "param_entries";
	private static final String PROP_ENTRYENTITY = "prop_entryentity";
	/**
	 * Operation keys handled in afterDoOperation. BATCH_RETRIEVER_ENTRIES is also the callback id
	 * of the property-tree form, and AUTOFIL_RETRIEVER_ENTRIES is the id of the confirm box.
	 */
	private static final String AUTOFIL_RETRIEVER_ENTRIES = "autofil_retriever_entries";
	private static final String BATCH_RETRIEVER_ENTRIES = "batch_retriever_entries";

	/**
	 * Column keys that double as callback action ids in cellDoubleClick and closedCallBack.
	 * FILTER_FIELD maps to the column "filter_column", not "filter_field".
	 */
	private static final String READER_FIELD = "reader_field";
	private static final String FILTER_FIELD = "filter_column";
	private static final String SORT_FIELD = "sort_field";
	private static final String PARAM_NAME = "param_name";
	private static final String FULL_NUMBER = "full_number";

	/**
	 * Tab keys. visibleTab uses the same literal strings rather than these constants.
	 */
	private static final String RETRIEVER_TAB = "retrievertab";
	private static final String FILTER_TAB = "filtertab";
	private static final String SORT_TAB = "sorttab";
	private static final String PARAM_TAB = "paramtab";

	/**
	 * Only the retriever, filter and sort grids get the cell-click listener. Double-clicks on the
	 * param grid are never routed to cellDoubleClick.
	 */
	public void registerListener(EventObject e) {
		super.registerListener(e);
		EntryGrid retrieverEntries = getView().getControl(RETRIEVER_ENTRIES);
		retrieverEntries.addCellClickListener(this);
		EntryGrid filterEntries = getView().getControl(FILTER_ENTRIES);
		filterEntries.addCellClickListener(this);
		EntryGrid sortEntries = getView().getControl(SORT_ENTRIES);
		sortEntries.addCellClickListener(this);
		// These six keys reach click(). "btnok" has no branch there; its work is done in
		// afterDoOperation under the same operate key.
		addClickListeners(new String[]{FILTER_VALUE, PARAM_VALUE, "wait_for_premise", "wait_for_on_failed", "btnok", VIEW_META});
	}

	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
		// The editable flag picks between building live combos from the flow and showing the saved
		// values as single fixed items.
		boolean editable = D.x(params.get("editable"));
		if (editable) {
			long flowId = D.l(params.get("flow"));
			// If the flow id no longer exists, both combos keep their designed items and nothing
			// is preselected.
			if (QueryServiceHelper.exists("isc_service_flow", flowId)) {
				DynamicObject flow = BusinessDataServiceHelper.loadSingle(flowId, "isc_service_flow");
				loadDataSchema(flow, (Map) params.get("data_schema"));
				loadAssignmentVar(flow, (Map) params.get("assignment_var"));
			}
		} else {
			// Read-only mode hides the grid toolbars and OK, so the entries can be viewed but not
			// changed.
			getView().setStatus(OperationStatus.VIEW);
			getView().setVisible(Boolean.valueOf(false), new String[]{"advcontoolbarap2", "advcontoolbarap",
					"advcontoolbarap1", "advcontoolbarap3", "btnok"});
			viewDataRetriever(params);
		}

		// Grids are loaded after the combos are set, because a data_schema change handled in
		// propertyChanged clears all four grids; loading them first could wipe them.
		loadParams(params);
		getModel().setValue("title", params.get("title"));
		getModel().setValue("save_state_on_success", Boolean.valueOf(D.x(params.get("save_state_on_success"))));
		getModel().setValue("wait_for_on_failed", D.s(params.get("wait_for_on_failed")));
		getModel().setValue("wait_for_premise", D.s(params.get("wait_for_premise")));
		getModel().setValue("resultismap", Boolean.valueOf(D.x(params.get("resultismap"))));
	}

	/**
	 * Read-only rendering. The saved "type" drives the tabs, and only when it is absent is the
	 * type read from the database through the saved "id"; btnOk stores "type" so this lookup is
	 * usually skipped.
	 */
	private void viewDataRetriever(Map<String, Object> params) {
		viewCombo(params, "data_schema");
		Map<String, Object> dataSchema = (Map) params.get("data_schema");
		if (dataSchema != null) {
			String metaTypeStr = D.s(dataSchema.get("type"));
			if (metaTypeStr == null) {
				metaTypeStr = getMetaType(dataSchema.get("id"));
			}

			// Example: saved {var:"src", id:100} with no type looks up schema 100; if it is QUERY,
			// only the param tab is shown.
			visibleTab(metaTypeStr);
		}

		viewCombo(params, "assignment_var");
	}

	/**
	 * Finds the flow resource whose res_alias equals the value under key var in dataSchema and
	 * shows the tabs for its referenced schema's type. Only the first match counts; with no match
	 * the tabs stay as designed.
	 */
	private void getMetaSchema(Map<String, Object> dataSchema, DynamicObject flow, String var) {
		DynamicObjectCollection resouces = flow.getDynamicObjectCollection("resources");
		Iterator iterator = resouces.iterator();

		while (iterator.hasNext()) {
			DynamicObject resouce = (DynamicObject) iterator.next();
			if (dataSchema.get(var).equals(resouce.get("res_alias"))) {
				String metaTypeStr = getMetaType(resouce.getDynamicObject("res_ref").get("id"));
				visibleTab(metaTypeStr);
				break;
			}
		}

	}

	/**
	 * Gives the combo exactly one item, built from the saved map's "var" (value) and "name"
	 * (caption source), and selects it. A missing map leaves the control untouched.
	 */
	private void viewCombo(Map<String, Object> params, String control) {
		Map res = (Map) params.get(control);
		if (res == null) {
			return;
		}
		String name = D.s(res.get("var"));
		String title = D.s(res.get("name"));
		ComboEdit comboRes = getView().getControl(control);
		ComboItem itemRes = new ComboItem();
		itemRes.setCaption(new LocaleString(Util.getVarOrResName(title, name)));
		itemRes.setValue(name);
		comboRes.setComboItems(Collections.singletonList(itemRes));
		getModel().setValue(control, name);
	}

	/**
	 * Copies each of the four row lists from params into its grid. A non-empty list replaces all
	 * existing rows; an absent or empty list leaves the grid as it was. Only the listed keys are
	 * copied and any other map keys are ignored.
	 */
	private void loadParams(Map<String, Object> params) {
		List<Map<String, Object>> array = (List) params.get(RETRIEVER_ENTRIES);
		Iterator iterator;
		Map map;
		DynamicObject entry;
		if (!CollectionUtils.isEmpty(array)) {
			DynamicObjectCollection collection = getModel().getEntryEntity(RETRIEVER_ENTRIES);
			collection.clear();
			iterator = array.iterator();

			while (iterator.hasNext()) {
				map = (Map) iterator.next();
				entry = collection.addNew();
				entry.set(READER_FIELD, map.get(READER_FIELD));
				entry.set(READER_FIELD_LABEL, map.get(READER_FIELD_LABEL));
				entry.set(READER_FIELD_TYPE, map.get(READER_FIELD_TYPE));
			}

			// updateView is needed because rows were changed directly on the collection rather
			// than through setValue.
			getView().updateView(RETRIEVER_ENTRIES);
		}

		array = (List) params.get(FILTER_ENTRIES);
		if (!CollectionUtils.isEmpty(array)) {
			DynamicObjectCollection collection1 = getModel().getEntryEntity(FILTER_ENTRIES);
			collection1.clear();
			iterator = array.iterator();

			while (iterator.hasNext()) {
				map = (Map) iterator.next();
				entry = collection1.addNew();
				entry.set(FILTER_LEFT_BRACKET, map.get(FILTER_LEFT_BRACKET));
				entry.set(FILTER_FIELD, map.get(FILTER_FIELD));
				entry.set(FILTER_LABEL, map.get(FILTER_LABEL));
				entry.set(FILTER_COMPARE, map.get(FILTER_COMPARE));
				entry.set(FILTER_VALUE, map.get(FILTER_VALUE));
				entry.set(FILTER_VALUE_FIXED, map.get(FILTER_VALUE_FIXED));
				entry.set(FILTER_RIGHT_BRACKET, map.get(FILTER_RIGHT_BRACKET));
				entry.set(FILTER_LINK, map.get(FILTER_LINK));
			}

			getView().updateView(FILTER_ENTRIES);
		}

		array = (List) params.get(SORT_ENTRIES);
		if (!CollectionUtils.isEmpty(array)) {
			DynamicObjectCollection collection2 = getModel().getEntryEntity(SORT_ENTRIES);
			collection2.clear();
			iterator = array.iterator();

			while (iterator.hasNext()) {
				map = (Map) iterator.next();
				entry = collection2.addNew();
				entry.set(SORT_FIELD, map.get(SORT_FIELD));
				entry.set(SORT_FIELD_LABEL, map.get(SORT_FIELD_LABEL));
				entry.set(SORT_MODE, map.get(SORT_MODE));
			}

			getView().updateView(SORT_ENTRIES);
		}

		array = (List) params.get(PARAM_ENTRIES);
		if (!CollectionUtils.isEmpty(array)) {
			DynamicObjectCollection collection3 = getModel().getEntryEntity(PARAM_ENTRIES);
			collection3.clear();
			iterator = array.iterator();

			while (iterator.hasNext()) {
				map = (Map) iterator.next();
				entry = collection3.addNew();
				entry.set(PARAM_NAME, map.get(PARAM_NAME));
				entry.set(PARAM_TITLE, map.get(PARAM_TITLE));
				entry.set(PARAM_TYPE, map.get(PARAM_TYPE));
				entry.set(PARAM_VALUE, map.get(PARAM_VALUE));
				entry.set(PARAM_VALUE_FIXED, map.get(PARAM_VALUE_FIXED));
			}

			getView().updateView(PARAM_ENTRIES);
		}

	}

	/**
	 * Offers every flow resource whose res_category is isc_metadata_schema as a choice, with
	 * res_alias as the stored value. The saved selection is kept only if its "var" is still one of
	 * those aliases; otherwise the combo is cleared, and the tabs are set only for a kept
	 * selection.
	 */
	private void loadDataSchema(DynamicObject flow, Map<String, Object> select) {
		DynamicObjectCollection resources = flow.getDynamicObjectCollection("resources");
		Map existed = null;
		ArrayList items = new ArrayList(resources.size());
		Iterator iterator = resources.iterator();

		while (iterator.hasNext()) {
			DynamicObject item = (DynamicObject) iterator.next();
			if ("isc_metadata_schema".equals(D.s(item.get("res_category")))) {
				String resAlias = D.s(item.get("res_alias"));
				String resName = D.s(item.get("res_ref.name"));
				ComboItem comboItem = new ComboItem();
				comboItem.setCaption(new LocaleString(Util.getVarOrResName(resName, resAlias)));
				comboItem.setValue(resAlias);
				items.add(comboItem);
				// select may be null for a new step; the null check keeps such a step with nothing
				// preselected.
				if (select != null && resAlias.equals(select.get("var"))) {
					existed = select;
				}
			}
		}

		ComboEdit combo = getView().getControl("data_schema");
		combo.setComboItems(items);
		getModel().setValue("data_schema", existed == null ? null : existed.get("var"));
		if (existed != null) {
			getMetaSchema(existed, flow, "var");
		}

	}

	/**
	 * Same as loadDataSchema, but over the flow variables whose var_category is
	 * isc_metadata_schema, keyed by var_name. The tabs are not touched here.
	 */
	private void loadAssignmentVar(DynamicObject flow, Map<String, Object> select) {
		DynamicObjectCollection variables = flow.getDynamicObjectCollection("variables");
		Map existed = null;
		ArrayList items = new ArrayList(variables.size());
		Iterator iterator = variables.iterator();

		while (iterator.hasNext()) {
			DynamicObject item = (DynamicObject) iterator.next();
			if ("isc_metadata_schema".equals(item.get("var_category"))) {
				String varName = item.getString("var_name");
				String varDesc = item.getString("var_desc");
				ComboItem comboItem = new ComboItem();
				comboItem.setCaption(new LocaleString(Util.getVarOrResName(varDesc, varName)));
				comboItem.setValue(varName);
				items.add(comboItem);
				if (select != null && varName.equals(select.get("var"))) {
					existed = select;
				}
			}
		}

		ComboEdit combo = getView().getControl(ASSIGNMENT_VAR);
		combo.setComboItems(items);
		getModel().setValue(ASSIGNMENT_VAR, existed == null ? null : existed.get("var"));
	}

	/**
	 * A new source schema makes every configured field meaningless, so the assignment variable and
	 * all four grids are reset before the tabs are recomputed for the new type.
	 */
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propName = e.getProperty().getName();
		if ("data_schema".equals(propName)) {
			getModel().setValue(ASSIGNMENT_VAR, (Object) null);
			getModel().getDataEntity(true).getDynamicObjectCollection(RETRIEVER_ENTRIES).clear();
			getView().updateView(RETRIEVER_ENTRIES);
			getModel().getDataEntity(true).getDynamicObjectCollection(FILTER_ENTRIES).clear();
			getView().updateView(FILTER_ENTRIES);
			getModel().getDataEntity(true).getDynamicObjectCollection(SORT_ENTRIES).clear();
			getView().updateView(SORT_ENTRIES);
			getModel().getDataEntity(true).getDynamicObjectCollection(PARAM_ENTRIES).clear();
			getView().updateView(PARAM_ENTRIES);
			String selectedSchema = D.s(getModel().getValue("data_schema"));
			// Clearing the combo gives a null type, and visibleTab then leaves the tabs as they
			// were.
			String metaTypeStr = selectedSchema == null ? null
					: getMetaType(getSelectedSchema(selectedSchema).get("id"));
			this.visibleTab(metaTypeStr);
		}

	}

	/**
	 * Shows the tab set for a MetaType name. A null name changes nothing, and a name that is not
	 * an enum constant makes valueOf throw IllegalArgumentException.
	 */
	private void visibleTab(String metaTypeStr) {
		if (metaTypeStr != null) {
			MetaType metaType = MetaType.valueOf(metaTypeStr);
			Tab tab = getView().getControl("tabap");
			switch (metaType) {
				case TABLE :
				case VIEW :
				case ENTITY :
					getView().setVisible(Boolean.valueOf(false), new String[]{"paramtab"});
					getView().setVisible(Boolean.valueOf(true),
							new String[]{"retrievertab", "filtertab", "sorttab"});
					tab.activeTab("retrievertab");
					break;
				// Java matches case labels regardless of their order, so QUERY still gets its own
				// branch. The break here stops the default from falling into QUERY. Other types
				// show a tip and leave the tabs unchanged.
				default :
					getView().showTipNotification(ResManager.loadKDString("源集成对象不支持结构、服务和枚举类型",
							"DataRetrieverEditorFormPlugin_0", "isc-iscb-platform-formplugin", new Object[0]));
					break;
				case QUERY :
					getView().setVisible(Boolean.valueOf(false),
							new String[]{"retrievertab", "filtertab", "sorttab"});
					getView().setVisible(Boolean.valueOf(true), new String[]{"paramtab"});
					tab.activeTab("paramtab");
			}

		}
	}

	/**
	 * Every handled operation first requires a data_schema value. The branches then open the batch
	 * property picker, ask before autofill, or validate and return on OK.
	 */
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		String dataSchema = D.s(getModel().getValue("data_schema"));
		if (dataSchema == null) {
			getView().showTipNotification(ResManager.loadKDString("请先选择源集成对象!",
					"DataRetrieverEditorFormPlugin_1", "isc-iscb-platform-formplugin", new Object[0]));
		} else {
			long metaId;
			if (BATCH_RETRIEVER_ENTRIES.equals(operateKey)) {
				metaId = D.l(getSelectedSchema(dataSchema).get("id"));
				// A zero id means the selected alias no longer matches a schema resource of the
				// flow, since getSelectedSchema then returns an empty map.
				if (metaId == 0L) {
					getView().showTipNotification(ResManager.loadKDString("请先选择源集成对象!",
							"DataRetrieverEditorFormPlugin_1", "isc-iscb-platform-formplugin", new Object[0]));
				} else {
					HashMap param = new HashMap(2);
					param.put("operation", "batch_add");
					param.put("id", Long.valueOf(metaId));
					// The picker's result comes back to closedCallBack under
					// BATCH_RETRIEVER_ENTRIES, and a list result is appended by
					// setReturnListValues.
					FormOpener.showForm(this, "isc_meta_property_tree",
							ResManager.loadKDString("选择对象属性", "DataRetrieverEditorFormPlugin_2",
									"isc-iscb-platform-formplugin", new Object[0]),
							param, BATCH_RETRIEVER_ENTRIES);
				}
			} else if (AUTOFIL_RETRIEVER_ENTRIES.equals(operateKey)) {
				// Autofill replaces all retriever rows, so it only runs from confirmCallBack after
				// the user answers the prompt.
				ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(AUTOFIL_RETRIEVER_ENTRIES,
						this);
				getView().showConfirm(ResManager.loadKDString("自动填充会清除已有字段，是否确认执行？",
						"DataRetrieverEditorFormPlugin_3", "isc-iscb-platform-formplugin", new Object[0]),
						MessageBoxOptions.YesNo, confirmCallBacks);
			} else if ("btnok".equals(operateKey)) {
				// In read-only mode OK just closes the dialog without validating or returning
				// data.
				if (!D.x(getView().getFormShowParameter().getCustomParams().get("editable"))) {
					getView().close();
					return;
				}

				// btnOk signals validation failures by throwing. The message is shown as a tip and
				// the dialog stays open for correction.
				if (args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
					try {
						this.btnOk();
					} catch (Exception e) {
						getView().showTipNotification(e.getMessage());
					}
				}
			}

		}
	}

	/**
	 * Routes clicks: open the source schema, pick a flow variable for a filter or param value, or
	 * edit the retry scripts. The script editors open only in editable mode.
	 */
	public void click(EventObject evt) {
		super.click(evt);
		Object src = evt.getSource();
		String key = ((Control) src).getKey();
		boolean editable = D
				.x(getView().getFormShowParameter().getCustomParam("editable"));
		if (VIEW_META.equals(key)) {
			Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
			// Read-only mode uses the saved map's id directly, because no flow lookup is needed
			// for a fixed choice.
			if (!D.x(params.get("editable"))) {
				@SuppressWarnings("unchecked")
				Map<String, Object> dataSchemaMap = (Map<String, Object>) params.get("data_schema");
				if (dataSchemaMap == null) {
					getView().showErrorNotification(ResManager.loadKDString("集成对象为空！",
							"DataRetrieverEditorFormPlugin_4", "isc-iscb-platform-formplugin", new Object[0]));
					return;
				}

				FormOpener.showView(this, "isc_metadata_schema", dataSchemaMap.get("id"));
			} else {
				// The boolean returned by checkBeforeShowView is not used here.
				this.checkBeforeShowView("data_schema", ResManager.loadKDString("请选择源集成对象！",
						"DataRetrieverEditorFormPlugin_5", "isc-iscb-platform-formplugin", new Object[0]));
			}
		} else if (Arrays.asList(new String[]{FILTER_VALUE, PARAM_VALUE}).contains(key)) {
			// The selector gets the flow id and the clicked key. closedCallBack reads "key" and
			// "full_number" from its result under action "get_property" and sets that field.
			HashMap param = new HashMap();
			param.put("flow_id", getView().getFormShowParameter().getCustomParam("flow"));
			param.put("key", key);
			FormOpener.showForm(this, "isc_sf_var_selector", ResManager.loadKDString("选择属性",
					"DataRetrieverEditorFormPlugin_6", "isc-iscb-platform-formplugin", new Object[0]), param,
					"get_property");
		} else if (editable
				&& ("wait_for_premise".equals(key) || "wait_for_on_failed".equals(key))) {
			ScriptTextUtil.openRetryScriptForm(getModel().getValue(key), this, key,
					key);
		}

	}

	/**
	 * Opens the schema behind the combo value, resolved through the flow's resources. Returns
	 * false after opening it and true after showing the message, so true means nothing was opened.
	 */
	public boolean checkBeforeShowView(String dataSchema, String message) {
		String value = D.s(getModel().getValue(dataSchema));
		if (value != null && !value.isEmpty()) {
			String dsId = D.s(getSelectedSchema(value).get("id"));
			FormOpener.showView(this, "isc_metadata_schema", dsId);
			return false;
		} else {
			getView().showMessage(message);
			return true;
		}
	}

	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		MessageBoxResult result = messageBoxClosedEvent.getResult();
		// Any answer other than No counts as consent, so only an explicit No cancels.
		if (result != MessageBoxResult.No) {
			if (AUTOFIL_RETRIEVER_ENTRIES.equals(messageBoxClosedEvent.getCallBackId())) {
				long metaId = D.l(getSelectedSchema(D.s(getModel().getValue("data_schema")))
						.get("id"));
				if (metaId == 0L) {
					getView().showTipNotification(ResManager.loadKDString("请先选择源集成对象!",
							"DataRetrieverEditorFormPlugin_1", "isc-iscb-platform-formplugin", new Object[0]));
					return;
				}

				try {
					// isOverride=true clears existing rows first. Exceptions such as a nested
					// schema that is missing or ambiguous in getSchema are shown as an error
					// notification.
					this.autoFillFields(metaId, true);
				} catch (Exception e) {
					getView().showErrorNotification(e.getMessage());
				}
			}

		}
	}

	/**
	 * Fills the retriever grid from the schema's properties and then descends into the schemas
	 * referenced by its ENTRIES properties. group_id limits those nested lookups to the top
	 * schema's group.
	 */
	private void autoFillFields(long metaId, boolean isOverride) {
		DynamicObjectCollection retrieverEntries = getModel().getDataEntity(true).getDynamicObjectCollection(RETRIEVER_ENTRIES);
		if (isOverride) {
			retrieverEntries.clear();
		}

		DynamicObject meta = BusinessDataServiceHelper.loadSingle(Long.valueOf(metaId), "isc_metadata_schema");
		// Example: properties id(TEXT) and lines(ENTRIES, data_schema "line_schema") add row "id"
		// and return [lines]. Recursion then adds "lines.qty" and so on from line_schema.
		List entryList = this.initEntries(isOverride, retrieverEntries, meta, "");
		long groupId = meta.getLong("group_id");
		this.loopChildEntry(isOverride, retrieverEntries, groupId, entryList, "");
		getView().updateView(RETRIEVER_ENTRIES);
	}

	/**
	 * Depth-first expansion. Each level appends the entry property's name and a dot to the prefix,
	 * so two levels yield names like "lines.details.amount".
	 */
	private void loopChildEntry(boolean isOverride, DynamicObjectCollection retrieverEntries, long groupId,
			List<DynamicObject> entryList, String parentPrefix) {
		Iterator iterator = entryList.iterator();

		while (iterator.hasNext()) {
			DynamicObject entry = (DynamicObject) iterator.next();
			String prefix = parentPrefix + entry.getString("prop_name") + ".";
			DynamicObject entryMeta = this.getSchema(entry, groupId);
			List childEntryList = this.initEntries(isOverride, retrieverEntries, entryMeta, prefix);
			this.loopChildEntry(isOverride, retrieverEntries, groupId, childEntryList, prefix);
		}

	}

	/**
	 * Adds a row per plain property of entryMeta and returns its ENTRIES properties for the caller
	 * to expand. The nested do-while loops act as continue.
	 */
	private List<DynamicObject> initEntries(boolean isOverride, DynamicObjectCollection retrieverEntries,
			DynamicObject entryMeta, String prefix) {
		DynamicObjectCollection entryProperties = entryMeta.getDynamicObjectCollection("prop_entryentity");
		ArrayList entryList = new ArrayList(10);
		Iterator iterator = entryProperties.iterator();

		while (true) {
			DynamicObject item;
			do {
				do {
					if (!iterator.hasNext()) {
						return entryList;
					}

					item = (DynamicObject) iterator.next();
				} while (!isOverride
						&& this.hasField(retrieverEntries, prefix + item.getString("prop_name"), READER_FIELD));
			} while ("bd_attachment".equalsIgnoreCase(item.getString("data_schema"))
					|| "bos_attachment".equalsIgnoreCase(item.getString("data_schema")));

			String dataType = item.getString(DATA_TYPE);
			if ("ENTRIES".equals(dataType)) {
				entryList.add(item);
			} else {
				DynamicObject entry = retrieverEntries.addNew();
				entry.set(READER_FIELD, prefix + item.get(PROP_NAME));
				entry.set(READER_FIELD_LABEL, item.get(PROP_LABEL));
				entry.set(READER_FIELD_TYPE, item.get(DATA_TYPE));
			}
		}
	}

	/**
	 * Resolves an entry property's data_schema number to a schema in the given group. Exactly one
	 * match is required; zero or several throw IscBizException naming the property and the number.
	 */
	private DynamicObject getSchema(DynamicObject entryProp, long groupId) {
		String name = entryProp.getString("prop_name");
		String number = entryProp
				.getString("data_schema");
		QFilter filter = (new QFilter("number", "=", number))
				.and(new QFilter("group", "=", Long.valueOf(groupId)));
		// Only ids are loaded for the uniqueness check, and the single hit is then loaded in full
		// so its prop_entryentity rows are available.
		DynamicObject[] schemas = BusinessDataServiceHelper.load("isc_metadata_schema", "id",
				new QFilter[]{filter}, (String) null);
		if (schemas.length == 1) {
			return BusinessDataServiceHelper.loadSingle(schemas[0].getPkValue(), "isc_metadata_schema");
		} else {
			throw new IscBizException(
					String.format(ResManager.loadKDString(
							"分录属性（%1$s）引用的编码是（%2$s）的元数据未找到或找到多个！",
							"DataRetrieverEditorFormPlugin_26", "isc-iscb-platform-formplugin",
							new Object[0]),
							new Object[]{name, number}));
		}
	}

	/**
	 * Linear scan for a row whose fieldColumn equals field exactly (case-sensitive). field must be
	 * non-null because it is the receiver of equals.
	 */
	private boolean hasField(DynamicObjectCollection entries, String field, String fieldColumn) {
		Iterator iterator = entries.iterator();

		DynamicObject item;
		do {
			if (!iterator.hasNext()) {
				return false;
			}

			item = (DynamicObject) iterator.next();
		} while (!field.equals(item.getString(fieldColumn)));

		return true;
	}

	/**
	 * Checks run in a fixed order and the first failure throws KDBizException: title, source
	 * schema, assignment variable, matching schema ids, required rows, and then each grid's rows.
	 * Only when all pass are the values written back and the dialog closed.
	 */
	private void btnOk() {
		String title = D.s(getModel().getValue("title"));
		if (StringUtil.isEmpty(title)) {
			throw new KDBizException(ResManager.loadKDString("标题不能为空",
					"DataRetrieverEditorFormPlugin_10", "isc-iscb-platform-formplugin", new Object[0]));
		} else {
			String dataSchema = D.s(getModel().getValue("data_schema"));
			if (StringUtil.isEmpty(dataSchema)) {
				throw new KDBizException(ResManager.loadKDString("源集成对象不能为空",
						"DataRetrieverEditorFormPlugin_11", "isc-iscb-platform-formplugin", new Object[0]));
			} else {
				Map dataSchemaMap = this.getSelectedSchema(dataSchema);
				String assignmentVar = D.s(getModel().getValue(ASSIGNMENT_VAR));
				if (StringUtil.isEmpty(assignmentVar)) {
					throw new KDBizException(ResManager.loadKDString("赋值变量不能为空",
							"DataRetrieverEditorFormPlugin_12", "isc-iscb-platform-formplugin", new Object[0]));
				} else {
					Map assignmentVarMap = this.getSelectedVar(assignmentVar);
					// The source resource's referenced schema id must equal the variable's
					// var_type id. Alias "src" on schema 100 with variable "out" of type 100
					// passes; type 200 fails.
					if (!dataSchemaMap.get("id").equals(assignmentVarMap.get("id"))) {
						throw new KDBizException(ResManager.loadKDString("源集成对象和赋值变量不匹配",
								"DataRetrieverEditorFormPlugin_13", "isc-iscb-platform-formplugin",
								new Object[0]));
					} else {
						DynamicObjectCollection retrieverEntries = getModel()
								.getEntryEntity(RETRIEVER_ENTRIES);
						String metaType = this.getMetaType(dataSchemaMap.get("id"));
						// The type is stored in the returned map so that the read-only view can
						// choose tabs without a database lookup.
						dataSchemaMap.put("type", metaType);
						// Only ENTITY, TABLE and VIEW need at least one retriever row. QUERY and
						// other types may have none.
						if (Arrays.asList(
								new String[]{MetaType.ENTITY.name(), MetaType.TABLE.name(),
										MetaType.VIEW.name()})
								.contains(metaType) && CollectionUtils.isEmpty(retrieverEntries)) {
							throw new KDBizException(
									ResManager.loadKDString("取数设置不能为空",
											"DataRetrieverEditorFormPlugin_14",
											"isc-iscb-platform-formplugin", new Object[0]));
						} else {
							Iterator iterator = retrieverEntries.iterator();

							DynamicObject entry;
							while (iterator.hasNext()) {
								entry = (DynamicObject) iterator.next();
								if (StringUtil.isEmpty(entry.getString(READER_FIELD))) {
									throw new KDBizException(
											ResManager.loadKDString("取数字段存在空值",
													"DataRetrieverEditorFormPlugin_15",
													"isc-iscb-platform-formplugin", new Object[0]));
								}
							}

							DynamicObjectCollection filterEntries = getModel().getEntryEntity(FILTER_ENTRIES);
							iterator = filterEntries.iterator();

							while (iterator.hasNext()) {
								entry = (DynamicObject) iterator.next();
								String filterField = entry.getString(FILTER_FIELD);
								if (StringUtil.isEmpty(filterField)) {
									throw new KDBizException(
											ResManager.loadKDString("条件字段存在空值",
													"DataRetrieverEditorFormPlugin_16",
													"isc-iscb-platform-formplugin", new Object[0]));
								}

								// IS_NULL and IS_NOT_NULL need no operand. Every other comparison
								// needs an expression or a fixed value, and either one alone
								// suffices.
								if (!Arrays.asList(new String[]{"IS_NULL", "IS_NOT_NULL"})
										.contains(entry.getString(FILTER_COMPARE))
										&& StringUtil.isEmpty(entry.getString(FILTER_VALUE))
										&& StringUtil
												.isEmpty(entry.getString(FILTER_VALUE_FIXED))) {
									throw new KDBizException(String.format(
											ResManager.loadKDString(
													"条件字段 %s 表达式和常量不能都为空",
													"DataRetrieverEditorFormPlugin_27",
													"isc-iscb-platform-formplugin",
													new Object[0]),
											new Object[]{filterField}));
								}
							}

							DynamicObjectCollection sortEntries = getModel().getEntryEntity(SORT_ENTRIES);
							iterator = sortEntries.iterator();

							while (iterator.hasNext()) {
								entry = (DynamicObject) iterator.next();
								if (StringUtil.isEmpty(entry.getString(SORT_FIELD))) {
									throw new KDBizException(
											ResManager.loadKDString("排序字段存在空值",
													"DataRetrieverEditorFormPlugin_19",
													"isc-iscb-platform-formplugin", new Object[0]));
								}
							}

							DynamicObjectCollection paramEntries = getModel().getEntryEntity(PARAM_ENTRIES);
							iterator = paramEntries.iterator();

							while (iterator.hasNext()) {
								entry = (DynamicObject) iterator.next();
								String paramName = entry.getString(PARAM_NAME);
								if (StringUtil.isEmpty(paramName)) {
									throw new KDBizException(
											ResManager.loadKDString("参数名称存在空值",
													"DataRetrieverEditorFormPlugin_20",
													"isc-iscb-platform-formplugin", new Object[0]));
								}

								// Each parameter needs either a variable expression or a fixed
								// value.
								if (StringUtil.isEmpty(entry.getString(PARAM_VALUE))
										&& StringUtil.isEmpty(
												entry.getString(PARAM_VALUE_FIXED))) {
									throw new KDBizException(String.format(
											ResManager.loadKDString(
													"参数名称 %s 参数值变量和固定参数值不能都为空",
													"DataRetrieverEditorFormPlugin_28",
													"isc-iscb-platform-formplugin",
													new Object[0]),
											new Object[]{paramName}));
								}
							}

							// Results go into the map from getCustomParams and that map is
							// returned to the parent. Keys not overwritten here, such as "flow"
							// and "editable", travel back with it.
							Map params = getView().getFormShowParameter().getCustomParams();
							params.put("title", title);
							params.put("data_schema", dataSchemaMap);
							params.put(ASSIGNMENT_VAR, assignmentVarMap);
							params.put(RETRIEVER_ENTRIES,
									DynamicObjectUtil.objectCollection2List(retrieverEntries));
							params.put(FILTER_ENTRIES,
									DynamicObjectUtil.objectCollection2List(filterEntries));
							params.put(SORT_ENTRIES, DynamicObjectUtil.objectCollection2List(sortEntries));
							params.put(PARAM_ENTRIES, DynamicObjectUtil.objectCollection2List(paramEntries));
							params.put("save_state_on_success", getModel().getValue("save_state_on_success"));
							params.put("wait_for_on_failed", getModel().getValue("wait_for_on_failed"));
							params.put("wait_for_premise", getModel().getValue("wait_for_premise"));
							params.put("resultismap", getModel().getValue("resultismap"));
							getView().returnDataToParent(params);
							getView().close();
						}
					}
				}
			}
		}
	}

	/**
	 * Maps a data_schema alias to {id, name, var} via the flow's resources, with name taken from
	 * the zh_CN text. The flow is reloaded on every call. With no match, the result is an
	 * immutable empty map, so get("id") yields null.
	 */
	private Map<String, Object> getSelectedSchema(String varName) {
		long flowId = D.l(getView().getFormShowParameter().getCustomParam("flow"));
		DynamicObject flow = BusinessDataServiceHelper.loadSingle(Long.valueOf(flowId), "isc_service_flow");
		DynamicObjectCollection resources = flow.getDynamicObjectCollection("resources");
		Map map = Collections.emptyMap();

		// a match leaves the loop by break, so the reset in the update clause only applies to non-matching rows
		for (Iterator iterator = resources.iterator(); iterator.hasNext(); map = Collections.emptyMap()) {
			DynamicObject res = (DynamicObject) iterator.next();
			if ("isc_metadata_schema".equals(D.s(res.get("res_category")))
					&& varName.equals(D.s(res.get("res_alias")))) {
				map = new HashMap(3);
				map.put("id", res.get("res_ref.id"));
				map.put("name", res.get("res_ref.name.zh_CN"));
				map.put("var", varName);
				break;
			}
		}

		return (Map) map;
	}

	/**
	 * Same lookup as getSelectedSchema over the flow variables. "id" is the variable's var_type
	 * id, which btnOk compares with the resource's schema id.
	 */
	private Map<String, Object> getSelectedVar(String varName) {
		long flowId = D.l(getView().getFormShowParameter().getCustomParam("flow"));
		DynamicObject flow = BusinessDataServiceHelper.loadSingle(Long.valueOf(flowId), "isc_service_flow");
		DynamicObjectCollection variables = flow.getDynamicObjectCollection("variables");
		Map map = Collections.emptyMap();

		for (Iterator iterator = variables.iterator(); iterator.hasNext(); map = Collections.emptyMap()) {
			DynamicObject var = (DynamicObject) iterator.next();
			if ("isc_metadata_schema".equals(var.get("var_category"))
					&& varName.equals(D.s(var.get("var_name")))) {
				map = new HashMap(3);
				map.put("id", var.get("var_type.id"));
				map.put("name", var.get("var_type.name.zh_CN"));
				map.put("var", varName);
				break;
			}
		}

		return (Map) map;
	}

	/**
	 * Single clicks need no handling. The method is here because CellClickListener declares it.
	 */
	public void cellClick(CellClickEvent evt) {
	}

	/**
	 * Opens the matching field picker for a double-clicked reader, filter or sort cell, in
	 * editable mode only. "$row" is passed so the callback can write into the clicked row, and the
	 * callback id is the column key.
	 */
	public void cellDoubleClick(CellClickEvent evt) {
		 if (!D.x(getView().getFormShowParameter().getCustomParams().get("editable")))
            return;
		String fieldKey = evt.getFieldKey();
		if (Arrays.asList(new String[]{READER_FIELD, FILTER_FIELD, SORT_FIELD}).contains(fieldKey)) {
			String varName = D.s(getModel().getValue("data_schema"));
			if (StringUtil.isEmpty(varName)) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择源集成对象!",
						"DataRetrieverEditorFormPlugin_1", "isc-iscb-platform-formplugin", new Object[0]));
			} else {
				long metaId = D.l(getSelectedSchema(varName).get("id"));
				if (metaId == 0L) {
					this.getView().showTipNotification(ResManager.loadKDString("请先选择源集成对象!",
							"DataRetrieverEditorFormPlugin_1", "isc-iscb-platform-formplugin", new Object[0]));
					return;
				}

				HashMap param;
				// The reader picker also receives "$type". Its result is a map with "resultList"
				// and "$row", handled by setRetreReturnListValues.
				if (READER_FIELD.equals(fieldKey)) {
					param = new HashMap(3);
					param.put("id", Long.valueOf(metaId));
					param.put("$type", fieldKey);
					param.put("$row", Integer.valueOf(evt.getRow()));
					FormOpener.showForm(this, "isc_sf_field_slected", ResManager.loadKDString("选择元数据属性",
							"DataRetrieverEditorFormPlugin_23", "isc-iscb-platform-formplugin", new Object[0]),
							param, READER_FIELD);
				} else if (FILTER_FIELD.equals(fieldKey)) {
					param = new HashMap(2);
					param.put("id", Long.valueOf(metaId));
					param.put("$row", Integer.valueOf(evt.getRow()));
					FormOpener.showForm(this, "isc_meta_properties",
							ResManager.loadKDString("选择元数据属性", "DataRetrieverEditorFormPlugin_23",
									"isc-iscb-platform-formplugin", new Object[0]),
							param, FILTER_FIELD);
				} else if (SORT_FIELD.equals(fieldKey)) {
					param = new HashMap(2);
					param.put("id", Long.valueOf(metaId));
					param.put("$row", Integer.valueOf(evt.getRow()));
					FormOpener.showForm(this, "isc_meta_properties",
							ResManager.loadKDString("选择元数据属性", "DataRetrieverEditorFormPlugin_23",
									"isc-iscb-platform-formplugin", new Object[0]),
							param, SORT_FIELD);
				}

			}
		}
	}

	/**
	 * Returns the schema's "type" string, or null when no schema with that id exists. Only the
	 * type field is loaded.
	 */
	private String getMetaType(Object metaId) {
		if (QueryServiceHelper.exists("isc_metadata_schema", metaId)) {
			DynamicObject meta = BusinessDataServiceHelper.loadSingle(metaId, "isc_metadata_schema",
					"type");
			return meta.getString("type");
		} else {
			return null;
		}
	}

	/**
	 * Dispatches child-form results by action id. A null result, as when a child closes without
	 * returning data, is ignored.
	 */
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String action = evt.getActionId();
		Object returnData = evt.getReturnData();
		if (returnData == null) {
			return;
		}

		if ("get_property".equals(action)) {
			if (returnData instanceof Map) {
				String key = D.s(((Map) returnData).get("key"));
				String value = D.s(((Map) returnData).get(FULL_NUMBER));
				getModel().setValue(key, value);
			}
		} else if (Arrays
				.asList(new String[]{FILTER_FIELD, SORT_FIELD, BATCH_RETRIEVER_ENTRIES})
				.contains(action)) {
			// The same actions can return a single map carrying "$row" or a list of rows. A map
			// goes to setReturnValues, anything else is cast to List for setReturnListValues.
			if (returnData instanceof Map) {
				this.setReturnValues(action, (Map) returnData);
			} else {
				this.setReturnListValues(action, (List) returnData);
			}
		} else if ("reader_field".equals(action)) {
			this.setRetreReturnListValues((Map<String, Object>) returnData);
		} else if ("wait_for_premise".equals(action) || "wait_for_on_failed".equals(action)) {
			ScriptTextUtil.retryScriptFormCallBack(evt, this, getModel(), action);
		}

	}

	/**
	 * With one picked field, it fills the clicked row in place unless the field is ENTRIES-typed
	 * or already in the grid, in which case nothing changes. With several or none, the clicked row
	 * is dropped if its field is empty and each new non-ENTRIES field is appended.
	 */
	private void setRetreReturnListValues(Map<String, Object> returnData) {
		List<Map<String, Object>> resultList = (List) returnData.get("resultList");
		DynamicObjectCollection retrieverEntries = getModel().getDataEntity(true).getDynamicObjectCollection(RETRIEVER_ENTRIES);
		int index = D.i(returnData.get("$row"));
		Iterator iterator;
		if (resultList.size() == 1) {
			Map result = (Map) resultList.get(0);
			String field = D.s(result.get(FULL_NUMBER));
			String dataType = D.s(result.get(DATA_TYPE));
			if (!dataType.contains("ENTRIES")
					&& !this.hasField(retrieverEntries, field, READER_FIELD)) {
				DynamicObject entry = retrieverEntries.get(index);
				entry.set(READER_FIELD, field);
				entry.set(READER_FIELD_LABEL, result.get("full_name"));
				entry.set(READER_FIELD_TYPE, dataType);
			}
		} else {
			DynamicObject sentry = getModel().getEntryRowEntity(RETRIEVER_ENTRIES, index);
			if (StringUtil.isEmpty(sentry.getString(READER_FIELD))) {
				// Example: row 2 empty, picks [a, b, lines(ENTRIES)]. Row 2 is removed, a and b
				// are appended and lines is skipped. An empty resultList removes the blank row and
				// adds nothing.
				retrieverEntries.remove(index);
			}

			iterator = resultList.iterator();

			while (iterator.hasNext()) {
				Map map = (Map) iterator.next();
				String field2 = D.s(map.get(FULL_NUMBER));
				String dataType2 = D.s(map.get(DATA_TYPE));
				// hasField sees rows appended earlier in this loop, so a field picked twice in one
				// batch gets a single row.
				if (!dataType2.contains("ENTRIES")
						&& !this.hasField(retrieverEntries, field2, READER_FIELD)) {
					DynamicObject entry1 = retrieverEntries.addNew();
					entry1.set(READER_FIELD, field2);
					entry1.set(READER_FIELD_LABEL, map.get("full_name"));
					entry1.set(READER_FIELD_TYPE, dataType2);
				}
			}
		}

		getView().updateView(RETRIEVER_ENTRIES);
	}

	/**
	 * Appends each returned field that is neither ENTRIES-typed nor already present. Lists from
	 * any action other than the batch picker are ignored.
	 */
	private void setReturnListValues(String action, List<Map<String, Object>> returnData) {
		if (BATCH_RETRIEVER_ENTRIES.equals(action)) {
			DynamicObjectCollection retrieverEntries = getModel().getDataEntity(true).getDynamicObjectCollection(RETRIEVER_ENTRIES);
			Iterator iterator = returnData.iterator();

			while (iterator.hasNext()) {
				Map map = (Map) iterator.next();
				String field = D.s(map.get(FULL_NUMBER));
				String dataType = D.s(map.get(DATA_TYPE));
				if (!dataType.contains("ENTRIES") && !this.hasField(retrieverEntries, field, READER_FIELD)) {
					DynamicObject entry = retrieverEntries.addNew();
					entry.set(READER_FIELD, field);
					entry.set(READER_FIELD_LABEL, map.get("full_name"));
					entry.set(READER_FIELD_TYPE, dataType);
				}
			}

			getView().updateView(RETRIEVER_ENTRIES);
		}
	}

	/**
	 * Writes a single picked field into the row given by "$row", and does nothing if "$row" is
	 * absent. Reader and sort fields are rejected with a tip if already present, and ENTRIES-typed
	 * reader fields are refused.
	 */
	private void setReturnValues(String action, Map<String, Object> map) {
		Object row = map.get("$row");
		if (row != null) {
			int index = D.i(row);
			DynamicObject entry;
			String field;
			String dataType;
			DynamicObject entry1;
			DynamicObjectCollection sortEntries;
			switch (action) {
				case READER_FIELD :
					field = D.s(map.get(FULL_NUMBER));
					dataType = D.s(map.get(DATA_TYPE));
					if (dataType.contains("ENTRIES")) {
						this.getView().showTipNotification(String.format(ResManager.loadKDString(
								"%s：不支持 ENTRIES 类型的字段，请选择分录的具体属性！",
								"DataRetrieverEditorFormPlugin_29", "isc-iscb-platform-formplugin",
								new Object[0]), field));
						return;
					}

					if (this.hasField(getModel().getEntryEntity(RETRIEVER_ENTRIES), field, READER_FIELD)) {
						this.getView().showTipNotification(String.format(
								ResManager.loadKDString("%s：已存在！",
										"DataRetrieverEditorFormPlugin_30",
										"isc-iscb-platform-formplugin", new Object[0]),
								field));
						return;
					}

					entry = getModel().getEntryRowEntity(RETRIEVER_ENTRIES, index);
					entry.set(READER_FIELD, field);
					entry.set(READER_FIELD_LABEL, map.get("full_name"));
					entry.set(READER_FIELD_TYPE, dataType);
					getView().updateView(RETRIEVER_ENTRIES);
					break;
				// The filter picker returns "number" and "name" rather than full_number and
				// full_name. Filter rows are not checked for duplicates, so one field can appear
				// in several conditions.
				case FILTER_FIELD :
					field = D.s(map.get("number"));
					entry1 = getModel().getEntryRowEntity(FILTER_ENTRIES, index);
					entry1.set(FILTER_FIELD, field);
					entry1.set(FILTER_LABEL, map.get("name"));
					getView().updateView(FILTER_ENTRIES);
					break;
				case SORT_FIELD :
					// Sort fields must be unique, since the check rejects a field already held by
					// any sort row, including the clicked one.
					field = D.s(map.get("number"));
					sortEntries = getModel().getEntryEntity(SORT_ENTRIES);
					if (this.hasField(sortEntries, field, SORT_FIELD)) {
						this.getView().showTipNotification(String.format(
								ResManager.loadKDString("%s：已存在！",
										"DataRetrieverEditorFormPlugin_30",
										"isc-iscb-platform-formplugin", new Object[0]),
								field));
						return;
					}

					entry = getModel().getEntryRowEntity(SORT_ENTRIES, index);
					entry.set(SORT_FIELD, field);
					entry.set(SORT_FIELD_LABEL, map.get("name"));
					getView().updateView(SORT_ENTRIES);
			}
		}

	}
}
