/*
 * Immutable event for one context uuid replacement. It holds the original uuid, the replacement
 * uuid, and whether the pairing was added or removed.
 */
package ru.jallezo.mdf.ext.event;

import java.util.EventObject;

/**
 * A replacement of a context uuid was added or removed.
 */
public class MDFContextMappingEvent extends EventObject {

	private final String _originalContextUUID;

	private final String _replacementContextUUID;

	private final boolean _added;

	public MDFContextMappingEvent(Object source, String originalContextUUID, String replacementContextUUID, boolean added) {
		super(source);
		_originalContextUUID = originalContextUUID;
		_replacementContextUUID = replacementContextUUID;
		_added = added;
	}

	public String getOriginalContextUUID() {
		return _originalContextUUID;
	}

	public String getReplacementContextUUID() {
		return _replacementContextUUID;
	}

	/**
	 * Returns true for an added replacement and false for a removed one.
	 */
	public boolean hasBeenAdded() {
		return _added;
	}
}
