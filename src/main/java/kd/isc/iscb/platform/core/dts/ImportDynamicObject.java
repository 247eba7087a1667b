package kd.isc.iscb.platform.core.dts;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.util.DynamicObjectUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

/**
 * 导入资源：资源文件中的一项（type 实体、data 数据）按编码覆盖已有的数据，没有时新增
 */
public class ImportDynamicObject {

	@SuppressWarnings("unchecked")
	public static void innerImport(List<String> contents) {
		for (String content : contents) {
			Map<String, Object> res = (Map<String, Object>) Json.toObject(content);
			String entity = D.s(res.get("type"));
			Map<String, Object> data = (Map<String, Object>) res.get("data");
			DynamicObject obj = DynamicObjectUtil.map2Object(entity, data);
			DynamicObject old = QueryServiceHelper.queryOne(entity, "id",
					new QFilter[] { new QFilter("number", "=", data.get("number")) });
			if (old != null) {
				obj.set("id", old.get("id"));
			}
			SaveServiceHelper.save(new DynamicObject[] { obj });
		}
	}
}
