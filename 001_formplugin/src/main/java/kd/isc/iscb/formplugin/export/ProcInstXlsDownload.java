/*
 * Writes an Excel 2003 XML spreadsheet as one string, saves it as a temporary .xls file and
 * returns its URL. A header row of localized captions comes first, then one row per process
 * instance whose cells are read from the buildLog map in KEYS order. Every cell is typed String
 * and XML-escaped.
 */
package kd.isc.iscb.formplugin.export;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

/**
 * 流程实例的变量导出为 Excel 文件：一个实例一行（编号、流程、摘要、状态与输入、输出、其它变量的 JSON）。
 * 文件是 Excel 2003 的 XML 表格（SpreadsheetML），扩展名 xls
 */
public class ProcInstXlsDownload extends AbstractPrcoInstDownload {
	/**
	 * Column order of each data row; it must stay aligned, one to one, with the nine header
	 * captions written in download.
	 */
	private static final String[] KEYS = { "proc_id", "proc_number", "flow_number", "flow_name", "flow_digest", "proc_state", "input",
			"output", "other" };
	private final List<Object> ids;

	public ProcInstXlsDownload(List<Object> ids) {
		this.ids = ids;
	}

	/** 生成文件，返回其下载地址 */
	public String download() {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<?mso-application progid=\"Excel.Sheet\"?>\n")
				.append("<Workbook xmlns=\"urn:schemas-microsoft-com:office:spreadsheet\" ")
				.append("xmlns:ss=\"urn:schemas-microsoft-com:office:spreadsheet\">\n<Worksheet ss:Name=\"")
				.append(ResManager.loadKDString("流程实例变量", "ProcInstXlsDownload_0", "isc-iscb-platform-formplugin")).append("\">\n<Table>\n");
		row(sb, new Object[] { ResManager.loadKDString("流程实例ID", "ProcInstXlsDownload_1", "isc-iscb-platform-formplugin"),
				ResManager.loadKDString("流程实例编号", "ProcInstXlsDownload_2", "isc-iscb-platform-formplugin"),
				ResManager.loadKDString("流程编码", "ProcInstXlsDownload_3", "isc-iscb-platform-formplugin"),
				ResManager.loadKDString("流程名称", "ProcInstXlsDownload_4", "isc-iscb-platform-formplugin"),
				ResManager.loadKDString("流程摘要", "ProcInstXlsDownload_5", "isc-iscb-platform-formplugin"),
				ResManager.loadKDString("状态", "ProcInstXlsDownload_6", "isc-iscb-platform-formplugin"),
				ResManager.loadKDString("输入变量", "ProcInstXlsDownload_7", "isc-iscb-platform-formplugin"),
				ResManager.loadKDString("输出变量", "ProcInstXlsDownload_8", "isc-iscb-platform-formplugin"),
				ResManager.loadKDString("其它变量", "ProcInstXlsDownload_9", "isc-iscb-platform-formplugin") });
		for (Object id : ids) {
			Map<String, Object> log = buildLog(id);
			Object[] cells = new Object[KEYS.length];
			for (int i = 0; i < KEYS.length; i++) {
				Object v = log.get(KEYS[i]);
				// Map values such as the variable groups are turned into JSON text so they fit one
				// cell; other values are written through String.valueOf in row.
				cells[i] = v instanceof Map ? Json.toString(v) : v;
			}
			row(sb, cells);
		}
		// The closing tags must follow all rows; the text is encoded to UTF-8 only when saved,
		// matching the encoding declared in the XML header.
		sb.append("</Table>\n</Worksheet>\n</Workbook>\n");
		String name = "proc_inst_vars_" + D.format(new Date(), "yyyyMMddHHmmss") + ".xls";
		return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(name,
				new ByteArrayInputStream(sb.toString().getBytes(StandardCharsets.UTF_8)), 600);
	}

	private static void row(StringBuilder sb, Object[] cells) {
		sb.append("<Row>");
		for (Object c : cells) {
			// A null value becomes an empty cell instead of the word null.
			sb.append("<Cell><Data ss:Type=\"String\">").append(escape(c == null ? "" : String.valueOf(c))).append("</Data></Cell>");
		}
		sb.append("</Row>\n");
	}

	private static String escape(String s) {
		// The ampersand is replaced first, because replacing it after the others would turn &lt;
		// into &amp;lt;.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
