/*
 * Lets modules declare their errors as X constants whose multilingual template, loaded through
 * loadKDString when an error is built, is filled either with a cause's message or with explicit
 * arguments; the bundle class only labels the error in toString.
 */
package kd.isc.iscb.util.err;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 错误的资源包：各模块以接口常量 X 列出其错误，消息为多语言文本的模板
 */
public interface ResourceBundle {

	/**
	 * 一种错误：消息模板（%s 为原因或参数）与所属的错误集
	 */
	class X {
		private final MultiLangEnumBridge message;
		private final Class<?> bundle;

		public X(MultiLangEnumBridge message, Class<?> bundle) {
			this.message = message;
			this.bundle = bundle;
		}

		/** 以原因的消息填充模板 */
		public RuntimeException wrap(Throwable cause) {
			// Falls back to the cause's toString when it has no message, so the template never
			// receives a null reason.
			String reason = cause.getMessage() == null ? cause.toString() : cause.getMessage();
			return new IscBizException(String.format(message.loadKDString(), reason), cause);
		}

		/** 以参数填充模板 */
		public RuntimeException create(Throwable cause, String[] args) {
			return new IscBizException(String.format(message.loadKDString(), (Object[]) args), cause);
		}

		@Override
		public String toString() {
			return bundle.getSimpleName() + ": " + message.loadKDString();
		}
	}
}
