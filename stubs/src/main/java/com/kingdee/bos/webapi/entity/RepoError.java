// Stand-in for the K3Cloud web-API SDK's error of a reply (com.kingdee.bos.webapi.entity): its message.
package com.kingdee.bos.webapi.entity;

public class RepoError {
	private final String message;

	public RepoError(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
