/*
 * Unchecked business exception whose message is shown to users, optionally carrying a cause.
 */
package kd.isc.iscb.util.except;

/**
 * 集成云的业务异常：消息直接展示给用户
 */
public class IscBizException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public IscBizException(String message) {
		super(message);
	}

	public IscBizException(String message, Throwable cause) {
		super(message, cause);
	}

	/** 以原因的消息为消息 */
	public IscBizException(Throwable cause) {
		// A null cause gives a null message; a cause without a message supplies its toString.
		super(cause == null ? null : cause.getMessage() == null ? cause.toString() : cause.getMessage(), cause);
	}
}
