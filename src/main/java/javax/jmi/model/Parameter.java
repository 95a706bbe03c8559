/*
 * A typed element with a multiplicity and a parameter direction.
 */
package javax.jmi.model;

public interface Parameter extends TypedElement {
    MultiplicityType getMultiplicity();
    DirectionKind getDirection();
}
