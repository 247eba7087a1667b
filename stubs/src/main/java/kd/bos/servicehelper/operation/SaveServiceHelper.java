// Stand-in for the host platform's save service (kd.bos): inserts or updates the rows with their
// entries in the H2 database (kd.bos.orm.ORM); a row without id gets one from IDService.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;

public class SaveServiceHelper {
	public static Object[] save(DynamicObject[] dataEntities) {
		ORM.save(dataEntities, false);
		Object[] pks = new Object[dataEntities.length];
		for (int i = 0; i < pks.length; i++) {
			pks[i] = dataEntities[i].getPkValue();
		}
		return pks;
	}
}
