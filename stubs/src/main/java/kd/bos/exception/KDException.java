// Stand-in for the host platform's error (kd.bos): the cause and an error code with its message.
package kd.bos.exception;

public class KDException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	private final ErrorCode errorCode;

	public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
		super(errorCode.getCode() + ": " + errorCode.getMessage(), cause);
		this.errorCode = errorCode;
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}
}
