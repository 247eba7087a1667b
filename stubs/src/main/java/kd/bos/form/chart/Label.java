// Stand-in for the host platform's chart label (kd.bos).
package kd.bos.form.chart;

public class Label {
	public void setPosition(Position position) {
	}

	public void setShow(boolean show) {
	}
}
