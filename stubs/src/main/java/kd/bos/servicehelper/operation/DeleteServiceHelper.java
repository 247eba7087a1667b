// Stand-in for the host platform's delete service (kd.bos): deletes rows and their entries.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.ORM;

public class DeleteServiceHelper {
	public static int delete(DynamicObjectType type, Object[] pks) {
		return ORM.delete(type instanceof MainEntityType ? (MainEntityType) type
				: EntityMetadataCache.getDataEntityType(type.getName()), pks);
	}

	public static int delete(String entityName, Object[] pks) {
		return ORM.delete(EntityMetadataCache.getDataEntityType(entityName), pks);
	}
}
