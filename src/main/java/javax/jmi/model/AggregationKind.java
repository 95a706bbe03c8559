/*
 * Marker type for the kind of aggregation an association end has.
 */
package javax.jmi.model;

import javax.jmi.reflect.RefEnum;

public interface AggregationKind extends RefEnum {
}
