package vellavex.mdf;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

import com.elredor.generalStore.model.authority.IAuthorityProvider;

import vellavex.mdf.filesupport.richtext.IRichTextTransferService;

/**
 * Activator of the bundle vellavex.mdf. While the bundle runs, {@link #getDefault()} answers it.
 */
public class MDFActivator implements BundleActivator {

	private static MDFActivator _default;

	private BundleContext _context;

	/**
	 * @return <code>null</code> if the bundle is not started
	 */
	public static MDFActivator getDefault() {
		return _default;
	}

	@Override
	public void start(BundleContext context) {
		_context = context;
		_default = this;
	}

	@Override
	public void stop(BundleContext context) {
		_default = null;
		_context = null;
	}

	public Bundle getBundle() {
		return _context.getBundle();
	}

	/**
	 * @return <code>null</code> if no such service is registered
	 */
	public IAuthorityProvider<?, ?, ?> getAuthorityProvider() {
		return getService(IAuthorityProvider.class);
	}

	/**
	 * @return <code>null</code> if no such service is registered
	 */
	public IRichTextTransferService getRichTextTransferService() {
		return getService(IRichTextTransferService.class);
	}

	private <T> T getService(Class<T> type) {
		ServiceReference<T> reference = _context.getServiceReference(type);
		return reference == null ? null : _context.getService(reference);
	}
}
