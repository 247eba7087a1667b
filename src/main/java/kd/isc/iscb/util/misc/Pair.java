/*
 * Immutable pair of two values that can serve as a map key: equality and hash use both parts, and
 * either part may be null.
 */
package kd.isc.iscb.util.misc;

import java.util.Objects;

public class Pair<A, B> {
	private final A a;
	private final B b;

	public Pair(A a, B b) {
		this.a = a;
		this.b = b;
	}

	public A getA() {
		return a;
	}

	public B getB() {
		return b;
	}

	/** 同 getA：键值对的键 */
	public A getKey() {
		return a;
	}

	/** 同 getB：键值对的值 */
	public B getValue() {
		return b;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// A Pair with any type arguments can equal this one, because type parameters are not
		// checked at runtime.
		if (!(o instanceof Pair)) {
			return false;
		}
		Pair<?, ?> p = (Pair<?, ?>) o;
		return Objects.equals(a, p.a) && Objects.equals(b, p.b);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(a) * 31 + Objects.hashCode(b);
	}

	@Override
	public String toString() {
		return "(" + a + ", " + b + ")";
	}
}
