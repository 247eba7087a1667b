/*
 * Exposes one license group record from the platform license service as typed getters over its raw
 * map, each getter reading one key through D. The category key is resolved when the object is
 * built, so a value naming no GroupCategory constant makes the constructor throw.
 */
package kd.isc.iscb.platform.core.license.n;

import java.util.Map;

import kd.isc.iscb.util.dt.D;

/**
 * 数据中心一个类别的许可分组：平台记录的许可与连接的使用情况
 */
public class GroupInfo {
	private final GroupCategory category;
	private final AccountInfo account;
	private final Map<String, Object> group;

	GroupInfo(AccountInfo account, Map<String, Object> group) {
		this.account = account;
		this.group = group;
		this.category = GroupCategory.valueOf(D.s(group.get("category")));
	}

	public GroupCategory getCategory() {
		return category;
	}

	public AccountInfo getAccount() {
		return account;
	}

	public int getLicenseCount() {
		return D.i(group.get("license_count"));
	}

	public int getUsedLicenseCount() {
		return D.i(group.get("used_count"));
	}

	public int getConnectionCount() {
		return D.i(group.get("connection_count"));
	}

	public int getWithLicenseConnectionCount() {
		return D.i(group.get("with_license_count"));
	}

	public int getWithoutLicenseConnectionCount() {
		return D.i(group.get("without_license_count"));
	}

	public int getFreeConnectionCount() {
		return D.i(group.get("free_count"));
	}
}
