/*
 * The three aggregation kinds; COMPOSITE marks the end whose type holds the parts.
 */
package javax.jmi.model;

public enum AggregationKindEnum implements AggregationKind {
    NONE, SHARED, COMPOSITE
}
