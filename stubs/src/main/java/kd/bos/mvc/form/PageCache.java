// Stand-in for the host platform's page cache (kd.bos): a map per page.
package kd.bos.mvc.form;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IPageCache;

public class PageCache implements IPageCache {
	private final Map<String, String> values = new HashMap<>();

	@Override
	public String get(String key) {
		return values.get(key);
	}

	@Override
	public void put(String key, String value) {
		values.put(key, value);
	}

	@Override
	public void remove(String key) {
		values.remove(key);
	}

	@Override
	public void batchRemove(List<String> keys) {
		for (String key : keys) {
			values.remove(key);
		}
	}
}
