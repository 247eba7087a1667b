package kd.isc.iscb.platform.core.connector;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 连接器：一类连接（isc_connection_type 的 factory_class）的连接方式
 */
public interface ConnectionFactory {

	/** 按连接配置（isc_database_link）创建连接 */
	ConnectionWrapper create(DynamicObject cfg);

	/** 测试连接，不通时抛出带原因的异常 */
	void test(ConnectionWrapper cn);

	/** 是否支持远程部署连接器 */
	boolean supportsRemoteDeploy();

	/** 是否支持事件触发 */
	default boolean supportsEvent() {
		return false;
	}
}
