/*
 * A generalizable element that can serve as the type of typed elements.
 */
package javax.jmi.model;

public interface Classifier extends GeneralizableElement {
}
