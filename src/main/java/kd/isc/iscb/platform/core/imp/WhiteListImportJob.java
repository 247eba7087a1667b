/*
 * Import job that skips whitelist entries already present locally and leaves every other omit
 * decision to AbstractImportJob.
 */
package kd.isc.iscb.platform.core.imp;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

/**
 * 白名单导入：白名单（isc_white_list）本地已有的，许可状态正常，不再导入；其余资源照常导入
 */
public class WhiteListImportJob extends AbstractImportJob {

	public WhiteListImportJob(long billId, String title) {
		super(Factory.class, billId, title);
	}

	@Override
	@SuppressWarnings("unchecked")
	protected String getOmitReason(String op, String entity, Object id, String trace) {
		// The number comes from the trace parsed as a JSON map, and the local lookup tries the id
		// first and then that number; a null trace or no local match falls through to the default
		// reason.
		if ("isc_white_list".equals(entity) && trace != null && FileResourceUtil.findLocal(entity, id,
				D.s(((java.util.Map<String, Object>) Json.toObject(trace)).get("number"))) != null) {
			return ResManager.loadKDString("此白名单在当前环境中许可状态为正常，无需导入", "WhiteListImportJob_0", "isc-iscb-platform-formplugin");
		}
		return super.getOmitReason(op, entity, id, trace);
	}

	public static class Factory extends BaseFactory {
		public Factory() {
			// Rebuilt from the billId parameter, with isc_dts_imp as the owner entity.
			super("isc_dts_imp", info -> new WhiteListImportJob(D.l(info.getParams().get("billId")), info.getTitle()));
		}
	}
}
