/*
 * Imports resource contents by saving each one as a platform DynamicObject. A local record with
 * the same number is overwritten; otherwise a new record is created, keeping the source id when it
 * is free.
 */
package kd.isc.iscb.platform.core.dts;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.imp.FileResourceUtil;
import kd.isc.iscb.platform.core.util.DynamicObjectUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;

/**
 * 导入资源：资源文件中的一项（type 实体、data 数据）或资源内容（$entityname 实体），按编码覆盖已有的数据，
 * 没有时新增（新增的数据沿用来源的主键 id，该主键本地未被占用时）
 */
public class ImportDynamicObject {

	@SuppressWarnings("unchecked")
	public static void innerImport(List<String> contents) {
		// Each JSON string is parsed, normalised with toContent and imported in order; an
		// exception stops the loop, and earlier items stay saved.
		for (String content : contents) {
			executeImport(FileResourceUtil.toContent((Map<String, Object>) Json.toObject(content)));
		}
	}

	/** 导入一项资源内容，返回保存后的数据 */
	public static DynamicObject executeImport(Map<String, Object> content) {
		String entity = D.s(content.get(FileResourceUtil.ENTITY_NAME));
		// A missing or unknown entity name is rejected before any lookup or save.
		if (entity == null || !EntityMetadataCache.exists(entity)) {
			throw new IscBizException(String.format(ResManager.loadKDString("不支持的资源类型：%s", "ImportDynamicObject_0",
					"isc-iscb-platform-formplugin"), entity));
		}
		Object id = FileResourceUtil.getContentId(content);
		// An existing record is matched by number only.
		DynamicObject local = FileResourceUtil.findLocal(entity, null, D.s(content.get("number")));
		DynamicObject obj = DynamicObjectUtil.map2Object(entity, content);
		if (local != null) {
			// Taking the local primary key makes the save overwrite that record.
			obj.set("id", local.getPkValue());
		} else if (D.l(id) != 0 && FileResourceUtil.findLocal(entity, id, null) == null) {
			obj.set("id", FileResourceUtil.parseResPK(D.s(id), entity));
		}
		SaveServiceHelper.save(new DynamicObject[] { obj });
		return obj;
	}
}
