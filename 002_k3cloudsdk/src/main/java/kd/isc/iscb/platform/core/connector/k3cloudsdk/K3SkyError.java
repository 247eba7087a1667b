/*
 * Declares the reader-failure message, a template with one %s for the cause, under key
 * K3SkyError_0 in the isc-iscb-connector-other resource group.
 */
package kd.isc.iscb.platform.core.connector.k3cloudsdk;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.isc.iscb.util.err.ResourceBundle;

public interface K3SkyError extends ResourceBundle {

	 X K3CLOUD_READER_FAILURE =
		      new X(
		          new MultiLangEnumBridge(
		              "读取星空单据失败，原因是：%s",
		              "K3SkyError_0", "isc-iscb-connector-other"),
		          K3SkyError.class);
}
