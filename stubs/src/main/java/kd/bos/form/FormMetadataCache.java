// Stand-in for the host platform's form metadata (kd.bos): a form's configuration.
package kd.bos.form;

public class FormMetadataCache {
	public static FormConfig getFormConfig(String formId) {
		return new FormConfig();
	}
}
