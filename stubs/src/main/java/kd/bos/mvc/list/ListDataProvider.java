// Stand-in for the host platform's list data provider (kd.bos): the rows of the list's entity
// that meet its filters, through the ORM.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.list.QueryResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ListDataProvider {
	private String entityId;
	private List<QFilter> filters = new ArrayList<>();
	private final QueryResult queryResult = new QueryResult();

	public void setEntityId(String entityId) {
		this.entityId = entityId;
	}

	public void setFilters(List<QFilter> filters) {
		this.filters = filters;
	}

	public QueryResult getQueryResult() {
		return queryResult;
	}

	public DynamicObjectCollection getData(int start, int limit) {
		// the list's own row type: the entity's fields, to which a plug-in may add columns of its own
		DynamicObjectType rowType = new DynamicObjectType(entityId);
		rowType.getProperties().addAll(EntityMetadataCache.getDataEntityType(entityId).getProperties());
		DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
		DynamicObject[] all = BusinessDataServiceHelper.load(entityId, "id", filters.toArray(new QFilter[filters.size()]), "id");
		for (int i = start; i < all.length && i < start + limit; i++) {
			rows.add(all[i]);
		}
		return rows;
	}
}
