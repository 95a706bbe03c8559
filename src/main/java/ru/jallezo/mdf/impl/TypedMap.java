package ru.jallezo.mdf.impl;

import java.util.HashMap;

/**
 * A map that accepts only keys and values of the given classes. Values read back through get,
 * put and remove pass the access filter; containsKey and the views see every entry.
 */
public class TypedMap<K, V> extends HashMap<K, V> {

	private static final long serialVersionUID = 1L;

	private final Class<K> _keyClass;
	private final Class<V> _valueClass;
	private final MDFObjectAccessFilter _filter;

	public TypedMap(Class<K> keyClass, Class<V> valueClass, MDFObjectAccessFilter filter) {
		_keyClass = keyClass;
		_valueClass = valueClass;
		_filter = filter;
	}

	@Override
	public V get(Object key) {
		return _filter.filter(super.get(key));
	}

	@Override
	public V put(K key, V value) {
		return _filter.filter(super.put(_keyClass.cast(key), _valueClass.cast(value)));
	}

	@Override
	public V remove(Object key) {
		return _filter.filter(super.remove(key));
	}
}
