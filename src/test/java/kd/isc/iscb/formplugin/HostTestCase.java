package kd.isc.iscb.formplugin;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.function.Supplier;

import kd.bos.mvc.form.FormView;
import kd.bos.runner.Runner;
import kd.isc.iscb.platform.core.connector.ConnectionManager;

/** Drives plug-ins through the runner, as a user would, and keeps what it printed. */
public abstract class HostTestCase {
	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	/**
	 * Autoflush is on, so what a command prints is in bytes before run() reads it back.
	 */
	protected final Runner runner = new Runner(new PrintStream(bytes, true));

	/** Runs the commands; returns what they printed. */
	protected String run(String... commands) {
		// Output left from earlier calls is dropped, so only these commands' output is returned.
		bytes.reset();
		for (String c : commands) {
			runner.run(c);
		}
		return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
	}

	/** Runs the commands behind the licence check: the flag of a licensed resource pushed around them, as the plug-ins push it (ConnectionManager.pushResLicense). */
	protected String licensed(String... commands) {
		return licensed(() -> run(commands));
	}

	/** Calls behind the licence check (connections opened in the call, and in the jobs it submits, serve a licensed resource). */
	public static <T> T licensed(Supplier<T> call) {
		ConnectionManager.pushResLicense(true);
		try {
			return call.get();
		} finally {
			// Popped in finally, so a failing call leaves no licence flag pushed for later calls
			// on this thread.
			ConnectionManager.popResLicense();
		}
	}

	protected FormView view() {
		return runner.current();
	}

	protected Object value(String field) {
		return view().getModel().getValue(field);
	}

	protected Object state(String control, String property) {
		return view().getControl(control).getState().get(property);
	}
}
