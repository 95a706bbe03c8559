package vellavex.mdf;

import java.util.ResourceBundle;

/**
 * Finds the national language texts of a meta model.
 */
public interface INLSResolver {

    /**
     * @return <code>null</code> if no bundle is found
     */
    ResourceBundle getResourceBundle(String modelName, String version);
}
