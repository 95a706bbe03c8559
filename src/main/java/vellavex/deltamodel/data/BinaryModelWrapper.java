/*
 * Holds a sub model's binary cache together with its open associations and an optional delta
 * model. getDeltaModel is offered beyond IBinaryModelWrapper.
 */
package vellavex.deltamodel.data;

import vellavex.deltamodel.IDeltaModel;
import vellavex.deltamodel.IDeltamodelTransformation.OpenAssociationInfo;

import java.util.Collection;

public class BinaryModelWrapper implements IBinaryModelWrapper {

	private final byte[] _data;

	private final Collection<OpenAssociationInfo> _openAssociations;

	private final IDeltaModel _deltaModel;

	public BinaryModelWrapper(byte[] data, Collection<OpenAssociationInfo> openAssociations, IDeltaModel deltaModel) {
		// The array and collection are stored by reference, so later changes by the caller, or
		// through getData, show through.
		_data = data;
		_openAssociations = openAssociations;
		_deltaModel = deltaModel;
	}

	public byte[] getData() {
		return _data;
	}

	public Collection<OpenAssociationInfo> getOpenAssociations() {
		return _openAssociations;
	}

	/**
	 * @return the changes of the replace that superseded this sub model, or <code>null</code>
	 */
	public IDeltaModel getDeltaModel() {
		return _deltaModel;
	}
}
