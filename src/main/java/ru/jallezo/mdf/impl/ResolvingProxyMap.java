package ru.jallezo.mdf.impl;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import ru.jallezo.mdf.ext.MDFObject;
import vellavex.mdf.AbstractMDFObjectProxy;
import vellavex.mdf.IMDFDynamicLoadService;
import vellavex.mdf.MDFObjectProxy;

/**
 * Map view of loaded objects over an inner map that may also hold proxies of objects not loaded
 * or not readable. get loads an object known by an MDFObjectProxy through the package's dynamic
 * load service when dynamic load is enabled; the views (entrySet, keySet, values) show the loaded
 * objects only.
 */
public class ResolvingProxyMap extends AbstractMap<String, MDFObject> {

	private final MDFOutermostPackageImpl _repository;
	private final Map<String, Object> _innerMap;

	public ResolvingProxyMap(MDFOutermostPackageImpl repository, Map<String, Object> innerMap) {
		_repository = repository;
		_innerMap = innerMap;
	}

	@Override
	public MDFObject get(Object key) {
		Object value = _innerMap.get(key);
		if (value instanceof MDFObjectProxy && _repository.isDynamicLoadEnabled()) {
			IMDFDynamicLoadService loadService = _repository.getDB().getDynamicLoadService();
			if (loadService != null) {
				loadService.loadMDFObjectProxies(null, new MDFObjectProxy[] { (MDFObjectProxy) value });
				value = _innerMap.get(key);
			}
		}
		return value instanceof MDFObject ? (MDFObject) value : null;
	}

	@Override
	public boolean containsKey(Object key) {
		return _innerMap.containsKey(key);
	}

	@Override
	public MDFObject put(String key, MDFObject value) {
		Object old = _innerMap.put(key, value);
		return old instanceof MDFObject ? (MDFObject) old : null;
	}

	/**
	 * Registers a proxy for an object that is not loaded.
	 */
	public void put(String key, AbstractMDFObjectProxy proxy) {
		_innerMap.put(key, proxy);
	}

	@Override
	public MDFObject remove(Object key) {
		Object old = _innerMap.remove(key);
		return old instanceof MDFObject ? (MDFObject) old : null;
	}

	@Override
	public Set<Map.Entry<String, MDFObject>> entrySet() {
		return getLoadedMap().entrySet();
	}

	@Override
	public Collection<MDFObject> values() {
		return getLoadedMap().values();
	}

	/**
	 * @return a snapshot of the entries holding loaded objects
	 */
	public Map<String, MDFObject> getLoadedMap() {
		Map<String, MDFObject> loaded = new HashMap<String, MDFObject>();
		synchronized (this) {
			for (Map.Entry<String, Object> entry : _innerMap.entrySet()) {
				if (entry.getValue() instanceof MDFObject) {
					loaded.put(entry.getKey(), (MDFObject) entry.getValue());
				}
			}
		}
		return loaded;
	}

	public Map<String, Object> getInnerMap() {
		return _innerMap;
	}

	public void detachModelReferences() {
		synchronized (this) {
			_innerMap.clear();
		}
	}
}
