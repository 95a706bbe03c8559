package vellavex.mdf.mmregistry;

import java.util.HashMap;
import java.util.Map;

import vellavex.mdf.MDFActivator;
import vellavex.mmregistry.MetamodelIdentifier;

/**
 * Collects the additional texts of a meta model: services of type {@link Map} (key to text)
 * registered with the meta model's name as property (see {@link MetamodelIdentifier}).
 */
public final class MetamodelNLSMetadataServiceHelper {

	/**
	 * @return the entries of all such services, empty if there are none
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, String> getAdditionalMetamodelNLSMetadata(MetamodelIdentifier identifier) {
		Map<String, String> result = new HashMap<String, String>();
		MDFActivator activator = MDFActivator.getDefault();
		if (activator != null) {
			for (Map<?, ?> entries : identifier.findServices(activator.getBundle().getBundleContext(), Map.class)) {
				result.putAll((Map<String, String>) entries);
			}
		}
		return result;
	}
}
