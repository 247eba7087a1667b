// Stand-in for the host platform's form view (kd.bos): what a plug-in asks of the screen.
package kd.bos.form;

import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
	<T extends Control> T getControl(String key);

	FormShowParameter getFormShowParameter();

	IDataModel getModel();

	IPageCache getPageCache();

	String getPageId();

	String getEntityId();

	IFormView getParentView();

	IFormView getMainView();

	IFormView getView(String pageId);

	IFormView getViewNoPlugin(String pageId);

	<T> T getService(Class<T> type);

	OperationResult invokeOperation(String operateKey);

	OperationResult invokeOperation(String operateKey, OperateOption option);

	void openUrl(String url);

	void returnDataToParent(Object data);

	void close();

	void cacheFormShowParameter();

	void sendFormAction(IFormView view);

	void createControlIndex(List<Control> controls);

	void setEnable(Boolean enable, String... keys);

	void setEnable(Boolean enable, int row, String... keys);

	void setVisible(Boolean visible, String... keys);

	void setStatus(OperationStatus status);

	void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener);

	void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener);

	void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener,
			java.util.Map<Integer, String> buttons, String customValue);

	void showErrorNotification(String msg);

	void showTipNotification(String msg);

	void showTipNotification(String msg, Integer millis);

	void showSuccessNotification(String msg);

	void showSuccessNotification(String msg, Integer millis);

	void showMessage(String msg);

	void showMessage(String msg, String detail, MessageTypes type);

	void showRobotMessage(String msg, int type);

	void showForm(FormShowParameter parameter);

	void updateView();

	void updateView(String key);
}
