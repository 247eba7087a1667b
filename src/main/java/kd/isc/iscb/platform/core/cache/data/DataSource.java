package kd.isc.iscb.platform.core.cache.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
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

	public static DataSource get(long id) {
		DynamicObject obj = BusinessDataServiceHelper.loadSingle(id, "isc_data_source");
		if (obj == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("数据源（%s）不存在。", "DataSource_0",
					"isc-iscb-platform-formplugin"), id));
		}
		return new DataSource(obj);
	}

	/** 数据源的连接配置 id，没有时为 0 */
	public long getDbLink() {
		DynamicObject link = obj.getDynamicObject("dblink");
		return link == null ? 0L : (Long) link.getPkValue();
	}
}
