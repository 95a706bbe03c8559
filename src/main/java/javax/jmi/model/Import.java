/*
 * A model element that refers to the namespace it imports.
 */
package javax.jmi.model;

public interface Import extends ModelElement {
    Namespace getImportedNamespace();
}
