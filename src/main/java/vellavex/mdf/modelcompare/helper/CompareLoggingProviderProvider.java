package vellavex.mdf.modelcompare.helper;

import vellavex.mdf.MDFActivator;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Finds the service that collects the messages of a comparison.
 */
public class CompareLoggingProviderProvider {

    /**
     * @return <code>null</code> if the bundle does not run or no such service is registered
     */
    public static ICompareLoggingProvider getCompareLoggingService() {
        if (MDFActivator.getDefault() == null) {
            return null;
        }
        BundleContext context = MDFActivator.getDefault().getBundle().getBundleContext();
        ServiceReference<ICompareLoggingProvider> reference = context.getServiceReference(ICompareLoggingProvider.class);
        return reference == null ? null : context.getService(reference);
    }
}
