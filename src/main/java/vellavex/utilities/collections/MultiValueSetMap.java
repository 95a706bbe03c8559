package vellavex.utilities.collections;

import java.util.HashMap;
import java.util.Set;

/**
 * Keeps the values of a key in a set, so a value is held once per key.
 */
public class MultiValueSetMap<K, V> extends AbstractMultiValueMap<K, V, Set<V>> {
	public MultiValueSetMap() {
		super(new HashMap<K, Set<V>>(), HashSet::new);
	}
}
