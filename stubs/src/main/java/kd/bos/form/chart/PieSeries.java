// Stand-in for the host platform's pie series (kd.bos): its data items.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.List;

public class PieSeries {
	private final List<ItemValue> data = new ArrayList<>();

	public List<ItemValue> getData() {
		return data;
	}

	public void addData(ItemValue item) {
		data.add(item);
	}

	public void setLabel(Label label) {
	}

	public void setPropValue(String name, Object value) {
	}

	public void setRadius(String inner, String outer) {
	}
}
