/*
 * An ArrayList that exposes its structural change counter and refuses sub-list views.
 */
package ru.jallezo.mdf.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class MDFUnmanagedArrayList<T_Element> extends ArrayList<T_Element>
		implements IModificationCountProvidable<T_Element> {

	private static final long serialVersionUID = 3800992903383626254L;

	public MDFUnmanagedArrayList() {
		super();
	}

	public MDFUnmanagedArrayList(Collection<? extends T_Element> collection) {
		super(collection);
	}

	public MDFUnmanagedArrayList(int initialCapacity) {
		super(initialCapacity);
	}

	@Override
	public int getModCount() {
		// modCount is AbstractList's protected counter, raised by structural changes such as add
		// or remove, so two readings can be compared to detect a change.
		return modCount;
	}

	@Override
	public List<T_Element> subList(int fromIndex, int toIndex) {
		throw new UnsupportedOperationException();
	}

}
