// Stand-in for the host platform's search box (kd.bos).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {
	private final List<SearchEnterListener> enterListeners = new ArrayList<>();

	public void addEnterListener(SearchEnterListener listener) {
		enterListeners.add(listener);
	}

	public List<SearchEnterListener> getEnterListeners() {
		return enterListeners;
	}

	public String getSearchKey() {
		return (String) getState().get("searchKey");
	}

	public void setSearchKey(String searchKey) {
		record("searchKey", searchKey);
	}
}
