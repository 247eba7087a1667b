// Stand-in for the K3Cloud web-API SDK's reply (com.kingdee.bos.webapi.entity): its status.
package com.kingdee.bos.webapi.entity;

public class RepoResult {
	private final RepoStatus responseStatus;

	public RepoResult(RepoStatus responseStatus) {
		this.responseStatus = responseStatus;
	}

	public RepoStatus getResponseStatus() {
		return responseStatus;
	}
}
