package vellavex.mmregistry;

import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

/**
 * Name and version of a meta model. Services contributed for a meta model carry them as the
 * service properties {@link #NAME} and {@link #VERSION}.
 */
public class MetamodelIdentifier implements IMetamodelIdentifier {

	public static final String NAME = "metamodel.name";

	public static final String VERSION = "metamodel.version";

	private final String _name;

	private final String _version;

	/**
	 * Identifies every version of the meta model.
	 */
	public MetamodelIdentifier(String name) {
		this(name, null);
	}

	public MetamodelIdentifier(String name, String version) {
		_name = name;
		_version = version;
	}

	public String getName() {
		return _name;
	}

	@Override
	public String getVersion() {
		return _version;
	}

	/**
	 * The services registered under the type whose name property equals this name (ignoring
	 * case) and, if this identifier has a version, whose version property equals it.
	 */
	public <T> List<T> findServices(BundleContext context, Class<T> type) {
		List<T> services = new ArrayList<T>();
		try {
			for (ServiceReference<T> reference : context.getServiceReferences(type, null)) {
				if (_name.equalsIgnoreCase((String) reference.getProperty(NAME))
						&& (_version == null || _version.equals(reference.getProperty(VERSION)))) {
					services.add(context.getService(reference));
				}
			}
		} catch (InvalidSyntaxException e) {
			// cannot happen without a filter
			throw new IllegalStateException(e);
		}
		return services;
	}
}
