// Stand-in for the host platform's ISV information (kd.bos): the developer's name.
package kd.bos.isv;

public class ISVInfo {
	private final String name;

	public ISVInfo(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
