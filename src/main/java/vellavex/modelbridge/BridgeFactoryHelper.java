package vellavex.modelbridge;

import java.util.List;

import org.osgi.framework.BundleContext;

import vellavex.mdf.bridge.IMDFModelBridge;
import vellavex.mmregistry.IMetamodelFactory;
import vellavex.mmregistry.MetamodelIdentifier;

/**
 * Builds bridges for the meta models registered as {@link IMetamodelFactory} services.
 */
public final class BridgeFactoryHelper {

	/**
	 * @param withModelRoot
	 *            whether the new repository gets an instance of the meta model's model root class
	 * @return a bridge over a new repository of the meta model, <code>null</code> if the meta model
	 *         is not registered
	 */
	public static IMDFModelBridge<?, ?, ?> createBridge(BundleContext context, MetamodelIdentifier identifier, boolean withModelRoot) {
		List<IMetamodelFactory> factories = identifier.findServices(context, IMetamodelFactory.class);
		if (factories.isEmpty()) {
			return null;
		}
		MDFModelBridge bridge = new MDFModelBridge(identifier, factories.get(0).createExtent());
		if (withModelRoot) {
			bridge.createModelRoot();
		}
		return bridge;
	}
}
