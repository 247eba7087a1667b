// Stand-in for the host platform's licence service (kd.bos). No licence can be had on this machine:
// the service refuses every question, for every caller and at every date. The tenant holds no
// licence of any product, and no data centre has a licence group.
package kd.bos.license;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class LicenseServiceHelper {

	/** The licence the tenant holds for a product (number, name, mode, counts, expiry): none. */
	public static Map<String, Object> getTenantLicense(String product) {
		return null;
	}

	/** The product's licence groups allotted to the tenant's data centres, one map each: none. */
	public static List<Map<String, Object>> getLicenseGroups(String product) {
		return Collections.emptyList();
	}
}
