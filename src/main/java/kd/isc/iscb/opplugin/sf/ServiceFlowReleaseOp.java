/*
 * For the release operation only, calls ServiceFlowReleaser.releaseDefine for each selected flow
 * in turn. A runtime failure becomes an IscBizException naming the flow number and the cascaded
 * message.
 */
package kd.isc.iscb.opplugin.sf;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.isc.iscb.platform.core.sf.ServiceFlowReleaser;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 服务流程的发布操作（release）：逐个校验并发布所选的服务流程
 */
public class ServiceFlowReleaseOp extends AbstractOperationServicePlugIn {

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		if (!"release".equals(e.getOperationKey())) {
			return;
		}
		for (DynamicObject flow : e.getDataEntities()) {
			// The first failure ends the loop, so flows after it are not attempted in this call.
			try {
				ServiceFlowReleaser.releaseDefine(D.l(flow.getPkValue()));
			} catch (RuntimeException ex) {
				// The original exception is kept as the cause, while the message carries
				// StringUtil.getCascadeMessage of it.
				throw new IscBizException(String.format(ResManager.loadKDString("服务流程 %1$s 发布失败：%2$s", "ServiceFlowReleaseOp_0",
						"isc-iscb-platform-formplugin"), flow.getString("number"), StringUtil.getCascadeMessage(ex)), ex);
			}
		}
	}
}
