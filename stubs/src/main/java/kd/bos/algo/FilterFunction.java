// Stand-in for the host platform's data set filter (kd.bos.algo).
package kd.bos.algo;

public abstract class FilterFunction {
	public abstract boolean test(Row row);
}
