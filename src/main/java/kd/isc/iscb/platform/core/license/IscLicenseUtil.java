/*
 * Answers licence checks from the tenant licence in LicenseCache: whether a connection holds a
 * licence, and whether a resource has a solution licence through IscResourceLicenseUtil.
 */
package kd.isc.iscb.platform.core.license;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.license.n.LicenseCache;
import kd.isc.iscb.platform.core.license.n.TenantInfo;

/**
 * 集成云许可的检查
 */
public class IscLicenseUtil {

	public static TenantInfo getTenantLicenseInfo() {
		return LicenseCache.getTenant();
	}

	/** 重新向平台读取许可 */
	public static void refreshCache() {
		LicenseCache.refreshTenant2();
	}

	/** 连接占用了许可，且许可未到期 */
	public static boolean hasLicense(long linkId) {
		// An expired tenant licence gives false before any read. Otherwise only license_info is
		// loaded and must equal "yes", and a missing connection gives false.
		if (getTenantLicenseInfo().isExpired()) {
			return false;
		}
		DynamicObject link = BusinessDataServiceHelper.loadSingle(linkId, "isc_database_link", "license_info");
		return link != null && "yes".equals(link.getString("license_info"));
	}

	/** 资源有方案许可 */
	public static boolean resHasLicense(String entity, long id) {
		return IscResourceLicenseUtil.hasLicense(entity, id);
	}
}
