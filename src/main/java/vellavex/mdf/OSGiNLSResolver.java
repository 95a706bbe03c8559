package vellavex.mdf;

import java.util.List;
import java.util.ResourceBundle;

import vellavex.mmregistry.MetamodelIdentifier;

/**
 * Finds the texts of a meta model among the {@link ResourceBundle} services registered with the
 * meta model's name and version as properties (see {@link MetamodelIdentifier}).
 */
public class OSGiNLSResolver implements INLSResolver {

	@Override
	public ResourceBundle getResourceBundle(String modelName, String version) {
		MDFActivator activator = MDFActivator.getDefault();
		if (activator == null) {
			return null;
		}
		List<ResourceBundle> bundles = new MetamodelIdentifier(modelName, version).findServices(activator.getBundle().getBundleContext(),
				ResourceBundle.class);
		return bundles.isEmpty() ? null : bundles.get(0);
	}
}
