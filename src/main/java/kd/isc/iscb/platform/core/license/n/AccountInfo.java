/*
 * Holds one data center's license groups, keyed by category in insertion order, which TenantInfo
 * fills while parsing. It also lazily builds, on the first lookup, a map from each row of
 * isc_database_link to a ConnectionInfo with no license number, and reuses that map afterwards.
 */
package kd.isc.iscb.platform.core.license.n;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 数据中心的许可：各类别的许可分组，及数据中心各连接（本库的连接配置）的许可
 */
public class AccountInfo {
	private final String accountId;
	private final String accountName;
	private final Map<GroupCategory, GroupInfo> groups = new LinkedHashMap<GroupCategory, GroupInfo>();
	private Map<Long, ConnectionInfo> connections;

	AccountInfo(String accountId, String accountName) {
		this.accountId = accountId;
		this.accountName = accountName;
	}

	public String getAccountId() {
		return accountId;
	}

	public String getAccountName() {
		return accountName;
	}

	public Map<GroupCategory, GroupInfo> getGroups() {
		return groups;
	}

	/** 连接的许可；读取许可之后才新建的连接没有，为 null */
	public synchronized ConnectionInfo getSystemConnection(long id) {
		// The object lock makes racing first callers query isc_database_link only once; later
		// calls read the same map.
		if (connections == null) {
			// 平台许可服务的分组只有许可数，没有分给连接的许可号：各连接都不占许可
			connections = new HashMap<Long, ConnectionInfo>();
			for (DynamicObject link : QueryServiceHelper.query("isc_database_link", "id", null)) {
				connections.put(link.getLong("id"), new ConnectionInfo(null));
			}
		}
		return connections.get(id);
	}
}
