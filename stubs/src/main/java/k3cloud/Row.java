// Part of the K3Cloud ERP stand-in (k3cloud.K3CloudServer): a row of a bill (its head, an entry row or a
// sub-head): its id, sequence and values by field key (any case).
package k3cloud;

import java.util.Map;
import java.util.TreeMap;

class Row {
	long id;
	int seq;
	final Map<String, Object> values = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);

	Row(long id, int seq) {
		this.id = id;
		this.seq = seq;
	}

	Row copy() {
		Row r = new Row(id, seq);
		r.values.putAll(values);
		return r;
	}
}
