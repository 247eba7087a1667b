package kd.isc.iscb.platform.core.imp;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class FileResourceUtil {

	/**
	 * 实体的标题：显示名(实体标识)
	 */
	public static String getEntityTitle(String entity) {
		MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
		return type.getDisplayName() + "(" + entity + ")";
	}
}
