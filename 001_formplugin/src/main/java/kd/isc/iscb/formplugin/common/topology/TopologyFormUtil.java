/*
 * Builds the tab title for a topology view from a key holding an entity and an id separated by a
 * comma.
 */
package kd.isc.iscb.formplugin.common.topology;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.util.dt.D;

/**
 * 资源拓扑图界面
 */
public class TopologyFormUtil {

	/** 拓扑图页签的标题；key 为“实体,id” */
	public static String getName(String key) {
		// The key must contain a comma; the text before the first comma is the entity and
		// everything after it is the id.
		int comma = key.indexOf(',');
		String entity = key.substring(0, comma);
		String id = key.substring(comma + 1);
		DynamicObject row = QueryServiceHelper.queryOne(entity, "name,number", new QFilter[] { new QFilter("id", "=", D.l(id)) });
		// When no row matches, the raw id text is shown instead of name(number).
		String name = row == null ? id : row.getString("name") + '(' + row.getString("number") + ')';
		return String.format(ResManager.loadKDString("拓扑图 - %s", "TopologyFormUtil_0", "isc-iscb-platform-formplugin"), name);
	}
}
