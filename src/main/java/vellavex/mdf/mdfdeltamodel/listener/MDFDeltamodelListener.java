/*
 * Records MDF model change events into an MDFDeltamodel. Deletions become object data, creations
 * and UUID or XMI id changes feed the created, changed and UUID-mapping collections, and any other
 * attribute or relation change marks the object as changed. Attribute and relation events share
 * processChange, and relation events pass no attribute kind, so they land in its generic branch.
 * Marking through setToChanged is skipped while the package's undo manager undoes or redoes.
 */
package vellavex.mdf.mdfdeltamodel.listener;

import vellavex.core.mm.container.MDFAttributeChange;
import vellavex.core.mm.container.MDFCreateChange;
import vellavex.core.mm.container.MDFDeleteChange;
import vellavex.core.mm.container.MDFRelationChange;
import vellavex.core.mm.container.ModelChangeVisitor;
import vellavex.deltamodel.IDeltaModel;
import vellavex.deltamodel.ObjectData;
import vellavex.log.Log;
import vellavex.mdf.mdfdeltamodel.MDFDeltamodel;
import vellavex.uuid.ComposedUUID;
import vellavex.uuid.ComposedUUIDParser;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.Iterator;

import javax.jmi.model.AttributeKind;
import javax.jmi.model.AttributeKindEnum;

import almeRel.CheckoutStatusObject;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.event.IMDFContextMappingChangedListener;
import ru.jallezo.mdf.ext.event.MDFContextMappingEvent;
import ru.jallezo.mdf.ext.undo.MDFUndoManager;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Changelistener for the MDF-deltamodel.
 */
public class MDFDeltamodelListener implements ModelChangeVisitor<Object>, IMDFContextMappingChangedListener {
	private MDFDeltamodel deltaModel;

	private static boolean DEBUG = false;

	/**
	 * While false, the four change handlers drop their events rather than queue them, but context
	 * mapping events are still applied.
	 */
	private boolean _enabled = true;

	public MDFDeltamodelListener(MDFDeltamodel deltaModel) {
		this.deltaModel = deltaModel;
	}

	@Override
	public void handleDelete(Object notifier, MDFDeleteChange<Object> change) {
		if(_enabled) {
			// A deletion is only recorded when both the UUID and the XMI id are known; otherwise
			// the event records nothing.
			if (change._uuid != null && change._xmiid != null) {
				deltaModel.addToDeletedObjects(new ObjectData(change._uuid, change._xmiid));
			}
		}
	}

	@Override
	public void handleAttributeChange(Object notifier, MDFAttributeChange<Object> change) {
		if(_enabled) {
			processChange(change._source, change._attributeKind, change._oldValue, change._newValue);
		}
	}

	@Override
	public void handleRelationChange(Object notifier, MDFRelationChange<Object> change) {
		if(_enabled) {
			processChange(change._source, null, change._oldOpposite, change._newOpposite);
		}
	}
	
	/**
	 * The source must be a CheckoutStatusObject, because it is cast before the attribute kind
	 * selects a branch.
	 */
	private void processChange(MDFObject object, AttributeKind kind, Object oldValue, Object newValue) {
		//report to deltamodel
		CheckoutStatusObject checkoutStatusObject = (CheckoutStatusObject)(object);
		if (kind == AttributeKindEnum.UUID_ATTRIBUTE) {
			
			String oldUUID = (String)(oldValue);
			String newUUID = (String)(newValue);
			
			if (oldUUID == null && newUUID != null) { //object created
				// The check stops an object from being added again when it already has a created
				// entry, for example from an earlier XMI id change.
				if(!deltaModel.createdObjectsToObjectDataContainsKey(object)){
					deltaModel.addToCreatedObjectsCollection(object);
				}
			}
			else if (oldUUID != null && newUUID != null) { //UUID changed
				// check if we changed to an object of a branched variant
				String newBranchUUID = ComposedUUIDParser.extractBranchUUID(newUUID);
				String oldBranchUUID = ComposedUUIDParser.extractBranchUUID(oldUUID);
				// A variant change is recorded only when the new UUID carries a branch UUID that
				// differs from the old one and the package knows a name for that branch. A new
				// UUID without a branch part records nothing here.
				if (newBranchUUID != null && ! newBranchUUID.equals(oldBranchUUID)) {
					String branchName = object.mdfGetOutermostPackage()
							.getBranchName(newBranchUUID);
					if (branchName!=null) deltaModel.addToChangedVariants(newBranchUUID,branchName); 
				}
				if (oldUUID.equals(newUUID) == false) {
					// update the UUIDs of changed, added and implicitly checked in objects
					deltaModel.addChangedUUIDMap(oldUUID, newUUID);
					deltaModel.replaceUUIDOfChangedAndAddedObjectIfExist(oldUUID, newUUID);
					deltaModel.replaceUUIDOfImplicitCheckedInObjectIfExist(oldUUID, newUUID);	
				}
				// Sets the flag directly, so unlike setToChanged it neither checks undo or redo
				// nor adds the object to the changed collection, and equal old and new UUIDs still
				// reach it. A UUID cleared to null falls through every branch and records nothing.
				checkoutStatusObject.setChanged(true);
			}
		}
		else if (kind == AttributeKindEnum.XMIID_ATTRIBUTE) {

			// A null new XMI id records nothing. A non-null one counts as a creation the first
			// time and as a detailed change afterwards.
			if (newValue != null)
			{
				//write information to created objects collection
				if(!deltaModel.createdObjectsToObjectDataContainsKey(object))
				{
					deltaModel.addToCreatedObjectsCollection(object);
				}
				else
				{
					setToChanged(checkoutStatusObject,true);
				}

			}
		}
		else {
			// Other attributes and relation changes are detailed changes, filed by UUID in the
			// changed collection.
			if(DEBUG && object.getUUID()!=null)
				Log.trace("Object with uuid: "+object.getUUID()+" changed");
			setToChanged(checkoutStatusObject,true);
		}
	}

	@Override
	public void handleCreate(Object notifier, MDFCreateChange<Object> change) {
		if(_enabled) {
			CheckoutStatusObject checkoutStatusObject = (CheckoutStatusObject)(change._source);
			MDFObject changedObject = (MDFObject)(checkoutStatusObject);
			
			String uuid = changedObject.getUUID();
			
			if(DEBUG) 
				Log.trace("Object with uuid: "+uuid+" created");
			
			//check if uuid of object is still on removed map in deltamodel, update the changed object collection
			if(deltaModel.uuidToRemovedObjectDataContainsKey(uuid))
				setToChanged(checkoutStatusObject,true);
			else
				setToChanged(checkoutStatusObject,false);
			
			// check if object was reused before; only the first matching reuse is mapped
			if (uuid != null) {
				// Takes a reuser whose UUID is the new side of a recorded UUID change and whose
				// old UUID is not a created object's. Both the old UUID and the reuser's UUID are
				// rewritten to carry the created object's context UUID and local reuse sequence
				// before mapping. Example: a created UUID with context C and sequence 2, and a
				// reuser R mapped from old O, give a mapping from O-with-C-and-2 to
				// R-with-C-and-2.
				Iterator<?> iterator = MDFObjectUtil.getReUsesOfObject(changedObject).iterator();
				while (iterator.hasNext()) {
					MDFObject obj = (MDFObject) iterator.next();
					String reuseUUID = obj.getUUID();
					String oldUUID = deltaModel.getChangedUUIDMapNewToOld().get(reuseUUID);
					if (oldUUID != null && !deltaModel.getUUIDsOfCreatedObjects().contains(oldUUID)) {
						// UUID of changed Object as basis
						String contextUUIDBasis = ComposedUUIDParser.extractContextUUID(uuid);
						int localReuseSequenceBasis = ComposedUUIDParser.extractLocalReuseSequence(uuid);
						ComposedUUID oldComposedUUID = ComposedUUIDParser.parseComposedUUID(oldUUID);
						// set context uuid of old to that of the overwritten object
						oldComposedUUID.setContextUUID(contextUUIDBasis);
						oldComposedUUID.setLocalReuseSequence(localReuseSequenceBasis);
						ComposedUUID reuseComposedUUID = ComposedUUIDParser.parseComposedUUID(reuseUUID);
						// set context uuid of reused object to that of overwritten object
						reuseComposedUUID.setContextUUID(contextUUIDBasis);
						reuseComposedUUID.setLocalReuseSequence(localReuseSequenceBasis);
						deltaModel.addChangedUUIDMap(oldComposedUUID.toString(), reuseComposedUUID.toString());
						break;
					}
				}
			}
		}
	}

	/**
	 * Only MDFObjects are recorded. Nothing, not even the changed flag, is set while the undo
	 * manager of the object's package is undoing or redoing. The package must be an
	 * MDFOutermostPackageImpl for that lookup.
	 */
	protected void setToChanged(CheckoutStatusObject checkoutStatsObject, boolean details)
	{
		if (checkoutStatsObject instanceof MDFObject)
		{
			MDFObject object = (MDFObject) checkoutStatsObject;
			MDFUndoManager undoManager = ((MDFOutermostPackageImpl) object.mdfGetOutermostPackage()).getUndoManager();
			if (!undoManager.isUndoing() && !undoManager.isRedoing()) {
				internalSetToChanged(checkoutStatsObject, details);
			}
		}

	}

	/**
	 * With details true, the object's UUID is filed under changed objects. With details false, the
	 * object is filed as created, once by object and once by UUID. With a null UUID, only the
	 * changed flag is set.
	 */
	protected void internalSetToChanged(CheckoutStatusObject checkoutStatusObject,boolean details)
	{
		checkoutStatusObject.setChanged(true);
		MDFObject object = (MDFObject) checkoutStatusObject;
		if(object.getUUID() != null){
			if(details)
				deltaModel.addToChangedObjectsCollection(object.getUUID());
			else
			{
				deltaModel.addToCreatedObjectsCollection(object);
				deltaModel.addToCreatedObjectsCollection(object.getUUID());
			}
		}
	}
	
	public IDeltaModel getDeltaModel(){
		return deltaModel;
	}

	@Override
	public void contextMappingChanged(final MDFContextMappingEvent event) {
		// Adds or removes the pair of original and replacement context UUIDs according to the
		// event's added flag.
		if(event.hasBeenAdded()) {
			deltaModel.addToContextUUIDToReplacements(event.getOriginalContextUUID(),event.getReplacementContextUUID());
		}
		else {
			deltaModel.removeFromContextUUIDToReplacements(event.getOriginalContextUUID(),event.getReplacementContextUUID());
		}
	}
	
	@Override
	public void registered(MDFOutermostPackage mdfop) {
	}

	@Override
	public void deregistered(MDFOutermostPackage mdfop) {
	}

	public void setEnabled() {
		_enabled = true;
	}
	
	public void setDisabled() {
		_enabled = false;
	}
	
	public boolean isEnabled() {
		return _enabled;
	}
}
