/*
 * Puts D.l of the entry's value into the model under the same key. It puts null for a null or
 * empty-string value.
 */
package kd.isc.iscb.platform.core.connector.k3cloud.setter;

import java.util.Map;

import kd.isc.iscb.util.dt.D;

/**
 * 长整数字段；空值（null 或空文本）仍为空
 */
public class K3CloudLongSetter implements K3CloudSetter {

	@Override
	public void setObjValue(Map<String, Object> modelDataMap, Map.Entry<String, Object> cloudDataMap) {
		Object value = cloudDataMap.getValue();
		modelDataMap.put(cloudDataMap.getKey(), value == null || "".equals(value) ? null : (Object) D.l(value));
	}
}
