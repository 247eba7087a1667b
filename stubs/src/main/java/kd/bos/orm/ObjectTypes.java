// Stand-in for the host platform's object types (kd.bos, entity bos_objecttype): one for each entity
// definition (entities/<id>.json), its key and number the entity id, its name the entity's name. The
// ORM (kd.bos.orm.ORM) reads them from the definitions; a reference to one holds the entity id.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QFilter.QFilterNest;

public class ObjectTypes {
	public static final String ENTITY = "bos_objecttype";

	/** The object type of an entity id, or null when there is no such definition. */
	public static DynamicObject get(String entity) {
		if (entity == null || !EntityMetadataCache.exists(entity)) {
			return null;
		}
		MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
		DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(ENTITY));
		o.set("id", entity);
		o.set("number", entity);
		o.set("name", type.getDisplayName().toString());
		return o;
	}

	static DynamicObject[] load(List<?> ids) {
		List<DynamicObject> rows = new ArrayList<>();
		for (Object id : ids) {
			DynamicObject o = get(id == null ? null : id.toString());
			if (o != null) {
				rows.add(o);
			}
		}
		return rows.toArray(new DynamicObject[rows.size()]);
	}

	/** The ids of the object types that meet the filters (on id, number or name: =, in, like). */
	static List<Object> queryIds(QFilter[] filters, int top) {
		List<Object> ids = new ArrayList<>();
		for (String entity : ORM.listEntities()) {
			DynamicObject o = get(entity);
			boolean ok = true;
			for (QFilter f : filters == null ? new QFilter[0] : filters) {
				ok &= f == null || matches(f, o);
			}
			if (ok && (top <= 0 || ids.size() < top)) {
				ids.add(entity);
			}
		}
		return ids;
	}

	private static boolean matches(QFilter f, DynamicObject o) {
		boolean ok = compare(f, o);
		for (QFilterNest nest : f.getNests(false)) {
			ok = "or".equalsIgnoreCase(nest.getOp().trim()) ? ok || matches(nest.getFilter(), o) : ok && matches(nest.getFilter(), o);
		}
		return ok;
	}

	private static boolean compare(QFilter f, DynamicObject o) {
		String v = String.valueOf(o.get(f.getProperty()));
		String cp = f.getCP() == null ? "=" : f.getCP().trim().toLowerCase();
		Object value = f.getValue();
		switch (cp) {
		case "=":
			return v.equals(String.valueOf(value));
		case "<>":
		case "!=":
			return !v.equals(String.valueOf(value));
		case "in":
			for (Object x : value instanceof Collection ? (Collection<?>) value : value instanceof Object[] ? java.util.Arrays.asList((Object[]) value) : java.util.Collections.singletonList(value)) {
				if (v.equals(String.valueOf(x))) {
					return true;
				}
			}
			return false;
		case "like":
			return v.matches(String.valueOf(value).replace("%", ".*").replace("_", "."));
		default:
			throw new IllegalArgumentException("unknown filter operator " + f.getCP() + " on object types");
		}
	}
}
