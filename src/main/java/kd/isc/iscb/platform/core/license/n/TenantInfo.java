/*
 * Parses the tenant license map and the list of license group maps into per-account AccountInfo
 * objects, grouping rows by account_id in first-seen order. Tenant-level getters read keys of the
 * license map, while the used-license total is summed across every group of every account.
 * getCurrentAccount takes the caller's account id from the request context and falls back to one
 * shared group-less AccountInfo.
 */
package kd.isc.iscb.platform.core.license.n;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.isc.iscb.util.dt.D;

/**
 * 租户的集成云许可：平台许可服务给出的许可与各数据中心的许可分组。没有许可时许可数为 0，且已到期。
 */
public class TenantInfo {
	/** 没有许可时的到期日 */
	private static final String NO_LICENSE_DATE = "1970-01-01";

	private final Map<String, Object> license;
	private final Map<String, AccountInfo> accounts = new LinkedHashMap<String, AccountInfo>();
	private AccountInfo noGroupAccount;

	TenantInfo(Map<String, Object> license, List<Map<String, Object>> groups) {
		// A null license becomes an empty map, so every getter can read keys without a null check.
		this.license = license == null ? Collections.<String, Object>emptyMap() : license;
		for (Map<String, Object> g : groups) {
			String id = D.s(g.get("account_id"));
			// The first row of an account creates it with that row's account_name; later rows with
			// the same account_id only add groups, and a second row with the same category
			// replaces the earlier group.
			AccountInfo account = accounts.get(id);
			if (account == null) {
				account = new AccountInfo(id, D.s(g.get("account_name")));
				accounts.put(id, account);
			}
			GroupInfo group = new GroupInfo(account, g);
			account.getGroups().put(group.getCategory(), group);
		}
	}

	/** 当前数据中心的许可；数据中心没有许可分组时也有，只是没有分组 */
	public synchronized AccountInfo getCurrentAccount() {
		String id = RequestContext.get().getAccountId();
		AccountInfo account = accounts.get(id);
		if (account == null) {
			// Created once and reused, so repeated calls return the same object and its cached
			// connection map; it keeps the account id of the call that created it.
			if (noGroupAccount == null) {
				noGroupAccount = new AccountInfo(id, null);
			}
			account = noGroupAccount;
		}
		return account;
	}

	public Map<String, AccountInfo> getAccounts() {
		return accounts;
	}

	public String getGroupNumber() {
		return D.s(license.get("group_number"));
	}

	public String getGroupName() {
		return D.s(license.get("group_name"));
	}

	public String getCalcType() {
		return D.s(license.get("calc_type"));
	}

	public String getFileType() {
		return D.s(license.get("file_type"));
	}

	public String getRegion() {
		return D.s(license.get("region"));
	}

	public String getLicenseVersion() {
		return D.s(license.get("license_version"));
	}

	public boolean iscxEnabled() {
		return D.x(license.get("iscx_enabled"));
	}

	public int getTotalLicenseCount() {
		return D.i(license.get("license_count"));
	}

	/**
	 * The sum comes from the groups, not from the tenant total, so getUnusedLicenseCount goes
	 * negative when the groups report more used licenses than license_count allows.
	 */
	public int getUsedLicenseCount() {
		int used = 0;
		for (AccountInfo account : accounts.values()) {
			for (GroupInfo group : account.getGroups().values()) {
				used += group.getUsedLicenseCount();
			}
		}
		return used;
	}

	public int getUnusedLicenseCount() {
		return getTotalLicenseCount() - getUsedLicenseCount();
	}

	/** 方案许可数 */
	public int getResourceLicenseCount() {
		return D.i(license.get("resource_license_count"));
	}

	/** 到期日 yyyy-MM-dd */
	public String getExpiredDate() {
		String date = D.s(license.get("expired_date"));
		return date == null ? NO_LICENSE_DATE : date;
	}

	/** 到期日当天结束后即已到期 */
	public boolean isExpired() {
		// Reads the clock on every call, so a cached TenantInfo becomes expired without a refresh.
		return D.t(getExpiredDate()).getTime() + 24 * 3600 * 1000L <= System.currentTimeMillis();
	}
}
