// Stand-in for the host platform's message kinds (kd.bos).
package kd.bos.form;

public enum MessageTypes {
	Default, Commit
}
