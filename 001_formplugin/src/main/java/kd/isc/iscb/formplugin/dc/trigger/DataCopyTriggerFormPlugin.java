/*
 * Drives the edit form for a trigger record that starts a data-copy scheme: it keeps the trigger's
 * parameter grid, event choices, filter-variable choices and schedule in step with the chosen
 * scheme, and it validates the record before save. Choosing a scheme through data_copy fills in
 * the default name and number, merges the scheme's parameters into params_entryentity, reloads the
 * events from the scheme's source metadata, and may lock the trigger type to event. Grid
 * double-clicks and text-field clicks open picker forms, and closedCallBack writes each result
 * back by matching the action id given when that picker was opened. Before save, a chain of checks
 * may cancel the operation, and an enabled trigger must first be disabled through a Yes/No confirm
 * that confirmCallBack handles.
 */
package kd.isc.iscb.formplugin.dc.trigger;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.formplugin.hub.HubTriggerEventChecker;
import kd.isc.iscb.formplugin.util.ArtificialF7Util;
import kd.isc.iscb.formplugin.util.CustomFunctionUtil;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.formplugin.util.SetFilterUtil;
import kd.isc.iscb.platform.core.cache.data.DataCopySchema;
import kd.isc.iscb.platform.core.cache.data.MetaDataSchema;
import kd.isc.iscb.platform.core.connector.ischub.triggerInfo.TriggerUtil;
import kd.isc.iscb.platform.core.dc.DataCopyTaskUtil;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.JobInfo;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.platform.core.util.TimerJobUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.feature.tool.date.TimeSpan;

/**
 * 集成启动方案表单控制
 */
public class DataCopyTriggerFormPlugin extends AbstractFormPlugin implements CellClickListener {
	/**
	 * Field, entity, operation and action keys used with the model, view and loaders below; the
	 * same key string is used both when a picker is opened and when its close callback is matched,
	 * so changing one side breaks that round trip.
	 */
	private static final String TRIGGER_TYPE = "trigger_type";
	private static final String ISC_DATA_COPY_EXECUTION = "isc_data_copy_execution";
	private static final String ENABLE = "enable";
	private static final String DISABLE = "disable";
	private static final String SOURCE_SCHEMA_ID = "source_schema_id";
	private static final String ISC_DATA_COPY_TRIGGER = "isc_data_copy_trigger";
	private static final String NEXT_TASKS = "next_tasks";
	private static final String NUMBER = "number";
	private static final String TIMESTAMP_FIELD = "timestamp_field";
	private static final String DATA_COPY = "data_copy";
	private static final String PARAMS_VALUE = "params_value";
	private static final String PARAMS_ENTRYENTITY = "params_entryentity";
	private static final String DATA_COPY_PARAM_ENTRIES = "param_entries";
	private static final String FILTER_ENTRIES = "filter_entries";
	private static final String FILTER_COLUMN = "filter_column";
	private static final String FILTER_LABEL = "filter_label";
	private static final String DATA_COPY_ID = "data_copy_id";
	private static final String ISC_DATA_COPY = "isc_data_copy";
	private static final String IS_CUSTOM = "iscustom";
	private static final String PARAMS_NAME = "params_name";
	private static final String PARAMS_LABEL = "params_label";
	private static final String PARAMS_DATA_TYPE = "params_data_type";
	private static final String PARAMS_REMARK = "params_remark";
	private static final String GET_TIMESTAMP = "get_timestamp";
	private static final String INTERVAL = "interval";
	private static final String EXE_JOB_USER = "exe_job_user";
	private static final String BOS_USER = "bos_user";
	private static final String USER_SELECT = "user_select";
	private static final String SCHEDULE = "schedule";

	/**
	 * After binding, fills the event combo and the filter-variable choices. Only when the form
	 * opens in edit status with a scheme set, it also rebuilds the parameter grid from the
	 * scheme's current parameter list, keeping entered values and custom rows.
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		loadEvents();

		initFilterColumn(this.getModel().getEntryEntity(PARAMS_ENTRYENTITY));

		BillShowParameter billShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
		// Edit status only: a stored trigger may hold a parameter list that differs from the
		// scheme's current one, so the grid is rebuilt here.
		if (billShowParameter.getBillStatus().equals(BillOperationStatus.EDIT)) {
			Object dcId = this.getModel().getValue(DATA_COPY_ID);
			// Skips records with no scheme; the loadSingle call below needs a real scheme id.
			if (dcId != null && D.i(dcId) != 0) {
				DynamicObject schema = BusinessDataServiceHelper.loadSingle(dcId, ISC_DATA_COPY);
				DynamicObjectCollection schemaEntries = schema.getDynamicObjectCollection(DATA_COPY_PARAM_ENTRIES);
				DynamicObjectCollection paramEntries = this.getModel().getEntryEntity(PARAMS_ENTRYENTITY);
				// Values already entered for parameters that still exist in the scheme, keyed by
				// name, so resetParams can put them back after it clears the grid.
				Map<String,Object> lastValue = getLastValue(schemaEntries, paramEntries);
				List<Map<String, Object>> paramsData = new ArrayList<>();
				for (DynamicObject paramEntry : paramEntries) {
					// Custom rows whose name matches no scheme parameter are copied out before the
					// grid is cleared. A custom row whose name now matches a scheme parameter is
					// dropped and comes back as an inherited row, with its value kept through
					// lastValue.
					if (Boolean.TRUE.equals(paramEntry.get(IS_CUSTOM))) {
						if (!isExists(schemaEntries, paramEntry)) {
							Map<String, Object> map = new HashMap<>(1);
							map.put(PARAMS_NAME, paramEntry.getString(PARAMS_NAME));
							map.put(PARAMS_LABEL, paramEntry.getString(PARAMS_LABEL));
							map.put(PARAMS_DATA_TYPE, paramEntry.getString(PARAMS_DATA_TYPE));
							map.put(PARAMS_REMARK, paramEntry.getString(PARAMS_REMARK));
							map.put(PARAMS_VALUE, paramEntry.getString(PARAMS_VALUE));
							map.put(IS_CUSTOM, Boolean.TRUE);
							paramsData.add(map);
						}
					}
				}
				resetParams(paramsData, paramEntries, schemaEntries, lastValue);
			}
		}

		// A data_copy_id custom parameter from the opener preselects the scheme; this runs after
		// the edit-status rebuild above.
		Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
		Object dataCopyId = params.get(DATA_COPY_ID);
		if (dataCopyId != null) {
			this.getModel().setValue(DATA_COPY, dataCopyId);
		}
	}

	/**
	 * For auto triggers, derives schedule from interval only when an interval is set and no
	 * schedule exists yet, so switching the type to auto never overwrites a schedule that is
	 * already present.
	 */
	private void initCron() {
		if(this.getModel().getValue(TRIGGER_TYPE).toString().equals("auto")){
			String interval = D.s(this.getModel().getValue(INTERVAL));
			String schedule = D.s(this.getModel().getValue(SCHEDULE));
			if(interval != null && schedule == null){
				resetCronVal(interval);
			}
		}
	}

	/**
	 * Linear scan by params_name that keeps looping after a match, so the result is true if any
	 * scheme row shares the name; it calls equals on the grid row's name, so that row must have a
	 * non-null name.
	 */
	private boolean isExists(DynamicObjectCollection schemaEntries,DynamicObject paramEntry){
		boolean isExist = false;
		for (DynamicObject schemaEntry : schemaEntries) {
			if(paramEntry.get(PARAMS_NAME).equals(schemaEntry.get(PARAMS_NAME))){
				isExist = true;
			}
		}
		return isExist;
	}

	/**
	 * Nested loop over both collections; each grid row whose name matches a scheme row is mapped
	 * to its params_value as a string. If two grid rows share a name, the later row's value wins.
	 */
	private Map<String, Object> getLastValue(DynamicObjectCollection schemaEntries,
											 DynamicObjectCollection paramEntries) {
		Map<String, Object> map = new HashMap<>();
		for (DynamicObject paramEntry : paramEntries) {
			for (DynamicObject schemaEntry : schemaEntries) {
				if (paramEntry.get(PARAMS_NAME).equals(schemaEntry.get(PARAMS_NAME))) {
					map.put(D.s(paramEntry.get(PARAMS_NAME)), paramEntry.getString(PARAMS_VALUE));
				}
			}
		}
		return map;
	}

	/**
	 * Clears the grid and writes the scheme parameters first, in scheme order, then the surviving
	 * custom rows, so inherited rows always come before custom ones. Example: scheme [a, b] and
	 * grid [b=5, x(custom)=1] give [a='', b='5', x=1].
	 */
	private void resetParams(List<Map<String, Object>> paramsData, DynamicObjectCollection paramEntries,
			DynamicObjectCollection schemaEntries, Map<String,Object> lastValue) {
		this.getModel().getDataEntity(true);
		paramEntries.clear();
		for (DynamicObject schemaParam : schemaEntries) {
			DynamicObject rowObj = paramEntries.addNew();
			rowObj.set(PARAMS_NAME, schemaParam.getString(PARAMS_NAME));
			rowObj.set(PARAMS_LABEL, schemaParam.getString(PARAMS_LABEL));
			rowObj.set(PARAMS_DATA_TYPE, schemaParam.getString(PARAMS_DATA_TYPE));
			rowObj.set(PARAMS_REMARK, schemaParam.getString(PARAMS_REMARK));
			Object value = lastValue.get(schemaParam.getString(PARAMS_NAME));
			// Parameters with no earlier value get an empty string rather than null.
			rowObj.set(PARAMS_VALUE,value == null ?"":value);
			rowObj.set(IS_CUSTOM, Boolean.FALSE);
		}

		if (!paramsData.isEmpty()) {
			for (Map<String, Object> paramData : paramsData) {
				DynamicObject item = paramEntries.addNew();
				item.set(PARAMS_NAME, paramData.get(PARAMS_NAME));
				item.set(PARAMS_LABEL, paramData.get(PARAMS_LABEL));
				item.set(PARAMS_DATA_TYPE, paramData.get(PARAMS_DATA_TYPE));
				item.set(PARAMS_REMARK, paramData.get(PARAMS_REMARK));
				item.set(PARAMS_VALUE, paramData.get(PARAMS_VALUE));
				item.set(IS_CUSTOM, paramData.get(IS_CUSTOM));
			}
		}
		// Repaints only the parameter grid after its rows have been replaced.
		this.getView().updateView(PARAMS_ENTRYENTITY);
	}

	/**
	 * Hooks double-clicks on the filter grid and clicks on the timestamp, job-user and schedule
	 * text fields; cellDoubleClick and click only fire for controls registered here.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		EntryGrid filterEntries = this.getView().getControl(FILTER_ENTRIES);
		filterEntries.addCellClickListener(this);
		addClickListeners(TIMESTAMP_FIELD,EXE_JOB_USER,SCHEDULE);
	}

	/**
	 * Routes field changes to the matching refresh or check. Scheme, trigger type, parameter name,
	 * follow-up task, interval and timestamp field each have their own branch.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);

		String name = e.getProperty().getName();

		// Name and number come first, then parameters, then events. setDefaultTriggerType runs
		// last because it reads the scheme's source metadata and may force trigger_type to event.
		if (name.equals(DATA_COPY)) {
			generateDefaultTrigger();
			loadParams();
			loadEvents();
			setDefaultTriggerType();
		} else if (name.equals(TRIGGER_TYPE)) {
			loadEvents();
			initCron();
		} else if (name.equals(PARAMS_NAME)) {
			initFilterColumn(this.getModel().getEntryEntity(PARAMS_ENTRYENTITY));
		} else if (name.equals("next_task")) {
			Object newNumber = getModel().getValue(NUMBER);
			Object newValue = e.getChangeSet()[0].getNewValue();
			if (newValue != null) {
				Object number = ((DynamicObject) newValue).get("number");
				if (String.valueOf(newNumber).equals(String.valueOf(number))) {
					this.getView().showMessage(ResManager.loadKDString("不能选择跟当前方案相同的后置方案！",
							"DataCopyTriggerFormPlugin_0", "isc-iscb-platform-formplugin"));

					DynamicObjectCollection collection = (DynamicObjectCollection) getModel()
							.getDataEntity(true).getDynamicObjectCollection(NEXT_TASKS);
					// Only the first change in the set is examined, and its row index picks the
					// row to drop.
					int rowIndex = e.getChangeSet()[0].getRowIndex();
					collection.remove(rowIndex);
					this.getView().updateView(NEXT_TASKS);
				}
			}
		} else if (INTERVAL.equals(name)) {
			// Changing the interval rebuilds the schedule at once; see resetCronVal for the null
			// and "0" cases.
			String interval = D.s(e.getChangeSet()[0].getNewValue());
			resetCronVal(interval);
		} else if (TIMESTAMP_FIELD.equals(name)) {
			// Puts the view into edit status after the timestamp field is set, then repaints that
			// field.
			this.getView().setStatus(OperationStatus.EDIT);
			this.getView().updateView(TIMESTAMP_FIELD);
		}
	}

	/**
	 * When TriggerUtil reports the source schema as event-only, forces trigger_type to event,
	 * shows a tip for 5000 ms and disables the field. Otherwise the field is enabled again, so
	 * switching to another scheme unlocks it.
	 */
	private void setDefaultTriggerType() {
		DynamicObject srcSchema = getSrcSchema();
		if (srcSchema != null && TriggerUtil.isEventSrcType(srcSchema)) {
			// Warns only when the value actually had to change.
			if (!"event".equals(D.s(this.getModel().getValue(TRIGGER_TYPE)))) {
				this.getModel().setValue(TRIGGER_TYPE, "event");
				this.getView().showTipNotification(ResManager.loadKDString("该方案启动类型仅支持事件触发",
						"DataCopyTriggerFormPlugin_1", "isc-iscb-platform-formplugin"), 5000);
			}
			this.getView().setEnable(Boolean.FALSE, TRIGGER_TYPE);
		} else {
			this.getView().setEnable(Boolean.TRUE, TRIGGER_TYPE);
		}
	}

	/**
	 * Resolves data_copy_id to its scheme through DataCopySchema, then the scheme's
	 * source_schema_id to metadata through MetaDataSchema. Returns null when the scheme id is not
	 * positive.
	 */
	private DynamicObject getSrcSchema() {
		long schemaId = D.l(this.getModel().getValue(DATA_COPY_ID));
		if (schemaId > 0) {
			DynamicObject schema = DataCopySchema.get(schemaId);
			return MetaDataSchema.get(schema.getLong(SOURCE_SCHEMA_ID));
		}
		return null;
	}

	/**
	 * A null interval clears schedule. An interval of "0" leaves schedule as it is, so the cron
	 * the user entered stays and is later checked by checkCronWhenAutoType. Any other interval is
	 * turned into a cron by DataCopyTaskUtil.buildCron, using a time span taken from the start
	 * time.
	 */
	private void resetCronVal(String interval) {
		if(interval == null){
			this.getModel().setValue(SCHEDULE, null);
		}else if(! "0".equals(interval)){
			TimeSpan timeSpan = getTimeSpan();
			this.getModel().setValue(SCHEDULE, DataCopyTaskUtil.buildCron(interval, timeSpan));
		}
	}

	/**
	 * Uses validated_time as the start. Without it, falls back to 24*3600*1000 = 86,400,000 ms
	 * before now, exactly one day ago.
	 */
	private TimeSpan getTimeSpan() {
		Date start = (Date)this.getModel().getValue("validated_time");
		if(start == null)
				start = new Timestamp(System.currentTimeMillis()-24*3600*1000);
		return DataCopyTaskUtil.getTimeSpan(start.getTime());
	}

	/**
	 * Copies name, number and category name from the chosen scheme and makes them distinct per
	 * scheme by counting the triggers that already point at it. With 2 existing triggers on scheme
	 * S, the defaults become S_3; with none, they stay S.
	 */
	private void generateDefaultTrigger() {
		Object schemaId = this.getModel().getValue(DATA_COPY_ID);
		if (schemaId == null || Long.parseLong(schemaId.toString()) == 0) {
			return;
		}
		DynamicObject schema = BusinessDataServiceHelper.loadSingleFromCache(schemaId, ISC_DATA_COPY);
		String name = schema.getString("name");
		String number = schema.getString("number");
		String categoryName = schema.getString("schema_category.name");

		// Loads only the ids of triggers whose data_copy is this scheme, because only their count
		// is used.
		DynamicObject[] triggers = BusinessDataServiceHelper.load(ISC_DATA_COPY_TRIGGER, "id",
				new QFilter[] { new QFilter(DATA_COPY, "=", schemaId) });
		int count = (triggers == null) ? 0 : triggers.length;
		if (count > 0) {
			name = name + "_" + (count + 1);
			number = number + "_" + (count + 1);
		}

		this.getModel().setValue("name", name);
		this.getModel().setValue(NUMBER, number);
		this.getModel().setValue("schema_category", categoryName);
	}

	/**
	 * Only for event triggers: loads the chosen scheme, follows its source_schema_id to the
	 * isc_metadata_schema record, and offers that record's event_entryentity rows in the events
	 * combo. data_copy_id is cast straight to long, so the field must hold a Long.
	 */
	private void loadEvents() {
		if (this.getModel().getValue(TRIGGER_TYPE).toString().equals("event")) {
			long dataCopy = (long) this.getModel().getValue(DATA_COPY_ID);
			if (dataCopy != 0) {
				DynamicObject trigger = BusinessDataServiceHelper.loadSingle(dataCopy, ISC_DATA_COPY);
				long tarId = trigger.getLong(SOURCE_SCHEMA_ID);

				DynamicObject meta = BusinessDataServiceHelper.loadSingle(tarId, "isc_metadata_schema");
				DynamicObjectCollection events = meta.getDynamicObjectCollection("event_entryentity");
				addEventComboItems(events);
			}
		}
	}

	/**
	 * Each event shows as label(number) and stores its number. For example, label Save with number
	 * save gives caption Save(save) and value save. An empty list returns early and leaves the
	 * combo's current items untouched.
	 */
	private void addEventComboItems(DynamicObjectCollection events) {
		if (CollectionUtils.isEmpty(events)) {
			return;
		}
		ComboEdit combo = this.getView().getControl("events");

		List<ComboItem> items = new ArrayList<ComboItem>(events.size());

		for (DynamicObject e : events) {
			ComboItem item = new ComboItem();
			item.setCaption(new LocaleString(e.getString("event_label") + '(' + e.getString("event_number") + ')'));
			item.setValue(e.getString("event_number"));
			items.add(item);
		}

		combo.setComboItems(items);
	}

	/**
	 * Merges the scheme's parameters into the grid without clearing it; unlike resetParams, it
	 * keeps existing rows and their values. Used on scheme change and by the refreshparams
	 * operation.
	 */
	private void loadParams() {
		Object schemaId = this.getModel().getValue(DATA_COPY_ID);
		if (schemaId == null || Long.parseLong(schemaId.toString()) == 0) {
			return;
		}
		DynamicObject schema = BusinessDataServiceHelper.loadSingle(schemaId, ISC_DATA_COPY);
		initParams(schema);
		this.getView().updateView(PARAMS_ENTRYENTITY);
	}

	/**
	 * Works in two passes. First it adds scheme parameters missing from the grid as inherited
	 * rows. Then it marks any inherited row whose name the scheme no longer has as custom, which
	 * lets deleteentry remove it. Example: grid [a, old] and scheme [a, b] give [a, old(custom),
	 * b].
	 */
	private void initParams(DynamicObject schema) {
		this.getModel().getDataEntity(true);
		DynamicObjectCollection schemaParams = (DynamicObjectCollection) schema.get(DATA_COPY_PARAM_ENTRIES);
		DynamicObjectCollection paramEntries = this.getModel().getEntryEntity(PARAMS_ENTRYENTITY);
		Set<String> paramCols = arrayToSet(paramEntries);
		for (DynamicObject schemaParam : schemaParams) {
			if (!paramCols.contains(schemaParam.getString(PARAMS_NAME))) {
				DynamicObject rowObj = paramEntries.addNew();
				rowObj.set(PARAMS_NAME, schemaParam.getString(PARAMS_NAME));
				rowObj.set(PARAMS_LABEL, schemaParam.getString(PARAMS_LABEL));
				rowObj.set(PARAMS_DATA_TYPE, schemaParam.getString(PARAMS_DATA_TYPE));
				rowObj.set(PARAMS_REMARK, schemaParam.getString(PARAMS_REMARK));
				rowObj.set(IS_CUSTOM, Boolean.FALSE);
			}
		}

		// Built from the scheme rather than the grid, since the grid now also holds the rows just
		// appended.
		Set<String> schemaCols = arrayToSet(schemaParams);
		for (DynamicObject paramEntry : paramEntries) {
			if ((!paramEntry.getBoolean(IS_CUSTOM) && !schemaCols.contains(paramEntry.getString(PARAMS_NAME)))) {
				paramEntry.set(IS_CUSTOM, Boolean.TRUE);
			}
		}

		initFilterColumn(paramEntries);
	}

	/**
	 * Collects params_name from each row; duplicate names collapse into one entry.
	 */
	private Set<String> arrayToSet(DynamicObjectCollection collection) {
		Set<String> paramCols = new HashSet<>();
		for (DynamicObject dynamicObject : collection) {
			paramCols.add(dynamicObject.getString(PARAMS_NAME));
		}
		return paramCols;
	}

	/**
	 * Offers every non-empty parameter name as both caption and value in the filter_value_var
	 * combo, rebuilding the list from scratch on each call.
	 */
	private void initFilterColumn(DynamicObjectCollection paramEntries) {
		List<ComboItem> items = new ArrayList<>();
		for (Iterator<DynamicObject> iterator = paramEntries.iterator(); iterator.hasNext();) {
			String params_name = iterator.next().getString(PARAMS_NAME);
			if (null == params_name || StringUtil.isEmpty(params_name)) {
				continue;
			}
			items.add(new ComboItem(new LocaleString(params_name), params_name));
		}
		((ComboEdit) this.getView().getControl("filter_value_var")).setComboItems(items);
	}

	/**
	 * Runs after an operation completes and dispatches on its key. It can refresh parameters, open
	 * the log or execution list for this trigger, show the upstream trigger, open the next
	 * scheduled job, or preview the cron.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		super.afterDoOperation(evt);
		String operationKey = evt.getOperateKey();

		if (operationKey.equals("refreshparams")) {
			loadParams();
			this.getView().showSuccessNotification(ResManager.loadKDString("刷新成功!",
					"DataCopyTriggerFormPlugin_2", "isc-iscb-platform-formplugin"));
		} else if ("show_logs".equals(operationKey)) {
			FormOpener.showList(this, "isc_data_copy_exec_log", "data_copy_trigger", evt);
		} else if ("show_executions".equals(operationKey)) {
			FormOpener.showList(this, ISC_DATA_COPY_EXECUTION, "data_copy_trigger", evt);
		} else if (operationKey.equals("relation_query")) {
			TriggerPluginUtil.showUpstreamTrigger(this, FormOpener.getSelectedId(this, evt));
		} else if (operationKey.equals("show_next_scheduled_time")) {
			// Only the first job owned by this trigger is opened. An empty list shows a tip naming
			// the two possible causes: the trigger has passed its expiry time, or the environment
			// does not use the integration scheduling engine.
			long triggerId = D.l(FormOpener.getSelectedId(this, evt));
			List<JobInfo> jobInfos = JobEngine.getCreatedJobsWithOwnerId(triggerId);
			if (jobInfos.isEmpty()) {
				this.getView().showTipNotification(ResManager.loadKDString(
						"当前方案【已到达过期时间，无下次执行计划】或【环境未使用集成云调度引擎，不支持查看】",
						"DataCopyTriggerFormPlugin_3", "isc-iscb-platform-formplugin"));
			} else {
				FormOpener.showTabView(this, "isc_job_inst", Long.valueOf(jobInfos.get(0).getId()));
			}
		} else if (operationKey.equals("show_scheduled_time")) {
			// Passes the current cron and validity window to the cron form, opened read-only as a
			// modal.
			Map<String, Object> params = new HashMap<>();
			params.put("cron_expr", D.s(this.getModel().getValue(SCHEDULE)));
			params.put("end_time", D.t(this.getModel().getValue("expired_time")));
			params.put("start_time", D.t(this.getModel().getValue("validated_time")));
			FormOpener.showStatusForm(this, "isc_cron_expression", "",  params, OperationStatus.VIEW, ShowType.Modal);
		}
	}

	/**
	 * Validates before the operation runs; setting cancel on the event stops the operation.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
		super.beforeDoOperation(evt);
		AbstractOperate operate = (AbstractOperate) evt.getSource();
		String operationKey = operate.getOperateKey();
		if ("save".equals(operationKey)) {
			// Duplicate parameter names cancel the save, but the checks below still run, so
			// several messages can appear together.
			if (CustomFunctionUtil.isEntryDuplicate(PARAMS_ENTRYENTITY, PARAMS_NAME, this.getModel(), this.getView())) {
				evt.setCancel(true);
			}
			// Exceptions from these checks are caught together: the first one skips the rest of
			// the block, is shown as an error and cancels the save. checkCronWhenAutoType reports
			// by throwing, while the other checks receive evt and can cancel it directly.
			try{
				checkCronWhenAutoType();
				checkEnable(evt);
				checkTimeIsValid(evt);
				checkContainsDelete(evt);//检查是否同时包含删除动作和其他动作
				checkActionWhenEventType(evt); //事件类型时检查方案涉及的动作
			}catch(Exception ex){
				FormOpener.showErrorMessage(this.getView(), ex);
				evt.setCancel(true);
			}
			// Runs even when the save was already cancelled above.
			clearNextTaskEntriesIfTypeIsEventOrMSG();
			checkBatchSize(evt);
		} else if ("deleteentry".equals(operationKey)) {
			int currentRow = this.getModel().getEntryCurrentRowIndex(PARAMS_ENTRYENTITY);
			DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(PARAMS_ENTRYENTITY);
			// Rows inherited from the scheme (iscustom false) cannot be deleted; a null iscustom
			// does not equal Boolean.FALSE and so is allowed.
			if (Boolean.FALSE.equals(((DynamicObject) entryEntity.get(currentRow)).get(IS_CUSTOM))) {
				this.getView().showTipNotification(ResManager.loadKDString("从集成方案继承的参数项不能删除！",
						"DataCopyTriggerFormPlugin_4", "isc-iscb-platform-formplugin"));
				evt.setCancel(true);
			}
		} else if (ENABLE.equals(operationKey) || DISABLE.equals(operationKey)) {
			Object id = this.getModel().getValue("id");
			if (D.l(id) == 0)
				return;
			DynamicObject trigger = BusinessDataServiceHelper.loadSingle(id, ISC_DATA_COPY_TRIGGER);
			if (trigger == null) {
				this.getView().showTipNotification(ResManager.loadKDString("未找到本启动方案.",
						"DataCopyTriggerFormPlugin_5", "isc-iscb-platform-formplugin"), 1000);
				return;
			}

			boolean success = updateTriggerStatus(trigger, operationKey);
			if (!success) {
				evt.setCancel(true);
			}
		} else if ("modify".equals(operationKey)) {
			checkEnable(evt);
		}
	}

	/**
	 * Rejects a batch_size above 3000; exactly 3000 is accepted.
	 */
	private void checkBatchSize(BeforeDoOperationEventArgs evt) {
		long batch_size = D.l(this.getModel().getValue("batch_size"));
		if(batch_size > 3000) {
			this.getView().showErrorNotification(ResManager.loadKDString("为避免影响系统性能，目标单批量大小不允许超过3000，建议1000左右性能较高，请酌情修改。",
					"DataCopyTriggerFormPlugin_19", "isc-iscb-platform-formplugin"));
			evt.setCancel(true);
		}
	}

	/**
	 * For event or message triggers, empties next_tasks on the model's data entity, so the saved
	 * record carries no follow-up tasks.
	 */
	private void clearNextTaskEntriesIfTypeIsEventOrMSG() {
		String triggerType = D.s(this.getModel().getValue(TRIGGER_TYPE));
		if ("event".equals(triggerType) || "message".equals(triggerType)) {
			DynamicObjectCollection nextTaskEntries = this.getModel().getDataEntity(true).getDynamicObjectCollection(NEXT_TASKS);
			if (!nextTaskEntries.isEmpty()) {
				nextTaskEntries.clear();
			}
		}
	}

	/**
	 * Only event triggers with a resolvable source schema are checked; HubTriggerEventChecker
	 * receives evt together with the selected events and may cancel.
	 */
	private void checkActionWhenEventType(BeforeDoOperationEventArgs evt) {
		if ("event".equals(this.getModel().getValue(TRIGGER_TYPE))) {
			DynamicObject srcSchema = getSrcSchema();
			if(srcSchema != null)
				HubTriggerEventChecker.checkActions(this.getView(), evt, srcSchema.getLong("id"), this.getModel().getValue("events"));
		}
	}

	/**
	 * Throws rather than cancelling and relies on the catch in beforeDoOperation. An auto trigger
	 * needs an interval, and an interval of "0" means the schedule holds the user's own cron,
	 * which DataCopyTaskUtil.checkCron must accept.
	 */
	private void checkCronWhenAutoType() {
		if("auto".equals(this.getModel().getValue(TRIGGER_TYPE))){
			String interval = D.s(this.getModel().getValue(INTERVAL));
			if(interval == null){
				throw new IscBizException(ResManager.loadKDString("定时启动类型的启动方案，执行频率不允许为空!",
						"DataCopyTriggerFormPlugin_6", "isc-iscb-platform-formplugin"));
			}
			if("0".equals(interval)){
				String cron = D.s(this.getModel().getValue(SCHEDULE));
				DataCopyTaskUtil.checkCron(cron);
			}
		}
	}

	/**
	 * Enables through DataCopyTriggerListPlugin.submit or disables through cancel, each on a
	 * one-element array. Any exception is shown and turned into false, so each caller decides
	 * whether to cancel or stop.
	 */
	private boolean updateTriggerStatus(DynamicObject trigger, String operationKey) {
		try {
			if (ENABLE.equals(operationKey)) {
				DataCopyTriggerListPlugin.submit(new DynamicObject[] { trigger });
			} else if (DISABLE.equals(operationKey)) {
				DataCopyTriggerListPlugin.cancel(new DynamicObject[] { trigger });
			}
			return true;
		} catch (Exception e) {
			FormOpener.showErrorMessage(this.getView(), e);
			return false;
		}
	}

	/**
	 * Both times must be present for the check to apply; a validated_time after expired_time
	 * cancels, and equal times pass.
	 */
	private void checkTimeIsValid(BeforeDoOperationEventArgs evt){
		Timestamp validated_time = D.t(this.getModel().getValue("validated_time"));
		Timestamp expired_time = D.t(this.getModel().getValue("expired_time"));
		if(validated_time != null && expired_time != null){
			if(validated_time.after(expired_time)){
				this.getView().showMessage(ResManager.loadKDString("启用时间必须在过期时间之前，请修改该内容！",
						"DataCopyTriggerFormPlugin_7", "isc-iscb-platform-formplugin"));
				evt.setCancel(true);
			}
		}
	}

	/**
	 * events holds a comma-separated list, and empty parts are ignored. delete must stand alone:
	 * "delete" passes, "save,delete" cancels, and ",delete" passes because the empty part is
	 * dropped.
	 */
	private void checkContainsDelete(BeforeDoOperationEventArgs evt){
		String s = D.s(this.getModel().getValue("events"));
		if(s != null){
			String[] events = s.split(",");
			List<String> notNullEvents = new ArrayList<>();
			boolean hasDelete = false;
			for(String event : events){
				if(!StringUtil.isEmpty(event)) {
					notNullEvents.add(event);
					if(event.equals("delete"))
						hasDelete = true;
				}
			}
			if(hasDelete && notNullEvents.size() > 1){
				this.getView().showMessage(ResManager.loadKDString("触发事件选择了删除事件，不能再选择其他事件",
						"DataCopyTriggerFormPlugin_8", "isc-iscb-platform-formplugin"));
				evt.setCancel(true);
			}
		}
	}

	/**
	 * Reads only the stored enable field of the saved trigger; unsaved records (id null or 0) are
	 * skipped. When the field is 1, the operation is cancelled and a Yes/No confirm with callback
	 * id disable_trigger is shown, worded for modify when the form is in view status and for save
	 * otherwise.
	 */
	private void checkEnable(BeforeDoOperationEventArgs evt) {
		Object schemaId = this.getModel().getValue("id");
		if (schemaId == null || Long.parseLong(schemaId.toString()) == 0)
			return;
		DynamicObject schema = BusinessDataServiceHelper.loadSingle(schemaId, ISC_DATA_COPY_TRIGGER, ENABLE);
		if (schema.getInt(ENABLE) == 1) {
			evt.setCancel(true);
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("disable_trigger", this);
			String tips = OperationStatus.VIEW.equals(this.getView().getFormShowParameter().getStatus())
					? ResManager.loadKDString("启动方案禁用后才能修改，是否禁用？",
							"DataCopyTriggerFormPlugin_9", "isc-iscb-platform-formplugin")
					: ResManager.loadKDString("启动方案禁用后才能保存，是否禁用？",
							"DataCopyTriggerFormPlugin_10", "isc-iscb-platform-formplugin");
			this.getView().showConfirm(tips, MessageBoxOptions.YesNo, confirmCallBacks);
		}
	}

	/**
	 * Handles the disable_trigger confirm. On Yes, it disables the trigger through
	 * updateTriggerStatus, stores enable as "0" and saves. It then switches a view-status form to
	 * edit, or asks the user to save again, because checkEnable already cancelled the original
	 * save.
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		super.confirmCallBack(evt);
		// Any answer other than Yes leaves the trigger enabled and the operation cancelled.
		if (evt.getResult() != (MessageBoxResult.Yes)) {
			return;
		}
		String callback = evt.getCallBackId();
		if ("disable_trigger".equals(callback)) {
			Object id = this.getModel().getValue("id");
			DynamicObject trigger = BusinessDataServiceHelper.loadSingle(id, ISC_DATA_COPY_TRIGGER);
			if (updateTriggerStatus(trigger, DISABLE)) {
				// The flag is also written and saved here, so the stored enable reads 0 when the
				// user retries and checkEnable lets the save through.
				trigger.set(ENABLE, "0");
				SaveServiceHelper.save(new DynamicObject[] { trigger });
				// 如果是在查看页面打开的窗口，则切换为编辑页面
				if ((this.getView().getFormShowParameter() != null) && (OperationStatus.VIEW.equals(this.getView().getFormShowParameter().getStatus()))) {
					this.getView().setStatus(OperationStatus.EDIT);
					this.getView().updateView();
					this.getView().showSuccessNotification(ResManager.loadKDString("禁用成功。",
							"DataCopyTriggerFormPlugin_11", "isc-iscb-platform-formplugin"));
				} else {
					this.getView().showMessage(ResManager.loadKDString("启动方案已禁用，请再次尝试保存!",
							"DataCopyTriggerFormPlugin_12", "isc-iscb-platform-formplugin"));
				}
			}
		}
	}

	/**
	 * Single clicks on the filter grid do nothing; only double-clicks open pickers.
	 */
	public void cellClick(CellClickEvent cellClickEvent) {
	}

	/**
	 * Double-clicking filter_column opens the source metadata's property picker, but only once a
	 * scheme is chosen. Double-clicking filter_value_fixed opens the environment-variable picker.
	 * Both pass the clicked row as $row so the result can be written back to that row.
	 */
	public void cellDoubleClick(CellClickEvent cellClickEvent) {
		String fieldKey = cellClickEvent.getFieldKey();
		Object dataCopyId = this.getModel().getValue(DATA_COPY_ID);
		if (fieldKey.equals(FILTER_COLUMN) && D.l(dataCopyId) != 0) {
			Map<String, Object> param = new HashMap<>();
			DynamicObject dataCopy = BusinessDataServiceHelper.loadSingle(dataCopyId, ISC_DATA_COPY, "source_schema");
			param.put("id", dataCopy.getLong(SOURCE_SCHEMA_ID));
			param.put("$row", cellClickEvent.getRow());
			FormOpener.showForm(this, "isc_meta_properties", ResManager.loadKDString("选择元数据属性","DataCopyTriggerFormPlugin_13", "isc-iscb-platform-formplugin"), param, FILTER_COLUMN);
		} else if (fieldKey.equals("filter_value_fixed")) {
			Map<String, Object> params = new HashMap<>();
			params.put("$row", cellClickEvent.getRow());
			FormOpener.showForm(this, "fixed_value_selector", ResManager.loadKDString("选择环境变量表达式","DataCopyTriggerFormPlugin_14", "isc-iscb-platform-formplugin"), params, "get_iscenv_var");
		}
	}

	/**
	 * Writes each picker's result back by action id. filter_column fills the row named by $row
	 * with the property's number and name, get_timestamp sets timestamp_field, user_select sets
	 * exe_job_user, get_iscenv_var is handed to SetFilterUtil, and schedule takes cron_expr. The
	 * first two branches require a Map result, and only the schedule branch guards against null.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String action = evt.getActionId();
		Object data = evt.getReturnData();
		if ((action.equals(FILTER_COLUMN)) && ((data instanceof Map))) {
			Map<?, ?> map = (Map) data;
			Object rowValue = map.get("$row");
			// $row comes back from the picker and is parsed from its string form, so the write
			// targets the row that was double-clicked rather than the current row.
			if (rowValue != null) {
				int index = Integer.parseInt(rowValue.toString());
				DynamicObject row = this.getModel().getEntryRowEntity(FILTER_ENTRIES, index);
				row.set(FILTER_COLUMN, map.get(NUMBER));
				row.set(FILTER_LABEL, map.get("name"));

				this.getView().updateView(FILTER_ENTRIES);
			}
		} else if (action.equals(GET_TIMESTAMP) && ((data instanceof Map))) {
			Map<?, ?> map = (Map) data;
			this.getModel().setValue(TIMESTAMP_FIELD, map.get(NUMBER));
			this.getView().updateView();
		} else if(action.equals(USER_SELECT)) {
			ListSelectedRowCollection lsrc = (ListSelectedRowCollection) evt.getReturnData();
			ArtificialF7Util.setValue(this.getView(), lsrc, EXE_JOB_USER);
		} else if("get_iscenv_var".equals(action)){
			SetFilterUtil.setIscVariable(evt, this.getView());
		} else if(SCHEDULE.equals(action)) {
			if (data == null)
				return;
			this.getModel().setValue(SCHEDULE, ((Map) data).get("cron_expr"));
		}
	}

	/**
	 * Handles clicks on the three registered text fields. The timestamp field requires a chosen
	 * scheme with a source object before it opens the property tree under action get_timestamp.
	 * exe_job_user opens the user list. schedule opens the cron editor seeded with the current
	 * cron and validity window, and its result returns under action schedule.
	 */
	@Override
	public void click(EventObject evt) {
		 Object src = evt.getSource();
		 if ((src instanceof TextEdit)) {
		   TextEdit edit = (TextEdit)src;
		   if (TIMESTAMP_FIELD.equals(edit.getKey()))
		   {
			   if (D.l(this.getModel().getValue(DATA_COPY_ID)) == 0L) {
			      this.getView().showMessage(
			        ResManager.loadKDString(
			        "请先选择集成方案。", 
			        "DataCopyTriggerFormPlugin_15", 
			        "isc-iscb-platform-formplugin", new Object[0]));
			      return;
			    }
			    DynamicObject dcObj = BusinessDataServiceHelper.loadSingle(this.getModel().getValue(DATA_COPY_ID), "isc_data_copy", "source_schema");
			    long srcId = dcObj.getLong(SOURCE_SCHEMA_ID);
			    if (srcId == 0L) {
			      this.getView().showMessage(
			        ResManager.loadKDString(
			        "集成方案中不含源对象。", 
			        "DataCopyTriggerFormPlugin_16", 
			        "isc-iscb-platform-formplugin", new Object[0]));
			      return;
			    }
			    Map<String,Object> params = new HashMap<>();
			    params.put("id", srcId);
			    FormOpener.showForm(this, 
			      "isc_meta_property_tree", 
			      ResManager.loadKDString(
			      "选择时间戳属性", 
			      "DataCopyTriggerFormPlugin_17", 
			      "isc-iscb-platform-formplugin", new Object[0]), 
			      params, 
			      GET_TIMESTAMP);
			   } else if (EXE_JOB_USER.equals(edit.getKey())){
				   showPersonForm();
			   } else if (SCHEDULE.equals(edit.getKey()))   {
					Map<String, Object> params = new HashMap<>(1);
					params.put("cron_expr", D.s(this.getModel().getValue(SCHEDULE)));
					params.put("end_time", D.t(this.getModel().getValue("expired_time")));
					params.put("start_time", D.t(this.getModel().getValue("validated_time")));
					FormOpener.showForm(this, "isc_cron_expression", "", params, "schedule");
				}
		 }

	}

	/**
	 * Opens the bos_user list with the current user preselected, its id looked up from the number
	 * held in exe_job_user; the choice returns to closedCallBack under user_select.
	 */
	private void showPersonForm(){
		ListShowParameter parameter = ShowFormHelper.createShowListForm(BOS_USER, false, 0);
		parameter.setCloseCallBack(new CloseCallBack(this, USER_SELECT));
		String user = (String) this.getModel().getValue(EXE_JOB_USER);
		parameter.setSelectedRow(TimerJobUtil.getUserIdByNumber(user));
		this.getView().showForm(parameter);
	}
}
