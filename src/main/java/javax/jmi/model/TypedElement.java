package javax.jmi.model;

/**
 * A model element whose type is a classifier.
 */
public interface TypedElement extends ModelElement {
    Classifier getType();
}
