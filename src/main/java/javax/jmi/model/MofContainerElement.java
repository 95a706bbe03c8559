package javax.jmi.model;

/**
 * An element a MofContainer can hold.
 */
public interface MofContainerElement extends ModelElement {
}
