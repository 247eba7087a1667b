package kd.isc.iscb.platform.core.api.webapi;

/**
 * 请求体的格式，按 Content-Type
 */
public enum FormatType {
	DEFAULT, JSON, FORM;

	public static FormatType getFormatTypeByContentType(String contentType) {
		String ct = contentType.toLowerCase();
		if (ct.contains("json")) {
			return JSON;
		} else if (ct.contains("x-www-form-urlencoded")) {
			return FORM;
		}
		return DEFAULT;
	}

	/** 请求体在脚本中的表达式：HttpAccess 按请求头的 Content-Type 把 Map 编码为 JSON 或表单，文本照发 */
	public String genScript(String dataExpr) {
		return dataExpr;
	}
}
