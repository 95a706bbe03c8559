/*
 * Keeps the elements of one aggregation end of an owner object in a backing list that is created
 * only when first needed, and routes changes through checks and owner callbacks. operationStarted
 * drops the read cache, checks that the owner exists, runs access checks for each lock the
 * relation info yields, and then signals the repository or the owner. operationFinished always
 * signals the owner. The backing list becomes a cached variant once it grows past SWITCH_THRESHOLD
 * and reverts once it shrinks back to it. internalAdd, internalRemove and internalClear change the
 * backing list directly, replacing placeholders by UUID or XMI ID and reporting to the owner.
 * canBeElementAdded and canBeElementRemoved ask the owner and, for an end with an opposite, the
 * element's opposite end.
 */
package ru.jallezo.mdf.impl;

import vellavex.mdf.AbstractMDFObjectProxy;
import vellavex.mdf.MDFNoReadAccessProxy;
import vellavex.mdf.MDFObjectProxy;

import com.elredor.generalStore.utilities.mofmodel.MDFAccessUtility;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.Spliterator;
import java.util.Spliterators;

import javax.jmi.reflect.ClosureViolationException;
import javax.jmi.reflect.DuplicateException;
import javax.jmi.reflect.OutOfBoundsException;

import almeRel.CheckoutStatusObject;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Instances of specializations of this abstract class are used to contain the
 * content of aggregations.
 */
public abstract class MDFListImpl implements List, Set {

    /**
     * Size above which the unmanaged list is switched to a cached list. The
     * default is {@code 1000}; it can be set with the system property
     * {@code mdf.collection.cache.threshold}.
     */
    public static final int SWITCH_THRESHOLD = Integer.getInteger("mdf.collection.cache.threshold", 1000);

    /**
     * Only ADD, SET and REMOVE trigger access checks in operationStarted; the other kinds only
     * clear the cache and signal the start.
     */
    public enum OperationKind {
        ADD, SET, REMOVE, ADD_ALL, RETAIN_ALL, CLEAR
    }

    /**
     * An empty list that is passed for the opposite side when checking whether
     * elements can be added or removed.
     */
    private static final MDFListImpl EMPTY_LIST = new MDFListImpl(null, -1, false) {
        // Every read on this list gives an empty result and every add throws, so a check run
        // against the opposite end sees an end with no elements.
        @Override
        public Object[] toArray(Object[] a) {
            return new Object[0];
        }

        @Override
        public Object[] toArray() {
            return new Object[0];
        }

        @Override
        public List subList(int fromIndex, int toIndex) {
            throw new IndexOutOfBoundsException();
        }

        @Override
        public int size() {
            return 0;
        }

        @Override
        public Object set(int index, Object element) {
            throw new IndexOutOfBoundsException();
        }

        @Override
        public boolean retainAll(Collection c) {
            return false;
        }

        @Override
        public boolean removeAll(Collection c) {
            return false;
        }

        @Override
        public Object remove(int index) {
            throw new IndexOutOfBoundsException();
        }

        @Override
        public boolean remove(Object o) {
            return false;
        }

        @Override
        public ListIterator listIterator(int index) {
            throw new IndexOutOfBoundsException();
        }

        @Override
        public ListIterator listIterator() {
            return Collections.<Object>emptyList().listIterator();
        }

        @Override
        public int lastIndexOf(Object o) {
            return -1;
        }

        @Override
        public Iterator iterator() {
            return Collections.emptyList().iterator();
        }

        @Override
        public boolean isEmpty() {
            return true;
        }

        @Override
        public int indexOf(Object o) {
            return -1;
        }

        @Override
        public Object get(int index) {
            throw new IndexOutOfBoundsException();
        }

        @Override
        public boolean containsAll(Collection c) {
            return false;
        }

        @Override
        public boolean contains(Object elem) {
            return false;
        }

        @Override
        public boolean addAll(int index, Collection c) {
            throw new IllegalArgumentException("unable to add elements to a final empty list");
        }

        @Override
        public boolean addAll(Collection c) {
            throw new IllegalArgumentException("unable to add elements to a final empty list");
        }

        @Override
        public void add(int index, Object element) {
            throw new IllegalArgumentException("unable to add elements to a final empty list");
        }

        @Override
        public boolean add(Object element) {
            throw new IllegalArgumentException("unable to add elements to a final empty list");
        }

        @Override
        protected boolean hasProxys() {
            return false;
        }

        @Override
        public boolean containsInvisibleElements() {
            return false;
        }
    };

    /**
     * Stays null until ensureUnmanagedListExist runs; most accessors below treat null as empty,
     * but get, set and the index removal dereference it directly.
     */
    IModificationCountProvidable<Object> unmanagedList = null;

    /**
     * Passed to every owner callback to name this end; _oppositeCollectionId is -1 when no
     * opposite-end check should run.
     */
    protected final int _collectionId;
    protected final int _oppositeCollectionId;
    protected final MDFObjectImpl _owner;
    protected final boolean _isUnique;
    protected final boolean _containsChildren;
    protected final boolean _isOppositeTypeOf;
    /**
     * Used to look up the relation info and as the feature name in access checks; the shorter
     * constructors leave both role names null.
     */
    protected String _roleName;
    protected String _oppositeRoleName;
    protected boolean _detached = true;
    /**
     * Cleared at the start of every operation, so reads cached before a change are never served
     * after it.
     */
    private List cachedList;
    /**
     * Must match the runtime type of unmanagedList, because the switch-back code casts to
     * MDFUnmanagedCachedArrayList based on this flag alone.
     */
    boolean usingCachedList;

    /**
     * No role names and opposite id -1, so canBeElementAdded and canBeElementRemoved skip the
     * opposite-end check.
     */
    public MDFListImpl(MDFObjectImpl owner, int collectionId, boolean isUnique) {
        this(owner, false, collectionId, null, -1, null, isUnique, false);
    }

    public MDFListImpl(MDFObjectImpl owner, int collectionId, int oppositeCollectionId, boolean isUnique) {
        this(owner, false, collectionId, null, oppositeCollectionId, null, isUnique, false);
    }

    public MDFListImpl(MDFObjectImpl owner, boolean isOppositeTypeOf, int collectionId, String roleName,
            int oppositeCollectionId, String oppositeRoleName, boolean isUnique) {
        this(owner, isOppositeTypeOf, collectionId, roleName, oppositeCollectionId, oppositeRoleName,
                isUnique, false);
    }

    /**
     * The other constructors delegate here with containsChildren false.
     */
    public MDFListImpl(MDFObjectImpl owner, boolean isOppositeTypeOf, int collectionId, String roleName,
            int oppositeCollectionId, String oppositeRoleName, boolean isUnique, boolean containsChildren) {
        _owner = owner;
        _collectionId = collectionId;
        _roleName = roleName;
        _oppositeCollectionId = oppositeCollectionId;
        _oppositeRoleName = oppositeRoleName;
        _isUnique = isUnique;
        _containsChildren = containsChildren;
        _isOppositeTypeOf = isOppositeTypeOf;
    }

    // ////////////// auxilary methods //////////////

    protected final void checkNotNull(Object element) {
        if (element == null) {
            throw new NullPointerException();
        }
    }

    protected final void checkExists() {
        _owner.checkExists();
    }

    protected final void checkCollection(Collection c) {
        HashSet uniqueElements = new HashSet();
        for (Object o : c) {
            // Throws on the first repeat, so for [a, b, a] canBeElementAdded runs for a and b but
            // never for the second a.
            if (!uniqueElements.add(o)) {
                throw new javax.jmi.reflect.DuplicateException(o, _owner,
                        "there are doublicates in the collection");
            }
            canBeElementAdded(o);
        }
        if (uniqueElements.size() < c.size() && _isUnique) {
            throw new javax.jmi.reflect.DuplicateException(null, _owner,
                    "there are duplicates in the collection (unknown duplicates)");
        }
    }

    protected final void operationStarted(OperationKind operation, int index, Object element, Object oldElement) {
        /*
         * on all operations, invalidate cached read data.
         */
        cachedList = null;

        // Runs after the cache is dropped, so a failing existence check still leaves the cache
        // cleared.
        _owner.checkExists();
        // When no relation info exists for this role, no lock checks run and the owner handles the
        // start by role name.
        MDFRelationInfo mri = _owner.mdfGetClass().mdfGetRelationInfo(_roleName);
        if (mri != null) {
            switch (operation) {
                case ADD:
                case SET:
                case REMOVE:
                    // Locks are looked up for the new element if it is a model object, otherwise
                    // for the old element, otherwise for none.
                    Collection<MDFAccessUtility.Lock> locks = MDFAccessUtility.locksForRelationInfo(_owner, element instanceof MDFObject ? (MDFObject) element
                            : (oldElement instanceof MDFObject ? (MDFObject) oldElement : null), mri);
                    // Source locks check this end on the owner; target locks check the opposite
                    // end on the new and old elements.
                    for (MDFAccessUtility.Lock lock : locks) {
                        switch (lock) {
                            case SOURCE:
                            case SOURCE_SHARED:
                                _owner.mdfCheckAccess4Relation(_roleName, index, element, oldElement);
                                break;
                            case TARGET:
                            case TARGET_SHARED:
                                // The new target's opposite end is checked with the owner as its
                                // added value.
                                if (element instanceof MDFObject) {
                                    ((MDFObjectImpl) element).mdfCheckAccess4Relation(_oppositeRoleName, -1, _owner,
                                            null);
                                }

                                // The old target's opposite end is checked with the owner as its
                                // removed value. This is skipped when the relation info says to
                                // ignore the target lock for remove.
                                if ((oldElement instanceof MDFObject) && !mri.isToTargetIgnoreLockForRemove()) {
                                    ((MDFObjectImpl) oldElement).mdfCheckAccess4Relation(_oppositeRoleName, -1, null,
                                            _owner);
                                }
                        }
                    }

                // ADD, SET and REMOVE fall through to here after their checks, so every kind
                // reaches the signal below.
                default:
                    break;
            }
            // Reached only after all access checks pass; a failed check throws before the
            // repository is signalled.
            _owner.repository.operationStarted();
        } else {
            _owner.operationStarted(_roleName);
        }
    }

    protected final void operationFinished() {
        // Always goes to the owner, even when operationStarted signalled the repository rather
        // than the owner.
        _owner.operationFinished();
    }

    protected final void checkSameRepository(MDFObjectImpl other) {
        // Compares outermost packages by identity, so two distinct instances throw
        // ClosureViolationException even if their contents match.
        if (_owner.mdfGetOutermostPackage() != other.mdfGetOutermostPackage()) {
            throw new javax.jmi.reflect.ClosureViolationException(other, null, "not the same repository");
        }
    }

    protected final void checkNotContains(Object element) {
        if (containedInUnmanagedList(element)) {
            throw new javax.jmi.reflect.DuplicateException(element, _owner);
        }
    }

    protected boolean containedInUnmanagedList(Object element) {
        return unmanagedList != null && unmanagedList.contains(element);
    }

    // --------------------------- methods to access the list

    protected int getSizeOfUnmanagedList() {
        return unmanagedList == null ? 0 : unmanagedList.size();
    }

    protected boolean isUnmanagedListEmpty() {
        return unmanagedList == null || unmanagedList.isEmpty();
    }

    protected void ensureUnmanagedListExist() {
        if (unmanagedList == null) {
            // Must run before either addToUnmanagedList overload, which dereference the list
            // without checking for null.
            unmanagedList = new MDFUnmanagedArrayList();
        }
    }

    protected boolean addToUnmanagedList(Object o) {
        switchToCachedListIfNeeded();
        return unmanagedList.add(o);
    }

    protected void addToUnmanagedList(int index, Object o) {
        switchToCachedListIfNeeded();
        unmanagedList.add(index, o);
    }

    private void switchToCachedListIfNeeded() {
        // Switches when the add would push the size past the threshold; with the default 1000,
        // adding to a list of 1000 wraps it before the 1001st element goes in.
        if (!usingCachedList && unmanagedList.size() + 1 > SWITCH_THRESHOLD) {
            usingCachedList = true;
            unmanagedList = new MDFUnmanagedCachedArrayList(unmanagedList);
        }
    }

    protected Object removeFromUnmanagedList(int index) {
        // Unwraps before removing when the result would hold at most SWITCH_THRESHOLD elements;
        // with 1000, removing from 1001 unwraps first and leaves 1000.
        if (usingCachedList && unmanagedList.size() - 1 <= SWITCH_THRESHOLD) {
            usingCachedList = false;
            unmanagedList = ((MDFUnmanagedCachedArrayList) unmanagedList).destroy();
        }
        return unmanagedList.remove(index);
    }

    protected boolean removeFromUnmanagedList(Object o) {
        // Returns false without touching the cache state when the list is null or lacks the
        // element.
        if (unmanagedList == null || !unmanagedList.remove(o)) {
            return false;
        }
        // Checks after removal, so it switches back at the same size as the index overload: 1001
        // becomes 1000, which triggers the switch.
        if (usingCachedList && unmanagedList.size() <= SWITCH_THRESHOLD) {
            usingCachedList = false;
            unmanagedList = ((MDFUnmanagedCachedArrayList) unmanagedList).destroy();
        }
        return true;
    }

    protected void setToUnmanagedList(int i, Object o) {
        unmanagedList.set(i, o);
    }

    protected Object getFromUnmanagedList(int index) {
        return unmanagedList.get(index);
    }

    protected boolean containedAllInUnmanagedList(Collection<?> c) {
        return unmanagedList == null ? false : unmanagedList.containsAll(c);
    }

    public int indexOfUnmanagedList(Object o) {
        return unmanagedList == null ? -1 : unmanagedList.indexOf(o);
    }

    protected int lastIndexOfUnmanagedList(Object o) {
        return unmanagedList == null ? -1 : unmanagedList.lastIndexOf(o);
    }

    public int getModCountOfUnmanagedList() {
        return unmanagedList == null ? 0 : unmanagedList.getModCount();
    }

    /**
     * A null or empty backing list equals null or any empty List; a non-List is never equal;
     * otherwise the backing list's own equals decides.
     */
    protected boolean equalsUnmanagedList(Object o) {
        if (unmanagedList == null && o == null) {
            return true;
        }
        if (unmanagedList != null && unmanagedList.isEmpty() && o == null) {
            return true;
        }
        if (!(o instanceof List)) {
            return false;
        }
        if (unmanagedList == null && ((List) o).isEmpty()) {
            return true;
        }
        return unmanagedList == null ? false : unmanagedList.equals(o);
    }

    protected int hashCodeOfUnmanagedList() {
        // 1 is the List hash code of an empty list, which keeps this consistent with
        // equalsUnmanagedList treating null as empty.
        return unmanagedList == null ? 1 : unmanagedList.hashCode();
    }

    // ------------------------------- mutation methods for specializations

    public void internalAdd(Object element) {
        // Appends at the current end and fires the added notification.
        internalAdd(element, getSizeOfUnmanagedList(), true);
    }

    protected void internalAdd(Object element, int index, boolean fireNotifications) {
        ensureUnmanagedListExist();
        boolean replaced = false;
        // In trustworthy mode the element is inserted as given: no placeholder replacement and no
        // internalElementAdded call, even when fireNotifications is true.
        if (_owner.mdfGetOutermostPackage().isInTrustworthyMode()) {
            addToUnmanagedList(index, element);
        } else {
            // A model object replaces a proxy with the same UUID, but only when hasProxys() is
            // true; a replacement keeps the old slot and ignores index.
            if (element instanceof MDFObject && hasProxys()) {
                for (int i = 0; i < getSizeOfUnmanagedList(); i++) {
                    Object o = getFromUnmanagedList(i);
                    if (o instanceof AbstractMDFObjectProxy
                            && ((AbstractMDFObjectProxy) o).getUuid().equals(((MDFObject) element).getUUID())) {
                        setToUnmanagedList(i, element);
                        replaced = true;
                        break;
                    }
                }
            } else if (element instanceof MDFNoReadAccessProxy) {
                for (int i = 0; i < getSizeOfUnmanagedList(); i++) {
                    Object o = getFromUnmanagedList(i);
                    if (o instanceof MDFObject
                            && ((MDFObject) o).getXMIID().equals(((MDFNoReadAccessProxy) element).getXmiid())) {
                        setToUnmanagedList(i, element);
                        replaced = true;
                        break;
                    } else if (o instanceof AbstractMDFObjectProxy
                            && ((AbstractMDFObjectProxy) o).getXmiid().equals(((MDFNoReadAccessProxy) element).getXmiid())) {
                        setToUnmanagedList(i, element);
                        replaced = true;
                        break;
                    }
                }
            } else if (element instanceof MDFObjectProxy) {
                for (int i = 0; i < getSizeOfUnmanagedList(); i++) {
                    Object o = getFromUnmanagedList(i);
                    if (o instanceof MDFObjectProxy
                            && ((MDFObjectProxy) o).getUuid().equals(((MDFObjectProxy) element).getUuid())) {
                        setToUnmanagedList(i, element);
                        replaced = true;
                        break;
                    }
                }
            }
            if (!replaced) {
                // Only insertion goes through addToUnmanagedList and so may switch to the cached
                // list; an in-place replacement does not change the size.
                addToUnmanagedList(index, element);
            }

            // Fired for model objects whether they were inserted or replaced a placeholder.
            if (element instanceof MDFObject && fireNotifications) {
                _owner.internalElementAdded(this, _collectionId, element);
            }
        }
    }

    public void internalRemove(Object obj) {
        // The owner is told only when the element was actually present; this path runs no access
        // checks.
        if (removeFromUnmanagedList(obj)) {
            _owner.internalElementRemoved(this, _collectionId, obj);
        }
    }

    protected abstract boolean hasProxys();

    public void internalClear() {
        internalClear(false);
    }

    public void internalClear(boolean checkForCheckout) {
        if (unmanagedList != null) {
            ListIterator it = unmanagedList.listIterator();
            while (it.hasNext()) {
                // Read before next(), so index is the element's position when it is taken, before
                // it is removed.
                int index = it.nextIndex();
                Object element = it.next();
                // With checkForCheckout, an element that is neither checked out nor scheduled for
                // removal is reported to the owner but still removed.
                if (checkForCheckout && element instanceof MDFObject
                        && !((CheckoutStatusObject) element).isScheduledForRemove()
                        && !((MDFObject) element).mdfIsCheckedOut()) {
                    _owner.mdfReportMissingCheckOut((MDFObject) element);
                }
                // Removal happens before the access checks below, so a check that throws stops the
                // clear with earlier elements already gone.
                it.remove();

                // check if we need to lock something
                if (element instanceof MDFObject) {
                    MDFObject target = (MDFObject) element;
                    // Elements already removed from the repository skip both the access checks and
                    // the removal notification.
                    if (target.refIsRemoved()) {
                        continue;
                    }
                    // access is only checked for elements not scheduled for removal
                    if (!((CheckoutStatusObject) target).isScheduledForRemove()) {
                        MDFRelationInfo mri = _owner.mdfGetClass().mdfGetRelationInfo(_roleName);
                        if (mri != null) {
                            // Source locks check removal of the target from this end at its index;
                            // target locks check removal of the owner from the element's opposite
                            // end.
                            for (MDFAccessUtility.Lock lock : MDFAccessUtility.locksForRelationInfo(_owner, target, mri,
                                    true)) {
                                switch (lock) {
                                    case SOURCE:
                                    case SOURCE_SHARED:
                                        _owner.mdfCheckAccess4Relation(_roleName, index, null, target);
                                        break;
                                    case TARGET:
                                    case TARGET_SHARED:
                                        ((MDFObjectImpl) target).mdfCheckAccess4Relation(_oppositeRoleName, -1, null,
                                                _owner);
                                }
                            }
                        }
                    }
                }
                // A proxy is resolved to the object with its XMI ID before reporting; if none is
                // found, nothing is reported for it.
                if (element instanceof MDFObjectProxy) {
                    MDFObject realObject = _owner.mdfGetOutermostPackage().getElementByXmiId(
                            ((MDFObjectProxy) element).getXmiid());
                    if (realObject == null) {
                        continue;
                    }
                    element = realObject;
                }
                // no removal is reported for proxies without read access
                if (element instanceof MDFNoReadAccessProxy) {
                    continue;
                }
                elementRemoved(index, element);
            }
        }
    }

    protected void canBeElementAdded(Object element, boolean proxyReplace) {
        canBeElementAdded(element, -1, proxyReplace);
    }

    protected void canBeElementAdded(Object element, int index, boolean proxyReplace) {
        // The owner's check is skipped only when a proxy with the element's UUID is already held,
        // because internalAdd replaces such a proxy in place.
        if (!hasProxys() || unmanagedList == null) {
            _owner.canBeElementAdded(this, _collectionId, element, index, proxyReplace);
        } else {
            boolean found = false;
            for (Object o : unmanagedList) {
                if (o instanceof AbstractMDFObjectProxy && element instanceof MDFObject
                        && ((AbstractMDFObjectProxy) o).getUuid().equals(((MDFObject) element).getUUID())) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                _owner.canBeElementAdded(this, _collectionId, element, index, proxyReplace);
            }
        }

        // Runs even when the owner's check was skipped; EMPTY_LIST is given as the opposite list
        // and proxyReplace is always true.
        if (_oppositeCollectionId > -1 && element instanceof MDFObjectImpl) {
            ((MDFObjectImpl) element).canBeElementAdded(EMPTY_LIST, _oppositeCollectionId, _owner, index, true);
        }
    }

    protected void canBeElementAdded(Object o) {
        // Passes proxyReplace as true and index -1.
        canBeElementAdded(o, true);
    }

    protected void canBeElementRemoved(Object element, int index) {
        _owner.canBeElementRemoved(this, _collectionId, element, index);
        // The opposite end is always checked at index -1, whatever index was given for this end.
        if (_oppositeCollectionId > -1 && element instanceof MDFObjectImpl) {
            ((MDFObjectImpl) element).canBeElementRemoved(EMPTY_LIST, _oppositeCollectionId, _owner, -1);
        }
    }

    protected void canBeElementRemoved(Object o) {
        canBeElementRemoved(o, -1);
    }

    protected final void elementAdded(int index, Object obj) {
        // Proxies produce no opposite reset, container update or owner notification.
        if (!(obj instanceof AbstractMDFObjectProxy)) {
            if (obj instanceof MDFObject) {
                // Outside trustworthy mode, if the opposite feature's declared type is a model
                // object type, that feature on the added object is set to null first.
                if (_oppositeRoleName != null && !((MDFObject) obj).mdfGetOutermostPackage().isInTrustworthyMode()) {
                    Class type = ((MDFObject) obj).mdfGetFeatureType(_oppositeRoleName);
                    if (MDFObject.class.isAssignableFrom(type)) {
                        ((MDFObject) obj).mdfSetValue(_oppositeRoleName, null);
                    }
                }
                // The container is updated before the owner hears of the addition.
                _owner.mdfUpdateMDFContainerFor(_collectionId, (MDFObject) obj, null);
            }
            _owner.elementAdded(this, _collectionId, index, obj);
        }
    }

    protected final void elementRemoved(int index, Object obj) {
        _owner.elementRemoved(this, _collectionId, index, obj);
    }

    protected final void checkInBounds(int index) {
        // Element positions run from 0 to size-1; with size 3, index 3 throws.
        if (index < 0 || index >= getSizeOfUnmanagedList()) {
            throw new javax.jmi.reflect.OutOfBoundsException(index, getSizeOfUnmanagedList(), _owner);
        }
    }

    protected final void checkWideBounds(int index) {
        // Insertion positions run from 0 to size inclusive; with size 3, index 3 is an append.
        if (index < 0 || index > getSizeOfUnmanagedList()) {
            throw new javax.jmi.reflect.OutOfBoundsException(index, getSizeOfUnmanagedList(), _owner);
        }
    }

    protected void elementSetAt(int index, Object currentObj, Object obj) {
        _owner.elementSetAt(this, _collectionId, index, currentObj, obj);
    }

    abstract public boolean containsInvisibleElements();

    // ------------------------------- collection implementation

    public void clear() {
        // Removal goes through the subclass's listIterator, so its remove() carries out each
        // removal.
        removeRange(0, size());
    }

    /**
     * List and Set both supply a default, so the class names the one it uses.
     */
    @Override
    public Spliterator spliterator() {
        return Spliterators.spliterator(this, Spliterator.ORDERED);
    }

    protected void removeRange(int fromIndex, int toIndex) {
        // One iterator steps forward and removes, toIndex - fromIndex times; for 2..5 it removes
        // the three elements that slide into index 2, and a reversed range removes nothing.
        ListIterator li = listIterator(fromIndex);
        int count = toIndex - fromIndex;
        for (int i = 0; i < count; i++) {
            li.next();
            li.remove();
        }
    }

    public Collection<?> internalGetList() {
        if (unmanagedList == null) {
            return Collections.emptyList();
        }
        // An unmodifiable view of the live backing list, so later changes show through it.
        return Collections.unmodifiableList(unmanagedList);
    }

    public Class<?> internalGetListClass() {
        // Null until the backing list exists; afterwards it tells whether the cached variant is in
        // use.
        return unmanagedList == null ? null : unmanagedList.getClass();
    }

    public String getOppositeRoleName() {
        return _oppositeRoleName;
    }
}
