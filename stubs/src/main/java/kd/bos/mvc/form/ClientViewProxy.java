// Stand-in for the host platform's client proxy of a view (kd.bos): an action is something the user
// sees; a property or a method call of a control on the client is recorded on the control.
package kd.bos.mvc.form;

import java.util.Arrays;
import java.util.Map;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Control;

public class ClientViewProxy implements IClientViewProxy {
	private final FormView view;

	public ClientViewProxy(FormView view) {
		this.view = view;
	}

	@Override
	public void addAction(String action, Map<String, Object> params) {
		view.see("client action " + action + ": " + params);
	}

	@Override
	public void setFieldProperty(String key, String property, Object value) {
		Control c = view.getControl(key);
		if (c != null) {
			c.getState().put(property, value);
		}
	}

	@Override
	public kd.bos.form.control.AbstractGrid.GridState getEntryState(String key) {
		return new kd.bos.form.control.AbstractGrid.GridState(view.getControl(key));
	}

	@Override
	public void invokeControlMethod(String key, String methodName, Object... args) {
		Control c = view.getControl(key);
		if (c != null) {
			c.getState().put(methodName, args.length == 1 ? args[0] : Arrays.asList(args));
		}
	}
}
