/*
 * Answers whether an entity name is one of six fixed resource types that may be built without a
 * license, by an exact, case-sensitive HashSet lookup.
 */
package kd.isc.iscb.platform.core.license;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * 白名单：可以构建白名单（免许可运行）的资源类型
 */
public class IscWhiteListUtil {
	private static final Set<String> BUILD_WHITELIST_TYPES = new HashSet<String>(Arrays.asList("isc_service_flow",
			"isc_metadata_schema", "isc_data_copy", "isc_apic_script", "isc_apic_webapi", "isc_apic_by_meta_schema"));

	public static boolean isBuildWhitelistType(String entity) {
		return BUILD_WHITELIST_TYPES.contains(entity);
	}
}
