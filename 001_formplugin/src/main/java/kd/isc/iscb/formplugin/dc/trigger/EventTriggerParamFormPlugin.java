/*
 * Lets a user manually run a data copy trigger against chosen source records. Before binding, it
 * loads the trigger named by the "triggerId" custom parameter and that trigger's data copy schema,
 * then fills the filter_entry grid with the schema's candidate-key source columns. Changing
 * filter_button rebuilds the grid, either from those candidate keys or from the first primary-key
 * property of the source metadata schema. On the "execute" operation it switches to the configured
 * job user's request context and turns the grid rows into filter item maps. It then creates and
 * starts a data copy task, hands the execution id back to the parent view and closes itself.
 */
package kd.isc.iscb.formplugin.dc.trigger;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.dc.DataCopyTask;
import kd.isc.iscb.platform.core.dc.e.DataCopyDebugger;
import kd.isc.iscb.platform.core.trace.Caller;
import kd.isc.iscb.platform.core.trace.TraceStack;
import kd.isc.iscb.platform.core.util.ContextUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.trace.TraceTask;

public class EventTriggerParamFormPlugin extends AbstractFormPlugin {

    private static final String FILTER_LINK = "filter_link";

    private static final String FILTER_RIGHT_BRACKET = "filter_right_bracket";

    private static final String FILTER_VALUE = "filter_value";

    private static final String FILTER_LEFT_BRACKET = "filter_left_bracket";

    private static final String FILTER_COLUMN = "filter_column";

    private static final String FILTER_COMPARE = "filter_compare";

    private static final String CANDIDATE_KEY = "candidate_key";

    /**
     * Set to TRUE in the task parameters alongside FILTER_ITEMS, so the started task receives both
     * the flag and the row filters.
     */
    private static final String FILTER_TAG = "$is_filter";

    private static final String FILTER_ITEMS = "$filter_items";

    private static final String VALUE = "value";

    private static final String FILTER_ENTRY = "filter_entry";

    /**
     * Grid titles longer than this are cut to their first 50 characters.
     */
    private static final int MAX_SIZE = 50;

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only filter_button triggers a rebuild, and only when the form was opened with a
        // triggerId.
        if ("filter_button".equals(name)) {
            String newValue = D.s(e.getChangeSet()[0].getNewValue());
            FormShowParameter parameter = getView().getFormShowParameter();
            Map<String, Object> params = parameter.getCustomParams();
            if (params != null) {
                Object triggerId = params.get("triggerId");
                if (triggerId != null) {
                    IDataModel model = getModel();
                    DynamicObject trigger = BusinessDataServiceHelper.loadSingle(triggerId, "isc_data_copy_trigger");
                    DynamicObject schema = BusinessDataServiceHelper.loadSingle(Long.valueOf(trigger.getLong("data_copy_id")), "isc_data_copy");
                    // Any value other than "candidate", including null, selects primary-key mode,
                    // which constructFilterEntry reaches through the "id" argument.
                    if ("candidate".equals(newValue)) {
                        newValue = CANDIDATE_KEY;
                    } else {
                        newValue = "id";
                    }
                    DynamicObjectCollection filterEntry = constructFilterEntry(schema, newValue);
                    // The rebuilt collection is written back and the grid refreshed, so the user
                    // sees the new rows at once.
                    model.getDataEntity(true).set(FILTER_ENTRY, filterEntry);
                    getView().updateView(FILTER_ENTRY);
                }

            }

        }

    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter parameter = getView().getFormShowParameter();
        Map<String, Object> params = parameter.getCustomParams();
        if (params != null) {
            Object triggerId = params.get("triggerId");
            if (triggerId != null) {
                IDataModel model = getModel();
                DynamicObject trigger = BusinessDataServiceHelper.loadSingle(triggerId, "isc_data_copy_trigger");
                DynamicObject schema = BusinessDataServiceHelper.loadSingle(Long.valueOf(trigger.getLong("data_copy_id")), "isc_data_copy");
                model.setValue("trigger", trigger.getPkValue());
                model.setValue("schema", schema.getPkValue());
                // The first display always uses candidate-key mode, whatever filter_button
                // initially shows.
                DynamicObjectCollection filterEntry = constructFilterEntry(schema, CANDIDATE_KEY);
                model.setValue(FILTER_ENTRY, filterEntry);
                getModel().updateCache();
            }
        }
    }

    private DynamicObjectCollection constructFilterEntry(DynamicObject schema, String filterField) {
        // The model's own entry collection is cleared and refilled in place, so rows and values
        // typed in earlier are discarded on every rebuild.
        DynamicObjectCollection filterEntry = getModel().getDataEntity().getDynamicObjectCollection(FILTER_ENTRY);
        filterEntry.clear();
        if (CANDIDATE_KEY.equals(filterField)) {
            handleProp(filterEntry, schema);
        } else {
            handlePropNew(filterEntry,schema);
        }
        return filterEntry;
    }

    /**
     * Adds one row per mapping entry flagged as a candidate key. A source column is skipped when
     * it is null, contains '.', or was already added. For example, mapped columns "number",
     * "org.number" and "number" yield a single "number" row. Rows follow the mapping order and
     * start with an empty value.
     */
    private void handleProp(DynamicObjectCollection filterEntry, DynamicObject schema) {
        DynamicObjectCollection mapping_collection = (DynamicObjectCollection) schema.get("mapping_entries");
        HashSet<String> set = new HashSet<>();
        for (DynamicObject obj : mapping_collection) {
            if (obj.getBoolean(CANDIDATE_KEY)) {
                String srcColumn = D.s(obj.get("mapping_src_column"));
                if (srcColumn != null && srcColumn.indexOf('.') < 0 && set.add(srcColumn)) {
                    DynamicObject rowObj = filterEntry.addNew();
                    rowObj.set("name", srcColumn);
                    String src_desc = obj.getString("src_desc");
                    rowObj.set("title", src_desc.length() > MAX_SIZE ? src_desc.substring(0, MAX_SIZE) : src_desc);
                    rowObj.set("type", "string");
                    rowObj.set(VALUE, null);
                }
            }
        }
    }

    /**
     * Reloads the source metadata schema by its id and reads its property entries. Unlike
     * handleProp, this yields at most one row: the first primary-key property whose name has no
     * '.'.
     */
    private void handlePropNew(DynamicObjectCollection filterEntry, DynamicObject schema) {
        DynamicObject source_schema = (DynamicObject) schema.get("source_schema");
        Object schemaId = source_schema.get("id");
        source_schema = BusinessDataServiceHelper.loadSingle(schemaId, "isc_metadata_schema");
        DynamicObjectCollection prop_entryentity = source_schema.getDynamicObjectCollection("prop_entryentity");
        for (DynamicObject obj : prop_entryentity) {
            if (!obj.getBoolean("is_primary_key")) {
                continue;
            }
            String srcColumn = D.s(obj.get("prop_name"));
            if (srcColumn != null && srcColumn.indexOf('.') < 0) {
                DynamicObject rowObj = filterEntry.addNew();
                rowObj.set("name", srcColumn);
                String src_desc = obj.getString("prop_label");
                rowObj.set("title", src_desc.length() > MAX_SIZE ? src_desc.substring(0, MAX_SIZE) : src_desc);
                rowObj.set("type", "string");
                rowObj.set(VALUE, null);
                // Stops after the first usable primary key, so composite keys contribute only
                // their first column.
                break;
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);
        String operationKey = eventArgs.getOperateKey();
        if ("execute".equals(operationKey)) {
            // The caller's context is kept so it can be put back after the task has been started
            // under another user.
            RequestContext current = RequestContext.get();
            RequestContext new_rc = null;
            try {
                long exe_job_user_id = D.l(getModel().getValue("exe_job_user_id"));
                // A stored user id of 0 means no proxy user is requested, and null is passed
                // instead.
                String proxyUser = exe_job_user_id == 0 ? null : D.s(exe_job_user_id);
                new_rc = ContextUtil.restoreAndGetContext(current, proxyUser);
                execute();
            } finally {
                // The original context is restored only when a new one was actually obtained, even
                // if execute throws.
                if (new_rc != null) {
                    RequestContextCreator.restoreForMQ(current);
                }
            }
        }
    }

    private void execute() {
        try {
            // Debug mode follows the "#DEBUG" custom parameter for this run only; the finally
            // block clears it on success and on failure.
            DataCopyDebugger.setDebug(D.x(getView().getFormShowParameter().getCustomParam("#DEBUG")));
            Map<String, Object> params = new HashMap<>();
            params.put(FILTER_TAG, Boolean.TRUE);
            DynamicObject dataEntity = getModel().getDataEntity(true);
            // Filter items are built before anything is started, so a missing key value stops the
            // run with no task created.
            List<Map<String, Object>> filterItems = constructFilterItems(dataEntity);
            params.put(FILTER_ITEMS, filterItems);
            final long tid = dataEntity.getLong("trigger_id");
            TraceStack.trace(Caller.Front, new TraceTask() {
                public void run() {
                    DynamicObject execution = DataCopyTask.create(tid, params);
                    DataCopyTask.start(execution);
                    openExecFormAndCloseCurrent(execution);
                }
            });
        } catch (Throwable e) {
            FormOpener.showErrorMessage(getView(), e);
        } finally {
            DataCopyDebugger.unsetDebug();
        }
    }

    private List<Map<String, Object>> constructFilterItems(DynamicObject dataEntity) {
        DynamicObjectCollection filtersEntry = dataEntity.getDynamicObjectCollection(FILTER_ENTRY);
        List<Map<String, Object>> filterItems = new ArrayList<>(filtersEntry.size());
        // One row goes to handleOneJudgeKey. Zero rows is the only case the "<= 1" branch can
        // reach, and it reports that no candidate key exists. Two or more rows go to
        // handleMultiJudgeKey.
        if (filtersEntry.size() == 1) {
            handleOneJudgeKey(filtersEntry, filterItems);
        }else if (filtersEntry.size() <= 1) {
            throw new IscBizException(ResManager.loadKDString("该集成方案找不到源单候选键字段", "EventTriggerParamFormPlugin_0", "isc-iscb-platform-formplugin"));
        }else {
            handleMultiJudgeKey(filtersEntry, filterItems);
        }
        return filterItems;
    }

    /**
     * Each row becomes a "(column = value)" item, and every item after the first carries an AND
     * link. For example, rows a=1 and b=2 give (a = 1) AND (b = 2). The first row with no value
     * throws, naming its column.
     */
    private void handleMultiJudgeKey(DynamicObjectCollection filtersEntry, List<Map<String, Object>> filterItems) {
        for (int i = 0; i < filtersEntry.size(); i++) {
            DynamicObject o = (DynamicObject) filtersEntry.get(i);
            Map<String, Object> item = new HashMap<>();
            item.put(FILTER_LEFT_BRACKET, '(');
            item.put(FILTER_COLUMN, o.getString("name"));
            item.put(FILTER_COMPARE, "=");
            String propVal = D.s(o.get(VALUE));
            if (propVal == null) {
                throw new IscBizException(String.format(ResManager.loadKDString("候选键[%s]的值未填写", "EventTriggerParamFormPlugin_3", "isc-iscb-platform-formplugin"), o.getString("name")));
            }
            item.put(FILTER_VALUE, propVal);
            item.put(FILTER_RIGHT_BRACKET, ')');
            if (i > 0) {
                item.put(FILTER_LINK, "AND");
            }
            filterItems.add(item);
        }
    }

    private void handleOneJudgeKey (DynamicObjectCollection filtersEntry, List<Map<String, Object>> filterItems) {
        DynamicObject o = (DynamicObject) filtersEntry.get(0);
        Map<String, Object> item = new HashMap<>();
        item.put(FILTER_LEFT_BRACKET, '(');
        item.put(FILTER_COLUMN, o.getString("name"));
        String idStr = D.s(o.get(VALUE));
        if (idStr == null) {
            throw new IscBizException(String.format(ResManager.loadKDString("候选键[%s]的值未填写", "EventTriggerParamFormPlugin_3", "isc-iscb-platform-formplugin"), o.getString("name")));
        }
        // A bracketed value such as "[1,2,3]" is passed through unchanged with the "in" operator
        // to match several records; any other value uses "=".
        if (idStr.startsWith("[") && idStr.endsWith("]")) {
            item.put(FILTER_COMPARE, "in");
        } else {
            item.put(FILTER_COMPARE, "=");
        }
        item.put(FILTER_VALUE, idStr);
        item.put(FILTER_RIGHT_BRACKET, ')');
        filterItems.add(item);
    }

    /**
     * Only the execution id and the debug flag go back to the parent, which is left to show the
     * execution; this form then closes.
     */
    private void openExecFormAndCloseCurrent(DynamicObject execution) {
        Map<String, Object> returnData = new HashMap<>(1);
        returnData.put("id", execution.getPkValue());
        returnData.put("#DEBUG", getView().getFormShowParameter().getCustomParam("#DEBUG"));
        getView().returnDataToParent(returnData);
        getView().close();
    }

}
