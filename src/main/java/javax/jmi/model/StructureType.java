/*
 * A data type with no members of its own.
 */
package javax.jmi.model;

public interface StructureType extends DataType {
}
