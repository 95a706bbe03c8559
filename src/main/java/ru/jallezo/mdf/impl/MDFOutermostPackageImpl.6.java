package ru.jallezo.mdf.impl;
import vellavex.log.Log;
import vellavex.log.utility.WorkBenchWorkspaceHelper;
import vellavex.mdf.IMDFModelAccess;
import vellavex.mdf.exception.RepositoryLockedException;
import vellavex.mdf.filesupport.IMDFFileManager;
import vellavex.mdf.util.UUIDFactory;
import vellavex.utilities.ObjectUtils;
import vellavex.utilities.collections.AbstractMultiValueMap;
import vellavex.utilities.collections.HashSet;
import vellavex.utilities.collections.MultiValueSetMap;
import vellavex.utilities.concurrent.ICallable;
import vellavex.uuid.ComposedUUID;
import com.elredor.generalStore.model.authority.IAccessCacheProvider;
import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import javax.jmi.reflect.RefPackage;
import almeRel.FlagsHelper;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.event.IMDFBranchChangedListener;
import ru.jallezo.mdf.ext.event.IMDFContextMappingChangedListener;
import ru.jallezo.mdf.ext.event.MDFBranchEvent;
import ru.jallezo.mdf.ext.event.MDFContextMappingEvent;
import ru.jallezo.mdf.ext.event.MDFRefusedActionEvent;
import ru.jallezo.mdf.ext.undo.MDFUndoManager;
import ru.jallezo.mdf.ext.undo.MDFUndoableAction;

public abstract class MDFOutermostPackageImpl extends MDFPackageImpl implements MDFOutermostPackage {

    protected MDFUndoManager _undoManager = null;

    private boolean _dynamicLoadEnabled = true;
    private ReentrantLock _dynamicLoadLock = new ReentrantLock();

    private boolean _extendedMoveDisabled = false;
    private Object _extendedMoveSync = new Object();

	// VCMapping
    /**
     * Maps the branch UUIDs to their names.
     */
    private Map<String, String> _branchesUuid2name = new HashMap<>();

    /**
     * Maps each original context UUID to its replacement UUIDs (1:n)
     */
    private AbstractMultiValueMap<String, String, Set<String>> _contextUUIDToReplacement = new MultiValueSetMap<>();
    private Map<String, String> _contextReplacementToUUID = new HashMap<>();

    private final ThreadLocal<Boolean> _checkAccesses = new CheckAccessFlag();
    private final ThreadLocal<Boolean> _checkLockState = new CheckLockStateFlag();

    private final ThreadLocal<Boolean> _readOnly = new ReadOnlyFlag();

    private final ThreadLocal<Boolean> _runUndoable = new ReuseFlagLocal();

    private final ThreadLocal<Boolean> _treatAllRelationsAsInternal =
            new ActiveFlagLocal();

    /**
     * Per-thread nesting depth of setSyncContainers(false) calls
     */
    private final ThreadLocal<Integer> _syncContainers = new DepthCounterLocal();

    private ThreadLocal<Boolean> _prohibitedModelChange = new NotifyDisabledLocal();

    private ThreadLocal<String> _threadUUID = new ThreadLocal<>();

    private Thread _transactionThread = null;

    private String _transactionUUID = null;
    private IMDFModelAccess<?, ?> _database = new DefaultMDFModelAccess<>();

    /**
     * These listeners will be called when a change in the branch mapping is done
     */
    private LinkedHashSet<IMDFBranchChangedListener> _mdfBranchChangedListener = new LinkedHashSet<>();

    private List<IMDFContextMappingChangedListener> _mdfContextMappingChangedListener = new ArrayList<>();

    /**
     * This flag sets if the thread local access cache is used instead of the client access cache
     */
    protected boolean _hasThreadLocalAccessCache = false;

    /**
     * Thread local access cache, used while {@link #_hasThreadLocalAccessCache} is set
     */
    private final ThreadLocal<IAccessCacheProvider> _threadLocalAccessCacheProvider =
            new AccessCacheProviderThreadLocal();

    /** Used if no thread local access cache is active */
    private final IAccessCacheProvider _clientAccessCacheProvider =
            new ClientAccessCacheProvider();


    /**
     * Every access-cache method routes the same way. While _hasThreadLocalAccessCache is set, it
     * uses the calling thread's provider, otherwise the one shared client provider. The flag is
     * per instance, so switching it affects all threads at once.
     */
    public void setWriteAccessCached(MDFBaseObjectImpl context, boolean access, String uuid) {
        if (_hasThreadLocalAccessCache) {
            _threadLocalAccessCacheProvider.get().setWriteAccess(context, access, uuid);
        } else {
            _clientAccessCacheProvider.setWriteAccess(context, access, uuid);
        }
    }

    /**
     * Returns the cached write access of the user for the given context
     *
     * Use setWriteAccessCached to update the cache
     */
    public boolean hasWriteAccessCached(MDFBaseObjectImpl context, String userUUID) {
        if (_hasThreadLocalAccessCache) {
            return _threadLocalAccessCacheProvider.get().hasWriteAccess(context, userUUID);
        } else {
            return _clientAccessCacheProvider.hasWriteAccess(context, userUUID);
        }
    }


    /**
     * Caches the write access of the user for the given context, considering locks
     */

    public void setWriteAccessIfNoLockedCached(MDFBaseObjectImpl context, boolean access,
            String uuid) {
        if (_hasThreadLocalAccessCache) {
            _threadLocalAccessCacheProvider.get()
                .setWriteAccessIfNotLocked(context, access, uuid);
        } else {
            _clientAccessCacheProvider.setWriteAccessIfNotLocked(context, access, uuid);
        }
    }

    /**
     * Returns the cached write access of the user for the given context, considering locks
     *
     * Use setWriteAccessIfNoLockedCached to update the cache
     */
    public boolean hasWriteAccessIfNoLockedCached(MDFBaseObjectImpl context, String userUUID) {
        if (_hasThreadLocalAccessCache) {
            return _threadLocalAccessCacheProvider.get()
                .hasWriteAccessIfNotLocked(context, userUUID);
        } else {
            return _clientAccessCacheProvider.hasWriteAccessIfNotLocked(context, userUUID);
        }
    }


    public void setExplicitWriteAccessCached(MDFBaseObjectImpl context, boolean access, String uuid) {
        if (_hasThreadLocalAccessCache) {
            _threadLocalAccessCacheProvider.get().setExplicitWriteAccess(context, access, uuid);
        } else {
            _clientAccessCacheProvider.setExplicitWriteAccess(context, access, uuid);
        }
    }

	/**
	 * Returns the cached explicit write access of the user for the given context
	 *
	 * @param context the context
	 * @param userUUID the userUUID
	 * @return the cached explicit write access of the user for the given context
	 */
    public boolean hasExplicitWriteAccessCached(MDFBaseObjectImpl context, String userUUID) {
        if (_hasThreadLocalAccessCache) {
            return _threadLocalAccessCacheProvider.get().hasExplicitWriteAccess(context, userUUID);
        } else {
            return _clientAccessCacheProvider.hasExplicitWriteAccess(context, userUUID);
        }
    }

    public boolean isRightsManagementInitialized(MDFBaseObjectImpl context) {
        if (_hasThreadLocalAccessCache) {
            return _threadLocalAccessCacheProvider.get().isRightsManagementInitialized(context);
        } else {
            return _clientAccessCacheProvider.isRightsManagementInitialized(context);
        }
    }

    public void setRightsManagementInitialized(MDFBaseObjectImpl context, boolean initialized) {
        if (_hasThreadLocalAccessCache) {
            _threadLocalAccessCacheProvider.get().setRightsManagementInitialized(context,
                    initialized);
        } else {
            _clientAccessCacheProvider.setRightsManagementInitialized(context, initialized);
        }
    }

    public void setAttributeInitialized(MDFBaseObjectImpl context, String attributeName,
            boolean initialized) {
        if (_hasThreadLocalAccessCache) {
            _threadLocalAccessCacheProvider.get().setAttributeInitialized(context, attributeName,
                    initialized);
        } else {
            _clientAccessCacheProvider.setAttributeInitialized(context, attributeName,
                    initialized);
        }
    }

    public boolean isAttributeInitialized(MDFBaseObjectImpl context, String attributeName) {
        if (_hasThreadLocalAccessCache) {
            return _threadLocalAccessCacheProvider.get().isAttributeInitialized(context,
                    attributeName);
        } else {
            return _clientAccessCacheProvider.isAttributeInitialized(context, attributeName);
        }
    }

    public void clearAttributesCache(MDFBaseObjectImpl context) {
        if (_hasThreadLocalAccessCache) {
            _threadLocalAccessCacheProvider.get().clearInitializedAttributes(context);
        } else {
            _clientAccessCacheProvider.clearInitializedAttributes(context);
        }
    }

    /**
     * Pooled threads keep ThreadLocal values between tasks. After remove(), the next get() starts
     * again from the initial value. The shared transaction thread and UUID fields are not touched.
     */
    public void removeThreadLocals() {
        _syncContainers.remove();
        _checkAccesses.remove();
        _checkLockState.remove();
        getIsRightsManagementActiveThreadLocal().remove();
        _prohibitedModelChange.remove();
        _readOnly.remove();
        _runUndoable.remove();
        _threadUUID.remove();
        _treatAllRelationsAsInternal.remove();
        _threadLocalAccessCacheProvider.remove();
    }

    public String getThreadLocalTransactionUUID() {
        // The thread stored as transaction thread gets the instance-wide UUID. Every other thread
        // gets the one it registered itself.
        if (Thread.currentThread() == _transactionThread) {
            return _transactionUUID;
        } else {
            return _threadUUID.get();
        }
    }

    /**
     * Clears both caches regardless of the flag, but only the calling thread's thread-local cache.
     */
    public void clearAuthorityChaches() {
        _threadLocalAccessCacheProvider.get().clearAuthorityCaches();
        _clientAccessCacheProvider.clearAuthorityCaches();
    }

    @Override
    public void addMDFBranchChangedListener(IMDFBranchChangedListener l) {
        // The set ignores duplicates and keeps registration order, so each listener is notified
        // once, in the order added.
        synchronized (_mdfBranchChangedListener) {
            _mdfBranchChangedListener.add(l);
        }

    }

    @Override
    public void removeMDFBranchChangedListener(IMDFBranchChangedListener l) {
        synchronized (_mdfBranchChangedListener) {
            _mdfBranchChangedListener.remove(l);
        }

    }

    /**
     * Returns true if the listener is contained
     *
     * @param l the listener
     * @return {@code true} if the listener is contained
     */
    @Override
    public boolean hasMDFBranchChangedListener(IMDFBranchChangedListener l) {
        synchronized (_mdfBranchChangedListener) {
            return _mdfBranchChangedListener.contains(l);
        }
    }

    /**
     * fires the listeners that a branch name was changed
     *
     * @param nameChangedInBranch
     */
    protected void fireBranchChangedChanged(MDFBranchEvent nameChangedInBranch) {
        // First copy the list
        IMDFBranchChangedListener[] copyOfListener = createBranchChangedListenerCopy();
        for (IMDFBranchChangedListener listeners : copyOfListener) {
            listeners.branchChanged(nameChangedInBranch);
        }
    }

    /**
     * Creates a copy of the registered listeners in a synchronized way.
     *
     * @return IMDFBranchChangedListener[] copy of the listeners in registration order
     */
    private IMDFBranchChangedListener[] createBranchChangedListenerCopy() {
        synchronized (_mdfBranchChangedListener) {
            IMDFBranchChangedListener[] result =
                    _mdfBranchChangedListener.toArray(new IMDFBranchChangedListener[_mdfBranchChangedListener.size()]);
            return result;
        }
    }

    @Override
    public void setBranchesUuid2NameMap(Map<String, String> branchesUuid2name) {
        // The caller's map is stored itself, not copied. Later additions here write into that map,
        // and no event or undo entry is produced.
        this._branchesUuid2name = (branchesUuid2name);
    }

    @Override
    public void addBranchUuid2Name(String uuid, String name) {
        String newName = name;
        String oldName = _branchesUuid2name.get(uuid);

        // The event fires only when an existing branch gets a different name, and only a first
        // insertion is enlisted for undo. A rename is never enlisted, and re-adding the same name
        // does nothing visible.
        String oldNameU2N = _branchesUuid2name.put(uuid, name);
        if (oldNameU2N != null && !oldNameU2N.equals(name)) {
            fireBranchChangedChanged(new MDFBranchEvent(this, newName, uuid, oldName));
        }
        if (oldNameU2N == null) {
            // new branch -> we need to register a undoable action
            enlistAddedBranchUUID(uuid, name);
        }
    }

    static final class BranchNameUndoAction implements MDFUndoableAction {
        private final MDFOutermostPackageImpl owner;
        private final String _key;
        private final String _value;

        public BranchNameUndoAction(MDFOutermostPackageImpl mdfBranchMapping, String key,
                String value) {
            this.owner = mdfBranchMapping;
            _key = key;
            _value = value;
        }

        @Override
        public void undo() {
            // Undo removes the key rather than restoring a previous name. That is correct only
            // because this action is enlisted solely for keys that were absent before.
            owner._branchesUuid2name.remove(_key);
        }

        @Override
        public void redo() {
            owner._branchesUuid2name.put(_key, _value);
        }
    }

    /**
     * Registers an undo action for a newly added branch mapping.
     * @param key
     * @param value
     */
    void enlistAddedBranchUUID(String key, String value) {
        if (_undoManager != null) {
            _undoManager.enlistUndo(new BranchNameUndoAction(this, key, value));
        }
    }

    @Override
    public Map<String, String> getBranchesUuid2NameMap() {
        // The view wraps the map held at this moment. After setBranchesUuid2NameMap replaces the
        // field, views handed out earlier still show the old map.
        return Collections.unmodifiableMap(_branchesUuid2name);
    }

    @Override
    public String getBranchName(String branch) {
        return _branchesUuid2name.get(branch);
    }

    @Override
    public Collection<String> getOriginalContextUUIDsHavingReplacements() {
        return _contextUUIDToReplacement.keySet();
    }

    @Override
    public Collection<String> getContextUUIDReplacements(String context) {
        return _contextUUIDToReplacement.get(context);
    }

    @Override
    public String getContextReplacementUUID(String replacement) {
        return _contextReplacementToUUID.get(replacement);
    }

    @Override
    public void addContextUUIDReplacementFor(String contextUUID, String replacement) {
        // A replacement belongs to exactly one original. Re-adding the same pair changes nothing
        // and fires no event and enlists no undo, while mapping it to a second original throws.
        // For example, add("A","R1") fires, a repeated add("A","R1") is silent, and add("B","R1")
        // throws.
        String uuid = _contextReplacementToUUID.put(replacement, contextUUID);
        if (uuid != null && !uuid.equals(contextUUID)) {
            throw new RuntimeException(
                    MessageFormat.format(Messages
                        .getString("MDFOutermostPackageImpl.ContextUUIDReplacement.Inconsistent"), //$NON-NLS-1$
                            replacement, contextUUID, uuid));
        }
        // Register mapping for this contexts
        _contextUUIDToReplacement.put(contextUUID, replacement);

        // Event and undo entry are produced only on the first registration of this replacement, so
        // one undo removes exactly what this call added.
        if (uuid == null) {
            fireContextMappingChanged(new MDFContextMappingEvent(this, contextUUID, replacement,
                    true));
            enlistChangedContextMapping(contextUUID, replacement, true);
        }
    }

    public void replaceContextUUIDReplacementFor(String originalUUID, String oldReplacement,
            String newReplacement) {
        // The old replacement is dropped from the reverse map first, so replacing a replacement
        // with itself does not trip the consistency check.
        _contextReplacementToUUID.remove(oldReplacement);
        String uuid = _contextReplacementToUUID.put(newReplacement, originalUUID);
        // The new replacement already belongs to a different original
        if (uuid != null && !uuid.equals(originalUUID)) {
            throw new RuntimeException(
                    MessageFormat.format(Messages
                        .getString("MDFOutermostPackageImpl.ContextUUIDReplacement.Inconsistent"), //$NON-NLS-1$
                            newReplacement, originalUUID, uuid));
        }
        // replace the map
        _contextUUIDToReplacement.remove(originalUUID, oldReplacement);
        _contextUUIDToReplacement.put(originalUUID, newReplacement);

        fireContextMappingChanged(new MDFContextMappingEvent(this, originalUUID, oldReplacement,
                true));
        // Two undo entries are recorded: one removing the old replacement and one adding the new
        // one. The flag is false for a removed mapping and true for an added one.
        enlistChangedContextMapping(originalUUID, oldReplacement, false);
        enlistChangedContextMapping(originalUUID, newReplacement, true);
    }


    @Override
    public void addMDFContextMappingChangedListener(IMDFContextMappingChangedListener l) {
        synchronized (_mdfContextMappingChangedListener) {
            // A list allows duplicates. A listener added twice is notified twice, and remove()
            // drops only one occurrence.
            _mdfContextMappingChangedListener.add(l);
        }
    }

    @Override
    public void removeMDFContextMappingChangedListener(
            IMDFContextMappingChangedListener l) {
        synchronized (_mdfContextMappingChangedListener) {
            _mdfContextMappingChangedListener.remove(l);
        }
    }

    protected void fireContextMappingChanged(MDFContextMappingEvent mdfBranchEvent) {
        IMDFContextMappingChangedListener[] copyOfListener = createContextMappingChangedListener();
        for (IMDFContextMappingChangedListener listeners : copyOfListener) {
            listeners.contextMappingChanged(mdfBranchEvent);
        }
    }

    private IMDFContextMappingChangedListener[] createContextMappingChangedListener() {
        synchronized (_mdfContextMappingChangedListener) {
            IMDFContextMappingChangedListener[] result =
                    _mdfContextMappingChangedListener
                        .toArray(new IMDFContextMappingChangedListener[_mdfContextMappingChangedListener.size()]);
            return result;
        }
    }


    void enlistChangedContextMapping(String originalUUID, String uuid, boolean b) {
        if (_undoManager != null) {
            MDFUndoableAction undoAction =
                    new ContextMappingUndoAction(this, originalUUID, uuid, b);
            _undoManager.enlistUndo(undoAction);
        }
    }


    @Override
    public AbstractMultiValueMap<String, String, Set<String>> getContextUUIDReplacementsMap() {
        // Callers get a read-only view, and changes go through the add and replace methods so that
        // events and undo entries are produced.
        return _contextUUIDToReplacement.toUnmodifiable();
    }

    @Override
    public Map<String, String> getContextReplacementsUUIDMap() {

        return Collections.unmodifiableMap(_contextReplacementToUUID);
    }

    private Map<String, ComposedUUID> _illegalReusageUUIDs2OldVersionObjectUUID = new HashMap<>();

    public void addIllegalReusageUUID(String uuidFree, ComposedUUID versionUUID) {
        // A later call for the same UUID overwrites the earlier version UUID.
        _illegalReusageUUIDs2OldVersionObjectUUID.put(uuidFree, versionUUID);
    }

    public ComposedUUID getOldVersionObjectUUIDForIllegalReusageUUID(String uuid) {
        return _illegalReusageUUIDs2OldVersionObjectUUID.get(uuid);
    }

    private Set<MDFObject> _readOnlyArtifacts = new HashSet<>();

    @Override
    public void mdfAddToReadOnlyArtifacts(MDFObject mdfObject) {
        synchronized (_readOnlyArtifacts) {
            _readOnlyArtifacts.add(mdfObject);
        }
    }


    @Override
    public void mdfClearReadOnlyArtifacts() {
        synchronized (_readOnlyArtifacts) {
            _readOnlyArtifacts.clear();
        }
    }

    @Override
    public boolean mdfRemoveFromReadOnlyArtifacts(MDFObject mdfObject) {
        synchronized (_readOnlyArtifacts) {
            return _readOnlyArtifacts.remove(mdfObject);
        }
    }


    @Override
    public boolean mdfIsReadOnlyArtifact(MDFObject mdfObject) {
        synchronized (_readOnlyArtifacts) {
            return _readOnlyArtifacts.contains(mdfObject);
        }
    }


    @Override
    public Collection<MDFObject> mdfGetReadOnlyArtifacts() {
        synchronized (_readOnlyArtifacts) {
            return Collections.unmodifiableCollection(_readOnlyArtifacts);
        }
    }


    public boolean isProhibitedModelChange() {
        return _prohibitedModelChange.get().booleanValue();
    }

    public void setProhibitedModelChange(boolean prohibitedModelChange) {
        // Applies only to the calling thread.
        this._prohibitedModelChange.set(prohibitedModelChange);
    }


    @Override
    public IMDFFileManager getFileManager() {
        // Returns null when no model access is set.
        if (_database == null) {
            return null;
        } else {
            return _database.getFileManager();
        }

    }

    @Override
    public boolean registerTransactionUUIDForOperation(String ltransactionUUID) {
        // The return value tells the caller whether a registration already existed. After false,
        // this call made the registration.
        if (ObjectUtils.equalsSafely(ltransactionUUID, _threadUUID.get())) {
            // already registered for this thread
            return true;
        } else {
            _threadUUID.set(ltransactionUUID);
            return false;
        }
    }

    @Override
    public void unregisterTransactionUUIDForOperation(String transactionUUID) {
        // Removes the registered UUID regardless of the argument
        _threadUUID.remove();
    }

    private String _collectingTransactionUUID;

    @Override
    public void registerMainOperationTransactionUUID(String transactionUUID) {
        // A previously registered collecting transaction UUID is simply overwritten
        if (transactionUUID != null) {
            // The collecting UUID is one field shared by all threads, while the per-thread
            // registration affects only the calling thread.
            _collectingTransactionUUID = transactionUUID;
            registerTransactionUUIDForOperation(transactionUUID);
        } else {
            Log.warning("A null transactionUUID is not a valid UUID", new Object[0]); //$NON-NLS-1$
        }
    }

    @Override
    public void deregisterMainOperationTransactionUUID(String transactionUUID) {
        // Deregistering clears the shared field but removes only the calling thread's
        // registration, even if that registration existed before the main operation began.
        if (ObjectUtils.equalsSafely(_collectingTransactionUUID, transactionUUID)) {
            _collectingTransactionUUID = null;
            unregisterTransactionUUIDForOperation(transactionUUID);
        } else {
            Log.warning("It was tried to deregister transactionUUID {0} but it was not registered. The registered CollectingOperationTransactionUUID was{1}. So no Id was deregistered!", new Object[] { transactionUUID, _collectingTransactionUUID });
        }
    }

    @Override
    public boolean isDynamicLoadEnabled() {
        return _dynamicLoadEnabled;
    }


    /** AutoCloseable whose close() throws no checked exception */
    public interface MDFAutoCloseable extends AutoCloseable {
        @Override
        void close();
    }

    @Override
    public <T_Result, T_CallException extends Exception> T_Result runWithDisabledDynamicLoad(
        ICallable<T_Result, T_CallException> command) throws T_CallException {
        try {
            // The lock is reentrant, so the same thread may nest calls. The inner call restores
            // false and the outer call restores the original value. Another thread waits at most
            // one second, and the thread dump is logged before giving up.
            if (!_dynamicLoadLock.tryLock(1, TimeUnit.SECONDS)) {
                Log.dumpThreads();
                throw new RepositoryLockedException(
                        "Another Thread is already running a callable without dynamic load", this); //$NON-NLS-1$
            }
        } catch (InterruptedException e) {
            // tryLock clears the interrupt status when it throws InterruptedException.
            throw new RepositoryLockedException("Current thread was interrupted", this, e); //$NON-NLS-1$
        }

        // The flag is an instance field, not per thread. While the command runs, every thread sees
        // dynamic load as disabled, not only the caller.
        boolean enabledValue = _dynamicLoadEnabled;
        try {
            _dynamicLoadEnabled = false;
            return command.call();
        } finally {
            _dynamicLoadEnabled = enabledValue;
            _dynamicLoadLock.unlock();
        }
    }

    public <T_Result> T_Result runWithDisabledDynamicLoad(final Callable<T_Result> command)
            throws Exception {
        // Adapts a plain Callable so the checked exception type is Exception.
        final ICallable<T_Result, Exception> command2 = new ICallable<T_Result, Exception>() {
            @Override
            public T_Result call() throws Exception {
                return command.call();
            }
        };

        return runWithDisabledDynamicLoad(command2);
    }

    public <T_Result, T_CallException extends Exception> T_Result runWithDisabledExtendedMove(
        ICallable<T_Result, T_CallException> callable) throws T_CallException {
        // Callers are serialized on the monitor, and nested calls on the same thread are allowed
        // because monitors are reentrant. The saved value is restored even when the callable
        // throws.
        synchronized (_extendedMoveSync) {
            boolean savedValue = _extendedMoveDisabled;
            try {
                _extendedMoveDisabled = true;
                return callable.call();
            } finally {
                _extendedMoveDisabled = savedValue;
            }
        }
    }



    public MDFAutoCloseable execWithDisabledExtendedMove() {
        // close() restores the value seen when this object was created. Instances therefore have
        // to be closed in reverse order of creation, best through try-with-resources.
        return new MDFAutoCloseable() {

            private boolean previousValue;

            {
                previousValue = _extendedMoveDisabled;
                _extendedMoveDisabled = true;
            }

            @Override
            public void close() {
                _extendedMoveDisabled = previousValue;
            }
        };
    }

    public boolean isExtendedMoveDisabled() {
        return _extendedMoveDisabled;
    }

    // ================ methods from RefPackage ================

    @Override
    public Class<?> mdfGetInterfaceClass() {
        return null;
    }

    @Override
    public RefPackage refImmediatePackage() {
        // The outermost package has no enclosing package.
        return null;
    }

    @Override
    public RefPackage refOutermostPackage() {
        return null;
    }

    public String getTransactionUUID() {
        return _transactionUUID;
    }

    /**
     * Installs the provider only for the calling thread. It is used only while
     * _hasThreadLocalAccessCache is set.
     */
    public void setAccessCacheProvider(IAccessCacheProvider provider) {
        _threadLocalAccessCacheProvider.set(provider);
    }

    /**
     * Returns the last refused action events. The first refused event is the first in the
     * array.
     *
     * @return the array of refused action events
     */

    public MDFRefusedActionEvent[] getLastActionRefusedEvents() {
        synchronized (_lastActionRefusedEvents) {
            // A snapshot copy. The oldest refused event comes first.
            return _lastActionRefusedEvents.toArray(new MDFRefusedActionEvent[_lastActionRefusedEvents.size()]);
        }
    }

    /** Stores the refused action events in the order that they occurred */
    private LinkedList<MDFRefusedActionEvent> _lastActionRefusedEvents = new LinkedList<>();



    /**
     * The counter changes only when the requested state differs from the current one. Repeated
     * calls with the current state leave the depth unchanged.
     */
    public void setSyncContainers(boolean syncContainers) {

        boolean currentIsSync = isSyncContainers();

        // Only change the counter if the state actually differs
        if (currentIsSync != syncContainers) {
            if (syncContainers) {
                // Returning to synchronized containers undoes one level of nesting.
                _syncContainers.set(_syncContainers.get() - 1);
            } else {
                _syncContainers.set(_syncContainers.get() + 1);
            }
        }
    }

    /** The bit vector of flags that change the referenced object in the undo manager. */
    private int _objectStatusFlagConsideredForUndo = 0;

    @Override
    public void addObjectStatusFlagConsideredForUndo(int flag) {
        // Keeps the flags already present and adds the given ones.
        _objectStatusFlagConsideredForUndo =
                FlagsHelper.addFlags(_objectStatusFlagConsideredForUndo, flag);
    }

    /**
     * The bit vector of flags that is considered for undo information.
     *
     * @see #addObjectStatusFlagConsideredForUndo(int)
     * @see #setObjectStatusFlagConsideredForUndo(int)
     *
     * @return the actual value of the bit vector flags
     */
    @Override
    public int getObjectStatusFlagConsideredForUndo() {
        return _objectStatusFlagConsideredForUndo;
    }

    /**
     * Sets the flags considered to flag. If you want to extend the currently value of the flags use
     * {@link #addObjectStatusFlagConsideredForUndo(int)} instead.
     *
     * @see #addObjectStatusFlagConsideredForUndo(int)
     * @see #getObjectStatusFlagConsideredForUndo()
     *
     * @param flag bit vector flag
     */
    @Override
    public void setObjectStatusFlagConsideredForUndo(int flag) {
        // Starts from 0, so flags set earlier are dropped rather than combined.
        _objectStatusFlagConsideredForUndo = FlagsHelper.addFlags(0, flag);
    }

    public void clearBranchesUuid2NameMap() {
        _branchesUuid2name.clear();
    }


    private File _richTextWorkspaceDirectory;

    @Override
    public File getRichTextWorkspaceDirectory() {
        // Created once per instance and then cached. The random UUID subfolder under richtexts/
        // gives each instance its own directory.
        if (_richTextWorkspaceDirectory == null) {
            StringBuilder subFolderBuffer = new StringBuilder();
            final String pathWS = "richtexts/"; //$NON-NLS-1$
            subFolderBuffer.append(pathWS);
            subFolderBuffer.append(UUIDFactory.createUUID());
            final String subPath = subFolderBuffer.toString();
            _richTextWorkspaceDirectory = WorkBenchWorkspaceHelper.getWorkspaceFolderAsFile(subPath, false);
        }
        return _richTextWorkspaceDirectory;
    }

}
