// Stand-in for the host platform's ways to show a form (kd.bos).
package kd.bos.form;

public enum ShowType {
	Floating, InContainer, InCurrentForm, MainNewTabPage, Modal, NewWindow, NonModal
}
