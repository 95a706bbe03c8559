/*
 * A typed element that adds nothing beyond its type.
 */
package javax.jmi.model;

public interface StructureField extends TypedElement {
}
