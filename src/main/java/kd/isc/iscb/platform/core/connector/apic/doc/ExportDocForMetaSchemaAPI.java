/*
 * Builds a PDF from the map that MetaApiDocBuilder returns by writing the PDF objects directly.
 * generateDoc lays out a title, info rows, three tables and two JSON samples through the nested
 * Pdf class. Pdf collects text-drawing operators per page and tracks the current baseline. toBytes
 * then writes the catalog, page tree, font objects, a ToUnicode stream and a page plus a content
 * stream for each page, followed by the cross-reference table. The bytes go to a temp file whose
 * path is returned.
 */
package kd.isc.iscb.platform.core.connector.apic.doc;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.apic.doc.meta.MetaApiDocBuilder;
import kd.isc.iscb.util.misc.Json;

/**
 * 集成对象 API 的 PDF 文档：基本信息、输入参数、输出参数、自定义条件、输入与输出示例。
 * 文字用阅读器自带的中文字体（STSong-Light，UniGB-UCS2-H 编码），不嵌入字体
 */
public class ExportDocForMetaSchemaAPI {
	/**
	 * Column start offsets in points from the left margin; each array's length also caps how many
	 * cells a row draws.
	 */
	private static final float[] INFO = { 0, 90 };
	private static final float[] INPUTS = { 0, 130, 230, 380, 420, 460 };
	private static final float[] OUTPUTS = { 0, 160, 280 };
	private static final float[] FILTERS = { 0, 160, 320 };

	/** 生成文档，返回其临时文件的路径 */
	@SuppressWarnings("unchecked")
	public static String generateDoc(DynamicObject api) throws IOException {
		Map<String, Object> doc = MetaApiDocBuilder.build(api);
		Pdf pdf = new Pdf();
		// The title row uses 16 pt, section headings 12 pt, table headers and info rows 10 pt, and
		// table cells and samples 9 pt.
		pdf.row(16, INFO, doc.get("name") + " (" + doc.get("number") + ")");
		// The second label argument picks the resource key, e.g. 0 gives
		// ExportDocForMetaSchemaAPI_0, so indexes must stay paired with their texts.
		pdf.row(12, INFO, label("基本信息", 0));
		// Pairs of document key and label; i / 2 + 1 maps the first pair, number, to label index 1
		// and the last pair, description, to 8.
		String[] infos = { "number", "编码", "name", "名称", "object_number", "集成对象", "object_name", "对象名称", "object_type", "对象类型",
				"data_source", "集成系统", "operation", "操作", "description", "描述" };
		for (int i = 0; i < infos.length; i += 2) {
			// A null value prints as empty text.
			pdf.row(10, INFO, label(infos[i + 1], i / 2 + 1), doc.get(infos[i]) == null ? "" : String.valueOf(doc.get(infos[i])));
		}
		// Header labels must follow the column order that MetaApiDocBuilder.rows puts into each
		// row, since table prints row values in map order.
		table(pdf, label("输入参数", 9), INPUTS, (List<Map<String, Object>>) doc.get("inputs"), label("字段", 10), label("类型", 11),
				label("说明", 12), label("必填", 13), label("主键", 14), label("候选键", 15));
		table(pdf, label("输出参数", 16), OUTPUTS, (List<Map<String, Object>>) doc.get("outputs"), label("字段", 10), label("类型", 11),
				label("说明", 12));
		table(pdf, label("自定义条件", 17), FILTERS, (List<Map<String, Object>>) doc.get("filters"), label("条件字段", 18),
				label("字段名称", 19), label("比较变量", 20));
		sample(pdf, label("输入示例", 21), doc.get("input_sample"));
		sample(pdf, label("输出示例", 22), doc.get("output_sample"));
		// The caller receives the path and is left with the file.
		File file = File.createTempFile("isc_api_", ".pdf");
		// try-with-resources closes the stream even when writing fails.
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(pdf.toBytes());
		}
		return file.getPath();
	}

	private static String label(String text, int index) {
		return ResManager.loadKDString(text, "ExportDocForMetaSchemaAPI_" + index, "isc-iscb-platform-formplugin");
	}

	private static void table(Pdf pdf, String title, float[] xs, List<Map<String, Object>> rows, String... head) {
		pdf.row(12, INFO, title);
		pdf.row(10, xs, head);
		// Cells follow the row map's insertion order; true prints as Y and false as blank.
		for (Map<String, Object> row : rows) {
			List<String> cells = new ArrayList<String>(row.size());
			for (Object value : row.values()) {
				cells.add(value instanceof Boolean ? ((Boolean) value ? "Y" : "") : value == null ? "" : String.valueOf(value));
			}
			pdf.row(9, xs, cells.toArray(new String[0]));
		}
	}

	private static void sample(Pdf pdf, String title, Object sample) {
		pdf.row(12, INFO, title);
		// Pretty JSON is split into lines, tabs become two spaces, and long lines are wrapped to
		// the text width at 9 pt.
		for (String line : Json.toString(sample, true).split("\n")) {
			for (String part : pdf.wrap(line.replace("\t", "  "), 9)) {
				pdf.row(9, INFO, part);
			}
		}
	}

	/** 只含文字行的 A4 PDF；页满时另起一页 */
	private static class Pdf {
		/**
		 * A4 in points, 595 by 842, with a 50 pt margin on every side.
		 */
		private static final float WIDTH = 595;
		private static final float HEIGHT = 842;
		private static final float MARGIN = 50;
		private final List<StringBuilder> pages = new ArrayList<StringBuilder>();
		/**
		 * Baseline of the last row on the current page, in PDF coordinates measured up from the
		 * bottom.
		 */
		private float y;

		/** 一行：各段文字从 xs 的位置起，超出下一段位置的截断 */
		void row(float size, float[] xs, String... texts) {
			// A row takes 1.6 times the font size, e.g. 16 pt at size 10; a new page starts at y =
			// 792 when the next row would fall below 50.
			if (pages.isEmpty() || y - size * 1.6f < MARGIN) {
				pages.add(new StringBuilder());
				y = HEIGHT - MARGIN;
			}
			y -= size * 1.6f;
			StringBuilder page = pages.get(pages.size() - 1);
			for (int i = 0; i < texts.length && i < xs.length; i++) {
				// A cell ends 6 pt before the next column start; the last drawn cell runs to 495,
				// e.g. the INPUTS cell at 460 gets 35 pt and the first cell gets 124 pt.
				float right = i + 1 < xs.length && i + 1 < texts.length ? xs[i + 1] - 6 : WIDTH - 2 * MARGIN;
				String text = cut(texts[i] == null ? "" : texts[i], right - xs[i], size);
				// Text is drawn as a hex string of UCS-2 codes, which the UniGB-UCS2-H encoding
				// reads two bytes at a time; Locale.ROOT keeps the decimal separator a dot.
				page.append(String.format(Locale.ROOT, "BT /F1 %.1f Tf %.1f %.1f Td <%s> Tj ET\n", size, MARGIN + xs[i], y, hex(text)));
			}
		}

		/** 按页宽折行 */
		List<String> wrap(String text, float size) {
			List<String> lines = new ArrayList<String>();
			// The loop ends because at size 9 one character is at most 9 pt wide, so cut keeps at
			// least one character of the 495 pt line.
			while (!text.isEmpty()) {
				String line = cut(text, WIDTH - 2 * MARGIN, size);
				lines.add(line);
				text = text.substring(line.length());
			}
			return lines;
		}

		private static String cut(String text, float width, float size) {
			float w = 0;
			for (int i = 0; i < text.length(); i++) {
				// ASCII characters count as half the font size and others as the full size, e.g.
				// "ab中" at size 10 is 5 + 5 + 10 = 20 pt.
				w += (text.charAt(i) < 128 ? 0.5f : 1f) * size;
				if (w > width) {
					return text.substring(0, i);
				}
			}
			return text;
		}

		private static String hex(String text) {
			StringBuilder sb = new StringBuilder();
			for (char c : text.toCharArray()) {
				// Surrogate halves, i.e. characters outside the 16-bit range, become "?" because
				// UCS-2 codes are only 16 bits.
				sb.append(String.format("%04X", Character.isSurrogate(c) ? (int) '?' : (int) c));
			}
			return sb.toString();
		}

		byte[] toBytes() throws IOException {
			List<String> objects = new ArrayList<String>();
			StringBuilder kids = new StringBuilder();
			// Object numbers are fixed: 1 is the catalog, 2 the page tree, 3 to 5 the font
			// objects, 6 the ToUnicode stream, then page i at 7 + 2i and its content at 8 + 2i,
			// matching the order objects are added below.
			for (int i = 0; i < pages.size(); i++) {
				kids.append(7 + 2 * i).append(" 0 R ");
			}
			objects.add("<< /Type /Catalog /Pages 2 0 R >>");
			objects.add("<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>");
			objects.add("<< /Type /Font /Subtype /Type0 /BaseFont /STSong-Light /Encoding /UniGB-UCS2-H /DescendantFonts [4 0 R] /ToUnicode 6 0 R >>");
			objects.add("<< /Type /Font /Subtype /CIDFontType0 /BaseFont /STSong-Light /CIDSystemInfo << /Registry (Adobe) /Ordering (GB1) "
					+ "/Supplement 2 >> /FontDescriptor 5 0 R /DW 1000 /W [1 95 500] >>");
			objects.add("<< /Type /FontDescriptor /FontName /STSong-Light /Flags 6 /FontBBox [-25 -254 1000 880] /ItalicAngle 0 "
					+ "/Ascent 880 /Descent -120 /CapHeight 880 /StemV 93 >>");
			objects.add(stream(toUnicode()));
			for (int i = 0; i < pages.size(); i++) {
				objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + (int) WIDTH + ' ' + (int) HEIGHT + "] /Resources << /Font << /F1 3 0 R >> >> "
						+ "/Contents " + (8 + 2 * i) + " 0 R >>");
				objects.add(stream(pages.get(i).toString()));
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			write(out, "%PDF-1.4\n");
			List<Integer> offsets = new ArrayList<Integer>();
			for (int i = 0; i < objects.size(); i++) {
				// Offsets are byte positions; they hold because ISO-8859-1 writes one byte per
				// character and every object here is ASCII.
				offsets.add(out.size());
				write(out, (i + 1) + " 0 obj\n" + objects.get(i) + "\nendobj\n");
			}
			int xref = out.size();
			// Entry 0 is the head of the free list that the xref format requires; every entry is
			// 20 bytes, e.g. offset 9 is written as 0000000009 00000 n.
			write(out, "xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
			for (int offset : offsets) {
				write(out, String.format("%010d 00000 n \n", offset));
			}
			write(out, "trailer\n<< /Size " + (objects.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
			return out.toByteArray();
		}

		private static String stream(String content) {
			// content.length() equals the byte count because the streams hold only ASCII.
			return "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream";
		}

		/** 编码即 Unicode（UCS-2）的 ToUnicode 映射，供复制与检索文字 */
		private static String toUnicode() {
			StringBuilder sb = new StringBuilder("/CIDInit /ProcSet findresource begin\n12 dict begin\nbegincmap\n"
					+ "/CIDSystemInfo << /Registry (Adobe) /Ordering (UCS) /Supplement 0 >> def\n/CMapName /Adobe-Identity-UCS def\n"
					+ "/CMapType 2 def\n1 begincodespacerange\n<0000> <FFFF>\nendcodespacerange\n");
			List<String> ranges = new ArrayList<String>();
			// One bfrange per high byte maps the codes hh00 to hhFF onto the same Unicode values;
			// the high bytes D8 to DF are skipped, leaving 248 ranges.
			for (int hi = 0; hi < 256; hi++) {
				if (hi < 0xD8 || hi > 0xDF) {
					ranges.add(String.format("<%02X00> <%02XFF> <%02X00>", hi, hi, hi));
				}
			}
			// A beginbfrange block may hold at most 100 entries, so the 248 ranges are written in
			// blocks of 100, 100 and 48.
			for (int i = 0; i < ranges.size(); i += 100) {
				List<String> block = ranges.subList(i, Math.min(i + 100, ranges.size()));
				sb.append(block.size()).append(" beginbfrange\n");
				for (String range : block) {
					sb.append(range).append('\n');
				}
				sb.append("endbfrange\n");
			}
			return sb.append("endcmap\nCMapName currentdict /CMap defineresource pop\nend\nend").toString();
		}

		private static void write(ByteArrayOutputStream out, String s) throws IOException {
			out.write(s.getBytes(StandardCharsets.ISO_8859_1));
		}
	}
}
