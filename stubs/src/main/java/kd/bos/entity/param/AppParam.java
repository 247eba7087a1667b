// Stand-in for the host platform's key of an application's parameters (kd.bos).
package kd.bos.entity.param;

public class AppParam {
	private String appId;

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}
}
