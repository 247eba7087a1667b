/*
 * Recognises the fixed values $src_id and $md5 after trimming and lower-casing, so " $SRC_ID "
 * also matches.
 */
package kd.isc.iscb.platform.core.dc.e;

import kd.isc.iscb.util.misc.StringUtil;

/**
 * 字段映射的固定值中的标识字段：不是常量，而是由源数据生成的、能标识一行数据的值，
 * $src_id 为源数据的主键值，$md5 为源数据主键值的 MD5（目标以它为候选键时应建索引）
 */
public class DataCopyParam {
	public static final String SRC_ID = "$src_id";
	public static final String MD5 = "$md5";

	public static boolean isIdentifierField(String fixedValue) {
		String v = StringUtil.toLowerCase(fixedValue == null ? null : fixedValue.trim());
		return SRC_ID.equals(v) || MD5.equals(v);
	}
}
