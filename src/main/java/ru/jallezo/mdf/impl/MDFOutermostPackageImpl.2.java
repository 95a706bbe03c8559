package ru.jallezo.mdf.impl;

import vellavex.core.mm.container.MContainerInstance;
import vellavex.core.mm.container.MContainerType;
import vellavex.log.Log;
import vellavex.mdf.AbstractMDFObjectProxy;
import vellavex.mdf.MDFObjectProxy;
import vellavex.utilities.Pair;
import vellavex.utilities.collections.AbstractMultiValueMap;
import vellavex.utilities.collections.HashSet;
import vellavex.utilities.collections.MultiValueMap;
import vellavex.utilities.concurrent.ICallable;
import vellavex.uuid.ComposedUUID;
import vellavex.uuid.ComposedUUIDParser;
import com.elredor.generalStore.utilities.GProgressMonitor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TooManyListenersException;
import javax.jmi.reflect.RefClass;
import javax.jmi.reflect.RefObject;
import almeRel.TypedFilterMap;
import ru.jallezo.mdf.ext.MDFFeatured;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.event.IMDFRefusedActionListener;
import ru.jallezo.mdf.ext.event.MDFFeatureEvent;
import ru.jallezo.mdf.ext.event.MDFFeatureListener;
import ru.jallezo.mdf.ext.event.MDFRefusedAlreadyDeletedAction;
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

public abstract class MDFOutermostPackageImpl extends MDFPackageImpl implements MDFOutermostPackage{
	/**
	 * Holds at most one manager. addUndoManager refuses a second, different one.
	 */
	protected MDFUndoManager _undoManager = null;
	
	/**
	 * summarizable listeners may be informed of several events at once.
	 */
	private ArrayList<MDFSummarizableFeatureListener> _summarizableListener = new ArrayList();
	/**
	 * normal listeners are directly informed
	 */
	private ArrayList<MDFFeatureListener> _listeners = new ArrayList();
	
	/**
	 * When non-null, addMDFFeatureListener replaces _listeners with a new list instead of adding
	 * to it in place.
	 */
	private List<MDFFeatureListener> _listenersUCcopy = null;
	
	/**
	 * all events that have been created an not been delivered yet.
	 */
	private ArrayList<MDFFeatureEvent> _events = new ArrayList();
	
			/**
			 * Contains all mdf objects which have an uuid.
			 */		private final ResolvingProxyMap _uuid2element = new ResolvingProxyMap(
					this,
					new TypedFilterMap<String, Object> (
							String.class, 
							Object.class,
							new MDFObjectAccessFilter(this)));
			
			/**
			 * Contains all mdf objects which have an xmi-id.
			 */
			private final ResolvingProxyMap _xmiid2element = new ResolvingProxyMap(
					this,
					new TypedFilterMap<String, Object> (
							String.class, 
							Object.class,
							new MDFObjectAccessFilter(this)));
	
			private List<IMDFRefusedActionListener> _mdfRefusedActionListener = new ArrayList();

	/**
	 * threshold in ms above which a listener call is logged; -1 disables the measurement
	 */
	private static long LOG_LONGRUNNING_LISTENER = -1L;

	/**
	 * Artifacts waiting for the sync-context listeners. flushEvents drains them.
	 */
	private List<MDFObject> _syncContextOnlyArtifacts = new ArrayList();

	/**
	 * Pairs of moved artifacts waiting for moveInContext. flushEvents drains them.
	 */
	private List<Pair<MDFObject, MDFObject>> _artifactsMovedInContext = new ArrayList();

	/**
	 * While this is null, flushEvents leaves both pending lists untouched.
	 */
	private List<MDFSyncContextOnlyListener> _syncContextOnlyListeners;

    @Override
    public Set<MDFObject> getReusesByUUID(final String rootTypeUUID, final String composedUUIDText) {
        final Set<MDFObject> result = new HashSet<MDFObject>();
        final MContainerType reusableContainer = getReusableContainerByUUID(rootTypeUUID);
        if (reusableContainer == null) {
            StackTraceElement callingElement = null;
            final StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            if ((stackTrace.length > 0)) {
                // Index 0 is skipped. The loop stops at the first frame outside this class, so the
                // log names the caller. If every frame is from this class, the last frame is
                // logged.
                for (int i = 1; i < stackTrace.length; i++) {
                    callingElement = stackTrace[i];
                    if (!callingElement.getClassName().equals(MDFOutermostPackageImpl.class.getCanonicalName())) {
                        break;
                    }
                }
            }
            Log.errorMessage("No container found for root-type-UUID: {0}. Perhaps the element with this UUID is no root-element or no element with this UUID exists\n\t{1}", rootTypeUUID, callingElement);
            // The missing-container case returns an immutable empty set. The normal path returns a
            // new mutable set.
            return Collections.emptySet();
        }
        final Collection<MContainerInstance> instances = reusableContainer.<MContainerInstance>mdfGetInstances();
        final ComposedUUID cuuid = ComposedUUIDParser.parseComposedUUID(composedUUIDText);
        // Each container instance contributes at most its element with the object part of the
        // composed UUID. Instances without that element are skipped.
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
		return (MDFObject) getXMIID2MDFObject().get(xmiId);
	}

    @Override
	public final Set<MDFObject> getElementsByXMIID(Set<String> xmids) {
		Set<MDFObject> returnValue = new HashSet();
		// Missing xmi-ids are collected as proxies and loaded in one batch. Afterwards the map is
		// queried again. Ids that still cannot be resolved are left out of the result silently.
		if (isDynamicLoadEnabled()) {
			Set<MDFObjectProxy> proxies = new HashSet();
			for (String xmiid: xmids) {
				MDFObject object = _xmiid2element.get(xmiid);
				// A proxy is made only when a dynamic load service exists. Without one, unknown
				// ids are just skipped.
				if (object == null && getDB().getDynamicLoadService() != null) {
					proxies.add(new MDFObjectProxy(null, xmiid));
				} else if (object != null) {
					returnValue.add(object);
				}
			}
			
			if (!proxies.isEmpty() && getDB().getDynamicLoadService() != null) {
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
		// This is a read-only view, so later additions to the underlying map show through it.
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
		// Re-adding the same manager, or passing null, is allowed. Null clears the manager. Only a
		// second, different manager is rejected.
		if (undoManager != null && _undoManager != null
			&& !undoManager.equals(_undoManager)) {
			throw new TooManyListenersException("only one undo manager is allowed");
		}
		_undoManager = undoManager;
		
	}
	
	@Override
	public final void removeUndoManager(MDFUndoManager undoManager) {
		// Removal compares by identity. A non-matching manager is only logged with a stack dump,
		// and the current manager stays assigned.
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
			if (_syncContextOnlyListeners != null) {
					// Listeners may record new artifacts or moves while being notified. Each round
					// swaps in fresh lists, so those additions are collected for the next round
					// instead of changing the list being iterated. The loop ends only when a round
					// produces nothing new.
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
		
			// Same swap-and-repeat scheme for feature events. Events raised by listeners during
			// delivery land in the new _events list and are delivered in a later round of this
			// loop.
			while ( _events.size() != 0) {
					List<MDFFeatureEvent> localEvents = _events;
					_events = new ArrayList();
					int eventCount = localEvents.size();

					final List<MDFSummarizableFeatureListener> localSummarizableListener;
					// During undo or redo, listeners are run in full read-only mode so they cannot
					// change the model while it is being restored.
					if (_undoManager != null && (_undoManager.isUndoing() || _undoManager.isRedoing())) {
							// eventCount is divided further down, so the inner class gets its own
							// final copy of the unscaled count.
							final int __localEventCount = eventCount;
							localSummarizableListener = runInFullReadOnlyMode(new ICallable<List<MDFSummarizableFeatureListener>, RuntimeException>() {
									public List<MDFSummarizableFeatureListener> call() {
											// This returns the summarizable listeners that got
											// neither a summary nor the whole list. Those
											// listeners receive each event singly through
											// internalFireEvent.
											return fireSummarizedEvents(__localEventCount, localEvents);
									}
									
							});
					} else {
							localSummarizableListener = fireSummarizedEvents(eventCount, localEvents);
					}

					int count = 0;
					int modulo = 1;
					// The progress monitor gets at most about 100 ticks. For 250 events, modulo is
					// 2 and the task is 125 units; worked(1) fires on every second event. For 1000
					// events, modulo is 10 and the task is 100 units.
					if (eventCount > 100) {
							modulo = eventCount / 100;
							eventCount /= modulo;
					} 
					monitor.beginTask("", eventCount);
					// Summarizable listeners attached to a metaclass or to a source object are not
					// called per event. Their events are gathered here per listener and handed
					// over in one batch after the loop.
					MultiValueMap summarizableOnObject = new MultiValueMap();
					for (final MDFFeatureEvent __actual: localEvents) {
							if (__actual.isCausedByUndo() || __actual.isCausedByRedo()) {
									runInFullReadOnlyMode(new ICallable<Void, RuntimeException>() {     
													public Void call() {
															internalFireEvent(localSummarizableListener, __actual, (AbstractMultiValueMap) summarizableOnObject);
															return null;
													}
									});
							} else {
									internalFireEvent(localSummarizableListener, __actual, (AbstractMultiValueMap) summarizableOnObject);
							}

							if (count % modulo== 0) {
									monitor.worked(1);
							}
							count++;	
					}
					
					// This runs after every event of the round has been dispatched, so each
					// deferred listener sees its complete batch.
					fireSummarizableOnObjectEvents(summarizableOnObject);


					// beginTask and done are called once per round, so a flush that triggers
					// follow-up events restarts the monitor.
					monitor.done();

			}
	}

	/**
	 * Delivers the gathered batches. During undo or redo this runs in full read-only mode, like
	 * the direct delivery.
	 */
	private void fireSummarizableOnObjectEvents(final AbstractMultiValueMap<MDFSummarizableFeatureListener, MDFFeatureEvent, List<MDFFeatureEvent>> summarizableOnObject) {
			if (!summarizableOnObject.keySet().isEmpty()) {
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


	public void internalFireEvent(
					List<MDFSummarizableFeatureListener> localSummarizableListener, 
					MDFFeatureEvent __actual,
					AbstractMultiValueMap<MDFSummarizableFeatureListener, MDFFeatureEvent, List<MDFFeatureEvent>> summarizableOnObject) {
			// The event source must be an MDFFeaturedImpl; any other source fails this cast.
			final MDFFeaturedImpl eventSource = (MDFFeaturedImpl) __actual.getSource();
			
			// Dispatch order per event: element listeners of the source's metaclass, then the
			// source's own listeners, then this package's listeners, then the leftover
			// summarizable listeners. Only the first two pass the batching map, so summarizable
			// listeners found there are deferred.
			if (eventSource instanceof RefObject) {
					RefClass mc = ((RefObject)eventSource).refGetClass();
					if (mc instanceof MDFFeaturedImpl) {
							fireEvents(__actual, 
											((MDFFeaturedImpl)mc).mdfGetElementListeners(), summarizableOnObject); 
					}
			}

			fireEvents(__actual, eventSource.mdfGetFeatureListeners(), summarizableOnObject);  
								fireEvents(__actual, mdfGetFeatureListeners());
								fireEvents(__actual, localSummarizableListener);
			}

	/**
	 * Decides, per registered summarizable listener, how it hears about this round. If there are
	 * more events than the listener allows, it gets only the count. Otherwise, if it accepts
	 * lists, it gets the whole list. Otherwise it is returned for per-event delivery.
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
	 * Same three-way decision as above, for one listener and its batch. Here the per-event
	 * fallback is done directly.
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
			// The list is copied under the lock, so listeners may register while the copy is being
			// iterated.
			clonedSummarizableListener	= (ArrayList<MDFSummarizableFeatureListener>) _summarizableListener.clone();
		}
		return clonedSummarizableListener;
	}

	private void fireEvents(MDFFeatureEvent event, List<?> listeners) {
		fireEvents(event, listeners, null);
	}
	
	private void fireEvents(MDFFeatureEvent event, List<?> listeners, AbstractMultiValueMap<MDFSummarizableFeatureListener, MDFFeatureEvent, List<MDFFeatureEvent>> summarizableOnObject) {
		// A null listener list means nothing is registered and is not an error.
		if (listeners == null) {
			return;
		}
		
		long millis = -1;
		for (Object listenerObject: listeners) {
			// The clock is read only when LOG_LONGRUNNING_LISTENER is not -1. With -1, no timing
			// or logging happens.
			if (LOG_LONGRUNNING_LISTENER != -1L) {
				millis = System.currentTimeMillis();
			}
					
			MDFFeatureListener listener = (MDFFeatureListener) listenerObject;
			try{
					// With a batching map, summarizable listeners are only recorded here and
					// called later. Without a map, every listener is called directly.
					if (summarizableOnObject != null && listener instanceof MDFSummarizableFeatureListener) {
							summarizableOnObject.put((MDFSummarizableFeatureListener) listener, event);
					} else {
							// Types 2, 5, 6, 7, 8 and 10 all go to propertyChanged, 1 goes to
							// created and 0 to removed. Any other type is logged and skipped.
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
	   // Summarizable listeners are appended without a duplicate check. Other listeners are added
	   // at most once.
	   if (listener instanceof MDFSummarizableFeatureListener) {
		   _summarizableListener.add((MDFSummarizableFeatureListener) listener);
	   } else {
		   if (!_listeners.contains(listener)) {
			   // While _listenersUCcopy is set, the current list is not changed in place. It is
			   // replaced by a new copy before adding, and _listenersUCcopy is cleared.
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
		// The list is guarded by its own monitor, not by this object.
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

	protected void fireRefuseActionAttributeChange(MDFObject source,String attributeName, RefuseReason reason) {
		IMDFRefusedActionListener[] array = createListenerCopy();
		// The action object is built only when at least one refused-action listener is registered.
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
	
	/**
	 * Proxy variant: reports refused access to an object known only through its proxy.
	 */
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

	protected void fireRefuseDueNoDynamicLoadInOffline(MDFObject source) {
		IMDFRefusedActionListener[] array = createListenerCopy();
		if (array.length > 0) {
			MDFRefusedNoDynamicLoadInOfflineAction action = new MDFRefusedNoDynamicLoadInOfflineAction(source);
			// The listeners are taken from a second copy, not from array. Only array decides
			// whether the action is built.
			for (IMDFRefusedActionListener listener: createListenerCopy()) {
				listener.refusedDueNoDynamicLoadInOffline(action);
			}	
		}		
	}

}
