/*
 * Caches one TenantInfo in a volatile field. getTenant returns it, or loads it on first use.
 * refreshTenant2 always reloads the license and groups and replaces the cached value.
 */
package kd.isc.iscb.platform.core.license.n;

import kd.bos.license.LicenseServiceHelper;

/**
 * 租户许可的缓存：向平台的许可服务读取
 */
public class LicenseCache {
	/** 集成云在平台许可中的产品编码 */
	private static final String PRODUCT = "isc";
	private static volatile TenantInfo tenant;

	public static TenantInfo getTenant() {
		TenantInfo t = tenant;
		return t == null ? refreshTenant2() : t;
	}

	/** 重新向平台读取许可 */
	public static TenantInfo refreshTenant2() {
		TenantInfo t = new TenantInfo(LicenseServiceHelper.getTenantLicense(PRODUCT), LicenseServiceHelper.getLicenseGroups(PRODUCT));
		tenant = t;
		return t;
	}
}
