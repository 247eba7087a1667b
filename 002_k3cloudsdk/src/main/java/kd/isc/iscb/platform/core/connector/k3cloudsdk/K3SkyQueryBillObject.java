/*
 * Runs a bill query on the remote system. invoke puts the form id, field keys and filter into a
 * map and serializes it to JSON. It sends the JSON through the context's API and returns the rows
 * after CheckResult has checked them. Any exception, including one thrown by the check, is
 * rethrown wrapped in IscBizException.
 */
package kd.isc.iscb.platform.core.connector.k3cloudsdk;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;

public class K3SkyQueryBillObject {

	private String entityFullName;
	private Object fieldKeys;
	private Object filterString;

	private K3SkyWebApiContext ctx;

	public K3SkyQueryBillObject(K3SkyWebApiContext ctx,
			String entityFullName, Object fieldKeys, Object filterString) {
		this.entityFullName = entityFullName;
		this.fieldKeys = fieldKeys;
		this.filterString = filterString;
		this.ctx = ctx;
	}

	@SuppressWarnings("unchecked")
	public List<List<Object>> invoke() {
		Map<String, Object> param = new HashMap<>(3);
		param.put("FormId", entityFullName);
		param.put("FieldKeys", fieldKeys);
		param.put("FilterString", filterString);
		try {
			String data = Json.toString(param, true);
			IscK3CloudApi api = ctx.getApi();
			List<List<Object>> billObject = api.executeBillQuery(data);
			// CheckResult gets the same JSON request as its argument array, under the operation
			// name ExecuteBillQuery.
			CheckResult checkResult = new CheckResult(ctx, new Object[]{data}, "ExecuteBillQuery");
			return (List<List<Object>>) checkResult.check(billObject);
		} catch (Exception e) {
			throw new IscBizException(e);
		}
	}

}
