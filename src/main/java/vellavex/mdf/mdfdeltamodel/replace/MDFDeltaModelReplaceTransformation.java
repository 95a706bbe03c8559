package vellavex.mdf.mdfdeltamodel.replace;

import vellavex.deltamodel.IDeltamodelTransformation;
import vellavex.deltamodel.ObjectData;
import vellavex.deltamodel.data.BinaryModelWrapper;
import vellavex.deltamodel.data.IBinaryModelWrapper;
import vellavex.mdf.mdfdeltamodel.MDFDeltamodel;
import vellavex.mdf.modification.ModifiableObjectWrapper;
import vellavex.mdf.modification.ModifiableState;
import vellavex.utilities.Pair;
import vellavex.utilities.collections.AbstractMultiValueMap;
import vellavex.utilities.collections.MultiValueSetMap;
import vellavex.utilities.status.IResultStatus;
import vellavex.utilities.status.MultiResultStatus;
import vellavex.utilities.status.ResultStatus;
import vellavex.uuid.ComposedUUIDParser;

import com.elredor.generalStore.model.MDFRuntimeException;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.MDFObjectImpl;
import ru.jallezo.mdf.impl.MDFObjectImpl.CloneEnvironment;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl.SerializationEnvironment;

/**
 * Replaces a sub-model of a package by the sub-model of a binary wrapper. The old sub-model is deleted, the
 * wrapped one is copied into its place and its relations to objects outside it are connected again. A wrapper
 * holds the model cache of a temporary package that contains a copy of the sub-model only.
 */
public class MDFDeltaModelReplaceTransformation implements IDeltamodelTransformation {

	protected MDFOutermostPackage _outermostPackage;

	/**
	 * State of the running replace.
	 */
	private IBinaryModelWrapper _subModel;

	private MDFObject _parent;

	private String _parentRole;

	private int _position;

	private MDFObject _copy;

	public MDFDeltaModelReplaceTransformation(MDFOutermostPackage outermostPackage) {
		_outermostPackage = outermostPackage;
	}

	/**
	 * Wraps the root and its composite children. Relations from them to other objects are not copied but reported
	 * as open associations; relations to types only if the type information is included.
	 */
	public Pair<BinaryModelWrapper, Collection<OpenAssociationInfo>> createBinaryModelWrapperOfSubModelRegardingTypeOfEnds(MDFObject root,
			boolean includeTypeInformation) {
		try {
			MDFOutermostPackageImpl temp = createTemporaryPackage();
			CloneEnvironment cloneEnvironment = createCloneEnvironment(temp);
			cloneEnvironment._preserveXMIIDs = true;
			cloneEnvironment._onlyFillOpenAssociationSet = true;
			cloneEnvironment._fillOpenAssociationsSet = true;
			cloneEnvironment._copyIsTypeOfRelations = !includeTypeInformation;
			((MDFObjectImpl) root).mdfClone(cloneEnvironment);

			Collection<OpenAssociationInfo> openAssociations = new ArrayList<OpenAssociationInfo>();
			addOpenAssociations(cloneEnvironment._openAssociationMap, cloneEnvironment, openAssociations);
			addOpenAssociations(cloneEnvironment._relationsSetByTargetNeedNoLock, cloneEnvironment, openAssociations);

			ByteArrayOutputStream data = new ByteArrayOutputStream();
			try (ObjectOutputStream stream = new ObjectOutputStream(data)) {
				temp.writeModel(stream, new SerializationEnvironment());
			}
			return new Pair<BinaryModelWrapper, Collection<OpenAssociationInfo>>(new BinaryModelWrapper(data.toByteArray(), openAssociations, null),
					openAssociations);
		} catch (IOException | ReflectiveOperationException e) {
			throw new MDFRuntimeException(Messages.getString("MDFDeltaModelReplaceTransformation.wrapperFailed", root.getUUID()), e); //$NON-NLS-1$
		}
	}

	/**
	 * Puts the sub-model of the wrapper into this package in place of the given root (or as a new root if it is
	 * <code>null</code>).
	 * 
	 * @return a wrapper of the replaced sub-model, which {@link #revert(IBinaryModelWrapper, MDFObject)} takes, with
	 *         the changes of the replace; open associations whose target is missing are reported as warnings
	 */
	public IResultStatus<BinaryModelWrapper> createCompatibleBinaryModelWrapper(IBinaryModelWrapper sourceBinaryModelWrapper, MDFObject rootOfSubModel,
			Map<String, Map<ModifiableObjectWrapper, Set<ModifiableState>>> modifiableStates, boolean addObjectsFragment) {
		List<IStatus> report = new ArrayList<IStatus>();
		try {
			BinaryModelWrapper previous = rootOfSubModel == null ? null : createBinaryModelWrapperOfSubModelRegardingTypeOfEnds(rootOfSubModel, true)
					.getValue1();
			MDFDeltamodel deltamodel = replace(sourceBinaryModelWrapper, rootOfSubModel, modifiableStates, addObjectsFragment, report);
			return createStatus(previous == null ? null : new BinaryModelWrapper(previous.getData(), previous.getOpenAssociations(), deltamodel), report);
		} catch (Exception e) {
			return ResultStatus.createError(Messages.getString("MDFDeltaModelReplaceTransformation.failed", getNameOfTransformation()), e); //$NON-NLS-1$
		}
	}

	/**
	 * Puts the sub-model of the wrapper back in place of the given root.
	 */
	public IResultStatus<Object> revert(IBinaryModelWrapper subModel, MDFObject rootObject) {
		List<IStatus> report = new ArrayList<IStatus>();
		try {
			replace(subModel, rootObject, new HashMap<String, Map<ModifiableObjectWrapper, Set<ModifiableState>>>(), true, report);
			return createStatus(null, report);
		} catch (Exception e) {
			return ResultStatus.createError(Messages.getString("MDFDeltaModelReplaceTransformation.failed", getNameOfTransformation()), e); //$NON-NLS-1$
		}
	}

	private <T> IResultStatus<T> createStatus(T result, List<IStatus> report) {
		MultiResultStatus<T> status = MultiResultStatus.create(Messages.getString("MDFDeltaModelReplaceTransformation.done", getNameOfTransformation()), result); //$NON-NLS-1$
		for (IStatus entry : report) {
			status.add(entry);
		}
		return status;
	}

	private MDFDeltamodel replace(IBinaryModelWrapper subModel, MDFObject sourceObject,
			Map<String, Map<ModifiableObjectWrapper, Set<ModifiableState>>> modifiableStates, boolean addXMIIDAttribute, List<IStatus> report)
			throws IOException, ClassNotFoundException, ReflectiveOperationException {
		_subModel = subModel;
		MDFOutermostPackageImpl temp = createTemporaryPackage();
		try (ObjectInputStream stream = new ObjectInputStream(new ByteArrayInputStream(subModel.getData()))) {
			temp.<RuntimeException> readModel(stream, null);
		}
		MDFObject base = getBaseObjectOfTempModel(temp, sourceObject);
		AbstractMultiValueMap<String, OpenAssociationInfo, ? extends Collection<OpenAssociationInfo>> openAssociations = getSourceToExternalRelation(base);
		AbstractMultiValueMap<MDFObject, String, Set<String>> notUpdateRelations = new MultiValueSetMap<MDFObject, String>();
		MDFDeltamodel deltamodel = new MDFDeltamodel();

		List<MDFObject> previous = new ArrayList<MDFObject>();
		_parent = null;
		if (sourceObject != null) {
			_parent = sourceObject.refImmediateComposite();
			_parentRole = sourceObject.mdfGetImmediateCompositeAttribute();
			_position = MDFObjectUtil.getIndexOfChildInParentCompositeRelation(sourceObject);
			collectSubModel(sourceObject, previous);
		}
		executeReplace(sourceObject, openAssociations, notUpdateRelations);
		for (MDFObject object : previous) {
			if (object.refIsRemoved()) {
				deltamodel.addToDeletedObjects(new ObjectData(object.getUUID(), object.getXMIID()));
			}
		}

		CloneEnvironment cloneEnvironment = createCloneEnvironment(_outermostPackage);
		_copy = ((MDFObjectImpl) base).mdfClone(cloneEnvironment);
		// the fresh ids this clone handed out do not decide which source ids the package uses
		for (MDFObjectImpl copy : cloneEnvironment._originalToClone.values()) {
			copy.mdfInternalSetXmiId(null);
		}
		for (Map.Entry<MDFObjectImpl, MDFObjectImpl> entry : cloneEnvironment._originalToClone.entrySet()) {
			handleChangedSourceObject(deltamodel, entry.getKey(), entry.getValue(), modifiableStates, addXMIIDAttribute);
		}
		for (Map.Entry<MDFObjectImpl, MDFObjectImpl> entry : cloneEnvironment._originalToClone.entrySet()) {
			if (entry.getKey().getXMIID() != null) {
				entry.getValue().mdfGenXmiId();
			}
		}
		addParentArtifact(deltamodel, _outermostPackage, sourceObject);

		for (Map.Entry<String, ? extends Collection<OpenAssociationInfo>> entry : openAssociations.entrySet()) {
			MDFObject source = cloneEnvironment._originalToClone.get(temp.getElementByUUID(entry.getKey()));
			if (source == null) {
				continue;
			}
			for (OpenAssociationInfo info : entry.getValue()) {
				MDFObject target = _outermostPackage.getElementByUUID(info.getTargetUUID());
				if (target == null) {
					report.add(new Status(IStatus.WARNING, "vellavex.mdf", Messages.getString("MDFDeltaModelReplaceTransformation.targetMissing", //$NON-NLS-1$ //$NON-NLS-2$
							info.getRoleName(), source.getUUID(), info.getTargetUUID())));
				} else if (!notUpdateRelations.get(source).contains(info.getRoleName())) {
					MDFObjectUtil.addToParent(target, source, info.getRoleName());
				}
			}
		}
		return deltamodel;
	}

	private static void collectSubModel(MDFObject object, List<MDFObject> objects) {
		objects.add(object);
		for (MDFObject child : object.mdfGetElementContents()) {
			collectSubModel(child, objects);
		}
	}

	/**
	 * An empty package of the same class as this one.
	 */
	private MDFOutermostPackageImpl createTemporaryPackage() throws ReflectiveOperationException {
		MDFOutermostPackageImpl temp = (MDFOutermostPackageImpl) _outermostPackage.getClass().getConstructor(MDFOutermostPackageImpl.class)
				.newInstance((Object) null);
		if (_outermostPackage.getMetaModel() != null) {
			temp.setMetaModel(_outermostPackage.getMetaModel());
		}
		return temp;
	}

	private static CloneEnvironment createCloneEnvironment(MDFOutermostPackage destination) {
		CloneEnvironment cloneEnvironment = new CloneEnvironment();
		cloneEnvironment._destinationOutermostPackage = destination;
		cloneEnvironment._withAttributes = true;
		cloneEnvironment._withChildren = true;
		cloneEnvironment._preserveElementUUIDs = true;
		cloneEnvironment._preserveContextUUID = true;
		cloneEnvironment._preserveAutoValues = true;
		cloneEnvironment._copyContextAttributes = true;
		return cloneEnvironment;
	}

	/**
	 * Adds the relations of the given ends to objects that were not cloned; the source is named by the UUID of its
	 * clone.
	 */
	private static void addOpenAssociations(Map<MDFObject, Set<String>> ends, CloneEnvironment cloneEnvironment,
			Collection<OpenAssociationInfo> openAssociations) {
		for (Map.Entry<MDFObject, Set<String>> end : ends.entrySet()) {
			String sourceUUID = cloneEnvironment._originalToClone.get(end.getKey()).getUUID();
			for (String roleName : end.getValue()) {
				Object value = end.getKey().mdfGetValue(roleName);
				for (Object target : value instanceof Collection ? (Collection<?>) value : Collections.singleton(value)) {
					if (target instanceof MDFObject && !cloneEnvironment._originalToClone.containsKey(target)) {
						openAssociations.add(new OpenAssociationInfo(sourceUUID, roleName, ((MDFObject) target).getUUID()));
					}
				}
			}
		}
	}

	/**
	 * @return the object of the temporary package whose sub-model is put into this package: the one with the UUID
	 *         of the given object, else the root of the temporary package
	 */
	protected MDFObject getBaseObjectOfTempModel(MDFOutermostPackage mdfop, MDFObject objectUnderCheckedOut) {
		MDFObject base = objectUnderCheckedOut == null ? null : mdfop.getElementByUUID(objectUnderCheckedOut.getUUID());
		return base != null ? base : mdfop.getRoots().iterator().next();
	}

	/**
	 * Puts the copy of the sub-model under the parent of the replaced root, at its place in an ordered role; the
	 * parent counts as changed.
	 */
	protected void addParentArtifact(MDFDeltamodel deltamodel, MDFOutermostPackage mdfop, MDFObject sourceObject) {
		if (_parent != null) {
			Object children = _parent.mdfGetValue(_parentRole);
			if (children instanceof List) {
				((List<MDFObject>) children).add(_position, _copy);
			} else {
				MDFObjectUtil.addToParent(_copy, _parent, _parentRole);
			}
			deltamodel.addToChangedObjectsCollection(_parent.getUUID());
		}
	}

	/**
	 * @return the open associations of the wrapped sub-model by the UUID of their source in the temporary package
	 */
	protected AbstractMultiValueMap<String, OpenAssociationInfo, ? extends Collection<OpenAssociationInfo>> getSourceToExternalRelation(MDFObject object) {
		MultiValueSetMap<String, OpenAssociationInfo> sourceToExternalRelation = new MultiValueSetMap<String, OpenAssociationInfo>();
		for (OpenAssociationInfo info : _subModel.getOpenAssociations()) {
			sourceToExternalRelation.put(info.getSourceUUID(), info);
		}
		return sourceToExternalRelation;
	}

	/**
	 * Called for every object copied into this package. With addXMIIDAttribute the copy takes the xmi id of its
	 * source if this package does not use it. A copy of a replaced object counts as changed, any other as created.
	 */
	protected void handleChangedSourceObject(MDFDeltamodel deltamodel, MDFObject sourceObject, MDFObject changedObject,
			Map<String, Map<ModifiableObjectWrapper, Set<ModifiableState>>> undoRedoChanges, boolean addXMIIDAttribute) {
		if (addXMIIDAttribute && sourceObject.getXMIID() != null && _outermostPackage.getElementByXmiId(sourceObject.getXMIID()) == null) {
			((MDFObjectImpl) changedObject).mdfInternalSetXmiId(sourceObject.getXMIID());
		}
		if (deltamodel.uuidToRemovedObjectDataContainsKey(changedObject.getUUID())) {
			deltamodel.addToChangedObjectsCollection(changedObject.getUUID());
		} else {
			deltamodel.addToCreatedObjectsCollection(changedObject);
		}
	}

	protected String getNameOfTransformation() {
		return "Replace"; //$NON-NLS-1$
	}

	/**
	 * Deletes the sub-model that is replaced. Relations listed in notUpdateRelations are not connected afterwards.
	 */
	protected void executeReplace(MDFObject sourceObject,
			AbstractMultiValueMap<String, OpenAssociationInfo, ? extends Collection<OpenAssociationInfo>> openAssociations,
			AbstractMultiValueMap<MDFObject, String, ? extends Collection<String>> notUpdateRelations) {
		if (sourceObject != null) {
			sourceObject.mdfDeleteInContext();
		}
	}

	/**
	 * @return one more than the highest local reuse sequence of the reused object and the other reuses of the
	 *         changed one
	 */
	protected int calculateLocalReuseSequenceNumber(MDFObject reusedObject, MDFObject changedObject) {
		int sequence = ComposedUUIDParser.extractLocalReuseSequence(reusedObject.getUUID());
		for (MDFObject reuse : MDFObjectUtil.getReUsesOfObject(changedObject)) {
			if (reuse != changedObject) {
				sequence = Math.max(sequence, ComposedUUIDParser.extractLocalReuseSequence(reuse.getUUID()));
			}
		}
		return sequence + 1;
	}

	/**
	 * @return a new xmi id of the first package that the second one does not use
	 */
	protected String generateXmiId(MDFOutermostPackage outermostPackage, MDFOutermostPackage otherPackage) {
		String xmiId = outermostPackage.generateXmiId();
		while (otherPackage.getElementByXmiId(xmiId) != null) {
			xmiId = outermostPackage.generateXmiId();
		}
		return xmiId;
	}
}
