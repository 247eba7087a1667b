// Stand-in for the host platform's combo field editor (kd.bos): its items.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

public class ComboEdit extends FieldEdit {
	public void setComboItems(List<ComboItem> items) {
		record("items", items == null ? new ArrayList<ComboItem>() : new ArrayList<>(items));
	}
}
