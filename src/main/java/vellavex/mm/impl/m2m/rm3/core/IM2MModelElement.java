package vellavex.mm.impl.m2m.rm3.core;

/**
 * A model element as seen by model to model transformations.
 */
public interface IM2MModelElement {
}
