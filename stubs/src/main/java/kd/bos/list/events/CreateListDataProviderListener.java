// Stand-in for the host platform's list data provider listener (kd.bos).
package kd.bos.list.events;

import kd.bos.form.events.BeforeCreateListDataProviderArgs;

public interface CreateListDataProviderListener {
	void createListDataProvider(BeforeCreateListDataProviderArgs e);
}
