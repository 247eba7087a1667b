// Stand-in for the host platform's argument check (kd.bos): a null value is refused with the message.
package kd.bos.orm.util;

public class Assert {
	public static void notNull(Object value, String message) {
		if (value == null) {
			throw new IllegalArgumentException(message);
		}
	}
}
