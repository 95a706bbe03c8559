package ru.jallezo.mdf.impl;

import vellavex.core.mm.container.ModelChangeVisitor;
import vellavex.log.Log;
import vellavex.mdf.exception.RepositoryLockedException;
import vellavex.mdf.modification.ModifiableState;
import vellavex.mdf.util.UUIDFactory;
import vellavex.utilities.Pair;
import vellavex.utilities.collections.HashSet;
import vellavex.utilities.collections.MultiValueMap;
import vellavex.utilities.concurrent.ICallable;
import vellavex.uuid.ComposedUUID;
import com.elredor.generalStore.model.GIllegalOppositeObjectAccessException;
import com.elredor.generalStore.model.authority.IAccessCacheProvider;
import com.elredor.generalStore.utilities.GProgressMonitor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import javax.jmi.reflect.RefEnum;

import almeRel.AccessFilteredMap;
import almeRel.CheckoutStatusObject;
import ru.jallezo.mdf.impl.FlagUtils;
import ru.jallezo.mdf.impl.NullProgressMonitor2;
import org.eclipse.core.runtime.IAdaptable;
import ru.jallezo.mdf.ext.IMDFStructuredSyncChecker;
import ru.jallezo.mdf.ext.IMDFStructuredSyncCheckerArtifactSet;
import ru.jallezo.mdf.ext.IXMIIDGenerator;
import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFFeatured;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFObjectWrapper;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.event.IMDFInvalidUndoRedoActionListener;
import ru.jallezo.mdf.ext.event.IMDFRefusedActionListener;
import ru.jallezo.mdf.ext.event.MDFFeatureEvent;
import ru.jallezo.mdf.ext.event.MDFFeatureListener;
import ru.jallezo.mdf.ext.event.MDFRefusedCreationAccessAction;
import ru.jallezo.mdf.ext.event.MDFSummarizableFeatureListener;
import ru.jallezo.mdf.ext.undo.MDFUndoManager;
import ru.jallezo.mdf.ext.undo.MDFUndoableAction;

public abstract class MDFOutermostPackageImpl extends MDFPackageImpl implements MDFOutermostPackage {

	protected MDFUndoManager _undoManager = null;

	protected EVENT_POLICY _eventPolicy = EVENT_POLICY.DISABLED;

	/**
	 * Nesting depth of operationStarted and operationFinished pairs. 0 means no operation is
	 * running.
	 */
	protected int _operationDepthCount = 0;

	private ArrayList<MDFSummarizableFeatureListener> _summarizableListener = new ArrayList<MDFSummarizableFeatureListener>();
	private ArrayList<MDFFeatureListener> _listeners = new ArrayList<MDFFeatureListener>();
	private List<MDFFeatureListener> _listenersUCcopy = null;
	private Set<MDFObject> _roots = new HashSet();
	private final Object _rootsSync = new Object();
	private Map<MDFObject, Pair<MDFFeatured, String>> _tempLastParentObject = new HashMap<MDFObject, Pair<MDFFeatured, String>>();
	private final Object _tempLastParentObjectSyncer = new Object();
	/**
	 * Equals the root count while below 8. Otherwise it is the largest count since the last
	 * rebuild.
	 */
	private int _temporaryMaxRootCount = 0;
	private ArrayList<MDFFeatureEvent> _events = new ArrayList<MDFFeatureEvent>();

	private final ResolvingProxyMap _uuid2element = new ResolvingProxyMap(this,
			new AccessFilteredMap<>(String.class, Object.class, new MDFObjectAccessFilter(this)));

	private final ResolvingProxyMap _xmiid2element = new ResolvingProxyMap(this,
			new AccessFilteredMap<>(String.class, Object.class, new MDFObjectAccessFilter(this)));

	private IXMIIDGenerator _idMasterRepository = null;

	private ThreadLocal<Boolean> _prohibitedModelChange = new NotifyDisabledLocal();

	private ThreadLocal<String> _threadUUID = new ThreadLocal<String>();
	private Thread _transactionThread = null;
	private String _transactionUUID = null;
	/**
	 * Number of nested startTransaction calls by _transactionThread.
	 */
	private int _transactionRecursionCount = 0;

	private final MDFRepositoryLock _repositoryLock = new MDFRepositoryLock(this);

	private List<IMDFRefusedActionListener> _mdfRefusedActionListener = new ArrayList<IMDFRefusedActionListener>();
	private List<IMDFInvalidUndoRedoActionListener> _mdfUndoRedoActionListener = new ArrayList<IMDFInvalidUndoRedoActionListener>();

	protected MultiValueMap<MDFObjectWrapper, MDFObjectWrapper> _instancesWithLostTypesDuringOperation = new MultiValueMap();
	private int _objectStatusFlagConsideredForUndo = 0;

	private Map<String, IMDFStructuredSyncCheckerArtifactSet> _structuredSyncArtifactsToCheck = new HashMap<String, IMDFStructuredSyncCheckerArtifactSet>();

	private Map<String, IMDFStructuredSyncChecker> _structuredSyncCheckers = null;

	private Object _transactionSync = new Object();
	private Object _transactionUUIDsync = new Object();
	protected boolean _ignoreCheckinStatesInStorageForIllegalChanges = false;
	public IgnoreCheckInStatesAndLocksResult _ignoreCheckInStatedAndLocksResult;

	private Map<String, ModelChangeVisitor<Object>> _deltamodelMap;
	private Map<String, ModelChangeVisitor<Object>> _pendingDeltamodelRegistrations;
	private List<String> _pendingDeltamodelDeregistrations;
	private Object _deltamodelTransactionSync = new Object();

	private Map<String, ComposedUUID> _illegalReusageUUIDs2OldVersionObjectUUID = new HashMap<String, ComposedUUID>();
	private String _collectingTransactionUUID;
	private boolean _iteratesOverDeltamodelMap;

	/**
	 * Each thread gets its own provider, created on its first get.
	 */
	final class AccessCacheProviderThreadLocal extends ThreadLocal {

		private AccessCacheProviderThreadLocal() {
		}

		@Override
		protected Object initialValue() {
			return createAccessCacheProvider();
		}

		protected IAccessCacheProvider createAccessCacheProvider() {
			return createInitialAccessCacheProvider();
		}

	}


	/**
	 * A snapshot taken under the lock, so listeners run without holding it and may add or remove
	 * listeners while being notified.
	 */
	private IMDFRefusedActionListener[] createListenerCopy(){
		IMDFRefusedActionListener copy[];

		synchronized (_mdfRefusedActionListener) {
			copy = (IMDFRefusedActionListener[])_mdfRefusedActionListener.toArray(new IMDFRefusedActionListener[_mdfRefusedActionListener.size()]);
		}

		return copy;
	}

	protected void fireRefuseActionCreationAccess(MDFClass mdfc) {
		IMDFRefusedActionListener copy[] = createListenerCopy();

		if (copy.length > 0){
			MDFRefusedCreationAccessAction action = new MDFRefusedCreationAccessAction(mdfc);

			for (IMDFRefusedActionListener actionListener : copy) {
				actionListener.refusedCreationAccess(action);
			}
		}
	}


	@Override
	public final void addMDFInvalidUndoRedoActionListener(IMDFInvalidUndoRedoActionListener listener){
		synchronized (_mdfUndoRedoActionListener) {
			_mdfUndoRedoActionListener.add(listener);
		}
	}
    
    
    @Override
    public final void removeMDFInvalidUndoRedoActionListener(IMDFInvalidUndoRedoActionListener listener){
        synchronized (_mdfUndoRedoActionListener) {
            _mdfUndoRedoActionListener.remove(listener);
        }
    }
    
    @Override
    public final boolean hasMDFInvalidUndoRedoActionListener(IMDFInvalidUndoRedoActionListener listener){
        synchronized (_mdfUndoRedoActionListener) {
            return _mdfUndoRedoActionListener.contains(listener);
        }
    }

	protected void fireInvalidUndoRedoAction(MDFObject object, IMDFInvalidUndoRedoActionListener.ErrorType errorType){
		IMDFInvalidUndoRedoActionListener copy[] = createInvalidUndoRedoListenerCopy();

		for (IMDFInvalidUndoRedoActionListener actionListener : copy) {
			actionListener.invalidUndoRedoAction(object, errorType);
		}
	}

	private IMDFInvalidUndoRedoActionListener[] createInvalidUndoRedoListenerCopy(){
		IMDFInvalidUndoRedoActionListener copy[];

		synchronized (_mdfUndoRedoActionListener) {
			copy = (IMDFInvalidUndoRedoActionListener[])_mdfUndoRedoActionListener.toArray(new IMDFInvalidUndoRedoActionListener[_mdfUndoRedoActionListener.size()]);
		}

		return copy;
	}


	@Override
	public final synchronized void removeMDFFeatureListener(MDFFeatureListener listener) {
		if (listener instanceof MDFSummarizableFeatureListener) {
			_summarizableListener.remove(listener);
		} else {
			// A view handed out by mdfGetFeatureListeners wraps _listeners directly. Removing from
			// that list would change what holders of the view iterate, so removal first switches
			// to a private copy and drops the view.
			if (_listenersUCcopy != null) {
				_listenersUCcopy = null;
				_listeners = new ArrayList<MDFFeatureListener>(_listeners); // own copy
			}
			_listeners.remove(listener);
		}
	}

	@Override
	public RefEnum forNameOld(String classname, String fieldname) {
		throw new RuntimeException("please use forName instead. This method is depricated.");
	}

	/**
	 * Reads both lists without holding this object's monitor.
	 */
	protected final boolean needEvent() {
		return _listeners.size() > 0 || _summarizableListener.size() > 0;
	}

	final void enlistElementWithUUID(MDFObject mdfobj) {
		String uuid = mdfobj.mdfGetUUID();
		// Objects without a UUID are not indexed.
		if (uuid != null) {
			addToMapAuthorityDisabled(_uuid2element, uuid, mdfobj);
		}
	}

	final void delistElementWithUUID(MDFObject mdfobj) {
		String uuid = mdfobj.mdfGetUUID();
		if (uuid != null) {
			removeFromMapAuthorityDisabled(_uuid2element, uuid);
		}
	}

	public final void enlistElementWithXmiId(MDFObjectImpl elementToAffiliate) {
		String key = elementToAffiliate.mdfGenXmiId();

		if (key == null) {
			return;
		}

		addToMapAuthorityDisabled(_xmiid2element, key, elementToAffiliate);
	}

	public final void delistElementWithXmiId(MDFObjectImpl elementToAffiliate) {
		if (elementToAffiliate.mdfGenXmiId() != null) {
			removeFromMapAuthorityDisabled(_xmiid2element, elementToAffiliate.mdfGenXmiId());
		}
	}

	final void containerChanged(MDFObject element) {
		// Removed elements are skipped.
		if (!element.refIsRemoved()) {
			element.invalidateRightsManagementCache();
		}
	}

	/**
	 * The view is cached and reused until a removal drops it. Callers get a read-only list that
	 * must not change while they iterate.
	 */
	final synchronized List<MDFFeatureListener> mdfGetFeatureListeners() {
		if (_listenersUCcopy == null) {
			_listenersUCcopy = Collections.unmodifiableList(_listeners);
		}
		return _listenersUCcopy;
	}

	final void addRoot(MDFObject element) {
		synchronized (_rootsSync) {
			if (_roots.add(element)) {
				_temporaryMaxRootCount++;
			}
		}
	}

	final void removeRoot(MDFObject element) {

		synchronized (_rootsSync) {
			if (!_roots.remove(element)) {
				return;
			}

			// While the set holds 8 or more roots, a removal leaves the counter untouched, so the
			// counter keeps the largest size reached. For example, growing to 10 roots sets the
			// counter to 10, and removing down to 8 leaves it at 10.
			if (_roots.size() >= 8) {
				return;
			}

			// Below 8, the counter has never passed 8 and still equals the size, so it just
			// follows the removal. If it did reach 8, the first drop below 8 rebuilds the set,
			// e.g. 10 roots down to 7 leaves a fresh set and a counter of 7.
			if (_temporaryMaxRootCount < 8) {
				_temporaryMaxRootCount--;
				return;
			}

			// shrink the set after it has once grown large
			Set copy = new HashSet();
			copy.addAll(_roots);
			_roots = copy;

			_temporaryMaxRootCount = _roots.size();
		}
	}

	public void storeLastParentObject(MDFObject version,
			MDFFeatured parentObject) {
		synchronized (_tempLastParentObjectSyncer) {
			// The composite attribute is stored with the parent. A second store for the same
			// object overwrites the first and logs an error.
			Pair<MDFFeatured, String> oldParentPair = _tempLastParentObject.put(version, new Pair<MDFFeatured, String>(parentObject, (version).mdfGetImmediateCompositeAttribute()));
			if (oldParentPair != null) {
				Log.errorMessage("parent already stored!", new Object[0]);
			}
		}
	}

	public Pair<MDFFeatured, String> getLastParentObject(
			MDFObject virtualVersionParent) {
		synchronized (_tempLastParentObjectSyncer) {
			return _tempLastParentObject.get(virtualVersionParent);
		}
	}

	public void removeLastParentObject(MDFObject object) {
		synchronized (_tempLastParentObjectSyncer) {
			_tempLastParentObject.remove(object);
		}
	}

	final void enlistUndo(MDFFeatured mdfobj, Method storeUndo, Object[] storeUndoParams, Method unstoreUndo,
			Object[] undoParams) {
		// Requires _undoManager to be set.
		_undoManager.enlistUndo(new FeatureMethodUndoableAction(mdfobj, storeUndo, storeUndoParams, unstoreUndo,
				undoParams));
	}

	final void enlistUndo(MDFFeatured mdfobj, MDFListImpl listForVersioning, Method storeUndo, Object[] storeUndoParams, Method unstoreUndo,
			Object[] undoParams) {
		_undoManager.enlistUndo(new FeatureMethodUndoableAction(mdfobj, listForVersioning, storeUndo, storeUndoParams, unstoreUndo,
				undoParams));
	}


	final void enlistObjectStatusFlagUndo(CheckoutStatusObject mdfobj, int flag, boolean undoValue, boolean redoValue) {
		// Records only real changes, only with an undo manager present, and only for flags in the
		// undo mask.
		if (_undoManager != null&& undoValue != redoValue && FlagUtils.hasFlag(_objectStatusFlagConsideredForUndo, flag)) {
			_undoManager.enlistUndo(new FlagUndoableAction(mdfobj, flag, undoValue, redoValue));
		}
	}
	
	public void enlistUndo(MDFFeatured mdfobj, Method storeUndo, Object[] storeUndoParams, Method unstoreUndo,Object[] undoParams, boolean forListCleanUpOnly, boolean informRemoveVersionObject) {
		_undoManager.enlistUndo(new FeatureMethodUndoableAction(mdfobj, storeUndo, storeUndoParams, unstoreUndo,undoParams, forListCleanUpOnly, informRemoveVersionObject));
	}

	static final class FlagUndoableAction implements MDFUndoableAction {

		private final int flag;
		private final CheckoutStatusObject flagHolder;
		private final boolean redoValue;
		private final boolean undoValue;

		public FlagUndoableAction(CheckoutStatusObject mdfobj, int flag, boolean undoValue, boolean redoValue) {
			this.flag = flag;
			this.flagHolder = mdfobj;
			this.undoValue = undoValue;
			this.redoValue = redoValue;
		}

		@Override
		public void undo() {

			flagHolder.setFlag(flag, undoValue);

		}

		@Override
		public void redo() {
			flagHolder.setFlag(flag, redoValue);
		}

	}

	public final void operationStarted() {
		boolean released = false;
		try {
			// Threads of the running transaction, and the thread registered for the collecting
			// transaction, pass without waiting. Every other thread must be able to take the
			// repository lock within one second.
			if (!currentThreadBelongsToTransactionThread() && !currentThreadIsRegistered()) {
				released = _repositoryLock._lock.tryLock(1, TimeUnit.SECONDS);

				// A true flag means the lock was acquired. It is only a gate and is released again
				// in the finally block, so operationStarted never leaves the lock held.
				if (!released) {
					Log.dumpThreads();
					throw new RepositoryLockedException("Repository was locked more than 1 second. Abording operationStarted(). Details: transaction-uuid ="+_transactionUUID+", collecting-uuid = "+_collectingTransactionUUID+", threads' uuid = "+_threadUUID.get(), this);
				}
			}

			if (_transactionThread != null){
			    Thread.currentThread();
			}
			// Counts nesting. Only the operationFinished call that brings this back to 0 runs the
			// end-of-operation work.
			++_operationDepthCount;
		} catch (InterruptedException e) {
			throw new RepositoryLockedException("Interruption during wait for repository lock. Aborting operationStarted()", this, e);
		} finally {
			if (released) {
				_repositoryLock._lock.unlock();
			}
		}
	}

	public final void operationFinished() {
		operationFinished(new NullProgressMonitor2());
	}

	private boolean transactingIsCurrentThread() {
		return _transactionThread.equals(Thread.currentThread());
	}

	public boolean currentThreadIsRegistered() {
		if(_collectingTransactionUUID != null && _collectingTransactionUUID.equals(_threadUUID.get())){
			return true;
		}
		return false;
	}

	/**
	 * True for the transaction's thread, and for any thread whose thread-local UUID equals the
	 * transaction UUID.
	 */
	public boolean currentThreadBelongsToTransactionThread() {
		synchronized (_transactionUUIDsync) {
			if (_transactionUUID != null && 
					(transactingIsCurrentThread() || _transactionUUID.equals(_threadUUID.get()))){
				return true;
			}
		}
		return false;
	}

	private String startTransaction(IAdaptable adapter){

		synchronized (_transactionSync) {
			// Only logs. Whether this thread may proceed is decided below.
			if (!(_transactionThread == null || transactingIsCurrentThread() || currentThreadIsRegistered() || currentThreadBelongsToTransactionThread())) {
				Log.warning(	"Two threads try to change {3} simultaniously: Thread 1: {0} Thread 2: {1}. Lock-Variable = {2}",
						new Object[]{_transactionThread,
						Thread.currentThread().getName(),
						_transactionSync,
						getClass().getSimpleName()});
			}
			// The first call claims the transaction for this thread with a new UUID. Nested calls
			// from the same thread raise the recursion count and return the same UUID. Any other
			// thread gets null.
			if (_transactionThread == null) {
				_transactionThread = Thread.currentThread();
				synchronized (_transactionUUIDsync) {
					_transactionUUID = UUIDFactory.createUUID();
				}
				_transactionRecursionCount = 1;
				return _transactionUUID;
			} else if (_transactionThread == Thread.currentThread()) {
				++_transactionRecursionCount;
				return _transactionUUID;
			}
			else{
				return null;
			}
		}
	}

	private boolean isTransactionRunninginDifferentThread(){
		synchronized (_transactionSync) {
			if (!(_transactionThread == null || transactingIsCurrentThread() || currentThreadIsRegistered() || currentThreadBelongsToTransactionThread())) {
				return true;
			}
			else{
				return false;
			}
		}
	}

	private void stopTransaction(IAdaptable adapter){
		synchronized (_transactionSync) {
			if (_transactionThread != null) {
				Thread.currentThread();
			}
			// Only the owning thread unwinds. The end-of-transaction work runs once, when the
			// outermost call brings the count to 0.
			if (_transactionThread != null && _transactionThread == Thread.currentThread()) {
				--_transactionRecursionCount;
				if (_transactionRecursionCount == 0) {
					synchronized (_deltamodelTransactionSync) {
						_transactionThread = null;

						
						synchronized (_transactionUUIDsync) {
							_transactionUUID = null;
						}
						
						// apply the visitor registrations and deregistrations collected during the transaction
						assertNoIterationOverModelChangeVisitorMap();
						// Registrations are applied before deregistrations, so an id both
						// registered and deregistered in one transaction ends up removed, and its
						// visitor gets both callbacks.
						_deltamodelMap.putAll(_pendingDeltamodelRegistrations);
						for (ModelChangeVisitor<Object> visitor : _pendingDeltamodelRegistrations.values()) {
							visitor.registered(this);
						}
						_pendingDeltamodelRegistrations.clear();
						
						for (String id : _pendingDeltamodelDeregistrations) {
							ModelChangeVisitor<Object> visitor = _deltamodelMap.remove(id);
							if(visitor!=null) visitor.deregistered(this);
						}
						_pendingDeltamodelDeregistrations.clear();
					}
				}
			}
		}
	}

	/**
	 * Throws if the visitor map is being iterated, because changing it then would break that
	 * iteration.
	 */
	private void assertNoIterationOverModelChangeVisitorMap() {
		if(_iteratesOverDeltamodelMap){
			throw new UnsupportedOperationException("Change of model-change-visitor-map during iteration. This may lead into "+ConcurrentModificationException.class.getCanonicalName()+". Caller stack-trace:");
		}
	}

	public final void operationFinished(final GProgressMonitor monitor) {
		boolean releaseNeeded = false;

		try {
			// If the lock cannot be taken here, the failure is logged but not thrown, and the
			// depth is still decremented.
			if (!currentThreadBelongsToTransactionThread() && !currentThreadIsRegistered()) {
				releaseNeeded = _repositoryLock._lock.tryLock(1, TimeUnit.SECONDS);
				if (!releaseNeeded) {
					Log.dumpThreads();
					--_operationDepthCount;
					RepositoryLockedException exception = new RepositoryLockedException("Repository was locked more than 1 second. Aborting operationFinished()", this);
					Log.errorMessageWithStacktrace(false, "Locked more than one Second", new Object[]{exception});
				}
			}

			// An unbalanced finish is clamped to 0 so the counter never goes negative.
			if (_operationDepthCount <= 0) {
				Log.errorMessage( "Error in outermost-package''s operation-count-depth. Depth is at {0} and should be decremented again. Setting depth to 0.",
						new Object[]{_operationDepthCount});
				_operationDepthCount = 0;
			} else if (_operationDepthCount - 1 == 0) {

				// The map is swapped before iterating, so entries added while it is being
				// processed land in the fresh map.
				MultiValueMap lostTypeInstances = _instancesWithLostTypesDuringOperation;
				_instancesWithLostTypesDuringOperation = new MultiValueMap();

				for (MDFObjectWrapper artifact : (Collection<MDFObjectWrapper>) lostTypeInstances.keySet()) {
					// With no result holder set, the first artifact that lost its type aborts the
					// finish with an exception.
					if(_ignoreCheckInStatedAndLocksResult == null){
						throw new GIllegalOppositeObjectAccessException("Object is not checked-out.", artifact.getArtifact());
					}

					if (!(_ignoreCheckinStatesInStorageForIllegalChanges)) {
						_ignoreCheckInStatedAndLocksResult.registerState(artifact, ModifiableState.CHECKED_OUT);
					}
				}

				analyzeChangedFiles();	

				try {
					if (isStructuredSyncChecking() && !_structuredSyncArtifactsToCheck.isEmpty()) {
						ensureStructuredSyncServices();
						// Also swapped first, so artifacts queued while checkers run are kept for
						// the next operation. Identifiers without a checker are logged and
						// skipped.
						Map<String, IMDFStructuredSyncCheckerArtifactSet> artifactsToCheck = _structuredSyncArtifactsToCheck;
						_structuredSyncArtifactsToCheck = new HashMap<String, IMDFStructuredSyncCheckerArtifactSet>();
						for (Map.Entry<String, IMDFStructuredSyncCheckerArtifactSet> entry : artifactsToCheck.entrySet()) {
							IMDFStructuredSyncChecker checker = _structuredSyncCheckers.get(entry.getKey());
							if (checker == null) {
								Log.warning("No service to check structured sync changes for identifier " + entry.getKey() + " found", new Object[0]);
								continue;
							}

							checker.checkArtifactSet(entry.getValue());
						}
					}

					if(_eventPolicy == EVENT_POLICY.IMMEDIATE ){
						flushEvents(monitor);
						runInFullReadOnlyMode(new ICallable<Void, RuntimeException>() {
                            @Override
                            public Void call() throws RuntimeException {
                                
                                flushEvents(monitor);
                                return null;
                            }
                        });
						
					}
				} finally {
					// Reset in finally, so a throwing checker or event flush still leaves the next
					// operation starting at depth 0.
					_operationDepthCount = 0;
					if(!_illegalReusageUUIDs2OldVersionObjectUUID.isEmpty()){
						_illegalReusageUUIDs2OldVersionObjectUUID  = new HashMap<String, ComposedUUID>();
					}
				}

				return;
			} else {
				--_operationDepthCount;
			}
		} catch (InterruptedException e) {
			throw new RepositoryLockedException("Interruption during wait for repository lock. Abording operationFinished()", this, e);
		} finally {

			// Waiting threads are signalled only while this thread holds the lock. If it cannot be
			// taken at once, the signal is skipped and logged.
			if (_operationDepthCount == 0) {
				if (_repositoryLock._lock.isHeldByCurrentThread()) {
					_repositoryLock.signalOperationCountIs0();
				} else {
					releaseNeeded = _repositoryLock._lock.tryLock();

					if(releaseNeeded){
						_repositoryLock.signalOperationCountIs0();
					}
					else{
						Log.errorMessage("Could not get lock and thus not signal potential waiting threads for operation count 0", new Object[0]);
					}
				}
			}

			if (releaseNeeded) {
				_repositoryLock._lock.unlock();
			}
		}
	}

	final void scheduleEvent(MDFFeatureEvent event) {
		if (_prohibitedModelChange.get().booleanValue()) {
			event.setProhibitedModelChange(true);
		}

		if (_undoManager != null) {
			// The undo, redo and merge state is copied now, because the event is delivered later,
			// when that state may have changed.
			event.setCausedByUndo(_undoManager.isUndoing());
			event.setCausedByRedo(_undoManager.isRedoing());
			event.setCausedByMerging(_undoManager.isMerging());
		}
		_events.add(event);
	}

	public void setIdMasterRepository(IXMIIDGenerator idGenerator) {
		_idMasterRepository = idGenerator;
		
		// Setting a non-null generator deletes every current root in context. Clearing it deletes
		// nothing.
		if(_idMasterRepository != null){
			for (MDFObject root : getRoots()) {
				root.mdfDeleteInContext();
			}
		}
	}

    @Override
    public final String generateXmiId() {
        // Without a master generator, the id is generated with authority management disabled.
        if(_idMasterRepository != null){
            return _idMasterRepository.generateXmiId();
        }
        else{
            return runAuthorityManagementDisabled(new GenerateXmiIdCallable(this));
        }
    }



}
