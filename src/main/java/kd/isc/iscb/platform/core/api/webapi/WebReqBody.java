package kd.isc.iscb.platform.core.api.webapi;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.isc.iscb.util.dt.D;

/**
 * 请求体参数（树形分录，pid 为上级行）：由各行的示例值得到请求体
 */
public class WebReqBody {
	private final DynamicObjectCollection rows;
	private final String prefix;

	public WebReqBody(DynamicObjectCollection rows) {
		this(rows, "req_b");
	}

	protected WebReqBody(DynamicObjectCollection rows, String prefix) {
		this.rows = rows;
		this.prefix = prefix;
	}

	public Map<String, Object> getExampleParamMap() {
		return struct(0L);
	}

	private Map<String, Object> struct(long pid) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (DynamicObject row : rows) {
			if (row.getLong("pid") == pid) {
				map.put(row.getString(prefix + "_param_name"), value(row));
			}
		}
		return map;
	}

	private Object value(DynamicObject row) {
		String type = row.getString(prefix + "_param_type");
		String example = D.s(row.get(row.containsProperty(prefix + "_param_example") ? prefix + "_param_example" : prefix + "_param_value"));
		long id = row.getLong("id");
		if ("STRUCT".equals(type)) {
			return struct(id);
		} else if ("ARRAY".equals(type)) {
			List<Object> list = new ArrayList<Object>();
			Map<String, Object> item = struct(id);
			if (!item.isEmpty()) {
				list.add(item);
			} else if (example != null) {
				list.add(example);
			}
			return list;
		} else if (example == null) {
			return null;
		} else if (WebApi.isExpression(example)) {
			return example; // 会话、连接的表达式在调用时求值，不按类型转换
		} else if ("INTEGER".equals(type)) {
			return D.l(example);
		} else if ("DECIMAL".equals(type)) {
			return D.n(example);
		} else if ("BOOLEAN".equals(type)) {
			return D.x(example);
		}
		return example;
	}
}
