// Stand-in for the host platform's data set column (kd.bos.algo): its name, lower case.
package kd.bos.algo;

public class Field {
	private final String name;

	public Field(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
