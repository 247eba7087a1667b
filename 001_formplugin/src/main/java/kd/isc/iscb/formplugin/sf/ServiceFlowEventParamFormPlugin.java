/*
 * Lets a user fire a service flow by hand for one record of an integration object. On binding it
 * fills in the object and flow from the caller's parameters and seeds one default filter row. The
 * "field" button opens a property picker whose result fills a filter row. After the start_flow
 * operation succeeds, it switches to the configured job user and queries the object's connection
 * with the rows as ANDed equality filters. It requires exactly one match and passes it to
 * ServiceFlowGenerator, then returns "success" to the parent form and closes.
 */
package kd.isc.iscb.formplugin.sf;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.dc.e.SQLUtil;
import kd.isc.iscb.platform.core.license.IscLicenseUtil;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.sf.trigger.ServiceFlowGenerator;
import kd.isc.iscb.platform.core.trace.Caller;
import kd.isc.iscb.platform.core.trace.TraceStack;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.platform.core.util.ConnectionUtil;
import kd.isc.iscb.platform.core.util.ContextUtil;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.trace.TraceTask;

/**
 * 服务流手动触发插件类:
 *
 * 大致的流程:
 * 1. 输入触发的对象(meta, flow_id)的Id
 * 2. 标识需要查询的主请求内容的过滤条件
 * 3. 查询满足主请求的对应的实体对象的完整信息
 * 4. 触发对应的服务流
 */
public class ServiceFlowEventParamFormPlugin extends AbstractFormPlugin implements Const {
	/**
	 * Key of the filter entry, read when building query conditions and also when building the
	 * selected fields.
	 */
	private static final String FILTERS = "filters";
	/**
	 * Candidate code fields in priority order; lookups match case exactly, which is why both
	 * lower-case and mixed-case spellings appear.
	 */
	private static final String[] NUMBERS = new String[]{"number","billno","fnumber","fbillno","FNumber","FBillNo","code","fcode"};

	@Override
	public void beforeBindData(EventObject evt) {
		super.beforeBindData(evt);
		// 自动设置默认过滤项
		Object metaId = this.getView().getFormShowParameter().getCustomParam("meta");
		// Without a meta id no defaults can be seeded, so only a tip is shown and the model is
		// left unset.
		if(metaId == null) {
			this.getView().showTipNotification(ResManager.loadKDString("集成对象ID为空", "ServiceFlowEventParamFormPlugin_0", "isc-iscb-platform-formplugin"));
		}else {
			this.getModel().setValue("meta", metaId);
			// The unboxing cast means flow_id must be passed as a non-null long whenever meta is
			// present.
			long flow_id = (long) this.getView().getFormShowParameter().getCustomParam("flow_id");
			this.getModel().setValue("flow", flow_id);
			addDefaultFilters(metaId);
		}
	}

	/**
	 * 自动添加默认过滤项: 优先添加第一个存在的编码字段, 没有编码字段时添加id字段
	 */
	private void addDefaultFilters(Object metaId) {
		DynamicObjectCollection objects = this.getModel().getDataEntity(true).getDynamicObjectCollection(FILTERS);
		DynamicObject meta = BusinessDataServiceHelper.loadSingle(metaId, "isc_metadata_schema");
		DynamicObjectCollection properties = meta.getDynamicObjectCollection("prop_entryentity");
		// Maps each property name to its row so the code fields and id can be looked up directly;
		// if a name repeats, the later row wins.
		Map<String,DynamicObject> map = new HashMap<>(properties.size());
		for(DynamicObject p : properties) {
			map.put(p.getString("prop_name"), p);
		}
		// 添加number字段
		boolean hasField = addNumberEntry(objects, map);
		// 没有number字段时添加id字段
		DynamicObject p = map.get("id");
		// The id row is a fallback only; if the object has neither a code field nor id, the filter
		// entry starts empty.
		if(!hasField && p != null) {
			addEntry(objects, p, "id");
		}
		this.getView().updateView(FILTERS);
	}

	private boolean addNumberEntry(DynamicObjectCollection objects, Map<String, DynamicObject> properties) {
		// The first name found wins and only one row is added; e.g. with both billno and code
		// present, only billno becomes a filter.
		for(String number : NUMBERS) {
			DynamicObject p = properties.get(number);
			if(p != null) {
				addEntry(objects, p, number);
				return true;
			}
		}
		return false;
	}

	/**
	 * Copies the property's label and data type into a new filter row; the value column is left
	 * for the user to fill.
	 */
	private void addEntry(DynamicObjectCollection entries, DynamicObject p, String field) {
		DynamicObject object = entries.addNew();
		object.set("field", field);
		object.set("description", p.getString("prop_label"));
		object.set("data_type", p.getString("data_type"));
	}

	@Override
	public void registerListener(EventObject evt) {
		super.registerListener(evt);
		this.addClickListeners("field");
	}

	@Override
	public void click(EventObject evt) {
		String key = ((Control) evt.getSource()).getKey();
		if("field".equals(key)) {
			Map<String, Object> param = new HashMap<>(3);
			param.put("id", this.getView().getFormShowParameter().getCustomParam("meta"));
			param.put("$type", "field");
			FormOpener.showForm(this, "isc_meta_properties", ResManager.loadKDString("选择元数据属性", "ServiceFlowEventParamFormPlugin_1", "isc-iscb-platform-formplugin"), param, "get_field");
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		if("get_field".equals(evt.getActionId())) {
			Object returnData = evt.getReturnData();
			// Any other return data, including null, leaves the model unchanged.
			if(returnData instanceof Map) {
				Map<?,?> map = (Map<?,?>) returnData;
				// The picker's number, data_type and name go into the filter row's field,
				// data_type and description.
				this.getModel().setValue("field", map.get("number"));
				this.getModel().setValue("data_type", map.get("data_type"));
				this.getModel().setValue("description", map.get("name"));
				this.getView().updateView(FILTERS);
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		super.afterDoOperation(evt);
		// Only a successful start_flow operation triggers the flow; other operations and failed
		// results are ignored.
		if(evt.getOperationResult()!= null &&evt.getOperationResult().isSuccess() && evt.getOperateKey().equals("start_flow")) {
			RequestContext current = RequestContext.get();
			RequestContext new_rc = null;
			try {
				// 切换到执行用户的上下文
				long exe_job_user_id = D.l(this.getModel().getValue("exe_job_user_id"));
				// A user id of 0 means no job user is configured, so a null proxy user is passed.
				String proxyUser = exe_job_user_id == 0? null: D.s(exe_job_user_id);
				new_rc = ContextUtil.restoreAndGetContext(current, proxyUser);
				this.execute();
			}finally {
				// The original context is restored only when a replacement was actually obtained.
				if(new_rc != null) {
					RequestContextCreator.restoreForMQ(current);
				}
			}
		}
	}

	private void execute() {
		try {
			FormShowParameter formParam = this.getView().getFormShowParameter();
			final Object flowId = formParam.getCustomParam("flow_id");
			final String debug = (String) formParam.getCustomParam("#DEBUG");

			// Querying and flow generation run inside a front-caller trace; the record found
			// becomes the flow's input data.
			TraceStack.trace(Caller.Front, new TraceTask() {
				@Override
				public void run() {
					Map<String, Object> data = queryByFilters();
					Map<String, Object> properties = new HashMap<>();
					properties.put("#DEBUG", debug);
					ServiceFlowGenerator.generate(D.l(flowId), data, properties);
				}

			});

			// Reached only when the traced block returns normally; any exception that reaches the
			// catch is shown and the form stays open.
			this.getView().returnDataToParent("success");
			this.getView().close();
		}catch(Exception e) {
			FormOpener.showErrorMessage(this.getView(), e);
		}

	}

	private Map<String, Object> queryByFilters() {
		//获取查询条件
		List<Map<String,Object>> filters = prepareFilters();
		//获取查询的字段
		Map<String, Object> requires = prepareRequires();

		ConnectionWrapper cn = null;
		ObjectReader<Map<String,Object>> reader = null;
		// 设置license:与服务流保持一致
		long flowDefId = D.l(getModel().getValue("flow_id"));
		// Pushes the service flow's license state so the query runs under the same license as the
		// flow; popped in the finally below.
		ConnectionManager.pushResLicense(IscLicenseUtil.resHasLicense("isc_service_flow", flowDefId));

		try	{
			Object metaId = this.getView().getFormShowParameter().getCustomParam("meta");
			// Only full_name and group_id are loaded; full_name is the entity queried and the name
			// shown in error messages.
			DynamicObject meta = BusinessDataServiceHelper.loadSingle(D.l(metaId), "isc_metadata_schema", "full_name, group_id");
			cn = ConnectionUtil.getConnectionByMeta(meta);
			String entity = meta.getString("full_name");

			reader = ConnectionManager.query(cn, entity,requires, filters, null);

			return this.getResult(reader, filters,entity);
		}finally	{
			ConnectionManager.popResLicense();
			DbUtil.close(reader);
			closeConnection(cn);
		}
	}

	private Map<String, Object> prepareRequires() {
		// 页面配置的字段信息
		Map<String, Object> node = (Map<String, Object>)this.getView().getFormShowParameter().getCustomParam("node");
		// Filter fields are appended to the node's selector list, so every filtered field is also
		// returned with the record.
		List<Map<String, Object>> selectorEntry = (List<Map<String, Object>>)node.get("selector_entry");
		// 过滤项字段信息
		List<Map<String, Object>> filterEntries = getFilterEntries();
		selectorEntry.addAll(filterEntries);

		// Insertion order is kept, and a field listed both as selector and filter is requested
		// only once.
		Map<String, Object> requires = new LinkedHashMap<>(selectorEntry.size());

		for(Map<String,Object> selector : selectorEntry){
			String field = D.s(selector.get("field"));
			if(field == null) {
				continue;
			}
			// A plain field is requested directly; a dotted path such as entity.number is split
			// and handed to SQLUtil as an entry property.
			if(field.indexOf('.') < 0){
				requires.put(field,1);
			}else{
				// 包含子表字段， 例如：entity.number
				String[] path = field.split("\\.");
				SQLUtil.addEntryProperty(requires,path);
			}
		}

		return requires;
	}

	private List<Map<String, Object>> getFilterEntries() {
		DynamicObjectCollection objects = this.getModel().getEntryEntity(FILTERS);
		List<Map<String, Object>> filters = new ArrayList<>(objects.size());
		for(DynamicObject item : objects) {
			Map<String, Object> data = new HashMap<>(4);
			data.put("field", item.getString("field"));
			data.put("description", item.getString("description"));
			data.put("data_type", item.getString("data_type"));
			filters.add(data);
		}
		return filters;
	}

	private Map<String,Object> getResult(ObjectReader<Map<String,Object>> reader, List<Map<String, Object>> filters, String entity){
		Map<String,Object> result = new HashMap<>(2);
		// An early rejection when the reader reports more than one row.
		if(reader.getTotalCount() > 1) {
			throw new IscBizException(String.format(
					ResManager.loadKDString("根据条件:%1$s在'%2$s'查到多条记录，请修改过滤条件，确保只有1条数据。", "ServiceFlowEventParamFormPlugin_2",
							"isc-iscb-platform-formplugin"), buildErrorInfo(filters).toString(), entity));
		}
		Map<String, Object> data = reader.read();
		// Keeps the first row and reads once more; a second row raises the same error, which does
		// not depend on getTotalCount.
		while (data != null) {
			result = data;
			data = reader.read();
			if(data != null) {
				throw new IscBizException(String.format(
						ResManager.loadKDString("根据条件:%1$s在'%2$s'查到多条记录，请修改过滤条件，确保只有1条数据。", "ServiceFlowEventParamFormPlugin_2",
								"isc-iscb-platform-formplugin"), buildErrorInfo(filters).toString(), entity));
			}
		}
		// result starts as an empty map, so zero rows, or a row with no columns, ends in the "no
		// record found" error.
		if(CollectionUtils.isEmpty(result)) {
			throw new IscBizException(String.format(
					ResManager.loadKDString("根据条件:%1$s在'%2$s'没有找到记录，请修改过滤条件，确保有1条数据。", "ServiceFlowEventParamFormPlugin_3",
							"isc-iscb-platform-formplugin"), buildErrorInfo(filters).toString(), entity));
		}
		return result;
	}

	/**
	 * Renders the filters as column=value pairs joined by ';', e.g. number=A001;id=5.
	 */
	private StringBuilder buildErrorInfo(List<Map<String, Object>> filters) {
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < filters.size();i++) {
			if(i > 0) {
				sb.append(';');
			}
			Map<String, Object> filter = filters.get(i);
			sb.append(filter.get("filter_column"));
			sb.append('=');
			sb.append(filter.get("filter_value"));
		}
		return sb;
	}

	private List<Map<String,Object>> prepareFilters() {
		DynamicObjectCollection objects = this.getModel().getEntryEntity(FILTERS);
		// At least one filter row is required, so an unrestricted query cannot run.
		if(objects.isEmpty()) {
			throw new IscBizException(ResManager.loadKDString("过滤条件分录至少配置一行。", "ServiceFlowEventParamFormPlugin_6", "isc-iscb-platform-formplugin"));
		}
		List<Map<String,Object>> filters = new ArrayList<>(objects.size());
		// Each row becomes a bracketed equality, and every row after the first is joined with AND;
		// e.g. rows number=A001 and org=1 give (number = A001) AND (org = 1).
		for(int i = 0; i < objects.size(); i++) {
			DynamicObject item = objects.get(i);
			Map<String, Object> map = new HashMap<>();
			map.put("filter_left_bracket", '(');
			map.put("filter_column", item.getString("field"));
			map.put("filter_compare", "=");
			map.put("filter_value", item.get("value"));
			map.put("filter_right_bracket", ')');
			if(i > 0) {
				map.put("filter_link", "AND");
			}
			filters.add(map);
		}
		return filters;
	}

	/**
	 * 关闭数据连接
	 */
	private void closeConnection(ConnectionWrapper cn) {
		// A null connection means the lookup failed before connecting, so there is nothing to
		// close.
		if(cn != null) {
			cn.close();
		}
	}

}
