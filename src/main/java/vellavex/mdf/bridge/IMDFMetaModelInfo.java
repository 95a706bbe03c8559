/*
 * Adds queries to IMetaModelInfo about relations given by role name: ordering, type-of ends,
 * composition and the need for a shared lock.
 */
package vellavex.mdf.bridge;

import com.elredor.generalStore.model.IMetaModelInfo;

import javax.jmi.model.MofClass;

/**
 * Relation properties of an MDF meta model.
 */
public interface IMDFMetaModelInfo extends IMetaModelInfo {

    boolean isRelationOrdered(String roleName);

    boolean isTypeOfEnd(String roleName);

    boolean isRelationComposite(String roleName);

    /**
     * Variant of the composite check that also receives the meta class.
     */
    boolean isRelationComposite(MofClass metaClass, String roleName);

    boolean isRelationRequiresSharedLock(String roleName);
}
