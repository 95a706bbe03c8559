package vellavex.mdf;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Loads objects from the repository that are known only by proxy.
 */
public interface IMDFDynamicLoadService {

    void loadMDFObjectProxies(IProgressMonitor monitor, MDFObjectProxy[] proxies);
}
