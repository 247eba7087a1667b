/*
 * Tests a connection configuration and records the outcome as S or F on the link record. It
 * reports the outcome to the user and, in guide mode, to the parent wizard page through its page
 * cache.
 */
package kd.isc.iscb.formplugin.dc;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.IFormView;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.dt.D;

/**
 * 测试连接配置：结果记入连接的状态（S 成功，F 失败）并告诉用户；向导中同时告诉向导页面
 */
public class DatabaseLinkUtil {

	/** 连接配置 dataEntity，没有时按 params 中的 id */
	public static void testConnection(Map<String, Object> params, IFormView view, DynamicObject dataEntity) {
		long id = dataEntity != null ? D.l(dataEntity.getPkValue()) : D.l(params.get("id"));
		// Starts as F so that any exception leaves a failure for the finally block to record.
		String state = "F";
		// Paired with the pop in finally, so it is undone on both success and failure.
		ConnectionManager.pushResLicense(true);
		try (ConnectionWrapper cn = ConnectionManager.getConnection(id)) {
			cn.getFactory().test(cn);
			state = "S";
			view.showSuccessNotification(ResManager.loadKDString("连接成功。", "DatabaseLinkUtil_0", "isc-iscb-platform-formplugin"));
		} catch (Exception e) {
			FormOpener.showErrorMessage(view, e);
		} finally {
			ConnectionManager.popResLicense();
			DB.execute(DBRoute.of("ISCB"), "update t_isc_database_link set fstate = ? where fid = ?", new Object[] { state, id });
			if (dataEntity != null) {
				dataEntity.set("state", state);
				view.updateView("state");
			}
			if (D.x(params.get("is_guide_mode"))) {
				// The wizard page reads teststate as the text true or false.
				view.getParentView().getPageCache().put("teststate", String.valueOf("S".equals(state)));
			}
		}
	}
}
