/*
 * A model element with a scope and a visibility; operations and structural features extend it.
 */
package javax.jmi.model;

public interface Feature extends ModelElement {
    ScopeKind getScope();

    VisibilityKind getVisibility();
}
