package kd.isc.iscb.platform.core.util;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

/**
 * 资源的导出：资源文件是资源的 JSON 列表，每项有实体（type）、编码、名称与数据（data）
 */
public class ExportAndImportFormUtil {

	/** 导出为资源文件，打开其下载地址 */
	public static void export(IFormView view, DynamicObject[] objs) {
		List<Map<String, Object>> resources = new ArrayList<Map<String, Object>>(objs.length);
		String entity = view.getEntityId();
		for (DynamicObject obj : objs) {
			entity = obj.getDataEntityType().getName();
			Map<String, Object> res = new LinkedHashMap<String, Object>();
			res.put("type", entity);
			res.put("number", obj.get("number"));
			res.put("name", obj.get("name"));
			res.put("data", DynamicObjectUtil.object2Map(obj));
			resources.add(res);
		}
		byte[] bytes = Json.toString(resources, true).getBytes(StandardCharsets.UTF_8);
		String name = entity + '_' + D.format(new Date(), "yyyyMMddHHmmss") + ".json";
		view.openUrl(CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(name, new ByteArrayInputStream(bytes), 600));
	}
}
