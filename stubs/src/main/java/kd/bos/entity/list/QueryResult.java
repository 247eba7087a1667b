// Stand-in for the host platform's list query result (kd.bos): the counts a provider reports.
package kd.bos.entity.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QueryResult {
	/**
	 * This stub drops the value it is given, unlike kd.bos, which keeps it.
	 */
	public void setCollection(DynamicObjectCollection collection) {
	}

	public void setDataCount(int dataCount) {
	}

	public void setBillDataCount(int count) {
	}
}
