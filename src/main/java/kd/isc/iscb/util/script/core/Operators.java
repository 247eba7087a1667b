/*
 * Runtime rules shared by the tree nodes: truth, equality, ordering, arithmetic, and access to map
 * entries, list items, getters and public methods. Numbers of different Java types are compared
 * and combined through BigDecimal. long arithmetic is kept when both sides are whole-number types
 * and the result is exact. Method calls are resolved by reflection, and arguments are converted to
 * the parameter types before the call.
 */
package kd.isc.iscb.util.script.core;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.feature.tool.date.TimeSpan;

/**
 * 脚本的运算：算术、比较、真值、成员与方法
 */
public class Operators {

	/**
	 * Numbers are false only when zero and strings only when empty; any other non-null value, even
	 * an empty map or list, is true.
	 */
	static boolean isTrue(Object v) {
		if (v == null) {
			return false;
		} else if (v instanceof Boolean) {
			return (Boolean) v;
		} else if (v instanceof Number) {
			return ((Number) v).doubleValue() != 0;
		} else if (v instanceof String) {
			return !((String) v).isEmpty();
		}
		return true;
	}

	static boolean equals(Object a, Object b) {
		if (a instanceof Number && b instanceof Number) {
			// Numbers compare by value, not by type: 1 == 1.0 is true because compareTo ignores
			// scale. Dates of different classes are equal when their times match.
			return decimal(a).compareTo(decimal(b)) == 0;
		} else if (a instanceof Date && b instanceof Date) {
			return ((Date) a).getTime() == ((Date) b).getTime();
		}
		return a == null ? b == null : a.equals(b);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	static boolean compare(String op, Object a, Object b) {
		int c;
		if (a instanceof Number && b instanceof Number) {
			c = decimal(a).compareTo(decimal(b));
		} else if (a instanceof Date && b instanceof Date) {
			c = Long.compare(((Date) a).getTime(), ((Date) b).getTime());
		} else if (a instanceof Comparable && b != null && a.getClass() == b.getClass()) {
			c = ((Comparable) a).compareTo(b);
		} else {
			throw new IscBizException(String.format("不能比较 %s %s %s", a, op, b));
		}
		switch (op) {
		case "<":
			return c < 0;
		case ">":
			return c > 0;
		case "<=":
			return c <= 0;
		default:
			return c >= 0;
		}
	}

	static Object arithmetic(String op, Object a, Object b) {
		// A String on either side of + makes it concatenation, checked before the numeric rules,
		// so "a" + 1 concatenates.
		if ("+".equals(op) && (a instanceof String || b instanceof String)) {
			return D.s(a) + D.s(b);
		}
		// A Date plus or minus a TimeSpan asks the TimeSpan to add itself with sign 1 or -1; with
		// the TimeSpan on the left, only + works.
		if (a instanceof Date && b instanceof TimeSpan && ("+".equals(op) || "-".equals(op))) {
			return ((TimeSpan) b).addTo((Date) a, "+".equals(op) ? 1 : -1);
		}
		if (a instanceof TimeSpan && b instanceof Date && "+".equals(op)) {
			return ((TimeSpan) a).addTo((Date) b, 1);
		}
		if (a instanceof Date && b instanceof Date && "-".equals(op)) {
			// Two dates subtract to their difference in milliseconds, as a long.
			return ((Date) a).getTime() - ((Date) b).getTime();
		}
		if (!(a instanceof Number) || !(b instanceof Number)) {
			throw new IscBizException(String.format("不能计算 %s %s %s", a, op, b));
		}
		if (isIntegral(a) && isIntegral(b)) {
			long x = ((Number) a).longValue();
			long y = ((Number) b).longValue();
			switch (op) {
			case "+":
				return x + y;
			case "-":
				return x - y;
			case "*":
				return x * y;
			case "%":
				return x % y;
			default:
				// Division stays long only when exact: 6 / 3 gives 2L. 7 / 2 falls through to the
				// decimal path and gives 3.5, and a zero divisor falls through to the
				// divide-by-zero error.
				if (y != 0 && x % y == 0) {
					return x / y;
				}
			}
		}
		BigDecimal x = decimal(a);
		BigDecimal y = decimal(b);
		switch (op) {
		case "+":
			return x.add(y);
		case "-":
			return x.subtract(y);
		case "*":
			return x.multiply(y);
		case "%":
			return x.remainder(y);
		default:
			if (y.signum() == 0) {
				throw new IscBizException("除数为 0");
			}
			// DECIMAL64 keeps 16 significant digits, so 1 / 3 gives 0.3333333333333333.
			return x.divide(y, MathContext.DECIMAL64);
		}
	}

	private static boolean isIntegral(Object v) {
		return v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte;
	}

	private static BigDecimal decimal(Object v) {
		if (v instanceof BigDecimal) {
			return (BigDecimal) v;
		} else if (v instanceof BigInteger) {
			return new BigDecimal((BigInteger) v);
		} else if (isIntegral(v)) {
			return BigDecimal.valueOf(((Number) v).longValue());
		}
		// Other numbers, such as Double, go through BigDecimal.valueOf, which uses the
		// Double.toString text, so 0.1 becomes exactly 0.1.
		return BigDecimal.valueOf(((Number) v).doubleValue());
	}

	static Object getMember(Object target, String name) {
		if (target instanceof Map) {
			return ((Map<?, ?>) target).get(name);
		}
		if (target == null) {
			throw new IscBizException("null 没有属性 " + name);
		}
		// Getter lookup: name total tries getTotal() and then isTotal(), each with no parameters;
		// a missing map key above gives null, not an error.
		String cap = Character.toUpperCase(name.charAt(0)) + name.substring(1);
		for (String getter : new String[] { "get" + cap, "is" + cap }) {
			Method m = findMethod(target.getClass(), getter, 0, null);
			if (m != null) {
				return invoke(m, target, new Object[0]);
			}
		}
		throw new IscBizException(target.getClass().getSimpleName() + " 没有属性 " + name);
	}

	@SuppressWarnings("unchecked")
	static void setMember(Object target, String name, Object value) {
		if (!(target instanceof Map)) {
			throw new IscBizException("不能给 " + target + " 的属性 " + name + " 赋值");
		}
		((Map<String, Object>) target).put(name, value);
	}

	static Object getIndex(Object target, Object index) {
		if (target instanceof Map) {
			return ((Map<?, ?>) target).get(index instanceof String ? index : D.s(index));
		} else if (target instanceof List) {
			return ((List<?>) target).get(D.i(index));
		} else if (target != null && target.getClass().isArray()) {
			return Array.get(target, D.i(index));
		} else if (target instanceof String) {
			return String.valueOf(((String) target).charAt(D.i(index)));
		}
		throw new IscBizException("不能按下标取值：" + target);
	}

	@SuppressWarnings("unchecked")
	static void setIndex(Object target, Object index, Object value) {
		if (target instanceof Map) {
			((Map<String, Object>) target).put(D.s(index), value);
		} else if (target instanceof List) {
			((List<Object>) target).set(D.i(index), value);
		} else {
			throw new IscBizException("不能按下标赋值：" + target);
		}
	}

	/** obj.name(args)：Map 中的函数，否则是对象的公共方法 */
	static Object callMethod(ScriptContext ctx, Object target, String name, Object[] args) {
		// A function stored in a map takes precedence over any Java method of the map with the
		// same name.
		if (target instanceof Map && ((Map<?, ?>) target).get(name) instanceof NativeFunction) {
			return ((NativeFunction) ((Map<?, ?>) target).get(name)).call(ctx, args);
		}
		if (target == null) {
			throw new IscBizException("null 没有方法 " + name);
		}
		// The first choice is a method whose parameter types accept the arguments. Failing that,
		// any public method with the same name and argument count is taken, and convert adapts the
		// values.
		Method m = findMethod(target.getClass(), name, args.length, args);
		if (m == null) {
			m = findMethod(target.getClass(), name, args.length, null);
		}
		if (m == null) {
			throw new IscBizException(target.getClass().getSimpleName() + " 没有方法 " + name);
		}
		Class<?>[] types = m.getParameterTypes();
		Object[] values = new Object[args.length];
		for (int i = 0; i < args.length; i++) {
			values[i] = convert(args[i], types[i]);
		}
		return invoke(m, target, values);
	}

	/** 公共类或接口上的方法，可经反射调用；给了实参时只取参数类型与实参相符的 */
	private static Method findMethod(Class<?> type, String name, int count, Object[] args) {
		// Walks the class chain, searching public classes and then each class's interfaces
		// recursively, so the returned Method comes from a public type.
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			if (Modifier.isPublic(c.getModifiers())) {
				for (Method m : c.getMethods()) {
					if (m.getName().equals(name) && m.getParameterTypes().length == count && (args == null || accepts(m.getParameterTypes(), args))) {
						return m;
					}
				}
			}
			for (Class<?> i : c.getInterfaces()) {
				Method m = findMethod(i, name, count, args);
				if (m != null) {
					return m;
				}
			}
		}
		return null;
	}

	private static boolean accepts(Class<?>[] types, Object[] args) {
		for (int i = 0; i < args.length; i++) {
			Class<?> t = types[i];
			Object a = args[i];
			// null fits any reference type. boolean needs a Boolean, char needs a Character, and
			// any other primitive accepts any Number, so a Long argument matches an int parameter
			// and is then passed through convert.
			boolean ok = a == null ? !t.isPrimitive()
					: !t.isPrimitive() ? t.isInstance(a)
							: t == boolean.class ? a instanceof Boolean
									: t == char.class ? a instanceof Character : a instanceof Number;
			if (!ok) {
				return false;
			}
		}
		return true;
	}

	private static Object convert(Object v, Class<?> type) {
		// Values that already fit are returned unchanged; a value no rule covers is also returned
		// as is, leaving Method.invoke to accept or reject it.
		if (v == null || type.isInstance(v)) {
			return v;
		} else if (type == int.class || type == Integer.class) {
			return D.i(v);
		} else if (type == long.class || type == Long.class) {
			return D.l(v);
		} else if (type == boolean.class || type == Boolean.class) {
			return D.x(v);
		} else if (type == String.class || type == CharSequence.class) {
			return D.s(v);
		} else if (type == double.class || type == Double.class) {
			return D.n(v).doubleValue();
		} else if (type == BigDecimal.class) {
			return D.n(v);
		} else if (type == Timestamp.class || type == Date.class) {
			return D.t(v);
		} else if (type == char.class && v instanceof String && ((String) v).length() == 1) {
			return ((String) v).charAt(0);
		} else if (type == Object[].class && v instanceof Collection) {
			// A script list passed to an Object[] parameter is copied into an array.
			return ((Collection<?>) v).toArray();
		}
		return v;
	}

	private static Object invoke(Method m, Object target, Object[] args) {
		try {
			return m.invoke(target, args);
		} catch (InvocationTargetException e) {
			// The method's own exception is rethrown, so the script sees it rather than the
			// reflection wrapper; checked exceptions are wrapped in IscBizException.
			Throwable t = e.getTargetException();
			throw t instanceof RuntimeException ? (RuntimeException) t : new IscBizException(t.getMessage(), t);
		} catch (IllegalAccessException e) {
			throw new IscBizException(e.getMessage(), e);
		}
	}
}
