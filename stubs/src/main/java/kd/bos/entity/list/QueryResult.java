// Stand-in for the host platform's list query result (kd.bos).
package kd.bos.entity.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QueryResult {
	private DynamicObjectCollection collection;
	private int dataCount;

	public DynamicObjectCollection getCollection() {
		return collection;
	}

	public void setCollection(DynamicObjectCollection collection) {
		this.collection = collection;
	}

	public int getDataCount() {
		return dataCount;
	}

	public void setDataCount(int dataCount) {
		this.dataCount = dataCount;
	}

	public void setBillDataCount(int count) {
	}
}
