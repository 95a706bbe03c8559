/*
 * Represents a MOF tag: an id, its string values and the elements it applies to.
 */
package ru.jallezo.mdf.mof.impl.model;

import java.util.List;

import javax.jmi.model.Tag;

public class MOFTagImpl extends MOFModelElementImpl implements Tag {

	protected String _tagId;

	/**
	 * These are non-reference lists, so the writer emits each value as its own child element.
	 */
	protected List _values = list("values");

	protected List _elements = list("elements");

	public MOFTagImpl(MOFModelPackageImpl r) {
		super(r);
	}

	public String getTagId() {
		return _tagId;
	}

	public List getValues() {
		return _values;
	}
}
