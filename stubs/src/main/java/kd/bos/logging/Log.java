// Stand-in for the host platform's log (kd.bos): to standard error.
package kd.bos.logging;

public class Log {
	private final String name;

	Log(String name) {
		this.name = name;
	}

	public void info(String msg) {
		System.err.println("INFO " + name + ": " + msg);
	}

	public void warn(String msg) {
		System.err.println("WARN " + name + ": " + msg);
	}

	public void warn(String msg, Throwable e) {
		warn(msg + ": " + e);
	}

	public void error(String msg, Throwable e) {
		System.err.println("ERROR " + name + ": " + msg + ": " + e);
	}
}
