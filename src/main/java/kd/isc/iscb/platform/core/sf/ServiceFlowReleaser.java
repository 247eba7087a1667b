package kd.isc.iscb.platform.core.sf;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;

/**
 * 服务流程的发布：已发布的流程保存在 isc_service_flow_r
 */
public class ServiceFlowReleaser {
	/**
	 * 已发布流程的流程图
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> getDiagramJson(long releasedId) {
		DynamicObject released = BusinessDataServiceHelper.loadSingle(releasedId, "isc_service_flow_r", "diagram");
		if (released == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("已发布的流程(%s)不存在。", "ServiceFlowReleaser_0",
					"isc-iscb-platform-formplugin"), releasedId));
		}
		return (Map<String, Object>) Json.toObject(released.getString("diagram"));
	}
}
