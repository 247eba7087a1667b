/*
 * Builds a downloadable JSON resource file from selected records: each record becomes a map with
 * its type, number, name, primary key and data, and the records they reference follow, skipping
 * any already written. The other methods hand files or PNG images to the temp-file cache and open
 * the returned URL in the form view; getDownloadFileName builds a file-safe base name.
 */
package kd.isc.iscb.platform.core.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.isc.iscb.platform.core.imp.FileResourceUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;

/**
 * 资源的导出：资源文件是资源的 JSON 列表，每项有实体（type）、编码、名称、主键（id）与数据（data）；
 * 所选资源引用的资源（逐层）随后列出，标为 $isref
 */
public class ExportAndImportFormUtil {

	/** 导出为资源文件，打开其下载地址 */
	public static void export(IFormView view, DynamicObject[] objs) {
		List<Map<String, Object>> resources = new ArrayList<Map<String, Object>>(objs.length);
		// The file name uses the entity of the last exported object; with an empty array it falls
		// back to the view's entity id.
		String entity = view.getEntityId();
		List<DynamicObject> refs = new ArrayList<DynamicObject>();
		// Keys take the form entity#pk, so equal keys under two entities stay distinct.
		java.util.Set<String> listed = new java.util.HashSet<String>();
		for (DynamicObject obj : objs) {
			entity = obj.getDataEntityType().getName();
			resources.add(toResource(obj, false));
			// Selected records are marked listed before any reference is written, so a reference
			// to another selected record is not repeated.
			listed.add(entity + '#' + obj.getPkValue());
			refs.addAll(FileResourceUtil.loadReferences(obj));
		}
		// 被引用的资源随后写入，标为 $isref
		for (DynamicObject ref : refs) {
			// Set.add returns false for a key already seen, so each referenced record is written
			// once, in the order loadReferences returned it.
			if (listed.add(ref.getDataEntityType().getName() + '#' + ref.getPkValue())) {
				resources.add(toResource(ref, true));
			}
		}
		byte[] bytes = Json.toString(resources, true).getBytes(StandardCharsets.UTF_8);
		// The name is the entity, an underscore, a yyyyMMddHHmmss timestamp and .json.
		String name = entity + '_' + D.format(new Date(), "yyyyMMddHHmmss") + ".json";
		// The bytes go to the temp-file cache with 600 as its lifetime argument, and the returned
		// URL opens in the view.
		view.openUrl(CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(name, new ByteArrayInputStream(bytes), 600));
	}

	/** 资源文件中的一项：实体、编码、名称、来源的主键、数据 */
	private static Map<String, Object> toResource(DynamicObject obj, boolean isRef) {
		Map<String, Object> res = new LinkedHashMap<String, Object>();
		res.put("type", obj.getDataEntityType().getName());
		res.put("number", obj.get("number"));
		res.put("name", obj.get("name"));
		res.put("id", obj.getPkValue());
		if (isRef) {
			res.put(FileResourceUtil.IS_REF, Boolean.TRUE);
		}
		res.put("data", DynamicObjectUtil.object2Map(obj));
		return res;
	}

	/** 生成的文件以其文件名下载，之后删除 */
	public static void download(IFormView view, String file) {
		// The download name is the last path segment of file.
		download(view, file, new File(file).getName());
	}

	/** 图片以 PNG 文件下载，name 为文件名 */
	public static void exportPng(java.awt.image.BufferedImage image, IFormView view, String name) {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		try {
			// ImageIO writes into memory, so no temporary file is created or deleted here.
			javax.imageio.ImageIO.write(image, "png", out);
		} catch (IOException e) {
			throw new IscBizException(e.getMessage(), e);
		}
		view.openUrl(CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(name, new ByteArrayInputStream(out.toByteArray()), 600));
	}

	/** 生成的文件以 name 为名下载，之后删除 */
	public static void download(IFormView view, String file, String name) {
		try (InputStream in = new FileInputStream(file)) {
			view.openUrl(CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(name, in, 600));
		} catch (IOException e) {
			throw new IscBizException(e.getMessage(), e);
		} finally {
			// The source file is deleted in finally, so it is removed even when reading or caching
			// fails.
			new File(file).delete();
		}
	}

	/** 资源下载文件的名称（不含扩展名）：编码与时间 */
	public static String getDownloadFileName(DynamicObject obj) {
		String number = D.s(obj.get("number"));
		// Characters not allowed in file names and whitespace become underscores: number "A/B 1"
		// gives "A_B_1_" plus the timestamp; with no number the primary key is used.
		return (number == null ? String.valueOf(obj.getPkValue()) : number).replaceAll("[\\\\/:*?\"<>|\\s]", "_") + '_' + D.format(new Date(), "yyyyMMddHHmmss");
	}
}
