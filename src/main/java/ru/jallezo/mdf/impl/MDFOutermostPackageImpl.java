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
import vellavex.mdf.AbstractMDFObjectProxy;
import vellavex.utilities.concurrent.ICallable;
import vellavex.uuid.ComposedUUIDParser;
import com.elredor.generalStore.utilities.GProgressMonitor;
import java.util.Arrays;
import java.util.TooManyListenersException;
import javax.jmi.reflect.RefObject;
import vellavex.mdf.exception.RepositoryLockedException;
import vellavex.mdf.modification.ModifiableState;
import vellavex.mdf.util.UUIDFactory;
import com.elredor.generalStore.model.GIllegalOppositeObjectAccessException;
import java.lang.reflect.Method;
import java.util.ConcurrentModificationException;
import java.util.concurrent.TimeUnit;
import javax.jmi.reflect.RefEnum;
import almeRel.CheckoutStatusObject;
import ru.jallezo.mdf.impl.FlagUtils;
import ru.jallezo.mdf.impl.NullProgressMonitor2;
import org.eclipse.core.runtime.IAdaptable;
import ru.jallezo.mdf.ext.undo.MDFUndoableAction;
import vellavex.mdf.INLSResolver;
import vellavex.mdf.OSGiNLSResolver;
import vellavex.mdf.filesupport.workingdir.GlobalFileWorkspaceVolatileMap;
import vellavex.mdf.filesupport.workingdir.PersonalFileWorkspaceVolatileMap;
import vellavex.mdf.mmregistry.MetamodelNLSMetadataServiceHelper;
import vellavex.mmregistry.MetamodelIdentifier;
import com.elredor.generalStore.model.GIllegalModelAccessException;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.concurrent.Callable;
import javax.jmi.model.MofContainer;
import javax.jmi.reflect.RefBaseObject;
import ru.jallezo.mdf.ext.IIgnoreCheckInStatesAndLocksResult;
import ru.jallezo.mdf.ext.IStateEntry;
import vellavex.mdf.MDFActivator;
import vellavex.utilities.concurrent.CallableAdapter;
import vellavex.utilities.status.ResultStatus;
import com.elredor.generalStore.model.IModelBridge;
import org.eclipse.core.runtime.Status;
import ru.jallezo.mdf.ext.IExecutionWithIgnoreCheckInStatesAndLocks;
import ru.jallezo.mdf.ext.IIgnoreDisabledReuseByBranching;
import vellavex.log.utility.WorkBenchWorkspaceHelper;
import vellavex.mdf.filesupport.IMDFFileManager;
import vellavex.utilities.ObjectUtils;
import javax.jmi.reflect.RefPackage;
import almeRel.FlagsHelper;
import ru.jallezo.mdf.ext.event.MDFBranchEvent;
import ru.jallezo.mdf.ext.event.MDFContextMappingEvent;
import vellavex.authentication.ILogin;
import vellavex.core.mm.container.MContainerInstanceImpl;
import vellavex.mdf.MDFNoReadAccessProxy;
import com.elredor.generalStore.model.ContextRunStateRegistry.ContextRunStates.State;
import com.elredor.generalStore.model.MDFRuntimeException;
import java.sql.SQLException;
import java.util.EnumSet;
import almeRel.IdentifiedElement;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import vellavex.core.mm.container.MContainerTypeImpl;
import vellavex.mdf.util.IInvisibleArtifactDetector;
import vellavex.modelbridge.BridgeFactoryHelper;
import com.elredor.generalStore.model.MDFIncorrectSerializationException;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import ru.jallezo.mdf.ext.ISerializedModelInfoChecker;
import vellavex.core.mm.container.MContainer;
import vellavex.mdf.util.CheckinUtil;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.map.hash.TObjectIntHashMap;
import ru.jallezo.mdf.ext.IAttributeValue;
import ru.jallezo.mdf.ext.IRelationChange;

/**
 * MDF outermost package base class.
 */
public abstract class MDFOutermostPackageImpl extends MDFPackageImpl implements
		MDFOutermostPackage {

	/**
	 * The single undo manager; addUndoManager refuses a second, different one. The enlistUndo
	 * overloads call it without a null check, so they may only be used while a manager is
	 * assigned. enlistObjectStatusFlagUndo, enlistAddedBranchUUID and enlistChangedContextMapping
	 * skip recording when it is null. While it reports undoing or redoing, listeners are informed
	 * inside runInFullReadOnlyMode.
	 */
	protected MDFUndoManager						_undoManager						= null;

	/**
	 * Starts as DISABLED. setEventPolicy discards queued events when switching to DISABLED.
	 * operationFinished delivers the queue itself only under IMMEDIATE; under any other policy
	 * flushEvents has to be called from elsewhere.
	 */
	protected MDFOutermostPackage.EVENT_POLICY		_eventPolicy						= MDFOutermostPackage.EVENT_POLICY.DISABLED;

	/**
	 * Nesting depth of operationStarted/operationFinished pairs, shared by all threads of this
	 * package rather than kept per thread. The end-of-operation work runs when a finish arrives at
	 * depth 1, and the count is then forced to 0. resetOperationCount can also zero it on behalf
	 * of the undo manager.
	 */
	protected int						_operationDepthCount						= 0;

	/**
	 * summarizable listeners may be informed of several events at once.
	 */
	private ArrayList<MDFSummarizableFeatureListener>	_summarizableListener			= new ArrayList<MDFSummarizableFeatureListener>();

	/**
	 * normal listeners are directly informed
	 */
	private ArrayList<MDFFeatureListener>				_listeners								= new ArrayList<MDFFeatureListener>();

	/**
	 * Cached unmodifiable view of _listeners handed out by mdfGetFeatureListeners. While it is
	 * non-null, add and remove first replace _listeners by a copy, so a view already given to a
	 * caller never changes under that caller (copy on write).
	 */
	private List<MDFFeatureListener>				_listenersUCcopy						= null;

	private Set<MDFObject>												_roots												= new HashSet();
	/**
	 * Guards _roots and _temporaryMaxRootCount. getRoots copies the set under it so callers can
	 * iterate without holding the lock.
	 */
	private final Object												_rootsSync										= new Object();

	/**
	 * Per version object, the parent it was detached from and the name of its composite attribute
	 * at that moment, as stored by storeLastParentObject.
	 */
	private Map<MDFObject, Pair<MDFFeatured, String>>	_tempLastParentObject	= new HashMap<MDFObject, Pair<MDFFeatured, String>>();

	
	/** Used to synchronize the operation on {@link #_tempLastParentObject} */
	private final Object	_tempLastParentObjectSyncer		= new Object();

	/**
	 * Grows with each newly added root and is only lowered by removeRoot. It records whether the
	 * root set was ever large, which decides when removeRoot rebuilds the set.
	 */
	private int _temporaryMaxRootCount = 0;

	/**
	 * all events that have been created an not been delivered yet.
	 */
	private ArrayList<MDFFeatureEvent>	_events								= new ArrayList<MDFFeatureEvent>();

	/**
	 * Index from object UUID to element. Values may be loaded objects or AbstractMDFObjectProxy
	 * entries, as getArtifactsAsProxy and getProxy show when reading the inner map. The inner
	 * TypedMap is built with an MDFObjectAccessFilter.
	 */
	private final ResolvingProxyMap	_uuid2element = new ResolvingProxyMap(
			this, new TypedMap<String, Object>(String.class, Object.class,
					new MDFObjectAccessFilter(this)));

	/**
	 * Same structure as _uuid2element but keyed by xmi-id. enlistElementWithXmiId, addProxyToMaps
	 * and enlistArtifact fill it.
	 */
	private final ResolvingProxyMap	_xmiid2element = new ResolvingProxyMap(
			this, new TypedMap<String, Object>(String.class, Object.class,
					new MDFObjectAccessFilter(this)));
	
	/**
	 * Global switch for rights management. While it is false, isRightsManagementActive returns
	 * false and the runAuthorityManagementDisabled variants just run their code. Its value at the
	 * first call of getIsRightsManagementActiveThreadLocal also becomes the initial per-thread
	 * value for every thread from then on.
	 */
	public boolean _isRightsManagementInitiallyEnabled = false;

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
	private final IAccessCacheProvider _clientAccessCacheProvider = new ClientAccessCacheProvider();
	
	/**
	 * Instance-wide, not per thread. runDisabledLocalReuseSequenceRecalculation and
	 * runWithNecessaryStatesForModelLoading clear it for the duration of their call and restore
	 * the earlier value.
	 */
	protected boolean _recalculateLocalReuseSequences = true;
	
	/**
	 * False only while runWithDisabledDynamicLoad is running. That method holds _dynamicLoadLock,
	 * so at most one thread at a time switches it off. getElementsByUUID and getElementsByXMIID
	 * only try to load missing elements while it is true.
	 */
	private boolean _dynamicLoadEnabled = true;

	/**
	 * Cleared by detachModelReferences and never set back in this class, so isValid stays false
	 * afterwards.
	 */
	private boolean _valid = true;

	/**
	 * this is the lock for the dynamic load function of the MDF Model
	 */
	private ReentrantLock _dynamicLoadLock = new ReentrantLock();

	/**
	 * runWithDisabledExtendedMove changes it while holding _extendedMoveSync for the whole call.
	 * execWithDisabledExtendedMove and runWithNecessaryStatesForModelLoading change it without
	 * that lock. Each saves the earlier value and restores it.
	 */
	private boolean _extendedMoveDisabled = false;
	private Object _extendedMoveSync = new Object();
	
	private Object _changeDocumentationSync = new Object();
	/**
	 * Only consulted while the database has no context. With a context, the context's
	 * CHANGE_DOCUMENTATION_DISABLED state is used instead.
	 */
	private boolean _changeDocumentationEnabled = true;
	

	/**
	 * Created on first use by getLinkedWithCache. For each meta class it maps a linked-with
	 * attribute value to the object carrying it. Nothing here updates it when objects are created
	 * or deleted.
	 */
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

	/**
	 * When set, generateXmiId delegates to it instead of the local callable. setIdMasterRepository
	 * deletes all current roots when a non-null generator is set.
	 */
	private IXMIIDGenerator _idMasterRepository = null;
	/**
	 * Suffix source for generateTemporaryXmiId; it is incremented without a lock.
	 */
	private long _temporaryXmiIdAllocCounter = 0L;
	/**
	 * Set together with _versionName by setModelAndVersionName. refNLSName lowercases it to find
	 * the resource bundle, so it must be set before the first bundle lookup.
	 */
	private String _modelName;
	private String _versionName;
	/**
	 * Shared by getBridge/setBridge and getModelBridge/setModelBridge; the generic getters only
	 * cast it.
	 */
	private IMDFModelBridge<?, ?, ?> _modelBridge;
	/**
	 * Maps the branch UUIDs to their names.
	 */
	private Map<String, String> _branchesUuid2name = new HashMap<String, String>();
	/**
	 * Maps each original context UUID to its replacement UUIDs (1:n)
	 */
	private AbstractMultiValueMap<String, String, Set<String>> _contextUUIDToReplacement = (AbstractMultiValueMap) new MultiValueSetMap();
	/**
	 * Reverse of _contextUUIDToReplacement: each replacement UUID points back to exactly one
	 * original context UUID. addContextUUIDReplacementFor and replaceContextUUIDReplacementFor
	 * enforce this by throwing on a conflicting original.
	 */
	private Map<String, String> _contextReplacementToUUID = new HashMap<String, String>();
	/**
	 * Per thread and initially true. isCheckAccess also answers true whenever _assureCheckAccess
	 * is set, whatever setCheckAccess stored.
	 */
	private final ThreadLocal<Boolean> _checkAccesses = new CheckAccessFlag();
	private final ThreadLocal<Boolean> _automaticallyPropagateCheckinFromParent = new AutoPropagateCheckinFlag();
	/**
	 * Has no initial value. CheckinStateEntry puts a fresh set into it for the calling thread, so
	 * addObjectToCheckin only works on a thread that currently has such an entry open.
	 */
	private final ThreadLocal<Collection<MDFObject>> _objectsToCheckin = new ThreadLocal<Collection<MDFObject>>();
	private final ThreadLocal<Boolean> _assureCheckAccess = new AssureCheckAccessFlag();
	private final ThreadLocal<Boolean> _checkLockState = new CheckLockStateFlag();
	/**
	 * Per-thread read-only switch; isReadOnly combines it with the instance-wide _fullReadOnly.
	 */
	private final ThreadLocal<Boolean> _readOnly = new ReadOnlyFlag();
	private final ThreadLocal<Boolean> _fixingRevisionBranch4NonVersionObjects = new FixingRevisionBranchFlag();
	/** Var that indicates with true that a user is not allowed to modify any objects or relations in any way. */
	private boolean _fullReadOnly = false;
	/**
	 * Per thread and initially true; read by isUndoable.
	 */
	private final ThreadLocal<Boolean> _runUndoable = new RunUndoableFlag();
	private final ThreadLocal<Boolean> _treatAllRelationsAsInternal = new TreatAllRelationsAsInternalFlag();
	/**
	 * Per-thread nesting depth of setSyncContainers(false) calls
	 */
	private final ThreadLocal<Integer> _syncContainers = new SyncContainersCounter();
	/**
	 * Nesting depth of disabled structured sync checks; 0 means checking is active
	 */
	private final ThreadLocal<Integer> _structuredSyncCheck = new StructuredSyncCheckCounter();
	/**
	 * Per thread and initially false. scheduleEvent marks every event queued while it is true.
	 */
	private ThreadLocal<Boolean> _prohibitedModelChange = new ProhibitedModelChangeFlag();
	/**
	 * The transaction UUID registered for this thread. If it equals _transactionUUID or
	 * _collectingTransactionUUID, the thread counts as part of the running transaction and passes
	 * operationStarted and operationFinished without the repository lock.
	 */
	private ThreadLocal<String> _threadUUID = new ThreadLocal<String>();
	/**
	 * The thread owning the running transaction, or null when none runs. It changes together with
	 * _transactionUUID and _transactionRecursionCount under _transactionSync, and the paired
	 * thread/UUID assignments also hold _transactionUUIDsync.
	 */
	private Thread _transactionThread = null;
	private String _transactionUUID = null;
	/**
	 * How many startTransaction calls of the owner thread are still open. The transaction ends
	 * when stopTransaction brings it back to 0.
	 */
	private int _transactionRecursionCount = 0;
	/**
	 * Its _lock is taken only for short moments in operationStarted and operationFinished. A
	 * thread holding it elsewhere, for example through runRepositoryLocked, therefore makes other
	 * threads wait there for up to one second.
	 */
	private final MDFRepositoryLock _repositoryLock = new MDFRepositoryLock(this);
	/**
	 * getFileManager and the change-documentation and context methods check it for null, so
	 * setDatabase may clear it.
	 */
	private IMDFModelAccess<?, ?> _database = new DefaultMDFModelAccess<>();
	/**
	 * Filled on demand by getVolatileAttributeMap, which is synchronized on this package;
	 * getVolatileMaps returns the map itself.
	 */
	private final Map<String, MDFVolatileMap> _volatileMaps = new HashMap<String, MDFVolatileMap>();
	private final Object _containerTypesSync = new Object();
	/**
	 * Container types keyed by UUID; addReusableContainer assigns a UUID first if a type has none.
	 * readContainerInfo fills it directly from the stream, and clearMDFContainer replaces it by a
	 * new map.
	 */
	private Map<String, MContainerType<?>> _containerTypesObjects = new HashMap<String, MContainerType<?>>();
	/**
	 * Decides whether writeContainerInfo writes the container sections; readContainerInfo reads
	 * the same flag back from the stream.
	 */
	private boolean _reusableContainerSupport = false;
	/**
	 * Not threadsafe. Caching of MDFContainerKnowledge
	 */
	private Map<String, MDFContainerKnowledge> _mdfContainerKnowledgeCache = new HashMap<String, MDFContainerKnowledge>();
	private List<IMDFRefusedActionListener> _mdfRefusedActionListener = new ArrayList<IMDFRefusedActionListener>();
	private List<IMDFInvalidUndoRedoActionListener> _mdfUndoRedoActionListener = new ArrayList<IMDFInvalidUndoRedoActionListener>();
	/**
	 * These listeners will be called when a change in the branch mapping is done
	 */
	private LinkedHashSet<IMDFBranchChangedListener> _mdfBranchChangedListener = new LinkedHashSet<IMDFBranchChangedListener>();
	private List<IMDFContextMappingChangedListener> _mdfContextMappingChangedListener = new ArrayList<IMDFContextMappingChangedListener>();
	/**
	 * Instances whose types went missing during the current operation, mapped to the lost types.
	 * At the end of the outermost operation, operationFinished swaps it for an empty map and then
	 * checks each instance key.
	 */
	protected MultiValueMap<MDFObjectWrapper, MDFObjectWrapper> _instancesWithLostTypesDuringOperation = new MultiValueMap();
	private Set<MDFObject> _readOnlyArtifacts = new HashSet();
	/** Stores the refused action events in the order that they occurred */
	private LinkedList<MDFRefusedActionEvent> _lastActionRefusedEvents = new LinkedList<MDFRefusedActionEvent>();
	/** The bit vector of flags that change the referenced object in the undo manager. */
	private int _objectStatusFlagConsideredForUndo = 0;
	/**
	 * Initialized in initialize to an MDFClientScopeHandler. runWithNecessaryStatesForModelLoading
	 * runs the loading code through its runWithScopeStates.
	 */
	private IMDFScopeHandler _mdfScopeHandler;
	/**
	 * Collected by registerSyncContextOnlyArtifact and drained by flushEvents, but only while at
	 * least one sync-context-only listener exists.
	 */
	private List<MDFObject> _syncContextOnlyArtifacts = new ArrayList<MDFObject>();
	/**
	 * Guards _possibleFileChanges in markFileAsChanged and analyzeChangedFiles.
	 */
	private Object _changedFilesLock = new Object();
	private Collection<MDFFile2> _possibleFileChanges = new HashSet();
	/**
	 * Pairs collected by registerArtifactCreatedBecauseOfMoveInContext and passed to
	 * MDFSyncContextOnlyListener.moveInContext in flushEvents.
	 */
	private List<Pair<MDFObject, MDFObject>> _artifactsMovedInContext = new ArrayList<Pair<MDFObject, MDFObject>>();
	/**
	 * Starts at 1. getAndIncrementNextFreeNumericID hands out the current value, and the value is
	 * written to and read from serialized models.
	 */
	private long _nextFreeNumericID = 1L;
	/**
	 * Artifact sets waiting for the structured sync check, keyed by the identifier of the checker
	 * that created them. operationFinished swaps the map for an empty one before running the
	 * checks.
	 */
	private Map<String, IMDFStructuredSyncCheckerArtifactSet> _structuredSyncArtifactsToCheck = new HashMap<String, IMDFStructuredSyncCheckerArtifactSet>();
	/**
	 * Null until ensureStructuredSyncServices fills it once from the OSGi service registry.
	 */
	private Map<String, IMDFStructuredSyncChecker> _structuredSyncCheckers = null;
	private Object _transactionSync = new Object();
	private Object _transactionUUIDsync = new Object();
	/**
	 * Loaded at most once by refNLSName; _notYetTriedToLoadBundle prevents a second attempt after
	 * a failed one.
	 */
	private ResourceBundle _bundle;
	private Map<String, String> _additionalMetamodelNLS;
	private boolean _notYetTriedToLoadBundle = true;
	/**
	 * Cache of resolved texts, including the bracketed fallbacks, so a key misses the bundle at
	 * most once.
	 */
	private final HashMap<String, String> _nlsMap = new HashMap<String, String>();
	/**
	 * Cache for getInterfaceClassForMetaObjectProxyClass, filled by the subclass hook on the first
	 * miss.
	 */
	private Map<Class<? extends RefClass>, Class<? extends MDFObject>> _metaObjectProxyClass2InterfaceClass = new HashMap<Class<? extends RefClass>, Class<? extends MDFObject>>();
	/**
	 * Cache for getMetaObject; detachModelReferences clears it.
	 */
	public final Map<Class<?>, MDFBaseObject> _metaObjects = new HashMap<Class<?>, MDFBaseObject>();
	/**
	 * Set once by setMetaModel and never replaced.
	 */
	private MDFOutermostPackage _metaRepository = null;
	private Object _containerInstancesSync = new Object();
	private Map<String, MContainerInstance<?>> _containerInstances = new HashMap<String, MContainerInstance<?>>();
	/**
	 * Instance-wide; set by runWithIgnoreCheckinStatesInStorageForIllegalChanges. While it is
	 * true, operationFinished does not register CHECKED_OUT states for instances with lost types.
	 */
	protected boolean _ignoreCheckinStatesInStorageForIllegalChanges = false;
	/**
	 * Non-null while at least one IgnoreCheckInStatesAndLocksEntry is open; the entry constructor
	 * creates it and the last close clears it. If it is null at the end of the outermost operation
	 * and an instance lost its type, operationFinished throws.
	 */
	public IgnoreCheckInStatesAndLocksResult _ignoreCheckInStatedAndLocksResult;
	/**
	 * Nesting depth of open IgnoreCheckInStatesAndLocksEntry objects; isNestedExecution reports
	 * true above 1.
	 */
	int _ignoreCheckInStatedAndLocksResultCounter = 0;
	public boolean _forceDynamicLoad = false;
	/**
	 * Set by execWithIgnoreDisabledReuseByBranching and cleared by the close of that object. Only
	 * one exists at a time; a new call replaces the current one.
	 */
	IgnoreDisabledReuseByBranching _ignoreDisabledReuseByBranching = null;
	private boolean _autoFixUuid = false;
	/**
	 * Model-change visitors in effect, keyed by UUID and guarded by _deltamodelTransactionSync.
	 * _pendingDeltamodelRegistrations and _pendingDeltamodelDeregistrations hold transactional
	 * changes until the transaction's final stopTransaction applies them.
	 */
	private Map<String, ModelChangeVisitor<Object>> _deltamodelMap;
	private Map<String, ModelChangeVisitor<Object>> _pendingDeltamodelRegistrations;
	private List<String> _pendingDeltamodelDeregistrations;
	private Object _deltamodelTransactionSync = new Object();
	/**
	 * Replaced at the end of every outermost operation by operationFinished, so entries only live
	 * through one operation.
	 */
	private Map<String, ComposedUUID> _illegalReusageUUIDs2OldVersionObjectUUID = new HashMap<String, ComposedUUID>();
	/**
	 * Set by registerMainOperationTransactionUUID. A thread whose registered UUID equals it passes
	 * the repository lock checks.
	 */
	private String _collectingTransactionUUID;
	/** directory where to place files of rich texts that are created in workspace */
	private File _richTextWorkspaceDirectory;
	/**
	 * A plain set with no lock; notifyGMDObjectFlagChanged iterates it directly.
	 */
	private Set<IFlagChangeListener> _flagChangeListeners = new HashSet();
	/**
	 * Created lazily and dropped by flushCachedIsNewestRevisionOfReuseUnit. A missing entry means
	 * unknown, which getCachedIsNewestRevision reports as null.
	 */
	private Map<MDFReuseUnit, Boolean> _cachedIsNewestRevisionOfReuseUnit;
	private Object _cachedIsNewestRevisionOfReuseUnitSync = new Object();
	/**
	 * True only while iterateOverModelChangeVisitors runs.
	 * assertNoIterationOverModelChangeVisitorMap throws if the visitor map would be changed
	 * directly during that time.
	 */
	private boolean _iteratesOverDeltamodelMap;
	/**
	 * Null until the first addSyncContextOnlyArtifactListener; flushEvents skips the
	 * sync-context-only delivery while it is null.
	 */
	private List<MDFSyncContextOnlyListener> _syncContextOnlyListeners;
	/**
	 * Checked twice by analyzeChangedFiles, once before and once under _changedFilesLock.
	 */
	private boolean _fileAnalysisDisabled = false;
	private ThreadLocal<Boolean> _isReloadingOfEmptyRichTextsEnabled = new EmptyRichTextReloadFlag();
	private ThreadLocal<Boolean> _isReloadingOfRichTextsEnabled = new RichTextReloadFlag();
	private boolean _temporaryOutermost = false;

	/**
	 * @return {@link #_isRightsManagementActive}
	 */
	private ThreadLocal<Boolean> getIsRightsManagementActiveThreadLocal() {
		// Created lazily and without a lock. The created ThreadLocal keeps the value
		// _isRightsManagementInitiallyEnabled had at this moment as the initial value for each
		// thread. Later calls to setRightsManagementInitiallyEnabled do not change that initial
		// value.
		if( _isRightsManagementActive == null )
			_isRightsManagementActive = new InitialValueThreadLocal( _isRightsManagementInitiallyEnabled );
		return _isRightsManagementActive;
	}



	/**
	 * @return IAccessCacheProvider
	 */
	protected IAccessCacheProvider createInitialAccessCacheProvider() {
		// Each thread's provider in _threadLocalAccessCacheProvider comes from here on its first
		// get. This default grants everything, and subclasses may return a different provider.
		return new IAccessCacheProvider.AllowAllAccessCacheProvider();
	}

	public MDFOutermostPackageImpl() {
		// Field initializers have run by now. initialize adds the parts that refer to this object,
		// such as the scope handler and the refused-action recorder.
		initialize();
	}

	/**
	 * @param actor
	 *            the package passed to the super constructor
	 */
	public MDFOutermostPackageImpl(MDFOutermostPackageImpl actor) {
		// The given package only goes to the superclass. This class's own fields are created fresh
		// by the initializers and by initialize.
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

		// The system property sets the millisecond threshold above which fireEvents logs a slow
		// listener. LOG_LONGRUNNING_LISTENER is static, so each new package re-reads it and the
		// last parsed value applies to all packages. An unparsable value is logged and leaves the
		// previous threshold in place.
		String prop = System.getProperty(DEBUG_LONGRUNNING_LISTENER);
		if (prop != null) {
			try {
				LOG_LONGRUNNING_LISTENER = Long.parseLong(prop);
			} catch (NumberFormatException e) {
				Log.logException("The value ''{0}'' for the property ''{1}'' has to be Long!",
						e, new Object[] { prop, DEBUG_LONGRUNNING_LISTENER});
			}
		}
		// Built-in listener that records every kind of refused action in _lastActionRefusedEvents
		// for getLastActionRefusedEvents. Because it is registered here, it comes first in
		// _mdfRefusedActionListener and is called before listeners added later.
		this.addMDFRefusedActionListener(new IMDFRefusedActionListener() {

			// keeps only the most recent refused actions
			private void recordRefusedAction( MDFRefusedActionEvent evt )
			{
				synchronized (_lastActionRefusedEvents) {
					_lastActionRefusedEvents.add( evt );
					// Drops entries from the front, so the list keeps the newest ones in order:
					// with a limit of 10, adding an 11th event removes the oldest and leaves 10.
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


			public boolean monitorCallingThreadOnly()
			{ return false; }

            @Override
            public void refusedCreationAccess(MDFRefusedCreationAccessAction action)
            { recordRefusedAction( action ); }


		});
	}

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
		synchronized (_rootsSync) {
			// The copy is taken under _rootsSync, so the returned set is a snapshot that later
			// addRoot or removeRoot calls do not affect.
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
		// Reads through the unmodifiable view that getUUID2MDFObject returns; unlike
		// getElementsByUUID, no batch load is started here.
		return getUUID2MDFObject().get(uuid);
	}
	
	/**
	 * UUIDs without a known element are left out, so the result may be smaller than the input set.
	 * With dynamic load on, the missing ones are gathered as proxies, loaded in one batch and
	 * looked up again. Example: for {"a","b"} with only "a" known while online, "b" is loaded and
	 * included if the load enlisted it.
	 */
	@Override
	public final Set<MDFObject> getElementsByUUID( Set<String> uuids ){
		Set<MDFObject> result = new HashSet();
		if( isDynamicLoadEnabled() ){
			Set<MDFObjectProxy> proxies = new HashSet();
			for( String uuid : uuids ){
				MDFObject obj = _uuid2element.get(uuid);
				// A proxy is only created when a load service exists; otherwise the UUID is
				// skipped at once and nothing is loaded for it.
				if( obj == null && getDB().getDynamicLoadService() != null )
					proxies.add( new MDFObjectProxy( uuid, null ) );
				else if( obj != null )
					result.add( obj );
			}
			// The load service is asked for again here because it may be null; without it no
			// proxies were collected, and the loop below finds nothing. Offline nothing is loaded
			// and the refusal goes to the refused-action listeners.
			if( !proxies.isEmpty() && getDB().isInOfflineMode() )
				fireRefuseDueNoDynamicLoadInOffline( null );
			else if( !proxies.isEmpty() && getDB().getDynamicLoadService() != null )
				getDB().getDynamicLoadService().loadMDFObjectProxies( null, proxies.toArray( new MDFObjectProxy[ proxies.size() ] ) );
			// Second lookup after the batch. A UUID that still has no entry, for example when
			// offline, stays absent from the result.
			for( MDFObjectProxy p : proxies ){
				MDFObject obj = _uuid2element.get(p.getUuid());
				if( obj != null )
					result.add( obj );
			}
		} else {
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
		// The UUID serves both as the root-type UUID used to find the reusable container and as
		// the composed UUID text parsed for the object part.
		return getReusesByUUID(uuid, uuid);
	}
    /**
     * Gives each thread its own access cache provider, created by the package's
     * createInitialAccessCacheProvider on the thread's first get. setAccessCacheProvider replaces
     * it for the calling thread only.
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
    /**
     * Handed out by execWithIgnoreDisabledReuseByBranching and stored in
     * _ignoreDisabledReuseByBranching. close clears that field and drops the collected set. After
     * close, getArtifactsRequiringBranch returns null and putArtifactRequiringBranch throws a
     * NullPointerException, so read the artifacts before closing.
     */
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
	static final class CheckAccessFlag extends ThreadLocal<Boolean> { private CheckAccessFlag() {} @Override protected Boolean initialValue() { return Boolean.TRUE; }}
	static final class CheckLockStateFlag extends ThreadLocal<Boolean> { private CheckLockStateFlag() {} @Override protected Boolean initialValue() { return Boolean.TRUE; }}
	static final class FixingRevisionBranchFlag extends ThreadLocal<Boolean> { private FixingRevisionBranchFlag() {} @Override protected Boolean initialValue() { return Boolean.FALSE; }}
	/**
	 * Returns the value given to its constructor as each thread's starting value;
	 * getIsRightsManagementActiveThreadLocal passes the global switch at creation time.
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
	 * Per-thread nesting depth of disabled structured sync checks; isStructuredSyncChecking is
	 * true only at 0.
	 */
	static final class StructuredSyncCheckCounter extends ThreadLocal<Integer> { private StructuredSyncCheckCounter() {} @Override protected Integer initialValue() { return 0; }}

	/**
	 * Per-thread nesting depth of disabled container sync; isSyncContainers is true only at 0.
	 */
	static final class SyncContainersCounter extends ThreadLocal<Integer> { private SyncContainersCounter() {} @Override protected Integer initialValue() { return 0; }}

	static final class TreatAllRelationsAsInternalFlag extends ThreadLocal<Boolean> { private TreatAllRelationsAsInternalFlag() {} @Override protected Boolean initialValue() { return Boolean.FALSE; }}


	/**
	 * Capacity of the refused-action history kept by the recorder registered in initialize.
	 */
	private static final int MAX_COUNT_OF_REMEBERED_REFUSED_ACTIONS = 10;

	/**
	 * getVolatileAttributeMap compares map names with string literals equal to these two constants
	 * to choose the workspace-specific map classes.
	 */
	public static final String PERSONAL_WORKING_DIRECTORY_MAP = "personalWorkingDirectoryVolatileMap";
	public static final String GLOBAL_WORKING_DIRECTORY_MAP = "globalWorkingDirectoryVolatileMap";
	public static final String NAME_UNIQUENESS_SUFFIX_MAP = "nameUniquenessSuffixMap";

	/**
	 * -1 turns off timing in fireEvents; any other value is the threshold in milliseconds, set
	 * from the system property named by DEBUG_LONGRUNNING_LISTENER.
	 */
	private static long LOG_LONGRUNNING_LISTENER = -1L;
	private static final String DEBUG_LONGRUNNING_LISTENER = "LogMDFListenerLongerThan";

	private Set<IMDFNameProvider> _mdfNameProviders;

    /**
     * Returns, across every instance of the reusable container found by rootTypeUUID, the element
     * whose type UUID equals the object part of the composed UUID; instances without such an
     * element add nothing. With no container for rootTypeUUID, it logs the calling frame and
     * returns an empty set.
     */
    @Override
    public Set<MDFObject> getReusesByUUID(final String rootTypeUUID, final String composedUUIDText) {
        final Set<MDFObject> result = new HashSet<MDFObject>();
        final MContainerType reusableContainer = getReusableContainerByUUID(rootTypeUUID);
        if (reusableContainer == null) {
            StackTraceElement callingElement = null;
            final StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            if ((stackTrace.length > 0)) {
                // Starts at index 1 to skip the getStackTrace frame and stops at the first frame
                // outside this class. If every frame belongs to this class, the last one inspected
                // is reported.
                for (int i = 1; i < stackTrace.length; i++) {
                    callingElement = stackTrace[i];
                    if (!callingElement.getClassName().equals(MDFOutermostPackageImpl.class.getCanonicalName())) {
                        break;
                    }
                }
            }
            Log.errorMessage("No container found for root-type-UUID: {0}. Perhaps the element with this UUID is no root-element or no element with this UUID exists\n\t{1}", rootTypeUUID, callingElement);
            // An immutable empty set, so callers must not add to the result in this case.
            return Collections.emptySet();
        }
        final Collection<MContainerInstance> instances = reusableContainer.<MContainerInstance>mdfGetInstances();
        // Only the object part of the parsed UUID is used for the lookup in each instance.
        final ComposedUUID cuuid = ComposedUUIDParser.parseComposedUUID(composedUUIDText);
        for (final MContainerInstance cc : instances) {
            final MDFObject mdfObjectInstance = cc.mdfGetElementByTypeUUID(cuuid.getObjectUUID());
            if (mdfObjectInstance != null) {
                result.add(mdfObjectInstance);
            }
        }
        return result;
    }

    @Override
	public final MDFObject getElementByXmiId(String xmiId) {
		return getXMIID2MDFObject().get(xmiId);
	}

    /**
     * Mirrors getElementsByUUID with xmi-ids as keys. Known ones are returned directly, missing
     * ones are batch-loaded when dynamic loading is on and a load service exists, and anything
     * still missing is left out.
     */
    @Override
	public final Set<MDFObject> getElementsByXMIID(Set<String> xmids) {
		Set<MDFObject> returnValue = new HashSet();
		if (isDynamicLoadEnabled()) {
			Set<MDFObjectProxy> proxies = new HashSet();
			for (String xmiid: xmids) {
				MDFObject object = _xmiid2element.get(xmiid);
				if (object == null && getDB().getDynamicLoadService() != null) {
					// The proxy carries only the xmi-id; its UUID slot is null.
					proxies.add(new MDFObjectProxy(null, xmiid));
				} else if (object != null) {
					returnValue.add(object);
				}
			}
			
			// Offline, nothing is loaded. The refusal goes to the refused-action listeners with a
			// null source because it concerns a batch, not one object.
			if (!proxies.isEmpty() && getDB().isInOfflineMode()) {
				fireRefuseDueNoDynamicLoadInOffline(null);
			} else if (!proxies.isEmpty() && getDB().getDynamicLoadService() != null) {
				getDB().getDynamicLoadService().loadMDFObjectProxies(null, proxies.toArray(new MDFObjectProxy[proxies.size()]));
			}
			
			for (MDFObjectProxy proxy: proxies) {
				MDFObject object = _xmiid2element.get(proxy.getXmiid());
				if (object != null) {
					returnValue.add(object);
				}
			}
			return returnValue;
		} else {
			for (String xmi: xmids) {
				MDFObject object = _xmiid2element.get(xmi);
				if (object != null) {
					returnValue.add(object);
				}
			}
			return returnValue;
		}
	}
	
	/**
	 * Returns a java.util.Map which contains MDFObject refernces to MDFObjects
	 * currently loaded in memory. The keys in the map are the xmi-id's of the 
	 * MDFObjects associated with this key.
	 */
    @Override
	public Map<String, MDFObject> getXMIID2MDFObject() {
		// A read-only view over the live map, so later enlistments show through, but callers
		// cannot add or remove entries through it.
		return Collections.unmodifiableMap(_xmiid2element);
	}
	
	/**
	 * Returns a java.util.Map which contains MDFObject refernces to MDFObjects
	 * currently loaded in memory. The keys in the map are the object-uuid's of the 
	 * MDFObjects associated with this key.
	 */
    @Override
	public Map<String, MDFObject> getUUID2MDFObject() {
				return Collections.unmodifiableMap(_uuid2element);
	}	    	

	@Override
	public final void addUndoManager(MDFUndoManager undoManager) throws TooManyListenersException{
		// A second, non-equal manager is refused while one is assigned. The same manager (by
		// equals) may be added again, and passing null clears the slot. Example: with A assigned,
		// addUndoManager(B) throws and A stays, while addUndoManager(null) leaves no manager.
		if (undoManager != null && _undoManager != null
			&& !undoManager.equals(_undoManager)) {
			throw new TooManyListenersException("only one undo manager is allowed");
		}
		_undoManager = undoManager;
		
	}
	
	@Override
	public final void removeUndoManager(MDFUndoManager undoManager) {
		// Compares by identity. On a mismatch the current manager stays, and the error plus a
		// stack dump identify the caller.
		if (undoManager == _undoManager) {
			_undoManager = null;
		} else {
			Log.errorMessage("unable to remove undo-manager as it does not match the currently assigned one", new Object [] {});
			Thread.dumpStack();
		}
	}

	/**
	 * Returns the undo/redo manager for this package.
	 * @return The undo manager, or null if none is assigned
	 */
	public final MDFUndoManager getUndoManager(){
		return _undoManager;
	}

	// ---------------- handling of events ----------------
	public final void flushEvents(GProgressMonitor monitor) {
			// Delivers queued work in two phases. First, if sync-context-only listeners exist, the
			// collected artifacts and move pairs go to each listener, looping because listeners
			// may register more while they run. Then the event queue is drained round by round.
			// Each round swaps the live list for a fresh one before calling anybody, so anything
			// queued during delivery lands in the next round rather than in the list being
			// iterated.
			if (_syncContextOnlyListeners != null) {
					while (!_syncContextOnlyArtifacts.isEmpty() || !_artifactsMovedInContext.isEmpty()) {
							List<MDFObject> localArtifacts = _syncContextOnlyArtifacts;
							_syncContextOnlyArtifacts = new ArrayList();
					
							List<Pair<MDFObject, MDFObject>> localMoveInContext = _artifactsMovedInContext;
							_artifactsMovedInContext = new ArrayList();
					
							for (MDFSyncContextOnlyListener listener: _syncContextOnlyListeners) {
									listener.contextOnlySyncOccured(localArtifacts);
									listener.moveInContext(localMoveInContext); 
							}
					}
			}
		
			while ( _events.size() != 0) {
					List<MDFFeatureEvent> localEvents = _events;
					_events = new ArrayList();
					int eventCount = localEvents.size();

					final List<MDFSummarizableFeatureListener> localSummarizableListener;
					// While the undo manager undoes or redoes, the summarized notifications run in
					// full read-only mode, so the listeners cannot change the model in response.
					if (_undoManager != null && (_undoManager.isUndoing() || _undoManager.isRedoing())) {
							final int unscaledEventCount = eventCount;
							localSummarizableListener = runInFullReadOnlyMode(new ICallable<List<MDFSummarizableFeatureListener>, RuntimeException>() {
									public List<MDFSummarizableFeatureListener> call() {
											return fireSummarizedEvents(unscaledEventCount, localEvents);
									}
									
							});
					} else {
							localSummarizableListener = fireSummarizedEvents(eventCount, localEvents);
					}

					// Scales progress reporting to about 100 ticks. Example: 250 events give
					// modulo 2 and a task size of 125, and worked(1) is called for events 0, 2, 4
					// … 248, which is 125 times. With 80 events, modulo stays 1 and each event is
					// reported.
					int count = 0;
					int modulo = 1;
					if (eventCount > 100) {
							modulo = eventCount / 100;
							eventCount /= modulo;
					} 
					monitor.beginTask("", eventCount);
					// Collects, for each summarizable listener reached through the element, class
					// or package listener lists, the events meant for it. Each such listener is
					// then informed once after all events of the round.
					MultiValueMap summarizableOnObject = new MultiValueMap();
					for (final MDFFeatureEvent event: localEvents) {
							// The read-only wrapping is decided per event from the flags
							// scheduleEvent stored, not from the undo manager's current state.
							if (event.isCausedByUndo() || event.isCausedByRedo()) {
									runInFullReadOnlyMode(new ICallable<Void, RuntimeException>() {     
													public Void call() {
															internalFireEvent(localSummarizableListener, event, (AbstractMultiValueMap) summarizableOnObject);
															return null;
													}
									});
							} else {
									internalFireEvent(localSummarizableListener, event, (AbstractMultiValueMap) summarizableOnObject);
							}

							if (count % modulo== 0) {
									monitor.worked(1);
							}
							count++;	
					}
					
					// Runs after the loop so that each collected summarizable listener sees the
					// complete set of its events for this round.
					fireSummarizableOnObjectEvents(summarizableOnObject);


					// beginTask and done bracket one round; when listeners queue new events, the
					// monitor sees another task for the next round.
					monitor.done();

			}
	}

	private void fireSummarizableOnObjectEvents(final AbstractMultiValueMap<MDFSummarizableFeatureListener, MDFFeatureEvent, List<MDFFeatureEvent>> summarizableOnObject) {
			if (!summarizableOnObject.keySet().isEmpty()) {
					// Same read-only rule as for the other listeners: these calls are wrapped in
					// runInFullReadOnlyMode only while the undo manager undoes or redoes.
					if (_undoManager == null || (!_undoManager.isUndoing() && !_undoManager.isRedoing())) {
							for (MDFSummarizableFeatureListener listener: summarizableOnObject.keySet()) {
									List<MDFFeatureEvent> events = summarizableOnObject.get(listener);
									fireSummarizedEvents(listener, events);
							}	
					} else {
							runInFullReadOnlyMode(new ICallable<Void, RuntimeException>() {

											public Void call() {
													for (MDFSummarizableFeatureListener listener: summarizableOnObject.keySet()) {
															List<MDFFeatureEvent> events = summarizableOnObject.get(listener);
															fireSummarizedEvents(listener, events);
													}
													return null;
											}
									});
					}
			}
	}


	/**
	 * Informs, in this order: the element listeners of the source's meta class, the source's own
	 * feature listeners, the package-level listeners, and finally the summarizable listeners that
	 * asked for single events. Only the first two pass summarizableOnObject, so summarizable
	 * listeners found there are deferred into the map instead of being called now.
	 */
	public void internalFireEvent(
					List<MDFSummarizableFeatureListener> localSummarizableListener, 
					MDFFeatureEvent event,
					AbstractMultiValueMap<MDFSummarizableFeatureListener, MDFFeatureEvent, List<MDFFeatureEvent>> summarizableOnObject) {
			// Every event source must be an MDFFeaturedImpl, since its feature listeners are read
			// through that class; any other source fails the cast.
			final MDFFeaturedImpl eventSource = (MDFFeaturedImpl) event.getSource();
			
			if (eventSource instanceof RefObject) {
					RefClass mc = ((RefObject)eventSource).refGetClass();
					if (mc instanceof MDFFeaturedImpl) {
							fireEvents(event, 
											((MDFFeaturedImpl)mc).mdfGetElementListeners(), summarizableOnObject); 
					}
			}

			fireEvents(event, eventSource.mdfGetFeatureListeners(), summarizableOnObject);  
								fireEvents(event, mdfGetFeatureListeners());
								fireEvents(event, localSummarizableListener);
			}

	/**
	 * Decides, for each registered summarizable listener, how it hears about this round of
	 * eventCount events. Above the listener's maximum it only gets the count. Otherwise it gets
	 * the whole list if it supports lists, or is returned so internalFireEvent calls it per event.
	 * Example: a maximum of 50 and 120 events give summarizedEventsOccured(120). A listener that
	 * throws is logged, and the rest are still informed.
	 */
	private List<MDFSummarizableFeatureListener> fireSummarizedEvents(
					int eventCount, List<MDFFeatureEvent> localEvents) {
			List<MDFSummarizableFeatureListener> returnValue = new ArrayList();
		for (MDFSummarizableFeatureListener listener: getClonedSummarizableListenerList()) {
					try {
							if (eventCount > listener.getMaximumAllowedSingleEvents()) {
									listener.summarizedEventsOccured(eventCount);
							} else if (listener.supportsProcessingEventLists()){
									listener.eventsOccured(localEvents);
							} else {
									returnValue.add(listener);
							}
					} catch (Throwable e) {
							Log.logException("error while informing listener {0}", 
											e, listener.getClass().getName());
					}
		}
		return returnValue;
	}
	
	
	/**
	 * Same three-way choice as above, applied to the events collected for one listener. The
	 * per-event fallback calls fireEvents with a one-element list and no map, so the events go
	 * straight to the typed callbacks.
	 */
	private void fireSummarizedEvents(MDFSummarizableFeatureListener listener, List<MDFFeatureEvent> events) {
			int eventCount = events.size();
			try {
					if (eventCount > listener.getMaximumAllowedSingleEvents()) {
							listener.summarizedEventsOccured(eventCount);
					} else if (listener.supportsProcessingEventLists()){
							listener.eventsOccured(events);
					} else {
							for (MDFFeatureEvent event: events) {
									fireEvents(event, Arrays.asList(new MDFSummarizableFeatureListener[] {listener}));
							}
					}
			} catch (Throwable e) {
					Log.logException("error while informing listener {0}", 
									e, listener.getClass().getName());
			}
	}

	
	private ArrayList<MDFSummarizableFeatureListener> getClonedSummarizableListenerList() {
		ArrayList<MDFSummarizableFeatureListener> clonedSummarizableListener;
		synchronized (this) {
			// Cloned under this package's monitor, the same one addMDFFeatureListener and
			// removeMDFFeatureListener hold, so the loop iterates a stable copy.
			clonedSummarizableListener	= (ArrayList<MDFSummarizableFeatureListener>) _summarizableListener.clone();
		}
		return clonedSummarizableListener;
	}

	private void fireEvents(MDFFeatureEvent event, List<?> listeners) {
		fireEvents(event, listeners, null);
	}
	
	/**
	 * A null list is ignored. An exception from one listener is logged and printed, and the loop
	 * goes on with the next, so one failing listener does not stop delivery to the others.
	 */
	private void fireEvents(MDFFeatureEvent event, List<?> listeners, AbstractMultiValueMap<MDFSummarizableFeatureListener, MDFFeatureEvent, List<MDFFeatureEvent>> summarizableOnObject) {
		if (listeners == null) {
			return;
		}
		
		long millis = -1;
		for (Object listenerObject: listeners) {
			if (LOG_LONGRUNNING_LISTENER != -1L) {
				millis = System.currentTimeMillis();
			}
					
			MDFFeatureListener listener = (MDFFeatureListener) listenerObject;
			try{
					// When a map is given, summarizable listeners are only collected here and
					// called later by fireSummarizableOnObjectEvents.
					if (summarizableOnObject != null && listener instanceof MDFSummarizableFeatureListener) {
							summarizableOnObject.put((MDFSummarizableFeatureListener) listener, event);
					} else {
							// Type 1 goes to created, type 0 to removed, and the listed types to
							// propertyChanged. Any other type is logged as a bad event and no
							// callback is made.
							switch( event.getType()) {
									case 2 :
									case 5 :
									case 6 :
									case 7 :
									case 8 :
									case 10 :
											listener.propertyChanged(event);
											break;
									case 1 :
											listener.created(event);
											break;
									case 0 :
											listener.removed(event);
											break;
									default:
								Log.errorMessage("bad event: " + event.getType(), new Object[] {});
									break;
							}
					}
			}catch(Exception e){
					Log.logException("Exception while fireing propertyChange to listener " + listener
									, e);
					e.printStackTrace();
			}
			
			// Measured only when a threshold is configured; the elapsed time covers this one
			// listener's callback.
			if ( LOG_LONGRUNNING_LISTENER != -1L) {
								millis = System.currentTimeMillis() - millis;
								if (millis > LOG_LONGRUNNING_LISTENER) {
										String text ="The MDFFeatureListener ''{0}'' took a very long time ({1} ms) for this event: {2}";
										Log.printInfoText(text, listener, millis, event);
								}
			}
		}
	}
	
	
	/**
	 * Registers a listener for events; summarizable listeners are kept in their own list,
	 * other listeners are added only once.
	 * @param listener Additional listener for events
	 */
   @Override
   public final synchronized void addMDFFeatureListener(MDFFeatureListener listener){
	   // Summarizable listeners have their own list and are added without a duplicate check, so
	   // adding one twice informs it twice. Ordinary listeners are added at most once.
	   if (listener instanceof MDFSummarizableFeatureListener) {
		   _summarizableListener.add((MDFSummarizableFeatureListener) listener);
	   } else {
		   if (!_listeners.contains(listener)) {
			   // Copy on write: a view handed out by mdfGetFeatureListeners still wraps the old
			   // list, so the new listener goes into a fresh copy and the cached view is dropped.
			   if (_listenersUCcopy != null) {
				   _listenersUCcopy = null;
				   _listeners = new ArrayList(_listeners);
			   }
			   _listeners.add(listener);
		   }
	   }
   }

	@Override
	public final void addMDFRefusedActionListener(IMDFRefusedActionListener listener) {
		// Every refused-action listener list is guarded by the list itself. The fire methods
		// dispatch over a copy from createListenerCopy, so a listener may add or remove listeners
		// while it is being called.
		synchronized (_mdfRefusedActionListener) {
			_mdfRefusedActionListener.add(listener);
		}
	}
	
	@Override
	public final void removeMDFRefusedActionListener(IMDFRefusedActionListener listener) {
		synchronized (_mdfRefusedActionListener) {
			_mdfRefusedActionListener.remove(listener);
		}
	}
	
	@Override
	public final boolean hasMDFRefusedActionListener(IMDFRefusedActionListener listener) {
		synchronized (_mdfRefusedActionListener) {
			return _mdfRefusedActionListener.contains(listener);
		}
	}

	/**
	 * One action object is created and shared by all listeners; none is created when no listener
	 * is registered.
	 */
	protected void fireRefuseActionAttributeChange(MDFObject source,String attributeName, RefuseReason reason) {
		IMDFRefusedActionListener[] array = createListenerCopy();
		if (array.length > 0) {
			MDFRefusedFeatureChangeAction action = new MDFRefusedFeatureChangeAction(source,attributeName);
			for (IMDFRefusedActionListener listener: array) {
				listener.refusedFeatureChange(action, reason);
			}
		}
	}	

	protected void fireRefuseActionAttributeAccess(MDFObject source,String attributeName) {
		IMDFRefusedActionListener[] array = createListenerCopy();
		if (array.length > 0) {
			MDFRefusedFeatureAccessAction action = new MDFRefusedFeatureAccessAction(source,attributeName);
			for (IMDFRefusedActionListener listener: array) {
				listener.refusedFeatureAccess(action);
			}	
		}
	}	

	protected void fireRefuseActionNotLocked(MDFObject source) {
		IMDFRefusedActionListener[] array = createListenerCopy();
		if (array.length > 0) {
			final MDFRefusedMissingLockAction action = new MDFRefusedMissingLockAction(source);
			for (IMDFRefusedActionListener listener: array) {
				listener.refusedDueMissingLock(action);
			}	
		}
	}	

	protected void fireRefuseActionNotSharedLocked(MDFObject source) {
		IMDFRefusedActionListener[] array = createListenerCopy();
		if (array.length > 0) {
			final MDFRefusedMissingSharedLockAction action = new MDFRefusedMissingSharedLockAction(source);
			for (IMDFRefusedActionListener listener: array) {
				listener.refusedDueMissingSharedLock(action);
			}	
		}
	}	

	protected void fireRefuseActionReadOnly(MDFObject source) {
		IMDFRefusedActionListener[] array = createListenerCopy();
		if (array.length > 0) {
			MDFRefusedReadOnlyAction action = new MDFRefusedReadOnlyAction(source);
			for (IMDFRefusedActionListener listener: array) {
				listener.refusedDueReadOnly(action);
			}	
		}
	}	

	protected void fireRefuseActionAlreadyDeleted(MDFObject source) {
		IMDFRefusedActionListener[] array = createListenerCopy();
		if (array.length > 0) {
			final MDFRefusedAlreadyDeletedAction action = new MDFRefusedAlreadyDeletedAction(source);
			for (IMDFRefusedActionListener listener: array) {
				listener.refusedDueAlreadyDeleted(action);
			}	
		}
	}
	
	protected void fireRefuseActionMetaClassAccess(MDFFeatured featured) {
		IMDFRefusedActionListener[] array = createListenerCopy();
		if (array.length > 0) {
			MDFRefusedMetaClassAccessAction action = new MDFRefusedMetaClassAccessAction(featured);
			for (IMDFRefusedActionListener listener: array) {
				listener.refusedMetaClassAccess(action);
			}	
		}
	}

	protected void fireRefuseActionObjectAccess(MDFObject object) {
		IMDFRefusedActionListener[] array = createListenerCopy();
		if (array.length > 0) {
			MDFRefusedObjectAccessAction action = new MDFRefusedObjectAccessAction(object);
			for (IMDFRefusedActionListener listener: array) {
				listener.refusedObjectAccess(action);
			}	
		}
	}
	
	protected void fireRefuseActionObjectAccess(AbstractMDFObjectProxy proxy) {
			IMDFRefusedActionListener[] array = createListenerCopy();
			if (array.length > 0) {
					MDFRefusedObjectProxyAccessAction action = new MDFRefusedObjectProxyAccessAction(proxy);
					for (IMDFRefusedActionListener listener: array) {
							listener.refusedObjectAccess(action);
					}	
			}
	}

	protected void fireRefuseActionMetaClassChange(MDFObject source) {
		IMDFRefusedActionListener[] array = createListenerCopy();
		if (array.length > 0) {
			MDFRefusedMetaClassChangeAction action = new MDFRefusedMetaClassChangeAction(source);
			for (IMDFRefusedActionListener listener: array) {
				listener.refusedMetaClassChange(action);
			}	
		}		
	}
	
	protected void fireRefuseActionObjectChange(MDFObject source) {
		IMDFRefusedActionListener[] array = createListenerCopy();
		if (array.length > 0) {
			MDFRefusedObjectChangeAction action = new MDFRefusedObjectChangeAction(source);
			for (IMDFRefusedActionListener listener: array) {
				listener.refusedObjectChange(action);
			}	
		}
	}

	/**
	 * getElementsByUUID and getElementsByXMIID call it with a null source, since the refused load
	 * concerns a batch. The dispatch loop takes its own copy of the listener list.
	 */
	protected void fireRefuseDueNoDynamicLoadInOffline(MDFObject source) {
		IMDFRefusedActionListener[] array = createListenerCopy();
		if (array.length > 0) {
			MDFRefusedNoDynamicLoadInOfflineAction action = new MDFRefusedNoDynamicLoadInOfflineAction(source);
			for (IMDFRefusedActionListener listener: createListenerCopy()) {
				listener.refusedDueNoDynamicLoadInOffline(action);
			}	
		}		
	}


	/**
	 * Copies the list under its own lock so that dispatch runs without holding it.
	 */
	private IMDFRefusedActionListener[] createListenerCopy(){
		IMDFRefusedActionListener copy[];

		synchronized (_mdfRefusedActionListener) {
			copy = _mdfRefusedActionListener.toArray(new IMDFRefusedActionListener[_mdfRefusedActionListener.size()]);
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

	/**
	 * Unlike the refused-action methods, it does not check for an empty copy first; with no
	 * listeners the loop simply does nothing.
	 */
	protected void fireInvalidUndoRedoAction(MDFObject object, IMDFInvalidUndoRedoActionListener.ErrorType errorType){
		IMDFInvalidUndoRedoActionListener copy[] = createInvalidUndoRedoListenerCopy();

		for (IMDFInvalidUndoRedoActionListener actionListener : copy) {
			actionListener.invalidUndoRedoAction(object, errorType);
		}
	}

	private IMDFInvalidUndoRedoActionListener[] createInvalidUndoRedoListenerCopy(){
		IMDFInvalidUndoRedoActionListener copy[];

		synchronized (_mdfUndoRedoActionListener) {
			copy = _mdfUndoRedoActionListener.toArray(new IMDFInvalidUndoRedoActionListener[_mdfUndoRedoActionListener.size()]);
		}

		return copy;
	}


	@Override
	public final synchronized void removeMDFFeatureListener(MDFFeatureListener listener) {
		// Copy on write as in addMDFFeatureListener; removing a listener that is not registered
		// changes nothing.
		if (listener instanceof MDFSummarizableFeatureListener) {
			_summarizableListener.remove(listener);
		} else {
			if (_listenersUCcopy != null) {
				_listenersUCcopy = null;
				_listeners = new ArrayList<MDFFeatureListener>(_listeners); // own copy
			}
			_listeners.remove(listener);
		}
	}

	@Override
	public RefEnum forName(String classname, String fieldname) {
		// The base class always throws; a subclass acting as the outermost extent provides the
		// real lookup.
		throw new RuntimeException("This package is not outermost extent");
	}

	protected final boolean needEvent() {
		// Read without the package monitor; it only tells whether creating an event is worth doing
		// at that moment.
		return _listeners.size() > 0 || _summarizableListener.size() > 0;
	}

	final void enlistElementWithUUID(MDFObject mdfobj) {
		String uuid = mdfobj.mdfGetUUID();
		// Elements without a UUID are not indexed. The put runs with this thread's rights
		// management flag switched off and restored afterwards.
		if (uuid != null) {
			addToMapAuthorityDisabled(_uuid2element, uuid, mdfobj);
		}
	}

	final void delistElementWithUUID(MDFObject mdfobj) {
		String uuid = mdfobj.mdfGetUUID();
		// An element without a UUID was never indexed, so there is nothing to remove.
		if (uuid != null) {
			removeFromMapAuthorityDisabled(_uuid2element, uuid);
		}
	}

	public final void enlistElementWithXmiId(MDFObjectImpl elementToAffiliate) {
		String key = elementToAffiliate.mdfGenXmiId();

		// mdfGenXmiId may return null, in which case the element is not indexed by xmi-id.
		if (key == null) {
			return;
		}

		addToMapAuthorityDisabled(_xmiid2element, key, elementToAffiliate);
	}

	public final void delistElementWithXmiId(MDFObjectImpl elementToAffiliate) {
		// The xmi-id is generated again for the removal; an element without one was never indexed.
		if (elementToAffiliate.mdfGenXmiId() != null) {
			removeFromMapAuthorityDisabled(_xmiid2element, elementToAffiliate.mdfGenXmiId());
		}
	}

	final void containerChanged(MDFObject element) {
		// Removed elements are skipped; for all others the rights management cache is invalidated.
		if (!element.refIsRemoved()) {
			element.invalidateRightsManagementCache();
		}
	}

	final synchronized List<MDFFeatureListener> mdfGetFeatureListeners() {
		if (_listenersUCcopy == null) {
			// The same view is reused until the next add or remove replaces _listeners and clears
			// it.
			_listenersUCcopy = Collections.unmodifiableList(_listeners);
		}
		return _listenersUCcopy;
	}

	final void addRoot(MDFObject element) {
		synchronized (_rootsSync) {
			// The counter only grows for elements that were not roots yet.
			if (_roots.add(element)) {
				_temporaryMaxRootCount++;
			}
		}
	}

	final void removeRoot(MDFObject element) {

		synchronized (_rootsSync) {
			// Leaves the set alone unless it has shrunk below 8 after once holding 8 or more
			// roots; then it is rebuilt as a new set and the counter is reset. Example: after 100
			// roots are added and removals bring the size to 7, the set is copied and the counter
			// becomes 7. A further removal to 6 only lowers the counter to 6.
			if (!_roots.remove(element)) {
				return;
			}

			if (_roots.size() >= 8) {
				return;
			}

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
			// Keyed by the version object. Storing a second parent for the same object replaces
			// the first and logs an error.
			Pair<MDFFeatured, String> oldParentPair = _tempLastParentObject.put(version, new Pair<MDFFeatured, String>(parentObject, (version).mdfGetImmediateCompositeAttribute()));
			if (oldParentPair != null) {
				Log.errorMessage("parent already stored!", new Object[0]);
			}
		}
	}

	public Pair<MDFFeatured, String> getLastParentObject(
			MDFObject virtualVersionParent) {
		synchronized (_tempLastParentObjectSyncer) {
			// Null when nothing was stored for the object or it has been removed.
			return _tempLastParentObject.get(virtualVersionParent);
		}
	}

	public void removeLastParentObject(MDFObject object) {
		synchronized (_tempLastParentObjectSyncer) {
			_tempLastParentObject.remove(object);
		}
	}

	final void enlistUndo(MDFFeatured mdfobj, Method undoMethod, Object[] undoArgs, Method redoMethod,
			Object[] redoArgs) {
		// _undoManager must be assigned, since it is used without a null check.
		_undoManager.enlistUndo(new FeatureMethodUndoableAction(mdfobj, undoMethod, undoArgs, redoMethod,
				redoArgs));
	}

	final void enlistUndo(MDFFeatured mdfobj, MDFListImpl listForVersioning, Method undoMethod, Object[] undoArgs, Method redoMethod,
			Object[] redoArgs) {
		// The action's target is the list, so the undo and redo methods are invoked on the list.
		// The featured object is passed along but not kept by the action.
		_undoManager.enlistUndo(new FeatureMethodUndoableAction(mdfobj, listForVersioning, undoMethod, undoArgs, redoMethod,
				redoArgs));
	}


	final void enlistObjectStatusFlagUndo(CheckoutStatusObject mdfobj, int flag, boolean undoValue, boolean redoValue) {
		// Recorded only when an undo manager exists, the flag's value really changes, and the flag
		// is among those considered for undo. Example: with only flag A considered, a change of
		// flag B leaves no undo entry.
		if (_undoManager != null&& undoValue != redoValue && FlagUtils.hasFlag(_objectStatusFlagConsideredForUndo, flag)) {
			_undoManager.enlistUndo(new FlagUndoableAction(mdfobj, flag, undoValue, redoValue));
		}
	}
	
	/**
	 * Variant whose action first checks whether its target was removed. If it was, undo or redo is
	 * skipped and the invalid undo/redo listeners are told instead.
	 */
	public void enlistUndo(MDFFeatured mdfobj, Method undoMethod, Object[] undoArgs, Method redoMethod,Object[] redoArgs, boolean checkSourceOnUndo, boolean checkSourceOnRedo) {
		_undoManager.enlistUndo(new FeatureMethodUndoableAction(mdfobj, undoMethod, undoArgs, redoMethod,redoArgs, checkSourceOnUndo, checkSourceOnRedo));
	}

	/**
	 * Restores one status flag on the holder to its value before the change (undo) or after it
	 * (redo).
	 */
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
		boolean acquired = false;
		try {
			// Threads that neither own the transaction nor are registered for it must obtain the
			// repository lock within one second before counting. The lock is released again in
			// finally, so it only acts as a gate against a thread holding it elsewhere. On timeout
			// the threads are dumped and RepositoryLockedException is thrown without counting.
			if (!currentThreadBelongsToTransactionThread() && !currentThreadIsRegistered()) {
				acquired = _repositoryLock._lock.tryLock(1, TimeUnit.SECONDS);

				if (!acquired) {
					Log.dumpThreads();
					throw new RepositoryLockedException("Repository was locked more than 1 second. Abording operationStarted(). Details: transaction-uuid ="+_transactionUUID+", collecting-uuid = "+_collectingTransactionUUID+", threads' uuid = "+_threadUUID.get(), this);
				}
			}

			if (_transactionThread != null){
			    Thread.currentThread();
			}
			// The counter is shared by all threads; for gated threads the increment happens while
			// the lock is held.
			++_operationDepthCount;
		} catch (InterruptedException e) {
			throw new RepositoryLockedException("Interruption during wait for repository lock. Aborting operationStarted()", this, e);
		} finally {
			if (acquired) {
				_repositoryLock._lock.unlock();
			}
		}
	}

	public final void operationFinished() {
		operationFinished(new NullProgressMonitor2());
	}

	private boolean transactingIsCurrentThread() {
		// _transactionThread must be non-null here; callers check it or _transactionUUID first.
		return _transactionThread.equals(Thread.currentThread());
	}

	public boolean currentThreadIsRegistered() {
		// True when this thread registered the UUID currently set by
		// registerMainOperationTransactionUUID.
		if(_collectingTransactionUUID != null && _collectingTransactionUUID.equals(_threadUUID.get())){
			return true;
		}
		return false;
	}

	public boolean currentThreadBelongsToTransactionThread() {
		synchronized (_transactionUUIDsync) {
			// A thread belongs to the transaction if it owns it or has registered the running
			// transaction's UUID for itself, which lets helper threads take part.
			if (_transactionUUID != null && 
					(transactingIsCurrentThread() || _transactionUUID.equals(_threadUUID.get()))){
				return true;
			}
		}
		return false;
	}

	/**
	 * Opens or joins the current thread's transaction and returns its UUID. The first call creates
	 * a new UUID with a recursion count of 1, and each nested call from the owner thread adds one.
	 * Any other thread gets null and nothing changes; a warning is logged unless that thread is
	 * registered for the transaction. runTransactional ignores the result, so such a caller still
	 * runs its code.
	 */
	private String startTransaction(IAdaptable adapter){

		synchronized (_transactionSync) {
			if (!(_transactionThread == null || transactingIsCurrentThread() || currentThreadIsRegistered() || currentThreadBelongsToTransactionThread())) {
				Log.warning(	"Two threads try to change {3} simultaniously: Thread 1: {0} Thread 2: {1}. Lock-Variable = {2}",
						new Object[]{_transactionThread,
						Thread.currentThread().getName(),
						_transactionSync,
						getClass().getSimpleName()});
			}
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

	/**
	 * Only the owner thread counts down. When the count reaches 0, the transaction is closed and
	 * the visitor changes deferred during it are applied. Registrations are applied before
	 * deregistrations, so a UUID registered and deregistered in the same transaction ends up
	 * removed after getting both callbacks. Locks are taken in the order _transactionSync,
	 * _deltamodelTransactionSync, _transactionUUIDsync.
	 */
	private void stopTransaction(IAdaptable adapter){
		synchronized (_transactionSync) {
			if (_transactionThread != null) {
				Thread.currentThread();
			}
			if (_transactionThread != null && _transactionThread == Thread.currentThread()) {
				--_transactionRecursionCount;
				if (_transactionRecursionCount == 0) {
					synchronized (_deltamodelTransactionSync) {
						synchronized (_transactionUUIDsync) {
							_transactionThread = null;
							_transactionUUID = null;
						}
						
						// apply the visitor registrations and deregistrations collected during the transaction
						assertNoIterationOverModelChangeVisitorMap();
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

	private void assertNoIterationOverModelChangeVisitorMap() {
		// The flag can only be true on the iterating thread, because iteration holds
		// _deltamodelTransactionSync, which every caller of this method also holds.
		if(_iteratesOverDeltamodelMap){
			throw new UnsupportedOperationException("Change of model-change-visitor-map during iteration. This may lead into "+ConcurrentModificationException.class.getCanonicalName()+". Caller stack-trace:");
		}
	}

	/**
	 * Ends one nesting level. A finish at depth 1 does the end-of-operation work: instances with
	 * lost types are checked, changed files analyzed, structured sync checks run and, under
	 * IMMEDIATE, events flushed in full read-only mode. The depth stays 1 during that work, so
	 * operations started by listeners only nest to 2 and back without repeating it; the finally
	 * then sets it to 0. Other depths just decrement, and depths of 0 or below are logged and
	 * reset.
	 */
	public final void operationFinished(final GProgressMonitor monitor) {
		boolean releaseNeeded = false;

		try {
			if (!currentThreadBelongsToTransactionThread() && !currentThreadIsRegistered()) {
				// Same gate as in operationStarted, but a timeout only logs and the finish
				// proceeds without the lock.
				releaseNeeded = _repositoryLock._lock.tryLock(1, TimeUnit.SECONDS);
				if (!releaseNeeded) {
					Log.dumpThreads();
					RepositoryLockedException exception = new RepositoryLockedException("Repository was locked more than 1 second. Aborting operationFinished()", this);
					Log.errorMessageWithStacktrace(false, "Locked more than one Second", new Object[]{exception});
				}
			}

			if (_operationDepthCount <= 0) {
				Log.errorMessage( "Error in outermost-package''s operation-count-depth. Depth is at {0} and should be decremented again. Setting depth to 0.",
						new Object[]{_operationDepthCount});
				_operationDepthCount = 0;
			} else if (_operationDepthCount - 1 == 0) {

				// Swapped out first, so instances registered while this check runs go into the
				// fresh map.
				MultiValueMap lostTypeInstances = _instancesWithLostTypesDuringOperation;
				_instancesWithLostTypesDuringOperation = new MultiValueMap();

				for (MDFObjectWrapper artifact : (Collection<MDFObjectWrapper>) lostTypeInstances.keySet()) {
					// Without an open IgnoreCheckInStatesAndLocksEntry, the first instance with a
					// lost type aborts the operation. The depth is set to 0, and the exception
					// skips file analysis, sync checks and event flushing.
					if(_ignoreCheckInStatedAndLocksResult == null){
						_operationDepthCount = 0;
						throw new GIllegalOppositeObjectAccessException("Object is not checked-out.", artifact.getArtifact());
					}

					// Otherwise each such instance is recorded as needing CHECKED_OUT, unless
					// runWithIgnoreCheckinStatesInStorageForIllegalChanges is active.
					if (!(_ignoreCheckinStatesInStorageForIllegalChanges)) {
						_ignoreCheckInStatedAndLocksResult.registerState(artifact, ModifiableState.CHECKED_OUT);
					}
				}

				analyzeChangedFiles();	

				try {
					if (isStructuredSyncChecking() && !_structuredSyncArtifactsToCheck.isEmpty()) {
						ensureStructuredSyncServices();
						// Swapped before the checks, so artifacts registered by a checker go into
						// the next operation's map.
						Map<String, IMDFStructuredSyncCheckerArtifactSet> artifactsToCheck = _structuredSyncArtifactsToCheck;
						_structuredSyncArtifactsToCheck = new HashMap<String, IMDFStructuredSyncCheckerArtifactSet>();
						for (Map.Entry<String, IMDFStructuredSyncCheckerArtifactSet> entry : artifactsToCheck.entrySet()) {
							IMDFStructuredSyncChecker checker = _structuredSyncCheckers.get(entry.getKey());
							// A set whose checker cannot be found is skipped with a warning; its
							// artifacts are dropped together with the old map.
							if (checker == null) {
								Log.warning("No service to check structured sync changes for identifier " + entry.getKey() + " found", new Object[0]);
								continue;
							}

							checker.checkArtifactSet(entry.getValue());
						}
					}

					// Under any other policy the events stay queued for a later flushEvents call.
					if(_eventPolicy == EVENT_POLICY.IMMEDIATE ){
						runInFullReadOnlyMode(new ICallable<Void, RuntimeException>() {
                            @Override
                            public Void call() throws RuntimeException {
                                
                                flushEvents(monitor);
                                return null;
                            }
                        });
						
					}
				} finally {
					_operationDepthCount = 0;
					// Replaced rather than cleared, and only when something was recorded during
					// the operation.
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

			// At depth 0, threads waiting for the count to reach 0 are signalled. Signalling needs
			// the lock: it is used if already held, otherwise tried once without waiting, and on
			// failure only an error is logged.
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
		// The prohibited-change, undo, redo and merge flags are captured when the event is queued.
		// flushEvents later reads them to decide on read-only delivery.
		if (_prohibitedModelChange.get().booleanValue()) {
			event.setProhibitedModelChange(true);
		}

		if (_undoManager != null) {
			event.setCausedByUndo(_undoManager.isUndoing());
			event.setCausedByRedo(_undoManager.isRedoing());
			event.setCausedByMerging(_undoManager.isMerging());
		}
		// Appended without a lock; flushEvents swaps the list out before delivering.
		_events.add(event);
	}

	public void setIdMasterRepository(IXMIIDGenerator idGenerator) {
		_idMasterRepository = idGenerator;
		
		// Setting a non-null generator deletes every current root in context, iterating over the
		// getRoots snapshot rather than the live set.
		if(_idMasterRepository != null){
			for (MDFObject root : getRoots()) {
				root.mdfDeleteInContext();
			}
		}
	}

    @Override
    public final String generateXmiId() {
        if(_idMasterRepository != null){
            return _idMasterRepository.generateXmiId();
        }
        else{
            // Without a master generator, the next id comes from ScopeDisabledNextXmiIdCallable,
            // run with rights management off.
            return runAuthorityManagementDisabled(new ScopeDisabledNextXmiIdCallable(this));
        }
    }

	@Override
	public final String generateTemporaryXmiId() {
		// Produces "s0", "s1", … in call order; the counter belongs to this package and is never
		// reset.
		return new StringBuilder("s").append(_temporaryXmiIdAllocCounter++).toString();
	}

	@Override
	public String refNLSName(String key, String defaultValue) {
		// Lookup order: the local cache, then (once a bundle is loaded) the additional metamodel
		// texts, then the bundle itself. The bundle is searched for only once; if it is missing,
		// every key falls back. A key that cannot be resolved gets its default in brackets, and
		// that is cached too: key "k" with default "Name" yields "[Name]" from then on without
		// another warning.
		String result = _nlsMap.get(key);
		if (result != null) {
			return result;
		}
		if(_bundle == null) {
			if (_notYetTriedToLoadBundle) {
				INLSResolver resolver = new OSGiNLSResolver();
				// Needs _modelName to be set, which setModelAndVersionName does; the bundle lookup
				// uses the lowercased name.
				String localModelName = _modelName.toLowerCase();
				_bundle = resolver.getResourceBundle(localModelName, _versionName);
				if (_bundle != null) {
					_additionalMetamodelNLS = MetamodelNLSMetadataServiceHelper.getAdditionalMetamodelNLSMetadata(new MetamodelIdentifier(localModelName));
				} else {
					Log.warning("ResourceBundle not found! {0} {1}", localModelName, _versionName);
				}
				_notYetTriedToLoadBundle = false;
			}
		}
		if (_bundle != null) {
			try {
				if (_additionalMetamodelNLS != null) {
					result = _additionalMetamodelNLS.get(key);
				}
				// An additional text takes precedence. bundle.getString throws for a missing key,
				// and the catch below turns that into the bracketed fallback.
				if (result == null) {
					result = _bundle.getString(key);
				}
				_nlsMap.put(key, result);
				return result;
			} catch (Exception ex) {
				Log.warning("Resource file entry not found: {0} {1}", key, ex);
			}
		}
		result = new StringBuilder("[").append(defaultValue).append("]").toString();
		_nlsMap.put(key, result);
		return result;
	}

	@Override
	public boolean isCheckAccess(){

		// Checks stay on when either this thread's flag or the assure flag is set.
		if(_checkAccesses.get()||_assureCheckAccess.get()) {
			return true;
		}

		return false;
	}

	@Override
	public void setCheckAccess(boolean enabled){
		_checkAccesses.set(enabled);
	}
	@Override
	public boolean isAutomaticallyPropagateCheckinFromParent() {
		return _automaticallyPropagateCheckinFromParent.get();
	}

	@Override
	public void setAutomaticallyPropagateCheckinFromParent(boolean doIt) {
		_automaticallyPropagateCheckinFromParent.set(doIt);
	}
	public void setCheckLockState(boolean isCheckLockState){
		_checkLockState.set(isCheckLockState);
	}
	public boolean isCheckLockState(){
		return _checkLockState.get();
	}

	@Override
	public IMDFModelAccess<?, ?> getDB() {
		return _database;
	}

	@Override
	public void setDatabase(IMDFModelAccess<?, ?> database){
		// Setting the same database object again is a no-op.
		if (database==_database) {
			return;
		}

		_database = database;
	}

	
	protected MDFBaseObject createMetaObject(Class<?> metaObjectClass) {
		// The base class always throws; getMetaObject depends on a subclass that can create meta
		// objects.
		throw new RuntimeException("This package is not outermost extent");
	}
	
	@Override
	public MDFBaseObject getMetaObject(Class<?> metaModelObjectClass) {
		// Created on the first request for a class and cached under that class.
		MDFBaseObject metaObject = internalGetMetaObject(metaModelObjectClass);
		if (metaObject == null) {
			metaObject = createMetaObject(metaModelObjectClass);
			_metaObjects.put(metaModelObjectClass, metaObject);
		}
		return(metaObject);
	}
	
	public MDFBaseObject internalGetMetaObject(Class<?> metaModelObjectClass) {
		return(_metaObjects.get(metaModelObjectClass));
	}
	
	@Override
	public Class<? extends MDFObject> getInterfaceClassForMetaObjectProxyClass(Class<? extends RefClass> metaObjectProxyClass){
		// Cached per proxy class; the first miss asks the subclass hook.
		Class<? extends MDFObject> interfaceClass = _metaObjectProxyClass2InterfaceClass.get(metaObjectProxyClass);
		if (interfaceClass == null) {
			interfaceClass = createInterfaceClassForMetaObjectProxyClass(metaObjectProxyClass);
			_metaObjectProxyClass2InterfaceClass.put(metaObjectProxyClass, interfaceClass);
		}
		return (interfaceClass);
	}
										
	protected Class<? extends MDFObject> createInterfaceClassForMetaObjectProxyClass(Class<? extends RefClass> proxyClass) {
		throw new RuntimeException("This package is not outermost extent");
	}

	@Override
	public RefObject getMofMetaObject(final Class<?> metaModelObjectClass) {
		return getMetaObject(metaModelObjectClass).refMetaObject();
	}
	
	@Override
	public void setMetaModel(MDFOutermostPackage aMetaRepository){
		// Only the first non-null meta repository is taken; later calls are ignored, while null on
		// the first call throws. The meta repository then takes this package's model name and
		// version.
		if(_metaRepository == null) {
			if(aMetaRepository!=null) {
				_metaRepository = aMetaRepository;
				aMetaRepository.setModelAndVersionName(this);
			} else {
				throw new NullPointerException();
			}
		}
	}

	@Override
	public MDFOutermostPackage getMetaModel(){
		return _metaRepository;
	}

									 
	@Deprecated
	@Override
	public final RefObject getMofMetaObject(String outermostContents){
		// Scans the meta repository's roots for a RefObject whose "name" equals the argument,
		// returning null when no meta model is set or nothing matches. Matching roots are read as
		// MDFObjectImpl.
		if(_metaRepository != null) {
			for(Iterator<?> it = _metaRepository.getRoots().iterator(); it.hasNext();) {
				final Object el = it.next();
				if(el instanceof RefObject) {
					final RefObject obj = (RefObject) el;

					if(outermostContents.equals(((MDFObjectImpl) obj).mdfGetValue("name"))) {
						return obj;
					}
				}
			}
		}
		return null;
	}
										 
	@Deprecated
	@Override
	public final RefObject getMofMetaObject(String outermostContents, String level2Contents){
		// Each deeper overload resolves the parent path first and then searches that element's
		// "contents" for the next name. The parent must exist, because its value is read without a
		// null check.
		return lookup((Collection<?>) ((MDFObjectImpl) getMofMetaObject(outermostContents)).mdfGetValue("contents"), level2Contents);
	}
										 
	@Deprecated
	@Override
	public final RefObject getMofMetaObject(String outermostContents, String level2Contents, String level3Contents){
		return lookup((Collection<?>) ((MDFObjectImpl) getMofMetaObject(outermostContents, level2Contents)).mdfGetValue("contents"), level3Contents);
	}
										 
	@Override
	public final RefObject getMofMetaObject(String outermostContents, String level2Contents, String level3Contents, String level4Contents){
		return lookup((Collection<?>) ((MDFObjectImpl) getMofMetaObject(outermostContents, level2Contents, level3Contents)).mdfGetValue("contents"), level4Contents);
	}
										 
	@Deprecated
	@Override
	public final RefObject getMofMetaObject(String outermostContents, String level2Contents, String level3Contents, String level4Contents, String level5Contents){
		return lookup((Collection<?>) ((MDFObjectImpl) getMofMetaObject(outermostContents, level2Contents, level3Contents, level4Contents)).mdfGetValue("contents"), level5Contents);
	}
										 
	@Deprecated
	@Override
	public final RefObject getMofMetaObject(String outermostContents, String level2Contents, String level3Contents, String level4Contents, String level5Contents, String level6Contents){
		return lookup((Collection<?>) ((MDFObjectImpl) getMofMetaObject(outermostContents, level2Contents, level3Contents, level4Contents, level5Contents)).mdfGetValue("contents"), level6Contents);
	}
										 
	@Deprecated
	@Override
	public final RefObject getMofMetaObject(String outermostContents, String level2Contents, String level3Contents, String level4Contents, String level5Contents, String level6Contents, String level7Contents){
		return lookup((Collection<?>) ((MDFObjectImpl) getMofMetaObject(outermostContents, level2Contents, level3Contents, level4Contents, level5Contents, level6Contents)).mdfGetValue("contents"), level7Contents);
	}
										 
	@Deprecated
	@Override
	public final RefObject getMofMetaObject(final String[] contentsOfContainers){
		// Walks the path level by level and returns null for an empty array or as soon as a level
		// is not found. A one-name path gives the same result as the single-argument form.
		if(contentsOfContainers.length > 0) {
			RefObject o = getMofMetaObject(contentsOfContainers[0]);

			for(int i = 1; i < contentsOfContainers.length; i++) {
				o = lookup((Collection<?>) ((MDFObjectImpl) o).mdfGetValue("contents"), contentsOfContainers[i]);
				if(o == null) {
					// subelement not found
					break;
				}
			}
			return o;
		}

		return null;
	}

	/**
	 * MofContainer elements are skipped, and the first other RefObject with a matching "name" is
	 * returned; name must not be null.
	 */
	public static RefObject lookup(Collection<?> elements, String name) {
		for (Iterator<?> it = elements.iterator(); it.hasNext();) {
			Object el = it.next();
			if (el instanceof MofContainer) {
				continue;
			}
			if (el instanceof RefObject) {
				RefObject obj = (RefObject) el;
				if (name.equals(((MDFObjectImpl) obj).mdfGetValue("name"))) {
					return obj;
				}
			}
		}
		return null;
	}

	/**
	 * Counterpart of lookup that matches only MofContainer elements.
	 */
	public static MofContainer lookupContainer(Collection<?> elements, String name) {
		for (Iterator<?> it = elements.iterator(); it.hasNext();) {
			Object el = it.next();
			if (el instanceof MofContainer) {
				MofContainer obj = (MofContainer ) el;
				if (name.equals(((MDFObjectImpl) obj).mdfGetValue("name"))) {
					return obj;
				}
			}
		}
		return null;
	}

	public RefBaseObject getMetaObject(RefObject metaClass){
		throw new RuntimeException("This package is not outermost extent");
	}
										
	@Override
	public MDFObject create(final Class<?> clazz){
		throw new RuntimeException("This package is not outermost extent");
	}

										  
	@Override
	public MDFClass getMetaObjectProxyFromInterface(Class<? extends MDFObject> metadataInterface) {
		throw new UnsupportedOperationException("Not implemented here. Sub-class-mission.");
	}

	/**
	 * Replaces the given element by a new element with the target interface and copies all data
	 * of the original interface. The new element is put into the original element's place in its
	 * composite and keeps the original element's xmi id.
	 */
										
	private final MDFObject internalReplaceSingleObject(final MDFObject element, final Class<?> originalIntf, final Class<?> targetIntf){
		// Creates the replacement and copies the original's data for the original interface. It
		// then detaches the original from its composite while remembering its list position,
		// copies meta information, and deletes the original. Only after that does the new element
		// get the old xmi-id and type UUID, so the two elements never carry those ids at the same
		// time. The fresh UUID set here is overwritten by that last step.
		MDFObjectImpl newElement = (MDFObjectImpl) create(targetIntf);

		newElement.setUUID(UUIDFactory.createUUID());

		newElement.mdfReplaceData(element, originalIntf);

		MDFObjectImpl originalComposite = (MDFObjectImpl) element.refImmediateComposite();

		int originalPosition = -1;
		String oldCompositeAttribute = null;
		boolean addToCompositeCollection = false;

		if(originalComposite != null) {
			oldCompositeAttribute = element.mdfGetImmediateCompositeAttribute();
			Class<?> d = originalComposite.mdfGetFeatureType(oldCompositeAttribute);
			// Collection-valued owner features are detached now and the new element is added back
			// later. A single-valued feature is left alone and simply overwritten by mdfSetValue
			// at the end.
			if(Collection.class.isAssignableFrom(d)) {
				addToCompositeCollection = true;
				if(List.class.isAssignableFrom(d)) {
					List<?> parentList = (List<?>) originalComposite.mdfGetValue(oldCompositeAttribute);
					// Example: in a parent list [a, x, b] the original x sits at index 1, so the
					// replacement is inserted at index 1, giving [a, x', b]. For other collections
					// the position is not kept.
					originalPosition = parentList.indexOf(element);
					parentList.remove(originalPosition);
				}
				else {
					originalComposite.mdfRemoveValue(oldCompositeAttribute, element);
				}
			}
		}

		String keepXmiId = ((MDFObjectImpl) element).mdfGenXmiId();
		String keepUUID= ((MDFObjectImpl) element).mdfGetTypeUUID();

		MDFObjectUtil.copyAllPossibleMetainfos(newElement, element);

		element.mdfDeleteInContext();

		newElement.mdfSetXmiId(keepXmiId);
		newElement.mdfInternalSetUUID(keepUUID);
		// Put the new element into the right place.

		if(originalComposite != null && oldCompositeAttribute != null) {
			if(addToCompositeCollection) {
				if(originalPosition > -1) {
					((List<Object>) originalComposite.mdfGetValue(oldCompositeAttribute)).add(originalPosition, newElement);
				}
				else {
					originalComposite.mdfAddValue(oldCompositeAttribute, newElement);
				}
			}
			else {
				originalComposite.mdfSetValue(oldCompositeAttribute, newElement);
			}
		}

		return newElement;
	}

	/**
	 * Replaces the given object and all its reuses by new objects of type 'targetInterfaceClass'
	 * and returns the object replacing the given one.
	 */
	@Override
	public final MDFObject replaceObject(final MDFObject metaObject, final Class<?> sourceInterfaceClass, final Class<?> targetInterfaceClass) {
		// With checks on, the object and its composite, if any, must be checked out. The source
		// interface must be implemented by the object, must be a supertype of the target
		// interface, and must fit the owning feature (its element type for collections). Every
		// reuse of the object is then replaced with container sync disabled, and the replacement
		// of the given object itself is returned.
		if(isCheckAccess()
				&&(!metaObject.mdfIsCheckedOut()
						|| (metaObject.refImmediateComposite()!=null &&  !metaObject.refImmediateComposite().mdfIsCheckedOut())
						)
				)
		{
			throw new GIllegalModelAccessException("Element is not allowed to change, because it is checked in.", metaObject);
		}

		if(!sourceInterfaceClass.isAssignableFrom(metaObject.mdfGetInterfaceClass())) {
			throw new IllegalArgumentException(metaObject.mdfGetInterfaceClass().getName()+" does not support "+sourceInterfaceClass.getName());
		}

		if(!sourceInterfaceClass.isAssignableFrom(targetInterfaceClass)) {
			throw new IllegalArgumentException(targetInterfaceClass.getName()+" does not support "+sourceInterfaceClass.getName());
		}

		// The owning feature of the composite has to accept the source interface
		final MDFObjectImpl composite = (MDFObjectImpl) metaObject.refImmediateComposite();
		if(composite != null) {
			final String compositeAttribute = metaObject.mdfGetImmediateCompositeAttribute();
			Class<?> ownerFeatureType = composite.mdfGetFeatureType(compositeAttribute);
			// For collection features the element type is compared, not the collection type.
			if(Collection.class.isAssignableFrom(ownerFeatureType)) {
				ownerFeatureType = composite.mdfGetFeatureElementType(compositeAttribute);
			}
			if(!ownerFeatureType.isAssignableFrom(sourceInterfaceClass)) {
				throw new IllegalArgumentException("ownership would be broken as "+ownerFeatureType.getName()+" is not superclass of "+sourceInterfaceClass.getName());
			}
		}

		try {
			return this
					.runDisabledSyncContainers(new Callable<MDFObject>() {
						@Override
						public MDFObject call() throws Exception {
							final Set<MDFObject> reusedMetaObjects = MDFObjectUtil.getReUsesOfObject(metaObject);
							MDFObject returnValue = null;
							for (MDFObject reusedObject : reusedMetaObjects) {
								final MDFObject currentReturnActualReuse = internalReplaceSingleObject(reusedObject, sourceInterfaceClass, targetInterfaceClass);
								// Identity decides which replacement is returned; the other reuses
								// are replaced as a side effect.
								if (reusedObject == metaObject) {
									returnValue = currentReturnActualReuse;
								}
							}
							return (returnValue);
						}

					});
		} catch (Exception ex) {
			Log.logException("error while replacing object {0} from type {1} to {2}", ex, metaObject, sourceInterfaceClass, targetInterfaceClass);
			// Runtime exceptions are logged and rethrown; checked ones are logged and the method
			// returns null.
			if (ex instanceof RuntimeException) {
				throw((RuntimeException)ex);
			}
			return(null);
		}
	}

	@Override
	public String mdfGetMofName() {
		// The base class always throws. getMetaModelInfo, getMetaModelName, getMetaModelVersion,
		// setModelAndVersionName and the serialization methods call these name methods, so a
		// subclass has to override them.
		throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
	}

	@Override
	public String mdfGetModelName() {
		throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
	}

	@Override
	public String mdfGetModelVersion() {
		throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
	}

	@Override
	public String mdfGetMetaModelName() {
		throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
	}

	@Override
	public String mdfGetMetaModelVersion() {
		throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
	}

	public Class<?> getClassClass(RefObject object) {
		throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
	}

	public String getMetaModelInfo() {
		// Layout is mofName:hashCode modelName:modelVersion metaModelName:metaModelVersion; every
		// part except the hash code comes from the name methods above.
		return MessageFormat.format("{0}:{1} {2}:{3} {4}:{5}", mdfGetMofName(), this.hashCode(), mdfGetModelName(), mdfGetModelVersion(), mdfGetMetaModelName(), mdfGetMetaModelVersion());
	}

	@Override
	public void setModelAndVersionName(MDFOutermostPackage source) {
		_modelName = source.mdfGetModelName();
		_versionName = source.mdfGetModelVersion();
	}

	@Override
	public <T_Object, T_Attribute, T_Relation> IMDFModelBridge<T_Object, T_Attribute, T_Relation> getBridge() {
		// Unchecked cast: the type parameters are the caller's choice and are not verified against
		// the stored bridge.
		return (IMDFModelBridge<T_Object, T_Attribute, T_Relation>) _modelBridge;
	}

	@Override
	public <T_Object, T_Attribute, T_Relation> void setBridge(IMDFModelBridge<T_Object, T_Attribute, T_Relation> bridge) {
		_modelBridge = bridge;
	}

	@Override
	public synchronized MDFVolatileMap getVolatileAttributeMap(String outermostMap) {
		// Created on first request. The two working-directory names get their specific map classes
		// and every other name gets a plain MDFVolatileMapImpl, all built over repository.
		MDFVolatileMap returnValue = _volatileMaps.get(outermostMap);
		if (returnValue == null) {
			if (outermostMap.equals("personalWorkingDirectoryVolatileMap")) {
				returnValue = new PersonalFileWorkspaceVolatileMap(repository, outermostMap);
			} else if (outermostMap.equals("globalWorkingDirectoryVolatileMap")) {
				returnValue = new GlobalFileWorkspaceVolatileMap(repository, outermostMap);
			} else {
				returnValue = new MDFVolatileMapImpl(repository, outermostMap);
			}
			_volatileMaps.put(outermostMap, returnValue);
		}
		return (returnValue);
	}

	public MDFVolatileMap checkVolatileAttributeMap(String outermostMap) {
		// Lookup only; returns null where getVolatileAttributeMap would create a map.
		return _volatileMaps.get(outermostMap);
	}

	public Map<String, MDFVolatileMap> getVolatileMaps() {
		return(_volatileMaps);
	}


	public int resetOperationCount(MDFUndoManager undoManager) {
		// Only the assigned undo manager may reset. The previous depth is returned, and waiting
		// threads are signalled if any are queued, but none of the end-of-operation work of
		// operationFinished is done.
		if (undoManager != _undoManager) {
			throw new IllegalArgumentException("rejected undo-manager to reset operation count");
		}
		int resetCount = _operationDepthCount;
		_operationDepthCount = 0;
		if (_repositoryLock._lock.hasQueuedThreads()) {
			if (_repositoryLock._lock.isHeldByCurrentThread()) {
				_repositoryLock.signalOperationCountIs0();
			} else {
				if (_repositoryLock._lock.tryLock()) {
					_repositoryLock.signalOperationCountIs0();
					_repositoryLock._lock.unlock();
				} else {
					Log.warning(Messages.getString("MDFOutermostPackageImpl.warning.CannotObtainLockForReset"), new Object[]{});
				}
			}
		}
		return(resetCount);
	}
	
	public boolean hasOpenOperation() {
		if (_operationDepthCount > 0) {
			return(true);
		}
		return(false);
	}
	
	public int getOperationCount() {
		return(_operationDepthCount);
	}
	
	@Override
	public boolean isRightsManagementActive(){

		// The global switch must be on and this thread's flag true; the per-thread flag is not
		// read while the switch is off.
		if(_isRightsManagementInitiallyEnabled) {
			return getIsRightsManagementActiveThreadLocal().get().booleanValue();
		}

		return false;
	}
	
	public void setRightsManagementInitiallyEnabled(boolean enableRightsManagement){
		// Takes effect at once for isRightsManagementActive and the run wrappers, but an
		// already-created per-thread flag keeps its old initial value.
		_isRightsManagementInitiallyEnabled = enableRightsManagement;
	} 
	
	public <T_Result, T_CallException extends Exception> T_Result runWithIgnoreCheckinStatesInStorageForIllegalChanges(final ICallable<T_Result, T_CallException> run) throws T_CallException {
		// Instance-wide flag. A nested call leaves it set, and only the outermost call clears it
		// in finally.
		if (_ignoreCheckinStatesInStorageForIllegalChanges) {
			return(run.call());
		} else {
			_ignoreCheckinStatesInStorageForIllegalChanges = true;
			try {
				return(run.call());
			} finally {
				_ignoreCheckinStatesInStorageForIllegalChanges = false;
			}
		}
	}
	
	public IIgnoreCheckInStatesAndLocksResult getIgnoreCheckInStatesAndLocksResult() {
		return(_ignoreCheckInStatedAndLocksResult);
	} 

	public boolean isExecWithIgnoreCheckInStatesAndLocks() {
		return (_ignoreCheckInStatedAndLocksResult != null)?true:false;
	}

	public <T_Result> T_Result runDisabledIgnoreCheckInStatesAndLocksResult(Callable<T_Result> run) throws Exception {
		// Hides the active result while run executes, so operationFinished or
		// registerMDFObjectWrapper inside it see none. The counter is left untouched, and the
		// result is restored even on exception.
		IgnoreCheckInStatesAndLocksResult previousResult = _ignoreCheckInStatedAndLocksResult;
		try {
			_ignoreCheckInStatedAndLocksResult = null;

			return run.call();
		}
		finally {
			_ignoreCheckInStatedAndLocksResult = previousResult;
		}
	}

	public boolean isForceDynamicLoad() {
		return _forceDynamicLoad;
	}

	public IStateEntry execWithEnabledDynamicLoadForInvisProxyResolve() {
		// The instance initializer saves the current value and forces loading; close restores the
		// saved value, so nested entries unwind correctly when closed in reverse order.
		return new IStateEntry(){
			// Save the previous setting
			boolean previousForceDynamicLoad = _forceDynamicLoad;

			{
				// initialize
				_forceDynamicLoad = true;
			} 

			@Override
			public void close() {
				_forceDynamicLoad = previousForceDynamicLoad;
			}
		};
	}

	public IgnoreDisabledReuseByBranching execWithIgnoreDisabledReuseByBranching() {
		// Replaces any object already open; closing either one clears the field.
		_ignoreDisabledReuseByBranching = new IgnoreDisabledReuseByBranching();
		return _ignoreDisabledReuseByBranching;
	}

	public boolean isExecWithIgnoreDisabledReuseByBranching() {
		if (_ignoreDisabledReuseByBranching != null) {
			return true;
		}
		return false;
	}

	public IIgnoreDisabledReuseByBranching getIgnoreDisabledReuseByBranching() {
		return _ignoreDisabledReuseByBranching;
	}

	/** AutoCloseable whose close() throws no checked exception */
	public static interface MDFAutoCloseable extends AutoCloseable {

		/**
		 * Narrows close to throw no checked exception, so try-with-resources on these objects
		 * needs no catch clause.
		 */
		@Override
		public void close();

	}

	public IExecutionWithIgnoreCheckInStatesAndLocks execWithIgnoreCheckInStatesAndLocks() {
		return new IgnoreCheckInStatesAndLocksEntry();
	}

	public IStateEntry execWithAutoFixingUuids() {
		// close sets the flag to false rather than restoring the earlier value, so closing an
		// inner entry also ends an outer one.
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
		return new CheckinStateEntry();
	}

	public void addObjectToCheckin(MDFObject pObject) {
		// The set exists only while a CheckinStateEntry is open on this thread; otherwise get
		// returns null and the add throws.
		_objectsToCheckin.get().add(pObject);
	}

	public boolean isAutoFixingUuids() {
		return _autoFixUuid;
	}


	public <T_Result, T_CallException extends Exception> T_Result runWithTemporaryEnabledAuthority(ICallable<T_Result, T_CallException> pRunnable) throws T_CallException {
		Boolean prevUserRights = getIsRightsManagementActiveThreadLocal().get();
		try {
			// Enables rights management for this thread only when an activator and an authority
			// provider exist and the global switch is on. The previous per-thread value is
			// restored in every case.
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
		// Runs with rights management off, clears this thread's and the shared access caches, and
		// invalidates the rights cache of every element in the UUID map. Other threads'
		// thread-local caches are not cleared.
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
		// With the global switch off there is nothing to switch and the code just runs. Otherwise
		// this thread's flag is saved, set to false and restored in finally; the two overloads
		// below do the same for other callable types.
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
				// The global switch is read once, when the object is created. If it was off then,
				// close does nothing, even if the switch has been turned on since.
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
				// Mirror of execWithAuthorityManagementDisabled that forces the per-thread flag to
				// true.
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
		// Full read-only applies to every thread; the other flag applies only to the calling one.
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
		// Instance-wide, so every thread sees full read-only while pCallable runs. The earlier
		// value is restored, so nested calls leave it set until the outermost one ends.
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
	 * @param pCallable
	 */
	public <T_Result> T_Result runDisabledSyncContainers(Callable<T_Result> pCallable) throws Exception {
		// Each call adds one to this thread's counter and removes it in finally. Example: with two
		// nested calls the counter is 2; after the inner call returns it is 1, and
		// isSyncContainers stays false until the outer call ends.
		try {
			_syncContainers.set(_syncContainers.get() + 1);
			return pCallable.call();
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

	public MDFAutoCloseable execWithDisabledSyncContainers() {
		return new MDFAutoCloseable() {
			{
				// The counter is raised when the object is created and lowered on close, so it
				// must be closed exactly once, for example in try-with-resources.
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
		if (_syncContainers.get() == 0) {
			return true;
		}
		return false;
	}


	public void setModelBridge(IModelBridge<MDFObject, ?, ?, ?> pBridge) {
		// Writes the same field as setBridge; the argument must also implement IMDFModelBridge or
		// the cast fails.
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

	@Override
	public final Collection<MContainerType<?>> getReusableContainer() {
		synchronized (_containerTypesSync) {
			// The view is created under the lock but iterated later without it, and it reflects
			// later additions and removals.
			return Collections.unmodifiableCollection(_containerTypesObjects.values());
		}
	}

	@Override
	public final void addReusableContainer(MContainerType<?> pNewContainerTypeObject) {
		synchronized (_containerTypesSync) {
			// A type without a UUID gets a fresh one before being stored, and a type whose UUID is
			// already present replaces the stored one.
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
	public final void removeReusableContainer(MContainerType<?> pContainerType) {
		synchronized (_containerTypesSync) {
			_containerTypesObjects.remove(pContainerType.getUUID());
		}
	}

	@Override
	public final void addReusedContainer(MContainerInstance<?> pNewContainerInstance) {
		synchronized (_containerInstancesSync) {
			// An instance with a UUID that is already registered replaces the earlier instance,
			// and a warning records it.
			if (_containerInstances.put(pNewContainerInstance.getUUID(), pNewContainerInstance) != null) {
				Log.warning("Duplicate reusage UUID {0}", new Object[] { pNewContainerInstance.getUUID() });
			}
		}
	}

	@Override
	public final void removeReusedContainer(MContainerInstance<?> pContainerInstance) {
		synchronized (_containerInstancesSync) {
			_containerInstances.remove(pContainerInstance.getUUID());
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

	@Override
	public boolean hasReusableContainerSupport() {
		return _reusableContainerSupport;
	}

	@Override
	public void setResuableContainerSupport(boolean pResuableContainerSupport) {
		this._reusableContainerSupport = pResuableContainerSupport;
	}

	@Override
	public MDFContainerKnowledge mdfGetMDFContainerKnowledge(String pUUID) {
		// Plain lookup without a lock; null when nothing was stored for the key with
		// mdfSetMDFContainerKnowledge.
		return _mdfContainerKnowledgeCache.get(pUUID);
	}

	public void mdfSetMDFContainerKnowledge(String pUUID, MDFContainerKnowledge pMDFContainerKnowledge) {
		_mdfContainerKnowledgeCache.put(pUUID, pMDFContainerKnowledge);
	}

	@Override
	public MDFContainerKnowledge mdfCreateMDFContainerKnowledge(String pUUID) {
		// Returns the same cached entry as mdfGetMDFContainerKnowledge; readContainerInfo calls it
		// with the MOF name read from the stream.
		return _mdfContainerKnowledgeCache.get(pUUID);
	}

	public void clearMDFContainer() {
		// New empty maps replace the old ones, so views returned earlier by getReusableContainer
		// or getReusedContainers keep showing the old contents.
		synchronized (_containerTypesSync) {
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
		// The list is reversed so that wrapping from the last state outward leaves the first state
		// outermost. Example: [TRANSACTIONAL, REPOSITORY_LOCKED] becomes [REPOSITORY_LOCKED,
		// TRANSACTIONAL]. The lock wraps the callable first and the transaction wraps that, so the
		// transaction starts first. An unmodifiable list makes Collections.reverse throw.
		Collections.reverse(pStates);
		Callable<T_Result> current = pCallable;
		for (RunStates state : pStates) {
			final Callable<T_Result> inner = current;
			switch (state) {
			case AUTHORITY_MANAGEMENT_DISABLED:
				current = new Callable<T_Result>() {

					@Override
					public T_Result call() throws Exception {
						return runAuthorityManagementDisabled(inner);
					}

				};
				break;
			case TRANSACTIONAL:
				current = new Callable<T_Result>() {

					@Override
					public T_Result call() throws Exception {
						// The monitor comes from pStateArguments and is null when the caller gave
						// none.
						return runTransactional(inner, (IAdaptable) pStateArguments.get(RunStates.TRANSACTIONAL));
					}

				};
				break;
			case REPOSITORY_LOCKED:
				current = new Callable<T_Result>() {

					@Override
					public T_Result call() throws Exception {
						return runRepositoryLocked(inner);
					}

				};
				break;
			case SYNC_CONTAINERS_DISABLED:
				current = new Callable<T_Result>() {

					@Override
					public T_Result call() throws Exception {
						return runDisabledSyncContainers(inner);
					}

				};
				break;
			case DYNAMIC_LOAD_DISABLED:
				current = new Callable<T_Result>() {

					@Override
					public T_Result call() throws Exception {
						return runWithDisabledDynamicLoad(inner);
					}

				};
				break;
			case LOCAL_REUSE_SEQUENCE_RECALCULATION_DISABLED:
				current = new Callable<T_Result>() {

					@Override
					public T_Result call() throws Exception {
						return runDisabledLocalReuseSequenceRecalculation(inner);
					}

				};
				break;
			// An unknown state is logged and skipped, leaving the chain as it was; the callable
			// still runs.
			default:
				Log.errorMessage("A callable for the run state {0} is not available. Please implement it.", new Object[] { state });
				break;
			}
		}
		return current.call();
	}

	public void setAccessCache(boolean pAccessCached) {
		// Instance-wide. For all threads it selects whether the cached-access methods below use
		// the calling thread's provider or the shared client provider.
		_hasThreadLocalAccessCache = pAccessCached;
	}

	/**
	 * Like every cached-access method below, the lookup goes to this thread's provider while
	 * _hasThreadLocalAccessCache is set and to the shared client provider otherwise. Values set in
	 * one mode are therefore not visible in the other.
	 */
	public boolean hasReadAccessCached(MDFBaseObjectImpl pImpl) {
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

	@Override
	public <T> T runTransactional(Callable<T> pCallable, IAdaptable pMonitor) throws Exception {
		// The transaction is opened or joined before the call and closed in finally. A thread that
		// does not own the running transaction still runs pCallable, only without being counted in
		// it.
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
		// The check and the start happen under one monitor, so no other thread can begin a
		// transaction in between; startTransaction re-enters that monitor. If another thread's
		// transaction is running, nothing runs and CANCEL_STATUS with a null value is returned.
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

	@Override
	public void registerDelta(String pUuid, ModelChangeVisitor<Object> pDelta, boolean pIsTransactional) {
		synchronized (_deltamodelTransactionSync) {
			// While any transaction is running, a transactional registration is only recorded and
			// takes effect when that transaction ends. Otherwise it takes effect now and the
			// visitor is told. Registering a UUID already present replaces the old visitor without
			// calling deregistered on it.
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
			// Deferred the same way; an immediate removal of an unknown UUID does nothing.
			if (pIsTransactional && _transactionUUID != null) {
				_pendingDeltamodelDeregistrations.add(pUuid);
			} else {
				assertNoIterationOverModelChangeVisitorMap();
				ModelChangeVisitor<Object> previous = _deltamodelMap.remove(pUuid);
				if (previous != null) {
					previous.deregistered(this);
				}
			}
		}
	}

	@Override
	public void registerFlagChangeListener(IFlagChangeListener pListener) {
		this._flagChangeListeners.add(pListener);
	}

	@Override
	public void deregisterFlagChangeListener(IFlagChangeListener pListener) {
		this._flagChangeListeners.remove(pListener);
	}

	<T_Result, T_Exception extends Exception> T_Result iterateOverModelChangeVisitors(CallableAdapter<T_Result, Collection<ModelChangeVisitor<Object>>, T_Exception> pCallable) throws T_Exception {

		// Hands the live collection of visitors to the callable under _deltamodelTransactionSync,
		// so other threads wait to register or deregister. A direct, non-deferred change from the
		// same thread throws because of the flag.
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


    public void setWriteAccessCached(MDFBaseObjectImpl context, boolean access, String featureName) {
        // Feature-level write access uses the same provider choice as the other cached-access
        // methods.
        if (_hasThreadLocalAccessCache) {
            _threadLocalAccessCacheProvider.get().setWriteAccess(context, access, featureName);
        } else {
            _clientAccessCacheProvider.setWriteAccess(context, access, featureName);
        }
    }

    /**
     * Returns the cached write access of the user for the given context
     *
     * Use setWriteAccessCached to update the cache
     */
    public boolean hasWriteAccessCached(MDFBaseObjectImpl context, String featureName) {
        if (_hasThreadLocalAccessCache) {
            return _threadLocalAccessCacheProvider.get().hasWriteAccess(context, featureName);
        } else {
            return _clientAccessCacheProvider.hasWriteAccess(context, featureName);
        }
    }


    /**
     * Caches the write access of the user for the given context, considering locks
     */

    public void setWriteAccessIfNoLockedCached(MDFBaseObjectImpl context, boolean access,
            String uuid) {
        // Passes the lock-aware write access to whichever provider is active;
        // hasWriteAccessIfNoLockedCached reads it back from the same one.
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

    public void removeThreadLocals() {
        // Clears these per-thread values, so the thread starts from the initial values on its next
        // access. Other per-thread values are kept: _assureCheckAccess,
        // _automaticallyPropagateCheckinFromParent, _objectsToCheckin,
        // _fixingRevisionBranch4NonVersionObjects, _structuredSyncCheck and the rich text reload
        // flags.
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
        // The owner thread gets the running transaction's UUID; any other thread gets the UUID it
        // registered for itself, or null.
        if (Thread.currentThread() == _transactionThread) {
            return _transactionUUID;
        } else {
            return _threadUUID.get();
        }
    }

    public void clearAuthorityChaches() {
        // Only the calling thread's provider and the shared one are cleared; other threads keep
        // their own caches.
        _threadLocalAccessCacheProvider.get().clearAuthorityCaches();
        _clientAccessCacheProvider.clearAuthorityCaches();
    }

    @Override
    public void addMDFBranchChangedListener(IMDFBranchChangedListener l) {
        // A LinkedHashSet, so listeners are called in registration order and each at most once.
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
        // Dispatch runs over a copy, so listeners may add or remove listeners meanwhile.
        for (IMDFBranchChangedListener listener : copyOfListener) {
            listener.branchChanged(nameChangedInBranch);
        }
    }

    /**
     * Creates a copy of the registered listeners in a synchronized way.
     *
     * @return IMDFBranchChangedListener[] copy of the listeners in registration order
     */
    private IMDFBranchChangedListener[] createBranchChangedListenerCopy() {
        synchronized (_mdfBranchChangedListener) {
            return _mdfBranchChangedListener.toArray(new IMDFBranchChangedListener[_mdfBranchChangedListener.size()]);
        }
    }

    @Override
    public void setBranchesUuid2NameMap(Map<String, String> branchesUuid2name) {
        // Keeps the given map object itself, so later addBranchUuid2Name calls write into it, and
        // changes by the caller show here.
        this._branchesUuid2name = (branchesUuid2name);
    }

    @Override
    public void addBranchUuid2Name(String uuid, String name) {
        // A rename fires an event carrying the new and old names; a new branch records an undo
        // entry; putting the same name again does neither. Example: with "b1" named "Main",
        // addBranchUuid2Name("b1", "Trunk") fires an event with old name "Main" and records no
        // undo step.
        String oldName = _branchesUuid2name.get(uuid);

        String oldNameU2N = _branchesUuid2name.put(uuid, name);
        if (oldNameU2N != null && !oldNameU2N.equals(name)) {
            fireBranchChangedChanged(new MDFBranchEvent(this, name, uuid, oldName));
        }
        if (oldNameU2N == null) {
            // new branch -> we need to register a undoable action
            enlistAddedBranchUUID(uuid, name);
        }
    }

    /**
     * Undo of an added branch mapping removes the key, and redo puts the name back; neither fires
     * an event.
     */
    static final class BranchNameUndoAction implements MDFUndoableAction {
        private final MDFOutermostPackageImpl owner;
        private final String _key;
        private final String _value;

        public BranchNameUndoAction(MDFOutermostPackageImpl owner, String key,
                String value) {
            this.owner = owner;
            _key = key;
            _value = value;
        }

        @Override
        public void undo() {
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
        // A replacement already bound to another context is rejected. Re-adding an existing pair
        // is accepted silently, with no event or undo entry; a new pair fires an added event and
        // records an undo step.
        String uuid = _contextReplacementToUUID.get(replacement);
        if (uuid != null && !uuid.equals(contextUUID)) {
            throw new RuntimeException(
                    MessageFormat.format(Messages
                        .getString("MDFOutermostPackageImpl.ContextUUIDReplacement.Inconsistent"), //$NON-NLS-1$
                            replacement, contextUUID, uuid));
        }
        // Register mapping for this contexts
        _contextReplacementToUUID.put(replacement, contextUUID);
        _contextUUIDToReplacement.put(contextUUID, replacement);

        if (uuid == null) {
            fireContextMappingChanged(new MDFContextMappingEvent(this, contextUUID, replacement,
                    true));
            enlistChangedContextMapping(contextUUID, replacement, true);
        }
    }

    /**
     * Exchanges one replacement of an original context for another. The new one must not belong to
     * a different original; the old one is removed from both maps and the new one added. A removed
     * event and an added event are then fired, with matching undo entries in the same order.
     */
    public void replaceContextUUIDReplacementFor(String originalUUID, String oldReplacement,
            String newReplacement) {
        // The reverse map is only changed once the consistency check has passed.
        String uuid = _contextReplacementToUUID.get(newReplacement);
        // The new replacement already belongs to a different original
        if (uuid != null && !uuid.equals(originalUUID)) {
            throw new RuntimeException(
                    MessageFormat.format(Messages
                        .getString("MDFOutermostPackageImpl.ContextUUIDReplacement.Inconsistent"), //$NON-NLS-1$
                            newReplacement, originalUUID, uuid));
        }
        _contextReplacementToUUID.remove(oldReplacement);
        _contextReplacementToUUID.put(newReplacement, originalUUID);
        // replace the map
        _contextUUIDToReplacement.remove(originalUUID, oldReplacement);
        _contextUUIDToReplacement.put(originalUUID, newReplacement);

        fireContextMappingChanged(new MDFContextMappingEvent(this, originalUUID, oldReplacement,
                false));
        fireContextMappingChanged(new MDFContextMappingEvent(this, originalUUID, newReplacement,
                true));
        enlistChangedContextMapping(originalUUID, oldReplacement, false);
        enlistChangedContextMapping(originalUUID, newReplacement, true);
    }


    @Override
    public void addMDFContextMappingChangedListener(IMDFContextMappingChangedListener l) {
        synchronized (_mdfContextMappingChangedListener) {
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

    protected void fireContextMappingChanged(MDFContextMappingEvent event) {
        // Dispatch runs over a copy taken under the list's lock.
        IMDFContextMappingChangedListener[] copyOfListener = createContextMappingChangedListener();
        for (IMDFContextMappingChangedListener listener : copyOfListener) {
            listener.contextMappingChanged(event);
        }
    }

    private IMDFContextMappingChangedListener[] createContextMappingChangedListener() {
        synchronized (_mdfContextMappingChangedListener) {
            return _mdfContextMappingChangedListener
                        .toArray(new IMDFContextMappingChangedListener[_mdfContextMappingChangedListener.size()]);
        }
    }


    void enlistChangedContextMapping(String originalUUID, String replacement, boolean added) {
        // Nothing is recorded without an undo manager.
        if (_undoManager != null) {
            _undoManager.enlistUndo(new ContextMappingUndoAction(this, originalUUID, replacement, added));
        }
    }


    @Override
    public AbstractMultiValueMap<String, String, Set<String>> getContextUUIDReplacementsMap() {
        return _contextUUIDToReplacement.toUnmodifiable();
    }

    @Override
    public Map<String, String> getContextReplacementsUUIDMap() {

        return Collections.unmodifiableMap(_contextReplacementToUUID);
    }

    public void addIllegalReusageUUID(String uuidFree, ComposedUUID versionUUID) {
        // Entries last only until the end of the current outermost operation, when
        // operationFinished replaces the map.
        _illegalReusageUUIDs2OldVersionObjectUUID.put(uuidFree, versionUUID);
    }

    public ComposedUUID getOldVersionObjectUUIDForIllegalReusageUUID(String uuid) {
        return _illegalReusageUUIDs2OldVersionObjectUUID.get(uuid);
    }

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
            // The view is created under the lock but read later without it, and it reflects later
            // changes.
            return Collections.unmodifiableCollection(_readOnlyArtifacts);
        }
    }


    public boolean isProhibitedModelChange() {
        return _prohibitedModelChange.get().booleanValue();
    }

    public void setProhibitedModelChange(boolean prohibitedModelChange) {
        this._prohibitedModelChange.set(prohibitedModelChange);
    }


    @Override
    public IMDFFileManager getFileManager() {
        // Without a database there is no file manager, and markFileAsChanged then ignores files.
        if (_database == null) {
            return null;
        } else {
            return _database.getFileManager();
        }

    }

    @Override
    public boolean registerTransactionUUIDForOperation(String transactionUUID) {
        // Returns true without changing anything when this thread already carries an equal UUID.
        // Otherwise it stores the UUID and returns false, telling the caller that this call did
        // the registration.
        if (ObjectUtils.equalsSafely(transactionUUID, _threadUUID.get())) {
            // already registered for this thread
            return true;
        } else {
            _threadUUID.set(transactionUUID);
            return false;
        }
    }

    @Override
    public void unregisterTransactionUUIDForOperation(String transactionUUID) {
        // Removes the registered UUID regardless of the argument
        _threadUUID.remove();
    }

    @Override
    public void registerMainOperationTransactionUUID(String transactionUUID) {
        // A previously registered collecting transaction UUID is simply overwritten
        if (transactionUUID != null) {
            // Overwrites any earlier collecting UUID and registers it for the calling thread too.
            // Other threads join by registering the same UUID with
            // registerTransactionUUIDForOperation.
            _collectingTransactionUUID = transactionUUID;
            registerTransactionUUIDForOperation(transactionUUID);
        } else {
            Log.warning("A null transactionUUID is not a valid UUID", new Object[0]); //$NON-NLS-1$
        }
    }

    @Override
    public void deregisterMainOperationTransactionUUID(String transactionUUID) {
        // Only the currently registered UUID can be deregistered; the thread's own registration is
        // then removed as well.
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

    @Override
    public <T_Result, T_CallException extends Exception> T_Result runWithDisabledDynamicLoad(
        ICallable<T_Result, T_CallException> command) throws T_CallException {
        try {
            // Only one thread at a time may run with dynamic loading off; another waits up to one
            // second and then gets RepositoryLockedException. The lock is reentrant, so a nested
            // call from the same thread works and restores false on its way out.
            if (!_dynamicLoadLock.tryLock(1, TimeUnit.SECONDS)) {
                Log.dumpThreads();
                throw new RepositoryLockedException(
                        "Another Thread is already running a callable without dynamic load", this); //$NON-NLS-1$
            }
        } catch (InterruptedException e) {
            throw new RepositoryLockedException("Current thread was interrupted", this, e); //$NON-NLS-1$
        }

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
        return runWithDisabledDynamicLoad(new ICallable<T_Result, Exception>() {
            @Override
            public T_Result call() throws Exception {
                return command.call();
            }
        });
    }

    public <T_Result, T_CallException extends Exception> T_Result runWithDisabledExtendedMove(
        ICallable<T_Result, T_CallException> callable) throws T_CallException {
        // Holds _extendedMoveSync for the whole call, so concurrent callers of this method run one
        // after another; the previous value is restored.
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
        return new MDFAutoCloseable() {

            private boolean previousValue;

            {
                // Saves and sets the flag without a lock; close restores the saved value.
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
        // These overrides answer null for the interface class and for both enclosing packages.
        return null;
    }

    @Override
    public RefPackage refImmediatePackage() {
        return null;
    }

    @Override
    public RefPackage refOutermostPackage() {
        return null;
    }

    public String getTransactionUUID() {
        return _transactionUUID;
    }

    public void setAccessCacheProvider(IAccessCacheProvider provider) {
        // Replaces only the calling thread's provider, which is used while
        // _hasThreadLocalAccessCache is set.
        _threadLocalAccessCacheProvider.set(provider);
    }

    /**
     * Returns the last refused action events. The first refused event is the first in the
     * array.
     *
     * @return the array of refused action events
     */

    public MDFRefusedActionEvent[] getLastActionRefusedEvents() {
        // Oldest first, with at most MAX_COUNT_OF_REMEBERED_REFUSED_ACTIONS entries, copied under
        // the list's lock.
        synchronized (_lastActionRefusedEvents) {
            return _lastActionRefusedEvents.toArray(new MDFRefusedActionEvent[_lastActionRefusedEvents.size()]);
        }
    }



    public void setSyncContainers(boolean syncContainers) {

        // Changes the counter only when the requested state differs from the current one. Example:
        // at depth 2, setSyncContainers(true) lowers it to 1, so syncing stays off;
        // setSyncContainers(false) at depth 2 changes nothing.
        boolean currentIsSync = isSyncContainers();

        // Only change the counter if the state actually differs
        if (currentIsSync != syncContainers) {
            if (syncContainers) {
                _syncContainers.set(_syncContainers.get() - 1);
            } else {
                _syncContainers.set(_syncContainers.get() + 1);
            }
        }
    }

    @Override
    public void addObjectStatusFlagConsideredForUndo(int flag) {
        // Adds the given bits to those already considered, through FlagsHelper.addFlags.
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
        // Starts from 0, so the result holds only the given bits and replaces the earlier set.
        _objectStatusFlagConsideredForUndo = FlagsHelper.addFlags(0, flag);
    }

    public void clearBranchesUuid2NameMap() {
        _branchesUuid2name.clear();
    }

    @Override
    public File getRichTextWorkspaceDirectory() {
        // Chosen once per package as richtexts/<new UUID> inside the workspace, and kept from then
        // on.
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
    
	@Override
	public void setRichTextWorkspaceDirectory(File richTextWorkspaceDirectory) {
		// When the current directory exists and differs from the given one, the current one is
		// kept, and the given directory's rich text databases are merged into this package if that
		// directory exists. Otherwise the given directory becomes the current one. SQL errors are
		// wrapped in MDFRuntimeException.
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
		// A null set behaves like the single-argument form. Otherwise only the rich texts whose
		// UUIDs are in the set are copied from the given directory, under the same keep-or-adopt
		// rule.
		if (allRichTexts == null) {
			setRichTextWorkspaceDirectory(richTextWorkspaceDirectory);
		} else {
			if (_richTextWorkspaceDirectory != null && _richTextWorkspaceDirectory.exists() && (!_richTextWorkspaceDirectory.equals(richTextWorkspaceDirectory))) {
				if (richTextWorkspaceDirectory.exists()) {
					try {
						Set<String> uuids = new HashSet<String>();
						for (MDFRichText mdfRichText : allRichTexts) {
							uuids.add(mdfRichText.getUUID());
						}
						MDFRichTextLocalDataBaseManager.copyRichTexts(richTextWorkspaceDirectory, this, uuids);
					} catch (SQLException e) {
						throw new MDFRuntimeException(e);
					}
				}
			} else {
				_richTextWorkspaceDirectory = richTextWorkspaceDirectory;
			}
		}
	}
	
	private void removeFromMapAuthorityDisabled(Map<String, MDFObject> map, String key) {
		// Same flag switch as addToMapAuthorityDisabled, but without locking the map.
		Boolean oldState = getIsRightsManagementActiveThreadLocal().get();
		getIsRightsManagementActiveThreadLocal().set(false);
		try {
			map.remove(key);
		} finally {
			getIsRightsManagementActiveThreadLocal().set(oldState);
		}
	}
	private void addToMapAuthorityDisabled(Map<String, MDFObject> map, String key, MDFObject value) {
		// Locks the map during the put and switches off this thread's rights management for it,
		// restoring the earlier value afterwards.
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

	public <T_Result> T_Result runDisabledLocalReuseSequenceRecalculation(java.util.concurrent.Callable<T_Result> ifc) throws Exception {
		// Instance-wide flag; the earlier value is restored so nested calls work.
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
    
    public <T_Result, T_CallException extends Exception> T_Result runWithFixingRevisionBranch4NonVersionObjects(ICallable<T_Result, T_CallException> ifc) throws T_CallException {
    	// Per-thread flag, restored to its earlier value after the call.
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
		// Creates a container instance with local reuse sequence 0 when the UUID is unknown and
		// registers it, so later calls return the same instance.
		synchronized (_containerInstancesSync) {
			MContainerInstance<?> mdfContainerInstance = mdfGetOutermostPackage().getReusedContainerByUUID(permissionContainerUuidRef);
			if (mdfContainerInstance == null) {
				mdfContainerInstance = new MContainerInstanceImpl(MDFObject.class, mdfGetOutermostPackage(), permissionContainerUuidRef, 0);
				mdfGetOutermostPackage().addReusedContainer(mdfContainerInstance);
			}
			return mdfContainerInstance;
		}
	}
    
	public void notifyGMDObjectFlagChanged(CheckoutStatusObject object, int flag, boolean isNowSet, boolean wasSetBefore) {
		// Calls each listener in turn; a listener that throws stops the rest.
		for (IFlagChangeListener flagChangeListener : _flagChangeListeners) {
			flagChangeListener.notifyFlagSet(object, flag, isNowSet, wasSetBefore);
		}
	}
	
	public Boolean getCachedIsNewestRevision(MDFReuseUnit reuseUnitPrev) {
		// Three possible results: null when nothing is cached, otherwise the cached true or false.
		synchronized (_cachedIsNewestRevisionOfReuseUnitSync) {
			if (_cachedIsNewestRevisionOfReuseUnit != null) {
				return _cachedIsNewestRevisionOfReuseUnit.get(reuseUnitPrev);
			} else {
				return null;
			}
		}
	}
	
	public boolean setCachedIsNewestRevision(MDFReuseUnit reuseUnitPrev, boolean isNewestRevision) {
		synchronized (_cachedIsNewestRevisionOfReuseUnitSync) {
			if (_cachedIsNewestRevisionOfReuseUnit == null) {
				_cachedIsNewestRevisionOfReuseUnit = new HashMap<MDFReuseUnit, Boolean>();
			}
			// Returns the value passed in, so callers can cache and return it in one expression.
			_cachedIsNewestRevisionOfReuseUnit.put(reuseUnitPrev, isNewestRevision);
			return isNewestRevision;
		}
	}

	public void flushCachedIsNewestRevisionOfReuseUnit() {
		synchronized (_cachedIsNewestRevisionOfReuseUnitSync) {
			if (_cachedIsNewestRevisionOfReuseUnit != null) {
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
        // With a database context, the context's state decides; without one, the local flag does.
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
        // With a context, the state is delegated to it. Without one, the flag is changed under
        // _changeDocumentationSync, held for the whole call, so other threads using this method
        // wait. A nested call on the same thread re-enters the lock and restores its own saved
        // value.
        if (_database!= null && _database.getContext() != null) {
            return _database.getContext().runWithState(State.CHANGE_DOCUMENTATION_DISABLED, ifc);
        }
        else {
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
        // Returns null when a context exists, since the state then lives in the context;
        // try-with-resources skips close for a null resource. Otherwise the flag is saved,
        // cleared, and restored on close.
        if (_database!= null && _database.getContext() != null) {
            return null;
        } else {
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
        if (_database!= null) {
            // Without a context, a temporary one named after the metamodel plus a fresh UUID is
            // set and removed afterwards; an existing context is left as it is.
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
    
    public Map<Object, MDFObject> getLinkedWithCache(RefClass rc) {
        // Returns the live map for the class, created on demand; callers fill it, as
        // populateLinkedWithCache does.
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
        // Registers an unresolved proxy under both of its keys, replacing whatever was there.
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
		return Collections.unmodifiableMap(_uuid2element.getLoadedMap());
	}

	public Collection<AbstractMDFObjectProxy> getArtifactsAsProxy() {
		final Collection<AbstractMDFObjectProxy> proxies = new ArrayList<AbstractMDFObjectProxy>();
		// Builds one proxy per entry of the raw UUID map. Loaded objects become a normal proxy or
		// a no-read-access proxy, depending on read access checked with rights management
		// temporarily on. Existing proxies are taken over as they are, and any other value is
		// skipped.
		for (Map.Entry<String, Object> entry : _uuid2element.getInnerMap().entrySet()) {
			if (entry.getValue() instanceof MDFObject) {
				final MDFObject object = (MDFObject) entry.getValue();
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
		// Unlike getLoadedUUID2MDFObject, this returns the loaded map without an unmodifiable
		// wrapper.
		return _xmiid2element.getLoadedMap();
	}

	@Override
    public Set<MDFObject> getAllWorkingDirectoriesOwners() {
		// Union of the owners in the personal and global working-directory maps;
		// getVolatileAttributeMap creates either map if it does not exist yet.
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
		// Null means no filter. Otherwise an owner is included if the directory string stored for
		// it in the global or personal map equals the path's OS string. Example: a path whose
		// toOSString is "work/a" matches only entries whose value is exactly that string.
		if (workingSubdirectory == null) {
			return getAllWorkingDirectoriesOwners();
		} else {
			String workingDirectoryAsString = workingSubdirectory.toOSString();
			Set<MDFObject> result = new HashSet<MDFObject>();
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
        // The branch id and the new name must be non-empty. After an allowed rename the map is
        // read back, and a different stored name is reported as a failed action.
        String uuid = mdfObject.mdfGetBranch();
        if (uuid == null || uuid.length() == 0) {
            return new Status(IStatus.ERROR, "vellavex.mdf", Messages.getString("MDFOutermostPackageImpl.error.renameBranch.InvalidBranchId"));
        }
        if (newName == null || newName.length() == 0) {
            return new Status(IStatus.ERROR, "vellavex.mdf", Messages.getString("MDFOutermostPackageImpl.error.renameBranch.InvalidBranchName"));
        }
        if (MDFObjectUtil.isRenameOfBranchAllowed(mdfObject)) {
            addBranchUuid2Name(uuid, newName);
            if (!newName.equals(getBranchesUuid2NameMap().get(uuid))) {
                return new Status(IStatus.ERROR, "vellavex.mdf", Messages.getString("MDFOutermostPackageImpl.error.renameBranch.ActionFailed"));
            }
            return Status.OK_STATUS;
        }
        return new Status(IStatus.ERROR, "vellavex.mdf", Messages.getString("MDFOutermostPackageImpl.error.renameBranch.ActionNotAllowed"));
    }
    
    @Override
    public boolean isInTrustworthyMode() {
        // Only a database context can report the trustworthy state; without one the answer is
        // false.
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
		// For the loading code it switches off access checks, rights management, container sync,
		// extended move, reuse sequence recalculation and structured sync checking, and takes part
		// in a transaction. Change documentation and the scope handler are disabled inside.
		// Everything is restored in finally, with the transaction left first.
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
			return runWithChangeDocumentationDisabled(new ICallable<T_Result, T_Exception>() {
					@Override
					public T_Result call()
							throws T_Exception {
						return getMdfScopeHandler().runWithScopeStates(EnumSet.of(IMDFScopeHandler.MDFScopeState.DISABLED, IMDFScopeHandler.MDFScopeState.DISABLED_ADD_NEW_ARTIFACTS_TO_SCOPE), ifc);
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
		// Drained only by flushEvents, and only while at least one sync-context-only listener is
		// registered.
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
		// Returns the current value and then increments it: starting at 1, the first call returns
		// 1 and the next 2.
		return _nextFreeNumericID++;
	}
	
	public void setNextFreeNumericID(long nextFreeNumericID) {
		_nextFreeNumericID = nextFreeNumericID;
	}
	
	public void updateNextFreeNumericID(long numericID) {
		// Never lowers the value: with the current value 10, numericID 7 leaves 10 and numericID
		// 12 gives 12.
		_nextFreeNumericID = Math.max(_nextFreeNumericID, numericID);
	}

	public void markFileAsChanged(MDFFile2 mdfFile) {
		// Without a file manager, changed files are not tracked at all.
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
		// Called at the end of the outermost operation. It returns early when analysis is
		// disabled, there is no file manager or context, the database is not connected, or the
		// login's type is 0. Otherwise the collected files are checked, and the set is emptied
		// even when the check throws.
		if (_fileAnalysisDisabled) {
			return;
		}
		synchronized (_changedFilesLock) {
			IMDFFileManager fileManager = getFileManager();
			if (fileManager == null || getDB().getContext() == null || _fileAnalysisDisabled || !getDB().isConnected()) {
				return;
			}
			ILogin loginInfo = getDB().getLoginInfo();
			if (loginInfo != null && loginInfo.getType() == 0) {
				return;
			}
			if (!_possibleFileChanges.isEmpty()) {
				try {
					fileManager.checkForNewerDocumentsAvailableInReposiotry(_possibleFileChanges);
				} finally {
					_possibleFileChanges = new HashSet<MDFFile2>();
				}
			}
		}
	}

	@Override
	public <T_Result, T_Exception extends Exception> T_Result runWithDisabledFileAnalysis(ICallable<T_Result, T_Exception> ifc) throws T_Exception {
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
		// The meta class proxy for a class name is resolved once through the XMI reader and
		// cached. The linked-with cache is keyed by the meta class only, so a later call with
		// other criteria reuses the map built for the first ones. An empty map is rebuilt on every
		// call, for example when no instance exists.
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

	private void populateLinkedWithCache(RefClass refClass, String linkedWithAttribute) {
		// Keys are the values of the linked-with attribute; when two objects share a value, the
		// last one iterated wins.
		for (RefObject item : refClass.refAllOfType()) {
			if (item instanceof MDFObject) {
				MDFObject casted = (MDFObject) item;
				repository.getLinkedWithCache(refClass).put(casted.mdfGetValue(linkedWithAttribute), casted);
			}
		}
	}

	/**
	 * Returns whether any registered detector service considers the artifact invisible.
	 */
	@Override
	public boolean isInvisibleArtefact(final RefObject artifact) {
		// Asks every registered detector service and stops at the first that reports the artifact
		// invisible; returns false when none does or none is registered.
		boolean ignoreArtifact = false;
		try {
			ServiceReference[] foundServices = MDFActivator.getDefault().getBundle().getBundleContext().getServiceReferences(IInvisibleArtifactDetector.class
					.getName(), null);
			if (foundServices != null) {
				for (ServiceReference serviceRef : foundServices) {
					Object service = MDFActivator.getDefault().getBundle().getBundleContext().getService(serviceRef);
					if (service instanceof IInvisibleArtifactDetector) {
						IInvisibleArtifactDetector detector = (IInvisibleArtifactDetector) service;
						ignoreArtifact = detector.isInvisibleArtifact(artifact);
						if (ignoreArtifact == true) {
							break;
						}
					}
				}
			}
		}
		catch (InvalidSyntaxException e) {
			Log.logException("", e);
		}
		return ignoreArtifact;
	}

	/**
	 * Releases the references of this model to its elements and caches.
	 */
	public void detachModelReferences() {
		// Runs under this package's monitor as one operation with the model-loading states. Each
		// element detaches its references, both indexes are detached, and the container maps, the
		// shared access cache and the meta objects are released. Failures are logged; afterwards
		// isValid returns false.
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
		// Only model-valued changes are recorded, and only while structured sync checking is on
		// and the undo manager is not undoing. Sets are created per branch name by the checker
		// registered for that name. Without such a checker, a warning is logged on each call and
		// the change is not recorded.
		if (isStructuredSyncChecking() && value instanceof MDFObject) {
			
            // Changes made while undoing are not registered
            if (_undoManager != null && _undoManager.isUndoing()) {
                return;
            }
			
			IMDFStructuredSyncCheckerArtifactSet artifactsToCheck = _structuredSyncArtifactsToCheck.get(branchName);
			if (artifactsToCheck == null) {
				ensureStructuredSyncServices();
				IMDFStructuredSyncChecker checker = _structuredSyncCheckers.get(branchName);
				if (checker == null) {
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
		// Built once. The map exists before the lookup, so when there is no activator it stays
		// empty and is not searched again. Checkers are keyed by their identifier; when two
		// services share an identifier, the later one stays.
		if (_structuredSyncCheckers == null) {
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
			// Each call adds one to this thread's counter and removes it in finally, so nested
			// calls keep checking off until the outermost one ends.
			_structuredSyncCheck.set(_structuredSyncCheck.get() + 1);
			return callable.call();
		} finally {
			_structuredSyncCheck.set(_structuredSyncCheck.get() - 1);
		}
	}

    public MDFAutoCloseable execWithDisabledStructuredSyncCheck() {
        return new MDFAutoCloseable() {
            
            {
                _structuredSyncCheck.set(_structuredSyncCheck.get() + 1);
            }
            
            @Override
            public void close() {
                _structuredSyncCheck.set(_structuredSyncCheck.get() - 1);
            }
        };
    }

	/**
	 * If this returns <code>true</code> checks whether there are changes which are not allowed concerning
	 * the structured sync are performed.
	 * 
	 * @see #registerStructuredSyncChangedArtifact(MDFObject, String, Object, String, String)
	 * @return Returns true if the system is in a state when structured sync changes must be checked
	 */
	public boolean isStructuredSyncChecking() {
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
		// Forwarded only while an IgnoreCheckInStatesAndLocksEntry is open; otherwise the wrapper
		// is not recorded.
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
		// Per-thread flag, restored to its earlier value after the call.
		boolean current = _isReloadingOfEmptyRichTextsEnabled.get();
		_isReloadingOfEmptyRichTextsEnabled.set(false);
		try {
			return executable.call();
		} finally {
			_isReloadingOfEmptyRichTextsEnabled.set(current);
		}
	}

	public <T_Result, T_Exception extends Exception> T_Result runWithDisabledReloadingOfRichTexts(final ICallable<T_Result, T_Exception> executable) throws T_Exception {
		boolean current = _isReloadingOfRichTextsEnabled.get();
		_isReloadingOfRichTextsEnabled.set(false);
		try {
			return executable.call();
		} finally {
			_isReloadingOfRichTextsEnabled.set(current);
		}
	}
	
	public Set<IMDFNameProvider> getMDFNameProviders() {
		// Built once from the registered services; the returned set is the cached one itself.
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
	    runAuthorityManagementDisabled (new ICallable<Void, IOException> () {
	        
	        @Override
	        public Void call () throws IOException {
	            // Runs with rights management off; try-with-resources closes the file even when
	            // writing fails.
	            try (ObjectOutputStream stream = new ObjectOutputStream (new BufferedOutputStream (new FileOutputStream (fileName)))) {
	                writeModel (stream, writeEnvironment);
	            }
	            return null;
	        }
	    });
	}

    public void writeModel (ObjectOutputStream stream, SerializationEnvironment writeEnvironment) throws IOException {
        // Layout: serial version id, model info, container info, the serial version id again, the
        // subclass's model data, then the branch names. readModel and readFromStream check the two
        // ids in the same places, so any change here must be mirrored there and in
        // readFromSerializedCache.
        stream.writeLong(getSerialVersionID());
        writeModelInfo (stream, writeEnvironment);
        writeContainerInfo (writeEnvironment, stream);
        stream.writeLong(getSerialVersionID()); 
        internalWriteModel (stream, writeEnvironment);

        writeMaps(stream);
    }

    private void writeModelInfo (ObjectOutputStream stream, SerializationEnvironment writeEnvironment) throws IOException {
        // Writes the model name, version, model UUID, dynamic-load flag and next numeric id;
        // readModelInfo and readFromSerializedCache read these fields in this order.
        stream.writeUTF(mdfGetModelName());
        stream.writeUTF(mdfGetModelVersion());
        stream.writeUTF(writeEnvironment.getModelUUID() != null ? writeEnvironment.getModelUUID() : "");
        stream.writeBoolean(writeEnvironment.isDynamicLoadActive());
        stream.writeLong(getNextFreeNumericID());
    }
    
    private void writeMaps(ObjectOutputStream stream) throws IOException {
        stream.writeInt(_branchesUuid2name.size());
        for (Map.Entry<String, String> entry : _branchesUuid2name.entrySet()) {
            stream.writeUTF(entry.getKey());
            // A null branch name is written as "-", and reading it back yields "-", not null.
            if (entry.getValue() == null) {
                stream.writeUTF("-");
            } else {
                stream.writeUTF(entry.getValue());
            }
        }
    }
    
    private void writeContainerInfo (SerializationEnvironment writeEnvironment, ObjectOutputStream stream) throws IOException {
        // Writes the support flag and, when it is on, each container type: its id, its UUID,
        // optional branch and revision (each a boolean followed by the string when present), and
        // its knowledge name. Then each instance follows with its type's id, its own id, its UUID
        // and its local reuse sequence. Types come first so their ids exist when instances refer
        // to them.
        stream.writeBoolean(hasReusableContainerSupport());
        if (hasReusableContainerSupport()) {
            Collection<MContainerType<?>> containerTypes = getReusableContainer ();
            stream.writeInt(containerTypes.size());
            for (MContainerType<?> containerType : containerTypes) {
                // Ids come from one counter shared by types and instances: with two types, they
                // get 0 and 1, and the first instance gets 2.
                stream.writeInt(writeEnvironment.registerContainerAndGetID(containerType));
                stream.writeUTF (containerType.getUUID ());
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
                int id = writeEnvironment.registerContainerAndGetID(instance);
                stream.writeInt(writeEnvironment.getContainerID(instance.mdfGetContainerType()));
                stream.writeInt(id);
                stream.writeUTF(instance.getUUID());
                stream.writeInt(instance.mdfGetLocalReuseSequence());
            }
        }
    }
    
    protected void internalWriteModel (ObjectOutputStream stream, SerializationEnvironment writeEnvironment) throws IOException {
        // The base class cannot serialize; a subclass that supports it overrides this and
        // internalReadModel together.
        throw new UnsupportedOperationException ("Serialization is not supported");
    }

    /**
     * The serialization members of the objects are protected; the internalWriteModel and
     * internalReadModel of a generated subclass reach them through these.
     */
    protected static void writeArtifactOf (MDFObjectImpl object, ObjectOutputStream stream, SerializationEnvironment environment) throws IOException {
        object.writeArtifact(stream, environment);
    }

    protected static void writeRelationsOf (MDFObjectImpl object, ObjectOutputStream stream, SerializationEnvironment environment) throws IOException {
        object.writeRelations(stream, environment);
    }

    protected static void readArtifactOf (MDFObjectImpl object, SerializationEnvironment environment, ObjectInputStream stream) throws IOException, ClassNotFoundException {
        object.readArtifact(environment, stream);
    }

    protected static void readRelationsOf (MDFObjectImpl object, SerializationEnvironment environment, ObjectInputStream stream) throws IOException {
        object.readRelations(environment, stream);
    }

    public <T_Exception extends Exception> boolean readModel (File fileName, ISerializedModelInfoChecker<T_Exception> modelChecker) throws IOException, T_Exception, ClassNotFoundException {
        // try-with-resources closes the stream after reading, whether or not the model was loaded.
        try (ObjectInputStream stream = new ObjectInputStream (new BufferedInputStream (new FileInputStream (fileName)))) {
            // The file is closed in every case.
            return readModel (stream, modelChecker);
        } 
    }

    public <T_Exception extends Exception> boolean readModel (ObjectInputStream stream, ISerializedModelInfoChecker<T_Exception> modelChecker) throws IOException, T_Exception, ClassNotFoundException {
        // Returns false without reading the model when the checker rejects the stored info.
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

	private void readFromStream(ObjectInputStream stream) throws IOException, ClassNotFoundException {
		// Rights management is off for this thread while reading and is restored afterwards. The
		// container section comes first so the model data can refer to the container ids.
		Boolean rightsManagementOldValue = getIsRightsManagementActiveThreadLocal().get();
        getIsRightsManagementActiveThreadLocal().set(false);
        try {
            SerializationEnvironment readEnvironment = new SerializationEnvironment ();
            readContainerInfo (readEnvironment, stream);
            
            // The second id sits between the container section and the model data; a mismatch here
            // means the container section was not read as written.
            if ( getSerialVersionID () == stream.readLong() ) {
                internalReadModel (readEnvironment, stream);
                int entries = stream.readInt();
                for (int i = 0; i < entries; i++) {
                    // Branch names are added to the existing map, overwriting names stored under
                    // the same UUID.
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
		// Static entry point: it reads the header itself, creates a bridge for the stored model
		// name and version, and takes the bridge's generic extent. The model UUID and dynamic-load
		// flag are read but not checked, unlike in readModel.
		long serialVersionID = stream.readLong();
		String modelName = stream.readUTF();
        String version = stream.readUTF();
        // model UUID and dynamic load flag are skipped
        stream.readUTF();
        stream.readBoolean();
        MetamodelIdentifier identifier = new MetamodelIdentifier (modelName, version);
        IMDFModelBridge bridge = (IMDFModelBridge) BridgeFactoryHelper.createBridge(MDFActivator.getDefault().getBundle().getBundleContext(), identifier, true);
        MDFOutermostPackageImpl extent = (MDFOutermostPackageImpl) bridge.getGenericExtend();
        // The stored id must match the new extent's id. The extent must already have a root,
        // because the first one is taken without a check and deleted before reading.
        if (extent.getSerialVersionID() == serialVersionID) {
			// the initial root of the new extent is deleted before the serialized model is read
        	extent.getRoots().iterator().next().mdfDeleteInContext();
			extent.setNextFreeNumericID(stream.readLong());
			extent.readFromStream(stream);
			return extent;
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
                // The string read here is the type's UUID, as writeContainerInfo wrote it, so the
                // type map ends up keyed by UUID as in addReusableContainer.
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
                // The knowledge is looked up in the cache by the MOF name written for the type; it
                // is null when nothing was cached under that name.
                MDFContainerKnowledge containerKnowledge = mdfCreateMDFContainerKnowledge(stream.readUTF());
                containerType.mdfSetContainerKnowledge(containerKnowledge);
            }
            int containerInstanceCount = stream.readInt();
            for (int i = 0; i < containerInstanceCount; i++) {
                int containerTypeID = stream.readInt();
                int containerInstanceID = stream.readInt();
                String uniqueID = stream.readUTF();
                int sequence = stream.readInt();
                // The type must have been read above under this id. The instance is registered
                // under its UUID and added to its type.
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
        // A different model name or version throws. The checker may then reject the model UUID or
        // the dynamic-load flag, and a null checker accepts both.
        if (!mdfGetModelName().equals(modelName)) {
			throw new MDFIncorrectSerializationException ("Different model name in serialization file");
		}
        String version = stream.readUTF();
        if (!mdfGetModelVersion ().equals (version) ) {
        	throw new MDFIncorrectSerializationException ("Different model version in serialization file");
		}
        String  modelUUID = stream.readUTF();
        if (modelChecker != null && !modelChecker.checkModelUUID(modelUUID)) {
            return false;
        }
        boolean  dynamicLoadActive = stream.readBoolean();
        if (modelChecker != null && !modelChecker.checkDynamicLoad(dynamicLoadActive)) {
            return false;
        }
        
        // Read only after both checks have passed, so a rejected stream leaves the next numeric id
        // unchanged.
        _nextFreeNumericID = stream.readLong();
        return true;
    }
    
    protected void internalReadModel (SerializationEnvironment readEnvironment, ObjectInputStream stream) throws IOException, ClassNotFoundException {
        throw new UnsupportedOperationException ("Serialization is not supported");
    }

	protected long getSerialVersionID() {
		// The base class has no serial version id. Every serialization path calls this first, so
		// it throws unless a subclass overrides it.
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
	
	public void registerLostTypeForInstance(MDFObject instance, MDFObject type) {
		// One instance may collect several lost types; operationFinished checks the instances at
		// the end of the outermost operation.
		_instancesWithLostTypesDuringOperation.put(MDFObjectWrapper.wrap(instance), MDFObjectWrapper.wrap(type));
	}
	
	public void unregisterLostTypeForInstance(MDFObject instance,MDFObject type) {
		MDFObjectWrapper instanceWrapper = MDFObjectWrapper.wrap(instance);
		// The instance's entry is removed once its last lost type is gone, so operationFinished no
		// longer sees it.
		List<MDFObjectWrapper> lostTypes = (List<MDFObjectWrapper>) _instancesWithLostTypesDuringOperation.get(instanceWrapper);
		if (lostTypes != null){
			lostTypes.remove(MDFObjectWrapper.wrap(type));
			if (lostTypes.isEmpty()){
				_instancesWithLostTypesDuringOperation.remove(instanceWrapper);
			}
		}
	}
	
	public boolean supportsSerialization(){
		return false;
	}
	
	/**
	 * Returns the unresolved proxy registered for the given xmi id, or null if the entry is no proxy.
	 */
	public AbstractMDFObjectProxy getProxy(String xmiId) {
		// Reads the raw inner map, so a loaded object yields null and only a proxy is returned.
		Object entry = _xmiid2element.getInnerMap().get(xmiId);
		if (entry instanceof AbstractMDFObjectProxy) {
			return (AbstractMDFObjectProxy) entry;
		}
		return null;
	}
	
	/**
	 * Disables access checks while open; on close, the collected objects (and their hierarchy) are checked in
	 * and the previous settings are restored.
	 */
	class CheckinStateEntry implements IStateEntry {
		/**
		 * Opening sets a fresh set for this thread, turns access checks off and turns automatic
		 * checkin propagation on. Closing collects the hierarchy needed for the recorded objects
		 * and marks every CheckoutStatusObject among them as no longer checked out. It then resets
		 * the set and restores both flags, even when that step fails.
		 */
		private boolean previousCheckAccess;
		private boolean previousAutoPropagateCheckin;

		public CheckinStateEntry() {
			MDFOutermostPackageImpl.this._objectsToCheckin.set(new HashSet<>());
			previousCheckAccess = MDFOutermostPackageImpl.this.isCheckAccess();
			previousAutoPropagateCheckin = MDFOutermostPackageImpl.this.isAutomaticallyPropagateCheckinFromParent();
			MDFOutermostPackageImpl.this.setCheckAccess(false);
			MDFOutermostPackageImpl.this.setAutomaticallyPropagateCheckinFromParent(true);
		}

		@Override
		public void close() {
			try {
				for (Iterator iterator = CheckinUtil.collectNeedObjectsForCheckinJustHierarchy((Collection) MDFOutermostPackageImpl.this._objectsToCheckin.get(),
						true, false, false).iterator(); iterator.hasNext();) {
					MDFObject object = (MDFObject) iterator.next();
					if (object instanceof CheckoutStatusObject) {
						((CheckoutStatusObject) object).setCheckoutStatus(false);
					}
				}
			} finally {
				MDFOutermostPackageImpl.this._objectsToCheckin.set(new HashSet<>());
				MDFOutermostPackageImpl.this.setCheckAccess(previousCheckAccess);
				MDFOutermostPackageImpl.this.setAutomaticallyPropagateCheckinFromParent(previousAutoPropagateCheckin);
			}
		}
	}
	
	public static class SerializationEnvironment {
		private String modelUUID;
		private boolean dynamicLoadActive=false;
		
		private boolean saveOnlyDefaultStatusFlags = false;

		public SerializationEnvironment(){}

		public SerializationEnvironment(String modelUUID, boolean dynamicLoadActive) {
			this.modelUUID = modelUUID;
			this.dynamicLoadActive = dynamicLoadActive;
		}
		
		public SerializationEnvironment(String modelUUID, boolean dynamicLoadActive, boolean saveOnlyDefaultStatusFlags) {
			this(modelUUID, dynamicLoadActive);
			this.saveOnlyDefaultStatusFlags = saveOnlyDefaultStatusFlags;
		}

		public String getModelUUID() {
			return modelUUID;
		}

		public boolean isDynamicLoadActive() {
			return dynamicLoadActive;
		}
		
		public boolean isSaveOnlyDefaultStatusFlags() {
			return saveOnlyDefaultStatusFlags;
		}

		private TObjectIntHashMap<Object> objectIDs = new TObjectIntHashMap<Object>();
		private TIntObjectHashMap<Object> objectsByID = new TIntObjectHashMap<Object>();
		private TObjectIntHashMap<MContainer<?>> containerIDs = new TObjectIntHashMap<MContainer<?>>();
		private TIntObjectHashMap<MContainer<?>> containersByID = new TIntObjectHashMap<MContainer<?>>();

		public int getObjectID(Object obj) {
			// An unregistered object yields the map's no-entry value rather than an error.
			return this.objectIDs.get(obj);
		}

		public int registerObjectAndGenerateID(Object obj) {
			// Ids are the map's size at registration, so distinct objects get 0, 1, 2 … in
			// registration order; each object should be registered only once.
			int id = this.objectIDs.size();
			this.objectIDs.put(obj, id);
			return id;
		}

		public void registerArtifactWithID(int id, Object obj) {
			this.objectsByID.put(id, obj);
		}

		public Object getObjectForID(int id) {
			return this.objectsByID.get(id);
		}
		
		public int registerContainerAndGetID(MContainer<?> container){
			int id = this.containerIDs.size();
			this.containerIDs.put(container, id);
			return id;
		}
		
		public int getContainerID(MContainer<?> container){
			return this.containerIDs.get(container);
		}
		
		public void registerContainerWithID(int id, MContainer<?> container){
			this.containersByID.put(id, container);
		}
		
		public MContainer<?> getContainerForID(int id){
			return this.containersByID.get(id);
		}
		
	}
	
	/**
	 * Undoable addition or removal of a context UUID replacement mapping.
	 */
	static final class ContextMappingUndoAction implements MDFUndoableAction {
		/**
		 * Undo of an added mapping removes it from both maps and fires a removal event; undo of a
		 * removal restores it and fires an added event. Redo repeats the original change. The
		 * events name the action, not the package, as their source, and no new undo entry is
		 * recorded.
		 */
		private final String _originalContextUUID;
		private final String replacementUUID;
		private boolean _added;
		
		private final MDFOutermostPackageImpl owner;
		
		public ContextMappingUndoAction(MDFOutermostPackageImpl owner, String original, String replacement, boolean added) {
			this.owner = owner;
			this._originalContextUUID = original;
			this.replacementUUID = replacement;
			this._added = added;
		}
		
		public void undo() {
			if (this._added) {
				this.owner._contextReplacementToUUID.remove(this.replacementUUID);
				this.owner._contextUUIDToReplacement.remove(this._originalContextUUID, this.replacementUUID);
				this.owner.fireContextMappingChanged(new MDFContextMappingEvent(this, this._originalContextUUID, this.replacementUUID, false));
			} else {
				this.owner._contextReplacementToUUID.put(this.replacementUUID, this._originalContextUUID);
				this.owner._contextUUIDToReplacement.put(this._originalContextUUID, this.replacementUUID);
				this.owner.fireContextMappingChanged(new MDFContextMappingEvent(this, this._originalContextUUID, this.replacementUUID, true));
			}
		}

		public void redo() {
			if (this._added) {
				this.owner._contextReplacementToUUID.put(this.replacementUUID, this._originalContextUUID);
				this.owner._contextUUIDToReplacement.put(this._originalContextUUID, this.replacementUUID);
				this.owner.fireContextMappingChanged(new MDFContextMappingEvent(this, this._originalContextUUID, this.replacementUUID, true));
			} else {
				this.owner._contextReplacementToUUID.remove(this.replacementUUID);
				this.owner._contextUUIDToReplacement.remove(this._originalContextUUID, this.replacementUUID);
				this.owner.fireContextMappingChanged(new MDFContextMappingEvent(this, this._originalContextUUID, this.replacementUUID, false));
			}
		}
	}

	static final class FeatureMethodUndoableAction implements MDFUndoableAction {
		/**
		 * Replays a recorded feature change by reflection: undo invokes undoMethod on the target
		 * with undoArgs, and redo invokes redoMethod with redoArgs. Any invocation failure becomes
		 * an IllegalStateException; undo logs the method, target and arguments first.
		 */
		private Object target;
		private Method undoMethod;
		private Object[] undoArgs;
		private Method redoMethod;
		private Object[] redoArgs;
		private boolean checkSourceOnUndo = false;
		private boolean checkSourceOnRedo = false;

		FeatureMethodUndoableAction(Object target, Method undoMethod, Object[] undoArgs, Method redoMethod, Object[] redoArgs) {
			this.target = target;
			this.undoMethod = undoMethod;
			this.undoArgs = undoArgs;
			this.redoMethod = redoMethod;
			this.redoArgs = redoArgs;
		}

		FeatureMethodUndoableAction(Object target, Method undoMethod, Object[] undoArgs, Method redoMethod, Object[] redoArgs, boolean checkSourceOnUndo, boolean checkSourceOnRedo) {
			this.target = target;
			this.undoMethod = undoMethod;
			this.undoArgs = undoArgs;
			this.redoMethod = redoMethod;
			this.redoArgs = redoArgs;
			this.checkSourceOnUndo = checkSourceOnUndo;
			this.checkSourceOnRedo = checkSourceOnRedo;
		}

		FeatureMethodUndoableAction(Object source, MDFListImpl list, Method undoMethod, Object[] undoArgs, Method redoMethod, Object[] redoArgs) {
			// The list becomes the target and the source object is not stored, so the source check
			// cannot apply to this form.
			this.target = list;
			this.undoMethod = undoMethod;
			this.undoArgs = undoArgs;
			this.redoMethod = redoMethod;
			this.redoArgs = redoArgs;
		}

		public String toString(){
			StringBuilder builder = new StringBuilder();
			builder.append("Undo ");
			builder.append(this.undoMethod);
			builder.append(" Redo ");
			builder.append(this.redoMethod);
			return builder.toString();
		}

		public void undo() {
			// When requested, a removed target with a known owner package cancels the undo, and
			// the owner's invalid undo/redo listeners get the source and error type instead.
			// Without an owner the method is invoked anyway.
			if(this.checkSourceOnUndo) {
				InvalidUndoTarget invalidUndoTarget = this.buildInvalidUndoTarget();
				if(invalidUndoTarget.isRemoved() && invalidUndoTarget.getOwner()!=null){
					final IMDFInvalidUndoRedoActionListener.ErrorType errorType = invalidUndoTarget.getErrorType();
					final MDFObject source = invalidUndoTarget.getSource();
					invalidUndoTarget.getOwner().fireInvalidUndoRedoAction(source, errorType);
					return;
				}
			}
			try {
				this.undoMethod.invoke(this.target, this.undoArgs);
			} catch (Exception ex) {
				Log.errorMessage("undoMethod = " + undoMethod, new Object[0]);
				Log.errorMessage("obj = " + this.target, new Object[0]);
				Log.errorMessage("undoArgs = " + Arrays.toString(this.undoArgs), new Object[0]);
				throw new IllegalStateException("invalid undo object", ex);
			}
		}

		public void redo() {
			if(this.checkSourceOnRedo) {
				InvalidUndoTarget invalidUndoTarget = this.buildInvalidUndoTarget();
				if(invalidUndoTarget.isRemoved() && invalidUndoTarget.getOwner()!=null){
					final IMDFInvalidUndoRedoActionListener.ErrorType errorType = invalidUndoTarget.getErrorType();
					final MDFObject source = invalidUndoTarget.getSource();
					invalidUndoTarget.getOwner().fireInvalidUndoRedoAction(source, errorType);
					return;
				}
			}
			try {
				this.redoMethod.invoke(this.target, this.redoArgs);
			} catch (Exception ex) {
				throw new IllegalStateException("invalid undo object", ex);
			} 		
		}

		private InvalidUndoTarget buildInvalidUndoTarget() {
			// Only a removed MDFObjectImpl target, or a list wrapper whose owner is removed,
			// counts as invalid; any other target is always treated as valid.
			InvalidUndoTarget invalidUndoTarget = new InvalidUndoTarget(false, null, null, null);
			if (this.target instanceof MDFObjectImpl) {
				MDFObjectImpl targetObject = (MDFObjectImpl) this.target;
				if(targetObject.refIsRemoved()) {
					final MDFOutermostPackageImpl owner = (MDFOutermostPackageImpl)targetObject.mdfGetOutermostPackage();
					invalidUndoTarget = new InvalidUndoTarget(true, IMDFInvalidUndoRedoActionListener.ErrorType.SOURCE_OBJECT_REMOVED, owner, targetObject);
				}
			} else if (this.target instanceof MDFRestrictedFeatureListWrapper) {
				MDFRestrictedFeatureListWrapper targetListWrapper = (MDFRestrictedFeatureListWrapper) this.target;
				if (targetListWrapper._owner.refIsRemoved()) {
					final MDFOutermostPackageImpl owner = (MDFOutermostPackageImpl)targetListWrapper._owner.mdfGetOutermostPackage();
					invalidUndoTarget = new InvalidUndoTarget(true, IMDFInvalidUndoRedoActionListener.ErrorType.SOURCE_OBJECT_REMOVED, owner, targetListWrapper._owner);
				}
			}
			return invalidUndoTarget;
		}

		/**
		 * Plain holder for the result of buildInvalidUndoTarget.
		 */
		static class InvalidUndoTarget {

			private final MDFOutermostPackageImpl owner;
			private final IMDFInvalidUndoRedoActionListener.ErrorType errorType;
			private final boolean removed;
			private final MDFObject _source;

			public InvalidUndoTarget(boolean removed, IMDFInvalidUndoRedoActionListener.ErrorType errorType, MDFOutermostPackageImpl owner, MDFObject source) {
				this.removed = removed;
				this.errorType = errorType;
				this.owner = owner;
				this._source = source;
			}

			public MDFOutermostPackageImpl getOwner() {
				return this.owner;
			}

			public IMDFInvalidUndoRedoActionListener.ErrorType getErrorType() {
				return this.errorType;
			}

			public boolean isRemoved() {
				return this.removed;
			}

			public MDFObject getSource(){
				return this._source;
			}
		}
	}

	
	/**
	 * Shares one result among nested executions; the counter tracks the nesting depth.
	 */
	class IgnoreCheckInStatesAndLocksEntry extends IgnoreCheckInStatesAndLocksResult implements IExecutionWithIgnoreCheckInStatesAndLocks {

		/**
		 * Every accessor delegates to the shared result field rather than to inherited state. The
		 * first entry creates that result with a count of 1, and each nested entry adds one and
		 * logs a warning. Example: open A (1), open B (2), close B (1), close A (0, result
		 * cleared).
		 */
		public IgnoreCheckInStatesAndLocksEntry(){
			super();
			if (_ignoreCheckInStatedAndLocksResult != null){
				Log.warning("Running nested operation via OperationHistory. This is illegal! Nested operations have to be called directly.");
				_ignoreCheckInStatedAndLocksResultCounter++;
			} else {
				_ignoreCheckInStatedAndLocksResult = new IgnoreCheckInStatesAndLocksResult();
				_ignoreCheckInStatedAndLocksResultCounter = 1;
			}
		}

		public void close() {
			// An extra close logs a warning; the counter is then brought back to 0 and the result
			// cleared.
			if(_ignoreCheckInStatedAndLocksResultCounter <= 0){
				Log.warning("Running nested operation via OperationHistory. This is illegal! Nested operations have to be called directly.");
			}
			_ignoreCheckInStatedAndLocksResultCounter--;
			if (_ignoreCheckInStatedAndLocksResultCounter < 1) {
				_ignoreCheckInStatedAndLocksResult = null;
				_ignoreCheckInStatedAndLocksResultCounter = 0;
			}
		}

		public Map<MDFObjectWrapper, List<IAttributeValue>> getChangeAttributes() {
			// Valid only while an entry is open; after the last close the shared result is null
			// and these accessors throw NullPointerException.
			return _ignoreCheckInStatedAndLocksResult.getChangeAttributes();
		}

		public Map<MDFObjectWrapper, Map<String, List<IRelationChange>>> getChangeRelations() {
			return _ignoreCheckInStatedAndLocksResult.getChangeRelations();
		}

		public Map<MDFObjectWrapper, EnumSet<ModifiableState>> getMissingArtefactsStates() {
			return _ignoreCheckInStatedAndLocksResult.getMissingArtefactsStates();
		}

		public Set<MDFObjectWrapper> getReusedArtefactSet() {
			return _ignoreCheckInStatedAndLocksResult.getReusedArtefactSet();
		}

		public Map<String, String> getChangedUUIDMap() {
			return _ignoreCheckInStatedAndLocksResult.getChangedUUIDMap();
		}

		public Map<String, String> getChangedXMIIDMap() {
			return _ignoreCheckInStatedAndLocksResult.getChangedXMIIDMap();
		}
		
		@Override
		public String toString(){
			return _ignoreCheckInStatedAndLocksResult.toString();
		}
		
		@Override
		public MDFObjectWrapper getMDFObjectWrapper(String s){
			return _ignoreCheckInStatedAndLocksResult.getMDFObjectWrapper(s);
		}

		public boolean isNestedExecution() {
			// True for every entry while two or more are open, since the count is shared.
			if (_ignoreCheckInStatedAndLocksResultCounter>1){
				return true;
			}
			return false;
		}

		@Override
		public void validateMissingStates() {
			_ignoreCheckInStatedAndLocksResult.validateMissingStates();
		}

	}

}
