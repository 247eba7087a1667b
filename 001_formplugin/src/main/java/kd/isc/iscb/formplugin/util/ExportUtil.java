/*
 * Cancels export operations on a list, after showing a tip, when the selection is larger than
 * MAX_COUNT rows.
 */
package kd.isc.iscb.formplugin.util;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;

/**
 * 列表的导出：一次最多导出 100 行
 */
public class ExportUtil {
	private static final int MAX_COUNT = 100;

	/** 导出操作（操作编码以 export 开头）选中超过 100 行时取消 */
	public static void limitCount(IFormView view, BeforeDoOperationEventArgs evt) {
		String key = ((AbstractOperate) evt.getSource()).getOperateKey();
		// A null key or one not starting with export is never limited. The test is strictly
		// greater, so 100 selected rows still export and 101 are cancelled.
		if (key != null && key.startsWith("export") && evt.getListSelectedData().size() > MAX_COUNT) {
			view.showTipNotification(String.format(ResManager.loadKDString("单次最多导出%s行!", "ExportUtil_0", "isc-iscb-platform-formplugin"), MAX_COUNT));
			evt.setCancel(true);
		}
	}
}
