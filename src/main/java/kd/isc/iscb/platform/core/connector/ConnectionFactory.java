package kd.isc.iscb.platform.core.connector;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.except.IscBizException;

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

	/** 连接上的集成对象：名称与种类 */
	default Map<String, MetaType> getMetaList(ConnectionWrapper cn) {
		throw unsupported();
	}

	/**
	 * 集成对象的信息：第一项是它自己，其后是它的分录等下级对象。每项有 full_name、name、title、type、table_name
	 * 与属性 props（name、label、data_type、data_schema、is_primary_key、required）
	 */
	default List<Map<String, Object>> getEntityInfo(ConnectionWrapper cn, String name) {
		throw unsupported();
	}

	/** 能否从连接同步这个集成对象 */
	default boolean hasMetaData(String fullName, String type, ConnectionWrapper cn) {
		return false;
	}

	static IscBizException unsupported() {
		return new IscBizException(ResManager.loadKDString("该连接类型不支持读取元数据。", "ConnectionFactory_0", "isc-iscb-platform-formplugin"));
	}
}
