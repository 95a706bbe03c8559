/*
 * Three visibilities: public, protected and private.
 */
package javax.jmi.model;

public enum VisibilityKindEnum implements VisibilityKind {
    PUBLIC_VIS, PROTECTED_VIS, PRIVATE_VIS
}
