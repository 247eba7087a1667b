// Stand-in for the host platform's batch of entry rows (kd.bos): the fields, then one array of values
// a row, that IDataModel.batchCreateNewEntryRow adds to an entry.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.List;

public class TableValueSetter {
	private final List<String> fields = new ArrayList<>();
	private final List<Object[]> rows = new ArrayList<>();

	public TableValueSetter(String... fields) {
		for (String f : fields) {
			this.fields.add(f);
		}
	}

	/**
	 * The values are ignored in this stub and only the field name is added, so row values come
	 * from addRow alone, unlike the host's setter, which keeps them for the field.
	 */
	public void addField(String field, Object... values) {
		fields.add(field);
	}

	public void addRow(Object... values) {
		rows.add(values);
	}

	public List<String> getFields() {
		return fields;
	}

	public List<Object[]> getRows() {
		return rows;
	}
}
