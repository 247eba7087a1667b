/*
 * Holds shared error message templates, each filled with String.format from the given arguments
 * and raised as an IscBizException that keeps the cause.
 */
package kd.isc.iscb.util.err;

import kd.isc.iscb.util.except.IscBizException;

/**
 * 常见错误：消息模板与参数
 */
public enum CommonError {
	INVALID_CHARSET("不支持的字符集：%s"), NO_SUCH_HASH_ALGO("不支持的摘要算法：%s");

	private final String message;

	CommonError(String message) {
		this.message = message;
	}

	public RuntimeException create(Throwable cause, String[] args) {
		return new IscBizException(String.format(message, (Object[]) args), cause);
	}
}
