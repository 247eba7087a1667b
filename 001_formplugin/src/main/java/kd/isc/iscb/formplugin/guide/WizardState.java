/*
 * Names the states of a wizard step, and refreshWizardByClick sends the chosen constant's name to
 * the wizard control.
 */
package kd.isc.iscb.formplugin.guide;

public enum WizardState {

    wait,
    process,
    finish,
    error


}
