// Stand-in for the K3Cloud web-API SDK's sign-in data (com.kingdee.bos.webapi.entity, the maker's SDK,
// not to be had here): the server address, data centre, user, application ID and secret, language, organisation.
package com.kingdee.bos.webapi.entity;

public class IdentifyInfo {
	private String serverUrl;
	private String userName;
	private String appId;
	private String appSecret;
	private String dCID;
	private int lCID = 2052;
	private String orgNum;

	public String getServerUrl() {
		return serverUrl;
	}

	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getAppSecret() {
		return appSecret;
	}

	public void setAppSecret(String appSecret) {
		this.appSecret = appSecret;
	}

	public String getdCID() {
		return dCID;
	}

	public void setdCID(String dCID) {
		this.dCID = dCID;
	}

	public int getlCID() {
		return lCID;
	}

	public void setlCID(int lCID) {
		this.lCID = lCID;
	}

	public String getOrgNum() {
		return orgNum;
	}

	public void setOrgNum(String orgNum) {
		this.orgNum = orgNum;
	}
}
