package kd.isc.iscb.util.script.core;

import kd.isc.iscb.util.except.IscBizException;

/**
 * 脚本的语法或执行错误，消息中指明出错的行
 */
public class ScriptError extends IscBizException {
	private static final long serialVersionUID = 1L;

	public ScriptError(int line, String message, Throwable cause) {
		super(String.format("脚本第%d行：%s", line, message), cause);
	}
}
