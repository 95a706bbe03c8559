package ru.jallezo.mdf.impl;

import vellavex.core.mm.container.MContainerInstance;
import vellavex.core.mm.container.MContainerType;
import vellavex.core.mm.container.ModelChangeVisitor;
import vellavex.log.Log;
import vellavex.mdf.IMDFModelAccess;
import vellavex.mdf.MDFObjectProxy;
import vellavex.mdf.bridge.IMDFModelBridge;
import vellavex.mdf.scope.IMDFScopeHandler;
import vellavex.mdf.scope.MDFClientScopeHandler;
import vellavex.utilities.Pair;
import vellavex.utilities.collections.AbstractMultiValueMap;
import vellavex.utilities.collections.HashSet;
import vellavex.utilities.collections.MultiValueMap;
import vellavex.utilities.collections.MultiValueSetMap;
import vellavex.uuid.ComposedUUID;
import com.elredor.generalStore.model.authority.IAccessCacheProvider;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;
import javax.jmi.reflect.RefClass;
import ru.jallezo.mdf.impl.TypedMap;
import ru.jallezo.mdf.ext.IExecutionWithIgnoreDisabledReuseByBranching;
import ru.jallezo.mdf.ext.IMDFNameProvider;
import ru.jallezo.mdf.ext.IMDFStructuredSyncChecker;
import ru.jallezo.mdf.ext.IMDFStructuredSyncCheckerArtifactSet;
import ru.jallezo.mdf.ext.IXMIIDGenerator;
import ru.jallezo.mdf.ext.MDFBaseObject;
import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFContainerKnowledge;
import ru.jallezo.mdf.ext.MDFFeatured;
import ru.jallezo.mdf.ext.MDFFile2;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFObjectWrapper;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.MDFReuseUnit;
import ru.jallezo.mdf.ext.MDFVolatileMap;
import ru.jallezo.mdf.ext.event.IFlagChangeListener;
import ru.jallezo.mdf.ext.event.IMDFBranchChangedListener;
import ru.jallezo.mdf.ext.event.IMDFContextMappingChangedListener;
import ru.jallezo.mdf.ext.event.IMDFInvalidUndoRedoActionListener;
import ru.jallezo.mdf.ext.event.IMDFRefusedActionListener;
import ru.jallezo.mdf.ext.event.MDFFeatureEvent;
import ru.jallezo.mdf.ext.event.MDFFeatureListener;
import ru.jallezo.mdf.ext.event.MDFRefusedActionEvent;
import ru.jallezo.mdf.ext.event.MDFRefusedAlreadyDeletedAction;
import ru.jallezo.mdf.ext.event.MDFRefusedCreationAccessAction;
import ru.jallezo.mdf.ext.event.MDFRefusedFeatureAccessAction;
import ru.jallezo.mdf.ext.event.MDFRefusedFeatureChangeAction;
import ru.jallezo.mdf.ext.event.MDFRefusedMetaClassAccessAction;
import ru.jallezo.mdf.ext.event.MDFRefusedMetaClassChangeAction;
import ru.jallezo.mdf.ext.event.MDFRefusedMissingLockAction;
import ru.jallezo.mdf.ext.event.MDFRefusedMissingSharedLockAction;
import ru.jallezo.mdf.ext.event.MDFRefusedNoDynamicLoadInOfflineAction;
import ru.jallezo.mdf.ext.event.MDFRefusedObjectAccessAction;
import ru.jallezo.mdf.ext.event.MDFRefusedObjectChangeAction;
import ru.jallezo.mdf.ext.event.MDFRefusedObjectProxyAccessAction;
import ru.jallezo.mdf.ext.event.MDFRefusedReadOnlyAction;
import ru.jallezo.mdf.ext.event.MDFSummarizableFeatureListener;
import ru.jallezo.mdf.ext.event.MDFSyncContextOnlyListener;
import ru.jallezo.mdf.ext.event.RefuseReason;
import ru.jallezo.mdf.ext.undo.MDFUndoManager;

/**
 * MDF outermost package base class.
 */
public abstract class MDFOutermostPackageImpl extends MDFPackageImpl implements
		MDFOutermostPackage {

	protected MDFUndoManager						_undoManager						= null;

	/**
	 * No events are queued until a policy other than DISABLED is set.
	 */
	protected MDFOutermostPackage.EVENT_POLICY		_eventPolicy						= MDFOutermostPackage.EVENT_POLICY.DISABLED;

	protected int						_operationDepthCount						= 0;

	private ArrayList<MDFSummarizableFeatureListener>	_summarizableListener			= new ArrayList<MDFSummarizableFeatureListener>();

	private ArrayList<MDFFeatureListener>				_listeners								= new ArrayList<MDFFeatureListener>();

	private List<MDFFeatureListener>				_listenersUCcopy						= null;

	/**
	 * Guarded by _rootsSync.
	 */
	private Set<MDFObject>												_roots												= new HashSet();
	private final Object												_rootsSync										= new Object();

	private Map<MDFObject, Pair<MDFFeatured, String>>	_tempLastParentObject	= new HashMap<MDFObject, Pair<MDFFeatured, String>>();

	
	/** Used to synchronize the operation on {@link #_tempLastParentObject} */
	private final Object	_tempLastParentObjectSyncer		= new Object();

	private int _temporaryMaxRootCount = 0;

	private ArrayList<MDFFeatureEvent>	_events								= new ArrayList<MDFFeatureEvent>();

	/**
	 * Both maps pass their entries through an MDFObjectAccessFilter bound to this package and only
	 * accept String keys.
	 */
	private final ResolvingProxyMap	_uuid2element = new ResolvingProxyMap(
			this, new TypedMap<String, Object>(String.class, Object.class,
					new MDFObjectAccessFilter(this)));

	private final ResolvingProxyMap	_xmiid2element = new ResolvingProxyMap(
			this, new TypedMap<String, Object>(String.class, Object.class,
					new MDFObjectAccessFilter(this)));
	
	public boolean _isRightsManagementInitiallyEnabled = false;

	protected boolean _hasThreadLocalAccessCache = false;

	private final ThreadLocal<IAccessCacheProvider> _threadLocalAccessCacheProvider =
		new AccessCacheProviderThreadLocal();
	
	private final IAccessCacheProvider _clientAccessCacheProvider = new ClientAccessCacheProvider();
	
	protected boolean _recalculateLocalReuseSequences = true;
	
	private boolean _dynamicLoadEnabled = true;

	private boolean _valid = true;

	/**
	 * this is the lock for the dynamic load function of the MDF Model
	 */
	private ReentrantLock _dynamicLoadLock = new ReentrantLock();

	private boolean _extendedMoveDisabled = false;
	private Object _extendedMoveSync = new Object();
	
	private Object _changeDocumentationSync = new Object();
	private boolean _changeDocumentationEnabled = true;
	

	private Map<RefClass, Map<Object, MDFObject>>	_linkedWithCache	= null;
	
	/**
	 * MDFClass proxies of meta model classes, keyed by class name.
	 */
	private Map<String, MDFClass> _className2Proxy = new HashMap<String, MDFClass>();

	/**
	 * Per-thread flag telling whether the rights management is active; created lazily with
	 * {@link #_isRightsManagementInitiallyEnabled} as initial value.
	 */
	private ThreadLocal<Boolean> _isRightsManagementActive;

	public long _xmiIdAllocCounter = 0;

	private IXMIIDGenerator _idMasterRepository = null;
	private long _temporaryXmiIdAllocCounter = 0L;
	private String _modelName;
	private String _versionName;
	private IMDFModelBridge<?, ?, ?> _modelBridge;
	private Map<String, String> _branchesUuid2name = new HashMap<String, String>();
	private AbstractMultiValueMap<String, String, Set<String>> _contextUUIDToReplacement = (AbstractMultiValueMap) new MultiValueSetMap();
	private Map<String, String> _contextReplacementToUUID = new HashMap<String, String>();
	private final ThreadLocal<Boolean> _checkAccesses = new CheckAccessFlag();
	private final ThreadLocal<Boolean> _automaticallyPropagateCheckinFromParent = new AutoPropagateCheckinFlag();
	private final ThreadLocal<Collection<MDFObject>> _objectsToCheckin = new ThreadLocal<Collection<MDFObject>>();
	private final ThreadLocal<Boolean> _assureCheckAccess = new AssureCheckAccessFlag();
	private final ThreadLocal<Boolean> _checkLockState = new CheckLockStateFlag();
	private final ThreadLocal<Boolean> _readOnly = new ReadOnlyFlag();
	private final ThreadLocal<Boolean> _fixingRevisionBranch4NonVersionObjects = new FixingRevisionBranchFlag();
	private boolean _fullReadOnly = false;
	private final ThreadLocal<Boolean> _runUndoable = new RunUndoableFlag();
	private final ThreadLocal<Boolean> _treatAllRelationsAsInternal = new TreatAllRelationsAsInternalFlag();
	private final ThreadLocal<Integer> _syncContainers = new SyncContainersCounter();
	private final ThreadLocal<Integer> _structuredSyncCheck = new StructuredSyncCheckCounter();
	private ThreadLocal<Boolean> _prohibitedModelChange = new ProhibitedModelChangeFlag();
	private ThreadLocal<String> _threadUUID = new ThreadLocal<String>();
	private Thread _transactionThread = null;
	private String _transactionUUID = null;
	private int _transactionRecursionCount = 0;
	private final MDFRepositoryLock _repositoryLock = new MDFRepositoryLock(this);
	private IMDFModelAccess<?, ?> _database = new DefaultMDFModelAccess<>();
	private final Map<String, MDFVolatileMap> _volatileMaps = new HashMap<String, MDFVolatileMap>();
	private final Object _containerTypesSync = new Object();
	private Map<String, MContainerType<?>> _containerTypesObjects = new HashMap<String, MContainerType<?>>();
	private boolean _reusableContainerSupport = false;
	private Map<String, MDFContainerKnowledge> _mdfContainerKnowledgeCache = new HashMap<String, MDFContainerKnowledge>();
	private List<IMDFRefusedActionListener> _mdfRefusedActionListener = new ArrayList<IMDFRefusedActionListener>();
	private List<IMDFInvalidUndoRedoActionListener> _mdfUndoRedoActionListener = new ArrayList<IMDFInvalidUndoRedoActionListener>();
	private LinkedHashSet<IMDFBranchChangedListener> _mdfBranchChangedListener = new LinkedHashSet<IMDFBranchChangedListener>();
	private List<IMDFContextMappingChangedListener> _mdfContextMappingChangedListener = new ArrayList<IMDFContextMappingChangedListener>();
	protected MultiValueMap<MDFObjectWrapper, MDFObjectWrapper> _instancesWithLostTypesDuringOperation = new MultiValueMap();
	private Set<MDFObject> _readOnlyArtifacts = new HashSet();
	private LinkedList<MDFRefusedActionEvent> _lastActionRefusedEvents = new LinkedList<MDFRefusedActionEvent>();
	private int _objectStatusFlagConsideredForUndo = 0;
	private IMDFScopeHandler _mdfScopeHandler;
	private List<MDFObject> _syncContextOnlyArtifacts = new ArrayList<MDFObject>();
	private Object _changedFilesLock = new Object();
	private Collection<MDFFile2> _possibleFileChanges = new HashSet();
	private List<Pair<MDFObject, MDFObject>> _artifactsMovedInContext = new ArrayList<Pair<MDFObject, MDFObject>>();
	/**
	 * Numeric IDs start at 1, so 0 is never handed out as the first ID.
	 */
	private long _nextFreeNumericID = 1L;
	private Map<String, IMDFStructuredSyncCheckerArtifactSet> _structuredSyncArtifactsToCheck = new HashMap<String, IMDFStructuredSyncCheckerArtifactSet>();
	private Map<String, IMDFStructuredSyncChecker> _structuredSyncCheckers = null;
	private Object _transactionSync = new Object();
	private Object _transactionUUIDsync = new Object();
	private ResourceBundle _bundle;
	private Map<String, String> _additionalMetamodelNLS;
	private boolean _notYetTriedToLoadBundle = true;
	private final HashMap<String, String> _nlsMap = new HashMap<String, String>();
	private Map<Class<? extends RefClass>, Class<? extends MDFObject>> _metaObjectProxyClass2InterfaceClass = new HashMap<Class<? extends RefClass>, Class<? extends MDFObject>>();
	public final Map<Class<?>, MDFBaseObject> _metaObjects = new HashMap<Class<?>, MDFBaseObject>();
	private MDFOutermostPackage _metaRepository = null;
	private Object _containerInstancesSync = new Object();
	private Map<String, MContainerInstance<?>> _containerInstances = new HashMap<String, MContainerInstance<?>>();
	protected boolean _ignoreCheckinStatesInStorageForIllegalChanges = false;
	public IgnoreCheckInStatesAndLocksResult _ignoreCheckInStatedAndLocksResult;
	int _ignoreCheckInStatedAndLocksResultCounter = 0;
	public boolean _forceDynamicLoad = false;
	IgnoreDisabledReuseByBranching _ignoreDisabledReuseByBranching = null;
	private boolean _autoFixUuid = false;
	private Map<String, ModelChangeVisitor<Object>> _deltamodelMap;
	private Map<String, ModelChangeVisitor<Object>> _pendingDeltamodelRegistrations;
	private List<String> _pendingDeltamodelDeregistrations;
	private Object _deltamodelTransactionSync = new Object();
	private Map<String, ComposedUUID> _illegalReusageUUIDs2OldVersionObjectUUID = new HashMap<String, ComposedUUID>();
	private String _collectingTransactionUUID;
	private File _richTextWorkspaceDirectory;
	private Set<IFlagChangeListener> _flagChangeListeners = new HashSet();
	private Map<MDFReuseUnit, Boolean> _cachedIsNewestRevisionOfReuseUnit;
	private Object _cachedIsNewestRevisionOfReuseUnitSync = new Object();
	private boolean _iteratesOverDeltamodelMap;
	private List<MDFSyncContextOnlyListener> _syncContextOnlyListeners;
	private boolean _fileAnalysisDisabled = false;
	private ThreadLocal<Boolean> _isReloadingOfEmptyRichTextsEnabled = new EmptyRichTextReloadFlag();
	private ThreadLocal<Boolean> _isReloadingOfRichTextsEnabled = new RichTextReloadFlag();
	private boolean _temporaryOutermost = false;

	/**
	 * @return {@link #_isRightsManagementActive}
	 */
	private ThreadLocal<Boolean> getIsRightsManagementActiveThreadLocal() {
		// Created lazily on first use, so every thread's starting value is whatever
		// _isRightsManagementInitiallyEnabled held at that first call; setting the public field
		// afterwards has no effect on this thread local.
		if( _isRightsManagementActive == null )
			_isRightsManagementActive = new InitialValueThreadLocal( _isRightsManagementInitiallyEnabled );
		return _isRightsManagementActive;
	}



	/**
	 * @return IAccessCacheProvider
	 */
	protected IAccessCacheProvider createInitialAccessCacheProvider() {
		return new IAccessCacheProvider.AllowAllAccessCacheProvider();
	}

	public MDFOutermostPackageImpl() {
		// initialize runs after this class's field initializers, so the lists it touches already
		// exist; fields of a subclass are not yet assigned at this point.
		initialize();
	}

	/**
	 * @param actor
	 *            the package passed to the super constructor
	 */
	public MDFOutermostPackageImpl(MDFOutermostPackageImpl actor) {
		super(actor);
		initialize();
	}

	/**
	 * Init method to assign all defaults in one place
	 */
	private void initialize() {

		/*
		 * initialisations
		 */
		this._mdfScopeHandler = new MDFClientScopeHandler(this);

		_deltamodelMap = new HashMap<String, ModelChangeVisitor<Object>>();

		_pendingDeltamodelDeregistrations = new ArrayList<String>();

		_pendingDeltamodelRegistrations = new HashMap<String, ModelChangeVisitor<Object>>();

		// Parsed on every construction into a static field, so the last constructed instance
		// decides the value for all instances. A value that is not a long is logged and the
		// previous value is kept, -1 unless set before.
		String prop = System.getProperty(DEBUG_LONGRUNNING_LISTENER);
		if (prop != null) {
			try {
				LOG_LONGRUNNING_LISTENER = Long.parseLong(prop);
			} catch (NumberFormatException e) {
				Log.logException("The value ''{0}'' for the property ''{1}'' has to be Long!",
						e, new Object[] { prop, DEBUG_LONGRUNNING_LISTENER});
			}
		}
		// Registered for every instance, so the latest refused actions can be read back from
		// _lastActionRefusedEvents whatever listeners are added later.
		this.addMDFRefusedActionListener(new IMDFRefusedActionListener() {

			// keeps only the most recent refused actions
			private void recordRefusedAction( MDFRefusedActionEvent evt )
			{
				synchronized (_lastActionRefusedEvents) {
					_lastActionRefusedEvents.add( evt );
					while( _lastActionRefusedEvents.size() > MAX_COUNT_OF_REMEBERED_REFUSED_ACTIONS )
						_lastActionRefusedEvents.removeFirst();
				}
			}

			public void refusedObjectChange( MDFRefusedObjectChangeAction action )
			{ recordRefusedAction( action ); }

			public void refusedObjectAccess( MDFRefusedObjectAccessAction action )
			{ recordRefusedAction( action ); }

			public void refusedMetaClassChange( MDFRefusedMetaClassChangeAction action )
			{ recordRefusedAction( action ); }

			public void refusedMetaClassAccess( MDFRefusedMetaClassAccessAction action )
			{ recordRefusedAction( action ); }

			public void refusedFeatureChange( MDFRefusedFeatureChangeAction action, RefuseReason reason )
			{ recordRefusedAction( action ); }

			public void refusedFeatureAccess( MDFRefusedFeatureAccessAction action )
			{ recordRefusedAction( action ); }

			public void refusedDueReadOnly(MDFRefusedReadOnlyAction action) {
				recordRefusedAction(action);
			}

			public void refusedDueMissingLock( MDFRefusedMissingLockAction action ) {
				recordRefusedAction( action );
			}

			public void refusedDueMissingSharedLock( MDFRefusedMissingSharedLockAction action ) {
				recordRefusedAction( action );
			}
			
			public void refusedDueAlreadyDeleted( MDFRefusedAlreadyDeletedAction action ) {
				recordRefusedAction( action );
			}

			@Override
			public void refusedDueNoDynamicLoadInOffline(MDFRefusedNoDynamicLoadInOfflineAction action) {
				recordRefusedAction( action );
			}

			@Override
			public void refusedObjectAccess(MDFRefusedObjectProxyAccessAction action) {
				recordRefusedAction( action );
			}


			// Answers false for this recorder.
			public boolean monitorCallingThreadOnly()
			{ return false; }

            @Override
            public void refusedCreationAccess(MDFRefusedCreationAccessAction action)
            { recordRefusedAction( action ); }


		});
	}

	/**
	 * Pending events are dropped only on a change from an enabled policy to DISABLED. Switching
	 * between two enabled policies keeps the queue, as does setting DISABLED again. The queue is
	 * replaced by a new list rather than cleared, so a holder of the old list keeps its contents.
	 */
	@Override
	public final void setEventPolicy(MDFOutermostPackage.EVENT_POLICY policy) {
		// pending events are dropped when events get disabled
		if (_eventPolicy != MDFOutermostPackage.EVENT_POLICY.DISABLED
				&& policy == MDFOutermostPackage.EVENT_POLICY.DISABLED && _events.size() != 0) {
			_events = new ArrayList<MDFFeatureEvent>();
		}
		_eventPolicy = policy;
	}

	@Override
	public final MDFOutermostPackage.EVENT_POLICY getEventPolicy() {
		return _eventPolicy;
	}

	@Override
	public final Set<MDFObject> getRoots() {
		Set<MDFObject> roots;
		// The copy is taken under _rootsSync and wrapped unmodifiable, so callers get a snapshot
		// that does not follow later root changes and cannot alter _roots.
		synchronized (_rootsSync) {
			roots = Collections.unmodifiableSet(new HashSet(_roots));
		}
		return roots;
	}

	/**
	 * Queries the element with the given UUID
	 * 
	 * @param uuid
	 *            the UUID to query for
	 * @return an element with the given UUID, or null if there is no one
	 */
	@Override
	public final MDFObject getElementByUUID(String uuid) {
		return getUUID2MDFObject().get(uuid);
	}
	
	/**
	 * Collects the elements for the given UUIDs; duplicates collapse because the input and the
	 * result are sets, and UUIDs that stay unresolved are left out silently, so the result can be
	 * smaller than the input. With dynamic load enabled and a load service present, every UUID not
	 * yet in the map is loaded in one batch call and then looked up again. Example: for three
	 * UUIDs where one is resident, the other two go into a single loadMDFObjectProxies call, and
	 * only those found afterwards are added.
	 */
	@Override
	public final Set<MDFObject> getElementsByUUID( Set<String> uuids ){
		Set<MDFObject> result = new HashSet();
		if( isDynamicLoadEnabled() ){
			Set<MDFObjectProxy> proxies = new HashSet();
			for( String uuid : uuids ){
				// Reads the map directly, so no element is loaded for a single missing UUID here;
				// loading happens in one batch below.
				MDFObject obj = _uuid2element.get(uuid);
				if( obj == null && getDB().getDynamicLoadService() != null )
					proxies.add( new MDFObjectProxy( uuid, null ) );
				else if( obj != null )
					result.add( obj );
			}
			// The load service is asked for again here because it may be null; without it no
			// proxies were collected, and the loop below finds nothing.
			if( !proxies.isEmpty() && getDB().getDynamicLoadService() != null )
				getDB().getDynamicLoadService().loadMDFObjectProxies( null, proxies.toArray( new MDFObjectProxy[ proxies.size() ] ) );
			for( MDFObjectProxy p : proxies ){
				MDFObject obj = _uuid2element.get(p.getUuid());
				if( obj != null )
					result.add( obj );
			}
		} else {
			// With dynamic load disabled only elements already present in the map are returned;
			// nothing is loaded.
			for( String uuid : uuids ){
				MDFObject obj = _uuid2element.get(uuid);
				if( obj != null )
					result.add( obj );
			}
		}
		return result;
	}

	/**
	 * Returns all the objects with the given uuid
	 * 
	 * @param uuid the uuid of the objects to query for
	 * @return a Set of objects with that uuid
	 */
	@Override
	public Set<MDFObject> getReusesByUUID(String uuid) {
		// The same UUID serves as both arguments of the two-argument form.
		return getReusesByUUID(uuid, uuid);
	}
    /**
     * An inner class, not static, so each thread's first get calls the overridable
     * createInitialAccessCacheProvider of this package; every thread gets its own provider.
     */
    final class AccessCacheProviderThreadLocal extends ThreadLocal {
        private AccessCacheProviderThreadLocal() {}

        protected IAccessCacheProvider createAccessCacheProvider() {
            return createInitialAccessCacheProvider();
        }

        @Override
        protected Object initialValue() {
            return createAccessCacheProvider();
        }
    }
    static final class AssureCheckAccessFlag extends ThreadLocal<Boolean> { private AssureCheckAccessFlag() {} @Override protected Boolean initialValue() { return Boolean.FALSE; }}
    public class IgnoreDisabledReuseByBranching implements IExecutionWithIgnoreDisabledReuseByBranching {
    	private Collection<MDFObject> artifactsRequiringBranch = new HashSet();
		@Override
		public void close() {
			_ignoreDisabledReuseByBranching = null;
			artifactsRequiringBranch = null;
		}
		@Override
		public Collection<MDFObject> getArtifactsRequiringBranch() {
			return artifactsRequiringBranch;
		}
		@Override
		public void putArtifactRequiringBranch(MDFObject object) {
			artifactsRequiringBranch.add(object);
		}
    }
    static final class AutoPropagateCheckinFlag extends ThreadLocal<Boolean> { private AutoPropagateCheckinFlag() {} @Override protected Boolean initialValue() { return Boolean.FALSE; }}
	/**
	 * Per-thread flags: a thread that never set one sees this initial value. Access checks, lock
	 * state checks, undoable runs and both rich text reload flags start true; the other flags
	 * start false.
	 */
	static final class CheckAccessFlag extends ThreadLocal<Boolean> { private CheckAccessFlag() {} @Override protected Boolean initialValue() { return Boolean.TRUE; }}
	static final class CheckLockStateFlag extends ThreadLocal<Boolean> { private CheckLockStateFlag() {} @Override protected Boolean initialValue() { return Boolean.TRUE; }}
	static final class FixingRevisionBranchFlag extends ThreadLocal<Boolean> { private FixingRevisionBranchFlag() {} @Override protected Boolean initialValue() { return Boolean.FALSE; }}
	/**
	 * Gives each thread the value passed at construction as its starting value; holds a Boolean,
	 * so a null passed in becomes a null initial value.
	 */
	static final class InitialValueThreadLocal extends ThreadLocal<Boolean> {
		/**
		 * Default value of flag. Set to <code>true</code>, if explicit right
		 * management is enabled
		 */
		private Boolean initialRightsManagementEnabled;

		public InitialValueThreadLocal( Boolean init ) {
			this.initialRightsManagementEnabled = init;
		}

		@Override
		protected Boolean initialValue() {
			return this.initialRightsManagementEnabled;
		}
	}

	static final class ProhibitedModelChangeFlag extends ThreadLocal<Boolean> { private ProhibitedModelChangeFlag() {} @Override protected Boolean initialValue() { return Boolean.FALSE; }}
	static final class ReadOnlyFlag extends ThreadLocal<Boolean> { private ReadOnlyFlag() {} @Override protected Boolean initialValue() { return Boolean.FALSE; }}
	static final class EmptyRichTextReloadFlag extends ThreadLocal<Boolean> { private EmptyRichTextReloadFlag() {} @Override protected Boolean initialValue() { return Boolean.TRUE; }}
	static final class RichTextReloadFlag extends ThreadLocal<Boolean> { private RichTextReloadFlag() {} @Override protected Boolean initialValue() { return Boolean.TRUE; }}

	static final class RunUndoableFlag extends ThreadLocal<Boolean> { private RunUndoableFlag() {} @Override protected Boolean initialValue() { return Boolean.TRUE; }}

	/**
	 * Per-thread counters start at 0 in every thread.
	 */
	static final class StructuredSyncCheckCounter extends ThreadLocal<Integer> { private StructuredSyncCheckCounter() {} @Override protected Integer initialValue() { return 0; }}

	static final class SyncContainersCounter extends ThreadLocal<Integer> { private SyncContainersCounter() {} @Override protected Integer initialValue() { return 0; }}

	static final class TreatAllRelationsAsInternalFlag extends ThreadLocal<Boolean> { private TreatAllRelationsAsInternalFlag() {} @Override protected Boolean initialValue() { return Boolean.FALSE; }}


	/**
	 * Upper bound on _lastActionRefusedEvents.
	 */
	private static final int MAX_COUNT_OF_REMEBERED_REFUSED_ACTIONS = 10;

	public static final String PERSONAL_WORKING_DIRECTORY_MAP = "personalWorkingDirectoryVolatileMap";
	public static final String GLOBAL_WORKING_DIRECTORY_MAP = "globalWorkingDirectoryVolatileMap";
	public static final String NAME_UNIQUENESS_SUFFIX_MAP = "nameUniquenessSuffixMap";

	/**
	 * Static and shared by all instances; -1 until DEBUG_LONGRUNNING_LISTENER holds a valid long.
	 */
	private static long LOG_LONGRUNNING_LISTENER = -1L;
	private static final String DEBUG_LONGRUNNING_LISTENER = "LogMDFListenerLongerThan";

	private Set<IMDFNameProvider> _mdfNameProviders;

}
