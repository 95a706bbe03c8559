package ru.jallezo.mdf.impl;

import java.util.Collections;
import java.util.List;

import javax.jmi.model.ModelElement;
import javax.jmi.reflect.RefObject;
import javax.jmi.reflect.RefPackage;

import ru.jallezo.mdf.ext.MDFBaseObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;

/**
 * Base of every MDF element: model objects, class proxies and packages. Each element knows the
 * outermost package (repository) it belongs to.
 */
public abstract class MDFBaseObjectImpl implements MDFBaseObject {

	/**
	 * The outermost package of this element; an outermost package is its own repository.
	 */
	protected MDFOutermostPackageImpl repository;

	protected MDFBaseObjectImpl() {
		this(null);
	}

	protected MDFBaseObjectImpl(MDFOutermostPackageImpl repository) {
		this.repository = this instanceof MDFOutermostPackageImpl ? (MDFOutermostPackageImpl) this : repository;
	}

	public MDFOutermostPackage mdfGetOutermostPackage() {
		return repository;
	}

	public RefPackage refOutermostPackage() {
		return repository;
	}

	/**
	 * True if the meta object is a model element with the given qualified name; the last name is
	 * the element's own, each one before it the name of the container of the next.
	 */
	public static boolean checkQualifiedName(RefObject feature, String... qualifiedName) {
		Object element = feature;
		for (int i = qualifiedName.length - 1; i >= 0; i--) {
			if (!(element instanceof ModelElement) || !qualifiedName[i].equals(((ModelElement) element).getName())) {
				return false;
			}
			element = ((ModelElement) element).getContainer();
		}
		return true;
	}

	/**
	 * A read-only view of the given list.
	 */
	protected static <T> List<T> ucopy(List<T> list) {
		return Collections.unmodifiableList(list);
	}
}
