/*
 * Loads a class by name, which also runs its static initialization, and creates instances through
 * the no-argument constructor; reflection failures become IscBizException naming the class.
 */
package kd.isc.iscb.util.misc;

import kd.isc.iscb.util.except.IscBizException;

/**
 * 反射的公共方法
 */
public class ReflectionUtil {
	public static Class<?> getClass(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new IscBizException("类不存在：" + name, e);
		}
	}

	public static Object newInstance(String name) {
		try {
			return getClass(name).newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IscBizException("类不能创建：" + name, e);
		}
	}
}
