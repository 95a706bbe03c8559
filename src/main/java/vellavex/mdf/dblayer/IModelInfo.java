package vellavex.mdf.dblayer;

/**
 * Repository data of a model, written to the XMI header.
 */
public interface IModelInfo {

    String getModelUUID();

    int getMajorVersion();

    int getMinorVersion();
}
