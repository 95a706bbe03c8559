/*
 * On every call to iterator, looks up the services registered in the MDF bundle's context under a
 * class name, casts them to the given type and puts them in a new list. A new iterator sees
 * services registered since the previous one. With no activator, the list is empty.
 */
package vellavex.utilities;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

import vellavex.mdf.MDFActivator;

/**
 * The services registered under a name, looked up when iterating. Without a running MDF bundle
 * there are none.
 */
public class OSGiServiceIterable<T> implements Iterable<T> {

	private final Class<T> _type;

	private final String _serviceName;

	public OSGiServiceIterable(Class<T> type, String serviceName) {
		_type = type;
		_serviceName = serviceName;
	}

	@Override
	public Iterator<T> iterator() {
		List<T> services = new ArrayList<T>();
		MDFActivator activator = MDFActivator.getDefault();
		if (activator != null) {
			BundleContext context = activator.getBundle().getBundleContext();
			try {
				// OSGi returns null rather than an empty array when no service is registered under
				// the name.
				ServiceReference<?>[] references = context.getServiceReferences(_serviceName, null);
				if (references != null) {
					for (ServiceReference<?> reference : references) {
						// The cast throws ClassCastException if a registered service is not of the
						// given type.
						services.add(_type.cast(context.getService(reference)));
						// The use taken by getService is released at once, while the object stays
						// in the list.
						context.ungetService(reference);
					}
				}
			} catch (InvalidSyntaxException e) {
				// cannot happen without a filter
				throw new IllegalStateException(e);
			}
		}
		return services.iterator();
	}
}
