// Stand-in for the host platform's confirmation kinds (kd.bos).
package kd.bos.form;

public enum ConfirmTypes {
	Default, Delete, Save
}
