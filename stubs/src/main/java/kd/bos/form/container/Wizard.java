// Stand-in for the host platform's wizard control (kd.bos): a step bar; the current step and its
// status, and the listeners told when the user clicks a step (the runner's `step` command).
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.WizardStepsListener;

public class Wizard extends Container {
	private final List<WizardStepsListener> listeners = new ArrayList<>();

	public void addWizardStepsListener(WizardStepsListener listener) {
		listeners.add(listener);
	}

	public List<WizardStepsListener> getWizardStepsListeners() {
		return listeners;
	}

	/** {currentStep: index, currentStatus: wait|process|finish|error} */
	public void setWizardCurrentStep(Map<String, Object> currentStep) {
		record("currentStep", currentStep.get("currentStep"));
		record("currentStatus", currentStep.get("currentStatus"));
	}
}
