package ru.jallezo.mdf.impl;

import vellavex.core.mm.container.MContainer;
import vellavex.log.Log;
import vellavex.mdf.AbstractMDFObjectProxy;
import vellavex.mdf.modification.ModifiableState;
import vellavex.mdf.util.CheckinUtil;
import vellavex.utilities.collections.AbstractMultiValueMap;
import vellavex.utilities.collections.HashSet;
import vellavex.utilities.collections.MultiValueMap;
import vellavex.utilities.collections.MultiValueSetMap;
import com.elredor.generalStore.model.authority.IAccessCacheProvider;

import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.map.hash.TObjectIntHashMap;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import almeRel.AccessFilteredMap;
import almeRel.CheckoutStatusObject;
import ru.jallezo.mdf.ext.IAttributeValue;
import ru.jallezo.mdf.ext.IExecutionWithIgnoreCheckInStatesAndLocks;
import ru.jallezo.mdf.ext.IExecutionWithIgnoreDisabledReuseByBranching;
import ru.jallezo.mdf.ext.IRelationChange;
import ru.jallezo.mdf.ext.IStateEntry;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFObjectWrapper;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.event.IMDFInvalidUndoRedoActionListener;
import ru.jallezo.mdf.ext.event.MDFContextMappingEvent;
import ru.jallezo.mdf.ext.undo.MDFUndoableAction;

public abstract class MDFOutermostPackageImpl extends MDFPackageImpl implements MDFOutermostPackage {
	
	private final ResolvingProxyMap _xmiid2element = new ResolvingProxyMap(this,
			new AccessFilteredMap<>(String.class, Object.class, new MDFObjectAccessFilter(this)));
	/**
	 * _contextUUIDToReplacement and _contextReplacementToUUID are kept as inverses of each other.
	 * Every change, including undo and redo, updates both before the event is fired.
	 */
	private Map<String, String> _branchesUuid2name = new HashMap<>();
	private AbstractMultiValueMap<String, String, Set<String>> _contextUUIDToReplacement = (AbstractMultiValueMap) new MultiValueSetMap();
	private Map<String, String> _contextReplacementToUUID = new HashMap<>();
	/**
	 * The set is null on a thread until a CheckinStateEntry has been opened there.
	 */
	private final ThreadLocal<Collection<MDFObject>> _objectsToCheckin = new ThreadLocal<>();
	protected MultiValueMap<MDFObjectWrapper, MDFObjectWrapper> _instancesWithLostTypesDuringOperation = new MultiValueMap<>();
	/**
	 * These are plain fields, not thread-local, so one result and counter exist per package for
	 * all threads.
	 */
	public IgnoreCheckInStatesAndLocksResult _ignoreCheckInStatedAndLocksResult;
	int _ignoreCheckInStatedAndLocksResultCounter = 0;
	
	public void registerLostTypeForInstance(MDFObject instance, MDFObject type) {
		_instancesWithLostTypesDuringOperation.put(MDFObjectWrapper.wrap(instance), MDFObjectWrapper.wrap(type));
	}
	
	public void unregisterLostTypeForInstance(MDFObject instance,MDFObject type) {
		MDFObjectWrapper instanceWrapper = MDFObjectWrapper.wrap(instance);
		// The cast relies on MultiValueMap holding its values in Lists. Lookup and removal use a
		// newly wrapped key, so they rely on MDFObjectWrapper equality with the wrapper stored by
		// registerLostTypeForInstance.
		List<MDFObjectWrapper> lostTypes = (List<MDFObjectWrapper>) _instancesWithLostTypesDuringOperation.get(instanceWrapper);
		if (lostTypes != null){
			// This removes one matching occurrence, so a type registered twice needs two
			// unregister calls.
			lostTypes.remove(MDFObjectWrapper.wrap(type));
			// The key is dropped once its list is empty, so no instance stays mapped to an empty
			// list.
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
		// This reads the inner map, not the wrapping map, so the entry is seen as stored. That
		// lets a proxy placeholder be recognised as such, and a missing id yields null.
		Object entry = _xmiid2element.getInnerMap().get(xmiId);
		if (entry instanceof AbstractMDFObjectProxy) {
			return (AbstractMDFObjectProxy) entry;
		}
		return null;
	}
	
	/**
	 * Narrows close so that it throws no checked exception, which lets try-with-resources go
	 * without a catch.
	 */
	public interface MDFAutoCloseable extends AutoCloseable{
		// declaration of close without throwing new Exception
		public void close();
	}
	
	/**
	 * Every thread starts from the value given to the constructor and may then change only its own
	 * copy.
	 */
	static final class InitialValueThreadLocal extends ThreadLocal<Boolean> {
		
		private Boolean initRightsManagementEnabled;
		
		public InitialValueThreadLocal(Boolean initRightsManagementEnabled){
			this.initRightsManagementEnabled=initRightsManagementEnabled;
		}

		@Override
		protected Boolean initialValue() {
			return initRightsManagementEnabled;
		}
	}
	
	static final class ReuseFlagLocal extends ThreadLocal<Boolean> {

		private ReuseFlagLocal() {}

		@Override
		protected  Boolean initialValue() {
			return true;
		}
		
	}
	
	static final class AutoPropagateCheckinFlag extends ThreadLocal<Boolean> {

		private AutoPropagateCheckinFlag() {}

		@Override
		protected  Boolean initialValue() {
			return false;
		}
		
	}
	
	/**
	 * This is an inner class so it can call the package's factory. Each thread gets its own
	 * provider, created lazily on its first get.
	 */
	final class AccessCacheProviderThreadLocal extends ThreadLocal {

		private AccessCacheProviderThreadLocal() {}

		protected IAccessCacheProvider createAccessCacheProvider() {
			return MDFOutermostPackageImpl.this.createInitialAccessCacheProvider();
		}

		@Override
		protected Object initialValue() {
			return this.createAccessCacheProvider();
		}
	}

	
	static final class AssureCheckAccessFlag extends ThreadLocal<Boolean> {
		private AssureCheckAccessFlag() {}

		protected Boolean initialValue(){
			return false;
		}
	}

	
	static final class CheckLockStateFlag extends ThreadLocal<Boolean> {
		private CheckLockStateFlag() {}

		protected Boolean initialValue(){
			return true;
		}
	}
	
	static final class ReadOnlyFlag extends ThreadLocal<Boolean> {
		private ReadOnlyFlag() {}

		protected Boolean initialValue(){
			return false;
		}
	}

	static final class CheckAccessFlag extends ThreadLocal<Boolean> {
		private CheckAccessFlag() {}

		protected Boolean initialValue(){
			return true;
		}
	}
	

	
	static final class DisabledFlagLocal extends ThreadLocal<Boolean> {
		private DisabledFlagLocal() {}

		protected Boolean initialValue(){
			return false;
		}
	}
	
	static final class RichTextReloadFlag extends ThreadLocal<Boolean> {
		private RichTextReloadFlag() {}

		protected Boolean initialValue(){
			return true;
		}
	}
	
	static final class EmptyRichTextReloadFlag extends ThreadLocal<Boolean> {
		private EmptyRichTextReloadFlag() {}

		protected Boolean initialValue(){
			return true;
		}
	}
	
	static final class NotifyDisabledLocal extends ThreadLocal<Boolean> {
		private NotifyDisabledLocal() {}

		protected Boolean initialValue(){
			return false;
		}
	}
	
	static final class DepthCounterLocal extends ThreadLocal<Integer> {
		private DepthCounterLocal() {}

		protected Integer initialValue(){
			return 0;
		}
	}
	
	static final class ActiveFlagLocal extends ThreadLocal<Boolean> {
		private ActiveFlagLocal() {}

		protected Boolean initialValue(){
			return false;
		}
	}

	static final class NestingCounterLocal extends ThreadLocal<Integer> {
		private NestingCounterLocal() {}

		protected Integer initialValue(){
			return 0;
		}
	}
	
	/**
	 * Disables access checks while open; on close, the collected objects (and their hierarchy) are checked in
	 * and the previous settings are restored.
	 */
	class CheckinStateEntry implements IStateEntry {
		private boolean previousCheckAccess;
		private boolean previousAutoPropagateCheckin;

		public CheckinStateEntry() {
			// Each entry starts a fresh set for the current thread. The flags are read before
			// being overridden so that close can restore them.
			MDFOutermostPackageImpl.this._objectsToCheckin.set(new HashSet<>());
			previousCheckAccess = MDFOutermostPackageImpl.this.isCheckAccess();
			previousAutoPropagateCheckin = MDFOutermostPackageImpl.this.isAutomaticallyPropagateCheckinFromParent();
			MDFOutermostPackageImpl.this.setCheckAccess(false);
			MDFOutermostPackageImpl.this.setAutomaticallyPropagateCheckinFromParent(true);
		}

		@Override
		public void close() {
			try {
				// This checks in the collected objects together with the hierarchy CheckinUtil
				// adds for them. Only objects that are CheckoutStatusObject get their status
				// cleared.
				for (Iterator iterator = CheckinUtil.collectNeedObjectsForCheckinJustHierarchy((Collection) MDFOutermostPackageImpl.this._objectsToCheckin.get(),
						true, false, false).iterator(); iterator.hasNext();) {
					MDFObject object = (MDFObject) iterator.next();
					if (object instanceof CheckoutStatusObject) {
						((CheckoutStatusObject) object).setCheckoutStatus(false);
					}
				}
			} finally {
				// This runs in finally so that a failing check-in still empties this thread's set
				// and restores both flags captured in the constructor.
				MDFOutermostPackageImpl.this._objectsToCheckin.set(new HashSet<>());
				MDFOutermostPackageImpl.this.setCheckAccess(previousCheckAccess);
				MDFOutermostPackageImpl.this.setAutomaticallyPropagateCheckinFromParent(previousAutoPropagateCheckin);
			}
		}
	}
	
	/**
	 * Holds the id tables for one serialization run, so ids are only meaningful within the
	 * environment that issued them.
	 */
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

		/**
		 * The write side (object to id) and the read side (id to object) are separate maps filled
		 * by separate calls. Registering in one does not fill the other.
		 */
		private TObjectIntHashMap<Object> objectIDs = new TObjectIntHashMap<Object>();
		private TIntObjectHashMap<Object> objectsByID = new TIntObjectHashMap<Object>();
		private TObjectIntHashMap<MContainer<?>> containerIDs = new TObjectIntHashMap<MContainer<?>>();
		private TIntObjectHashMap<MContainer<?>> containersByID = new TIntObjectHashMap<MContainer<?>>();

		/**
		 * An object that was never registered yields Trove's no-entry value, which is 0 by default
		 * and matches the first registered id.
		 */
		public int getObjectID(Object obj) {
			return this.objectIDs.get(obj);
		}

		/**
		 * Ids follow the current map size, so registering A, B, C yields 0, 1, 2. Each object must
		 * be registered at most once: putting an existing key does not grow the map, so the next
		 * new object would get an id already in use.
		 */
		public int registerObjectAndGenerateID(Object obj) {
			int id = this.objectIDs.size();
			this.objectIDs.put(obj, id);
			return id;
		}

		public void registerArtifactWithID(int id, Object obj) {
			this.objectsByID.put(id, obj);
		}

		/**
		 * An unknown id yields null.
		 */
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
		
		/**
		 * Undo reverses the recorded change. The event's flag reports the state after the change,
		 * with false meaning the mapping is now absent.
		 */
		public void undo() {
			if (this._added) {
				this.owner._contextReplacementToUUID.remove(this.replacementUUID);
				this.owner._contextUUIDToReplacement.remove(this._originalContextUUID);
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
				this.owner._contextUUIDToReplacement.remove(this._originalContextUUID);
				this.owner.fireContextMappingChanged(new MDFContextMappingEvent(this, this._originalContextUUID, this.replacementUUID, false));
			}
		}
	}
	
	static final class BranchNameUndoAction implements MDFUndoableAction {
		
		private final MDFOutermostPackageImpl owner;
		private final String _key;
		private final String _value;
		
		public BranchNameUndoAction(MDFOutermostPackageImpl owner, String key, String value) {
			this.owner = owner;
			_key = key;
			_value = value;
		}

		/**
		 * Undo removes the key outright rather than restoring a previous name. This fits only an
		 * action that recorded a newly added name.
		 */
		public void undo() {
			this.owner._branchesUuid2name.remove(this._key);
		}

		public void redo() {
			this.owner._branchesUuid2name.put(this._key, this._value);
		}

	}
	
	/**
	 * Both values are stored, so repeated undo or redo sets the same value rather than toggling
	 * it.
	 */
	static final class FlagUndoableAction implements MDFUndoableAction {
		
		private final int flag;
		private final boolean redoValue;
		private final boolean undoValue;
		private final CheckoutStatusObject flagHolder;
		
		public FlagUndoableAction(CheckoutStatusObject flagHolder, int flag, boolean undoValue, boolean redoValue){
			this.flag = flag;
			this.flagHolder = flagHolder;
			this.undoValue = undoValue;
			this.redoValue = redoValue;
		}

		public void undo() {
			flagHolder.setFlag(flag, undoValue);
		}

		public void redo() {
			flagHolder.setFlag(flag, redoValue);
		}

	}

	static final class FeatureMethodUndoableAction implements MDFUndoableAction {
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

		/**
		 * The target is the list itself, and both source checks stay off.
		 */
		FeatureMethodUndoableAction(Object source, MDFListImpl list, Method undoMethod, Object[] undoArgs, Method redoMethod, Object[] redoArgs) {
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

		/**
		 * When checking is enabled and the target was removed, listeners are told and nothing is
		 * invoked. The owner must be non-null for the notification to be sent; otherwise the
		 * method is invoked as usual.
		 */
		public void undo() {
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

		/**
		 * The default result means the target is not removed. Only MDFObjectImpl targets and
		 * MDFRestrictedFeatureListWrapper owners are checked; any other target always passes.
		 */
		private InvalidUndoTarget buildInvalidUndoTarget() {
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
		 * Only the outermost entry creates the shared result and sets the counter to 1. A nested
		 * entry reuses that result and only increments the counter.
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

		/**
		 * The counter drops by one per close. Below 1, the shared result is cleared and the
		 * counter is clamped to 0, so an extra close cannot drive it negative. For example, two
		 * open entries give a counter of 2. The first close leaves 1 and keeps the result, and the
		 * second close clears it.
		 */
		public void close() {
			if(_ignoreCheckInStatedAndLocksResultCounter <= 0){
				Log.warning("Running nested operation via OperationHistory. This is illegal! Nested operations have to be called directly.");
			}
			_ignoreCheckInStatedAndLocksResultCounter--;
			if (_ignoreCheckInStatedAndLocksResultCounter < 1) {
				_ignoreCheckInStatedAndLocksResult = null;
				_ignoreCheckInStatedAndLocksResultCounter = 0;
			}
		}

		/**
		 * All getters read the shared package result, not this entry's inherited state. After the
		 * outermost close that result is null, so the getters must not be called then.
		 */
		public Map<MDFObjectWrapper, List<IAttributeValue>> getChangeAttributes() {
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

		/**
		 * True only while at least two entries are open at once.
		 */
		public boolean isNestedExecution() {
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
    
    IgnoreDisabledReuseByBranching _ignoreDisabledReuseByBranching = null;

    public class IgnoreDisabledReuseByBranching implements IExecutionWithIgnoreDisabledReuseByBranching{

        private Collection<MDFObject> artifactsRequiringBranch = new HashSet<MDFObject>();

        /**
         * After close this object is detached from the package. getArtifactsRequiringBranch then
         * returns null and putArtifactRequiringBranch then throws.
         */
        public void close(){
            _ignoreDisabledReuseByBranching = null;
            artifactsRequiringBranch = null;
        }
        public Collection<MDFObject> getArtifactsRequiringBranch() {
            return artifactsRequiringBranch;        
        }
        public void putArtifactRequiringBranch(MDFObject o){
            artifactsRequiringBranch.add(o);
        }
        
    }

}
