/*
 * Marker type for the direction of an operation parameter.
 */
package javax.jmi.model;

import javax.jmi.reflect.RefEnum;

public interface DirectionKind extends RefEnum {
}
