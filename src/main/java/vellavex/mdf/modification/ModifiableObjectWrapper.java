package vellavex.mdf.modification;

/**
 * An artifact whose modifiable states are recorded, e.g. while a sub-model is replaced.
 */
public interface ModifiableObjectWrapper {
}
