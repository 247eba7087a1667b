/*
 * Exposes an integration data source to scripts as a connection provider. A per-thread map from
 * data-source id to connection acts as the pool. createConnectionPool opens it, getConnection
 * fills it lazily, and disposeConnectionPool closes each pooled connection and clears the thread
 * slot. The create and dispose calls are meant to bracket one execution on one thread.
 */
package kd.isc.iscb.platform.core.sf.res;

import java.util.HashMap;
import java.util.Map;

import kd.isc.iscb.platform.core.cache.data.DataSource;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.platform.core.sf.Resource;
import kd.isc.iscb.platform.core.sf.parser.ResourceCategory;

/**
 * 集成系统（数据源）资源：脚本经其系统连接访问数据，如 query_list(数据源, sql)。
 * 连接取自当前线程的连接池：同一次执行中同一数据源只打开一个连接，执行结束（disposeConnectionPool）时关闭；
 * 没有连接池时每次取连接都新开，由调用者关闭。
 */
public class DataSourceResource extends Resource {
	private static final ThreadLocal<Map<Long, ConnectionWrapper>> POOL = new ThreadLocal<Map<Long, ConnectionWrapper>>();

	public DataSourceResource(long id, String number, String name) {
		super(id, number, name);
	}

	@Override
	public ResourceCategory getCategory() {
		return ResourceCategory.ISC_DATA_SOURCE;
	}

	/** 当前线程开始一次执行：其后取得的数据源连接留在池中复用 */
	public static void createConnectionPool() {
		// A second call keeps the existing pool and its connections.
		if (POOL.get() == null) {
			POOL.set(new HashMap<Long, ConnectionWrapper>());
		}
	}

	/** 当前线程的执行结束：关闭池中的连接 */
	public static void disposeConnectionPool() {
		Map<Long, ConnectionWrapper> pool = POOL.get();
		// The slot is cleared before closing, so the thread no longer sees the pool even if a
		// close call throws.
		POOL.remove();
		if (pool != null) {
			for (ConnectionWrapper cn : pool.values()) {
				ConnectorUtil.close(cn);
			}
		}
	}

	/** 数据源的系统连接 */
	public ConnectionWrapper getConnection() {
		Map<Long, ConnectionWrapper> pool = POOL.get();
		if (pool == null) {
			return ConnectionManager.getConnection(DataSource.get(getId()).getDbLink());
		}
		ConnectionWrapper cn = pool.get(getId());
		// Only the first request for an id on this thread opens a connection; later requests
		// return the pooled one.
		if (cn == null) {
			cn = ConnectionManager.getConnection(DataSource.get(getId()).getDbLink());
			pool.put(getId(), cn);
		}
		return cn;
	}
}
