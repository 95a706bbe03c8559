package vellavex.deltamodel.data;

import vellavex.deltamodel.IDeltamodelTransformation.OpenAssociationInfo;

import java.util.Collection;

/**
 * A sub model in the binary form of the model cache.
 */
public interface IBinaryModelWrapper {

	/**
	 * @return the model cache of a package that holds the sub model only
	 */
	byte[] getData();

	/**
	 * @return the relations of the sub model to objects outside it
	 */
	Collection<OpenAssociationInfo> getOpenAssociations();
}
