package ru.jallezo.mdf.impl;
import vellavex.log.Log;
import vellavex.mdf.IMDFModelAccess;
import vellavex.mdf.INLSResolver;
import vellavex.mdf.OSGiNLSResolver;
import vellavex.mdf.bridge.IMDFModelBridge;
import vellavex.mdf.filesupport.workingdir.GlobalFileWorkspaceVolatileMap;
import vellavex.mdf.filesupport.workingdir.PersonalFileWorkspaceVolatileMap;
import vellavex.mdf.mmregistry.MetamodelNLSMetadataServiceHelper;
import vellavex.mdf.util.UUIDFactory;
import vellavex.mmregistry.MetamodelIdentifier;
import vellavex.utilities.collections.HashSet;
import vellavex.utilities.concurrent.ICallable;
import com.elredor.generalStore.model.GIllegalModelAccessException;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.jmi.model.MofContainer;
import javax.jmi.reflect.RefBaseObject;
import javax.jmi.reflect.RefClass;
import javax.jmi.reflect.RefObject;
import ru.jallezo.mdf.ext.IExecutionWithIgnoreDisabledReuseByBranching;
import ru.jallezo.mdf.ext.IIgnoreCheckInStatesAndLocksResult;
import ru.jallezo.mdf.ext.IStateEntry;
import ru.jallezo.mdf.ext.MDFBaseObject;
import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.MDFVolatileMap;
import ru.jallezo.mdf.ext.undo.MDFUndoManager;

public abstract class MDFOutermostPackageImpl extends MDFPackageImpl implements MDFOutermostPackage{

	private final ThreadLocal<Boolean> _checkAccesses = new CheckAccessFlag();
	private final ThreadLocal<Boolean> _automaticallyPropagateCheckinFromParent = new AutoPropagateCheckinFlag();
	private final ThreadLocal<Boolean> _assureCheckAccess = new AssureCheckAccessFlag();
	private final ThreadLocal<Boolean> _checkLockState = new CheckLockStateFlag();
	public boolean _isRightsManagementInitiallyEnabled = false;
	private final MDFRepositoryLock _repositoryLock = new MDFRepositoryLock(this);
	protected int _operationDepthCount = 0;
	protected MDFUndoManager _undoManager = null;
	private long _temporaryXmiIdAllocCounter = 0;
	private IMDFModelAccess<?, ?> _database = new DefaultMDFModelAccess<Object, Object>();
	private final Map<String, MDFVolatileMap> _volatileMaps = new HashMap<String, MDFVolatileMap>();
	private String _modelName;
	private String _versionName;
	private IMDFModelBridge<?, ?, ?> _modelBridge;
	private ResourceBundle _bundle;
	private Map<String, String> _additionalMetamodelNLS;
	private boolean _notYetTriedToLoadBundle = true;
	private final HashMap<String, String> _nlsMap = new HashMap<String, String>();
	private Map<Class<? extends RefClass>, Class<? extends MDFObject>> _metaObjectProxyClass2InterfaceClass = new HashMap<Class<? extends RefClass>, Class<? extends MDFObject>>();

	public final Map<Class<?>, MDFBaseObject> _metaObjects = new HashMap<Class<?>, MDFBaseObject>();
	private MDFOutermostPackage _metaRepository = null;

	protected boolean _ignoreCheckinStatesInStorageForIllegalChanges = false;
	public IgnoreCheckInStatesAndLocksResult _ignoreCheckInStatedAndLocksResult;
	
	public boolean _forceDynamicLoad = false;

	public class IgnoreDisabledReuseByBranching implements IExecutionWithIgnoreDisabledReuseByBranching{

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
		public void putArtifactRequiringBranch(MDFObject artifactRequiringBranch) {
			artifactsRequiringBranch.add(artifactRequiringBranch);
		}
		
	}
	IgnoreDisabledReuseByBranching _ignoreDisabledReuseByBranching = null;

	@Override
	public final String generateTemporaryXmiId() {
		// Yields "s0", "s1", "s2" and so on, counting per package instance.
		return new StringBuilder("s").append(_temporaryXmiIdAllocCounter++).toString();
	}

	@Override
	public String refNLSName(String key, String defaultValue) {
		// Both resolved texts and bracketed fallbacks are cached, so each key is looked up at most
		// once.
		String result = _nlsMap.get(key);
		if (result != null) {
			return result;
		}
		if(_bundle == null) {
			// The bundle load is attempted only once. If it fails, every later uncached key gets
			// the bracketed default without another attempt.
			if (_notYetTriedToLoadBundle) {
				INLSResolver resolver = new OSGiNLSResolver();
				// _modelName must already be set through setModelAndVersionName, or this throws a
				// NullPointerException.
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
				// Additional metamodel NLS entries take precedence over the bundle.
				if (_additionalMetamodelNLS != null) {
					result = _additionalMetamodelNLS.get(key);
				}
				if (result == null) {
					result = _bundle.getString(key);
				}
				_nlsMap.put(key, result);
				return result;
			} catch (Exception ex) {
				Log.warning("Resource file entry not found: {0} {1}", key, ex);
			}
		}
		// Example: default "Name" yields "[Name]", which marks the text as unresolved.
		result = new StringBuilder("[").append(defaultValue).append("]").toString();
		_nlsMap.put(key, result);
		return result;
	}

	@Override
	public boolean isCheckAccess(){

		// Checks are on if either the per-thread flag or the assure flag is set for the current
		// thread.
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
		if (database==_database) {
			return;
		}

		_database = database;
	}

	
	protected MDFBaseObject createMetaObject(Class<?> metaObjectClass) {
		throw new RuntimeException("This package is not outermost extent");
	}
	
	/**
	 * Meta objects are created lazily and cached per class. createMetaObject throws here, so a
	 * subclass must override it.
	 */
	@Override
	public MDFBaseObject getMetaObject_2(Class<?> metaModelObjectClass) {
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
		RefObject res = getMetaObject_2(metaModelObjectClass).refMetaObject();
		return(res);
	}
	
	@Override
	public void setMetaModel(MDFOutermostPackage aMetaRepository){
		if(_metaRepository == null) {
			if(aMetaRepository!=null) {
				_metaRepository = aMetaRepository;
				// The meta repository takes its model and version names from this package, which
				// later drive the NLS bundle lookup.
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
		// If an outer name is not found, the null result is dereferenced here and a
		// NullPointerException follows.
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
	 * Container elements are skipped, and lookupContainer considers only those. Non-container
	 * matches must be MDFObjectImpl, or the cast fails.
	 */
	public static RefObject lookup(Collection<?> _col, String name) {
		for (Iterator<?> it = _col.iterator(); it.hasNext();) {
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

	public static MofContainer lookupContainer(Collection<?> _col, String name) {
		for (Iterator<?> it = _col.iterator(); it.hasNext();) {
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
		// The new element receives a fresh UUID before the data copy; the original UUID is only
		// restored after the old element has been deleted, so the two never share one while both
		// exist.
		MDFObjectImpl newElement = (MDFObjectImpl) create(targetIntf);

		newElement.setUUID(UUIDFactory.createUUID());

		newElement.mdfReplaceData(element, originalIntf);

		// The composite slot is recorded and emptied before deletion so the replacement can be put
		// back into the same place. For a list feature the index is kept, and other collections
		// are emptied by value.
		MDFObjectImpl originalComposite = (MDFObjectImpl) element.refImmediateComposite();

		int originalPosition = -1;
		String oldCompositeAttribute = null;
		boolean addToCompositeCollection = false;

		if(originalComposite != null) {
			oldCompositeAttribute = element.mdfGetImmediateCompositeAttribute();
			Class<?> d = originalComposite.mdfGetFeatureType(oldCompositeAttribute);
			if(Collection.class.isAssignableFrom(d)) {
				addToCompositeCollection = true;
				if(List.class.isAssignableFrom(d)) {
					List<?> parentList = (List<?>) originalComposite.mdfGetValue(oldCompositeAttribute);
					originalPosition = parentList.indexOf(element);
					parentList.remove(originalPosition);
				}
				else {
					originalComposite.mdfRemoveValue(oldCompositeAttribute, element);
				}
			}
		}

		// The xmi id and UUID are read here because the element is deleted below and its values
		// are needed afterwards.
		String keepXmiId = ((MDFObjectImpl) element).mdfGenXmiId();
		String keepUUID= ((MDFObjectImpl) element).mdfGetTypeUUID();

		MDFObjectUtil.copyAllPossibleMetainfos(newElement, element);

		// Deletion happens only after data and metainfos have been copied to the new element.
		element.mdfDeleteInContext();

		// The replacement takes over the old xmi id so references by id still resolve to it.
		newElement.mdfSetXmiId(keepXmiId);
		newElement.mdfInternalSetUUID(keepUUID);
		// Put the new element into the right place.

		if(originalComposite != null && oldCompositeAttribute != null) {
			if(addToCompositeCollection) {
				if(originalPosition > -1) {
					originalComposite.mdfAddValue(oldCompositeAttribute, originalPosition);
				}
				else {
					originalComposite.mdfAddValue(oldCompositeAttribute, newElement);
				}
			}
			else {
				// For a single-valued composite feature the new element is simply set in place of
				// the old one.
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
		// While access checks are on, the object must be checked out. If it has a composite, that
		// composite must be checked out too, because its containment feature is rewritten.
		if(isCheckAccess()
				&&(!metaObject.mdfIsCheckedOut()
						|| (metaObject.refImmediateComposite()!=null &&  !metaObject.refImmediateComposite().mdfIsCheckedOut())
						)
				)
		{
			throw new GIllegalModelAccessException("Element is not allowed to change, because it is checked in.", metaObject);
		}

		// The source interface must be a supertype of both the current and the target interface,
		// so the replacement can stand wherever the original could.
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
			if(Collection.class.isAssignableFrom(ownerFeatureType)) {
				ownerFeatureType = composite.mdfGetFeatureElementType(compositeAttribute);
			}
			// The target is a subtype of the source, so checking the owner feature against the
			// source also covers the target.
			if(!ownerFeatureType.isAssignableFrom(sourceInterfaceClass)) {
				throw new IllegalArgumentException("ownership would be broken as "+ownerFeatureType.getName()+" is not superclass of "+sourceInterfaceClass.getName());
			}
		}

		try {
			return this
					.runDisabledSyncContainers(new Callable<MDFObject>() {
						@Override
						public MDFObject call() throws Exception {
							// Every reuse of the object is replaced, not only the given one. The
							// return value is the replacement of the given object, or null if it
							// is not among the reuses.
							final Set<MDFObject> reusedMetaObjects = MDFObjectUtil.getReUsesOfObject(metaObject);
							MDFObject returnValue = null;
							for (MDFObject reusedObject : reusedMetaObjects) {
								final MDFObject currentReturnActualReuse = internalReplaceSingleObject(reusedObject, sourceInterfaceClass, targetInterfaceClass);
								if (reusedObject == metaObject) {
									returnValue = currentReturnActualReuse;
								}
							}
							return (returnValue);
						}

					});
		} catch (Exception ex) {
			Log.logException("error while replacing object {0} from type {1} to {2}", ex, metaObject, sourceInterfaceClass, targetInterfaceClass);
			if (ex instanceof RuntimeException) {
				throw((RuntimeException)ex);
			}
			return(null);
		}
	}

	@Override
	public String mdfGetMofName() {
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

	/**
	 * The five name methods throw in this class, so this works only where a subclass overrides all
	 * of them.
	 */
	public String getMetaModelInfo() {
		return MessageFormat.format("{0}:{1} {2}:{3} {4}:{5}", mdfGetMofName(), this.hashCode(), mdfGetModelName(), mdfGetModelVersion(), mdfGetMetaModelName(), mdfGetMetaModelVersion());
	}

	@Override
	public void setModelAndVersionName(MDFOutermostPackage source) {
		_modelName = source.mdfGetModelName();
		_versionName = source.mdfGetModelVersion();
	}

	@Override
	public <T_Object, T_Attribute, T_Relation> IMDFModelBridge<T_Object, T_Attribute, T_Relation> getBridge() {
		return (IMDFModelBridge<T_Object, T_Attribute, T_Relation>) _modelBridge;
	}

	@Override
	public <T_Object, T_Attribute, T_Relation> void setBridge(IMDFModelBridge<T_Object, T_Attribute, T_Relation> bridge) {
		_modelBridge = bridge;
	}

	@Override
	public synchronized MDFVolatileMap getVolatileAttributeMap(String outermostMap) {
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

	/**
	 * Never creates a map; returns null if none exists yet under that name.
	 */
	public MDFVolatileMap checkVolatileAttributeMap(String outermostMap) {
		MDFVolatileMap returnValue = _volatileMaps.get(outermostMap);
		return (returnValue);
	}

	public Map<String, MDFVolatileMap> getVolatileMaps() {
		return(_volatileMaps);
	}


	/**
	 * Only the registered undo manager may reset. The depth before the reset is returned.
	 */
	public int resetOperationCount(MDFUndoManager undoManager) {
		if (undoManager != _undoManager) {
			throw new IllegalArgumentException("rejected undo-manager to reset operation count");
		}
		int resetCount = _operationDepthCount;
		_operationDepthCount = 0;
		// Waiting threads are signalled only while holding the lock. If another thread holds it
		// and tryLock fails, only a warning is logged and no signal is sent.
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

		// The per-thread flag counts only when rights management was initially enabled.
		if(_isRightsManagementInitiallyEnabled) {
			return getIsRightsManagementActiveThreadLocal().get().booleanValue();
		}

		return false;
	}
	
	public void setRightsManagementInitiallyEnabled(boolean enableRightsManagement){
		_isRightsManagementInitiallyEnabled = enableRightsManagement;
	} 
	
	public <T_Result, T_CallException extends Exception> T_Result runWithIgnoreCheckinStatesInStorageForIllegalChanges(final ICallable<T_Result, T_CallException> run) throws T_CallException {
		// Nested calls leave the flag set, and only the outermost call clears it again, even when
		// run throws.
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
		// The previous handler is restored in finally, so nesting and exceptions leave the outer
		// state intact.
		IgnoreCheckInStatesAndLocksResult handlerParam = _ignoreCheckInStatedAndLocksResult;
		try {
			_ignoreCheckInStatedAndLocksResult = null;

			return run.call();
		}
		finally {
			_ignoreCheckInStatedAndLocksResult = handlerParam;
		}
	}

	public boolean isForceDynamicLoad() {
		return _forceDynamicLoad;
	}

	public IStateEntry execWithEnabledDynamicLoadForInvisProxyResolve() {
		// The field initializer runs before the instance initializer, so the old value is captured
		// before dynamic load is forced on. Close restores it, so nested entries must be closed in
		// reverse order.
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
		// Any earlier instance is replaced. After close, the field is null,
		// getArtifactsRequiringBranch returns null, and putArtifactRequiringBranch throws a
		// NullPointerException.
		_ignoreDisabledReuseByBranching = new IgnoreDisabledReuseByBranching();
		return _ignoreDisabledReuseByBranching;
	}
}
