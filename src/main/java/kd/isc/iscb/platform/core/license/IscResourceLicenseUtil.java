/*
 * Keeps a lazily loaded set of licensed resources keyed "type:id", taken in list order up to the
 * tenant's solution licence count; clearCache drops the set so the next check reloads it.
 */
package kd.isc.iscb.platform.core.license;

import java.sql.Connection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import kd.bos.db.tx.TX;
import kd.isc.iscb.platform.core.license.n.LicenseCache;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;

/**
 * 方案许可名单（isc_lic_resource）：按加入名单的先后，方案许可数以内的资源有许可
 */
public class IscResourceLicenseUtil {
	private static volatile Set<String> licensed;

	/** 同步许可状态：重新向平台读取方案许可数 */
	public static void syncLicenseState() {
		LicenseCache.refreshTenant2();
	}

	public static void clearCache() {
		licensed = null;
	}

	public static boolean hasLicense(String type, long id) {
		Set<String> set = licensed;
		if (set == null) {
			set = load();
			licensed = set;
		}
		// The key must match exactly the type and id as joined in load, e.g. "isc_x:12".
		return set.contains(type + ':' + id);
	}

	private static Set<String> load() {
		Set<String> set = new HashSet<String>();
		int count = LicenseCache.getTenant().getResourceLicenseCount();
		Connection cn = TX.getConnection("ISCB", true);
		try {
			for (DataRow row : DbUtil.executeList(cn, "select ftype, fresourceid from t_isc_lic_resource order by fcreated_time, fid",
					Collections.emptyList(), Collections.emptyList())) {
				// The cap is checked before each add, so a count of 2 with rows A, B and C
				// licenses A and B. A count of 0 licenses nothing, and a repeated row does not use
				// up a place.
				if (set.size() >= count) {
					break;
				}
				set.add(D.s(row.get("ftype")) + ':' + D.l(row.get("fresourceid")));
			}
			return set;
		} finally {
			DbUtil.close(cn);
		}
	}
}
