package ru.jallezo.mdf.impl;

/**
 * The feature list a generated getter hands out while its field is still empty. The list puts
 * itself into that field through the owner's mdfSetValueByID, so later calls of the getter return
 * this list.
 */
public class MDFFeatureListWrapper extends MDFFeatureListImpl {

    public MDFFeatureListWrapper(MDFObjectImpl owner, int collectionId, boolean isUnique) {
        this(owner, false, collectionId, null, -1, null, isUnique, false);
    }

    protected MDFFeatureListWrapper(MDFObjectImpl owner, boolean isOppositeTypeOf, int collectionId, String roleName,
            int oppositeCollectionId, String oppositeRoleName, boolean isUnique, boolean containsChildren) {
        super(owner, isOppositeTypeOf, collectionId, roleName, oppositeCollectionId, oppositeRoleName, isUnique,
                containsChildren);
        owner.mdfSetValueByID(collectionId, this);
    }
}
