package kd.isc.iscb.formplugin;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import kd.bos.mvc.form.FormView;
import kd.bos.runner.Runner;

/** Drives plug-ins through the runner, as a user would, and keeps what it printed. */
public abstract class HostTestCase {
	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	protected final Runner runner = new Runner(new PrintStream(bytes, true));

	/** Runs the commands; returns what they printed. */
	protected String run(String... commands) {
		bytes.reset();
		for (String c : commands) {
			runner.run(c);
		}
		return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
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
