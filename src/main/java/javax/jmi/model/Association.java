/*
 * A classifier that may be derived and has an accessor for its excluded container.
 */
package javax.jmi.model;

public interface Association extends Classifier {
    boolean isDerived();

    MofContainer getMofContainerOfExcluded();
}
