/*
 * A structural feature that names the association end it refers to.
 */
package javax.jmi.model;

public interface Reference extends StructuralFeature {
    AssociationEnd getReferencedEnd();
}
