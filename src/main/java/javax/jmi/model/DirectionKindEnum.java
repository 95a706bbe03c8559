/*
 * The four parameter directions, one of them for the return value.
 */
package javax.jmi.model;

public enum DirectionKindEnum implements DirectionKind {
    IN_DIR, OUT_DIR, INOUT_DIR, RETURN_DIR
}
