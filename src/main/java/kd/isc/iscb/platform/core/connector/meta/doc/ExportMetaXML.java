/*
 * Writes the map built by TypeHandlers.buildInfo as a UTF-8 XML document and opens a temporary
 * download URL for it in the form view. toXml writes the schema element and its attributes, then
 * properties recurses through nested props lists. attributes writes only keys whose value is not
 * null, escaping each value.
 */
package kd.isc.iscb.platform.core.connector.meta.doc;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.isc.iscb.platform.core.util.ExportAndImportFormUtil;
import kd.isc.iscb.util.script.misc.Xml;

/**
 * 集成对象导出为 XML 文档（TypeHandlers.buildInfo 的信息），打开其下载地址
 */
public class ExportMetaXML {
	private final DynamicObject meta;
	private final Map<String, Object> info;

	public ExportMetaXML(DynamicObject meta, Map<String, Object> info) {
		this.meta = meta;
		this.info = info;
	}

	/**
	 * The whole document is built in memory before it is saved to the temp file cache; the file
	 * name is the meta's download name plus .xml.
	 */
	public void export(IFormView view) {
		byte[] bytes = toXml().getBytes(StandardCharsets.UTF_8);
		String name = ExportAndImportFormUtil.getDownloadFileName(meta) + ".xml";
		view.openUrl(CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(name, new ByteArrayInputStream(bytes), 600));
	}

	private String toXml() {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<schema");
		attributes(sb, info, "number", "name", "full_name", "type", "data_source", "table_name");
		sb.append(">\n");
		if (info.get("remark") != null) {
			sb.append("  <remark>").append(Xml.escape(String.valueOf(info.get("remark")))).append("</remark>\n");
		}
		properties(sb, info.get("props"), "  ");
		return sb.append("</schema>\n").toString();
	}

	@SuppressWarnings("unchecked")
	private static void properties(StringBuilder sb, Object props, String indent) {
		for (Map<String, Object> p : (List<Map<String, Object>>) props) {
			sb.append(indent).append("<property");
			attributes(sb, p, "name", "label", "data_type", "data_schema", "is_primary_key", "required", "remark");
			// A property with no props key becomes a self-closing element; one with children gets
			// an open tag, its children indented two more spaces, then a closing tag.
			if (p.get("props") == null) {
				sb.append("/>\n");
			} else {
				sb.append(">\n");
				properties(sb, p.get("props"), indent + "  ");
				sb.append(indent).append("</property>\n");
			}
		}
	}

	private static void attributes(StringBuilder sb, Map<String, Object> values, String... keys) {
		for (String key : keys) {
			if (values.get(key) != null) {
				sb.append(' ').append(key).append("=\"").append(Xml.escape(String.valueOf(values.get(key)))).append('"');
			}
		}
	}
}
