package kd.isc.iscb.platform.core.api.webapi;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 响应体参数（树形分录）：由各行的示例值得到响应示例
 */
public class WebRespBody extends WebReqBody {
	public WebRespBody(DynamicObjectCollection rows) {
		super(rows, "resp_b");
	}
}
