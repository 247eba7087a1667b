/*
 * Turns the map from MetaApiDocBuilder into a DOM document and offers it to the form view as a
 * download. toXml makes one child of the api root for each map entry, in map order. List values
 * become one element per row, named after the key without its last character. Map values become a
 * CDATA section of pretty JSON, and other non-null values become text. export writes the DOM in
 * UTF-8 with 2-space indentation to a temp file and passes its path to
 * ExportAndImportFormUtil.download.
 */
package kd.isc.iscb.platform.core.connector.apic.doc.apixml;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.isc.iscb.platform.core.connector.apic.doc.meta.MetaApiDocBuilder;
import kd.isc.iscb.platform.core.util.ExportAndImportFormUtil;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;

/**
 * 集成对象 API 的 XML 文档：根元素 api，各项为子元素，参数与条件为 inputs/input 等元素（各列为属性），示例为 JSON 文本
 */
public class ExportMetaApiToXml {
	private final DynamicObject api;

	public ExportMetaApiToXml(DynamicObject api) {
		this.api = api;
	}

	/** 生成 XML 文档并下载 */
	public void export(IFormView view) {
		try {
			File file = File.createTempFile("isc_api_", ".xml");
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			// Sets the indent of each nesting level to 2 spaces, a property the JDK's built-in
			// transformer reads.
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			transformer.transform(new DOMSource(toXml()), new StreamResult(file));
			ExportAndImportFormUtil.download(view, file.getPath(), ExportAndImportFormUtil.getDownloadFileName(api) + ".xml");
		} catch (IOException | TransformerException | ParserConfigurationException e) {
			// Checked failures are wrapped in IscBizException, keeping the cause.
			throw new IscBizException(e.getMessage(), e);
		}
	}

	@SuppressWarnings("unchecked")
	Document toXml() throws ParserConfigurationException {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = doc.createElement("api");
		doc.appendChild(root);
		for (Map.Entry<String, Object> e : MetaApiDocBuilder.build(api).entrySet()) {
			Element item = doc.createElement(e.getKey());
			root.appendChild(item);
			if (e.getValue() instanceof List) {
				// The element name drops the key's last character, e.g. inputs gives input and
				// filters gives filter.
				String name = e.getKey().substring(0, e.getKey().length() - 1);
				for (Map<String, Object> row : (List<Map<String, Object>>) e.getValue()) {
					Element child = doc.createElement(name);
					for (Map.Entry<String, Object> column : row.entrySet()) {
						// Each column becomes an attribute, e.g. required="true"; null values
						// become empty attributes.
						child.setAttribute(column.getKey(), column.getValue() == null ? "" : String.valueOf(column.getValue()));
					}
					item.appendChild(child);
				}
			} else if (e.getValue() instanceof Map) {
				// The samples are maps and go in as CDATA, so JSON quotes and brackets need no
				// escaping.
				item.appendChild(doc.createCDATASection(Json.toString(e.getValue(), true)));
			} else if (e.getValue() != null) {
				// A null value leaves an empty element, so every key still appears.
				item.setTextContent(String.valueOf(e.getValue()));
			}
		}
		return doc;
	}
}
