package kd.isc.iscb.platform.core.connector.k3cloud.setter;

import java.util.Map;

/**
 * 星空单据保存报文（Model）中一个字段的赋值：按字段的数据类型把集成数据的值转为星空接收的值
 */
public interface K3CloudSetter {

	/**
	 * @param modelDataMap 星空保存报文的 Model
	 * @param cloudDataMap 集成数据中的字段与值
	 */
	void setObjValue(Map<String, Object> modelDataMap, Map.Entry<String, Object> cloudDataMap);
}
