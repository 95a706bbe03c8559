/*
 * Repository interface for a whole model. It names the model and metamodel and links bridges,
 * database, file manager and scope handler. It creates objects, finds them by uuid or xmi id and
 * keeps reusable and reused containers, listener lists, undo settings, read-only artifacts, branch
 * names and context uuid replacements. Work is handed to the runTransactional, runRepositoryLocked
 * and runWith... entry points as a callable or runnable.
 */
package ru.jallezo.mdf.ext;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TooManyListenersException;
import java.util.concurrent.Callable;

import javax.jmi.reflect.RefClass;
import javax.jmi.reflect.RefEnum;
import javax.jmi.reflect.RefObject;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;

import com.elredor.generalStore.model.IModelBridge;

import ru.jallezo.mdf.ext.event.IFlagChangeListener;
import ru.jallezo.mdf.ext.event.IMDFBranchChangedListener;
import ru.jallezo.mdf.ext.event.IMDFContextMappingChangedListener;
import ru.jallezo.mdf.ext.event.IMDFInvalidUndoRedoActionListener;
import ru.jallezo.mdf.ext.event.IMDFRefusedActionListener;
import ru.jallezo.mdf.ext.event.MDFFeatureListener;
import ru.jallezo.mdf.ext.event.MDFSyncContextOnlyListener;
import ru.jallezo.mdf.ext.undo.MDFUndoManager;
import ru.jallezo.mdf.ext.xmi.XMIReader;
import ru.jallezo.mdf.ext.xmi.XMIWriter;
import ru.jallezo.mdf.impl.MDFRichText;
import ru.jallezo.mdf.impl.RunStates;
import vellavex.core.mm.container.MContainerInstance;
import vellavex.core.mm.container.MContainerType;
import vellavex.core.mm.container.ModelChangeVisitor;
import vellavex.mdf.IMDFModelAccess;
import vellavex.mdf.bridge.IMDFModelBridge;
import vellavex.mdf.filesupport.IMDFFileManager;
import vellavex.mdf.scope.IMDFScopeHandler;
import vellavex.mm.impl.m2m.rm3.core.IOutermostPackage;
import vellavex.utilities.collections.AbstractMultiValueMap;
import vellavex.utilities.concurrent.ICallable;

/**
 * The outermost package of a model: the repository that holds the model objects.
 */
public interface MDFOutermostPackage extends MDFPackage, IOutermostPackage<MDFObject> {

	/**
	 * Whether feature events are queued, and whether they are delivered at the end of each
	 * outermost operation.
	 */
	public enum EVENT_POLICY {
		DISABLED,
		IMMEDIATE
	}

	// ---------------- model, metamodel and bridges

	String mdfGetMofName();

	String mdfGetModelName();

	String mdfGetModelVersion();

	String mdfGetMetaModelName();

	String mdfGetMetaModelVersion();

	String getMetaModelName();

	String getMetaModelVersion();

	/**
	 * Takes another repository, of this same interface type, as the source of the model and
	 * version names.
	 */
	void setModelAndVersionName(MDFOutermostPackage source);

	/**
	 * The metamodel is itself an MDFOutermostPackage, so metamodel lookups go through this same
	 * interface one level up; setMetaModel installs it.
	 */
	MDFOutermostPackage getMetaModel();

	void setMetaModel(MDFOutermostPackage aMetaRepository);

	<T_Object, T_Attribute, T_Relation> IMDFModelBridge<T_Object, T_Attribute, T_Relation> getBridge();

	<T_Object, T_Attribute, T_Relation> void setBridge(IMDFModelBridge<T_Object, T_Attribute, T_Relation> bridge);

	/**
	 * getBridge infers its three type arguments at each call site, so it binds to whatever the
	 * caller assigns without a cast. This getter instead fixes the object type to MDFObject.
	 */
	IModelBridge<MDFObject, ?, ?, ?> getModelBridge();

	IMDFModelAccess<?, ?> getDB();

	void setDatabase(IMDFModelAccess<?, ?> database);

	IMDFFileManager getFileManager();

	IMDFScopeHandler getMdfScopeHandler();

	void setMdfScopeHandler(IMDFScopeHandler mdfScopeHandler);

	/**
	 * Reader and writer are picked by an XMI version string passed by the caller.
	 */
	XMIReader getXMIReader(String xmiVersion);

	XMIWriter getXMIWriter(String xmiVersion);

	String refNLSName(String key, String defaultValue);

	Class<?> mdfGetInterfaceClass();

	// ---------------- meta objects and creation

	MDFBaseObject getMetaObject(Class<?> metaModelObjectClass);

	/**
	 * Maps a generated interface to its class proxy; getInterfaceClassForMetaObjectProxyClass goes
	 * the other way, from proxy class to interface.
	 */
	MDFClass getMetaObjectProxyFromInterface(Class<? extends MDFObject> metadataInterface);

	Class<? extends MDFObject> getInterfaceClassForMetaObjectProxyClass(Class<? extends RefClass> metaObjectProxyClass);

	/**
	 * Meta objects are found by metamodel class or by a path of contents names. The first name is
	 * the outermost contents and each further one a level deeper, up to seven; the array form
	 * takes paths of any length.
	 */
	RefObject getMofMetaObject(Class<?> metaModelObjectClass);

	RefObject getMofMetaObject(String outermostContents);

	RefObject getMofMetaObject(String outermostContents, String level2Contents);

	RefObject getMofMetaObject(String outermostContents, String level2Contents, String level3Contents);

	RefObject getMofMetaObject(String outermostContents, String level2Contents, String level3Contents, String level4Contents);

	RefObject getMofMetaObject(String outermostContents, String level2Contents, String level3Contents, String level4Contents, String level5Contents);

	RefObject getMofMetaObject(String outermostContents, String level2Contents, String level3Contents, String level4Contents, String level5Contents, String level6Contents);

	RefObject getMofMetaObject(String outermostContents, String level2Contents, String level3Contents, String level4Contents, String level5Contents, String level6Contents, String level7Contents);

	RefObject getMofMetaObject(String[] contentsOfContainers);

	RefEnum forName(String classname, String fieldname);

	/**
	 * Returns the new object typed only as MDFObject, so callers cast to the concrete interface
	 * they asked for.
	 */
	MDFObject create(Class<?> clazz);

	MDFObject replaceObject(MDFObject metaObject, Class<?> sourceInterfaceClass, Class<?> targetInterfaceClass);

	Collection<MDFClass> getFileBaseClasses();

	long getNextFreeNumericID();

	long getAndIncrementNextFreeNumericID();

	// ---------------- roots, uuids and xmi ids

	Set<MDFObject> getRoots();

	/**
	 * Single lookups return one MDFObject per id; the Set-taking variants resolve many ids at once
	 * and return a Set.
	 */
	MDFObject getElementByUUID(String uuid);

	Set<MDFObject> getElementsByUUID(Set<String> uuids);

	MDFObject getElementByXmiId(String xmiId);

	Set<MDFObject> getElementsByXMIID(Set<String> xmids);

	/**
	 * Full uuid and xmi id maps sit next to the loaded-only maps below; all are keyed by id string
	 * and hold MDFObject values.
	 */
	Map<String, MDFObject> getUUID2MDFObject();

	Map<String, MDFObject> getXMIID2MDFObject();

	Map<String, MDFObject> getLoadedUUID2MDFObject();

	Map<String, MDFObject> getLoadedXMIID2MDFObject();

	/**
	 * Reuses are looked up either by one uuid or by a root type uuid plus composed uuid text, each
	 * giving a Set of objects.
	 */
	Set<MDFObject> getReusesByUUID(String uuid);

	Set<MDFObject> getReusesByUUID(String rootTypeUUID, String composedUUIDText);

	String generateXmiId();

	String generateTemporaryXmiId();

	// ---------------- containers

	Collection<MContainerType<?>> getReusableContainer();

	/**
	 * Reusable container types and reused container instances each have add, remove, get-by-uuid
	 * and get-all methods.
	 */
	void addReusableContainer(MContainerType<?> pNewContainerTypeObject);

	MContainerType<?> getReusableContainerByUUID(String pUUID);

	void removeReusableContainer(MContainerType<?> pContainerType);

	void addReusedContainer(MContainerInstance<?> pNewContainerInstance);

	void removeReusedContainer(MContainerInstance<?> pContainerInstance);

	MContainerInstance<?> getReusedContainerByUUID(String pUUID);

	Collection<MContainerInstance<?>> getReusedContainers();

	boolean hasReusableContainerSupport();

	void setResuableContainerSupport(boolean pResuableContainerSupport);

	/**
	 * Get and create variants for per-container knowledge by uuid; each MDFContainerKnowledge
	 * holds its repository in a final field set at construction.
	 */
	MDFContainerKnowledge mdfGetMDFContainerKnowledge(String pUUID);

	MDFContainerKnowledge mdfCreateMDFContainerKnowledge(String pUUID);

	MContainerInstance<?> getOrCreateMDFContainer(String permissionContainerUuidRef);

	boolean isSyncContainers();

	// ---------------- volatile attributes and working directories

	MDFVolatileMap getVolatileAttributeMap(String outermostMap);

	/**
	 * Working-directory owners come as Sets: all owners, global owners, or the owners for one
	 * IPath subdirectory.
	 */
	Set<MDFObject> getAllWorkingDirectoriesOwners();

	Set<MDFObject> getGlobalDirectoriesOwners();

	Set<MDFObject> getWorkingDirectoriesOwnersForDirectory(IPath workingSubdirectory);

	// ---------------- events and listeners

	EVENT_POLICY getEventPolicy();

	void setEventPolicy(EVENT_POLICY policy);

	/**
	 * Repository-wide feature listeners take the same MDFFeatureListener type that single elements
	 * accept through MDFFeatured.
	 */
	void addMDFFeatureListener(MDFFeatureListener listener);

	void removeMDFFeatureListener(MDFFeatureListener listener);

	/**
	 * Refused-action, invalid-undo-redo and branch-changed listeners each have add, remove and a
	 * has-check. Context-mapping and sync-context-only listeners have only add and remove.
	 */
	void addMDFRefusedActionListener(IMDFRefusedActionListener listener);

	void removeMDFRefusedActionListener(IMDFRefusedActionListener listener);

	boolean hasMDFRefusedActionListener(IMDFRefusedActionListener listener);

	void addMDFInvalidUndoRedoActionListener(IMDFInvalidUndoRedoActionListener listener);

	void removeMDFInvalidUndoRedoActionListener(IMDFInvalidUndoRedoActionListener listener);

	boolean hasMDFInvalidUndoRedoActionListener(IMDFInvalidUndoRedoActionListener listener);

	void addMDFBranchChangedListener(IMDFBranchChangedListener l);

	void removeMDFBranchChangedListener(IMDFBranchChangedListener l);

	boolean hasMDFBranchChangedListener(IMDFBranchChangedListener l);

	void addMDFContextMappingChangedListener(IMDFContextMappingChangedListener l);

	void removeMDFContextMappingChangedListener(IMDFContextMappingChangedListener l);

	void addSyncContextOnlyArtifactListener(MDFSyncContextOnlyListener syncContextOnlyListener);

	void removeSyncContextOnlyArtifactListener(MDFSyncContextOnlyListener syncContextOnlyListener);

	void registerFlagChangeListener(IFlagChangeListener pListener);

	void deregisterFlagChangeListener(IFlagChangeListener pListener);

	/**
	 * Deltas are keyed by uuid. deregisterDelta needs the transactional flag again, while getDelta
	 * looks up by uuid alone.
	 */
	void registerDelta(String pUuid, ModelChangeVisitor<Object> pDelta, boolean pIsTransactional);

	void deregisterDelta(String pUuid, boolean pIsTransactional);

	ModelChangeVisitor<Object> getDelta(String pUuid);

	// ---------------- undo

	void addUndoManager(MDFUndoManager undoManager) throws TooManyListenersException;

	void removeUndoManager(MDFUndoManager undoManager);

	boolean isUndoable();

	void setUndoable(boolean pUndoable);

	void addObjectStatusFlagConsideredForUndo(int flag);

	int getObjectStatusFlagConsideredForUndo();

	void setObjectStatusFlagConsideredForUndo(int flag);

	// ---------------- operations, transactions and run states

	<T> T runTransactional(Callable<T> pCallable, IAdaptable pMonitor) throws Exception;

	<T_Result, T_Exception extends Exception> T_Result runTransactional(ICallable<T_Result, T_Exception> pCallable, IAdaptable pMonitor) throws T_Exception;

	<T> T runRepositoryLocked(Callable<T> callable) throws Exception;

	/**
	 * Runnable variant of runRepositoryLocked: it returns nothing and throws only
	 * InterruptedException. The Callable variant returns the result and throws Exception.
	 */
	void runRepositoryLocked(Runnable pRunnable) throws InterruptedException;

	<T_Result> T_Result runWithStates(Callable<T_Result> pCallable, List<RunStates> pStates, Map<RunStates, Object> pStateArguments) throws Exception;

	/**
	 * Registering a transaction uuid returns a boolean while unregistering returns nothing;
	 * main-operation uuids have their own register and deregister pair.
	 */
	boolean registerTransactionUUIDForOperation(String transactionUUID);

	void unregisterTransactionUUIDForOperation(String transactionUUID);

	void registerMainOperationTransactionUUID(String transactionUUID);

	void deregisterMainOperationTransactionUUID(String transactionUUID);

	/**
	 * runWithDisabledDynamicLoad is typed on ICallable, so it rethrows only the callable's
	 * declared checked exception.
	 */
	boolean isDynamicLoadEnabled();

	<T_Result, T_CallException extends Exception> T_Result runWithDisabledDynamicLoad(ICallable<T_Result, T_CallException> command) throws T_CallException;

	<T_Result, T_Exception extends Exception> T_Result runWithDisabledFileAnalysis(ICallable<T_Result, T_Exception> ifc) throws T_Exception;

	boolean isInTrustworthyMode();

	boolean hasQuickAttributeAccess();

	// ---------------- access, rights and read-only artifacts

	boolean isCheckAccess();

	void setCheckAccess(boolean enabled);

	boolean isRightsManagementActive();

	boolean isAutomaticallyPropagateCheckinFromParent();

	void setAutomaticallyPropagateCheckinFromParent(boolean doIt);

	boolean isInvisibleArtefact(RefObject artifact);

	/**
	 * MDFObjectWrapper compares by object identity, so two wrappers of one object are equal.
	 */
	void registerMDFObjectWrapper(MDFObjectWrapper mdfObjectWrapper);

	void mdfAddToReadOnlyArtifacts(MDFObject mdfObject);

	void mdfClearReadOnlyArtifacts();

	boolean mdfRemoveFromReadOnlyArtifacts(MDFObject mdfObject);

	boolean mdfIsReadOnlyArtifact(MDFObject mdfObject);

	Collection<MDFObject> mdfGetReadOnlyArtifacts();

	// ---------------- branches and context mapping

	void setBranchesUuid2NameMap(Map<String, String> branchesUuid2name);

	/**
	 * Branch names live in a uuid-to-name map, set whole or entry by entry and read through
	 * getBranchName.
	 */
	void addBranchUuid2Name(String uuid, String name);

	Map<String, String> getBranchesUuid2NameMap();

	String getBranchName(String branch);

	IStatus renameBranch(MDFObject mdfObject, String newName);

	/**
	 * Context replacements form a multi-value map from a context uuid to a Set of replacement
	 * uuids. getContextReplacementUUID and getContextReplacementsUUIDMap take a replacement and
	 * give a single String.
	 */
	Collection<String> getOriginalContextUUIDsHavingReplacements();

	Collection<String> getContextUUIDReplacements(String context);

	String getContextReplacementUUID(String replacement);

	/**
	 * Adds one replacement string under a context uuid in the multi-value map.
	 */
	void addContextUUIDReplacementFor(String contextUUID, String replacement);

	AbstractMultiValueMap<String, String, Set<String>> getContextUUIDReplacementsMap();

	Map<String, String> getContextReplacementsUUIDMap();

	// ---------------- rich texts

	File getRichTextWorkspaceDirectory();

	void setRichTextWorkspaceDirectory(File richTextWorkspaceDirectory);

	void setRichTextWorkspaceDirectory(File richTextWorkspaceDirectory, Set<MDFRichText> allRichTexts);

	boolean isReloadingOfEmptyRichTextsEnabled();

	<T_Result, T_Exception extends Exception> T_Result runWithDisabledReloadingOfEmptyRichTexts(ICallable<T_Result, T_Exception> executable) throws T_Exception;
}
