// Stand-in for the host platform's parameters of a form to show (kd.bos).
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.bill.OperationStatus;

public class FormShowParameter {
	private static final AtomicLong PAGE_IDS = new AtomicLong();
	private String formId;
	private String appId;
	private String caption;
	private String pageId;
	private String parentPageId;
	private boolean showClose = true;
	private OperationStatus status = OperationStatus.ADDNEW;
	private CloseCallBack closeCallBack;
	private FormConfig formConfig;
	private final OpenStyle openStyle = new OpenStyle();
	private final Map<String, Object> customParams = new HashMap<>();

	public String getFormId() {
		return formId;
	}

	public void setFormId(String formId) {
		this.formId = formId;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getServiceAppId() {
		return appId;
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	/** The page's id, given when first asked for: a form knows the page of a form it shows. */
	public String getPageId() {
		if (pageId == null) {
			pageId = "page" + PAGE_IDS.incrementAndGet();
		}
		return pageId;
	}

	public void setPageId(String pageId) {
		this.pageId = pageId;
	}

	public String getParentPageId() {
		return parentPageId;
	}

	public void setParentPageId(String parentPageId) {
		this.parentPageId = parentPageId;
	}

	public void setShowClose(boolean showClose) {
		this.showClose = showClose;
	}

	public OperationStatus getStatus() {
		return status;
	}

	public void setStatus(OperationStatus status) {
		this.status = status;
	}

	public CloseCallBack getCloseCallBack() {
		return closeCallBack;
	}

	public void setCloseCallBack(CloseCallBack closeCallBack) {
		this.closeCallBack = closeCallBack;
	}

	public FormConfig getFormConfig() {
		return formConfig;
	}

	public void setFormConfig(FormConfig formConfig) {
		this.formConfig = formConfig;
	}

	public OpenStyle getOpenStyle() {
		return openStyle;
	}

	public Object getCustomParam(String key) {
		return customParams.get(key);
	}

	public void setCustomParam(String key, Object value) {
		customParams.put(key, value);
	}

	@SuppressWarnings("unchecked")
	public <T extends Map<String, Object>> T getCustomParams() {
		return (T) customParams;
	}

	public void setCustomParams(Map<String, Object> params) {
		if (params != null) {
			customParams.putAll(params);
		}
	}
}
