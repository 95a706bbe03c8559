// Stands in for the repository server's dynamic load (IMDFDynamicLoadService): serves objects of a second repository into the asking one.
package vellavex.mdf.stub;

import org.eclipse.core.runtime.IProgressMonitor;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import vellavex.mdf.IMDFDynamicLoadService;
import vellavex.mdf.MDFObjectProxy;

/**
 * Loads an object asked for by UUID or xmi id as a new object of the same class with the same ids
 * and attribute values; relations are not loaded.
 */
public class StubDynamicLoadService implements IMDFDynamicLoadService {

	private final MDFOutermostPackage _server;

	private final MDFOutermostPackage _client;

	public StubDynamicLoadService(MDFOutermostPackage server, MDFOutermostPackage client) {
		_server = server;
		_client = client;
	}

	@Override
	public void loadMDFObjectProxies(IProgressMonitor monitor, MDFObjectProxy[] proxies) {
		for (MDFObjectProxy proxy : proxies) {
			MDFObject stored = proxy.getUuid() != null ? _server.getElementByUUID(proxy.getUuid()) : _server.getElementByXmiId(proxy.getXmiid());
			if (stored == null) {
				continue;
			}
			MDFObject loaded = _client.create(stored.mdfGetInterfaceClass());
			loaded.mdfSetUUID(stored.getUUID());
			loaded.mdfSetXmiId(stored.getXMIID());
			for (String attribute : stored.refGetAllAttributesNames()) {
				Object value = stored.refGetAttributeValue(attribute);
				if (value != null) {
					loaded.mdfSetValue(attribute.substring(attribute.lastIndexOf('.') + 1), value);
				}
			}
		}
	}
}
