package com.elredor.generalStore.model.authority;

import ru.jallezo.mdf.impl.MDFBaseObjectImpl;

/**
 * Interface to cache access informations
 */
public interface IAccessCacheProvider {
    /**
     * @param obj
     * @param value
     */
    void setReadAccess(MDFBaseObjectImpl obj, boolean value);

    /**
     * @param obj
     * @return <code>true</code> if current user has the read access on the object<br>
     *         <code>false</code> otherwise
     */
    boolean hasReadAccess(MDFBaseObjectImpl obj);

    /**
     * Sets read access map
     * 
     * @param obj
     * @param value
     * @param authorityName
     *            provide complete authority name including package
     */
    void setReadAccess(MDFBaseObjectImpl obj, boolean value, String authorityName);

    /**
     * Checks with deprecated read access algorithm as well as new algorithm<br>
     * Deprecated: roleContext.createClientCache
     * 
     * @param obj
     * @param authorityName
     *            if a project is not having an authoritiy definition any more,
     *            SystemProjectAuthorities.ADMIN_DOMAIN.getAuthoritynName() should be passed
     * @return
     */
    boolean hasReadAccess(MDFBaseObjectImpl obj, String authorityName);

    /**
     * @param obj
     * @param value
     */
    void setWriteAccess(MDFBaseObjectImpl obj, boolean value);

    /**
     * @param obj
     * @return <code>true</code> if current user has the right to write/modify the object, <code>false</code> otherwise
     *         For association ends, this is true only if user has write access for both ends
     */
    boolean hasWriteAccess(MDFBaseObjectImpl obj);

    /**
     * this one only makes sense in the model service / rights context<br>
     * 
     * @param obj
     * @param value
     * @param authorityName
     *            must be complete authority name including package
     */
    void setWriteAccess(MDFBaseObjectImpl obj, boolean value, String authorityName);

    /**
     * Checks for write access acc. to new and old algorithm<br>
     * deprecated: roleContext.createClientCache
     * 
     * @param obj
     * @param authorityName
     *            if a project is not having an authoritiy definition any more,
     *            SystemProjectAuthorities.ADMIN_DOMAIN.getAuthoritynName() should be passed
     * @return
     */
    boolean hasWriteAccess(MDFBaseObjectImpl obj, String authorityName);

    /**
     * explizit write access handling. 
     * 
     * @param obj
     * @param value
     * @param authorityName
     */
    void setExplicitWriteAccess(MDFBaseObjectImpl obj, boolean value, String authorityName);

    /**
     * checks on explicit write access
     * 
     * @param obj
     * @param authorityName IProject.class not authority enumeration
     * @return
     */
    boolean hasExplicitWriteAccess(MDFBaseObjectImpl obj, String authorityName);

    /**
     * @param obj
     * @param value
     */
    void setRightsManagementInitialized(MDFBaseObjectImpl obj, boolean value);

    /**
     * @param obj
     * @return
     */
    boolean isRightsManagementInitialized(MDFBaseObjectImpl obj);

    /**
     * @param obj
     *            mdf base object to set
     * @param attributeName
     *            name of the attribute to set
     * @param initialized
     *            <code>true</code> if attribute is initialized, <code>false</code> otherwise
     */
    void setAttributeInitialized(MDFBaseObjectImpl obj, String attributeName, boolean initialized);

    /**
     * @param obj
     *            mdf base object to set
     * @param attributeName
     *            name of the attribute to check
     * @return <code>true</code> if attribute is initialized, <code>false</code> otherwise
     */
    boolean isAttributeInitialized(MDFBaseObjectImpl obj, String attributeName);

    /**
     * clear all initialization flags
     * 
     * @param obj
     *            to clear
     */
    void clearInitializedAttributes(MDFBaseObjectImpl obj);

    /**
     * Adds the authority to changed close indicator
     * 
     * @param obj
     * @param value
     * @param authorityName
     */
    void setWriteAccessIfNotLocked(MDFBaseObjectImpl obj, boolean value, String authorityName);

    /**
     * Check that changes are not anymore applied on closed object
     * 
     * @param obj
     * @param authorityName
     *            can be <code>null</code>
     * @return
     */
    boolean hasWriteAccessIfNotLocked(MDFBaseObjectImpl obj, String authorityName);

    /**
     * Removes any cache information related to user authorities
     * 
     */
    void clearAuthorityCaches();

    /**
     * Access cache provider that grants every access and caches nothing
     */
    public class AllowAllAccessCacheProvider implements IAccessCacheProvider {
        /**
         * These setters store nothing, so a value passed in is never read back. Every query in
         * this class answers true regardless of earlier calls.
         */
        public void setReadAccess(MDFBaseObjectImpl obj, boolean value) {
        }

        /**
         * Read access is granted for any object, even null, because obj is never dereferenced.
         */
        public boolean hasReadAccess(MDFBaseObjectImpl obj) {
            return true;
        }

        public void setWriteAccess(MDFBaseObjectImpl obj, boolean value) {
        }

        /**
         * Always true, and the rule that association ends need write access on both ends is not
         * evaluated here.
         */
        public boolean hasWriteAccess(MDFBaseObjectImpl obj) {
            return true;
        }

        public void setRightsManagementInitialized(MDFBaseObjectImpl obj, boolean value) {
        }

        /**
         * Always reports initialized, even though setRightsManagementInitialized keeps no state.
         */
        public boolean isRightsManagementInitialized(MDFBaseObjectImpl obj) {
            return true;
        }

        public void setReadAccess(MDFBaseObjectImpl obj, boolean value, String authorityName) {
        }

        /**
         * The authority name is ignored, so a null or unknown name also yields true.
         */
        public boolean hasReadAccess(MDFBaseObjectImpl obj, String authorityName) {
            return true;
        }

        public void setWriteAccess(MDFBaseObjectImpl obj, boolean value, String authorityName) {
        }

        /**
         * The authority name is ignored here as well, so any value grants write access.
         */
        public boolean hasWriteAccess(MDFBaseObjectImpl obj, String authorityNameFull) {
            return true;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void setExplicitWriteAccess(MDFBaseObjectImpl obj, boolean value, String authorityName) {

        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean hasExplicitWriteAccess(MDFBaseObjectImpl obj, String authorityName) {
            // Explicit write access is granted even when setExplicitWriteAccess was never called
            // for this object.
            return true;
        }

        public void setAttributeInitialized(MDFBaseObjectImpl obj, String attributeName, boolean initialized) {
        }

        public boolean isAttributeInitialized(MDFBaseObjectImpl obj, String attributeName) {
            // Every attribute name, including null, reports initialized.
            // clearInitializedAttributes cannot change this answer.
            return true;
        }

        public void setWriteAccessIfNotLocked(MDFBaseObjectImpl obj, boolean value, String authorityNameFull) {
        }

        /**
         * Locking is not considered, so a closed object still reports write access.
         */
        public boolean hasWriteAccessIfNotLocked(MDFBaseObjectImpl obj, String authorityNameFull) {
            return true;
        }

        public void clearInitializedAttributes(MDFBaseObjectImpl obj) {
        }

        /**
         * Nothing is cached, so there is nothing to remove.
         */
        public void clearAuthorityCaches() {
        }
    }

}
