/*
 * Feature-change event. The three public constructors feed one private constructor, which defaults
 * the attribute kind to null and the index to -1 when they are not given. Source, property name,
 * kind, type, values and index are fixed at construction. The undo, redo, merging and
 * prohibited-change flags start false and are set afterwards through setters.
 */
package ru.jallezo.mdf.ext.event;

import java.util.EventObject;

import javax.jmi.model.AttributeKind;

/**
 * A change of a feature of a model element. The type says what happened: 0 removed, 1 created,
 * 2 set, 5 item added, 6 item removed, 7 item set at index, 8 item added at index, 10 item
 * removed at index.
 */
public class MDFFeatureEvent extends EventObject {

	private final String _propertyName;

	private final AttributeKind _attributeKind;

	private final int _type;

	private final Object _value1;

	private final Object _value2;

	private final int _index;

	/**
	 * Boolean fields default to false, so an event counts as not caused by undo, redo or merging
	 * until a setter marks it.
	 */
	private boolean _causedByUndo;

	private boolean _causedByRedo;

	private boolean _causedByMerging;

	private boolean _prohibitedModelChange;

	public MDFFeatureEvent(Object source, String propertyName, int type, Object value1, Object value2) {
		// An index of -1 is what every event built without an explicit index carries.
		this(source, propertyName, null, type, value1, value2, -1);
	}

	public MDFFeatureEvent(Object source, String propertyName, AttributeKind attributeKind, int type, Object value1, Object value2) {
		this(source, propertyName, attributeKind, type, value1, value2, -1);
	}

	/**
	 * No public constructor takes both an attribute kind and an index, so an event with an index
	 * always has a null attribute kind.
	 */
	public MDFFeatureEvent(Object source, String propertyName, int type, Object value1, Object value2, int index) {
		this(source, propertyName, null, type, value1, value2, index);
	}

	private MDFFeatureEvent(Object source, String propertyName, AttributeKind attributeKind, int type, Object value1, Object value2, int index) {
		super(source);
		_propertyName = propertyName;
		_attributeKind = attributeKind;
		_type = type;
		_value1 = value1;
		_value2 = value2;
		_index = index;
	}

	public int getType() {
		return _type;
	}

	public boolean isCausedByUndo() {
		return _causedByUndo;
	}

	public void setCausedByUndo(boolean causedByUndo) {
		_causedByUndo = causedByUndo;
	}

	public boolean isCausedByRedo() {
		return _causedByRedo;
	}

	public void setCausedByRedo(boolean causedByRedo) {
		_causedByRedo = causedByRedo;
	}

	public void setCausedByMerging(boolean causedByMerging) {
		_causedByMerging = causedByMerging;
	}

	public void setProhibitedModelChange(boolean prohibitedModelChange) {
		_prohibitedModelChange = prohibitedModelChange;
	}
}
