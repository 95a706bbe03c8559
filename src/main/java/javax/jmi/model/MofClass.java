package javax.jmi.model;

import java.util.Collection;
import java.util.List;

public interface MofClass extends Classifier, MofContainerElement {
    Collection getSubtypes();

    Collection getTypedElements();

    boolean isAttribute();

    /**
     * The containers that hold this class.
     */
    List getMofContainer();

    /**
     * The container this class is the root of, or null.
     */
    MofContainer getMofContainerOfRoot();
}
