/*
 * A namespace with supertypes, an abstract flag and a visibility; supertypes are walked
 * recursively to collect inherited tags.
 */
package javax.jmi.model;

import java.util.List;

public interface GeneralizableElement extends Namespace {
    List getSupertypes();

    boolean isAbstract();

    VisibilityKind getVisibility();
}
