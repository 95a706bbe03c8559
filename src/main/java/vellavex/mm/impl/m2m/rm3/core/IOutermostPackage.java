package vellavex.mm.impl.m2m.rm3.core;

/**
 * The outermost package of a model as seen by model to model transformations.
 * 
 * @param <T_Element>
 *            type of the model elements
 */
public interface IOutermostPackage<T_Element> {
}
