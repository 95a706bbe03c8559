package vellavex.deltamodel;

/**
 * A transformation of a sub model based on a delta model.
 */
public interface IDeltamodelTransformation {

    /**
     * A relation of the sub model to an object outside it.
     */
    interface OpenAssociationInfo {
    }
}
