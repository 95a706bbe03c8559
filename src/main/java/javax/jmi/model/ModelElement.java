package javax.jmi.model;

import java.util.List;

import javax.jmi.reflect.RefObject;

public interface ModelElement extends RefObject {
    String getName();

    Namespace getContainer();

    /**
     * The tags attached to this element.
     */
    List getTag();
}
