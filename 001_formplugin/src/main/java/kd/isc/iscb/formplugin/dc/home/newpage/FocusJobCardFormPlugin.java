/*
 * Drives a home-page card that lists integration jobs needing attention over the last 36 hours,
 * with one grid per tab: data copy triggers, service flows, API invocations and failed message
 * tasks. beforeBindData fills the data copy tab and tabSelected fills the chosen tab; each fill
 * stores the tab key in the page cache under "type", so the refresh and "more" buttons act on the
 * active tab. A refresh queries the ISCB database directly, merges the aggregates with metadata
 * loaded through the ORM, then sorts and filters rows down to those with advice text. It then
 * rewrites the grid and the time-window label, and hyperlink clicks in the grids open the bill,
 * list or report behind the clicked row.
 */
package kd.isc.iscb.formplugin.dc.home.newpage;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;

public class FocusJobCardFormPlugin extends AbstractFormPlugin implements TabSelectListener, HyperLinkClickListener {

	private static final String MORE = "more";
	/**
	 * Tab keys, which refreshEntryPane also stores in the page cache as "type" so that click can
	 * read the active tab back.
	 */
	private final static String DATACOPY = "datacopy";
	private final static String SERVICEFLOW = "serviceflow";
	private final static String API_INTEGRATE = "api_integrate";
	private final static String MESSAGE = "message";
	private final static String TABAP = "tabap";
	private final static String entry_dc = "entry_dc";
	private final static String entry_sf = "entry_sf";
	private final static String entry_api = "entry_api";
	private final static String entry_msg = "entry_msg";
	private final static String exec_number = "exec_number";
	private final static String flow_number = "flow_inst";
	private final static String api_number = "api_number";
	private final static String msg_number = "msg_number";
	/**
	 * Wires the tab, both buttons and the hyperlink columns of all four grids to this plugin;
	 * without it, tabSelected, click and hyperLinkClick never fire.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		Tab tab = this.getView().getControl(TABAP);
		tab.addTabSelectListener(this);
		this.addClickListeners(MORE);
		EntryGrid entryGrid = (EntryGrid)this.getView().getControl(entry_dc);
		entryGrid.addHyperClickListener(this);
		EntryGrid entry_s = (EntryGrid)this.getView().getControl(entry_sf);
		entry_s.addHyperClickListener(this);
		EntryGrid entry_ap = (EntryGrid)this.getView().getControl(entry_api);
		entry_ap.addHyperClickListener(this);
		EntryGrid entry_ms = (EntryGrid)this.getView().getControl(entry_msg);
		entry_ms.addHyperClickListener(this);
		this.addClickListeners("refreshview");
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent evt) {
		// A negative row index means no data row was clicked, so there is nothing to read from the
		// collection.
		if(evt.getRowIndex()<0) {
			return;
		}
		//data copy trigger info
		if("trigger_number".equals(evt.getFieldName())) {
			DynamicObjectCollection collection = 
					(DynamicObjectCollection)this.getModel().getDataEntity(true).getDynamicObjectCollection(entry_dc);
			// The row's hidden trigger_id, set when the grid was bound, identifies the trigger to
			// open.
			long id = ((DynamicObject)collection.get(evt.getRowIndex())).getLong("trigger_id");
				FormOpener.showView(this, "isc_data_copy_trigger", id);
		}
		// service flow info entry 
		else if("flow_number".equals(evt.getFieldName())) {
			DynamicObjectCollection collection = 
					(DynamicObjectCollection)this.getModel().getDataEntity(true).getDynamicObjectCollection(entry_sf);
			long id = ((DynamicObject)collection.get(evt.getRowIndex())).getLong("flow_id");
			FormOpener.showView(this, "isc_service_flow", id);
		}
		// data copy execute info 
		else if("trigger_execute_count".equals(evt.getFieldName())) {
			DynamicObjectCollection collection = 
					(DynamicObjectCollection)this.getModel().getDataEntity(true).getDynamicObjectCollection(entry_dc);
			long id = ((DynamicObject)collection.get(evt.getRowIndex())).getLong("trigger_id");
			FormOpener.openBillListAddAppId(this, "isc_data_copy_execution", null, Collections.singletonList(new QFilter("data_copy_trigger_id", "=", id)));
		}
		// service flow info entry 
		else if("flow_execute_count".equals(evt.getFieldName())) {
			DynamicObjectCollection collection = 
					(DynamicObjectCollection)this.getModel().getDataEntity(true).getDynamicObjectCollection(entry_sf);
			long id = ((DynamicObject)collection.get(evt.getRowIndex())).getLong("flow_id");
			// Process instances point at released flow rows, not the flow itself, so every
			// released row of this flow is loaded and its id collected for the "in" filter.
			DynamicObject[] dynamicObjects=BusinessDataServiceHelper.load("isc_service_flow_r", //
					"id,flow", new QFilter[] { new QFilter("flow", "=", id) });
			List<Long> ids = new ArrayList<>(dynamicObjects.length);
			for(DynamicObject dynamicObject:dynamicObjects) {
				ids.add(dynamicObject.getLong("id"));
			}
			FormOpener.openBillListAddAppId(this, "isc_sf_proc_inst", null, Collections.singletonList(new QFilter("flow_id", "in", ids)));
		}
		//api integrate
		else if("api_number".equals(evt.getFieldName())) {
			DynamicObjectCollection collection = 
					(DynamicObjectCollection)this.getModel().getDataEntity(true).getDynamicObjectCollection(entry_api);
			// api_type holds an entity name, so it selects both the form to open and the label
			// used in the deleted-object tip.
			String api_number = ((DynamicObject)collection.get(evt.getRowIndex())).getString("api_number");
			String type =  ((DynamicObject)collection.get(evt.getRowIndex())).getString("api_type");
			String api_state =  ((DynamicObject)collection.get(evt.getRowIndex())).getString("api_state");
			// A state of "0" marks the API as deleted in the statistics table, so the object is
			// not looked up at all.
			if (api_state.equals("0")) {
				this.getView().showTipNotification(String.format(ResManager.loadKDString("%1$s，编码为：%2$s的对象已删除。",
						"FocusJobCardFormPlugin_0", "isc-iscb-platform-formplugin"),getName(type), api_number));
				return;
			}
			DynamicObject target=BusinessDataServiceHelper.loadSingle(type, //
					"id", new QFilter[] { new QFilter("number", "=", api_number) });
			// The statistics row can outlive the API object, so a number that no longer resolves
			// gets the same deleted tip instead of opening an empty form.
			if (target==null) {
				this.getView().showTipNotification(String.format(ResManager.loadKDString("%1$s，编码为：%2$s的对象已删除。",
						"FocusJobCardFormPlugin_0", "isc-iscb-platform-formplugin"),getName(type), api_number));
				return;
			}
			FormOpener.showView(this, type, target.getLong("id"));
		}
		else if("msg_number".equals(evt.getFieldName())) {
			DynamicObjectCollection collection =(DynamicObjectCollection)this.getModel().getDataEntity(true).getDynamicObjectCollection(entry_msg);
			String number =  ((DynamicObject)collection.get(evt.getRowIndex())).getString("msg_number");
			QFilter filter = new QFilter("number", "=", number);
			// The message task is found by its number, since that is the only key the message grid
			// keeps.
			DynamicObject dynamicObject=BusinessDataServiceHelper.loadSingle("isc_mq_bill_data_task", //
					"id", new QFilter[] { filter });
			FormOpener.openBillAddAppId(this, "isc_mq_bill_data_task", "", dynamicObject.getPkValue(), ShowType.Modal);
		}
		else if("api_invoke_count".equals(evt.getFieldName())) {
			DynamicObjectCollection collection = 
					(DynamicObjectCollection)this.getModel().getDataEntity(true).getDynamicObjectCollection(entry_api);
			String api_number = ((DynamicObject)collection.get(evt.getRowIndex())).getString("api_number");
			String type =  ((DynamicObject)collection.get(evt.getRowIndex())).getString("api_type");
			// Invocation statistics are keyed by number and type together, because the same number
			// may exist under different API entity types.
			QFilter filter = new QFilter("api_number","=",api_number).and("api_type","=",type);
			FormOpener.openBillListAddAppId(this, "isc_api_invoke_stat", null, Collections.singletonList(filter));
		}
	}

	/**
	 * Turns an API entity name into a localized label for the tip text; any name not listed is
	 * returned unchanged, for example "isc_apic_other" gives "isc_apic_other".
	 */
	private String getName(String entityName) {
		String name = null;
		switch (entityName) {
		case "isc_apic_by_dc_trigger":
			name =ResManager.loadKDString("启动方案转API", "FocusJobCardFormPlugin_1",
					"isc-iscb-platform-formplugin");
			break;
		case "isc_apic_by_dc_schema":
			name =ResManager.loadKDString("数据集成方案转API", "FocusJobCardFormPlugin_2",
					"isc-iscb-platform-formplugin");
			break;
		case "isc_apic_by_vc":
			name =ResManager.loadKDString("值转换规则转API", "FocusJobCardFormPlugin_3",
					"isc-iscb-platform-formplugin");
			break;
		case "isc_apic_by_meta_schema":
			name =ResManager.loadKDString("集成对象转API", "FocusJobCardFormPlugin_4",
					"isc-iscb-platform-formplugin");
			break;
		case "isc_apic_for_external_api":
			name =ResManager.loadKDString("外部系统API登记", "FocusJobCardFormPlugin_5",
					"isc-iscb-platform-formplugin");
			break;
		case "isc_apic_mservice":
			name =ResManager.loadKDString("苍穹微服务登记", "FocusJobCardFormPlugin_6",
					"isc-iscb-platform-formplugin");
			break;
		case "isc_apic_script":
			name =ResManager.loadKDString("自定义API", "FocusJobCardFormPlugin_7",
					"isc-iscb-platform-formplugin");
			break;
		case "isc_apic_by_sf":
			name =ResManager.loadKDString("服务流程转API", "FocusJobCardFormPlugin_8",
					"isc-iscb-platform-formplugin");
			break;
		default:
			name = entityName;
			break;
		}
		return name;
	}

	@Override 
	public void click(EventObject evt) {
		Control source =(Control) evt.getSource();
		String key = source.getKey(); 
		if("refreshview".equals(key)) {
			// Re-runs the query for the active tab, which also moves the 36-hour window forward to
			// the current time.
			this.refreshEntryPane(this.getPageCache().get("type"));
		}
		else if(MORE.equals(key)) {
			// This state filter is used as is for message tasks and, widened with state P, for
			// data copy executions; the service flow and API branches ignore it.
			QFilter filter = new QFilter("state", "=","F");
			String type = this.getPageCache().get("type");
			if(SERVICEFLOW.equals(type)) {
				FormOpener.openBillListAddAppId(this, "isc_sf_proc_inst",null,
						Collections.singletonList(new QFilter("state", "=", "Failed")));
			}else if(API_INTEGRATE.equals(type)) {
				FormOpener.openBillListAddAppId(this, "isc_apic_log", null, null);
			}else if(MESSAGE.equals(type)) {
				FormOpener.openBillListAddAppId(this, "isc_mq_bill_data_task", null, Collections.singletonList(filter));
			}else {
				FormOpener.openBillListAddAppId(this, "isc_data_copy_execution", null,
						Collections.singletonList(filter.or(new QFilter("state", "=", "P"))));
			}
		}
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		this.refreshEntryPane(DATACOPY);
	}

	@Override
	public void tabSelected(TabSelectEvent tabSelectEvent) {
		String subTabKey = tabSelectEvent.getTabKey();
		this.refreshEntryPane(subTabKey);

	}

	/**
	 * Builds the single timestamp parameter that fills the one "?" in the SQL of each
	 * time-windowed query, then dispatches on the tab key. A key not listed leaves both the grids
	 * and the cached type unchanged, but the time label is still updated.
	 */
	private void refreshEntryPane(String subTabKey){
		List<Object> valuesDay = new ArrayList<Object>(2);
		List<Integer> typesDay = new ArrayList<Integer>(2);
		typesDay.add(Types.TIMESTAMP);
		Timestamp start_time =this.getStartTime();
		valuesDay.add(start_time);
		switch (subTabKey){
			case DATACOPY:
				this.getPageCache().put("type",DATACOPY);
				this.refreshDataCopyEntry(valuesDay,typesDay);
				break;
			case SERVICEFLOW:
				this.getPageCache().put("type",SERVICEFLOW);
				this.refreshServiceFlowEntry(valuesDay,typesDay);
				break;
			case API_INTEGRATE:
				this.getPageCache().put("type",API_INTEGRATE);
				this.refreshApiEntry(valuesDay,typesDay);
				break;
			case MESSAGE:
				this.getPageCache().put("type",MESSAGE);
				// The message query has no placeholder and no time window, so it receives empty
				// parameter lists.
				this.refreshMQEntry(Collections.emptyList(),Collections.emptyList());
				break;
		}
		this.refreshTimeLabel();
	}

	private void refreshTimeLabel() {
		
		Label label = (Label)this.getView().getControl("refreshtimelabel");
		// getStartTime is called again here, so the label's start can differ by a few milliseconds
		// from the timestamp the query used.
		label.setText(kd.isc.iscb.util.dt.D.format(getStartTime(), "yyyy-MM-dd HH:mm:ss") + "~" + kd.isc.iscb.util.dt.D.format(new Date(), "yyyy-MM-dd HH:mm:ss"));
	}

	/**
	 * First query sums execution time and counts instances per released flow version; the same
	 * connection then serves the failure query before it is closed in finally.
	 */
	private void refreshServiceFlowEntry(List<Object> valuesDay, List<Integer> typesDay) {
		Connection cn=TX.__getConnection("ISCB", true);
		try {
			String sql = "select sum(fexec_time) as exec_time,freleased_flow,count(*) as exec_count  from t_isc_sf_proc_inst  "
					+ "where fcreated_time>? group by freleased_flow ;  ";
			//没有做权限过滤
			List<DataRow> dataRows =  DbUtil.executeList(cn,sql,valuesDay,typesDay);
			List<Map<String, Object>> list = this.setServiceFlowFailInfo(dataRows,cn,valuesDay,typesDay);
			this.refreshServiceFlowEntry(list);
		}finally {
			DbUtil.close(cn);
		}
	}

	/**
	 * Runs a second grouped query for failed instances and copies each failure count into the
	 * matching row's map. Released flows with no failures get no fail_exec_count key. Matching is
	 * a nested scan over both result lists.
	 */
	private List<Map<String, Object>> setServiceFlowFailInfo(List<DataRow> rowList, Connection cn, List<Object> valuesDay, List<Integer> typesDay) {
		String sql = "select count(*) as fail_exec_count,freleased_flow  from t_isc_sf_proc_inst "
				+ "where  fstate='Failed' and fcreated_time>? group by freleased_flow;";
		List<DataRow> dataRows =  DbUtil.executeList(cn,sql,valuesDay,typesDay);
		List<Map<String, Object>> list = new ArrayList<>(rowList.size());
		for(DataRow row:rowList) {
			Map<String, Object> map = row.toMap();
			for(DataRow dataRow:dataRows) {
				long id = D.l(dataRow.get("freleased_flow"));
				if(D.l(row.get("freleased_flow")) == id) {
					map.put("fail_exec_count", dataRow.get("fail_exec_count"));
					break;
				}
			}
			list.add(map);
		}
		return list;
	}

	private void refreshApiEntry(List<Object> valuesDay, List<Integer> typesDay) {
		Connection cn=TX.__getConnection("ISCB", true);
		try {
			String sql = "select top 50 fapi_type,fapi_number,fapi_name,fapi_state,finvoke_count,ffailed_count,flast_invoke_time from t_isc_api_invoke_stat "
					+ "where fupdate_time>? "
					+ "and ffailed_count>0 order by ffailed_count desc;";
			List<DataRow> dataRows =  DbUtil.executeList(cn,sql,valuesDay,typesDay);
			this.bindDataToApiEntry(dataRows);
		}finally {
			DbUtil.close(cn);
		}
	}

	private void bindDataToApiEntry(List<DataRow> dataRows) {
		DynamicObjectCollection entry_dc = this.getModel().getEntryEntity(entry_api);
		entry_dc.clear();
		for(DataRow dataRow:dataRows) {
			DynamicObject obj = entry_dc.addNew();
			obj.set("api_type", dataRow.get("fapi_type"));
			obj.set("api_number", dataRow.get("fapi_number"));
			obj.set("api_name",dataRow.get("fapi_name"));
			obj.set("api_state", dataRow.get("fapi_state"));
			obj.set("api_invoke_count",D.i(dataRow.get("finvoke_count")));
			obj.set("api_failed_count",D.i(dataRow.get("ffailed_count")));
			obj.set("dispatch_time",dataRow.get("flast_invoke_time"));
		}
		this.getModel().updateEntryCache(entry_dc);
		this.getView().updateView(entry_api);
	}
	/**
	 * Maps released versions back to their flow and keeps only the highest version of each.
	 * Statistics for older released versions find no match and are left out. Each flow's average
	 * time is computed before the rows are sorted, filtered and bound.
	 */
	private void refreshServiceFlowEntry(List<Map<String, Object>> dataRows) {
		Set<Long> ids = new HashSet<>(dataRows.size());
		for(Map<String, Object> dataRow:dataRows) {
			ids.add(D.l(dataRow.get("freleased_flow")));
		}
		DynamicObject[] dynamicObjects=BusinessDataServiceHelper.load("isc_service_flow_r", //
				"id,flow,number,name,init_mode,version", new QFilter[] { new QFilter("id", "in", ids) });

		//流程可能有多个版本的情况,key 流程，val 版本最高的流程数据行
		Map<String, DynamicObject> maxVersionObj = this.getMaxVersionFlow(dynamicObjects);
		Map<Long,Map<String,Object>> flowMap = new HashMap<>();
		for(Map<String, Object> dataRow:dataRows) {
			long dataRow_flow = D.l(dataRow.get("freleased_flow"));
			// Only ids of the highest released version are present here, so each flow receives at
			// most one data row, and the put calls below set its figures once.
			for(DynamicObject dynamicObject:maxVersionObj.values()) {
				long released_flow = D.l(dynamicObject.get("id"));
				// A zero id is excluded so that rows whose released flow converts to 0 never
				// match.
				if(dataRow_flow == released_flow && released_flow!=0L) {
					long id = D.l(dynamicObject.get("flow"));
					Map<String,Object> tempMap = flowMap .get(id);
					if(tempMap==null) {
						tempMap = new HashMap<>(6);
						tempMap.put("flow_id", id);
						tempMap.put("number",dynamicObject.getString("number"));
						tempMap.put("name",dynamicObject.getString("name"));
						tempMap.put("init_mode", dynamicObject.getString("init_mode"));
						flowMap.put(id,tempMap);
					}
					tempMap.put("exec_time", D.i(dataRow.get("exec_time")));
					tempMap.put("exec_count", D.i(dataRow.get("exec_count")));
					tempMap.put("fail_exec_count", D.i(dataRow.get("fail_exec_count")));
					break;
				}
			}
		}
		List<Map<String,Object>> list = new ArrayList<>(flowMap.size());
		for(Entry<Long,Map<String,Object>> entry:flowMap.entrySet()) {
			Map<String, Object> temp = entry.getValue();
			int exec_count = D.i(temp.get("exec_count"));
			// Flows with no executions are skipped, which also keeps the division below from
			// dividing by zero.
			if(exec_count==0) {
				continue;
			}
			int exec_time = D.i(temp.get("exec_time"));
			//平均执行用时
			int avg_exec_time = exec_time/exec_count;
			temp.put("avg_exec_time", avg_exec_time);
			list.add(entry.getValue());
		}
		Map<Long,Map<String,Object>> flowProcMap = this.sortFlowProcList(list);
		this.bindDataToServiceFlowEntry(flowProcMap);

	}

	/**
	 * Groups released rows by their flow value and keeps the row with the greatest version. A
	 * later row with an equal version does not replace the first one, and rows with no flow are
	 * skipped. For example, versions 1, 3 and 2 of one flow leave version 3.
	 */
	private Map<String, DynamicObject> getMaxVersionFlow(DynamicObject[] dynamicObjects) {
		Map<String,DynamicObject> map = new HashMap<>();
		for(DynamicObject dynamicObject:dynamicObjects) {
			String flow = D.s(dynamicObject.getString("flow"));
			if(flow==null) {
				continue;
			}
			DynamicObject temp = map.get(flow);
			if(temp==null) {
				map.put(flow, dynamicObject);
			}else {
				int maxVersion = D.i(temp.get("version"));
				int version = D.i(dynamicObject.get("version"));
				if(version>maxVersion) {
					map.put(flow, dynamicObject);
				}
			}
		}
		return map;
	}

	/**
	 * 将数据与界面关联
	 * @param flowProcMap
	 */
	private void bindDataToServiceFlowEntry(Map<Long, Map<String, Object>> flowProcMap) {
		// Clears the grid and adds rows in the map's iteration order, which is the sorted order
		// from sortFlowProcList, then pushes the cache and view updates so the client sees the new
		// rows.
		DynamicObjectCollection entry_sf = this.getModel().getEntryEntity("entry_sf");
		entry_sf.clear();
		for(Entry<Long,Map<String, Object>> entry:flowProcMap.entrySet()) {
			DynamicObject obj = entry_sf.addNew();
			Map<String, Object> values = entry.getValue();
			obj.set("flow_id",values.get("flow_id"));
			obj.set("flow_name", values.get("name"));
			obj.set("flow_number", values.get("number"));
			obj.set("flow_type", values.get("init_mode"));
			obj.set("flow_execute_count", values.get("exec_count"));
			obj.set("flow_err_count",D.i(values.get("fail_exec_count")));
			obj.set("flow_avg_time", D.i(values.get("avg_exec_time")));
			obj.set("flow_desc", values.get("flow_desc"));
		}

		this.getModel().updateEntryCache(entry_sf);
		this.getView().updateView("entry_sf");
	}
	/**
	 * 服务流程执行情况的排序优先值：失败次数>执行次数
	 * @param list
	 * @return
	 */
	private Map<Long, Map<String, Object>> sortFlowProcList(List<Map<String, Object>> list) {
		Map<Long, Map<String, Object>> map = new LinkedHashMap<>();
		list.sort(new Comparator<Map<String,Object>>() {

			@Override
			public int compare(Map<String, Object> o1, Map<String, Object> o2) {
				if(D.i(o2.get("fail_exec_count"))>0 && D.i(o1.get("fail_exec_count"))>0) {
					return D.i(o2.get("fail_exec_count"))-D.i(o1.get("fail_exec_count"));
				}
				if(D.i(o2.get("fail_exec_count"))>0) {
					return 1;
				}
				if(D.i(o1.get("fail_exec_count"))>0) {
					return -1;
				}
				if(D.i(o2.get("exec_count"))>0 && D.i(o1.get("exec_count"))>0) {
					return D.i(o2.get("exec_count"))-D.i(o1.get("exec_count"));
				}
				if(D.i(o2.get("exec_count"))>0) {
					return 1;
				}
				if(D.i(o1.get("exec_count"))>0) {
					return -1;
				}
				// Both maps have zero failures and zero executions, so neither of the earlier
				// branches applied.
				return -999;
			}   
		});
		for(Map<String,Object> objectMap:list) {
			long flow_id = D.l(objectMap.get("flow_id"));
			StringBuilder desc = new StringBuilder();
			if(D.i(objectMap.get("fail_exec_count"))>0) {
				desc.append(String.format(ResManager.loadKDString("执行失败%1$s次，请点击执行次数数字，查看流程实例分析失败原因。",
						"FocusJobCardFormPlugin_9", "isc-iscb-platform-formplugin"),
						D.i(objectMap.get("fail_exec_count"))));
			}
			// Frequency advice applies only to timer-started flows; a TIMER flow with 80
			// executions exceeds the 72 threshold and gets it even with no failures, and a flow
			// can carry both messages.
			if(D.i(objectMap.get("exec_count"))>this.getCompareExecCount() && "TIMER".equals(D.s(objectMap.get("init_mode")))) {
				desc.append(ResManager.loadKDString("调用频率高于平均每小时2次，不建议过于频繁以免占用其他任务资源，请检查执行计划配置。",
						"FocusJobCardFormPlugin_10", "isc-iscb-platform-formplugin"));
			}
			if(desc.length()!=0) {
				objectMap.put("flow_desc", desc);
				map.put(flow_id, objectMap);
			}
		}
		return map;
	}
	/**
	 * The threshold is tied to the 36-hour window in getStartTime, so changing one without the
	 * other alters the per-hour rate the advice text claims.
	 */
	private int getCompareExecCount() {
		// 36小时内执行72次，相当于平均每小时2次
		return 72;
	}
	/**
	 * Owns the connection for the data copy refresh and closes it in finally, even if a query or
	 * bind fails.
	 */
	private void refreshDataCopyEntry(List<Object> valuesDay, List<Integer> typesDay) {
		Connection cn=TX.__getConnection("ISCB", true);
		try {
			refreshDataCopyEntry(cn, valuesDay, typesDay);
		}finally {
			DbUtil.close(cn);
		}
	}
	/**
	 * 集成方案执行情况分析
	 * @param cn
	 * @param valuesDay 预定义
	 * @param typesDay 预定义
	 */
	private void refreshDataCopyEntry(Connection cn, List<Object> valuesDay, List<Integer> typesDay) {

		// Steps run in order: sums per trigger, then failure counts added to those same maps, then
		// averages. calculateAvgExecTime drops triggers with no processed rows, so only the rest
		// are looked up.
		Map<Long,Map<String,Object>> map=this.queryDataCopyExecInfo(cn,valuesDay,typesDay);
		this.setDataCopyExecFailInfo(map,cn,valuesDay,typesDay);
		Map<Long,Map<String,Object>> valueMap= this.calculateAvgExecTime(map);
		//转换数据结构：和数据集成方案关联
		DynamicObject[] dynamicObjects=BusinessDataServiceHelper.load("isc_data_copy_trigger", //
				"id,trigger_type,number,name", //
				new QFilter[] { new QFilter("id", "in", valueMap.keySet()) });
		List<Map<String,Object>> list  = new ArrayList<>(dynamicObjects.length);
		// Triggers that no longer exist in isc_data_copy_trigger are not returned by the load, so
		// their statistics are dropped here.
		for(DynamicObject dynamicObject:dynamicObjects) {
			long id = D.l(dynamicObject.get("id"));
			// The maps in valueMap are the same objects built by queryDataCopyExecInfo, so the
			// fields added here extend those maps in place.
			Map<String,Object> temp = valueMap.get(id);
			temp.put("trigger_type", D.s(dynamicObject.getString("trigger_type")));
			temp.put("trigger_number", D.s(dynamicObject.getString("number")));
			temp.put("trigger_name", D.s(dynamicObject.getString("name")));
			list.add(temp);
		}
		Map<Long,Map<String,Object>> dataTriggerMap = this.sortDataCopyList(list);
		this.bindDataToDataCopyEntry(dataTriggerMap);

	}
	/**
	 * 查询执行失败的信息
	 * @param map 数据集成执行的信息
	 * @param cn 连接
	 * @param valuesDay 查询参数
	 * @param typesDay 查询参数  
	 */  
	private void setDataCopyExecFailInfo(Map<Long,Map<String,Object>> map,Connection cn,List<Object> valuesDay, List<Integer> typesDay) {
		// Failures are counted by modify time within the window, the same time column the totals
		// query uses.
		String sql = "select count(*) as num,fdata_copy_trigger  from  t_isc_data_copy_execution where fstate='F' and fmodifytime > ? group by fdata_copy_trigger";
		List<DataRow> dataRows =  DbUtil.executeList(cn,sql,valuesDay,typesDay);
		for(DataRow dataRow:dataRows) {
			long id = D.l(dataRow.get("fdata_copy_trigger"));
			Map<String, Object> execMap = map.get(id);
			// Failure counts are attached only to triggers already found by the totals query; a
			// trigger whose only rows are failures still appears there, because that query counts
			// all states.
			if(execMap!=null) {
				execMap.put("err_count", dataRow.get("num"));
			}
		}
	}

	/**
	 * Sums execution count, execution time and processed-row total per trigger within the window.
	 * The loop adds values into any existing map, so repeated ids are merged, not overwritten.
	 * Rows whose trigger converts to 0 are skipped.
	 */
	private Map<Long,Map<String,Object>> queryDataCopyExecInfo(Connection cn, List<Object> valuesDay, List<Integer> typesDay) {
		String sql = "select "
				+ "sum(fexecute_count) as  execute_count,"
				+ "sum(fexec_time) as  exec_time,"
				+ "sum(ftotal_count) as  total_count,"
				+ "fdata_copy_trigger  "
				+ "from   t_isc_data_copy_execution "
				+ "where fmodifytime > ? "
				+ "group by fdata_copy_trigger";
		List<DataRow> dataRows =  DbUtil.executeList(cn,sql,valuesDay,typesDay);
		Map<Long,Map<String,Object>> map = new HashMap<>();

		for(DataRow dataRow:dataRows) {
			long id = D.l(dataRow.get("fdata_copy_trigger"));
			if(id==0) {
				continue;
			}
			Map<String,Object> execMap = map.get(id);
			if(execMap==null) {
				execMap = new HashMap<>(6);
				execMap.put("trigger_id", id);
				map.put(id, execMap);
			}
			int executeCount = D.i(execMap.get("execute_count"));
			execMap.put("execute_count",executeCount+D.i(dataRow.get("execute_count")));

			int exec_time = D.i(execMap.get("exec_time"));
			execMap.put("exec_time", exec_time+D.i(dataRow.get("exec_time")));

			int total_count = D.i(execMap.get("total_count"));
			execMap.put("total_count", total_count + D.i(dataRow.get("total_count")));

		}
		return map;
	}

	/**
	 * Builds a new map holding only triggers with a nonzero row total, to avoid dividing by zero.
	 * The average is time per processed row with integer division: 9000 over 2 rows gives 4500,
	 * which is above the 3*1000 slow threshold used in sorting.
	 */
	private Map<Long,Map<String,Object>> calculateAvgExecTime(Map<Long,Map<String,Object>> map){
		Map<Long,Map<String,Object>> valueMap = new HashMap<>();
		for(Entry<Long,Map<String,Object>> entry:map.entrySet()) {
			Map<String, Object> temp = entry.getValue();
			int total_count = D.i(temp.get("total_count"));
			if(total_count==0) {
				continue;
			}
			int exec_time = D.i(temp.get("exec_time"));
			int avg_exec_time = exec_time/total_count;
			temp.put("avg_exec_time",avg_exec_time);
			valueMap.put(entry.getKey(), entry.getValue());
		}
		return valueMap;
	}

	private void bindDataToDataCopyEntry(Map<Long,Map<String,Object>> dataTriggerMap) {
		DynamicObjectCollection entry_dc = this.getModel().getEntryEntity("entry_dc");
		entry_dc.clear();
		for(Entry<Long,Map<String,Object>> entry:dataTriggerMap.entrySet()) {
			DynamicObject obj = entry_dc.addNew();
			Map<String,Object> values = entry.getValue();
			obj.set("trigger_id",values.get("trigger_id"));
			obj.set("trigger_number", values.get("trigger_number"));
			obj.set("trigger_name", values.get("trigger_name"));
			obj.set("trigger_type", values.get("trigger_type"));
			// The average field is set only when positive, so a zero average leaves the grid's
			// default value in place.
			if(D.l(values.get("avg_exec_time"))>0) {
				obj.set("trigger_avg_exec_time", values.get("avg_exec_time"));	
			}
			obj.set("trigger_err_count", D.i(values.get("err_count")));
			obj.set("trigger_execute_count",D.i(values.get("execute_count")));
			obj.set("trigger_desc", values.get("trigger_desc"));
		}
		this.getModel().updateEntryCache(entry_dc);
		this.getView().updateView("entry_dc");
	}
	/**
	 * 排序，排序逻辑：平均执行耗时>失败次数>执行次数
	 * @param list
	 * @return
	 */
	private Map<Long, Map<String, Object>> sortDataCopyList(List<Map<String, Object>> list) {
		Map<Long, Map<String, Object>> map = new LinkedHashMap<>();
		list.sort(new Comparator<Map<String,Object>>() {
			@Override
			public int compare(Map<String, Object> o1, Map<String, Object> o2) {
				// This threshold uses "greater than", while the advice below uses "at least", so
				// an average of exactly 3000 gets the slow advice but is ordered by its failures
				// and executions.
				int time = 3 *1000;
				int avg_exec_time2 = D.i(o2.get("avg_exec_time"));
				int avg_exec_time1 = D.i(o1.get("avg_exec_time"));
				if(avg_exec_time2>time && avg_exec_time1 > time) {
					return avg_exec_time2 - avg_exec_time1;
				}
				if(avg_exec_time2>time) {
					return 1;
				}
				if(avg_exec_time1 > time ) {
					return -1;
				}

				int err_count2 = D.i(o2.get("err_count"));
				int err_count1 = D.i(o1.get("err_count"));
				if(err_count1>0 && err_count2>0) {
					return err_count2-err_count1;
				}
				if(err_count2>0) {
					return 1;
				}
				if(err_count1>0) {
					return -1;
				}
				int execute_count2 = D.i(o2.get("execute_count"));
				int execute_count1 = D.i(o1.get("execute_count"));
				if(execute_count2>0 && execute_count1>0) {
					return execute_count2-execute_count1;
				}
				if(execute_count2>0) {
					return 1;
				}
				if(execute_count1 > 0) {
					return -1;
				}
				return -999;
			}   
		});

		//去掉无效的执行信息，并给出建议
		for(Map<String,Object> temp:list) {
			long trigger_id = D.l(temp.get("trigger_id"));
			StringBuilder desc = new StringBuilder();
			if(D.i(temp.get("avg_exec_time"))>=3*1000) {
				desc.append(ResManager.loadKDString("单行执行平均耗时大于3秒，请查看执行结果分析耗时。", "FocusJobCardFormPlugin_11",
						"isc-iscb-platform-formplugin", new Object[0]));
			}else if(D.i(temp.get("err_count"))>0) {
				desc.append(String.format(ResManager.loadKDString("执行失败%1$s次，请点击执行次数数字，查看执行结果并分析失败原因。", "FocusJobCardFormPlugin_12",
						"isc-iscb-platform-formplugin", new Object[0]),D.i(temp.get("err_count"))));
			}else if(D.i(temp.get("execute_count"))>this.getCompareExecCount() && "auto".equals(D.s(temp.get("trigger_type")))) {
				desc.append(ResManager.loadKDString("调用频率高于平均每小时2次，不建议过于频繁以免占用其他任务资源，请检查执行计划配置。", "FocusJobCardFormPlugin_10",
						"isc-iscb-platform-formplugin", new Object[0]));
			}
			if(desc.length()!=0) {
				temp.put("trigger_desc", desc);	
				map.put(trigger_id, temp);
			}
		}
		return map;
	}
	//从当前时间的前36小时为start
	private Timestamp getStartTime() {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date());
		calendar.add(Calendar.HOUR_OF_DAY, -36);
		return D.t(calendar.getTime());
	}
	/**
	 * Loads the 50 oldest failed business executions with no time window. It looks up subscriber
	 * names and data source numbers in two batch queries, then writes the rows into the message
	 * grid grouped by subscriber.
	 */
	private void refreshMQEntry(List<Object> valuesDay,List<Integer> typesDay) {
		String sql = "SELECT top 50 FNUMBER,FSUBSCRIBER,FSTATE,FJUDGEFIELDS,FDATA_SOURCE,FCREATED_TIME \n" + 
				"FROM t_iscb_biz_execution \n" + 
				"where  FSTATE = 'F' \n" + 
				"order by FCREATED_TIME";
		DynamicObjectCollection entry_dc = this.getModel().getEntryEntity(entry_msg);
		// The grid is emptied before querying, so a failure during the lookups leaves it empty
		// rather than stale.
		entry_dc.clear();
		Connection cn=TX.getConnection("ISCB",true);
		List<DataRow> dataRows =  DbUtil.executeList(cn,sql,valuesDay,typesDay);
		try {
			List<Object> list = new ArrayList<>(dataRows.size());
			List<Object> dslist = new ArrayList<>(dataRows.size());
			// Rows are grouped by subscriber in first-seen order, so the grid ends up grouped by
			// subscriber and not in strict creation order.
			Map<Object,List<Map<String,Object>>> tmp = new LinkedHashMap<>(dataRows.size());
			// Maps each data source to the subscribers seen with it, so a source number can be
			// copied onto every row of those subscribers.
			Map<Object,Set<Object>> dsMap = new LinkedHashMap<>(dataRows.size());
			for(DataRow map:dataRows) {
				Object fsubscriber = map.get("fsubscriber");
				list.add(fsubscriber);
				List<Map<String,Object>> maps = tmp.get(fsubscriber);
				if(maps==null){
					List<Map<String,Object>> tmplist = new ArrayList<>(dataRows.size());
					tmplist.add(map.toMap());
					tmp.put(fsubscriber, tmplist);
				}else {
					maps.add(map.toMap());
				}
				Object fdataSource = map.get("fdata_source");
				Set<Object> ds = dsMap.get(fdataSource);
				if(ds==null) {
					Set<Object> dstmp = new HashSet<>(dataRows.size());
					dstmp .add(fsubscriber);
					dsMap.put(fdataSource,dstmp);
				}else {
					ds.add(fsubscriber);
				}	
				dslist.add(fdataSource);
			}
			DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("isc_mq_bill_data_sub","id,name,number", new QFilter[] { new QFilter("id", "in", list) });
			for(DynamicObject row:dynamicObjects) {
				Object id = row.get("id");
				String name = row.getString("name");
				String number = row.getString("number");
				// The lookup matches only when the id returned here equals the stored subscriber
				// value under equals, so both must come back as the same Java type.
				List<Map<String, Object>> mapList = tmp.get(id);
				if(mapList==null) {
					continue;
				}
				for(Map<String,Object> map:mapList) {
					map.put("sub_number",number);
					map.put("sub_name",name);
				}


			}
			DynamicObjectCollection sources = QueryServiceHelper.query("isc_data_source","id,number", new QFilter[] { new QFilter("id", "in", dslist) });
			for(DynamicObject row:sources) {
				Object id = row.get("id");
				String number = row.getString("number");
				Set<Object> mapList = dsMap.get(id);
				if(mapList==null) {
					continue;
				}
				// If one subscriber appears under two data sources, its rows end up with the
				// number of whichever source is processed last.
				for(Object subid:mapList) {
					List<Map<String, Object>> mapList2 = tmp.get(subid);
					if(mapList2==null) {
						continue;
					}
					for(Map<String,Object> map:mapList2) {
						map.put("tar_sys", number);
					}
				}
			}
			for(Entry<Object,List<Map<String,Object>>> entry:tmp.entrySet()) {
				List<Map<String, Object>> mapList = entry.getValue();
				if(mapList==null) {
					continue;
				}
				for(Map<String,Object> map:mapList) {
					this.setMqEntry(entry_dc, map);
				}
			}
		}finally {
			DbUtil.close(cn);
		}
		// Sets the filled collection back on the data entity before the cache and view updates, so
		// the model and client both show the new rows.
		this.getModel().getDataEntity(true).set(entry_msg, entry_dc);
		this.getModel().updateEntryCache(entry_dc);
		this.getView().updateView(entry_msg);
	}

	/**
	 * Copies one grouped row into a new grid row. Since the query selects only state F, every row
	 * shown gets the localized failed label.
	 */
	private void setMqEntry(DynamicObjectCollection entry_dc, Map<String, Object> map) {
		DynamicObject obj = entry_dc.addNew();
		obj.set("msg_number",map.get("fnumber"));
		obj.set("sub_number", map.get("sub_number"));
		obj.set("sub_name", map.get("sub_name"));
		obj.set("sub_state",	"F".equals(map.get("fstate"))?ResManager.loadKDString("失败", "FocusJobCardFormPlugin_13",
				"isc-iscb-platform-formplugin", new Object[0]):ResManager.loadKDString("成功", "FocusJobCardFormPlugin_14",
						"isc-iscb-platform-formplugin", new Object[0]));
		obj.set("sub_key", map.get("fjudgefields"));
		obj.set("tar_sys", map.get("tar_sys"));
		obj.set("sub_time", map.get("fcreated_time"));

	}
}
