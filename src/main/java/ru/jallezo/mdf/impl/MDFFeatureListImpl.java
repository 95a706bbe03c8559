/*
 * Reads delegate to the unmanaged-list helpers of the superclass. Each write first runs the cheap
 * checks (null, bounds, uniqueness, same repository), so a failure there throws before any
 * operation is started. After that, the owner checks and the change run between operationStarted
 * and a finally that calls operationFinished. Bulk methods are loops over the single-element add
 * and remove, so each element becomes its own operation with its own checks and notifications.
 */
package ru.jallezo.mdf.impl;

import vellavex.mdf.AbstractMDFObjectProxy;
import vellavex.mdf.MDFNoReadAccessProxy;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import almeRel.FeatureListSubList;

/**
 * The list of a multi-valued feature of an MDFObjectImpl. Reads go to the unmanaged list. Every
 * change is one operation of the owner: the lock checks of operationStarted, the owner's
 * canBeElementAdded/Removed checks, the change, then the owner's elementAdded/Removed/SetAt.
 * Iterators and sub lists are FeatureListSubList views, so their changes take the same way.
 */
public class MDFFeatureListImpl extends MDFListImpl {

    public MDFFeatureListImpl(MDFObjectImpl owner, boolean isOppositeTypeOf, int collectionId, String roleName,
            int oppositeCollectionId, String oppositeRoleName, boolean isUnique, boolean containsChildren) {
        super(owner, isOppositeTypeOf, collectionId, roleName, oppositeCollectionId, oppositeRoleName, isUnique,
                containsChildren);
    }

    private List<Object> list() {
        // A list whose storage has not been created yet reads as empty, so scans and toArray
        // return empty results instead of failing.
        return unmanagedList == null ? Collections.emptyList() : unmanagedList;
    }

    /**
     * Linear scan that stops at the first element of the given type.
     */
    private boolean holds(Class<?> type) {
        for (Object o : list()) {
            if (type.isInstance(o)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean hasProxys() {
        return holds(AbstractMDFObjectProxy.class);
    }

    @Override
    public boolean containsInvisibleElements() {
        return holds(MDFNoReadAccessProxy.class);
    }

    // ------------------------------- reading

    public int size() {
        return getSizeOfUnmanagedList();
    }

    public boolean isEmpty() {
        return isUnmanagedListEmpty();
    }

    public boolean contains(Object o) {
        return containedInUnmanagedList(o);
    }

    public boolean containsAll(Collection c) {
        return list().containsAll(c);
    }

    public Object get(int index) {
        checkInBounds(index);
        return getFromUnmanagedList(index);
    }

    public int indexOf(Object o) {
        return indexOfUnmanagedList(o);
    }

    public int lastIndexOf(Object o) {
        return lastIndexOfUnmanagedList(o);
    }

    public Object[] toArray() {
        return list().toArray();
    }

    public Object[] toArray(Object[] a) {
        return list().toArray(a);
    }

    public Iterator iterator() {
        return listIterator(0);
    }

    public ListIterator listIterator() {
        return listIterator(0);
    }

    public ListIterator listIterator(int index) {
        // The view spans 0 to the current size(); the requested start index is passed on to the
        // view's iterator.
        return new FeatureListSubList(this, 0, 0, size()).listIterator(index);
    }

    public List subList(int fromIndex, int toIndex) {
        // With size 3, subList(1, 3) and subList(3, 3) are allowed, while subList(2, 1) and
        // subList(0, 4) throw.
        if (fromIndex < 0 || toIndex > size() || fromIndex > toIndex) {
            throw new IndexOutOfBoundsException("fromIndex = " + fromIndex + ", toIndex = " + toIndex);
        }
        return new FeatureListSubList(this, 0, fromIndex, toIndex);
    }

    /**
     * Compared and hashed as a List.
     */
    @Override
    public boolean equals(Object o) {
        return o == this || equalsUnmanagedList(o);
    }

    @Override
    public int hashCode() {
        return hashCodeOfUnmanagedList();
    }

    // ------------------------------- changing

    public boolean add(Object element) {
        // Appending is insertion at size(), so it runs every check of add(int, Object). It returns
        // true or throws.
        add(size(), element);
        return true;
    }

    public void add(int index, Object element) {
        checkNotNull(element);
        // add(Object) passes size() here, so this check has to admit the end position, which get,
        // set and remove reject through checkInBounds.
        checkWideBounds(index);
        if (_isUnique) {
            checkNotContains(element);
        }
        if (element instanceof MDFObjectImpl) {
            checkSameRepository((MDFObjectImpl) element);
        }
        // Once the operation has started, operationFinished runs even when canBeElementAdded or
        // internalAdd throws.
        operationStarted(OperationKind.ADD, index, element, null);
        try {
            canBeElementAdded(element, index, true);
            internalAdd(element, index, false);
            elementAdded(index, element);
        } finally {
            operationFinished();
        }
    }

    public Object set(int index, Object element) {
        checkNotNull(element);
        checkInBounds(index);
        Object old = getFromUnmanagedList(index);
        // Replacing an element with an equal one skips the uniqueness check. In a unique list [a,
        // b], set(0, a) passes and set(0, b) fails.
        if (_isUnique && !element.equals(old)) {
            checkNotContains(element);
        }
        if (element instanceof MDFObjectImpl) {
            checkSameRepository((MDFObjectImpl) element);
        }
        operationStarted(OperationKind.SET, index, element, old);
        try {
            // The owner checks treat a set as removing old plus adding element, but it is reported
            // once, through elementSetAt.
            canBeElementRemoved(old, index);
            canBeElementAdded(element, index, true);
            setToUnmanagedList(index, element);
            elementSetAt(index, old, element);
        } finally {
            operationFinished();
        }
        return old;
    }

    public Object remove(int index) {
        checkInBounds(index);
        Object element = getFromUnmanagedList(index);
        operationStarted(OperationKind.REMOVE, index, null, element);
        try {
            canBeElementRemoved(element, index);
            removeFromUnmanagedList(index);
            elementRemoved(index, element);
        } finally {
            operationFinished();
        }
        return element;
    }

    public boolean remove(Object o) {
        // Only the first occurrence found by indexOf is removed.
        int index = indexOf(o);
        if (index < 0) {
            return false;
        }
        remove(index);
        return true;
    }

    public boolean addAll(Collection c) {
        return addAll(size(), c);
    }

    /**
     * The whole collection is checked before the first element is added.
     */
    public boolean addAll(int index, Collection c) {
        checkWideBounds(index);
        checkCollection(c);
        // The array snapshot is taken before the first add. Incrementing index keeps the order:
        // addAll(1, [x, y]) on [a, b] gives [a, x, y, b].
        for (Object o : c.toArray()) {
            add(index++, o);
        }
        return !c.isEmpty();
    }

    public boolean removeAll(Collection c) {
        boolean changed = false;
        for (Object o : c.toArray()) {
            // Repeats until no occurrence is left, so duplicates of each element are all removed.
            while (remove(o)) {
                changed = true;
            }
        }
        return changed;
    }

    public boolean retainAll(Collection c) {
        boolean changed = false;
        // Walking backwards means removing at i never shifts the indices still to be visited.
        for (int i = size() - 1; i >= 0; i--) {
            if (!c.contains(getFromUnmanagedList(i))) {
                remove(i);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Public for FeatureListSubList.
     */
    @Override
    public void removeRange(int fromIndex, int toIndex) {
        // Widens the inherited removeRange so the sub list views can call it.
        super.removeRange(fromIndex, toIndex);
    }
}
