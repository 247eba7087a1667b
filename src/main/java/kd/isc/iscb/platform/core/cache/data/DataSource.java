/*
 * Wraps one isc_data_source record. get loads it by id and throws IscBizException when no record
 * exists. getAllByDbLink loads every record whose dblink matches the link id, ordered by id, with
 * only the id, number, name and dblink fields. Each instance only holds its record and reads from
 * it.
 */
package kd.isc.iscb.platform.core.cache.data;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 数据源（集成系统 isc_data_source）及其连接配置
 */
public class DataSource {
	private final DynamicObject obj;

	private DataSource(DynamicObject obj) {
		this.obj = obj;
	}

	/**
	 * The single-record load takes no field list, unlike getAllByDbLink.
	 */
	public static DataSource get(long id) {
		DynamicObject obj = BusinessDataServiceHelper.loadSingle(id, "isc_data_source");
		if (obj == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("数据源（%s）不存在。", "DataSource_0",
					"isc-iscb-platform-formplugin"), id));
		}
		return new DataSource(obj);
	}

	/** 连接配置上的全部数据源 */
	public static List<DataSource> getAllByDbLink(long linkId) {
		List<DataSource> list = new ArrayList<DataSource>();
		for (DynamicObject obj : BusinessDataServiceHelper.load("isc_data_source", "id,number,name,dblink",
				new QFilter[] { new QFilter("dblink", "=", linkId) }, "id")) {
			list.add(new DataSource(obj));
		}
		return list;
	}

	/** 数据源（id、number、name、dblink） */
	public DynamicObject getConfig() {
		return obj;
	}

	/** 数据源的连接配置 id，没有时为 0 */
	public long getDbLink() {
		DynamicObject link = obj.getDynamicObject("dblink");
		// The link's primary key is cast to Long, so it must be a Long; 0 stands for no link.
		return link == null ? 0L : (Long) link.getPkValue();
	}
}
