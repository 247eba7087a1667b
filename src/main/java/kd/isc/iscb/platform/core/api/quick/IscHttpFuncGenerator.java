package kd.isc.iscb.platform.core.api.quick;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

/**
 * HTTP 请求到集成云脚本：以 HttpAccess 发送请求，返回响应文本（JSON 响应解析为对象）
 */
public class IscHttpFuncGenerator {

	public String generate(HttpItem item) {
		String data = item.getData();
		Object body = data == null ? null : data.trim().startsWith("{") || data.trim().startsWith("[") ? JSON.parse(data, Feature.OrderedField) : data;
		StringBuilder sb = new StringBuilder();
		sb.append("var url = ").append(JSON.toJSONString(item.getUrlItem().getUrl())).append(";\n");
		sb.append("var header = ").append(JSON.toJSONString(item.getHeaders(), SerializerFeature.PrettyFormat)).append(";\n");
		sb.append("var data = ").append(JSON.toJSONString(body, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue)).append(";\n");
		sb.append("var result = HttpAccess(url, ").append(JSON.toJSONString(item.getHttpMethod()))
				.append(", data, \"UTF-8\", null, header).result;\n");
		sb.append("return result;\n");
		return sb.toString();
	}
}
