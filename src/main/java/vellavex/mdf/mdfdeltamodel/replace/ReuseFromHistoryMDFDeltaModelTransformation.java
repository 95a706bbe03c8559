/*
 * Specializes the replace transformation for reusing an object taken from a history package. The
 * temporary model's base object always comes from historyBaseObject, and the reused object is
 * attached to the matching root through a proxy. No external relations are reported. Changed
 * source objects receive fresh identifiers and are recorded as created.
 */
package vellavex.mdf.mdfdeltamodel.replace;

import vellavex.deltamodel.IDeltamodelTransformation;
import vellavex.mdf.MDFObjectProxy;
import vellavex.mdf.mdfdeltamodel.MDFDeltamodel;
import vellavex.mdf.modification.ModifiableObjectWrapper;
import vellavex.mdf.modification.ModifiableState;
import vellavex.mdf.util.UUIDFactory;
import vellavex.utilities.collections.AbstractMultiValueMap;
import vellavex.utilities.collections.MultiValueSetMap;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.jmi.model.Reference;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.MDFObjectImpl;

public class ReuseFromHistoryMDFDeltaModelTransformation extends MDFDeltaModelReplaceTransformation {

	private MDFObject reusedObject;
	private MDFObject historyBaseObject;
	private MDFOutermostPackage historyPackage;

	/**
	 * In this class, historyPackage is used only for XMI id generation, and the package given to
	 * super is the one the transformation works on.
	 */
	public ReuseFromHistoryMDFDeltaModelTransformation(MDFOutermostPackage _mdfop, MDFOutermostPackage historyPackage, MDFObject reusedObject, MDFObject historyBaseObject) {
		super(_mdfop);
		this.historyPackage = historyPackage;
		this.reusedObject = reusedObject;
		this.historyBaseObject = historyBaseObject;
	}

	/*
	 * (non-Javadoc)
	 * @see vellavex.mdf.mdfdeltamodel.replace.MDFDeltaModelReplaceTransformation#getBaseObjectOfTempModel(ru.jallezo.mdf.ext.MDFOutermostPackage, ru.jallezo.mdf.ext.MDFObject)
	 */
	@Override
	protected MDFObject getBaseObjectOfTempModel(MDFOutermostPackage mdfop, MDFObject objectUnderCheckedOut) {
		// The argument objectUnderCheckedOut is ignored in favour of the history base object given
		// at construction.
		return super.getBaseObjectOfTempModel(mdfop, historyBaseObject);
	}
	
    /* (non-Javadoc)
     * @see vellavex.mdf.mdfdeltamodel.replace.MDFDeltaModelReplaceTransformation#addParentArtifact(vellavex.mdf.mdfdeltamodel.MDFDeltamodel, ru.jallezo.mdf.ext.MDFOutermostPackage, ru.jallezo.mdf.ext.MDFObject)
     */
    @Override
    protected void addParentArtifact(MDFDeltamodel deltamodel, MDFOutermostPackage mdfop, MDFObject sourceObject) {
	    // Only the first root whose XMI id equals the source object's gets the proxy. If no root
	    // matches, nothing is attached.
	    for(MDFObject root : mdfop.getRoots()) {
	    	if(root.getXMIID().equals(sourceObject.getXMIID())) {
	    	    Collection<?> potentialReferences = MDFObjectUtil.getPossibleCompositeReferences(root, reusedObject);
	    		Iterator<?> iterator = potentialReferences.iterator();
	    		// Takes the first possible composite reference without checking hasNext, so root
	    		// must be able to contain reusedObject. The name of the end opposite the
	    		// referenced end is used as the feature to fill.
	    		Reference reference = (Reference) iterator.next();
	    		String roleName = reference.getReferencedEnd().otherEnd().getName();
	    		MDFObjectProxy proxy = new MDFObjectProxy(reusedObject);
	    		Object value = root.mdfGetValue(roleName);
	    		// A multi-valued feature gets the proxy added, and a single-valued one is
	    		// overwritten with it.
	    		if (value instanceof Collection) {
	    			((Collection<Object>) value).add(proxy);
	    		} else {
	    			root.mdfSetValue(roleName, proxy);
	    		}
	    		break;
	    	}
	    }
    }
    
    /* (non-Javadoc)
     * @see vellavex.mdf.mdfdeltamodel.replace.MDFDeltaModelReplaceTransformation#getSourceToExternalRelation(ru.jallezo.mdf.ext.MDFObject)
     */
    @Override
    protected AbstractMultiValueMap<String, IDeltamodelTransformation.OpenAssociationInfo, ? extends Collection<IDeltamodelTransformation.OpenAssociationInfo>> getSourceToExternalRelation(
        MDFObject object) {
      // no relations to external objects of the reused object
      return (AbstractMultiValueMap) new MultiValueSetMap();
    }

	@Override
	protected void handleChangedSourceObject(MDFDeltamodel deltamodel, MDFObject sourceObject,
			MDFObject changedObject, Map<String, Map<ModifiableObjectWrapper, Set<ModifiableState>>> undoRedoChanges,
			boolean addXMIIDAttribute) {
		// Container roots get a new context UUID. The local reuse sequence is computed before that
		// change and only applied when addXMIIDAttribute is set.
		if (changedObject.mdfIsMDFContainerRoot()) {
			int localReuseSequenceNumber = calculateLocalReuseSequenceNumber(reusedObject, changedObject);
			MDFObjectImpl mdfObject = (MDFObjectImpl)changedObject;
			mdfObject.mdfChangeContextUUID(UUIDFactory.createUUID());
			if (addXMIIDAttribute) 
			    mdfObject.mdfChangeLocalReuseSequence(localReuseSequenceNumber);
			
		}
		// Every changed object, root or not, gets a new XMI id generated from the transformation's
		// package and the history package. Its UUID is then recorded as created.
		String xmiId = generateXmiId(this._outermostPackage, historyPackage);

		((MDFObjectImpl) changedObject).mdfInternalSetXmiId(xmiId);
		deltamodel.addToCreatedObjectsCollection(changedObject.getUUID());
	}

	/* (non-Javadoc)
	 * @see vellavex.mdf.mdfdeltamodel.replace.MDFDeltaModelReplaceTransformation#getNameOfTransformation()
	 */
	@Override
	protected String getNameOfTransformation() {
		return "Reuse"; //$NON-NLS-1$
	}

    @Override
    protected void executeReplace(MDFObject sourceObject,
        AbstractMultiValueMap<String, IDeltamodelTransformation.OpenAssociationInfo, ? extends Collection<IDeltamodelTransformation.OpenAssociationInfo>> openAssociations,
        AbstractMultiValueMap<MDFObject, String, ? extends Collection<String>> notUpdateRelations) {
    }
}
