/*
 * Caches the meta classes of each meta model by class name and answers structural questions about
 * them: supertype closure, attributes, reference role names, the reference for a role, and the
 * containing element's name. Every public lookup goes through getAllMetaClasses, which builds the
 * class map from the bridge's UML classes on first use and keeps it under a key made from meta
 * model definition and version. Attribute and role searches walk a class's own contents first and
 * then recurse into its supertypes. The single lazily created instance shares that cache across
 * all callers until clear() empties it.
 */
package com.elredor.generalStore.tools.m2m.utility;

import com.elredor.generalStore.model.IModelBridge;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.jmi.model.Attribute;
import javax.jmi.model.MofClass;
import javax.jmi.model.Reference;
import javax.jmi.reflect.RefBaseObject;

/**
 * Utility methods for the usage of the meta models
 */
public class GM2MMetaModelUtilities {
    /**
     * singleton instance
     */
    private static GM2MMetaModelUtilities singelton = null;

    /** maps metamodelName to map containing mofClassname:mofClass pairs */
    private Map<String, Map<String, MofClass>> _metaModelName2AllClasses;

    /**
     * Constructor
     */
    private GM2MMetaModelUtilities() {
        // Outer key is the definition plus "_" plus version string built in getAllMetaClasses; the
        // inner map goes from simple class name to MofClass.
        _metaModelName2AllClasses = new HashMap<String, Map<String, MofClass>>();
    }

    /**
     * @return Instance
     */
    public static GM2MMetaModelUtilities getGM2MMetaModelUtilities() {
        // Created on the first call; every later call returns the same instance, so all callers
        // share one cache.
        if (singelton == null) {
            singelton = new GM2MMetaModelUtilities();
        }
        return singelton;
    }

    /**
     * Clears _metaModelName2AllClasses
     */
    public void clear() {
        // Drops every cached map; the next lookup for any meta model rebuilds its map from the
        // bridge.
        _metaModelName2AllClasses.clear();
    }

    /**
     * @param className
     * @param modelBridge
     * @return the corresponding meta objects
     */
    public MofClass getMofClass(final String className, IModelBridge<?,?,?,?> modelBridge) {

        // A null bridge or class name yields null without building or touching the cache.
        if (modelBridge != null && className != null) {
            return getAllMetaClasses(modelBridge).get(className);
        }
        return null;
    }

    /**
     * @param modelBridge
     * @return all meta classes of the meta model of the bridge by name, cached per meta model
     *         definition and version
     */
    private Map<String, MofClass> getAllMetaClasses(IModelBridge<?,?,?,?> modelBridge) {
        // String.valueOf turns a null definition into "null" rather than failing; a definition
        // printing as Store with version 3 gives the key Store_3, so two versions of one
        // definition get separate maps.
        String key = new StringBuilder(String.valueOf(modelBridge.getMetaModelDefinition())).append("_").append(modelBridge.getMetamodelIdentifier().getVersion()).toString();
        Map<String, MofClass> hmMetaClasses = _metaModelName2AllClasses.get(key);

        // Built only once per key; afterwards the cached map itself is returned, so anything added
        // to it by a caller would become part of the cache.
        if (hmMetaClasses == null) {
            hmMetaClasses = createHashMapMetaModelClasses(modelBridge);

            
            _metaModelName2AllClasses.put(key, hmMetaClasses);
        }
        return hmMetaClasses;
    }

    /**
     * @param className
     * @param modelBridge
     * @return the class and all its super classes
     */
    public Collection<MofClass> getAllSuperMofClasses(final String className, IModelBridge<?,?,?,?> modelBridge)  {
        Set<MofClass> allMofClasses = new HashSet<MofClass>();
        if (modelBridge != null) {
            if (className != null) {

                MofClass mofClass = getMofClass(className, modelBridge);
                
                if (mofClass != null) {
                    // Iterative depth-first walk over supertypes; the set absorbs classes reached
                    // on several paths, e.g. C extending A and B, both extending Root, yields {C,
                    // A, B, Root} with Root once. An unknown name or a null bridge gives an empty
                    // set.
                    Stack<MofClass> pending = new Stack<MofClass>();
                    pending.add(mofClass);
                    while (pending.isEmpty() == false) {
                        MofClass current = pending.pop();
                        allMofClasses.add(current);
                        pending.addAll(current.getSupertypes());
                    }
                }
            }
        }
        return allMofClasses;
    }

    /**
     * @param strClassName
     * @param modelBridge
     * @return a list of attributes for the specified mof class
     */
    public List<Attribute> getAttributeListForClassifierName(String strClassName, IModelBridge<?,?,?,?> modelBridge) {
        List<Attribute> attributes = new ArrayList<Attribute>();
        // Same routine as the name variant, with false selecting MofAttribute objects instead of
        // names and omitting the UUID and XMIID entries.
        fillAttributeNameList(strClassName, modelBridge, false, attributes);
        return attributes;
    }

    /**
     * @param strClassifierName
     *            For which attribute
     * @return List of attributes
     */
    public List<String> getAttributeNameListForClassifierName(String strClassifierName, IModelBridge<?,?,?,?> modelBridge) {
        List<String> attributeNames = new ArrayList<String>();
        fillAttributeNameList(strClassifierName, modelBridge, true, attributeNames);
        return attributeNames;
    }

    /**
     * @param strClassifierName For which
     * @param modelBridge Where to find allMOFClasses
     * @param bWithNameOnly Name or MofAttribute
     * @param listOfAttributes Output
     */
    @SuppressWarnings("unchecked")
    private void fillAttributeNameList(String strClassifierName, IModelBridge<?,?,?,?> modelBridge, boolean bWithNameOnly, List<?> listOfAttributes) {
        // Only name lists get these two entries, placed before any MOF attribute; for an unknown
        // classifier the name list holds just these two.
        if (bWithNameOnly) {
            // add xmiid and uuid, which are not part of a MOF Model
            ((List<String>)listOfAttributes).add("UUID");
            ((List<String>)listOfAttributes).add("XMIID");
        }
        // The bridge must be non-null here, since getAllMetaClasses dereferences it to build the
        // cache key.
        Map<?, ?> allMOFClasses = getAllMetaClasses(modelBridge);
        MofClass mofClass = (MofClass)allMOFClasses.get(strClassifierName);
        if (mofClass != null) {
            getMOFSuperAttributes(mofClass, listOfAttributes, bWithNameOnly);
        }
    }

    /**
     * @param mofClass
     * @param listOfAttributes
     * @param nameOnly
     */
    @SuppressWarnings("unchecked")
    private static void getMOFSuperAttributes(MofClass mofClass, List<?> listOfAttributes, boolean nameOnly) {
        // Own attributes are collected before those of supertypes, so the list order is class
        // first, then each supertype branch depth-first; the contains checks keep a name or
        // attribute from being added twice when it is reached again through another supertype.
        Iterator<?> iAttributes = mofClass.getContents().iterator();
        while (iAttributes.hasNext()) {
            Object referenceObj = iAttributes.next();
            if (referenceObj instanceof Attribute) {
                Attribute mofAttribute = (Attribute)referenceObj;
                if (nameOnly) {
                    if (((List<String>)listOfAttributes).contains(mofAttribute.getName()) == false) {
                        ((List<String>)listOfAttributes).add(mofAttribute.getName());
                    }
                }
                else {
                    if (((List<Attribute>)listOfAttributes).contains(mofAttribute) == false) {
                        ((List<Attribute>)listOfAttributes).add(mofAttribute);
                    }
                }
            }
        }
        // Recurses into each direct supertype in the order getSupertypes returns them.
        Iterator<?> iSuperTypes = mofClass.getSupertypes().iterator();
        while (iSuperTypes.hasNext()) {
            mofClass = (MofClass)iSuperTypes.next();
            getMOFSuperAttributes(mofClass, listOfAttributes, nameOnly);
        }
    }

    /**
     * @param strClassifierName
     * @param modelBridge
     * @param exclude
     * @param qualifyWithClassName
     * @return set of role names (qualified example:BCModul.mMaterial) for the specified class and all super classes
     */
    public Set<String> getRoleNamesForClassifierName(String strClassifierName, IModelBridge<?,?,?,?> modelBridge, Collection<String> exclude, boolean qualifyWithClassName) {
        // Each supertype is resolved again by its name through the cached map, so a supertype
        // missing from the map contributes no role names.
        Map<?, ?> allMOFClasses = getAllMetaClasses(modelBridge);
        Set<String> setOfRoleNames = new HashSet<String>();
        MofClass mofClass = (MofClass)allMOFClasses.get(strClassifierName);
        if (mofClass != null) {
            // Only this class's own references are added here; supertype roles arrive through the
            // recursive calls below, each of which starts from a new set that is then merged in.
            getRoleNamesForMofMetaClass(mofClass, setOfRoleNames, exclude, qualifyWithClassName);
            Iterator<?> iSuperTypes = mofClass.getSupertypes().iterator();
            while (iSuperTypes.hasNext()) {
                MofClass mofSuperType = (MofClass)iSuperTypes.next();
                setOfRoleNames.addAll(getRoleNamesForClassifierName(mofSuperType.getName(), modelBridge, exclude, qualifyWithClassName));
            }
        }

        return setOfRoleNames;
    }

    /**
     * @param strClassifierName
     * @param strRoleName
     * @param modelBridge
     * @return getReferenceForMofMetaClass
     */
    public Reference getReferenceForRoleNameAndClassifier(String strClassifierName, String strRoleName, IModelBridge<?,?,?,?> modelBridge) {
        // First match wins: the class's own references are searched before its supertypes,
        // depth-first, so a reference declared on the subclass hides a supertype reference with
        // the same role name. Returns null when no class in the hierarchy has it.
        Map<?, ?> allMOFClasses = getAllMetaClasses(modelBridge);
        MofClass mofClass = (MofClass)allMOFClasses.get(strClassifierName);
        if (mofClass != null) {
            Reference ref = getReferenceForMofMetaClass(mofClass, strRoleName);
            if (ref != null) {
                return ref;
            }
            Iterator<?> iSuperTypes = mofClass.getSupertypes().iterator();
            while (iSuperTypes.hasNext()) {
                MofClass mofSuperType = (MofClass)iSuperTypes.next();
                ref = getReferenceForRoleNameAndClassifier(mofSuperType.getName(), strRoleName, modelBridge);
                if (ref != null) {
                    return ref;
                }
            }

        }
        
        
        return null;
    }
    
    /**
     * @param strClassifierName For which
     * @param modelBridge Where to find allMOFClasses
     * @return role names of specified element
     */
    public Set<String> getRoleNamesForClassifierName(String strClassifierName, IModelBridge<?,?,?,?> modelBridge) {
        // Unqualified role names with nothing excluded.
        return getRoleNamesForClassifierName(strClassifierName, modelBridge, new ArrayList<String>(), false);
    }

    /**
     * @param mofClass
     * @param setOfRoleNames
     * @param exclude
     * @param qualifyWithClassName
     */
    private static void getRoleNamesForMofMetaClass(MofClass mofClass, Collection<String> setOfRoleNames, Collection<String> exclude, boolean qualifyWithClassName) {
        Iterator<?> iReferences = mofClass.getContents().iterator();
        while (iReferences.hasNext()) {
            Object referenceObj = iReferences.next();
            if (referenceObj instanceof Reference) {
                Reference mofReference = (Reference)referenceObj;
                // Both checks compare the plain role name; in qualified mode the set holds
                // "Class.role" strings, so only the exclude check can filter, and one role name
                // found on two classes gives two entries such as Sub.x and Super.x.
                if (setOfRoleNames.contains(mofReference.getName()) == false && exclude.contains(mofReference.getName()) == false) {
                    if (qualifyWithClassName) {
                        setOfRoleNames.add(new StringBuilder(String.valueOf(mofClass.getName())).append(".").append(mofReference.getName()).toString());
                    }
                    else {
                        setOfRoleNames.add(mofReference.getName());
                    }
                }
            }
        }
    }

    /**
     * @param mofClass
     * @param strRoleName
     * @return the reference with the role name, <code>null</code> otherwise
     */
    private static Reference getReferenceForMofMetaClass(MofClass mofClass, String strRoleName) {
        Iterator<?> iReferences = mofClass.getContents().iterator();
        while (iReferences.hasNext()) {
            Object referenceObj = iReferences.next();
            if (referenceObj instanceof Reference) {
                Reference mofReference = (Reference)referenceObj;
                // strRoleName must be non-null because equals is called on it; a match compares
                // the reference's simple name only.
                if (strRoleName.equals(mofReference.getName())) {
                    return mofReference;
                }
            }
        }
        return null;
    }

    /**
     * @param modelBridge
     * @return all meta classes of the UML classes of the bridge by name
     */
    private HashMap<String, MofClass> createHashMapMetaModelClasses(IModelBridge<?,?,?,?> modelBridge) {
        // Classes are keyed by simple name, so if two UML classes have meta classes with the same
        // name, the one iterated later replaces the earlier entry.
        HashMap<String, MofClass> metaModelClasses = new HashMap<String, MofClass>();
        for (Iterator<?> iUMLClasses = modelBridge.getAllUMLClasses().iterator(); iUMLClasses.hasNext();) {
            MofClass mMofClass = null;
            Object obj = iUMLClasses.next();
            if (obj instanceof RefBaseObject) {
                // Elements that are not RefBaseObject are skipped, and the meta object of each
                // remaining element is cast to MofClass.
                mMofClass = (MofClass)((RefBaseObject)obj).refMetaObject();
                if (mMofClass != null) {
                    metaModelClasses.put(mMofClass.getName(), mMofClass);
                }
            }
        }
        return metaModelClasses;
    }

    /**
     * @param classifierName
     * @param modelBridge
     * @return name of the container of classifierName
     */
    public String getNameOfContainer(String classifierName, IModelBridge<?,?,?,?> modelBridge) {
        // An empty string is returned when the classifier name is not in the map; otherwise the
        // result is the name of the MofClass's container.
        String nameOfContainer = "";
        Object mMofClassObj = getAllMetaClasses(modelBridge).get(classifierName);
        if (mMofClassObj != null) {
            MofClass mMofClass = (MofClass)mMofClassObj;
            nameOfContainer = mMofClass.getContainer().getName();
        }
        return nameOfContainer;
    }
}
