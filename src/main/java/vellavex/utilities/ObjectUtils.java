package vellavex.utilities;

public final class ObjectUtils {
	/**
	 * Null-safe equals: two nulls are equal.
	 */
	public static boolean equalsSafely(Object o1, Object o2) {
		return (o1 == null) ? (o2 == null) : o1.equals(o2);
	}
}
