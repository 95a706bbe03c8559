/*
 * A base of classifiers whose typedElements list is derived: setting an element's type to this
 * classifier adds that element here through the OPPOSITES link.
 */
package ru.jallezo.mdf.mof.impl.model;

import java.util.Collection;
import java.util.List;

import javax.jmi.model.Classifier;

public abstract class MOFClassifierImpl extends MOFGeneralizableElementImpl implements Classifier {

	protected List _typedElements = list("typedElements");

	public MOFClassifierImpl(MOFModelPackageImpl r) {
		super(r);
	}

	public Collection getTypedElements() {
		return _typedElements;
	}
}
