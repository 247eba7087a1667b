// Stand-in for the host platform's metadata service (kd.bos): the entity definitions, and the
// numbers of the entities stored in the database.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.ORM;

public class MetadataServiceHelper {
	public static MainEntityType getDataEntityType(String entityName) {
		return EntityMetadataCache.getDataEntityType(entityName);
	}

	/** The entities whose rows are stored (the definitions with a table). */
	public static List<String> getEntityNumbers() {
		List<String> names = new ArrayList<>();
		for (String name : ORM.listEntities()) {
			if (EntityMetadataCache.getDataEntityType(name).getTable() != null) {
				names.add(name);
			}
		}
		return names;
	}
}
