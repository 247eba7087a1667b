// Stand-in for the host platform's metadata service (kd.bos): the client metadata of a form, as
// JSON {"id": form, "items": [{"id": key, "caption": key}, ...]}, its items those of
// FormMetadataCache.getRootControl in the same order.
package kd.bos.service.metadata;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.form.FormMetadataCache;
import kd.bos.form.control.Control;

public class MetadataService {
	public String loadClientFormMeta(String formId) {
		List<Map<String, Object>> items = new ArrayList<>();
		for (Control c : FormMetadataCache.getRootControl(formId).getItems()) {
			Map<String, Object> item = new LinkedHashMap<>();
			item.put("id", c.getKey());
			// the definitions give no captions: a field is shown by its key
			item.put("caption", c.getKey());
			items.add(item);
		}
		Map<String, Object> meta = new LinkedHashMap<>();
		meta.put("id", formId);
		meta.put("items", items);
		return JSON.toJSONString(meta);
	}
}
