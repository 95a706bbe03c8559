/*
 * Reflective association type that adds no members to the base object's meta-object access.
 */
package javax.jmi.reflect;

public interface RefAssociation extends RefBaseObject {
}
