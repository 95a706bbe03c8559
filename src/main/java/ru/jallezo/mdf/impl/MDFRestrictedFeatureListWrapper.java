/*
 * Each of the three list mutators that take an index (add, set and remove) first asks the owner
 * whether it may write the wrapped role. If not, it throws GUnauthorizedModelAccessException
 * before the superclass touches the list, so a refused change leaves the list as it was.
 */
package ru.jallezo.mdf.impl;

import com.elredor.generalStore.model.GUnauthorizedModelAccessException;

/**
 * A feature list wrapper that knows its role and changes only with the owner's write access to
 * it.
 */
public class MDFRestrictedFeatureListWrapper extends MDFFeatureListWrapper {

    /**
     * No opposite end is known here, so the opposite collection id is -1 and the opposite role
     * name is null. The opposite end is not type-of, and the list holds no children.
     */
    public MDFRestrictedFeatureListWrapper(MDFObjectImpl owner, int collectionId, String roleName, boolean isUnique) {
        super(owner, false, collectionId, roleName, -1, null, isUnique, false);
    }

    /**
     * Also has no opposite end, but the caller chooses the type-of and children flags.
     */
    public MDFRestrictedFeatureListWrapper(MDFObjectImpl owner, boolean isOppositeTypeOf, int collectionId,
            String roleName, boolean isUnique, boolean containsChildren) {
        super(owner, isOppositeTypeOf, collectionId, roleName, -1, null, isUnique, containsChildren);
    }

    public MDFRestrictedFeatureListWrapper(MDFObjectImpl owner, boolean isOppositeTypeOf, int collectionId,
            String roleName, int oppositeCollectionId, String oppositeRoleName, boolean isUnique,
            boolean containsChildren) {
        super(owner, isOppositeTypeOf, collectionId, roleName, oppositeCollectionId, oppositeRoleName, isUnique,
                containsChildren);
    }

    /**
     * Asks about the wrapper's own role name, which also appears in the exception message.
     */
    private void checkWriteAccess() {
        if (!_owner.hasWriteAccess(_roleName)) {
            throw new GUnauthorizedModelAccessException("no right to change relation " + _roleName, _owner);
        }
    }

    /**
     * The check runs before super.add, so a denied insert changes neither the list nor its size.
     */
    @Override
    public void add(int index, Object element) {
        checkWriteAccess();
        super.add(index, element);
    }

    @Override
    public Object set(int index, Object element) {
        checkWriteAccess();
        return super.set(index, element);
    }

    @Override
    public Object remove(int index) {
        checkWriteAccess();
        return super.remove(index);
    }
}
