// Stand-in for the host platform's event loading the client metadata of controls a plug-in adds to a
// form (kd.bos): the source is the form's show parameter; each item is {"id": <control key>, ...}.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

public class LoadCustomControlMetasArgs extends EventObject {
	private static final long serialVersionUID = 1L;
	private final List<Map<String, Object>> items = new ArrayList<>();

	public LoadCustomControlMetasArgs(Object source) {
		super(source);
	}

	public List<Map<String, Object>> getItems() {
		return items;
	}
}
