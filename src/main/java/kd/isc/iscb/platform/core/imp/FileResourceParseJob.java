/*
 * Parses the files attached to an import bill into the bill's main and dependency resource rows.
 * run marks the bill PARSING and resets it to READY if parsing throws. parse reads each file,
 * expands solution contents, removes duplicate resources, and repeats the reference check until no
 * new row fails. It then writes the rows with addRow and saves the bill as PARSED. Rows are keyed
 * by entity name and number, so one resource appears once even if several files list it.
 * setProgress writes progress and state straight to the table, separately from the bill save.
 */
package kd.isc.iscb.platform.core.imp;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.job.AbstractJob;
import kd.isc.iscb.platform.core.job.JobContext;
import kd.isc.iscb.platform.core.permission.ImportController;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 资源解析：导入单（isc_dts_imp）附件面板中上传的资源文件解析为导入单的主资源与依赖资源。
 * <p>
 * 资源文件是资源的 JSON 列表（导出的文件：每项 {type, number, name, id, data}，被引用的标为 $isref；
 * 或资源内容），或装有这样的 .json 文件的 zip（方案包）。导入方案（实体 isc_solution_center）时，
 * 方案的主资源、依赖资源成为导入单的主资源、依赖资源，方案本身最后作为一个主资源。
 * 资源引用的资源既不在文件中、本地也没有时，该行解析失败；文件读不出时，以文件名记一行失败。
 */
public class FileResourceParseJob extends AbstractJob {
	private static final String SOLUTION = "isc_solution_center";

	/**
	 * Identifies the bill whose attachments are parsed.
	 */
	private final long billId;

	public FileResourceParseJob(long billId, String title) {
		super(Factory.class, title, billId, Collections.<String, Object>singletonMap("billId", billId));
		this.billId = billId;
	}

	@Override
	public void run(JobContext ctx) throws IOException {
		DynamicObject bill = AbstractImportJob.loadBill(billId);
		setProgress(billId, "PARSING", "READY");
		try {
			parse(ctx, bill);
		} catch (IOException | RuntimeException e) {
			setProgress(billId, "READY", "READY");
			throw e;
		}
	}

	private void parse(JobContext ctx, DynamicObject bill) throws IOException {
		// solution is true when the bill's resource type names the solution entity, so solution
		// contents get expanded.
		String entity = FileResourceUtil.getEntityName(D.s(bill.get("res_type")));
		boolean solution = entity != null && entity.startsWith(SOLUTION);
		List<Map<String, Object>> files = AttachmentServiceHelper.getAttachments("isc_dts_imp", billId, "attachmentpanel");
		if (files.isEmpty()) {
			throw new IscBizException(ResManager.loadKDString("请先上传资源文件。", "FileResourceParseJob_0", "isc-iscb-platform-formplugin"));
		}
		DynamicObjectCollection mains = bill.getDynamicObjectCollection("main_resources");
		DynamicObjectCollection refs = bill.getDynamicObjectCollection("ref_resources");
		// Existing rows are cleared so that a reparse replaces them instead of adding to them.
		mains.clear();
		refs.clear();
		List<Map<String, Object>> mainContents = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> refContents = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> solutions = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> file : files) {
			String name = D.s(file.get("name"));
			List<Map<String, Object>> contents;
			try {
				// A file that cannot be read becomes one failed main row named after the file, and
				// the other files are still processed.
				contents = read(name, D.s(file.get("url")));
			} catch (Exception e) {
				addRow(mains, "main_", null, name, String.format(ResManager.loadKDString("资源文件 %1$s 无法解析：%2$s", "FileResourceParseJob_1",
						"isc-iscb-platform-formplugin"), name, StringUtil.getCascadeMessage(e)), name);
				continue;
			}
			for (Map<String, Object> content : contents) {
				// The source file name travels with the content until addRow turns it into the row
				// trace.
				content.put("$source", name);
				String type = D.s(content.get(FileResourceUtil.ENTITY_NAME));
				if (solution && type != null && type.startsWith(SOLUTION)) {
					// The solution's own rows become bill rows; the solution is renamed to the
					// plain solution entity and queued to be listed last.
					expandSolution(content, mainContents, refContents, name);
					content.put(FileResourceUtil.ENTITY_NAME, SOLUTION);
					solutions.add(content);
					// When several solutions are present, the last one sets resid and res_version.
					bill.set("resid", D.s(content.get("id")));
					bill.set("res_version", content.get("version"));
				} else {
					(D.x(content.get(FileResourceUtil.IS_REF)) ? refContents : mainContents).add(content);
				}
			}
			// File reading takes the first half of the progress; with 4 files it goes 12, 25, 37,
			// 50.
			ctx.setProgress(50 * (files.indexOf(file) + 1) / files.size());
		}
		// Solutions go after their own resources, so they are imported last.
		mainContents.addAll(solutions);
		// 资源文件中的资源：同一资源只列一次，既是主资源又被引用的只列为主资源
		Set<String> known = new HashSet<String>();
		for (Map<String, Object> c : mainContents) {
			known.add(key(c));
		}
		// mainKeys is a copy taken before dependency keys are added.
		Set<String> mainKeys = new HashSet<String>(known);
		for (Map<String, Object> c : refContents) {
			known.add(key(c));
		}
		// Dependencies are listed first, leaving out any that are also main resources, and then
		// the main resources; refCount marks the boundary. For example, dependencies A, B, A and
		// mains B, C give A | B, C with refCount 1.
		Set<String> added = new HashSet<String>();
		List<Map<String, Object>> listed = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> c : refContents) {
			if (!mainKeys.contains(key(c)) && added.add(key(c))) {
				listed.add(c);
			}
		}
		int refCount = listed.size();
		for (Map<String, Object> c : mainContents) {
			if (added.add(key(c))) {
				listed.add(c);
			}
		}
		// 行的错误；引用的资源的行失败（本地也没有）时，引用它的行同样失败，直到没有新的失败
		Map<String, String> errors = new HashMap<String, String>();
		// Passes repeat until one adds no error. For example, if C refers to B and B refers to a
		// missing X, the first pass fails B. If C comes before B in the list, C fails in the
		// second pass, and the third pass ends the loop.
		for (int before = -1; before != errors.size();) {
			before = errors.size();
			for (int i = 0; i < listed.size(); i++) {
				String error = errors.containsKey(key(listed.get(i))) ? null
						: check(listed.get(i), i < refCount || solution ? null : entity, known, errors.keySet());
				if (error != null) {
					errors.put(key(listed.get(i)), error);
				}
			}
		}
		for (int i = 0; i < listed.size(); i++) {
			// The same index split puts the first refCount contents into dependency rows and the
			// rest into main rows.
			addRow(i < refCount ? refs : mains, i < refCount ? "ref_" : "main_", listed.get(i), null, errors.get(key(listed.get(i))), null);
		}
		// Progress, state and all new rows are saved together in this single save.
		bill.set("progress", "PARSED");
		bill.set("state", "READY");
		SaveServiceHelper.save(new DynamicObject[] { bill });
	}

	/** 方案的资源：主资源、依赖资源的内容 */
	@SuppressWarnings("unchecked")
	private static void expandSolution(Map<String, Object> solution, List<Map<String, Object>> mains, List<Map<String, Object>> refs, String source) {
		// Dependency rows are read before main rows; a missing or non-List entry adds nothing.
		for (String entry : new String[] { "ref_resources", "main_resources" }) {
			Object rows = solution.get(entry);
			for (Object row : rows instanceof List ? (List<Object>) rows : Collections.emptyList()) {
				String prefix = entry.startsWith("main") ? "main_" : "ref_";
				// Each row carries its resource as JSON in res_content_tag; a null result is
				// skipped.
				Map<String, Object> content = (Map<String, Object>) Json.toObject(D.s(((Map<String, Object>) row).get(prefix + "res_content_tag")));
				if (content != null) {
					content = FileResourceUtil.toContent(content);
					// The dependency flag is set according to which entry the row came from.
					content.put(FileResourceUtil.IS_REF, "ref_".equals(prefix));
					content.put("$source", source);
					(entry.startsWith("main") ? mains : refs).add(content);
				}
			}
		}
	}

	/** 行的错误：资源类型不支持、与导入的类型不一致、引用的资源不存在或其行失败（failed）；没有时为 null */
	private static String check(Map<String, Object> content, String entity, Set<String> known, Set<String> failed) {
		String type = D.s(content.get(FileResourceUtil.ENTITY_NAME));
		// Checks run in order: supported type, then type match for main resources, then
		// references.
		if (!FileResourceUtil.isResource(type)) {
			return String.format(ResManager.loadKDString("不支持的资源类型：%s", "FileResourceParseJob_2", "isc-iscb-platform-formplugin"), type);
		}
		if (entity != null && !entity.equals(type) && !D.x(content.get(FileResourceUtil.IS_REF))) {
			return String.format(ResManager.loadKDString("资源类型 %1$s 与导入的类型 %2$s 不一致。", "FileResourceParseJob_3",
					"isc-iscb-platform-formplugin"), FileResourceUtil.getEntityTitle(type), FileResourceUtil.getEntityTitle(entity));
		}
		StringBuilder missing = new StringBuilder();
		StringBuilder failedRefs = new StringBuilder();
		for (String[] ref : FileResourceUtil.getReferences(content)) {
			String key = ref[0] + '#' + ref[1];
			// A reference is satisfied if it is present in the files without failing, or if a
			// local record with that number exists.
			if ((!known.contains(key) || failed.contains(key)) && FileResourceUtil.findLocal(ref[0], null, ref[1]) == null) {
				// References that are present but failed are reported separately from absent ones;
				// absent references are reported first.
				StringBuilder list = known.contains(key) ? failedRefs : missing;
				list.append(list.length() == 0 ? "" : "、").append(FileResourceUtil.describe(ref[0], ref[1]));
			}
		}
		if (missing.length() > 0) {
			return String.format(ResManager.loadKDString("引用的资源在资源文件与本地都不存在：%s", "FileResourceParseJob_4",
					"isc-iscb-platform-formplugin"), missing);
		}
		if (failedRefs.length() > 0) {
			return String.format(ResManager.loadKDString("引用的资源解析失败：%s", "FileResourceParseJob_7",
					"isc-iscb-platform-formplugin"), failedRefs);
		}
		return null;
	}

	private static void addRow(DynamicObjectCollection rows, String prefix, Map<String, Object> content, String name, String error, String source) {
		DynamicObject row = rows.addNew();
		// Main rows default to UPDATE, dependency rows to INSERT.
		row.set(prefix + "importing_operation", "main_".equals(prefix) ? "UPDATE" : ImportController.INSERT);
		row.set(prefix + "state", error == null ? "READY" : "FAILED");
		row.set(prefix + "stack_trace", error);
		// A file-level failure row carries only the file name.
		if (content == null) {
			row.set(prefix + "res_name", name);
			return;
		}
		String entity = D.s(content.get(FileResourceUtil.ENTITY_NAME));
		Object id = FileResourceUtil.getContentId(content);
		Timestamp time = D.t(content.get("modifytime"));
		// The normalised id is written back so that the stored JSON carries it.
		content.put("id", id);
		// $source is removed before serialisation, and its value replaces the source parameter for
		// the trace.
		source = D.s(content.remove("$source"));
		row.set(prefix + "res_name", D.s(content.get("name")));
		row.set(prefix + "res_number", D.s(content.get("number")));
		row.set(prefix + "res_pk", D.s(id));
		// Supported types show their entity title; anything else shows the raw entity name.
		row.set(prefix + "res_type", FileResourceUtil.isResource(entity) ? FileResourceUtil.getEntityTitle(entity) : entity);
		row.set(prefix + "res_time", time);
		row.set(prefix + "res_content_tag", Json.toString(content));
		row.set(prefix + "res_trace", ImportController.buildTrace(content.get("number"), time, source));
		if (FileResourceUtil.isResource(entity)) {
			// local_time is left null when no local record matches by id or number, or when the
			// record has no modifytime.
			DynamicObject local = FileResourceUtil.findLocal(entity, id, D.s(content.get("number")));
			row.set(prefix + "local_time", local == null || !local.containsProperty("modifytime") ? null : D.t(local.get("modifytime")));
		}
	}

	private static String key(Map<String, Object> content) {
		// For example, entity e and number 001 give e#001; the same form is built in check for
		// references.
		return D.s(content.get(FileResourceUtil.ENTITY_NAME)) + '#' + D.s(content.get("number"));
	}

	/** 一个资源文件中的资源内容 */
	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> read(String name, String url) throws IOException {
		List<String> texts = new ArrayList<String>();
		// The attachment is read from the temporary file cache by its URL.
		try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)) {
			if (name.toLowerCase().endsWith(".zip")) {
				ZipInputStream zip = new ZipInputStream(in, StandardCharsets.UTF_8);
				// Only .json entries are read from a zip, one text per entry; directories and
				// other entries are skipped.
				for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
					if (!e.isDirectory() && e.getName().toLowerCase().endsWith(".json")) {
						texts.add(NetUtil.readText(zip));
					}
				}
			} else {
				texts.add(NetUtil.readText(in));
			}
		}
		List<Map<String, Object>> contents = new ArrayList<Map<String, Object>>();
		for (String text : texts) {
			Object json = Json.toObject(text);
			// A single top-level object is treated as a one-item list; any item that is not a Map
			// fails the whole file.
			for (Object item : json instanceof List ? (List<Object>) json : Collections.singletonList(json)) {
				if (!(item instanceof Map)) {
					throw new IscBizException(ResManager.loadKDString("资源文件的内容不是资源的列表。", "FileResourceParseJob_5",
							"isc-iscb-platform-formplugin"));
				}
				// Each item is copied into an ordered map before being normalised.
				contents.add(FileResourceUtil.toContent(new LinkedHashMap<String, Object>((Map<String, Object>) item)));
			}
		}
		// A file with no resources is reported as a failure.
		if (contents.isEmpty()) {
			throw new IscBizException(ResManager.loadKDString("文件中没有资源。", "FileResourceParseJob_6", "isc-iscb-platform-formplugin"));
		}
		return contents;
	}

	/** 导入单的进度与状态（state 为 null 时不变） */
	static void setProgress(long billId, String progress, String state) {
		// Uses its own connection and plain SQL, independent of the bill's DynamicObject.
		Connection cn = TX.getConnection("ISCB", true);
		try {
			if (state == null) {
				DbUtil.executeUpdate(cn, "UPDATE T_ISCB_DTS_IMP2 SET fprogress = ? WHERE fid = ?", Arrays.<Object>asList(progress, billId),
						Arrays.asList(Types.VARCHAR, Types.BIGINT));
			} else {
				DbUtil.executeUpdate(cn, "UPDATE T_ISCB_DTS_IMP2 SET fprogress = ?, fstate = ? WHERE fid = ?",
						Arrays.<Object>asList(progress, state, billId), Arrays.asList(Types.VARCHAR, Types.VARCHAR, Types.BIGINT));
			}
		} finally {
			DbUtil.close(cn);
		}
	}

	public static class Factory extends BaseFactory {
		public Factory() {
			// Rebuilds the job from the stored billId parameter and title.
			super("isc_dts_imp", info -> new FileResourceParseJob(D.l(info.getParams().get("billId")), info.getTitle()));
		}
	}
}
