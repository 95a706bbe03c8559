package vellavex.utilities.collections;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

/**
 * Maps a key to a collection of values. A key stays only while its collection is not empty; get answers an empty collection for an unknown key.
 */
public abstract class AbstractMultiValueMap<K, V, C extends Collection<V>> {
	private final Map<K, C> map;
	private final Supplier<C> collectionFactory;

	protected AbstractMultiValueMap(Map<K, C> map, Supplier<C> collectionFactory) {
		this.map = map;
		this.collectionFactory = collectionFactory;
	}

	public C get(K key) {
		C values = map.get(key);
		return (values != null) ? values : collectionFactory.get();
	}

	public Set<K> keySet() {
		return map.keySet();
	}

	public Set<Map.Entry<K, C>> entrySet() {
		return map.entrySet();
	}

	public void put(K key, V value) {
		map.computeIfAbsent(key, k -> collectionFactory.get()).add(value);
	}

	public void putAll(K key, Collection<? extends V> values) {
		if (values.isEmpty()) {
			return;
		}
		map.computeIfAbsent(key, k -> collectionFactory.get()).addAll(values);
	}

	public void remove(K key) {
		map.remove(key);
	}

	public void remove(K key, V value) {
		map.computeIfPresent(key, (k, values) -> {
			values.remove(value);
			return values.isEmpty() ? null : values;
		});
	}

	public void clear() {
		map.clear();
	}

	/**
	 * A read-only view of this map: changes through the view throw UnsupportedOperationException.
	 */
	public AbstractMultiValueMap<K, V, C> toUnmodifiable() {
		return new AbstractMultiValueMap<K, V, C>(Collections.unmodifiableMap(map), collectionFactory) {
		};
	}
}
