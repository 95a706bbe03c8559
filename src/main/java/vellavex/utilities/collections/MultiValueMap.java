package vellavex.utilities.collections;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Keeps the values of a key in a list, in the order they were put.
 */
public class MultiValueMap<K, V> extends AbstractMultiValueMap<K, V, List<V>> {
	public MultiValueMap() {
		super(new HashMap<K, List<V>>(), ArrayList::new);
	}
}
