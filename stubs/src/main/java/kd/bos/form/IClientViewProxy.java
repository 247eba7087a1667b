// Stand-in for the host platform's client proxy (kd.bos): actions sent to the browser, properties
// of a control set on the client, methods of a control called on the client.
package kd.bos.form;

import java.util.Map;

public interface IClientViewProxy {
	void addAction(String action, Map<String, Object> params);

	void setFieldProperty(String key, String property, Object value);

	void invokeControlMethod(String key, String methodName, Object... args);

	/** The client state of a grid or list: its page. */
	kd.bos.form.control.AbstractGrid.GridState getEntryState(String key);
}
