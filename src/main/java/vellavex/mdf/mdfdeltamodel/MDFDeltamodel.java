package vellavex.mdf.mdfdeltamodel;

import vellavex.deltamodel.IDeltaModel;
import vellavex.deltamodel.ObjectData;
import vellavex.log.Log;
import vellavex.utilities.Pair;
import vellavex.utilities.collections.AbstractMultiValueMap;
import vellavex.utilities.collections.MultiValueSetMap;
import vellavex.utilities.concurrent.ICallable;
import vellavex.uuid.ComposedUUID;
import vellavex.uuid.ComposedUUIDParser;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.MDFObjectImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * DeltaModel knows the the difference between two MDFOutermostPackages (given
 * they use different DBSystems to store their data). DeltaModel saves changes,
 * deletions and creations of MDFObjects and enables this information to be
 * requested via UUID of objects. Additionally it enables the collection to be
 * emptied or expiring entries to be cleaned up.
 */
public class MDFDeltamodel implements IDeltaModel, Serializable, Cloneable {

	/**
	 * The used version UID for serialization.
	 */
	private static final long serialVersionUID = -4783760979264053476L;

	/**
	 * Collection of UUID of objects, which are created since last check-in
	 * containing UUID of created MDFObjects.
	 */
	private Set<String> _uuidOfCreatedObjects;

	/**
	 * Collection of UUID of objects, which are deleting since last check-in
	 * containing UUID of deleted MDFObjects, where UUID is key.
	 */
	private Map<String, ObjectData> _uuidToDeletedObjectData;

	/**
	 * Collection of UUID of objects, which are changing since last check-in
	 * containing UUID of changed MDFObjects.
	 */
	private Set<String> _uuidOfChangedObjects;

	/**
	 * Collection of UUID of objects, which are meant to be checked in at some
	 * point, but are not meant to be changed.
	 */
	private Set<String> _uuidOfImplicitCheckedInObjects;

	/**
	 * Collection of created (MDFObject,ObjectData) pairs since last check-in
	 * containing MDFObject out of created objects and UUID of these objects.
	 */
	private Map<MDFObject, ObjectData> _createdObjectsToObjectDataMap;

	/**
	 * Map of old (key) and new (value) UUID, needed for explicit changing UUID.
	 * Each UUID always only appears once.
	 */
	private Map<String, String> _mapOfOldUUIDToNewUUID;

	/**
	 * Map of new (key) and old (value) UUID, needed for explicit changing UUID.
	 * Each UUID always only appears once.
	 */
	private Map<String, String> _mapOfNewUUIDToOldUUID;

	/**
	 * Map for DeltaModel referencing changed Variants via their UUID.
	 */
	private Map<String, String> _mapOfChangedVariantsUuid2Name;

	/**
	 * Map for DeltaModel referencing replacement records via their context
	 * element. The key (a context-UUID) defines the context in which the
	 * replacement record value (an parent-RecordContainer-UUID) is valid.
	 */
	private AbstractMultiValueMap<String, String, Set<String>> _mapOfContextUUIDToReplacement;

	/**
	 * {@link Boolean#false}, if this DeltaModel has any kind of content; else
	 * {@link Boolean#true}.
	 */
	private boolean _cleared = false;

	/**
	 * {@link MDFDeltamodel} which is set to be the successor of this
	 * {@link MDFDeltamodel}. Its content is copied into this
	 * {@link MDFDeltamodel} when this one gets cleared. If set, the successor
	 * must guarantee to be immutable until it is no longer set to be the
	 * successor.
	 */
	private MDFDeltamodel _successor = null;

	/**
	 * {@link Boolean#true}, if this delta-model has been modified and should be
	 * written on the next save.
	 */
	private boolean _autosaveNeeded = true;

	/**
	 * Constructor initializing Map and Sets.
	 */
	public MDFDeltamodel() {
		_uuidOfCreatedObjects = new HashSet<String>();
		_uuidToDeletedObjectData = new HashMap<String, ObjectData>();
		_uuidOfChangedObjects = new HashSet<String>();
		_uuidOfImplicitCheckedInObjects = new HashSet<String>();
		_createdObjectsToObjectDataMap = new HashMap<MDFObject, ObjectData>();
		_mapOfOldUUIDToNewUUID = new HashMap<String, String>();
		_mapOfNewUUIDToOldUUID = new HashMap<String, String>();
		_mapOfChangedVariantsUuid2Name = new HashMap<String, String>();
		_mapOfContextUUIDToReplacement = new MultiValueSetMap<>();
	}

	/**
	 * The {@link Thread} which is currently locking the DeltaModel. Only this
	 * Thread is allowed to access the DeltaModel while it is locked. See
	 * {@link #lockDeltaModel()} and {@link #unlockDeltaModel()}.
	 */
	private Thread _lockingThread;

	/**
	 * {@link Boolean} flag which indicates, whether the DeltaModel is currently
	 * locked.
	 */
	private boolean _locked;

	/**
	 * Synchronization mutex.
	 */
	protected Object _lockSync;

	/**
	 * Initializes the locking flag and its synchronization mutex.
	 */
	{
		// An instance initializer runs for every constructor but not on deserialization, which is
		// why readObject creates _lockSync again.
		_locked = false;
		_lockingThread = null;
		_lockSync = new Object();
	}

	/**
	 * Locks all data. Other Threads trying to get or modify data within this
	 * DeltaModel which is currently locked, will be blocked. The thread, which
	 * requests the locking of this object will be marked as being the locking
	 * thread. The write-access of the locking thread to the delta-model won't
	 * be blocked.
	 * 
	 * @throws InterruptedException
	 *             If the request of lock mutex gets canceled.
	 * 
	 * @see #handleLock()
	 */
	private void lockDeltaModel() throws InterruptedException {
		synchronized (_lockSync) {
			// The loop does not check which thread holds the lock, so a thread that already holds
			// it waits here too; runWithLockedDeltaModel must not be nested. A while rather than
			// an if also covers spurious wake-ups and another waiter taking the lock first.
			while (_locked) {
				Log.warning("blocking Thread " + Thread.currentThread() + " due to locking of delta-model by Thread "
						+ _lockingThread);
				_lockSync.wait();
			}

			_locked = true;
			_lockingThread = Thread.currentThread();
		}
	}

	/**
	 * Unlocks all locked data, resets {@link #_locked} and
	 * {@link #_lockingThread} and wakes up all waiting Threads.
	 * 
	 * @see #lockDeltaModel()
	 * @see #handleLock()
	 */
	private void unlockDeltaModel() {
		synchronized (_lockSync) {
			_locked = false;
			_lockingThread = null;
			// notifyAll is used because waiters in lockDeltaModel and in handleLock share this
			// monitor. Waking only one could leave a thread that is able to proceed still waiting.
			_lockSync.notifyAll();
		}
	}

	/**
	 * Runs the given callable while the delta-model is locked by the current
	 * thread.
	 */
	public <T_Result> T_Result runWithLockedDeltaModel(Callable<T_Result> callable) throws Exception {
		lockDeltaModel();
		try {
			// While the callable runs, other threads wait in handleLock but calls from this thread
			// pass through. The finally releases the lock even when the callable throws.
			return callable.call();
		} finally {
			unlockDeltaModel();
		}
	}

	/**
	 * Checks whether the the delta-model is locked or not. If the model is
	 * locked by a Thread which does not equal {@link #_lockingThread}, the
	 * current Thread waits until the delta-model is unlocked. Must be called
	 * while holding {@link #_lockSync}.
	 */
	protected void handleLock() {
		// Only the holder of _lockSync may call wait, so callers must already be inside
		// synchronized (_lockSync). The owner check lets the locking thread read and write while
		// the others wait.
		while (_locked && _lockingThread != Thread.currentThread()) {
			Log.warning("blocking Thread " + Thread.currentThread() + " due to locking of delta-model by Thread "
					+ _lockingThread);
			try {
				_lockSync.wait();
			} catch (InterruptedException e) {
				// Catching InterruptedException clears the thread's interrupt status and the loop
				// keeps waiting, so an interrupt never ends the wait here.
				Log.logException("unexpected interruption while waiting to unlock DeltaModel", e);
			}
		}
	}

	/**
	 * Method for adding an (UUID, ObjectData)-pair to a deleted object. It is
	 * suggested to add ObjectData before the object is actually removed,
	 * because after deleting the ObjectData is not available anymore.
	 * 
	 * @param objectData
	 *            This is the (UUID, ObjectData)-pair, which will be added to
	 *            objects which will be removed. If it is null nothing will be
	 *            added.
	 */
	public void addToDeletedObjects(ObjectData objectData) {
		if (objectData != null) {
			synchronized (_lockSync) {
				handleLock();
				activateAutosave();
				// Entries are keyed by the UUID inside the ObjectData, so a second deletion of the
				// same UUID replaces the earlier data.
				_uuidToDeletedObjectData.put(objectData.getUuid(), objectData);
			}
		}
	}

	/**
	 * {@link Getter} for the map of UUID to ObjectData of objects which were
	 * removed since last check-in. Because only one UUID references to one
	 * ObjectData just one of these elements will be referenced within the
	 * returned map.
	 * 
	 * @return A map of UUID, which is of removed Objects, to Object Data of
	 *         removed Objects.
	 */
	public Map<String, ObjectData> getUUIDToRemovedObjectData() {
		synchronized (_lockSync) {
			handleLock();
			// The result is a read-only view, not a copy. Later changes show through it, and any
			// reading after this method returns happens outside _lockSync and outside the model
			// lock.
			return Collections.<String, ObjectData> unmodifiableMap(_uuidToDeletedObjectData);
		}
	}

	public boolean uuidToRemovedObjectDataContainsKey(Object key) {
		synchronized (_lockSync) {
			handleLock();
			return _uuidToDeletedObjectData.containsKey(key);
		}
	}

	public ObjectData getObjectDataForRemovedObject(String uuid) {
		synchronized (_lockSync) {
			handleLock();
			return _uuidToDeletedObjectData.get(uuid);
		}
	}

	public Map<String, String> getChangedVariantsUuid2Name() {
		synchronized (_lockSync) {
			handleLock();
			return Collections.<String, String> unmodifiableMap(_mapOfChangedVariantsUuid2Name);
		}
	}

	/**
	 * Adds a changed variant to the DeltaModel.
	 * 
	 * @param variantUUID
	 *            UUID of the variant, which was changed.
	 * @param oldName
	 *            Old name, which probably will be used to find those variant in
	 *            the referenced MDFFactory.
	 */
	public void addToChangedVariants(String variantUUID, String oldName) {
		synchronized (_lockSync) {
			handleLock();
			activateAutosave();

			_mapOfChangedVariantsUuid2Name.put(variantUUID, oldName);
		}
	}

	public void addToChangedVariants(Map<String, String> variantsUuid2Name) {
		synchronized (_lockSync) {
			handleLock();
			activateAutosave();

			_mapOfChangedVariantsUuid2Name.putAll(variantsUuid2Name);
		}
	}

	public AbstractMultiValueMap<String, String, Set<String>> getContextUUIDToReplacements() {
		synchronized (_lockSync) {
			handleLock();
			return _mapOfContextUUIDToReplacement.toUnmodifiable();
		}
	}

	/**
	 * Adds a replacement record to the delta model.
	 * 
	 * @param contextUUID
	 *            The UUID of the context in which the replacement record is
	 *            valid.
	 * @param recordUUID
	 *            The UUID of the record which is used as the replacement.
	 */
	public void addToContextUUIDToReplacements(String contextUUID, String recordUUID) {
		synchronized (_lockSync) {
			handleLock();
			activateAutosave();

			_mapOfContextUUIDToReplacement.put(contextUUID, recordUUID);
		}
	}

	public void addToContextUUIDToReplacement(AbstractMultiValueMap<String, String, Set<String>> replacements) {
		synchronized (_lockSync) {
			handleLock();
			activateAutosave();

			for (Map.Entry<String, Set<String>> entry : replacements.entrySet()) {
				_mapOfContextUUIDToReplacement.putAll(entry.getKey(), entry.getValue());
			}
		}
	}

	/**
	 * Removes a replacement record from the delta model.
	 * 
	 * @param contextUUID
	 *            The UUID of the context in which the replacement record is
	 *            valid.
	 * @param recordUUID
	 *            The UUID of the record which is used as the replacement.
	 */
	public void removeFromContextUUIDToReplacements(String contextUUID, String recordUUID) {
		synchronized (_lockSync) {
			handleLock();
			activateAutosave();

			_mapOfContextUUIDToReplacement.remove(contextUUID, recordUUID);
		}
	}

	/**
	 * Method for adding an UUID to the collection of UUID of objects that
	 * changed since last check-in. Invoking this method will not double the
	 * entry of id. If entry is in collection of created objects nothing will be
	 * added.
	 * 
	 * @param uuid
	 *            Which is a identification key of element. Is ignored if this
	 *            is null.
	 */
	public void addToChangedObjectsCollection(String uuid) {
		if (uuid != null) {
			synchronized (_lockSync) {
				handleLock();

				activateAutosave();
				// A change means the object exists, so any deletion entry is dropped first. A UUID
				// already created is not also recorded as changed, yet autosave is still flagged.
				if (_uuidToDeletedObjectData.containsKey(uuid)) {
					_uuidToDeletedObjectData.remove(uuid);
				}
				if (_uuidOfCreatedObjects.contains(uuid)) {
					return;
				}
				if (!_uuidOfChangedObjects.contains(uuid)) {
					_uuidOfChangedObjects.add(uuid);
				}
			}
		}
	}

	public Set<String> getUUIDsOfChangedObjects() {
		synchronized (_lockSync) {
			handleLock();
			return Collections.<String> unmodifiableSet(_uuidOfChangedObjects);
		}
	}

	public Set<String> getUUIDsOfImlicitCheckedInObjects() {
		synchronized (_lockSync) {
			handleLock();
			return Collections.<String> unmodifiableSet(_uuidOfImplicitCheckedInObjects);
		}
	}

	public boolean uuidsOfChangedObjectsContainsKey(String uuid) {
		synchronized (_lockSync) {
			handleLock();
			return _uuidOfChangedObjects.contains(uuid);
		}
	}

	/**
	 * Method for adding an UUID to the collection of UUID of objects that were
	 * created since last check-in. Invoking this method will not double the
	 * entry of id. If entry is in collection of changed or deleted objects it
	 * will be removed from those collections.
	 * 
	 * @param uuid
	 *            Which is a identification key of element. Is ignored if this
	 *            is null.
	 */
	public void addToCreatedObjectsCollection(String uuid) {
		if (uuid != null) {
			synchronized (_lockSync) {
				handleLock();
				activateAutosave();
				markAsCreated(uuid);
			}
		}
	}

	public void addToImplicitCheckedInObjects(String uuid) {
		if (uuid != null) {
			synchronized (_lockSync) {
				handleLock();
				activateAutosave();
				_uuidOfImplicitCheckedInObjects.add(uuid);
			}
		}
	}

	private void addAllToImplicitCheckedInObjects(Set<String> uuids) {
		if (uuids != null) {
			synchronized (_lockSync) {
				handleLock();
				activateAutosave();
				_uuidOfImplicitCheckedInObjects.addAll(uuids);
			}
		}
	}

	private void markAsCreated(String uuid) {
		// Created takes precedence over deleted and changed, so this path never leaves a UUID in
		// more than one of the three. Callers hold _lockSync.
		if (_uuidToDeletedObjectData.containsKey(uuid)) {
			_uuidToDeletedObjectData.remove(uuid);
		}
		if (_uuidOfChangedObjects.contains(uuid)) {
			_uuidOfChangedObjects.remove(uuid);
		}
		_uuidOfCreatedObjects.add(uuid);

		activateAutosave();
	}

	/**
	 * Method for adding a created object to the Map of MDFObject to its
	 * (UUID,Object Data)-pair since last check-in. Invoking this method will
	 * not double the entry of object. If entry is in collection of changed or
	 * deleted objects it will be removed from those collections.
	 * 
	 * @param createdObject
	 *            Which will be related to its (UUID,Object Data)-pair. If it
	 *            has already been removed the method won't do anything.
	 */
	public void addToCreatedObjectsCollection(MDFObject createdObject) {
		synchronized (_lockSync) {
			handleLock();
			// Autosave is flagged even when the object is already removed and nothing is added.
			activateAutosave();
			// Do not add any elements which have already been removed by the
			// user in the meantime.
			if (!createdObject.refIsRemoved()) {
				String uuid = createdObject.getUUID();
				// The cast requires an MDFObjectImpl.
				String xmiId = ((MDFObjectImpl) createdObject).mdfGetXMIID();
				_createdObjectsToObjectDataMap.put(createdObject, new ObjectData(uuid, xmiId));
				markAsCreated(uuid);
			}
		}
	}

	/**
	 * {@link Setter} for field {@link #_createdObjectsToObjectDataMap}.
	 * 
	 * @param createdObjectsToObjectDataMap
	 *            A map between MDFObject and its ObjectData.
	 */
	public void setCreatedObjectsToObjectDataMap(Map<MDFObject, ObjectData> createdObjectsToObjectDataMap) {
		activateAutosave();
		// The given map is stored directly, not copied, so the caller keeps a shared reference;
		// copyContentTo passes a fresh HashMap so that two models do not share one. Unlike the
		// other setters, this one does not take _lockSync.
		this._createdObjectsToObjectDataMap = createdObjectsToObjectDataMap;
	}

	/**
	 * {@link Getter} for field {@link #_uuidOfCreatedObjects}.
	 * 
	 * @return A collection of UUIDs which have been created since last
	 *         check-in.
	 */
	public Set<String> getUUIDsOfCreatedObjects() {
		synchronized (_lockSync) {
			handleLock();
			return Collections.<String> unmodifiableSet(_uuidOfCreatedObjects);
		}
	}

	public boolean uuidsOfCreatedObjectsContainsKey(String uuid) {
		synchronized (_lockSync) {
			handleLock();
			return _uuidOfCreatedObjects.contains(uuid);
		}
	}

	/**
	 * 
	 * Checks whether a certain UUID is contained as created UUID or as the new
	 * value of a changed UUID in the delta-model.
	 * 
	 * @param uuid
	 *            the UUID whose presence in the delta-model should be checked
	 * @return {@link Boolean#true} iff UUID has been created but not yet been
	 *         checked in.
	 */
	public boolean containsCreated(String uuid) {
		// The two lookups take the lock separately, so together they are not atomic with respect
		// to other writers.
		if (uuidsOfCreatedObjectsContainsKey(uuid)) {
			return true;
		}
		if (getChangedUUIDMapNewToOld().containsKey(uuid)) {
			return true;
		}
		return false;
	}

	/**
	 * {@link Getter} for the field {@link #_createdObjectsToObjectDataMap}.
	 * 
	 * @return (MDFObject,ObjectData)-Map of objects that were created since
	 *         last check-in.
	 */
	public Map<MDFObject, ObjectData> getCreatedObjectsToObjectDataMap() {
		synchronized (_lockSync) {
			handleLock();
			return Collections.<MDFObject, ObjectData> unmodifiableMap(_createdObjectsToObjectDataMap);
		}
	}

	public boolean createdObjectsToObjectDataContainsKey(Object key) {
		synchronized (_lockSync) {
			handleLock();
			return _createdObjectsToObjectDataMap.containsKey(key);
		}
	}

	/**
	 * Returns the ObjectData (UUID, XMI-ID) for a given created Object.
	 * 
	 * @param createdObject
	 *            Is the Object for which a ObjectData is requested.
	 * @return Is the to the given Object associated ObjectData and
	 *         <code>null</code> iff the given Object is unknown within the
	 *         {@link MDFDeltamodel}.
	 */
	public ObjectData getObjectDataForCreatedObject(MDFObject createdObject) {
		synchronized (_lockSync) {
			handleLock();
			return _createdObjectsToObjectDataMap.get(createdObject);
		}
	}

	/**
	 * Collects UUIDs of created and changed objects altogether.
	 * 
	 * @return UUIDs of all created and changed objects
	 */
	public Set<String> collectUUIDsOfAddedAndChangedObject() {
		synchronized (_lockSync) {
			handleLock();
			Set<String> c = new HashSet<String>();
			c.addAll(_uuidOfCreatedObjects);
			c.addAll(_uuidOfChangedObjects);
			// Unlike the getters, this returns a new set: the caller may modify it, and it does
			// not follow later changes.
			return c;
		}
	}

	/**
	 * {@link #clear()} resets the content of the {@link MDFDeltamodel}. If a
	 * {@link #_successor} is registered, its content is copied into this
	 * {@link MDFDeltamodel} and the successor is deregistered.
	 * 
	 * @see MDFDeltamodel#setSuccessor(MDFDeltamodel)
	 */
	public void clear() {
		synchronized (_lockSync) {
			handleLock();
			activateAutosave();

			// Everything is emptied before the successor's content is copied in, so after clear
			// this model holds exactly the successor's content.
			_uuidOfCreatedObjects.clear();
			_uuidToDeletedObjectData.clear();
			_uuidOfChangedObjects.clear();
			_uuidOfImplicitCheckedInObjects.clear();
			_createdObjectsToObjectDataMap.clear();
			_mapOfOldUUIDToNewUUID.clear();
			_mapOfNewUUIDToOldUUID.clear();
			_mapOfChangedVariantsUuid2Name.clear();
			_mapOfContextUUIDToReplacement.clear();

			// Copying goes through this model's add methods, which re-enter _lockSync on the same
			// thread. The successor's _lockSync is taken while this one is held.
			if (_successor != null) {
				_successor.copyContentTo(this);
				_successor = null;
				_cleared = false;
			} else {
				// _cleared is changed only by clear and setSuccessor; adding content later does
				// not reset it. A successor registered afterwards is therefore copied in at once.
				_cleared = true;
			}
		}
	}

	/**
	 * Registers the given {@link MDFDeltamodel} as successor. If this
	 * {@link MDFDeltamodel} has already been cleared, the content of the given
	 * one is copied immediately instead.
	 * 
	 * @param dm
	 *            the successor delta-model
	 * 
	 * @see MDFDeltamodel#clear()
	 */
	public void setSuccessor(MDFDeltamodel dm) {
		synchronized (_lockSync) {
			handleLock();

			if (_cleared) {
				// Copying adds to the current content rather than replacing it, since
				// copyContentTo only calls add methods.
				dm.copyContentTo(this);
				_successor = null;
				_cleared = false;
			} else {
				_successor = dm;
			}
		}
	}

	/**
	 * Method for verifying the validity of every entry compared to given
	 * MDFOutermostPackage while the authority management is disabled.
	 * Consider the necessary proceeding before calling this method, as
	 * sometimes entries of delta model couldn't exist in MDFOutermostPackage
	 * as those sometimes have to. For example after a merge some Objects are
	 * just indirect deleted and should have an entry in the deltamodel object.
	 * See {@link #verifyWithReferenceModel(MDFOutermostPackage)} for an more
	 * suggested usage of this method.
	 * 
	 * @param rootPackage
	 *            This MDFOutermostPackage is the reference model for the
	 *            deltamodel.
	 */
	public void verifyWithCacheModelWithAuthorityManagementDisabled(final MDFOutermostPackage rootPackage) {
		((MDFOutermostPackageImpl) rootPackage).runAuthorityManagementDisabled(new Runnable() {

			@Override
			public void run() {
				// Runs the verification with authority management disabled; rootPackage must be an
				// MDFOutermostPackageImpl for the cast.
				verifyWithCacheModel(rootPackage);
			}
		});
	}

	/**
	 * Method for verifying the validity of every entry compared to given
	 * MDFOutermostPackage while the authority management is disabled.
	 * Consider the necessary proceeding before calling this method, as
	 * sometimes entries of delta model couldn't exist in MDFOutermostPackage
	 * as those sometimes have to. For example after a merge some Objects are
	 * just indirect deleted and should have an entry in the deltamodel object.
	 * See {@link #verifyWithReferenceModel(MDFOutermostPackage)} for an more
	 * suggested usage of this method.
	 * 
	 * @param rootPackage
	 *            This MDFOutermostPackage is the reference model for the
	 *            deltamodel.
	 * @param verifyCachedChangedObjects
	 *            Indicates whether the mapped new UUIDs of changed objects
	 *            missing in the given model should be kept as changed.
	 */
	public void verifyWithCacheModelWithAuthorityManagementDisabled(final MDFOutermostPackage rootPackage,
			final boolean verifyCachedChangedObjects) {
		((MDFOutermostPackageImpl) rootPackage).runAuthorityManagementDisabled(new Runnable() {

			@Override
			public void run() {
				verifyWithCacheModel(rootPackage, verifyCachedChangedObjects);
			}
		});
	}

	public void verifyWithCacheModel(final MDFOutermostPackage rootPackage) {
		// Without the flag, a changed UUID missing from the model is dropped without passing its
		// changed status to a mapped new UUID.
		verifyWithCacheModel(rootPackage, false);
	}

	public void verifyWithCacheModel(final MDFOutermostPackage rootPackage, final boolean verifyCachedChangedObjects) {
		try {
			// Nesting order: dynamic load is disabled first, then _lockSync is taken, then the
			// scope handler is disabled. handleLock runs inside the scope callback on the same
			// thread, which still holds _lockSync as wait requires.
			rootPackage.runWithDisabledDynamicLoad(new ICallable<Void, Exception>() {
				@Override
				public Void call() throws Exception {
					synchronized (_lockSync) {
						rootPackage.getMdfScopeHandler().runScopeDisabled(new ICallable<Void, Exception>() {

							@Override
							public Void call() throws Exception {
								handleLock();
								activateAutosave();
								Set<String> set = new HashSet<String>();
								// Check for wrong entries in
								// _uuidToDeletedObjectData:
								// Elements, which exist in given Model will be
								// reset.
								// Elements, after queried to be re-created, need
								// to be removed from _uuidToDeletedObjectData!
								for (ObjectData o : _uuidToDeletedObjectData.values()) {
									// Mark objects which still exist as elements
									// for deletion.
									if (rootPackage.getElementByUUID(o.getUuid()) != null
											&& rootPackage.getElementByXmiId(o.getXmiid()) != null) {
										set.add(o.getUuid());
										continue;
									}

									// As mapOfOldUUIDToNewUUID-Map itself doesn't
									// provide information whether
									// the Object behind this UUID is in db, the
									// DB is asked.
									boolean isANewObject = rootPackage.getDB().isNewObject(o.getXmiid());
									// A cross check of _uuidOfCreatedObjects(old
									// UUID) with DB info is made.
									if (_uuidOfCreatedObjects.contains(o.getUuid()) && isANewObject) {
										set.add(o.getUuid());
									}

									String deletedUUID = o.getUuid();
									// The deleted UUID is looked up as a new UUID of a rename. If
									// its old UUID was created, the deletion entry is dropped.
									String oldUUIDOfDeleted = _mapOfNewUUIDToOldUUID.get(deletedUUID);
									// If an object was deleted which was
									// created, it contains a mapping entry.
									if (oldUUIDOfDeleted != null) {
										if (_uuidOfCreatedObjects.contains(oldUUIDOfDeleted)) {
											set.add(deletedUUID);
										}
									}
								}
								// Removal happens after the loop because removing from the map
								// while iterating its values would throw
								// ConcurrentModificationException.
								for (String uuid : set) {
									_uuidToDeletedObjectData.remove(uuid);
								}

								// Forward remapping map...
								set.clear();
								// An entry is dropped when the old UUID still resolves, when the
								// new one does not, or when the old UUID is relative while the new
								// one is absolute.
								for (Entry<String, String> mapEntrys : _mapOfOldUUIDToNewUUID.entrySet()) {
									// Entries were the old UUID still exists:
									String oldUUID = mapEntrys.getKey();
									String newUUID = mapEntrys.getValue();

									if (rootPackage.getElementByUUID(oldUUID) != null) {
										set.add(oldUUID);
									}
									if (rootPackage.getElementByUUID(newUUID) == null) {
										set.add(oldUUID);
									}
									// In case the old UUID still was relative
									// and the new one is already absolute,
									// remove the entry.
									if (ComposedUUIDParser.parseComposedUUID(oldUUID).isRelativeRevision()
											&& !ComposedUUIDParser.parseComposedUUID(newUUID).isRelativeRevision()) {
										set.add(oldUUID);
									}
								}
								// Both directions are removed together so that the two maps stay
								// mirrored.
								for (String wrongUUID : set) {
									String newUUID = _mapOfOldUUIDToNewUUID.get(wrongUUID);
									_mapOfOldUUIDToNewUUID.remove(wrongUUID);
									_mapOfNewUUIDToOldUUID.remove(newUUID);
								}

								// Check for wrong entries in
								// _uuidOfCreatedObjects. The wrong remapping
								// entries collected above are kept in the set.
								Set<String> uuidOfCreatedObjectsNew = new HashSet<String>();
								// At this point set still holds the old UUIDs dropped above.
								// Together with the old UUIDs added below, they count as wrong in
								// the re-add step further down.
								for (String createdUUID : _uuidOfCreatedObjects) {
									if (_mapOfOldUUIDToNewUUID.containsKey(createdUUID)) {
										String newUUID = _mapOfOldUUIDToNewUUID.get(createdUUID);
										if (_mapOfOldUUIDToNewUUID.containsKey(createdUUID)) {
											if (!_uuidOfCreatedObjects.contains(newUUID)) {
												// A created UUID that was later renamed is replaced
												// by its new UUID, unless the new UUID is already
												// created. Both forms leave the changed set, since
												// created takes precedence over changed.
												set.add(createdUUID);
												uuidOfCreatedObjectsNew.add(newUUID);

												_uuidOfChangedObjects.remove(createdUUID);
												_uuidOfChangedObjects.remove(newUUID);

												// In case there is no revision
												// of an object, remove the
												// changed-UUID entry.
												if (ComposedUUIDParser.parseComposedUUID(createdUUID).getRevision() == null
														&& rootPackage.getDB().getDatabaseSupportKnowledge()
																.hasRevisionSupport()) {
													// When the old UUID has no revision and the database
													// supports revisions, the rename mapping is dropped
													// too; otherwise it is kept.
													_mapOfOldUUIDToNewUUID.remove(createdUUID);
													_mapOfNewUUIDToOldUUID.remove(newUUID);
												}
											}
										}
									}
								}
								// New UUIDs are added only after the loop because
								// _uuidOfCreatedObjects is being iterated.
								_uuidOfCreatedObjects.addAll(uuidOfCreatedObjectsNew);

								// Delete created elements which are not part
								// of given model.
								for (String createdId : _uuidOfCreatedObjects) {
									if (rootPackage.getElementByUUID(createdId) == null) {
										set.add(createdId);
									}
								}
								// This also removes the renamed old UUIDs collected above, since
								// they are in set.
								_uuidOfCreatedObjects.removeAll(set);

								// Re-add the UUIDs of cached created objects
								for (Entry<MDFObject, ObjectData> mapEntry : _createdObjectsToObjectDataMap.entrySet()) {
									// Skip removed objects.
									if (mapEntry.getKey().refIsRemoved()) {
										continue;
									}

									// A cached object that is not removed puts its current UUID
									// back into the created set unless that UUID was judged wrong
									// above. Its current UUID may differ from the one first
									// recorded.
									String createUUID = mapEntry.getKey().getUUID();

									// Only UUIDs which have not been identified
									// as wrong are re-added.
									if (!set.contains(createUUID)) {
										if (!_uuidOfCreatedObjects.contains(createUUID)) {
											_uuidOfCreatedObjects.add(createUUID);
										}
									}
								}
								set.clear();

								// Check for wrong entries in
								// _uuidOfChangedObjects:
								// Elements which do not exist in given Model
								// are wrong.
								Set<String> temp = new HashSet<String>();
								for (String changedObject : _uuidOfChangedObjects) {
									if (rootPackage.getElementByUUID(changedObject) == null) {
										// If requested, keep the mapped new UUID
										// of the missing object as changed,
										// provided it exists in the given model.
										if (verifyCachedChangedObjects) {
											String newUUID = _mapOfOldUUIDToNewUUID.get(changedObject);
											if (newUUID != null) {
												if (rootPackage.getElementByUUID(newUUID) != null) {
													temp.add(newUUID);
												}
											}
										}

										// uuid of not exist object exist in
										// changed list (correct this)
										set.add(changedObject);
									}
								}

								// Removes all elements which do not exist in
								// given Model, as they are wrong
								_uuidOfChangedObjects.removeAll(set);
								_uuidOfChangedObjects.addAll(temp);
								set.clear();

								// Adapt implicit meant to be checked in objects
								// to the reference package.
								for (String iciUUID : _uuidOfImplicitCheckedInObjects) {
									MDFObject checkedInObject = rootPackage.getElementByUUID(iciUUID);

									// If the object does not exist or is
									// checked out, remove the uuid from the
									// implicit checked in objects.
									if (checkedInObject == null) {
										set.add(iciUUID);
									} else if (checkedInObject.mdfIsCheckedOut()) {
										set.add(iciUUID);
									}
								}
								_uuidOfImplicitCheckedInObjects.removeAll(set);

								// Collect the branch uuids of all changed,
								// created and mapped uuids.
								Set<String> branchUUIDs = new vellavex.utilities.collections.HashSet<String>();
								for (String changedUUID : _uuidOfChangedObjects) {
									branchUUIDs.add(ComposedUUIDParser.extractBranchUUID(changedUUID));
								}
								for (String createdUUID : _uuidOfCreatedObjects) {
									branchUUIDs.add(ComposedUUIDParser.extractBranchUUID(createdUUID));
								}
								for (String oldUUID : _mapOfNewUUIDToOldUUID.keySet()) {
									branchUUIDs.add(ComposedUUIDParser.extractBranchUUID(oldUUID));
								}
								for (String newUUID : _mapOfOldUUIDToNewUUID.values()) {
									branchUUIDs.add(ComposedUUIDParser.extractBranchUUID(newUUID));
								}
								// Throw away changed variants whose UUID is
								// not among the collected branch uuids.
								set.clear();
								for (Iterator<Entry<String, String>> iterator = _mapOfChangedVariantsUuid2Name
										.entrySet().iterator(); iterator.hasNext();) {
									Entry<String, String> entry = iterator.next();
									String variantUUID = entry.getKey();
									if (!branchUUIDs.contains(variantUUID)) {
										// Removing through the iterator is what allows entries to
										// be dropped during this loop without
										// ConcurrentModificationException.
										iterator.remove();
									}
								}

								// Remove all replacement records from the
								// delta-model which are not used (anymore).
								{
									set.clear();
									Set<Entry<String, Set<String>>> contextUUIDToReplacements = _mapOfContextUUIDToReplacement
											.entrySet();
									Collection<String> contextUUIDs = new HashSet<String>();
									for (String createdUUID : _uuidOfCreatedObjects) {
										contextUUIDs.add(ComposedUUIDParser.extractContextUUID(createdUUID));
									}
									for (Entry<String, Set<String>> entry : contextUUIDToReplacements) {
										if (Collections.disjoint(contextUUIDs, entry.getValue())) {
											set.add(entry.getKey());
										}
									}
									for (String oldContextUUID : set) {
										_mapOfContextUUIDToReplacement.remove(oldContextUUID);
									}
								}

								// remove context-relative-revisions which have
								// no context anymore
								set.clear();
								// A rename is dropped from both maps when its new UUID is created
								// and carries a context UUID while its old UUID carries none.
								for (Entry<String, String> entry : _mapOfOldUUIDToNewUUID.entrySet()) {
									String oldUUID = entry.getKey();
									String newUUID = entry.getValue();

									if (_uuidOfCreatedObjects.contains(newUUID)) {
										if (ComposedUUIDParser.extractContextUUID(oldUUID) == null) {
											if (ComposedUUIDParser.extractContextUUID(newUUID) != null) {
												set.add(oldUUID);
											}
										}
									}
								}
								for (String wrongUUID : set) {
									String newUUID = _mapOfOldUUIDToNewUUID.get(wrongUUID);
									_mapOfOldUUIDToNewUUID.remove(wrongUUID);
									_mapOfNewUUIDToOldUUID.remove(newUUID);
								}

								return null;
							}
						});
					}

					return null;
				}
			});
		} catch (Exception e) {
			// Any exception from the callbacks or the checks is logged and not rethrown, and the
			// passes that already ran keep their edits.
			Log.logException("Failed to run disabled dynamic load", e);
		}
	}

	/**
	 * Removes from the {@link MDFDeltamodel} all entries which do not match the
	 * {@link MDFOutermostPackage} of the reference model.
	 * 
	 * @param rootPackage
	 *            the reference model which specifies which changes are
	 *            permitted to be kept in the {@link MDFDeltamodel}
	 */
	public void verifyWithReferenceModel(MDFOutermostPackage rootPackage) {
		synchronized (_lockSync) {
			handleLock();
			activateAutosave();

			// This runs opposite to verifyWithCacheModel. Deletions are kept only while the object
			// is still found by UUID or XMI id, creations only while the object is absent from the
			// reference, and changes and forward renames only while their UUID is present.
			Set<String> set = new HashSet<String>();

			// Check for wrong entries in _uuidToDeletedObjectData:
			for (ObjectData o : _uuidToDeletedObjectData.values()) {
				// Mark objects which no longer exist for removal.
				if (rootPackage.getElementByUUID(o.getUuid()) == null
						&& rootPackage.getElementByXmiId(o.getXmiid()) == null) {
					set.add(o.getUuid());
				}
			}
			for (String uuid : set) {
				_uuidToDeletedObjectData.remove(uuid);
			}

			set.clear();
			for (String uuid : _uuidOfCreatedObjects) {
				// Created elements which exist in given Model are removed.
				if (rootPackage.getElementByUUID(uuid) != null) {
					set.add(uuid);
				}
			}
			_uuidOfCreatedObjects.removeAll(set);

			// Changed elements which do not exist in given Model are removed.
			set.clear();
			for (String uuid : _uuidOfChangedObjects) {
				if (rootPackage.getElementByUUID(uuid) == null) {
					set.add(uuid);
				}
			}
			_uuidOfChangedObjects.removeAll(set);

			// Remapping map...
			for (Entry<String, String> mapEntrys : _mapOfOldUUIDToNewUUID.entrySet()) {
				// Entries were the old UUID no longer exists:
				String oldUUID = mapEntrys.getKey();

				if (rootPackage.getElementByUUID(oldUUID) == null) {
					set.add(oldUUID);
				}
			}
			for (String wrongUUID : set) {
				_mapOfNewUUIDToOldUUID.remove(_mapOfOldUUIDToNewUUID.remove(wrongUUID));
			}
		}
	}

	/**
	 * Method for checking whether this deltamodel object does have an content
	 * or not.
	 * 
	 * @return {@link Boolean#false}, iff this deltamodel is "empty"
	 */
	public boolean existContent() {
		synchronized (_lockSync) {
			handleLock();
			// Only these four collections count. Changed variants, replacement records and
			// implicitly checked-in UUIDs on their own leave the model reported as empty.
			return !_uuidOfChangedObjects.isEmpty() || !_uuidOfCreatedObjects.isEmpty()
					|| !_uuidToDeletedObjectData.isEmpty() || !_mapOfOldUUIDToNewUUID.isEmpty();
		}
	}

	/**
	 * Method for just adding additional UUID of objects to removed objects.
	 * 
	 * @param uuidsOfRemovedObjects
	 *            UUID of new removed objects.
	 */
	public void addUUIDsOfRemovedObjects(Map<String, ObjectData> uuidsOfRemovedObjects) {
		synchronized (_lockSync) {
			handleLock();
			activateAutosave();
			_uuidToDeletedObjectData.putAll(uuidsOfRemovedObjects);
		}
	}

	/**
	 * Method for just adding additional UUID of objects to changed objects.
	 * 
	 * @param uuidsOfChangedObjects
	 *            UUID of new changed objects.
	 */
	public void addUUIDsOfChangedObjects(Set<String> uuidsOfChangedObjects) {
		synchronized (_lockSync) {
			handleLock();
			activateAutosave();
			_uuidOfChangedObjects.addAll(uuidsOfChangedObjects);
		}
	}

	/**
	 * {@link Setter} for the map of changed UUID.
	 * 
	 * @param oldUUID
	 *            The previous and still cached UUID.
	 * @param newUUID
	 *            The current UUID of a cached MDFObject.
	 */
	public void addChangedUUIDMap(String oldUUID, String newUUID) {
		synchronized (_lockSync) {
			handleLock();
			activateAutosave();

			// Get the UUID of oldUUID from the reverse map if it was a created
			// object
			// which is now changed and remap it.
			String currentOldUUID = _mapOfNewUUIDToOldUUID.remove(oldUUID);
			// Resolving through the reverse map keeps the forward key on the first UUID. After (A,
			// B), a call with (B, C) stores A to C rather than B to C, and a call with (B, A)
			// drops the forward entry for A.
			if (currentOldUUID == null) {
				currentOldUUID = oldUUID;
			}

			// The mapping is removed, if the new UUID equals the original old
			// UUID
			if (currentOldUUID.equals(newUUID)) {
				_mapOfOldUUIDToNewUUID.remove(currentOldUUID);
				_mapOfNewUUIDToOldUUID.remove(newUUID);
			} else {
				_mapOfOldUUIDToNewUUID.put(currentOldUUID, newUUID);
				_mapOfNewUUIDToOldUUID.put(newUUID, currentOldUUID);
			}
		}
	}

	/**
	 * {@link Setter} for the map of changed UUID.
	 * 
	 * @param uuidMap
	 *            Is a Map where the key is the copied UUID and the value is
	 *            copy-target.
	 */
	public void addChangedUUIDMap(Map<String, String> uuidMap) {
		synchronized (_lockSync) {
			handleLock();
			activateAutosave();

			for (Entry<String, String> entry : uuidMap.entrySet()) {
				// Entries are stored as given, without resolving chains through the reverse map as
				// the single-pair overload does, so copyContentTo copies the forward map
				// unchanged. A later pair with the same key overwrites the earlier one.
				_mapOfOldUUIDToNewUUID.put(entry.getKey(), entry.getValue());
				_mapOfNewUUIDToOldUUID.put(entry.getValue(), entry.getKey());
			}
		}
	}

	/**
	 * Method for just adding additional UUID of objects to created objects.
	 * 
	 * @param newCreatedUUID
	 *            UUID of new created objects.
	 */
	public void addUUIDsOfCreatedObjects(Collection<String> newCreatedUUID) {
		synchronized (_lockSync) {
			handleLock();
			activateAutosave();
			_uuidOfCreatedObjects.addAll(newCreatedUUID);
		}
	}

	/**
	 * Method for cleaning up changed objects. It will remove those UUID, which
	 * associate with removed objects or with created objects.
	 */
	public void cleanupChangedUUIDs() {
		synchronized (_lockSync) {
			handleLock();
			activateAutosave();
			// Deleted and created UUIDs both take precedence over changed.
			_uuidOfChangedObjects.removeAll(_uuidToDeletedObjectData.keySet());
			_uuidOfChangedObjects.removeAll(_uuidOfCreatedObjects);
		}
	}

	/**
	 * Removes UUIDs of removed objects from the deltamodel.
	 * 
	 * @param uuidsOfRemovedObjects
	 *            Given list of uuids.
	 */
	public void removeUUIDsOfRemovedObjects(Set<String> uuidsOfRemovedObjects) {
		synchronized (_lockSync) {
			handleLock();
			activateAutosave();
			for (String uuid : uuidsOfRemovedObjects) {
				_uuidToDeletedObjectData.remove(uuid);
			}
		}
	}

	/**
	 * Removes UUIDs of created objects from the deltamodel.
	 * 
	 * @param uuidsOfCreatedObjects
	 *            Given list of uuids.
	 */
	public void removeUUIDsOfCreatedObjects(Set<String> uuidsOfCreatedObjects) {
		synchronized (_lockSync) {
			handleLock();
			activateAutosave();
			_uuidOfCreatedObjects.removeAll(uuidsOfCreatedObjects);
		}
	}

	/**
	 * Removes UUIDs of changed objects from the deltamodel.
	 * 
	 * @param uuidsOfChangedObjects
	 *            Given list of uuids.
	 */
	public void removeUUIDsOfChangedObjects(Set<String> uuidsOfChangedObjects) {
		synchronized (_lockSync) {
			handleLock();
			activateAutosave();
			_uuidOfChangedObjects.removeAll(uuidsOfChangedObjects);
		}
	}

	/**
	 * Removes a UUID of a changed object from the deltamodel.
	 * 
	 * @param oldUUID
	 *            UUID which is to be removed. Is ignored if this is null.
	 */
	public void removeUUIDOfChangedObjects(String oldUUID) {
		if (oldUUID != null) {
			synchronized (_lockSync) {
				handleLock();
				activateAutosave();
				_uuidOfChangedObjects.remove(oldUUID);
			}
		}
	}

	/**
	 * Removes UUIDs of created objects from the deltamodel.
	 * 
	 * @param temporaryUUIDOfCreatedObjects
	 *            UUID which is to be removed.
	 */
	public void removeUUIDOfCreatedObjects(String temporaryUUIDOfCreatedObjects) {
		if (temporaryUUIDOfCreatedObjects != null) {
			synchronized (_lockSync) {
				handleLock();
				activateAutosave();
				_uuidOfCreatedObjects.remove(temporaryUUIDOfCreatedObjects);
			}
		}
	}

	/**
	 * {@link Getter} for the field {@link #_mapOfOldUUIDToNewUUID}.
	 * 
	 * @return the Map of old UUID, which references new UUID.
	 */
	public Map<String, String> getChangedUUIDMap() {
		synchronized (_lockSync) {
			handleLock();
			return Collections.<String, String> unmodifiableMap(_mapOfOldUUIDToNewUUID);
		}
	}

	public Map<String, String> getChangedUUIDMapNewToOld() {
		synchronized (_lockSync) {
			handleLock();
			return Collections.<String, String> unmodifiableMap(_mapOfNewUUIDToOldUUID);
		}
	}

	@Override
	public MDFDeltamodel clone() {
		// Built through copyContentTo rather than Object.clone, so the copy gets its own
		// collections and lock object and has no successor.
		return copyContentTo(new MDFDeltamodel());
	}

	public MDFDeltamodel copyContentTo(MDFDeltamodel deltamodel) {
		synchronized (_lockSync) {
			handleLock();

			// Each add call flags autosave on the target and takes the target's _lockSync while
			// this model's lock is held. The forward map goes through the map overload, which
			// fills the target's reverse map as well.
			deltamodel.addUUIDsOfCreatedObjects(_uuidOfCreatedObjects);
			deltamodel.addUUIDsOfChangedObjects(_uuidOfChangedObjects);
			deltamodel.addUUIDsOfRemovedObjects(_uuidToDeletedObjectData);
			deltamodel.addChangedUUIDMap(_mapOfOldUUIDToNewUUID);
			deltamodel.addToChangedVariants(_mapOfChangedVariantsUuid2Name);
			deltamodel.addToContextUUIDToReplacement(_mapOfContextUUIDToReplacement);

			deltamodel.addAllToImplicitCheckedInObjects(_uuidOfImplicitCheckedInObjects);

			// A fresh HashMap keeps the two models from sharing the created-object map, though its
			// MDFObject keys and ObjectData values are shared.
			deltamodel.setCreatedObjectsToObjectDataMap(new HashMap<MDFObject, ObjectData>(
					_createdObjectsToObjectDataMap));
			return deltamodel;
		}
	}

	/**
	 * Method for identifying similar objects in this deltamodel. For instance
	 * if the first revisions of new created objects would be used in the same
	 * deltamodel.
	 * 
	 * @param uuidProvider
	 *            Which will be used to modify the UUID of given collections.
	 */
	public void consolidateRelativeRevisions(final MDFOutermostPackage uuidProvider) {
		synchronized (_lockSync) {
			handleLock();
			// Collect relative revisions of created, changed and mapped UUIDs:
			Set<ComposedUUID> candidates = new HashSet<ComposedUUID>();
			candidates.addAll(collectRelativeRevisions(_uuidOfCreatedObjects));
			candidates.addAll(collectRelativeRevisions(_uuidOfChangedObjects));
			candidates.addAll(collectRelativeRevisions(_mapOfNewUUIDToOldUUID.keySet()));
			candidates.addAll(collectRelativeRevisions(_mapOfOldUUIDToNewUUID.keySet()));
			// With no relative revisions nothing is renamed and autosave is not flagged.
			if (candidates.size() == 0)
				return;

			List<Pair<ComposedUUID, ComposedUUID>> revisionPairs = createRevisionPairs(candidates);
			// Both maps are renamed by key with the same pairs, once in each direction, so a UUID
			// is rewritten whether it appears as old or as new. The sets are renamed afterwards.
			renameUUIDsInMap(revisionPairs, _mapOfOldUUIDToNewUUID, _mapOfNewUUIDToOldUUID, uuidProvider);
			renameUUIDsInMap(revisionPairs, _mapOfNewUUIDToOldUUID, _mapOfOldUUIDToNewUUID, uuidProvider);
			renameUUIDsInSet(revisionPairs, _uuidOfChangedObjects, uuidProvider);
			renameUUIDsInSet(revisionPairs, _uuidOfCreatedObjects, uuidProvider);
		}
	}

	/**
	 * Replaces the UUIDs of the given set according to the given pairs and
	 * updates the UUIDs of unmapped objects in the given package.
	 * 
	 * @param revisionPairs
	 *            Collection of Pair of revisions whereas from will be replaced
	 *            by to.
	 * @param mySet
	 *            The set of UUIDs to be modified.
	 * @param uuidProvider
	 *            Is the MDFPackage which will be modified by the method.
	 */
	private void renameUUIDsInSet(List<Pair<ComposedUUID, ComposedUUID>> revisionPairs, Set<String> mySet,
			MDFOutermostPackage uuidProvider) {
		for (Pair<ComposedUUID, ComposedUUID> revisionPair : revisionPairs) {
			String from = revisionPair.getValue1().toString();
			if (mySet.contains(from)) {
				String to = revisionPair.getValue2().toString();
				mySet.remove(from);
				mySet.add(to);

				// A UUID that is still a new-side key of the rename map is renamed only in the
				// set, not in the model object.
				if (!_mapOfNewUUIDToOldUUID.containsKey(from)) {
					// In case an object has been changed, it must be marked as
					// changed with the new UUID
					MDFObject changedObj = uuidProvider.getElementByUUID(from);
					if (changedObj != null) {
						((MDFObjectImpl) changedObj).mdfInternalSetUUID(to);

						// Update the changed created objects
						if (_createdObjectsToObjectDataMap.containsKey(changedObj)) {
							activateAutosave();
							_createdObjectsToObjectDataMap.remove(changedObj);
							_createdObjectsToObjectDataMap.put(changedObj, new ObjectData(to, changedObj.getXMIID()));
						}
					}
				}
			}
		}
	}

	/**
	 * Method for changing Map by changing all entries which are based on
	 * relative revisions changed beforehand. For instance if the first revision
	 * of new created object would be used not only for initialization.
	 * 
	 * @param revisionPairs
	 *            Collection of Pair of revisions whereas from will be replaced
	 *            by to.
	 * @param map
	 *            Is a map where the key is the copied UUID and the value is
	 *            copy-target.
	 * @param reverseMap
	 *            Is a map where the value is the copied UUID and the key is
	 *            copy-target.
	 * @param uuidProvider
	 *            Is the MDFPackage which will be modified by the method.
	 */
	private void renameUUIDsInMap(List<Pair<ComposedUUID, ComposedUUID>> revisionPairs, Map<String, String> map,
			Map<String, String> reverseMap, MDFOutermostPackage uuidProvider) {
		for (Pair<ComposedUUID, ComposedUUID> revisionPair : revisionPairs) {
			String from = revisionPair.getValue1().toString();
			if (map.containsKey(from)) {
				String to = revisionPair.getValue2().toString();
				String object = map.get(from);
				map.remove(from);
				map.put(to, object);
				// Overwriting the mirrored entry of object keeps the two maps paired after the key
				// change.
				reverseMap.put(object, to);
				// In case an object has been changed, it must be marked as
				// changed with the new UUID
				MDFObject changedObj = uuidProvider.getElementByUUID(from);
				if (changedObj != null) {
					((MDFObjectImpl) changedObj).mdfInternalSetUUID(to);

					// Update the changed created objects
					if (_createdObjectsToObjectDataMap.containsKey(changedObj)) {
						activateAutosave();
						_createdObjectsToObjectDataMap.remove(changedObj);
						_createdObjectsToObjectDataMap.put(changedObj, new ObjectData(to, changedObj.getXMIID()));
					}
				}
			}
		}
	}

	/**
	 * Method for finding revisions inside given Collection.
	 * 
	 * @param objectCandidates
	 *            Is a collection with some UUID where relative revision are
	 *            extracted from.
	 * @return a Set of the ComposedUUIDs with a relative revision.
	 */
	private Set<ComposedUUID> collectRelativeRevisions(Collection<String> objectCandidates) {
		Set<ComposedUUID> c = new vellavex.utilities.collections.HashSet<ComposedUUID>();
		for (String candidate : objectCandidates) {
			ComposedUUID cuuid = ComposedUUIDParser.parseComposedUUID(candidate);
			if (cuuid.isRelativeRevision()) {
				c.add(cuuid);
			}
		}
		return c;
	}

	/**
	 * Method for analyzing set of UUID of a specific type of treatment of
	 * relative revisions.
	 * 
	 * @param objectCandidates
	 *            Which is the input for the method.
	 * @return a List of Pairs of ComposedUUID where the first object is path
	 *         and the second should be the copy target.
	 */
	private List<Pair<ComposedUUID, ComposedUUID>> createRevisionPairs(Set<ComposedUUID> objectCandidates) {
		List<Pair<ComposedUUID, ComposedUUID>> revisionPairs = new ArrayList<Pair<ComposedUUID, ComposedUUID>>();

		// Create sorted collection of revisions associated with mainline UUID.
		Map<String, TreeMap<Long, Set<ComposedUUID>>> objectUUID2Revisions = new HashMap<String, TreeMap<Long, Set<ComposedUUID>>>();
		for (ComposedUUID composedUUID : objectCandidates) {
			// Candidates are grouped by getObjectUUID. The TreeMap keeps their relative revisions
			// sorted so that the renumbering below runs in ascending order.
			TreeMap<Long, Set<ComposedUUID>> childs = objectUUID2Revisions.get(composedUUID.getObjectUUID());
			if (childs == null) {
				childs = new TreeMap<Long, Set<ComposedUUID>>();
				objectUUID2Revisions.put(composedUUID.getObjectUUID(), childs);
			}

			Long relRev = composedUUID.getRelativeRevision();
			Set<ComposedUUID> revisions = childs.get(relRev);
			if (revisions == null) {
				revisions = new HashSet<ComposedUUID>();
				childs.put(relRev, revisions);
			}

			revisions.add(composedUUID);
		}

		// Collect revisions of each mainline UUID to be associated with
		// ascending new UUID.
		for (Entry<String, TreeMap<Long, Set<ComposedUUID>>> objectRevisionTuple : objectUUID2Revisions.entrySet()) {
			// Within each object UUID the relative revisions are renumbered densely from 1 in
			// ascending order. A revision that already equals its slot keeps its number and
			// produces no pair. For revisions 1, 3 and 7 this yields the pairs 3 to 2 and 7 to 3;
			// for revisions 0 and 1 it yields 0 to 1 and 1 to 2.
			long nextRevision = 1;
			for (Entry<Long, Set<ComposedUUID>> entry : objectRevisionTuple.getValue().entrySet()) {
				if (nextRevision == entry.getKey()) {
					nextRevision++;
					continue;
				}

				// Every ComposedUUID that shares this relative revision gets the same new number,
				// so entries that differ only in other parts stay grouped.
				for (ComposedUUID composedUUID : entry.getValue()) {
					ComposedUUID modified = composedUUID.clone();
					modified.setRelativeRevision(nextRevision);
					revisionPairs.add(new Pair<ComposedUUID, ComposedUUID>(composedUUID, modified));
				}
				nextRevision++;
			}
		}

		return revisionPairs;
	}

	protected void activateAutosave() {
		_autosaveNeeded = true;
	}

	public boolean isAutosaveNeeded() {
		return _autosaveNeeded;
	}

	public void setAutosaveNeeded(boolean autosaveNeeded) {
		_autosaveNeeded = autosaveNeeded;
	}

	/**
	 * Replaces the uuid of a changed and added object to the new uuid.
	 */
	public void replaceUUIDOfChangedAndAddedObjectIfExist(String oldUUID, String newUUID) {
		// newUUID is added only when oldUUID was in the changed set. This method and the next
		// run without _lockSync and without flagging autosave.
		if (_uuidOfChangedObjects.remove(oldUUID)) {
			_uuidOfChangedObjects.add(newUUID);
		}
	}

	public void replaceUUIDOfImplicitCheckedInObjectIfExist(String oldUUID, String newUUID) {
		// Set.remove returns true only if oldUUID was present, so newUUID is added only as its
		// replacement.
		if (_uuidOfImplicitCheckedInObjects.remove(oldUUID)) {
			_uuidOfImplicitCheckedInObjects.add(newUUID);
		}
	}

	/*
	 * Implements writing of this serializable object to output-stream.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		// readObject reads these in exactly this order, so any change here must be mirrored there
		// and makes data written before unreadable. The reverse UUID map, the created-object map,
		// the successor and the flags are not written.
		out.writeObject(_uuidOfCreatedObjects);
		out.writeObject(_uuidOfChangedObjects);
		out.writeObject(_uuidOfImplicitCheckedInObjects);
		out.writeObject(_uuidToDeletedObjectData);
		out.writeObject(_mapOfOldUUIDToNewUUID);
		out.writeObject(_mapOfChangedVariantsUuid2Name);
		HashMap<String, Set<String>> replacements = new HashMap<String, Set<String>>();
		for (Entry<String, Set<String>> entry : _mapOfContextUUIDToReplacement.entrySet()) {
			replacements.put(entry.getKey(), entry.getValue());
		}
		out.writeObject(replacements);
	}

	/*
	 * Implements reading of this serializable object from input-stream.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		_uuidOfCreatedObjects = (Set<String>) in.readObject();
		_uuidOfChangedObjects = (Set<String>) in.readObject();
		_uuidOfImplicitCheckedInObjects = (Set<String>) in.readObject();
		_uuidToDeletedObjectData = (HashMap<String, ObjectData>) in.readObject();
		_mapOfOldUUIDToNewUUID = (HashMap<String, String>) in.readObject();
		// The reverse map is rebuilt from the forward map. If two old UUIDs share one new UUID,
		// the one iterated last wins.
		Set<Entry<String, String>> oldToNewSet = _mapOfOldUUIDToNewUUID.entrySet();
		// The reverse map is not serialized and is rebuilt from the forward map
		_mapOfNewUUIDToOldUUID = new HashMap<String, String>();
		for (Entry<String, String> entry : oldToNewSet) {
			_mapOfNewUUIDToOldUUID.put(entry.getValue(), entry.getKey());
		}
		_mapOfChangedVariantsUuid2Name = (HashMap<String, String>) in.readObject();
		_mapOfContextUUIDToReplacement = new MultiValueSetMap<>();
		for (Entry<String, Set<String>> entry : ((Map<String, Set<String>>) in.readObject()).entrySet()) {
			_mapOfContextUUIDToReplacement.putAll(entry.getKey(), entry.getValue());
		}

		// The created MDFObjects are not serialized
		_createdObjectsToObjectDataMap = new HashMap<MDFObject, ObjectData>();
		// Non-serialized state is initialized anew.
		_lockSync = new Object();
	}
}
