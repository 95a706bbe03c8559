package vellavex.utilities;

import java.util.ArrayList;
import java.util.List;

public final class CollectionUtils {
	/**
	 * Returns the elements of an untyped iterable as a list of the target type; an element of another type throws ClassCastException.
	 */
	public static <T> List<T> toTargetTypedIterable(Iterable<?> source, Class<T> targetType) {
		List<T> result = new ArrayList<T>();
		for (Object element : source) {
			result.add(targetType.cast(element));
		}
		return result;
	}
}
