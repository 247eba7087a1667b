// Stand-in for the host platform's client proxy (kd.bos): actions sent to the browser.
package kd.bos.form;

import java.util.Map;

public interface IClientViewProxy {
	void addAction(String action, Map<String, Object> params);
}
