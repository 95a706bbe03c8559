package vellavex.deltamodel;

/**
 * Records the changes of a model since it was checked out.
 */
public interface IDeltaModel {
}
