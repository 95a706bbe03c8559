package com.elredor.generalStore.model.authority;

import vellavex.authentication.ILogin;

import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import javax.jmi.reflect.RefClass;
import javax.jmi.reflect.RefEnum;
import javax.jmi.reflect.RefObject;

import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;

/**
 * Interface to provide required authority informations needed for the rights management
 * 
 * @param <T_AuthorityEnum>
 *            generic definition of the authority enumeration class type
 * @param <T_LifeCycleOwner>
 *            generic defintion of the life cycle owner class type
 * @param <T_Role>
 *            generic definition of the role class type
 */
public interface IAuthorityProvider<T_AuthorityEnum extends RefEnum, T_LifeCycleOwner extends MDFObject, T_Role extends MDFObject> {
    /**
     * Return the metaClass authority as defined by the authoritiy enumeration value interface
     * 
     * @param objRefClass
     * @return
     */
    T_AuthorityEnum getMetaClassAuthority(RefClass objRefClass);

    /**
     * Return the metaAttribute authority as defined by the authoritiy enumeration value interface<br>
     * <code>null</code> will be returned if project dependent credentials are necessary for this
     * attribute
     * 
     * @param objRefClass
     * @param strMetaAttributeName
     * @return
     */
    T_AuthorityEnum getMetaAttributeAuthority(RefClass objRefClass, String strMetaAttributeName);

    /**
     * @param strAuthorityRestriction
     * @param setAuthorities
     * @return RefObjects of concrete metaclasses of BCBaseObject filtered by the passed authority
     *         values and the authority restriction
     */
    Set<RefObject> getMetaClassesByAuthority(String strAuthorityRestriction, Set<? extends T_AuthorityEnum> setAuthorities);

    /**
     * @param obj
     * @param values
     * @return the read authority on the object
     */
    T_AuthorityEnum getObjectAuthority(RefObject obj, Map<String, RefEnum> values);

    /**
     * login to the primary model created, use for db authority checks
     * 
     * @param objLike
     * @return
     */
    DBAuthorityCheckResult loginPrimaryModel(ILogin objLike);

    /**
     * this method is NOT used for performing security checks<br>
     * it has been extended to be used for GUI listener removal when inpacts change<br>
     * the role object passed to this method might not contain an authority enumeration or
     * association instance!
     * 
     * @param objLifeCycleOwner
     * @return authority value in case of restriction, <code>null</code> otherwise
     */
    T_AuthorityEnum getLifecycleAuthorityRestriction(T_LifeCycleOwner objLifeCycleOwner, MDFObject obj, Map<String, RefEnum> authorityMapping);

    /**
     * Used by the toolbox for dereferencing norms
     * 
     * @param obj
     * @return
     */
    boolean isCheckoutBranchDenied(RefObject obj);

    /**
     * Used by toolbox
     * 
     * @param obj
     * @return
     */
    boolean isCheckoutRevisionDenied(RefObject obj);

    /**
     * Used by the toolbox
     * 
     * @param obj
     * @return
     */
    boolean isReuseDenied(RefObject obj);

    /**
     * Used by the toolbox
     * 
     * @param obj
     * @return
     */
    boolean isCheckinDenied(RefObject obj);

    /**
     * Used in the rights model
     * 
     * @param obj
     * @return
     */
    boolean isReuseDenied(MDFClass obj);

    /**
     * Used by the rights model
     * 
     * @param obj
     * @return
     */
    boolean isWriteWithoutLock(RefClass obj, String strAttributeName);

    /**
     * Used by the rights model
     * 
     * @return
     */
    boolean hasAdminObjectAuthority();

    /**
     * @return role of the current user
     */
    T_Role getCurrentUserRole();

    /**
     * Used in the rights model
     * 
     * @return
     */
    EnumSet<? extends RefEnum> getReadAccessEnumSet();

    /**
     * Used in the rights model
     * 
     * @return
     */
    EnumSet<? extends RefEnum> getWriteAccessEnumSet();

    /**
     * Used for asking Authorities while new objects creation
     * 
     * @return
     */
    RefEnum getCreationAuthorityEnum();

    /**
     * Returns the enum which is needed for the AuthorityCheksManager for generic creation of BCProjects
     * 
     * @return
     */
    RefEnum getCreationWithoutLockAuthorityEnum();

    /**
     * @param obj
     * @return if obj is an AuthorityAssignent the protected object will be returned
     */
    MDFObject getProtectedArtefactOfAuthorityAssignment(MDFObject obj);

    /**
     * 
     * @param clazz
     * @return true if the attribute has to have read and write authority together
     */
    boolean isMetaclassWithRelationWritable(MDFClass clazz, String relationName);

    /**
     * 
     * @param clazz
     * @return true if the attribute has to have read and write authority together
     */
    boolean isMetaclassWritable(MDFClass clazz);

}
