// Stand-in for the host platform's metadata cache (kd.bos): entity definitions from
// entities/<id>.json on the class path ("extends": another form's definition it adds to). An entity
// with no definition is unknown, as on the host; the form layer opens a form with no definition with an
// empty one (getFormType).
package kd.bos.entity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.KDBizException;

public class EntityMetadataCache {
	private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

	@SuppressWarnings("unchecked")
	public static <T extends MainEntityType> T getDataEntityType(String name) {
		if (!exists(name)) {
			throw new KDBizException("实体元数据 " + name + " 不存在。");
		}
		return (T) TYPES.computeIfAbsent(name, EntityMetadataCache::load);
	}

	/** The type of a form: its entity's, an empty one for a form with no definition. */
	public static MainEntityType getFormType(String formId) {
		return TYPES.computeIfAbsent(formId, EntityMetadataCache::load);
	}

	public static boolean exists(String name) {
		return EntityMetadataCache.class.getClassLoader().getResource("entities/" + name + ".json") != null;
	}

	private static MainEntityType load(String name) {
		return new MainEntityType(name, definition(name));
	}

	/** The definition; one that "extends" another form's entity has its table, fields and entries, and its controls too. */
	private static JSONObject definition(String name) {
		try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream("entities/" + name + ".json")) {
			if (in == null) {
				return new JSONObject();
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			JSONObject def = JSON.parseObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
			String base = def.getString("extends");
			if (base == null) {
				return def;
			}
			JSONObject merged = definition(base);
			for (String key : def.keySet()) {
				if (merged.get(key) instanceof JSONObject && def.get(key) instanceof JSONObject) {
					merged.getJSONObject(key).putAll(def.getJSONObject(key));
				} else {
					merged.put(key, def.get(key));
				}
			}
			return merged;
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
