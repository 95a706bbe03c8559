/*
 * One end of an association; otherEnd gives the opposite end, whose name serves as the relation
 * name.
 */
package javax.jmi.model;

public interface AssociationEnd extends TypedElement {
    boolean isNavigable();

    AggregationKind getAggregation();

    MultiplicityType getMultiplicity();

    boolean isChangeable();

    AssociationEnd otherEnd();
}
