/*
 * Reflective access to a JMI package. Each lookup of a nested class, package or association, and
 * each factory for struct and enum values, comes in two forms: one taking the metaobject and one
 * taking its name. refDelete removes the package.
 */
package javax.jmi.reflect;

import java.util.Collection;
import java.util.List;

public interface RefPackage extends RefBaseObject {
    RefClass refGetClass(RefObject metaObject);

    RefClass refGetClass(String name);

    RefPackage refGetPackage(RefObject metaObject);

    RefPackage refGetPackage(String name);

    RefAssociation refGetAssociation(RefObject metaObject);

    RefAssociation refGetAssociation(String name);

    Collection<RefPackage> refGetAllPackages();

    Collection<RefClass> refGetAllClasses();

    Collection<?> refGetAllAssociations();

    RefStruct refCreateStruct(RefObject metaObject, List<?> values);

    RefStruct refCreateStruct(String name, List<?> values);

    RefEnum refCreateEnum(RefObject metaObject, String literal);

    RefEnum refCreateEnum(String name, String literal);

    void refDelete();
}
