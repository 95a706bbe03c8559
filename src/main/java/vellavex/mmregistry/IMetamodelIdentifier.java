package vellavex.mmregistry;

/**
 * Identifies a meta model by name and version.
 */
public interface IMetamodelIdentifier {

    String getVersion();
}
