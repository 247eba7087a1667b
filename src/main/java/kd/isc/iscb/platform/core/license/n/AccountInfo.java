package kd.isc.iscb.platform.core.license.n;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 数据中心的许可：各类别的许可分组
 */
public class AccountInfo {
	private final String accountId;
	private final String accountName;
	private final Map<GroupCategory, GroupInfo> groups = new LinkedHashMap<GroupCategory, GroupInfo>();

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
}
