// Stand-in for the host platform's progress bar (kd.bos): while started, the host's timer ticks
// call its progress listeners (the runner's `progress` command is one tick).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {
	private final List<ProgresssListener> listeners = new ArrayList<>();

	public void addProgressListener(ProgresssListener listener) {
		listeners.add(listener);
	}

	public List<ProgresssListener> getProgressListeners() {
		return listeners;
	}

	public void start() {
		record("started", true);
	}

	public void stop() {
		record("started", false);
	}

	public void setPercent(int percent) {
		record("percent", percent);
	}

	public boolean isStarted() {
		return Boolean.TRUE.equals(getState().get("started"));
	}
}
