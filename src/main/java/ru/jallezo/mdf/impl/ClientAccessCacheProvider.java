/*
 * Keeps per-object boolean flags in one concurrent map, keyed by a three-element list: the kind
 * string, the object, and an authority or attribute name. That name is null for flags that are not
 * per authority. Every public setter and getter pair goes through set and get with its own kind
 * constant, so flags of different kinds for the same object never collide. The two clear methods
 * work only by removing keys: per object for attribute flags, and by kind for all access flags.
 */
package ru.jallezo.mdf.impl;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import com.elredor.generalStore.model.authority.IAccessCacheProvider;

/**
 * Access cache shared by all threads of a client package. An entry that was never set reads as
 * false.
 */
public class ClientAccessCacheProvider implements IAccessCacheProvider {

	/**
	 * Kinds are told apart by string equality inside the key lists, so each of these values must
	 * differ from the others.
	 */
	private static final String READ = "read";
	private static final String WRITE = "write";
	private static final String EXPLICIT_WRITE = "explicitWrite";
	private static final String WRITE_IF_NOT_LOCKED = "writeIfNotLocked";
	private static final String RIGHTS_INITIALIZED = "rightsInitialized";
	private static final String ATTRIBUTE_INITIALIZED = "attributeInitialized";

	/** Keyed by (kind, object, authority or attribute name) */
	private final Map<List<Object>, Boolean> _cache = new ConcurrentHashMap<List<Object>, Boolean>();

	private void set(String kind, MDFBaseObjectImpl obj, String name, boolean value) {
		// Arrays.asList keys compare element by element, so a later lookup with an equal object
		// and name finds this entry. A null name is fine because it sits inside the list, not as
		// the map key itself.
		_cache.put(Arrays.<Object>asList(kind, obj, name), value);
	}

	private boolean get(String kind, MDFBaseObjectImpl obj, String name) {
		// A missing entry yields null, which is not Boolean.TRUE, so "set to false" and "never
		// set" give the same answer.
		return Boolean.TRUE.equals(_cache.get(Arrays.<Object>asList(kind, obj, name)));
	}

	public void setReadAccess(MDFBaseObjectImpl obj, boolean value) {
		set(READ, obj, null, value);
	}

	public boolean hasReadAccess(MDFBaseObjectImpl obj) {
		return get(READ, obj, null);
	}

	/**
	 * This key carries the authority name, so it is separate from the plain read flag. Setting
	 * read access for authority "A" leaves hasReadAccess(obj) unchanged.
	 */
	public void setReadAccess(MDFBaseObjectImpl obj, boolean value, String authorityName) {
		set(READ, obj, authorityName, value);
	}

	public boolean hasReadAccess(MDFBaseObjectImpl obj, String authorityName) {
		return get(READ, obj, authorityName);
	}

	public void setWriteAccess(MDFBaseObjectImpl obj, boolean value) {
		set(WRITE, obj, null, value);
	}

	public boolean hasWriteAccess(MDFBaseObjectImpl obj) {
		return get(WRITE, obj, null);
	}

	public void setWriteAccess(MDFBaseObjectImpl obj, boolean value, String authorityName) {
		set(WRITE, obj, authorityName, value);
	}

	public boolean hasWriteAccess(MDFBaseObjectImpl obj, String authorityName) {
		return get(WRITE, obj, authorityName);
	}

	public void setExplicitWriteAccess(MDFBaseObjectImpl obj, boolean value, String authorityName) {
		set(EXPLICIT_WRITE, obj, authorityName, value);
	}

	public boolean hasExplicitWriteAccess(MDFBaseObjectImpl obj, String authorityName) {
		return get(EXPLICIT_WRITE, obj, authorityName);
	}

	public void setRightsManagementInitialized(MDFBaseObjectImpl obj, boolean value) {
		set(RIGHTS_INITIALIZED, obj, null, value);
	}

	public boolean isRightsManagementInitialized(MDFBaseObjectImpl obj) {
		return get(RIGHTS_INITIALIZED, obj, null);
	}

	public void setAttributeInitialized(MDFBaseObjectImpl obj, String attributeName, boolean initialized) {
		set(ATTRIBUTE_INITIALIZED, obj, attributeName, initialized);
	}

	public boolean isAttributeInitialized(MDFBaseObjectImpl obj, String attributeName) {
		return get(ATTRIBUTE_INITIALIZED, obj, attributeName);
	}

	public void clearInitializedAttributes(MDFBaseObjectImpl obj) {
		// Removing through the key-set view removes the map entries. Only attribute flags of this
		// object go; other objects and all access flags stay.
		_cache.keySet().removeIf(key -> ATTRIBUTE_INITIALIZED.equals(key.get(0)) && Objects.equals(key.get(1), obj));
	}

	public void setWriteAccessIfNotLocked(MDFBaseObjectImpl obj, boolean value, String authorityName) {
		set(WRITE_IF_NOT_LOCKED, obj, authorityName, value);
	}

	public boolean hasWriteAccessIfNotLocked(MDFBaseObjectImpl obj, String authorityName) {
		return get(WRITE_IF_NOT_LOCKED, obj, authorityName);
	}

	/**
	 * Drops every access entry; the attribute initialization flags are kept.
	 */
	public void clearAuthorityCaches() {
		_cache.keySet().removeIf(key -> !ATTRIBUTE_INITIALIZED.equals(key.get(0)));
	}
}
