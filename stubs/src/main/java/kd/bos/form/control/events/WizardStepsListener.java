// Stand-in for the host platform's wizard step listener (kd.bos).
package kd.bos.form.control.events;

public interface WizardStepsListener {
	void update(StepEvent e);
}
