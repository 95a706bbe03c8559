package ru.jallezo.mdf.impl;
import vellavex.core.mm.container.MContainerInstance;
import vellavex.core.mm.container.MContainerInstanceImpl;
import vellavex.core.mm.container.MContainerType;
import vellavex.core.mm.container.MContainerTypeImpl;
import vellavex.log.Log;
import vellavex.mdf.MDFActivator;
import vellavex.mdf.bridge.IMDFModelBridge;
import vellavex.mdf.util.IInvisibleArtifactDetector;
import vellavex.mmregistry.MetamodelIdentifier;
import vellavex.modelbridge.BridgeFactoryHelper;
import vellavex.utilities.collections.HashSet;
import vellavex.utilities.concurrent.ICallable;
import com.elredor.generalStore.model.MDFIncorrectSerializationException;
import com.elredor.generalStore.model.MDFRuntimeException;
import com.elredor.generalStore.model.authority.IAccessCacheProvider;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import javax.jmi.reflect.RefClass;
import javax.jmi.reflect.RefObject;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import ru.jallezo.mdf.ext.IMDFNameProvider;
import ru.jallezo.mdf.ext.IMDFStructuredSyncChecker;
import ru.jallezo.mdf.ext.IMDFStructuredSyncCheckerArtifactSet;
import ru.jallezo.mdf.ext.ISerializedModelInfoChecker;
import ru.jallezo.mdf.ext.MDFBaseObject;
import ru.jallezo.mdf.ext.MDFFile2;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFObjectWrapper;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.undo.MDFUndoManager;

/**
 * Base implementation of the outermost package of an MDF model.
 */
public abstract class MDFOutermostPackageImpl extends MDFPackageImpl implements MDFOutermostPackage {
	/**
	 * close is redeclared without a checked exception so that try-with-resources over it needs no
	 * catch clause.
	 */
	public static interface MDFAutoCloseable extends AutoCloseable {
		@Override
		public void close();
	}

	private void populateLinkedWithCache(RefClass refClass, String linkedWithAttribute) {
		Collection<RefObject> refAllOfType = refClass.refAllOfType();
		for (RefObject item : refAllOfType) {
			if (item instanceof MDFObject) {
				MDFObject casted = (MDFObject) item;
				// The attribute value is the key, so objects sharing a value overwrite each other.
				// Items that are not MDFObjects are skipped.
				repository.getLinkedWithCache(refClass).put(casted.mdfGetValue(linkedWithAttribute), casted);
			}
		}
	}

	/**
	 * Returns whether any registered detector service considers the artifact invisible.
	 */
	@Override
	public boolean isInvisibleArtefact(final RefObject artifact) {
		boolean ignoreArtifact = false;
		try {
			// A null filter returns every registered detector. With no services the result is
			// false.
			ServiceReference[] foundServices = MDFActivator.getDefault().getBundle().getBundleContext().getServiceReferences(IInvisibleArtifactDetector.class
					.getName(), null);
			if (foundServices != null) {
				for (ServiceReference serviceRef : foundServices) {
					Object service = MDFActivator.getDefault().getBundle().getBundleContext().getService(serviceRef);
					if (service instanceof IInvisibleArtifactDetector) {
						IInvisibleArtifactDetector statePatcher = (IInvisibleArtifactDetector) service;
						// The first detector that reports the artifact as invisible decides, and
						// the remaining ones are not asked.
						ignoreArtifact = statePatcher.isInvisibleArtifact(artifact);
						if (ignoreArtifact == true) {
							break;
						}
					}
				}
			}
		}
		catch (InvalidSyntaxException e) {
			// On a lookup failure the artifact counts as visible.
			Log.logException("", e);
		}
		return ignoreArtifact;
	}

	/**
	 * Releases the references of this model to its elements and caches.
	 */
	public void detachModelReferences() {
		// Elements are detached before the maps that index them. Afterwards isValid returns false
		// and the container maps are null.
		synchronized(this) {
			operationStarted();
			try {
				runWithNecessaryStatesForModelLoading(new ICallable<Void, Exception>() {
					
					@Override
					public Void call() throws Exception {
						Iterator<MDFObject> iterator = _uuid2element.values().iterator();
						while(iterator.hasNext()) {
							MDFObjectImpl mdfObject = (MDFObjectImpl) iterator.next();
							mdfObject.detachModelReferences();
						}
						
						_uuid2element.detachModelReferences();
						_xmiid2element.detachModelReferences();
						_possibleFileChanges.clear();
						
						_containerInstances = null;
						_containerTypesObjects = null;
						_valid = false;
						_clientAccessCacheProvider.clearAuthorityCaches();
						_metaObjects.clear();
						return null;
					} 
				});
			}
			catch (Exception e) {
				// Failures are only logged, so operationFinished is still reached for any
				// Exception.
				Log.logException("", e);
			}
			operationFinished();
		}
	}

	/**
	 * Must be called if there was a change in the model which is relevant for the 
	 * structured sync reporting.
	 * 
	 * @param artifact The element on which the change was made
	 * @param property The name of the property which was changed
	 * @param value The new value
	 * @param basisName The basis as string
	 * @param branchName The branch as string
	 */
	public void registerStructuredSyncChangedArtifact(MDFObject artifact, String property, Object value, String basisName, String branchName) {
		// Only changes whose new value is itself an MDFObject are reported.
		if (isStructuredSyncChecking() && value instanceof MDFObject) {
			
            // Changes made while undoing are not registered
            if (_undoManager != null && _undoManager.isUndoing()) {
                return;
            }
			
			// Artifact sets are created lazily, one per branch name.
			IMDFStructuredSyncCheckerArtifactSet artifactsToCheck = _structuredSyncArtifactsToCheck.get(branchName);
			if (artifactsToCheck == null) {
				ensureStructuredSyncServices();
				IMDFStructuredSyncChecker checker = _structuredSyncCheckers.get(branchName);
				if (checker == null) {
					// Without a checker, nothing is cached for this branch, so the change is
					// dropped and the warning repeats on every later change.
					Log.warning("No service to check structured sync changes for identifier " + branchName + " found");
				} else {
					artifactsToCheck = checker.createArtifactSet();
					_structuredSyncArtifactsToCheck.put(branchName, artifactsToCheck);
				}
			}
			if (artifactsToCheck != null) {
				artifactsToCheck.registerArtifact(artifact, property, (MDFObject) value, basisName);
			}
		}
	}

	private void ensureStructuredSyncServices() {
		if (_structuredSyncCheckers == null) {
			// The map is created before the lookup, so the services are looked up at most once. A
			// missing activator or failed lookup leaves the map empty for good, and checkers with
			// the same identifier overwrite each other.
			_structuredSyncCheckers = new HashMap<String, IMDFStructuredSyncChecker>();
			try {
				if (MDFActivator.getDefault() != null) {
					BundleContext bundleContext = MDFActivator.getDefault().getBundle().getBundleContext();
					Collection<ServiceReference<IMDFStructuredSyncChecker>> foundServices = bundleContext.getServiceReferences(IMDFStructuredSyncChecker.class, null);
					if (foundServices != null) {
						for (ServiceReference<IMDFStructuredSyncChecker> serviceRef : foundServices) {
							IMDFStructuredSyncChecker service = bundleContext.getService(serviceRef);
							_structuredSyncCheckers.put(service.getStructuredSyncIdentifier(), service);
						}
					}
				}
			} catch (InvalidSyntaxException ex) {
				throw new MDFRuntimeException("Could not initialize structure sync service", ex);
			}
		}
	}
	
	
	/**
	 * Runs the code in Callable without doing the check whether the structured sync changes are allowed.
	 * 
	 * @return The result of the call
	 * @param <T_Result> The result type
	 * @param <T_CallException> The exception type
	 * @throws T_CallException If it occurs
	 */
	public <T_Result, T_CallException extends Exception> T_Result runDisabledStructuredSyncCheck(ICallable<T_Result, T_CallException> callable) throws T_CallException {
		try {
			// The counter is per thread and counts nesting, so inner calls do not re-enable
			// checking when they finish. The finally block keeps it balanced when the call throws.
			_structuredSyncCheck.set(_structuredSyncCheck.get() + 1);
			return callable.call();
		} finally {
			_structuredSyncCheck.set(_structuredSyncCheck.get() - 1);
		}
	}

    public MDFAutoCloseable execWithDisabledStructuredSyncCheck() {
        MDFAutoCloseable closeable = new MDFAutoCloseable() {
            
            {
                _structuredSyncCheck.set(_structuredSyncCheck.get() + 1);
            }
            
            @Override
            public void close() {
                _structuredSyncCheck.set(_structuredSyncCheck.get() - 1);
            }
        };
        return closeable;
    }

	/**
	 * If this returns <code>true</code> checks whether there are changes which are not allowed concerning
	 * the structured sync are performed.
	 * 
	 * @see #registerStructuredSyncChangedArtifact(MDFObject, String, Object, String, String)
	 * @return Returns true if the system is in a state when structured sync changes must be checked
	 */
	public boolean isStructuredSyncChecking() {
		// Only a nesting depth of 0 on this thread enables checking.
		if (_structuredSyncCheck.get() == 0) {
			return true;
		}
		return false;
	}
	

	@Override
	public boolean hasQuickAttributeAccess() {
		return false;
	}
	
	/**
	 * Is this model actually still valid (not closed and so on)
	 * 
	 * @return Is this model actually still valid (not closed and so on)
	 */
	public boolean isValid() {
		return _valid;
	}

	@Override
	public void registerMDFObjectWrapper(MDFObjectWrapper mdfObjectWrapper) {
		// Wrappers are only forwarded while a result object is set. Otherwise registration has no
		// effect.
		if (_ignoreCheckInStatedAndLocksResult != null) {
			_ignoreCheckInStatedAndLocksResult.registerMDFObjectWrapper(mdfObjectWrapper);
		}
	}
	
	@Override
	public boolean isReloadingOfEmptyRichTextsEnabled() {
		return _isReloadingOfEmptyRichTextsEnabled.get();
	}
	
	public boolean isReloadingOfRichTextsEnabled() {
		return _isReloadingOfRichTextsEnabled.get();
	}
	
	
	@Override
	public <T_Result, T_Exception extends Exception> T_Result runWithDisabledReloadingOfEmptyRichTexts(ICallable<T_Result, T_Exception> executable) throws T_Exception {
		// The previous value is restored rather than true, so nested calls keep the outer setting.
		// The flag is per thread.
		boolean current = _isReloadingOfEmptyRichTextsEnabled.get();
		_isReloadingOfEmptyRichTextsEnabled.set(false);
		try {
			return executable.call();
		} finally {
			_isReloadingOfEmptyRichTextsEnabled.set(current);
		}
	}

	public <T_Result, T_Exception extends Exception> T_Result runWithDisabledReloadingOfRichTexts(final ICallable<T_Result, T_Exception> executable) throws T_Exception {
		// As above, the previous per-thread value is restored so nesting works.
		boolean current = _isReloadingOfRichTextsEnabled.get();
		_isReloadingOfRichTextsEnabled.set(false);
		try {
			return executable.call();
		} finally {
			_isReloadingOfRichTextsEnabled.set(current);
		}
	}
	
	public Set<IMDFNameProvider> getMDFNameProviders() {
		// The providers are looked up once and cached, including an empty result.
		if (_mdfNameProviders == null) {			
			_mdfNameProviders = new HashSet<IMDFNameProvider>(); 
			try {
				if (MDFActivator.getDefault() != null) {
					BundleContext bundleContext = MDFActivator.getDefault().getBundle().getBundleContext();
					ServiceReference[] foundServices = bundleContext.getServiceReferences(IMDFNameProvider.class
							.getName(), null);
					if (foundServices != null) {
						for (ServiceReference serviceRef : foundServices) {
							IMDFNameProvider service = (IMDFNameProvider) bundleContext.getService(serviceRef);
							_mdfNameProviders.add(service);
						}
					}
				}
			} catch (InvalidSyntaxException ex) {
				throw new MDFRuntimeException("Could not initialize mdf name service (to obtain name for elements which have no native name)", ex);
			}
		}
		return _mdfNameProviders;
	}
	
	public void writeModel (final File fileName, final SerializationEnvironment writeEnvironment) throws IOException {
	    // Authority management is disabled for the whole write so that all elements are reachable.
	    runAuthorityManagementDisabled (new ICallable<Void, IOException> () {
	        
	        @Override
	        public Void call () throws IOException {
	            try (ObjectOutputStream stream = new ObjectOutputStream (new BufferedOutputStream (new FileOutputStream (fileName)))) {
	                writeModel (stream, writeEnvironment);
	            }
	            return null;
	        }
	    });
	}

    public void writeModel (ObjectOutputStream stream, SerializationEnvironment writeEnvironment) throws IOException {
        // The stream layout is: version ID, model info, container info, version ID again, model
        // body, branch map. readModel, readFromStream and readFromSerializedCache read it in
        // exactly this order, so any change here must be mirrored there. The first call fails
        // before anything is written when the subclass does not support serialization.
        stream.writeLong(getSerialVersionID());
        writeModelInfo (stream, writeEnvironment);
        writeContainerInfo (writeEnvironment, stream);
        stream.writeLong(getSerialVersionID()); 
        internalWriteModel (stream, writeEnvironment);

        writeMaps(stream);
    }

    private void writeModelInfo (ObjectOutputStream stream, SerializationEnvironment writeEnvironment) throws IOException {
        stream.writeUTF(mdfGetModelName());
        stream.writeUTF(mdfGetModelVersion());
        // A missing model UUID is written as an empty string, because writeUTF cannot take null.
        stream.writeUTF(writeEnvironment.getModelUUID() != null ? writeEnvironment.getModelUUID() : "");
        stream.writeBoolean(writeEnvironment.isDynamicLoadActive());
        stream.writeLong(getNextFreeNumericID());
    }
    
    private void writeMaps(ObjectOutputStream stream) throws IOException {
        stream.writeInt(_branchesUuid2name.size());
        for (Map.Entry<String, String> entry : _branchesUuid2name.entrySet()) {
            stream.writeUTF(entry.getKey());
            // A null branch name is stored as "-", because writeUTF cannot take null. The reader
            // puts the stored string into the map unchanged.
            if (entry.getValue() == null) {
                stream.writeUTF("-");
            } else {
                stream.writeUTF(entry.getValue());
            }
        }
    }
    
    private void writeContainerInfo (SerializationEnvironment writeEnvironment, ObjectOutputStream stream) throws IOException {
        // The reader uses this flag to decide whether any container records follow.
        stream.writeBoolean(hasReusableContainerSupport());
        if (hasReusableContainerSupport()) {
            Collection<MContainerType<?>> containerTypes = getReusableContainer ();
            stream.writeInt(containerTypes.size());
            for (MContainerType<?> containerType : containerTypes) {
                stream.writeInt(writeEnvironment.registerContainerAndGetID(containerType));
                stream.writeUTF (containerType.getUUID ());
                // Branch and revision are optional. Each is written as a presence flag followed by
                // the value, because writeUTF cannot take null.
                if (containerType.mdfGetBranch () != null) {
                    stream.writeBoolean(true);
                    stream.writeUTF(containerType.mdfGetBranch());
                } else {
                    stream.writeBoolean(false);
                }
                if (containerType.mdfGetRevision () != null) {
                    stream.writeBoolean(true);
                    stream.writeUTF(containerType.mdfGetRevision());
                } else {
                    stream.writeBoolean(false);
                }
                stream.writeUTF(containerType.mdfGetContainerKnowledge().mdfGetMofName());
            }
            
            Collection<MContainerInstance<?>> containerInstances = getReusedContainers();
            stream.writeInt(containerInstances.size());
            for (MContainerInstance<?> instance : containerInstances) {
                // The instance is registered first, but its type ID must already exist from the
                // type loop above. Types are therefore always written before instances, and the
                // reader relies on the same order.
                int id = writeEnvironment.registerContainerAndGetID(instance);
                stream.writeInt(writeEnvironment.getContainerID(instance.mdfGetContainerType()));
                stream.writeInt(id);
                stream.writeUTF(instance.getUUID());
                stream.writeInt(instance.mdfGetLocalReuseSequence());
            }
        }
    }
    
    /**
     * Subclasses that support serialization must override this method together with
     * internalReadModel and getSerialVersionID.
     */
    protected void internalWriteModel (ObjectOutputStream stream, SerializationEnvironment writeEnvironment) throws IOException {
        throw new UnsupportedOperationException ("Serialization is not supported");
    }

    public <T_Exception extends Exception> boolean readModel (File fileName, ISerializedModelInfoChecker<T_Exception> modelChecker) throws IOException, T_Exception, ClassNotFoundException {
        try (ObjectInputStream stream = new ObjectInputStream (new BufferedInputStream (new FileInputStream (fileName)))) {
            // Returns false without reading the model when the checker rejects the stored info.
            // The file is closed in every case.
            if (getSerialVersionID () == stream.readLong()) {
                boolean load = readModelInfo (stream, modelChecker);
                if (load ) {
                    readFromStream(stream);
                }
                return load;
            } else {
                throw new MDFIncorrectSerializationException("SerialversionID does not match!");
            }
        } 
    }

	private void readFromStream(ObjectInputStream stream) throws IOException, ClassNotFoundException {
		// Rights management is switched off for this thread while the stream is read, and the
		// previous value is restored even if reading fails.
		Boolean rightsManagementOldValue = getIsRightsManagementActiveThreadLocal().get();
        getIsRightsManagementActiveThreadLocal().set(false);
        try {
            SerializationEnvironment readEnvironment = new SerializationEnvironment ();
            readContainerInfo (readEnvironment, stream);
            
            // The second version ID sits between the container info and the model body, so a
            // mismatch here means the container section was read with a different layout.
            if ( getSerialVersionID () == stream.readLong() ) {
                internalReadModel (readEnvironment, stream);
                int entries = stream.readInt();
                for (int i = 0; i < entries; i++) {
                    _branchesUuid2name.put(stream.readUTF(), stream.readUTF());
                }
            } else {
                throw new MDFIncorrectSerializationException("SerialversionID does not match - containers where not read correct");
            }
        } finally {
            getIsRightsManagementActiveThreadLocal().set(rightsManagementOldValue);
        }
	}
	
	public static MDFOutermostPackage readFromSerializedCache(ObjectInputStream stream) throws IOException, ClassNotFoundException {
		long serialVersionID = stream.readLong();
		String modelName = stream.readUTF();
        String version = stream.readUTF();
        // model UUID and dynamic load flag are skipped
        stream.readUTF();
        stream.readBoolean();
        MetamodelIdentifier identifier = new MetamodelIdentifier (modelName, version);
        // This path does not go through readModelInfo, so the model UUID and dynamic load flag are
        // not checked and the name and version are used to create a matching extent.
        IMDFModelBridge bridge = (IMDFModelBridge) BridgeFactoryHelper.createBridge(MDFActivator.getDefault().getBundle().getBundleContext(), identifier, true);
        MDFOutermostPackageImpl createNewExtend = (MDFOutermostPackageImpl) bridge.getGenericExtend();
        if (createNewExtend.getSerialVersionID() == serialVersionID) {
			// the initial root of the new extent is deleted before the serialized model is read
        	((MDFObject)createNewExtend.getRoots().iterator().next()).mdfDeleteInContext();
			// This is the last field written by writeModelInfo, read here because the loop above
			// stopped before it.
			createNewExtend.setNextFreeNumericID(stream.readLong());
			createNewExtend.readFromStream(stream);
			return createNewExtend;
		} else {
			throw new MDFIncorrectSerializationException("SerialversionID does not match!");
		}
	}

    
    private void readContainerInfo (SerializationEnvironment readEnvironment, ObjectInputStream stream) throws IOException {
        if (stream.readBoolean()) {
            int containerTypeCount = stream.readInt();
            String typeName;
            for (int i = 0; i < containerTypeCount; i++) {
                int typeID = stream.readInt();
                typeName = stream.readUTF();
                String branch = null;
                if (stream.readBoolean()) {
                    branch = stream.readUTF();
                }
                String revison = null;
                if (stream.readBoolean()) {
                    revison = stream.readUTF();
                }
                MContainerType<?> containerType = new MContainerTypeImpl (null, this, typeName, branch, revison);
                readEnvironment.registerContainerWithID (typeID, containerType);
                _containerTypesObjects.put(typeName, containerType);
                // The knowledge name is the last field of each type record, matching the writer.
                MDFContainerKnowledge containerKnowledge = mdfCreateMDFContainerKnowledge(stream.readUTF());
                containerType.mdfSetContainerKnowledge(containerKnowledge);
            }
            int containerInstanceCount = stream.readInt();
            for (int i = 0; i < containerInstanceCount; i++) {
                int containerTypeID = stream.readInt();
                int containerInstanceID = stream.readInt();
                String uniqueID = stream.readUTF();
                int sequence = stream.readInt();
                // This only finds the type if its ID was registered in the first loop of this
                // method.
                MContainerType<?> containerType = (MContainerType<?>) readEnvironment.getContainerForID(containerTypeID);
                MContainerInstance<?> containerInstance = new MContainerInstanceImpl (null, this, uniqueID, sequence);
                readEnvironment.registerContainerWithID(containerInstanceID, containerInstance);
                _containerInstances.put(uniqueID, containerInstance);
                containerType.mdfAddInstance(containerInstance);
            }
        }
    }
    
    private <T_Exception extends Exception> boolean readModelInfo (ObjectInputStream stream, ISerializedModelInfoChecker<T_Exception> modelChecker) throws IOException, T_Exception {
        String modelName = stream.readUTF();
        // Name and version must match this extent exactly. Otherwise an exception is thrown
        // instead of returning false.
        if (!mdfGetModelName().equals(modelName)) {
			throw new MDFIncorrectSerializationException ("Different model name in serialization file");
		}
        String version = stream.readUTF();
        if (!mdfGetModelVersion ().equals (version) ) {
        	throw new MDFIncorrectSerializationException ("Different model version in serialization file");
		}
        String  _modelUUID = stream.readUTF();
        // A null checker accepts every UUID and dynamic load setting. When the checker rejects
        // either one, reading stops and the remaining fields, including the next free ID, are not
        // consumed.
        if (modelChecker != null && !modelChecker.checkModelUUID(_modelUUID)) {
            return false;
        }
        boolean  dynamicLoadActive = stream.readBoolean();
        if (modelChecker != null && !modelChecker.checkDynamicLoad(dynamicLoadActive)) {
            return false;
        }
        
        // Only set once every check above has passed.
        _nextFreeNumericID = stream.readLong();
        return true;
    }
    
    protected void internalReadModel (SerializationEnvironment readEnvironment, ObjectInputStream stream) throws IOException, ClassNotFoundException {
        throw new UnsupportedOperationException ("Serialization is not supported");
    }

	protected long getSerialVersionID() {
		throw new UnsupportedOperationException ("Serialization is not supported");
	}

	public boolean mdfSupportsNameUniquenessSuffix() {
	    return false;
	}

    public void setTemporaryOutermost () {
	_temporaryOutermost  = true;
    }
    
    public boolean isTemporaryOutermost () {
	return _temporaryOutermost;
    }
	
	private final ResolvingProxyMap /*<String, Object, MDFObject, MDFOutermostPackageImpl>*/ _uuid2element = new ResolvingProxyMap(this,
			new almeRel.FilteredMultiMap<>(String.class, Object.class, new MDFObjectAccessFilter(this)));

    /**
     * Branch UUID to name
     */
    private Map<String, String> _branchesUuid2name = new HashMap<>();

	private final ResolvingProxyMap /*<String, Object, MDFObject, MDFOutermostPackageImpl>*/ _xmiid2element = new ResolvingProxyMap(this,
			new almeRel.FilteredMultiMap<>(String.class, Object.class, new MDFObjectAccessFilter(this)));

	private Map<String, MContainerType<?>> _containerTypesObjects = new HashMap<>();

    private Map<String, MContainerInstance<?>> _containerInstances = new HashMap<>();
    
	protected MDFUndoManager _undoManager = null;

	public IgnoreCheckInStatesAndLocksResult _ignoreCheckInStatedAndLocksResult;

	private boolean _valid = true;
	
	private boolean _temporaryOutermost = false;
	
    private final IAccessCacheProvider _clientAccessCacheProvider = new ClientAccessCacheProvider();
    
	private Set<IMDFNameProvider> _mdfNameProviders;

	private ThreadLocal<Boolean> _isReloadingOfEmptyRichTextsEnabled = new ReloadingOfEmptyRichTextsEnabledLocal();

    private ThreadLocal<Boolean> _isReloadingOfRichTextsEnabled = new ReloadingOfRichTextsEnabledLocal();

	private Collection<MDFFile2> _possibleFileChanges = new HashSet<>();

	/**
	 * Starts at 1 and is replaced by the stored value when a model is read.
	 */
	private long _nextFreeNumericID = 1L;
	
	private Map<String, IMDFStructuredSyncCheckerArtifactSet> _structuredSyncArtifactsToCheck = new HashMap<>();
	
	/**
	 * Nesting depth of disabled structured sync checks; 0 means checking is active
	 */
	private final ThreadLocal<Integer> _structuredSyncCheck = new NestingCounterLocal();

	private Map<String, IMDFStructuredSyncChecker> _structuredSyncCheckers = null;

	public final Map<Class<?>, MDFBaseObject> _metaObjects = new HashMap<>();
}
