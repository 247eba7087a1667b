package kd.isc.iscb.platform.core.apic;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 外部 API（isc_apic_for_external_api）的定义：所属集成系统（group）、编码、名称
 */
public class ExternalApiMeta {
	private final DynamicObject obj;

	private ExternalApiMeta(DynamicObject obj) {
		this.obj = obj;
	}

	public static ExternalApiMeta get(long id) {
		DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(id, "isc_apic_for_external_api");
		if (obj == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("外部 API（%s）不存在。", "ExternalApiMeta_0",
					"isc-iscb-platform-formplugin"), id));
		}
		return new ExternalApiMeta(obj);
	}

	public DynamicObject getDynamicObject() {
		return obj;
	}
}
