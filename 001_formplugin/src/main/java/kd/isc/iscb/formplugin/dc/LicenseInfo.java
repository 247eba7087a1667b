/*
 * Exposes the current tenant's integration licence details as the script system variable
 * LicenseInfo, returned as a map that keeps its keys in insertion order.
 */
package kd.isc.iscb.formplugin.dc;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.script.ScriptContext;

import kd.isc.iscb.platform.core.license.IscLicenseUtil;
import kd.isc.iscb.platform.core.license.n.TenantInfo;
import kd.isc.iscb.util.script.core.SysVariable;

/**
 * 脚本测试工具的系统变量 LicenseInfo：当前租户的集成云许可（平台许可服务给出的）
 */
public class LicenseInfo implements SysVariable {
	@Override
	public String name() {
		return LicenseInfo.class.getSimpleName();
	}

	@Override
	public Object eval(ScriptContext ctx) {
		TenantInfo tenant = IscLicenseUtil.getTenantLicenseInfo();
		// 12 is only the initial capacity; the map receives 14 entries and grows as needed.
		Map<String, Object> data = new LinkedHashMap<>(12);
		data.put("groupNumber", tenant.getGroupNumber());
		data.put("groupName", tenant.getGroupName());
		data.put("calcType", tenant.getCalcType());
		data.put("fileType", tenant.getFileType());
		data.put("region", tenant.getRegion());
		data.put("licenseVersion", tenant.getLicenseVersion());
		data.put("iscxEnabled", tenant.iscxEnabled());
		data.put("totalLicenseCount", tenant.getTotalLicenseCount());
		data.put("usedLicenseCount", tenant.getUsedLicenseCount());
		data.put("unusedLicenseCount", tenant.getUnusedLicenseCount());
		data.put("resourceLicenseCount", tenant.getResourceLicenseCount());
		data.put("expiredDate", tenant.getExpiredDate());
		data.put("expired", tenant.isExpired());
		// Only the account keys are exposed, not their mapped values.
		data.put("accounts", tenant.getAccounts().keySet());
		return data;
	}
}
