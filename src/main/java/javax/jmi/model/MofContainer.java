package javax.jmi.model;

import java.util.Collection;
import java.util.List;

/**
 * A container of model elements; containers nest in one another.
 */
public interface MofContainer extends ModelElement {
    Collection getMofContainerOwner();

    Collection getContainedMofContainers();

    List getMofContainedElement();

    MofClass getMofContainerRoot();
}
