// Stand-in for the host platform's operation result (kd.bos): success, the rows it touched, and the message of a refusal.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class OperationResult {
	private boolean success = true;
	private final List<Object> successPkIds = new ArrayList<>();
	private final Map<Object, String> billNos = new LinkedHashMap<>();
	private String message;

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public List<Object> getSuccessPkIds() {
		return successPkIds;
	}

	public Map<Object, String> getBillNos() {
		return billNos;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
