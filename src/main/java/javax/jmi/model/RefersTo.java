/*
 * Reflective association that gives the references referring to an association end.
 */
package javax.jmi.model;

import java.util.Collection;

import javax.jmi.reflect.RefAssociation;

public interface RefersTo extends RefAssociation {
    Collection getReferent(AssociationEnd referencedEnd);
}
