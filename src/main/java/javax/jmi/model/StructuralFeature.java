/*
 * A feature with a type, a multiplicity and a changeable flag; attributes and references extend
 * it.
 */
package javax.jmi.model;

public interface StructuralFeature extends Feature, TypedElement {
    MultiplicityType getMultiplicity();

    boolean isChangeable();
}
