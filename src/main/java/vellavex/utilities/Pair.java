/*
 * Holds two final values, either of which may be null; equals and hashCode both depend on both
 * values, so a pair can serve as a map key or set entry.
 */
package vellavex.utilities;

import java.util.Objects;

public class Pair<T_Value1, T_Value2> {
	private final T_Value1 value1;
	private final T_Value2 value2;

	public Pair(T_Value1 value1, T_Value2 value2) {
		this.value1 = value1;
		this.value2 = value2;
	}

	public T_Value1 getValue1() {
		return value1;
	}

	public T_Value2 getValue2() {
		return value2;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// instanceof ignores type arguments, so pairs declared with different types but equal
		// values are equal.
		if (!(obj instanceof Pair)) {
			return false;
		}
		Pair<?, ?> other = (Pair<?, ?>) obj;
		return Objects.equals(value1, other.value1) && Objects.equals(value2, other.value2);
	}

	@Override
	public int hashCode() {
		return Objects.hash(value1, value2);
	}
}
