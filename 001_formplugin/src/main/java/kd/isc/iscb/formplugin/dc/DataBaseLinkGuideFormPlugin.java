/*
 * Runs a four-step wizard for setting up a database link inside one host page: choose a link type,
 * edit and save the link, deploy or test it, then set up a notification. The page-cache key
 * "current_mode" records the step. afterDoOperation sends next, previous and close to handlers
 * that change the mode, open the matching child form into the "mainpane" container, and then call
 * setCurrentVisibleAndEnable to update the step markers and buttons. Steps that would lose work
 * first ask a Yes/No question, and confirmCallBack acts on the answer. The keys "teststate" and
 * "message_id" are read here but never written in this class.
 */
package kd.isc.iscb.formplugin.dc;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.isc.iscb.platform.core.connector.DatabaseType;
import kd.isc.iscb.util.dt.D;

public class DataBaseLinkGuideFormPlugin extends AbstractFormPlugin implements DataBaseLinkGuideConst {
	/**
	 * These keys name both the operations matched in afterDoOperation and the button controls
	 * enabled or hidden in setCurrentVisibleAndEnable.
	 */
	private static final String LASTSTEP = "laststep";
	private static final String NEXTSTEP = "nextstep";

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		// Any operation other than these three is passed to the base class only.
		String op = args.getOperateKey();
		if (NEXTSTEP.equals(op)) {
			dealForwardMode();
		} else if (LASTSTEP.equals(op)) {
			dealReturnMode();
		} else if ("close".equals(op)) {
			dealCloseOp();
		}
	}

	/**
	 * Each mode gets its own warning text, and every branch uses callback id "close", so a Yes
	 * closes the view. In "link_message_form" or an unset mode no prompt is shown and nothing
	 * happens. The close button is hidden in that step anyway.
	 */
	private void dealCloseOp() {
		String currentMode = getView().getPageCache().get("current_mode");
		if ("select_link".equals(currentMode)) {
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("close", this);
			getView().showConfirm(ResManager.loadKDString("未编辑连接配置信息，退出后将不保存本次连接配置向导化操作，是否继续？",
					"DataBaseLinkGuideFormPlugin_0", "isc-iscb-platform-formplugin", new Object[0]),
					MessageBoxOptions.YesNo, confirmCallBacks);
		} else if ("edit_link".equals(currentMode)) {
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("close", this);
			getView().showConfirm(ResManager.loadKDString("此操作将会丢失未保存的数据并关闭页面，是否继续?",
					"DataBaseLinkGuideFormPlugin_1", "isc-iscb-platform-formplugin", new Object[0]),
					MessageBoxOptions.YesNo, confirmCallBacks);
		} else if ("view_link_form".equals(currentMode) || "test_link".equals(currentMode)
				|| "deploy_link".equals(currentMode)) {
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("close", this);
			getView().showConfirm(
					ResManager.loadKDString("退出后可再次勾选该连接配置，并点击“向导新增”按钮继续编辑连接配置信息，是否继续？",
							"DataBaseLinkGuideFormPlugin_2", "isc-iscb-platform-formplugin", new Object[0]),
					MessageBoxOptions.YesNo, confirmCallBacks);
		}
	}

	/**
	 * Moves back one step. From edit or view, going back to type selection waits for a confirm.
	 * Deploy and test both return to the view step. From the message step the target depends on
	 * the type: for example "eas" goes to deploy_link and "mysql" goes to test_link. In
	 * select_link nothing changes, and the button is disabled there.
	 */
	private void dealReturnMode() {
		String currentMode = getView().getPageCache().get("current_mode");
		String linkTypeNumber = D.s(getView().getPageCache().get("linkTypeNumber"));
		if ("edit_link".equals(currentMode) || "view_link_form".equals(currentMode)) {
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("select_link", this);
			getView().showConfirm(ResManager.loadKDString("此操作将会丢失未保存的数据，重新选择连接类型，是否继续?",
					"DataBaseLinkGuideFormPlugin_3", "isc-iscb-platform-formplugin", new Object[0]),
					MessageBoxOptions.YesNo, confirmCallBacks);
		} else if ("deploy_link".equals(currentMode) || "test_link".equals(currentMode)) {
			getView().getPageCache().put("current_mode", "view_link_form");
			showViewLinkForm(linkTypeNumber);
		} else if ("link_message_form".equals(currentMode)) {
			if ("eas".equals(linkTypeNumber) || "ierp".equals(linkTypeNumber)) {
				getView().getPageCache().put("current_mode", "deploy_link");
				showDeployForm();
			} else {
				getView().getPageCache().put("current_mode", "test_link");
				showViewLinkForm(linkTypeNumber);
			}
		}
		// In the confirm branch the mode is still unchanged at this point, so this only re-applies
		// the current step's layout; confirmCallBack refreshes it again after a Yes.
		setCurrentVisibleAndEnable();
	}

	/**
	 * Opens the saved link read-only. DatabaseType.getForm maps the type number to a form id, and
	 * the cached link id is the primary key. The view_link_form and test_link steps both use this
	 * same form and differ only in the cached mode.
	 */
	private void showViewLinkForm(String linkTypeNumber) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("is_guide_mode", Boolean.valueOf(true));
		params.put("update", D.x(getView().getPageCache().get("update")));
		BillShowParameter param = new BillShowParameter();
		param.setFormId(DatabaseType.getForm(linkTypeNumber));
		param.setPkId(getView().getPageCache().get("wizard_data_base_link_id"));
		param.setCustomParams(params);
		param.setParentPageId(getView().getPageId());
		param.setStatus(OperationStatus.VIEW);
		param.getOpenStyle().setShowType(ShowType.InContainer);
		param.getOpenStyle().setTargetKey("mainpane");
		StyleCss css = new StyleCss();
		css.setWidth("100%");
		css.setHeight("580px");
		param.getOpenStyle().setInlineStyleCss(css);
		getView().showForm(param);
	}

	private void showMessageForm() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("link", getView().getPageCache().get("wizard_data_base_link_id"));
		params.put("is_guide_mode", Boolean.valueOf(true));
		BillShowParameter param = new BillShowParameter();
		param.setFormId("isc_link_notification");
		param.setCustomParams(params);
		// A value of 0 means no notification exists yet, so no primary key is set and the
		// notification form opens without a record.
		long messageID = D.l(getView().getPageCache().get("message_id"));
		if (messageID != 0L) {
			param.setPkId(Long.valueOf(messageID));
		}
		param.setParentPageId(getView().getPageId());
		param.getOpenStyle().setShowType(ShowType.InContainer);
		param.getOpenStyle().setTargetKey("mainpane");
		StyleCss css = new StyleCss();
		css.setWidth("100%");
		css.setHeight("580px");
		param.getOpenStyle().setInlineStyleCss(css);
		getView().showForm(param);
	}

	/**
	 * Moves forward one step. From select_link, the edit form opens only if exactly one type is
	 * selected. Edit mode never advances here: the user must save in the child form. From the view
	 * step, "eas" and "ierp" go to deployment and other types go to testing. From deploy or test,
	 * showMessage allows the last step only after a successful test.
	 */
	private void dealForwardMode() {
		String mode = getView().getPageCache().get("current_mode");
		if ("select_link".equals(mode)) {
			showEditLinkForm();
		} else if ("edit_link".equals(mode)) {
			getView().showTipNotification(
					ResManager.loadKDString("请先保存连接配置。", "DataBaseLinkGuideFormPlugin_4", "isc-iscb-platform-formplugin",
							new Object[0]));
		} else if ("view_link_form".equals(mode)) {
			String linkTypeNumber = D.s(getView().getPageCache().get("linkTypeNumber"));
			if ("eas".equals(linkTypeNumber) || "ierp".equals(linkTypeNumber)) {
				getView().getPageCache().put("current_mode", "deploy_link");
				showDeployForm();
			} else {
				getView().getPageCache().put("current_mode", "test_link");
				showViewLinkForm(linkTypeNumber);
			}
		} else if ("deploy_link".equals(mode)) {
			showMessage(ResManager.loadKDString("当前连接未测试成功，请完成部署后再进行测试。",
					"DataBaseLinkGuideFormPlugin_5", "isc-iscb-platform-formplugin", new Object[0]));
		} else if ("test_link".equals(mode)) {
			showMessage(ResManager.loadKDString("当前连接未测试成功。", "DataBaseLinkGuideFormPlugin_6",
					"isc-iscb-platform-formplugin", new Object[0]));
		}
		setCurrentVisibleAndEnable();
	}

	/**
	 * Entry to the final step depends on the cached "teststate" flag. When the flag is not set,
	 * the step-specific tip is shown and the mode stays as it is.
	 */
	private void showMessage(String tips) {
		if (D.x(getView().getPageCache().get("teststate"))) {
			getView().getPageCache().put("current_mode", "link_message_form");
			showMessageForm();
		} else {
			getView().showTipNotification(tips);
		}
	}

	/**
	 * Finds the type list on the chooser page through the page id that showSelectLinkTypeForm
	 * cached, so that method must have run first. Selecting none or several rows gives the same
	 * tip.
	 */
	private void showEditLinkForm() {
		String pageId = getView().getPageCache().get("select_page_id");
		BillList billList = (BillList) getView().getView(pageId).getControl("billlistap");
		ListSelectedRowCollection listSelectedRowCollection = billList.getSelectedRows();
		if (listSelectedRowCollection.size() == 1) {
			// Every new edit pass is flagged as an update before the edit form opens.
			getView().getPageCache().put("update", "true");
			openEditLinkForm(listSelectedRowCollection);
		} else {
			getView().showTipNotification(
					ResManager.loadKDString("请先选择连接类型。", "DataBaseLinkGuideFormPlugin_7", "isc-iscb-platform-formplugin",
							new Object[0]));
		}
	}

	/**
	 * Only delegates to the base class.
	 */
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
	}

	/**
	 * Starts or restarts the wizard at type selection. This form is 700px tall, while the other
	 * child forms use 580px.
	 */
	private void showSelectLinkTypeForm() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("is_guide_mode", Boolean.valueOf(true));
		FormShowParameter param = new FormShowParameter();
		param.setFormId("isc_database_link_chose");
		param.setCustomParams(params);
		param.setParentPageId(getView().getPageId());
		param.getOpenStyle().setShowType(ShowType.InContainer);
		param.getOpenStyle().setTargetKey("mainpane");
		FormConfig fc = FormMetadataCache.getFormConfig("isc_database_link_chose");
		fc.setWidth(new LocaleString("100%"));
		fc.setHeight(new LocaleString("700px"));
		param.setFormConfig(fc);
		getView().showForm(param);

		// Clears the per-link state so a restarted pass cannot reuse an earlier link id, test
		// result or message id.
		getView().getPageCache().batchRemove(Arrays.asList(new String[] { "linkTypeID", "linkTypeNumber",
				"wizard_data_base_link_id", "teststate", "message_id" }));
		getView().getPageCache().put("current_mode", "select_link");
		// The page id is stored after showForm so showEditLinkForm can later reach the chooser's
		// list control.
		getView().getPageCache().put("select_page_id", param.getPageId());
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Sets a first-step layout right away; setCurrentVisibleAndEnable at the end replaces it
		// with the chosen mode's layout.
		getView().setVisible(Boolean.valueOf(true), new String[] { "steped1" });
		getView().setVisible(Boolean.valueOf(false),
				new String[] { "step1", "steped2", "steped3", "steped4" });
		getView().getPageCache().put("update", "true");
		Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
		if (params.get("wizard_data_base_link_id") != null) {
			getView().getPageCache().put("wizard_data_base_link_id",
					D.s(params.get("wizard_data_base_link_id")));
			getView().getPageCache().put("linkTypeNumber", D.s(params.get("linkTypeNumber")));
			getView().getPageCache().put("current_mode", "view_link_form");
			getView().getPageCache().put("update", D.s(params.get("update")));
			showViewLinkForm(D.s(params.get("linkTypeNumber")));
		} else {
			showSelectLinkTypeForm();
		}
		setCurrentVisibleAndEnable();
	}

	/**
	 * Only the first selected row is used; its number is the link type and its primary key is
	 * passed as "dum_link". For "eas" an extra information message is shown before the form opens.
	 * The form opens in ADDNEW status, and the mode becomes edit_link only after showForm is
	 * called.
	 */
	private void openEditLinkForm(ListSelectedRowCollection listSelectedRowCollection) {
		Map<String, Object> params = new HashMap<String, Object>();
		String number = listSelectedRowCollection.get(0).getNumber();
		if ("eas".equals(number)) {
			getView().showMessage(ResManager.loadKDString(
					"首次配置EAS连接系统，需要按照苍穹的版本号，下载对应的连接器部署包并正确拷贝至EAS目录下。详细内容请参考：https://support.example/article/14205?productLineId=29&isKnowledge=2",
					"DataBaseLinkGuideFormPlugin_9", "isc-iscb-platform-formplugin", new Object[0]));
		}
		getView().getPageCache().put("linkTypeNumber", number);
		params.put("number", number);
		params.put("dum_link", listSelectedRowCollection.get(0).getPrimaryKeyValue());
		params.put("is_guide_mode", Boolean.valueOf(true));
		params.put("update", D.x(getView().getPageCache().get("update")));
		BillShowParameter param = new BillShowParameter();
		param.setFormId(DatabaseType.getForm(number));
		param.setCustomParams(params);
		param.setParentPageId(getView().getPageId());
		param.setStatus(OperationStatus.ADDNEW);
		param.getOpenStyle().setShowType(ShowType.InContainer);
		param.getOpenStyle().setTargetKey("mainpane");
		StyleCss css = new StyleCss();
		css.setWidth("100%");
		css.setHeight("580px");
		param.getOpenStyle().setInlineStyleCss(css);
		getView().showForm(param);
		getView().getPageCache().put("current_mode", "edit_link");
	}

	/**
	 * Both confirmations need Yes. No, or any other callback id, leaves the wizard unchanged. Yes
	 * on "select_link" restarts the selection step and then refreshes the buttons.
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		if (evt.getResult() == MessageBoxResult.Yes && "select_link".equals(evt.getCallBackId())) {
			showSelectLinkTypeForm();
			setCurrentVisibleAndEnable();
		} else if (evt.getResult() == MessageBoxResult.Yes && "close".equals(evt.getCallBackId())) {
			getView().close();
		}
	}

	/**
	 * Opens the deploy-and-test form for eas and ierp links and passes the cached link id under
	 * the key "id".
	 */
	private void showDeployForm() {
		Object id = getView().getPageCache().get("wizard_data_base_link_id");
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("id", id);
		params.put("is_guide_mode", Boolean.valueOf(true));
		FormShowParameter param = new FormShowParameter();
		param.setFormId("isc_connector_deploy_test");
		param.setCustomParams(params);
		param.setParentPageId(getView().getPageId());
		param.getOpenStyle().setShowType(ShowType.InContainer);
		param.getOpenStyle().setTargetKey("mainpane");
		StyleCss css = new StyleCss();
		css.setWidth("100%");
		css.setHeight("580px");
		param.getOpenStyle().setInlineStyleCss(css);
		getView().showForm(param);
	}

	/**
	 * Each mode shows the "steped" marker for the current step and hides its plain "step" marker,
	 * while later steps keep their plain markers. For example, view_link_form shows steped2,
	 * step3, step4 and finishlogo1, and hides step2, steped1 and finish. An unknown mode changes
	 * nothing.
	 */
	private void setCurrentVisibleAndEnable() {
		String mode = getView().getPageCache().get("current_mode");
		if ("select_link".equals(mode)) {
			getView().setEnable(Boolean.valueOf(false), new String[] { "laststep" });
			getView().setEnable(Boolean.valueOf(true), new String[] { "nextstep" });
			getView().setVisible(Boolean.valueOf(true),
					new String[] { "steped1", "step2", "step3", "step4", "close", "nextstep" });
			getView().setVisible(Boolean.valueOf(false),
					new String[] { "step1", "steped2", "steped3", "steped4", "laststep", "finish", "finishlogo1",
							"finishlogo2", "finishlogo3" });
		} else if ("edit_link".equals(mode) || "view_link_form".equals(mode)) {
			getView().setEnable(Boolean.valueOf(true), new String[] { "laststep" });
			getView().setEnable(Boolean.valueOf(true), new String[] { "nextstep" });
			getView().setVisible(Boolean.valueOf(true), new String[] { "steped2", "step3", "step4", "laststep",
					"close", "nextstep", "finishlogo1" });
			getView().setVisible(Boolean.valueOf(false), new String[] { "step2", "steped1", "steped3", "steped4",
					"finish", "finishlogo2", "finishlogo3", "step1" });
		} else if ("deploy_link".equals(mode) || "test_link".equals(mode)) {
			getView().setEnable(Boolean.valueOf(true), new String[] { "laststep" });
			getView().setEnable(Boolean.valueOf(true), new String[] { "nextstep" });
			getView().setVisible(Boolean.valueOf(true), new String[] { "steped3", "step4", "laststep", "close",
					"nextstep", "finishlogo1", "finishlogo2" });
			getView().setVisible(Boolean.valueOf(false), new String[] { "step3", "steped2", "steped1", "steped4",
					"finish", "finishlogo3", "step1", "step2" });
		} else if ("link_message_form".equals(mode)) {
			// On the last step, next is disabled and close is hidden, so finish and previous are
			// the only ways out.
			getView().setEnable(Boolean.valueOf(true), new String[] { "laststep" });
			getView().setEnable(Boolean.valueOf(false), new String[] { "nextstep" });
			getView().setVisible(Boolean.valueOf(true), new String[] { "steped4", "laststep", "finish",
					"finishlogo1", "finishlogo2", "finishlogo3" });
			getView().setVisible(Boolean.valueOf(false), new String[] { "step4", "steped2", "steped3",
					"steped1", "nextstep", "close", "step1", "step3", "step2" });
		}
	}
}
