// Stand-in for the host platform's upload listener of an attachment panel (kd.bos): told when the
// user uploads a file and when a file is removed; each callback is empty unless a plug-in overrides it.
package kd.bos.form.control.events;

public interface UploadListener {
	default void upload(UploadEvent evt) {
	}

	default void afterUpload(UploadEvent evt) {
	}

	default void remove(UploadEvent evt) {
	}

	default void afterRemove(UploadEvent evt) {
	}
}
