// Part of the K3Cloud ERP stand-in (k3cloud.K3CloudServer): a bill or base data row of a form as the ERP keeps
// it: its id, field values by field key (the document status FDocumentStatus among them), entry rows and
// sub-head rows.
package k3cloud;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

class Bill extends Row {
	/** entry key -> rows; sub-head key -> its row */
	final Map<String, List<Row>> entries = new TreeMap<String, List<Row>>(String.CASE_INSENSITIVE_ORDER);
	final Map<String, Row> subheads = new TreeMap<String, Row>(String.CASE_INSENSITIVE_ORDER);

	Bill(long id) {
		super(id, 0);
	}

	/** a copy to change: a failed save leaves the bill as it was */
	Bill copy() {
		Bill b = new Bill(id);
		b.values.putAll(values);
		for (Map.Entry<String, List<Row>> e : entries.entrySet()) {
			List<Row> rows = new ArrayList<Row>();
			for (Row r : e.getValue()) {
				rows.add(r.copy());
			}
			b.entries.put(e.getKey(), rows);
		}
		for (Map.Entry<String, Row> e : subheads.entrySet()) {
			b.subheads.put(e.getKey(), e.getValue().copy());
		}
		return b;
	}

	List<Row> rows(String entry) {
		List<Row> rows = entries.get(entry);
		return rows == null ? new ArrayList<Row>() : rows;
	}
}
