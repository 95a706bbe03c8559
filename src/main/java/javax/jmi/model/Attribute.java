/*
 * A structural feature with derived and volatile flags, an initial value as text, and a kind.
 */
package javax.jmi.model;

public interface Attribute extends StructuralFeature {
    boolean isDerived();

    String getInitialValue();

    AttributeKind getAttributeKind();

    boolean isVolatile();
}
