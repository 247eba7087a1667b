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

	/** A message whose {} are the arguments in turn. */
	public void info(String format, Object... args) {
		StringBuilder sb = new StringBuilder();
		int from = 0;
		for (Object arg : args) {
			int at = format.indexOf("{}", from);
			if (at < 0) {
				break;
			}
			sb.append(format, from, at).append(arg);
			from = at + 2;
		}
		info(sb.append(format.substring(from)).toString());
	}

	public void warn(String msg) {
		System.err.println("WARN " + name + ": " + msg);
	}

	public void warn(Throwable e) {
		warn(String.valueOf(e));
	}

	public void warn(String msg, Throwable e) {
		warn(msg + ": " + e);
	}

	public void error(String msg, Throwable e) {
		System.err.println("ERROR " + name + ": " + msg + ": " + e);
	}
}
