// Stand-in for the host platform's chart alignment (kd.bos).
package kd.bos.form.chart;

public enum Position {
	inside, outside
}
