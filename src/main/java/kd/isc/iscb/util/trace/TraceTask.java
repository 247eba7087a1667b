/*
 * invoke delegates to run and returns null, while run throws unless overridden, so a subclass must
 * override one of the two.
 */
package kd.isc.iscb.util.trace;

/**
 * 在跟踪中执行的工作：没有结果时重写 run()，有结果时重写 invoke()
 */
public abstract class TraceTask {

	public void run() {
		throw new UnsupportedOperationException(getClass().getName() + ".run()");
	}

	public Object invoke() throws Exception {
		run();
		return null;
	}
}
