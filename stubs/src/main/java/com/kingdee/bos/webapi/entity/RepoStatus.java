// Stand-in for the K3Cloud web-API SDK's status of a reply (com.kingdee.bos.webapi.entity): success, error
// code and errors.
package com.kingdee.bos.webapi.entity;

import java.util.ArrayList;

public class RepoStatus {
	private final boolean isSuccess;
	private final int errorCode;
	private final ArrayList<RepoError> errors;

	public RepoStatus(boolean isSuccess, int errorCode, ArrayList<RepoError> errors) {
		this.isSuccess = isSuccess;
		this.errorCode = errorCode;
		this.errors = errors;
	}

	public boolean isIsSuccess() {
		return isSuccess;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public ArrayList<RepoError> getErrors() {
		return errors;
	}
}
