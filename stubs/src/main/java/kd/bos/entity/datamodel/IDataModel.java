// Stand-in for the host platform's data model of a form (kd.bos).
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

/**
 * Declares fewer methods than kd.bos, whose IDataModel also has batchCreateNewEntryRow and
 * createNewEntryRow.
 */
public interface IDataModel {
	DynamicObject getDataEntity();

	DynamicObject getDataEntity(boolean includeEntry);

	MainEntityType getDataEntityType();

	Object getValue(String key);

	Object getValue(String key, int row);

	void setValue(String key, Object value);

	void setValue(String key, Object value, int row);

	DynamicObjectCollection getEntryEntity(String entryKey);

	DynamicObject getEntryRowEntity(String entryKey, int row);

	int getEntryCurrentRowIndex(String entryKey);

	void deleteEntryData(String entryKey);

	void setDataChanged(boolean changed);

	void updateCache();

	void updateEntryCache(DynamicObjectCollection rows);
}
