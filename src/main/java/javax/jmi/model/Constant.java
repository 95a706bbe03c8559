/*
 * A typed element whose value is held as a string.
 */
package javax.jmi.model;

public interface Constant extends TypedElement {
    String getValue();
}
