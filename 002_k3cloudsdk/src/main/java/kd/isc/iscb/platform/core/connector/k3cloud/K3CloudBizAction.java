/*
 * Scans a property type map for its primary key entry.
 */
package kd.isc.iscb.platform.core.connector.k3cloud;

import java.util.List;
import java.util.Map;

/**
 * 星空连接器的单据操作
 */
public class K3CloudBizAction {

	/**
	 * 属性类型表（属性名 -> [数据类型, 数据模型, 是否主键]）中的主键属性，没有时为 null
	 */
	public static String getPrimaryKey(Map<Object, List<Object>> dataTypeMap) {
		for (Map.Entry<Object, List<Object>> entry : dataTypeMap.entrySet()) {
			// Index 2 of each value list holds the key flag. Only Boolean.TRUE matches, and the
			// first match in map iteration order wins.
			if (Boolean.TRUE.equals(entry.getValue().get(2))) {
				return entry.getKey().toString();
			}
		}
		return null;
	}
}
