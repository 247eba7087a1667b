/*
 * Helpers for solution packages, which hold main resources and dependent resources in two row
 * collections whose fields share the prefixes main_ and ref_. evalPackageSize and
 * buildSolutionResource walk both collections by prefix. export2 publishes a solution and writes
 * its content as one JSON entry of a zip in a new temp directory. The remaining helpers build
 * resource keys, pick time and remark fields by what the entity declares, look up local resources
 * and compare dotted versions.
 */
package kd.isc.iscb.platform.core.solution;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.imp.FileResourceUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;

/**
 * 方案包（isc_solution_center）：主资源与依赖资源的内容、大小、版本，方案包的导出
 * <p>
 * 导出的方案包是 zip，其中“编码.json”是资源文件：只有一项，方案的资源内容（含主资源与依赖资源的内容）。
 */
public class SolutionUtil {
	public static final String SOLUTION = "isc_solution_center";
	/**
	 * Field name prefixes of the two resource collections; loops join prefix and suffix, e.g.
	 * main_resources.
	 */
	private static final String[] ENTRIES = { "main_", "ref_" };

	/** 方案包的大小：各资源内容的长度之和；各行的大小为其内容的长度 */
	public static void evalPackageSize(DynamicObject solution) {
		long size = 0;
		for (String prefix : ENTRIES) {
			for (DynamicObject row : solution.getDynamicObjectCollection(prefix + "resources")) {
				String content = D.s(row.get(prefix + "res_content_tag"));
				// Length counts characters of the stored content, not bytes; a row with no content
				// counts 0. Example: a main row of 120 and ref rows of 30 and 50 give size 200.
				long length = content == null ? 0 : content.length();
				row.set(prefix + "res_size", length);
				size += length;
			}
		}
		solution.set("size", size);
	}

	/** 发布并导出方案包：状态为已发布，返回 zip 文件 */
	public static File export2(Object id) {
		DynamicObject solution = BusinessDataServiceHelper.loadSingle(id, SOLUTION);
		if (solution == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("方案(%s)不存在，请先保存。", "SolutionUtil_0",
					"isc-iscb-platform-formplugin"), id));
		}
		// The status is saved before the zip is written, so a later I/O failure still leaves the
		// solution marked published.
		solution.set("status", "C");
		SaveServiceHelper.save(new DynamicObject[] { solution });
		Map<String, Object> content = FileResourceUtil.toContent(solution, false);
		// Characters not allowed in file names, and whitespace, become underscores: CRM sync/A
		// becomes CRM_sync_A.
		String name = D.s(solution.get("number")).replaceAll("[\\\\/:*?\"<>|\\s]", "_");
		try {
			File dir = Files.createTempDirectory("isc_solution").toFile();
			// The zip name is the cleaned number, an underscore and the current time as
			// yyyyMMddHHmmss.
			File zip = new File(dir, name + '_' + D.format(new Date(), "yyyyMMddHHmmss") + ".zip");
			try (OutputStream out = new FileOutputStream(zip); ZipOutputStream z = new ZipOutputStream(out, StandardCharsets.UTF_8)) {
				z.putNextEntry(new ZipEntry(name + ".json"));
				// The content is wrapped in a one-item list and the JSON is written as UTF-8
				// bytes.
				z.write(Json.toString(Collections.singletonList(content), true).getBytes(StandardCharsets.UTF_8));
				z.closeEntry();
			}
			return zip;
		} catch (IOException e) {
			// I/O failures are rethrown as IscBizException with the same message.
			throw new IscBizException(e.getMessage(), e);
		}
	}

	/** 方案中资源的键：实体与主键 */
	public static String getFullKey(String entity, Object pk) {
		// Example: entity isc_service_flow and pk 42 give isc_service_flow#42.
		return entity + '#' + D.s(pk);
	}

	/** 资源的修改时间字段 */
	public static String getTimeField(String entity) {
		// Entities without a modifytime property fall back to createtime.
		return EntityMetadataCache.getDataEntityType(entity).getProperties().containsKey("modifytime") ? "modifytime" : "createtime";
	}

	/** 资源的说明：remark 或 description 字段 */
	public static Object getRemark(DynamicObject res) {
		// The first field the entity declares wins, even if its value is null.
		for (String field : new String[] { "remark", "description" }) {
			if (res.getDataEntityType().getProperties().containsKey(field)) {
				return res.get(field);
			}
		}
		return null;
	}

	/** 本地资源（按主键）的修改时间，本地没有时为 null */
	public static Timestamp getLocalTime(String entity, String pk) {
		// Non-resource entities and a missing pk give null without a query.
		if (!FileResourceUtil.isResource(entity) || D.s(pk) == null) {
			return null;
		}
		DynamicObject local = BusinessDataServiceHelper.loadSingle(FileResourceUtil.parseResPK(pk, entity), entity);
		return local == null ? null : D.t(local.get(getTimeField(entity)));
	}

	/** 用于比较的方案：方案的说明信息，主资源与依赖资源的类型、编码、名称、时间（不含内容） */
	public static Map<String, Object> buildSolutionResource(DynamicObject solution) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (String field : new String[] { "number", "name", "version", "group", "key_words", "connect_system_name", "source",
				"protect_level", "introduction", "detail_tag", "res_count" }) {
			map.put(field, solution.get(field));
		}
		for (String prefix : ENTRIES) {
			DynamicObjectCollection rows = solution.getDynamicObjectCollection(prefix + "resources");
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(rows.size());
			for (DynamicObject row : rows) {
				Map<String, Object> res = new LinkedHashMap<String, Object>();
				Object type = row.get(prefix + "res_type");
				// A type record is reduced to its primary key so the map compares by value.
				res.put("type", type instanceof DynamicObject ? ((DynamicObject) type).getPkValue() : type);
				res.put("number", row.get(prefix + "res_number"));
				res.put("name", row.get(prefix + "res_name"));
				res.put("time", D.t(row.get(prefix + "res_time")));
				list.add(res);
			}
			map.put(prefix + "resources", list);
		}
		return map;
	}

	/** 版本比较：云端版本不高于本地版本时为 true；版本号按点分隔的数字逐段比较 */
	public static boolean compareVersion(String cloudVersion, String localVersion) {
		// A missing version gives no segments; absent segments count as "0", so "1" and "1.0" tie
		// and give true.
		String[] c = D.s(cloudVersion) == null ? new String[0] : cloudVersion.trim().split("\\.");
		String[] l = D.s(localVersion) == null ? new String[0] : localVersion.trim().split("\\.");
		for (int i = 0; i < Math.max(c.length, l.length); i++) {
			// Example: cloud 1.2 and local 1.10: the first segments tie, then 2 < 10 numerically,
			// so the result is true.
			int cmp = compare(i < c.length ? c[i] : "0", i < l.length ? l[i] : "0");
			if (cmp != 0) {
				return cmp < 0;
			}
		}
		return true;
	}

	private static int compare(String a, String b) {
		if (D.isLong(a) && D.isLong(b)) {
			return Long.compare(Long.parseLong(a), Long.parseLong(b));
		}
		// When either segment is not a whole number, both are compared as strings.
		return a.compareTo(b);
	}
}
