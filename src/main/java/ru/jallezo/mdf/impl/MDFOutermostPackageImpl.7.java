package ru.jallezo.mdf.impl;

import vellavex.authentication.ILogin;
import vellavex.core.mm.container.MContainerInstance;
import vellavex.core.mm.container.MContainerInstanceImpl;
import vellavex.mdf.AbstractMDFObjectProxy;
import vellavex.mdf.IMDFModelAccess;
import vellavex.mdf.MDFNoReadAccessProxy;
import vellavex.mdf.MDFObjectProxy;
import vellavex.mdf.filesupport.IMDFFileManager;
import vellavex.mdf.scope.IMDFScopeHandler;
import vellavex.mdf.util.UUIDFactory;
import vellavex.mmregistry.MetamodelIdentifier;
import vellavex.utilities.Pair;
import vellavex.utilities.collections.HashSet;
import vellavex.utilities.concurrent.ICallable;

import com.elredor.generalStore.model.ContextRunStateRegistry.ContextRunStates.State;
import com.elredor.generalStore.model.MDFRuntimeException;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;
import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.jmi.reflect.RefClass;
import almeRel.CheckoutStatusObject;
import almeRel.IdentifiedElement;
import almeRel.TypedFilterMap;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFFile2;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.MDFReuseUnit;
import ru.jallezo.mdf.ext.event.IFlagChangeListener;
import ru.jallezo.mdf.ext.event.MDFSyncContextOnlyListener;

public abstract class MDFOutermostPackageImpl extends MDFPackageImpl implements MDFOutermostPackage {

    //putting objects into that map from all classes!
    
	private final ResolvingProxyMap _uuid2element = new ResolvingProxyMap(
    		this,
    		new TypedFilterMap(String.class, Object.class, new MDFObjectAccessFilter(this)));
    private final ResolvingProxyMap _xmiid2element = new ResolvingProxyMap(
    		this,
    		new TypedFilterMap(String.class, Object.class, new MDFObjectAccessFilter(this)));
	
    protected boolean _recalculateLocalReuseSequences = true;
    
	private boolean _extendedMoveDisabled = false;
    
    private Object _changeDocumentationSync = new Object();
    private boolean _changeDocumentationEnabled = true;

    private Map<RefClass, Map<Object, MDFObject>> _linkedWithCache; // RefClass -> ID -> Object
    
    private Map<String, MDFClass> _className2Proxy = new HashMap<String, MDFClass>(); // className -> MDFClass
    
    private final ThreadLocal<Boolean> _checkAccesses = new CheckAccessFlag();
    private final ThreadLocal<Boolean> _fixingRevisionBranch4NonVersionObjects = new DisabledFlagLocal();
    /**
     * Raised and lowered around model loading; each thread has its own count.
     */
    private final ThreadLocal<Integer> _syncContainers = new DepthCounterLocal();
    private final ThreadLocal<Integer> _structuredSyncCheck = new NestingCounterLocal();
    
	private IMDFModelAccess<?,?> _database = new DefaultMDFModelAccess();
    
    private IMDFScopeHandler _mdfScopeHandler;

    private List<MDFObject> _syncContextOnlyArtifacts = new ArrayList<MDFObject>();
    
    private Object _changedFilesLock = new Object();
    private Collection<MDFFile2> _possibleFileChanges = new HashSet<MDFFile2>();
    
    public static interface MDFAutoCloseable extends AutoCloseable {
        @Override
        void close();
    }
    
    private List<Pair<MDFObject, MDFObject>> _artifactsMovedInContext = new ArrayList<Pair<MDFObject,MDFObject>>(); // artifact that was created because of move of an other object in context

    /**
     * Numeric IDs start at 1.
     */
    private long _nextFreeNumericID = 1L;
    private Object _containerInstancesSync = new Object();

    /** directory where to place files of rich texts that are created in workspace */
    private File _richTextWorkspaceDirectory;
    
    private Set<IFlagChangeListener> _flagChangeListeners = new HashSet<IFlagChangeListener>();
    
    private Map<MDFReuseUnit, Boolean> _cachedIsNewestRevisionOfReuseUnit;
    private Object _cachedIsNewestRevisionOfReuseUnitSync = new Object();

    private List<MDFSyncContextOnlyListener> _syncContextOnlyListeners;
    private boolean _fileAnalysisDisabled = false;
    
	@Override
	public void setRichTextWorkspaceDirectory(File richTextWorkspaceDirectory) {
		// If a different directory that still exists is already set, the new directory is only
		// merged into this package's rich-text databases and the field keeps its old value. If the
		// new directory does not exist in that case, nothing happens.
		if (_richTextWorkspaceDirectory != null && _richTextWorkspaceDirectory.exists() && (!_richTextWorkspaceDirectory.equals(richTextWorkspaceDirectory))) {
			if (richTextWorkspaceDirectory.exists()) {
				try {
					MDFRichTextLocalDataBaseManager.mergeRichTextDatabases(richTextWorkspaceDirectory, this);
				} catch (SQLException e) {
					throw new MDFRuntimeException(e);
				}
			}
		} else {
			_richTextWorkspaceDirectory = richTextWorkspaceDirectory;
		}
	}
	
	@Override
	public void setRichTextWorkspaceDirectory(File richTextWorkspaceDirectory, Set<MDFRichText> allRichTexts) {
		if (allRichTexts == null) {
			setRichTextWorkspaceDirectory(richTextWorkspaceDirectory);
		} else {
			if (_richTextWorkspaceDirectory != null && _richTextWorkspaceDirectory.exists() && (!_richTextWorkspaceDirectory.equals(richTextWorkspaceDirectory))) {
				if (richTextWorkspaceDirectory.exists()) {
					try {
						// Duplicate UUIDs collapse in the set, so each rich text is copied once.
						Set<String> _uuis = new HashSet<String>();
						for (MDFRichText mdfRichText : allRichTexts) {
							_uuis.add(mdfRichText.getUUID());
						}
						MDFRichTextLocalDataBaseManager.copyRichTexts(richTextWorkspaceDirectory, this, _uuis);
					} catch (SQLException e) {
						throw new MDFRuntimeException(e);
					}
				}
			} else {
				_richTextWorkspaceDirectory = richTextWorkspaceDirectory;
			}
		}
	}
	
	/**
	 * Rights management is switched off only for the current thread and the previous value is
	 * restored in finally, so an outer caller's setting survives.
	 */
	private void removeFromMapAuthorityDisabled(Map<String, MDFObject> map, String key) {
		Boolean oldState = getIsRightsManagementActiveThreadLocal().get();
		getIsRightsManagementActiveThreadLocal().set(false);
		try {
			map.remove(key);
		} finally {
			getIsRightsManagementActiveThreadLocal().set(oldState);
		}
	}
	private void addToMapAuthorityDisabled(Map<String, MDFObject> map, String key, MDFObject value) {
		synchronized (map) {
			Boolean oldState = getIsRightsManagementActiveThreadLocal().get();
			getIsRightsManagementActiveThreadLocal().set(false);
			try {
				map.put(key, value);
			} finally {
				getIsRightsManagementActiveThreadLocal().set(oldState);
			}
		}
	}

	/**
	 * The flag is an instance field, so the change is visible to every thread using this package
	 * until the callable ends. The old value is restored even on an exception.
	 */
	public <T_Result> T_Result runDisabledLocalReuseSequenceRecalculation(java.util.concurrent.Callable<T_Result> ifc) throws Exception {
		boolean oldValue = _recalculateLocalReuseSequences;
		try {
			_recalculateLocalReuseSequences = false;
			return ifc.call();
		} finally {
			_recalculateLocalReuseSequences = oldValue;
		}
	}

	public <T_Result, T_CallException extends Exception> T_Result runDisabledLocalReuseSequenceRecalculation(ICallable<T_Result, T_CallException> ifc) throws T_CallException {
		boolean oldValue = _recalculateLocalReuseSequences;
		try {
			_recalculateLocalReuseSequences = false;
			return ifc.call();
		} finally {
			_recalculateLocalReuseSequences = oldValue;
		}
	}

	public boolean isRecalculateLocalReuseSequences() {
		return _recalculateLocalReuseSequences;
	}

	public boolean isFixingRevisionBranch4NonVersionObjects() {
		return _fixingRevisionBranch4NonVersionObjects.get();
	}
    
    /**
     * Unlike the reuse-sequence flag, this flag is thread-local and affects only the calling
     * thread.
     */
    public <T_Result, T_CallException extends Exception> T_Result runWithFixingRevisionBranch4NonVersionObjects(ICallable<T_Result, T_CallException> ifc) throws T_CallException {
    	Boolean oldValue = _fixingRevisionBranch4NonVersionObjects.get();
    	_fixingRevisionBranch4NonVersionObjects.set(true);
    	try {
    		return ifc.call();
    	} finally {
    		_fixingRevisionBranch4NonVersionObjects.set(oldValue);
    	}
    }
    
    @Override
    public MContainerInstance<?> getOrCreateMDFContainer(String permissionContainerUuidRef) {
		// Lookup and creation run under one lock, so two threads cannot both find nothing and both
		// add a container.
		synchronized (_containerInstancesSync) {
			MContainerInstance<?> mdfContainerInstance = mdfGetOutermostPackage().getReusedContainerByUUID(permissionContainerUuidRef);
			if (mdfContainerInstance == null) {
				mdfContainerInstance = new MContainerInstanceImpl(MDFObject.class, mdfGetOutermostPackage());
				mdfGetOutermostPackage().addReusedContainer(mdfContainerInstance);
			}
			return mdfContainerInstance;
		}
	}
    
	public void notifyGMDObjectFlagChanged(CheckoutStatusObject cso, int resourceIndexModelStoreFile, boolean isNowSet, boolean wasSetBefore) {
		for (IFlagChangeListener flagChangeListener : _flagChangeListeners) {
			flagChangeListener.notifyFlagSet(cso, resourceIndexModelStoreFile, isNowSet, wasSetBefore);
		}
	}
	
	public Boolean getCachedIsNewestRevision(MDFReuseUnit reuseUnitPrev) {
		synchronized (_cachedIsNewestRevisionOfReuseUnitSync) {
			if (_cachedIsNewestRevisionOfReuseUnit != null) {
				return _cachedIsNewestRevisionOfReuseUnit.get(reuseUnitPrev);
			} else {
				return null;
			}
		}
	}
	
	/**
	 * The value passed in is returned, so a caller can store and return the result in one
	 * expression.
	 */
	public boolean setCachedIsNewestRevision(MDFReuseUnit reuseUnitPrev, boolean isNewestRevision) {
		synchronized (_cachedIsNewestRevisionOfReuseUnitSync) {
			if (_cachedIsNewestRevisionOfReuseUnit == null) {
				_cachedIsNewestRevisionOfReuseUnit = new HashMap<MDFReuseUnit, Boolean>();
			}
			_cachedIsNewestRevisionOfReuseUnit.put(reuseUnitPrev, isNewestRevision);
			return isNewestRevision;
		}
	}

	public void flushCachedIsNewestRevisionOfReuseUnit() {
		synchronized (_cachedIsNewestRevisionOfReuseUnitSync) {
			if (_cachedIsNewestRevisionOfReuseUnit != null) {
				// Dropping the whole map clears every entry; the next set creates a new map.
				_cachedIsNewestRevisionOfReuseUnit = null;
			}
		}
	}

	@Override
	public Collection<MDFClass> getFileBaseClasses() {
		return Collections.emptyList();
	}

	@Override
	public IMDFScopeHandler getMdfScopeHandler() {
		return _mdfScopeHandler;
	}
	@Override
	public void setMdfScopeHandler(IMDFScopeHandler mdfScopeHandler) {
		_mdfScopeHandler = mdfScopeHandler;
	}

	/**
	 * This method can be used to test, if change documentation is currently activated or not.
	 */
	public boolean isChangeDocumentaionEnabled() {
        // When a database context exists, its state registry decides and the local flag is
        // ignored.
        if (_database!= null && _database.getContext() != null) {
            return !_database.getContext().isStateActive(State.CHANGE_DOCUMENTATION_DISABLED);
        } else {
            return _changeDocumentationEnabled;
        }
    }
    
    /**
     * supports nested calls of that method
     */
    public <T_Result, T_CallException extends Exception> T_Result runWithChangeDocumentationDisabled(ICallable<T_Result, T_CallException> ifc) throws T_CallException {
        if (_database!= null && _database.getContext() != null) {
            return _database.getContext().runWithState(State.CHANGE_DOCUMENTATION_DISABLED, ifc);
        }
        else {
            // The lock is held for the whole callable, so a nested call on the same thread
            // re-enters it and restores the outer value when it returns.
            synchronized (_changeDocumentationSync) {
                boolean oldValue = _changeDocumentationEnabled;
                try {
                    _changeDocumentationEnabled = false;
                    return ifc.call();
                } finally {
                    _changeDocumentationEnabled = oldValue;
                }
            }
        }
    }
    /**
     * supports nested calls of that method
     */
    public MDFAutoCloseable execWithChangeDocumentationDisabled() {
        // When a database context exists this returns null and changes nothing. Try-with-resources
        // skips close() on a null resource, so callers can still use it there.
        if (_database!= null && _database.getContext() != null) {
            return null;
        } else {
            // The instance initializer saves the current flag and clears it when the object is
            // created, and close() puts the saved value back. Nested handles must be closed in
            // reverse order of creation, or an outer value is lost.
            return new MDFAutoCloseable() {
                boolean previousChangeDocumentationEnabled;
                {
                    previousChangeDocumentationEnabled = _changeDocumentationEnabled;
                    _changeDocumentationEnabled = false;
                }
                @Override
                public void close() {
                    _changeDocumentationEnabled = previousChangeDocumentationEnabled;
                }
            };
        }
    }
    /**
     * make sure that a context is available 
     */
    public <T_Result, T_CallException extends Exception> T_Result runWithEnsuredContext(ICallable<T_Result, T_CallException> ifc) throws T_CallException {
        // Without a context, a temporary one named from the metamodel name plus a fresh UUID (for
        // example "MM_" followed by the UUID) exists only for the call. The finally block clears
        // it even when the callable throws, including any context the callable set itself.
        if (_database!= null) {
            if (_database.getContext() == null) {
                T_Result result = null;
                try {
                    String metaModelName = getMetaModelName();
					IdentifiedElement context = new IdentifiedElement(metaModelName + "_" + UUIDFactory.createUUID(),
                            new MetamodelIdentifier(metaModelName));
                    _database.setContext(context);
                    return ifc.call();
                } finally {
                    if (_database.getContext() != null) {
                        _database.setContext(null);
                    }
                }
            }
            else {
                return ifc.call();
            }
        }
        else {
            return ifc.call();
        }
    }
    
    /**
     * The inner map is created on first request and returned live, so callers' changes go straight
     * into the cache.
     */
    public Map<Object, MDFObject> getLinkedWithCache(RefClass rc) {
        if (_linkedWithCache == null) {
            _linkedWithCache = new HashMap<RefClass, Map<Object,MDFObject>>();
        }
        if (_linkedWithCache.get(rc) == null) {
            _linkedWithCache.put(rc, new HashMap<Object, MDFObject>());
        }
        return _linkedWithCache.get(rc);
    }

	//update cache: proxy -> loaded artifact
	public void addProxyToMaps(AbstractMDFObjectProxy proxyObject) {
        _uuid2element.put(proxyObject.getUuid(), proxyObject);
        _xmiid2element.put(proxyObject.getXmiid(), proxyObject);
	}

	void enlistArtifact(String uuid, String xmiId, MDFObject mdfObject) {
        _uuid2element.put(uuid, mdfObject);
        _xmiid2element.put(xmiId, mdfObject);
	}

	/**
	 * unmodifiable;
	 */
	@Override
	public Map<String, MDFObject> getLoadedUUID2MDFObject() {
		// This is a read-only wrapper around what the loaded map returns, not a copy made here.
		return Collections.unmodifiableMap(_uuid2element.getLoadedMap());
	}

	public Collection<AbstractMDFObjectProxy> getArtifactsAsProxy() {
		final Collection<AbstractMDFObjectProxy> proxies = new ArrayList<AbstractMDFObjectProxy>();
		for (Map.Entry<String, Object> entry : _uuid2element.getInnerMap().entrySet()) {
			if (entry.getValue() instanceof MDFObject) {
				final MDFObject object = (MDFObject) entry.getValue();
				// Read access is tested with authority enabled, so unreadable objects still
				// appear, as no-read proxies, instead of being dropped. Values that are neither
				// objects nor proxies are skipped.
				runWithTemporaryEnabledAuthority(new ICallable<Object, RuntimeException>() {
					@Override
					public Object call() {
						if (object.hasReadAccess()) {
							proxies.add(new MDFObjectProxy(object));
						} else {
							proxies.add(new MDFNoReadAccessProxy(object));
						}
						return null;
					}
				});
			} else if (entry.getValue() instanceof AbstractMDFObjectProxy) {
				proxies.add((AbstractMDFObjectProxy) entry.getValue());
			}
		}
		return proxies;
	}

	@Override
	public Map<String, MDFObject> getLoadedXMIID2MDFObject() {
		return _xmiid2element.getLoadedMap();
	}

	@Override
    public Set<MDFObject> getAllWorkingDirectoriesOwners() {
		Set<MDFObject> result = new HashSet<MDFObject>();
		result.addAll(((MDFVolatileMapImpl) getVolatileAttributeMap("personalWorkingDirectoryVolatileMap")).keySet());
		result.addAll(getGlobalDirectoriesOwners());
		return Collections.unmodifiableSet(result);
    }
	
	@Override
    public Set<MDFObject> getGlobalDirectoriesOwners() {
		Set<MDFObject> result = new HashSet<MDFObject>();
		result.addAll(((MDFVolatileMapImpl) getVolatileAttributeMap("globalWorkingDirectoryVolatileMap")).keySet());
		return Collections.unmodifiableSet(result);
    }
	
	@Override
	public Set<MDFObject> getWorkingDirectoriesOwnersForDirectory(IPath workingSubdirectory) {
		// A null subdirectory means no filter, and every owner is returned.
		if (workingSubdirectory == null) {
			return getAllWorkingDirectoriesOwners();
		} else {
			String workingDirectoryAsString = workingSubdirectory.toOSString();
			Set<MDFObject> result = new HashSet<MDFObject>();
			// Global owners are collected first; personal entries are matched the same way, by
			// equality with the OS string of the path.
			Iterator iterator = ((MDFVolatileMapImpl) getVolatileAttributeMap("globalWorkingDirectoryVolatileMap")).entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry entry = (Map.Entry) iterator.next();
				if (entry.getValue().equals(workingDirectoryAsString)) {
					result.add((MDFObject) entry.getKey());
				}
			}
			iterator = ((MDFVolatileMapImpl) getVolatileAttributeMap("personalWorkingDirectoryVolatileMap")).entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry entry = (Map.Entry) iterator.next();
				if (!result.contains(entry.getKey()))
				if (entry.getValue().equals(workingDirectoryAsString)) {
					result.add((MDFObject) entry.getKey());
				}
			}
			return Collections.unmodifiableSet(result);
		}
	}

    @Override
    public IStatus renameBranch(MDFObject mdfObject, String newName) {
        String uuid = mdfObject.mdfGetBranch();
        // The branch id is validated before the new name, so an empty id is reported even when the
        // name is empty as well.
        if (uuid == null || uuid.length() == 0) {
            return new Status(IStatus.ERROR, "vellavex.mdf", Messages.getString("MDFOutermostPackageImpl.error.renameBranch.InvalidBranchId"));
        }
        if (newName == null || newName.length() == 0) {
            return new Status(IStatus.ERROR, "vellavex.mdf", Messages.getString("MDFOutermostPackageImpl.error.renameBranch.InvalidBranchName"));
        }
        if (MDFObjectUtil.isRenameOfBranchAllowed(mdfObject)) {
            addBranchUuid2Name(uuid, newName);
            // The map is read back after the update; if it does not hold the new name, the rename
            // is reported as failed.
            if (!newName.equals(getBranchesUuid2NameMap().get(uuid))) {
                return new Status(IStatus.ERROR, "vellavex.mdf", Messages.getString("MDFOutermostPackageImpl.error.renameBranch.ActionFailed"));
            }
            return Status.OK_STATUS;
        }
        return new Status(IStatus.ERROR, "vellavex.mdf", Messages.getString("MDFOutermostPackageImpl.error.renameBranch.ActionNotAllowed"));
    }
    
    @Override
    public boolean isInTrustworthyMode() {
        if (_database!= null && _database.getContext() != null) {
            return _database.getContext().isStateActive(State.TRUST_WORTHY);
        }
        return false;
    }
    
    /**
     * runs with the states needed for model loading: access checks and rights management off,
     * change documentation and scope handler disabled etc.
     */
	public <T_Result, T_Exception extends Exception> T_Result runWithNecessaryStatesForModelLoading(ICallable<T_Result, T_Exception> ifc) throws T_Exception {
		// Each state is saved before it is changed and restored in the finally block, and the two
		// thread counters are raised here and lowered there, so nested loading calls leave them
		// balanced. A scope handler must be set beforehand, because the inner call uses it without
		// a null check.
		boolean oldCheckAccess = _checkAccesses.get();
		setCheckAccess(false);
		boolean oldRightsActive = getIsRightsManagementActiveThreadLocal().get();
		getIsRightsManagementActiveThreadLocal().set(false);
		_syncContainers.set(_syncContainers.get() + 1);
		boolean oldExtendedMove = _extendedMoveDisabled;
		_extendedMoveDisabled = true;
		boolean oldRecalc = _recalculateLocalReuseSequences;
		_recalculateLocalReuseSequences = false;
    	startTransaction(null);
    	_structuredSyncCheck.set(_structuredSyncCheck.get() + 1);
		try {
			final ICallable<T_Result, T_Exception> _ifc = ifc;
			// Change documentation is switched off outside the scope states, so both stay disabled
			// for the whole callable and are restored in reverse order.
			return runWithChangeDocumentationDisabled(new ICallable<T_Result, T_Exception>() {
					@Override
					public T_Result call()
							throws T_Exception {
						return getMdfScopeHandler().runWithScopeStates(EnumSet.of(IMDFScopeHandler.MDFScopeState.DISABLED, IMDFScopeHandler.MDFScopeState.DISABLED_ADD_NEW_ARTIFACTS_TO_SCOPE), _ifc);
					}
			});
		} finally {
			stopTransaction(null);
			setCheckAccess(oldCheckAccess);
			getIsRightsManagementActiveThreadLocal().set(oldRightsActive);
			_syncContainers.set(_syncContainers.get() - 1);
			_extendedMoveDisabled = oldExtendedMove;
			_recalculateLocalReuseSequences = oldRecalc;
	    	_structuredSyncCheck.set(_structuredSyncCheck.get() - 1);
		}
	}
	
	// ---------------------------------------------------------------------------------------------------------------------------------------------------
	// sync context only behavior
	// ---------------------------------------------------------------------------------------------------------------------------------------------------
	
	public synchronized void registerSyncContextOnlyArtifact(MDFObject artifact) {
		_syncContextOnlyArtifacts.add(artifact);
	}
	
    public synchronized void registerArtifactCreatedBecauseOfMoveInContext(Pair<MDFObject, MDFObject> artifactMovedPlusCopy) {
        _artifactsMovedInContext.add(artifactMovedPlusCopy);
    }

	@Override
	public synchronized void addSyncContextOnlyArtifactListener(MDFSyncContextOnlyListener syncContextOnlyListener) {
		if (_syncContextOnlyListeners == null) {
			_syncContextOnlyListeners = new ArrayList<MDFSyncContextOnlyListener>();
		}
		_syncContextOnlyListeners.add(syncContextOnlyListener);
	}

	@Override
	public synchronized void removeSyncContextOnlyArtifactListener(MDFSyncContextOnlyListener syncContextOnlyListener) {
		if (_syncContextOnlyListeners != null) {
			_syncContextOnlyListeners.remove(syncContextOnlyListener);
		}
	}
	
	@Override
	public long getNextFreeNumericID() {
		return _nextFreeNumericID;
	}
	
	@Override
	public long getAndIncrementNextFreeNumericID() {
		// Post-increment returns the current value and then advances it; with 5 stored, 5 is
		// returned and 6 remains.
		return _nextFreeNumericID++;
	}
	
	public void setNextFreeNumericID(long nextFreeNumericID) {
		_nextFreeNumericID = nextFreeNumericID;
	}
	
	public void updateNextFreeNumericID(long numericID) {
		// The counter never goes down: with 10 stored, 7 leaves 10 and 12 sets 12.
		_nextFreeNumericID = Math.max(_nextFreeNumericID, numericID);
	}

	public void markFileAsChanged(MDFFile2 mdfFile) {
		// Without a file manager no change is recorded.
		if (getFileManager() == null) {
			return;
		}
		synchronized (_changedFilesLock) {
			_possibleFileChanges.add(mdfFile);
		}
	}
	
	/**
	 * checks the files marked as changed for newer documents in the repository;
	 * needs a file manager, a context and a connected database
	 */
	private void analyzeChangedFiles() {
		// The flag is checked again after taking the lock, so a flag set while this thread was
		// waiting is still honoured.
		if (_fileAnalysisDisabled) {
			return;
		}
		synchronized (_changedFilesLock) {
			IMDFFileManager fileManager = getFileManager();
			if (fileManager == null || getDB().getContext() == null || _fileAnalysisDisabled || !getDB().isConnected()) {
				return;
			}
			ILogin loginInfo = getDB().getLoginInfo();
			// Sessions whose login type is 0 skip the check and keep their marked files for a
			// later run.
			if (loginInfo != null && loginInfo.getType() == 0) {
				return;
			}
			if (!_possibleFileChanges.isEmpty()) {
				try {
					fileManager.checkForNewerDocumentsAvailableInReposiotry(_possibleFileChanges);
				} finally {
					// The marked files are discarded even if the check throws, so files that
					// failed are not checked again.
					_possibleFileChanges = new HashSet<MDFFile2>();
				}
			}
		}
	}

	@Override
	public <T_Result, T_Exception extends Exception> T_Result runWithDisabledFileAnalysis(ICallable<T_Result, T_Exception> ifc) throws T_Exception {
		// The flag is an instance field, so file analysis is disabled for all threads while the
		// callable runs.
		boolean oldFlag = _fileAnalysisDisabled;
		_fileAnalysisDisabled = true;
		try {
			return ifc.call();
		} finally {
			_fileAnalysisDisabled = oldFlag;
		}
	}
	
	// ---------------------------------------------------------------------------------------------------------------------------------------------------
	// find methods for attribute linked with
	// ---------------------------------------------------------------------------------------------------------------------------------------------------
	
	/**
	 * if cache is not present, a search for all instances of targetClassName will
	 * be launched, an appropriate hash map will be generated, and the result will be
	 * extracted.<br/>
	 * since the map will not be modified automatically if a new object is created
	 * or deleted, that method is intended to be used for short-living contexts.
	 * 
	 * @return null if not existent in cache
	 */
	public MDFObject getLinkedValue(String targetClassName, String criteria, Object id) {
		MDFClass proxy = _className2Proxy.get(targetClassName);
		if (proxy == null) {
			XMI11ReaderSAX2 xmiReader = ((XMI11ReaderSAX2) repository.getXMIReader(null));
			Class<? extends MDFObject> mdfObjectClass = xmiReader.getClass4LocalName(targetClassName).asSubclass(MDFObject.class);
			proxy = repository.getMetaObjectProxyFromInterface(mdfObjectClass);
			_className2Proxy.put(targetClassName, proxy);
		}
		Map<Object, MDFObject> result = repository.getLinkedWithCache(proxy);
		if (result.isEmpty()) {
			populateLinkedWithCache(proxy, criteria);
			result = repository.getLinkedWithCache(proxy);
		}
		return result.get(id);
	}
	
}
