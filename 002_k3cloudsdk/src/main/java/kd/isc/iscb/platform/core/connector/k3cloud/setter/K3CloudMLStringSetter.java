/*
 * Rewrites a map-shaped multilingual value as a list of Key/Value maps, then puts it into the
 * model under the same key. Any other value, null included, is put unchanged.
 */
package kd.isc.iscb.platform.core.connector.k3cloud.setter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 多语言文本字段：多语言值（zh_CN、en_US、zh_TW 到文本）转为星空的 [{"Key": 2052, "Value": 文本}, ...]，
 * 文本或已是星空格式的值不变
 */
public class K3CloudMLStringSetter implements K3CloudSetter {
	/**
	 * Only these three locale keys are converted.
	 */
	private static final Map<String, Integer> LCIDS = new HashMap<String, Integer>(4);

	static {
		LCIDS.put("zh_CN", 2052);
		LCIDS.put("en_US", 1033);
		LCIDS.put("zh_TW", 3076);
	}

	@Override
	public void setObjValue(Map<String, Object> modelDataMap, Map.Entry<String, Object> cloudDataMap) {
		Object value = cloudDataMap.getValue();
		if (value instanceof Map) {
			List<Map<String, Object>> texts = new ArrayList<Map<String, Object>>(3);
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
				// Keys are matched by their String.valueOf text, and unknown locales and null
				// texts are dropped. E.g. {zh_CN: A, fr_FR: B} yields one item with Key 2052 and
				// Value A.
				Integer lcid = LCIDS.get(String.valueOf(e.getKey()));
				if (lcid != null && e.getValue() != null) {
					Map<String, Object> text = new HashMap<String, Object>(2);
					text.put("Key", lcid);
					text.put("Value", e.getValue());
					texts.add(text);
				}
			}
			// A map with nothing usable becomes null rather than an empty list.
			value = texts.isEmpty() ? null : texts;
		}
		modelDataMap.put(cloudDataMap.getKey(), value);
	}
}
