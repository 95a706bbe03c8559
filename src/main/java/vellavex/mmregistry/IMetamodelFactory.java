package vellavex.mmregistry;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * OSGi service of a generated meta model, registered with the properties
 * {@link MetamodelIdentifier#NAME} (the model name of its outermost package) and
 * {@link MetamodelIdentifier#VERSION} (its model version).
 */
public interface IMetamodelFactory {

	/**
	 * @return a new repository of the generated outermost package class, its meta model (the MOF
	 *         repository of the meta model's classes) set with setMetaModel
	 */
	MDFOutermostPackageImpl createExtent();
}
