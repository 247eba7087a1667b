// Stand-in for the host platform's chart data item (kd.bos).
package kd.bos.form.chart;

public class ItemValue {
	private final String name;
	private final int value;

	/**
	 * This stub drops the color, unlike kd.bos, which keeps it.
	 */
	public ItemValue(String name, int value, String color) {
		this.name = name;
		this.value = value;
	}

	@Override
	public String toString() {
		return name + "=" + value;
	}
}
