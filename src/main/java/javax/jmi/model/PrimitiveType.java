/*
 * A data type that adds no members.
 */
package javax.jmi.model;

public interface PrimitiveType extends DataType {
}
