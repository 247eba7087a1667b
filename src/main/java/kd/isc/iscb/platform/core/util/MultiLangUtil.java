/*
 * Reduces a localized value to one string: a LocaleString gives its locale value, a map is
 * searched by language key, and anything else becomes text through D.s.
 */
package kd.isc.iscb.platform.core.util;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.isc.iscb.util.dt.D;

/**
 * 多语言文本
 */
public class MultiLangUtil {
	private static final String LANG = "zh_CN";

	/** 当前语言（中文）的文本：多语言的 Map 取 zh_CN，没有时取第一个非空的；其余取其文本 */
	public static String getMultiLangValue(Object value) {
		if (value instanceof LocaleString) {
			return ((LocaleString) value).getLocaleValue();
		}
		if (!(value instanceof Map)) {
			return D.s(value);
		}
		Map<?, ?> map = (Map<?, ?>) value;
		Object text = map.get(LANG);
		for (Object v : map.values()) {
			// text is replaced only while null, so a non-null zh_CN entry wins, else the first
			// non-null value in map iteration order: {"en_US":"A"} gives "A".
			text = text == null ? v : text;
		}
		return D.s(text);
	}
}
