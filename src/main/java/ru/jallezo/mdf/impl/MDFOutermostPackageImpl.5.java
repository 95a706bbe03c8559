package ru.jallezo.mdf.impl;
import vellavex.core.mm.container.MContainerInstance;
import vellavex.core.mm.container.MContainerType;
import vellavex.core.mm.container.ModelChangeVisitor;
import vellavex.log.Log;
import vellavex.mdf.MDFActivator;
import vellavex.mdf.bridge.IMDFModelBridge;
import vellavex.mdf.util.UUIDFactory;
import vellavex.utilities.collections.HashSet;
import vellavex.utilities.concurrent.CallableAdapter;
import vellavex.utilities.concurrent.ICallable;
import vellavex.utilities.status.ResultStatus;
import com.elredor.generalStore.model.IModelBridge;
import com.elredor.generalStore.model.authority.IAccessCacheProvider;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.Status;
import ru.jallezo.mdf.ext.IExecutionWithIgnoreCheckInStatesAndLocks;
import ru.jallezo.mdf.ext.IIgnoreDisabledReuseByBranching;
import ru.jallezo.mdf.ext.IStateEntry;
import ru.jallezo.mdf.ext.MDFContainerKnowledge;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.event.IFlagChangeListener;

public abstract class MDFOutermostPackageImpl extends MDFPackageImpl implements MDFOutermostPackage {

	private IMDFModelBridge<?, ?, ?> _modelBridge;

	public boolean _isRightsManagementInitiallyEnabled = false;

	private final ThreadLocal<Collection<MDFObject>> _objectsToCheckin = new ThreadLocal<Collection<MDFObject>>();

	private final ThreadLocal<Boolean> _readOnly = new ReadOnlyFlag();
	/** Var that indicates with true that a user is not allowed to modify any objects or relations in any way. */
	private boolean _fullReadOnly = false;
	private final ThreadLocal<Boolean> _runUndoable = new ReuseFlagLocal();
	private final ThreadLocal<Boolean> _treatAllRelationsAsInternal = new ActiveFlagLocal();
	private final ThreadLocal<Integer> _syncContainers = new DepthCounterLocal();

	public boolean isExecWithIgnoreDisabledReuseByBranching() {
		// This is true exactly while an ignore-disabled-reuse-by-branching scope object is set.
		if (_ignoreDisabledReuseByBranching != null) {
			return true;
		}
		return false;
	}

	public IIgnoreDisabledReuseByBranching getIgnoreDisabledReuseByBranching() {
		return _ignoreDisabledReuseByBranching;
	}

	public static interface MDFAutoCloseable extends AutoCloseable {

		@Override
		public void close();

	}

	public IExecutionWithIgnoreCheckInStatesAndLocks execWithIgnoreCheckInStatesAndLocks() {
		return new IgnoreCheckInStatesAndLocksEntry();
	}

	public IStateEntry execWithAutoFixingUuids() {
		return new IStateEntry() {
			{
				_autoFixUuid = true;
			}

			@Override
			public void close() {
				_autoFixUuid = false;
			}

		};
	}

	public IStateEntry execWithAutomaticallyPropagateCheckin() {
		return new AutoPropagateCheckinState();
	}

	public void addObjectToCheckin(MDFObject pObject) {
		// A collection must already be installed for this thread. A plain ThreadLocal starts out
		// null here, so calling this without one throws NullPointerException.
		_objectsToCheckin.get().add(pObject);
	}

	public boolean isAutoFixingUuids() {
		return _autoFixUuid;
	}


	public <T_Result, T_CallException extends Exception> T_Result runWithTemporaryEnabledAuthority(ICallable<T_Result, T_CallException> pRunnable) throws T_CallException {
		// The previous value is restored in finally so nested calls unwind to the outer setting.
		// Rights are switched on only when the activator exists, management was initially enabled
		// and an authority provider is set. Otherwise the callable runs with the current value
		// unchanged.
		Boolean prevUserRights = getIsRightsManagementActiveThreadLocal().get();
		try {
			if (MDFActivator.getDefault() != null && _isRightsManagementInitiallyEnabled && MDFActivator.getDefault().getAuthorityProvider() != null) {
				getIsRightsManagementActiveThreadLocal().set(true);
			}
			return pRunnable.call();
		} finally {
			getIsRightsManagementActiveThreadLocal().set(prevUserRights);
		}
	}

	/**
	 * Clears the authority caches and invalidates the rights management cache
	 * of every known object.
	 */
	public void refreshAuthorityManagement() {
		// The caches are cleared and every object in the UUID map is invalidated with rights
		// checks off.
		runAuthorityManagementDisabled(new Runnable() {

			@Override
			public void run() {
				clearAuthorityChaches();
				for (MDFObject mdfObject : getUUID2MDFObject().values()) {
					mdfObject.invalidateRightsManagementCache();
				}
			}

		});
	}

	public void runAuthorityManagementDisabled(Runnable pRunnable) {
		// When rights management was never enabled, the thread-local is left untouched.
		if (!_isRightsManagementInitiallyEnabled) {
			pRunnable.run();
			return;
		}
		Boolean prevUserRights = getIsRightsManagementActiveThreadLocal().get();
		getIsRightsManagementActiveThreadLocal().set(false);
		try {
			pRunnable.run();
		} finally {
			getIsRightsManagementActiveThreadLocal().set(prevUserRights);
		}
	}

	public <T> T runAuthorityManagementDisabled(Callable<T> pCallable) throws Exception {
		if (!_isRightsManagementInitiallyEnabled) {
			return pCallable.call();
		}
		Boolean prevUserRights = getIsRightsManagementActiveThreadLocal().get();
		getIsRightsManagementActiveThreadLocal().set(false);
		try {
			return pCallable.call();
		} finally {
			getIsRightsManagementActiveThreadLocal().set(prevUserRights);
		}
	}

	public <T_Result, T_CallException extends Exception> T_Result runAuthorityManagementDisabled(ICallable<T_Result, T_CallException> pCallable) throws T_CallException {
		if (!_isRightsManagementInitiallyEnabled) {
			return pCallable.call();
		}
		Boolean prevUserRights = getIsRightsManagementActiveThreadLocal().get();
		getIsRightsManagementActiveThreadLocal().set(false);
		try {
			return pCallable.call();
		} finally {
			getIsRightsManagementActiveThreadLocal().set(prevUserRights);
		}
	}

	public MDFAutoCloseable execWithAuthorityManagementDisabled() {
		return new MDFAutoCloseable() {
			private boolean _rightsManagementEnabled;
			private Boolean _prevUserRights;

			{
				// The initial setting is captured at creation, so close restores the thread-local
				// only if this instance changed it.
				_rightsManagementEnabled = _isRightsManagementInitiallyEnabled;
				if (_rightsManagementEnabled) {
					_prevUserRights = getIsRightsManagementActiveThreadLocal().get();
					getIsRightsManagementActiveThreadLocal().set(false);
				}
			}

			@Override
			public void close() {
				if (_rightsManagementEnabled) {
					getIsRightsManagementActiveThreadLocal().set(_prevUserRights);
				}
			}

		};
	}

	public MDFAutoCloseable execWithAuthorityManagementEnabled() {
		return new MDFAutoCloseable() {
			private boolean _rightsManagementEnabled;
			private Boolean _prevUserRights;

			{
				_rightsManagementEnabled = _isRightsManagementInitiallyEnabled;
				if (_rightsManagementEnabled) {
					_prevUserRights = getIsRightsManagementActiveThreadLocal().get();
					getIsRightsManagementActiveThreadLocal().set(true);
				}
			}

			@Override
			public void close() {
				if (_rightsManagementEnabled) {
					getIsRightsManagementActiveThreadLocal().set(_prevUserRights);
				}
			}

		};
	}

	public boolean isReadOnly() {
		// Full read-only overrides whatever this thread's own read-only flag says.
		return _fullReadOnly || _readOnly.get();
	}

	public boolean isFullReadOnly() {
		return _fullReadOnly;
	}

	/**
	 * Execute the code in set mode which disables modifying the MDF in every
	 * way.
	 *
	 * @param pCallable
	 * @return
	 * @throws T_Exception
	 */
	public <T_Result, T_Exception extends Exception> T_Result runInFullReadOnlyMode(ICallable<T_Result, T_Exception> pCallable) throws T_Exception {
		// _fullReadOnly is an instance field, not thread-local, so while it is set every thread
		// sees read-only. The old value is restored rather than cleared so nested calls keep the
		// outer mode.
		boolean oldFullRO = _fullReadOnly;
		try {
			_fullReadOnly = true;
			return pCallable.call();
		} finally {
			_fullReadOnly = oldFullRO;
		}
	}

	@Override
	public boolean isUndoable() {
		return _runUndoable.get();
	}

	public void setReadOnly(boolean pReadOnly) {
		_readOnly.set(pReadOnly);
	}

	/**
	 * @param pUndoable true if this mdf should be run undoable
	 */
	@Override
	public void setUndoable(boolean pUndoable) {
		this._runUndoable.set(pUndoable);
	}

	public boolean isTreatAllRelationsAsInternal() {
		return _treatAllRelationsAsInternal.get();
	}

	public void setTreatAllRelationsAsInternal(boolean pTreatAllRelationsAsInternal) {
		_treatAllRelationsAsInternal.set(pTreatAllRelationsAsInternal);
	}

	/**
	 * Disable the sync with containers for this thread
	 *
	 * @param pRunnable
	 */
	public <T_Result> T_Result runDisabledSyncContainers(Callable<T_Result> pRunnable) throws Exception {
		// This is a per-thread depth counter, not a flag, so nested calls compose. For example,
		// two nested calls raise it to 2, and leaving the inner one drops it to 1, so sync stays
		// disabled until it is back at 0.
		try {
			_syncContainers.set(_syncContainers.get() + 1);
			return pRunnable.call();
		} finally {
			_syncContainers.set(_syncContainers.get() - 1);
		}
	}

	/**
	 * Disable the sync with container for this thread
	 *
	 * @param pRunnable
	 */
	public <T_Result, T_CallException extends Exception> T_Result runDisabledSyncContainers(ICallable<T_Result, T_CallException> pRunnable) throws T_CallException {
		try {
			_syncContainers.set(_syncContainers.get() + 1);
			return pRunnable.call();
		} finally {
			_syncContainers.set(_syncContainers.get() - 1);
		}
	}

	/**
	 * The counter is raised on creation, so close must be called exactly once per instance to
	 * return the count to its earlier value.
	 */
	public MDFAutoCloseable execWithDisabledSyncContainers() {
		return new MDFAutoCloseable() {
			{
				_syncContainers.set(_syncContainers.get() + 1);
			}

			@Override
			public void close() {
				_syncContainers.set(_syncContainers.get() - 1);
			}

		};
	}

	@Override
	public boolean isSyncContainers() {
		// Sync is on only when no disabling scope is open on this thread.
		if (_syncContainers.get() == 0) {
			return true;
		}
		return false;
	}


	public void setModelBridge(IModelBridge<MDFObject, ?, ?, ?> pBridge) {
		// The argument must be an IMDFModelBridge, or the cast throws ClassCastException.
		this._modelBridge = (IMDFModelBridge<?, ?, ?>) pBridge;
	}

	@Override
	public IModelBridge<MDFObject, ?, ?, ?> getModelBridge() {
		return _modelBridge;
	}

	@Override
	public String getMetaModelName() {
		return mdfGetModelName();
	}

	@Override
	public String getMetaModelVersion() {
		return mdfGetModelVersion();
	}

	// Container Instances

	private final Object _containerTypesSync = new Object();

	private Map<String, MContainerType<?>> _containerTypesObjects = new HashMap<String, MContainerType<?>>();

	@Override
	public final Collection<MContainerType<?>> getReusableContainer() {
		synchronized (_containerTypesSync) {
			// This is a read-only view of the live map, so later additions show up after the lock
			// is released. After clearMDFContainer a view taken earlier still shows the old map.
			return Collections.unmodifiableCollection(_containerTypesObjects.values());
		}
	}

	@Override
	public final void addReusableContainer(MContainerType<?> pNewContainerTypeObject) {
		synchronized (_containerTypesSync) {
			// A container without a UUID gets a fresh one so it can be keyed. Adding another
			// container with the same UUID silently replaces the first.
			if (pNewContainerTypeObject.getUUID() == null) {
				pNewContainerTypeObject.setUUID(UUIDFactory.createUUID());
			}
			_containerTypesObjects.put(pNewContainerTypeObject.getUUID(), pNewContainerTypeObject);
		}
	}


	@Override
	public MContainerType<?> getReusableContainerByUUID(String pUUID) {
		synchronized (_containerTypesSync) {
			return _containerTypesObjects.get((pUUID));
		}
	}

	@Override
	public final void removeReusableContainer(MContainerType<?> pNewContainerInstance) {
		synchronized (_containerTypesSync) {
			_containerTypesObjects.remove(pNewContainerInstance.getUUID());
		}
	}

	private Object _containerInstancesSync = new Object();

	private Map<String, MContainerInstance<?>> _containerInstances = new HashMap<String, MContainerInstance<?>>();

	@Override
	public final void addReusedContainer(MContainerInstance<?> pNewContainerInstance) {
		synchronized (_containerInstancesSync) {
			// A duplicate UUID replaces the earlier instance; only a warning is logged.
			if (_containerInstances.put(pNewContainerInstance.getUUID(), pNewContainerInstance) != null) {
				Log.warning("Duplicate reusage UUID {0}", new Object[] { pNewContainerInstance.getUUID() });
			}
		}
	}

	@Override
	public final void removeReusedContainer(MContainerInstance<?> pNewContainerInstance) {
		synchronized (_containerInstancesSync) {
			_containerInstances.remove(pNewContainerInstance.getUUID());
		}
	}

	@Override
	public final MContainerInstance<?> getReusedContainerByUUID(String pUUID) {
		synchronized (_containerInstancesSync) {
			return _containerInstances.get(pUUID);
		}
	}

	@Override
	public Collection<MContainerInstance<?>> getReusedContainers() {
		synchronized (_containerInstancesSync) {
			return Collections.unmodifiableCollection(_containerInstances.values());
		}
	}

	private boolean _reusableContainerSupport = false;

	@Override
	public boolean hasReusableContainerSupport() {
		return _reusableContainerSupport;
	}

	@Override
	public void setResuableContainerSupport(boolean pResuableContainerSupport) {
		this._reusableContainerSupport = pResuableContainerSupport;
	}

	/**
	 * Not threadsafe. Caching of MDFContainerKnowledge
	 */
	private Map<String, MDFContainerKnowledge> _mdfContainerKnowledgeCache = new HashMap<String, MDFContainerKnowledge>();

	@Override
	public MDFContainerKnowledge mdfGetMDFContainerKnowledge(String pUUID) {
		return _mdfContainerKnowledgeCache.get(pUUID);
	}

	public void mdfSetMDFContainerKnowledge(String pUUID, MDFContainerKnowledge pMDFContainerKnowledge) {
		_mdfContainerKnowledgeCache.put(pUUID, pMDFContainerKnowledge);
	}

	@Override
	public MDFContainerKnowledge mdfCreateMDFContainerKnowledge(String pUUID) {
		return _mdfContainerKnowledgeCache.get(pUUID);
	}

	public void clearMDFContainer() {
		synchronized (_containerTypesSync) {
			// The maps are replaced rather than cleared, so views handed out before keep their
			// contents.
			_containerTypesObjects = new HashMap<String, MContainerType<?>>();
		}
		synchronized (_containerInstancesSync) {
			_containerInstances = new HashMap<String, MContainerInstance<?>>();
		}
	}

	/**
	 * Wraps the callable into the given run states and calls it. The first
	 * state of the list becomes the outermost one. Note that the given list is
	 * reversed in place.
	 */
	@Override
	public <T_Result> T_Result runWithStates(Callable<T_Result> pCallable, List<RunStates> pStates, Map<RunStates, Object> pStateArguments) throws Exception {
		// Reversing the list in place changes the caller's list. The loop then wraps from the last
		// state inward, so the first listed state ends up outermost. For [A, B], the list becomes
		// [B, A]; B wraps the callable, then A wraps that, and A runs first.
		Collections.reverse(pStates);
		Callable<T_Result> current = pCallable;
		for (RunStates state : pStates) {
			final Callable<T_Result> inner = current;
			switch ($SWITCH_TABLE$ru$jallezo$mdf$impl$RunStates()[state.ordinal()]) {
			case 1:
				current = new Callable<T_Result>() {

					@Override
					public T_Result call() throws Exception {
						return runAuthorityManagementDisabled(inner);
					}

				};
				break;
			case 2:
				current = new Callable<T_Result>() {

					@Override
					public T_Result call() throws Exception {
						return runTransactional(inner, (IAdaptable) pStateArguments.get(RunStates.TRANSACTIONAL));
					}

				};
				break;
			case 3:
				current = new Callable<T_Result>() {

					@Override
					public T_Result call() throws Exception {
						return runRepositoryLocked(inner);
					}

				};
				break;
			case 4:
				current = new Callable<T_Result>() {

					@Override
					public T_Result call() throws Exception {
						return runDisabledSyncContainers(inner);
					}

				};
				break;
			case 5:
				current = new Callable<T_Result>() {

					@Override
					public T_Result call() throws Exception {
						return runWithDisabledDynamicLoad(inner);
					}

				};
				break;
			case 6:
				current = new Callable<T_Result>() {

					@Override
					public T_Result call() throws Exception {
						return runDisabledLocalReuseSequenceRecalculation(inner);
					}

				};
				break;
			// An unhandled state is only logged, and the callable runs without that wrapper.
			default:
				Log.errorMessage("A callable for the run state {0} is not available. Please implement it.", new Object[] { state });
				break;
			}
		}
		return current.call();
	}

	protected boolean _hasThreadLocalAccessCache = false;

	private final ThreadLocal<IAccessCacheProvider> _threadLocalAccessCacheProvider = new AccessCacheProviderThreadLocal();

	private final IAccessCacheProvider _clientAccessCacheProvider = new ClientAccessCacheProvider();

	public void setAccessCache(boolean pAccessCached) {
		_hasThreadLocalAccessCache = pAccessCached;
	}

	public boolean hasReadAccessCached(MDFBaseObjectImpl pImpl) {
		// With thread-local caching, each thread has its own provider. Otherwise all threads share
		// the client provider. setAccessCache switches this for every thread at once.
		if (_hasThreadLocalAccessCache) {
			return _threadLocalAccessCacheProvider.get().hasReadAccess((pImpl));
		} else {
			return _clientAccessCacheProvider.hasReadAccess(pImpl);
		}
	}

	public void setReadAccessCached(MDFBaseObjectImpl pImpl, boolean pRead) {
		if (_hasThreadLocalAccessCache) {
			_threadLocalAccessCacheProvider.get().setReadAccess((pImpl), pRead);
		} else {
			_clientAccessCacheProvider.setReadAccess(pImpl, pRead);
		}
	}

	public boolean hasWriteAccessCached(MDFBaseObjectImpl pImpl) {
		if (_hasThreadLocalAccessCache) {
			return _threadLocalAccessCacheProvider.get().hasWriteAccess((pImpl));
		} else {
			return _clientAccessCacheProvider.hasWriteAccess(pImpl);
		}
	}

	public void setWriteAccessCached(MDFBaseObjectImpl pImpl, boolean pWrite) {
		if (_hasThreadLocalAccessCache) {
			_threadLocalAccessCacheProvider.get().setWriteAccess((pImpl), pWrite);
		} else {
			_clientAccessCacheProvider.setWriteAccess(pImpl, pWrite);
		}
	}

	public boolean hasReadAccessCached(MDFBaseObjectImpl pImpl, String pFeatureName) {
		if (_hasThreadLocalAccessCache) {
			return _threadLocalAccessCacheProvider.get().hasReadAccess((pImpl), pFeatureName);
		} else {
			return _clientAccessCacheProvider.hasReadAccess(pImpl, pFeatureName);
		}
	}

	public void setReadAccessCached(MDFBaseObjectImpl pImpl, boolean pRead, String pFeatureName) {
		if (_hasThreadLocalAccessCache) {
			_threadLocalAccessCacheProvider.get().setReadAccess((pImpl), pRead, pFeatureName);
		} else {
			_clientAccessCacheProvider.setReadAccess(pImpl, pRead, pFeatureName);
		}

	}

	private Object _transactionSync = new Object();
	private String _transactionUUID = null;
	IgnoreDisabledReuseByBranching _ignoreDisabledReuseByBranching = null;

	private boolean _autoFixUuid = false;

	@Override
	public <T> T runTransactional(Callable<T> pCallable, IAdaptable pMonitor) throws Exception {
		// stopTransaction runs in finally, so it is called even when the callable throws.
		startTransaction(pMonitor);
		try {
			return pCallable.call();
		} finally {
			stopTransaction(pMonitor);
		}
	}

	@Override
	public <T_Result, T_Exception extends Exception> T_Result runTransactional(ICallable<T_Result, T_Exception> pCallable, IAdaptable pMonitor) throws T_Exception {
		startTransaction(pMonitor);
		try {

			return pCallable.call();
		} finally {
			stopTransaction(pMonitor);
		}
	}



	/**
	 * Same as {@link #runTransactional} but returns without running the
	 * callable if a transaction is running in a different thread
	 *
	 * @param pCallable
	 * @param pMonitor
	 * @return a Status that has the status.OK when it was executed
	 */
	public <T> ResultStatus<T> runTransactionalIfPossible(Callable<T> pCallable, IAdaptable pMonitor) throws Exception {
		// The check and startTransaction happen under one lock, so no other thread can start a
		// transaction between the two. The callable itself runs outside that lock. If another
		// thread's transaction is running, the result is CANCEL_STATUS with a null value.
		synchronized (_transactionSync) {
			if (isTransactionRunninginDifferentThread()) {
				return new ResultStatus<T>(Status.CANCEL_STATUS, null);
			}

			startTransaction(pMonitor);
		}
		try {
			return new ResultStatus<T>(Status.OK_STATUS, pCallable.call());
		} finally {
			stopTransaction(pMonitor);
		}
	}

	private Object _deltamodelTransactionSync = new Object();

	@Override
	public void registerDelta(String pUuid, ModelChangeVisitor<Object> pDelta, boolean pIsTransactional) {
		synchronized (_deltamodelTransactionSync) {
			// During a running transaction, transactional registrations are only queued, and the
			// visitor is not notified yet. Otherwise the map changes at once and registered is
			// called.
			if (pIsTransactional && _transactionUUID != null) {
				_pendingDeltamodelRegistrations.put(pUuid, pDelta);
			} else {
				assertNoIterationOverModelChangeVisitorMap();
				_deltamodelMap.put(pUuid, pDelta);
				pDelta.registered(this);
			}
		}
	}

	@Override
	public void deregisterDelta(String pUuid, boolean pIsTransactional) {
		synchronized (_deltamodelTransactionSync) {
			// Transactional removals during a transaction are only queued in a list, so repeated
			// calls queue the same UUID again.
			if (pIsTransactional && _transactionUUID != null) {
				_pendingDeltamodelDeregistrations.add(pUuid);
			} else {
				assertNoIterationOverModelChangeVisitorMap();
				ModelChangeVisitor<Object> previous = _deltamodelMap.remove(pUuid);
				// deregistered is called only if a visitor was actually mapped under this UUID.
				if (previous != null) {
					previous.deregistered(this);
				}
			}
		}
	}

	private Set<IFlagChangeListener> _flagChangeListeners = new HashSet<IFlagChangeListener>();

	@Override
	public void registerFlagChangeListener(IFlagChangeListener pListener) {
		this._flagChangeListeners.add(pListener);
	}

	@Override
	public void deregisterFlagChangeListener(IFlagChangeListener pListener) {
		this._flagChangeListeners.remove(pListener);
	}

	<T_Result, T_Exception extends Exception> T_Result iterateOverModelChangeVisitors(CallableAdapter<T_Result, Collection<ModelChangeVisitor<Object>>, T_Exception> pCallable) throws T_Exception {

		// The map values are passed as a live view, not a copy. Java monitors are reentrant, so a
		// callback on this thread could still reach registerDelta or deregisterDelta. The flag
		// marks the iteration so those methods can assert against it.
		synchronized (_deltamodelTransactionSync) {
			try {
				_iteratesOverDeltamodelMap = true;
				pCallable.setInput(_deltamodelMap.values());
				return pCallable.call();
			} finally {
				_iteratesOverDeltamodelMap = false;
			}
		}
	}

	boolean hasModelChangeVisitors() {
		synchronized (_deltamodelTransactionSync) {
			return !_deltamodelMap.isEmpty();
		}
	}

	@Override
	public ModelChangeVisitor<Object> getDelta(String pUuid) {
		synchronized (_deltamodelTransactionSync) {
			return _deltamodelMap.get(pUuid);
		}
	}

	private final MDFRepositoryLock _repositoryLock = new MDFRepositoryLock(this);

	@Override
	public <T> T runRepositoryLocked(Callable<T> callable) throws Exception {
		return _repositoryLock.runRepositoryLocked(callable);
	}

	@Override
	public void runRepositoryLocked(Runnable pRunnable) throws InterruptedException {
		_repositoryLock.runRepositoryLocked(pRunnable);
	}

	public void interruptRepositoryLockThread() {
		_repositoryLock.interruptRepositoryLockThread();
	}

	private Map<String, ModelChangeVisitor<Object>> _deltamodelMap;
	private Map<String, ModelChangeVisitor<Object>> _pendingDeltamodelRegistrations;
	private List<String> _pendingDeltamodelDeregistrations;

	private boolean _iteratesOverDeltamodelMap;

	private static int[] $SWITCH_TABLE$ru$jallezo$mdf$impl$RunStates;

}
