/*
 * Extends the SDK client with IscUploadFile, which sends one data string as the only argument to
 * the dynamic form UploadFile service and returns the raw reply.
 */
package kd.isc.iscb.platform.core.connector.k3cloudsdk;

import com.kingdee.bos.webapi.entity.IdentifyInfo;
import com.kingdee.bos.webapi.sdk.K3CloudApi;

public class IscK3CloudApi extends K3CloudApi {

	public IscK3CloudApi(IdentifyInfo identify) {
		super(identify);
	}

	public IscK3CloudApi() {
		super();
	}
	
	/**
	 * 上传附件
	 */
	public String IscUploadFile(String data) throws Exception {
		return execute("Kingdee.BOS.WebApi.ServicesStub.DynamicFormService.UploadFile", new Object[]{data});
	}
}
