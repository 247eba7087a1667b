// Stand-in for the host platform's cell style of a grid (kd.bos).
package kd.bos.entity.report;

public class CellStyle {
	private int row;
	private String fieldKey;
	private String foreColor;

	public void setRow(int row) {
		this.row = row;
	}

	public void setFieldKey(String fieldKey) {
		this.fieldKey = fieldKey;
	}

	public void setForeColor(String foreColor) {
		this.foreColor = foreColor;
	}

	@Override
	public String toString() {
		return fieldKey + "[" + row + "]=" + foreColor;
	}
}
