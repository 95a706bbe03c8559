package vellavex.core.mm.container;

import vellavex.log.Log;
import vellavex.mdf.IMDFSyncValidator;
import vellavex.mdf.MDFActivator;
import vellavex.mdf.bridge.IMDFMetaModelInfo;
import vellavex.mdf.scope.IMDFScopeHandler;
import vellavex.mdf.util.UUIDFactory;
import vellavex.utilities.ObjectUtils;
import vellavex.utilities.Pair;
import vellavex.utilities.concurrent.ICallable;
import vellavex.uuid.ComposedUUID;
import vellavex.uuid.ComposedUUIDParser;

import com.elredor.generalStore.model.GIllegalModelAccessException;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jmi.model.AssociationEnd;
import javax.jmi.model.AttributeKindEnum;
import javax.jmi.model.MofClass;
import javax.jmi.model.Tag;

import almeRel.ContainerLookup;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.event.IMDFRefusedActionListener;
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
import ru.jallezo.mdf.ext.event.RefuseReason;
import ru.jallezo.mdf.impl.MDFObjectImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl._MDFInternalUtil;

/**
 * Implementation of {@link MContainerType}.
 * <p>
 * Besides the container type itself, this class keeps the known container instances of this type and synchronizes changes between them.
 * </p>
 * 
 */
public class MContainerTypeImpl<T_RootType extends MDFObject> extends MContainerImpl<T_RootType> implements MContainerType<T_RootType>, ModelChangeVisitor<MContainer<?>> {

  /**
   * The branch this container belongs to
   */
  private String branch;

  /**
   * The set of container instances of this type.
   * <p>
   * This attribute is <code>null</code> until the first instance is added, and after the instances were handed over to a clone in
   * {@link #mdfMorphToRevisionBranch(String, String, boolean)}.
   * </p>
   */
  private Collection<MContainerInstance<T_RootType>> instances;

  /**
   * The revision this container belongs to. May be <code>null</code>
   */
  private String revision;

  /**
   * Indicates, whether this container is in head-revision or not. It is only changed by {@link #mdfSetHeadRevision(boolean)}.
   */
  private boolean headRevision;

  /**
   * A static map to store instances of {@link IMDFSyncValidator} found at runtime.
   */
  private static volatile Map<Class<?>, Set<IMDFSyncValidator>> syncValidators;

  /**
   * Creates a new (RootContainerType) containerType for the given type
   * 
   * @param type
   *          the metaModelClass for the containment tree of the container
   * @param mdfop
   *          the destination-outermostPackage fore the containment tree of this rootContainerType
   */
  public MContainerTypeImpl(final Class<T_RootType> type, final MDFOutermostPackage mdfop) {
    super(type, mdfop);
  }

  /**
   * Creates a new (RootContainerType) containerType for the given type
   * 
   * @param type
   *          the metaModelClass for the containment tree of the container
   * @param mdfop
   *          the destination-outermostPackage fore the containment tree of this rootContainerType
   * @param uuid
   *          the uuid
   * @param branch
   *          the branch
   * @param revision
   *          the revision name
   */
  public MContainerTypeImpl(final Class<T_RootType> type, final MDFOutermostPackage mdfop, final String uuid, final String branch,
      final String revision) {
    // _uuid is assigned directly instead of through setUUID, so this constructor never touches the
    // reusable-container registration of the outermost package.
    super(type, mdfop);
    _uuid = uuid;
    this.branch = branch;
    this.revision = revision;
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T_DestinationRootType extends MDFObject> MContainerType<T_DestinationRootType> castTo(final Class<T_DestinationRootType> destinationType) {
    return (MContainerType<T_DestinationRootType>) super.castTo(destinationType);
  }

  @Override
  public String mdfGetBranch() {
    return branch;
  }

  @Override
  public synchronized Collection<MContainerInstance<T_RootType>> mdfGetInstances() {
    // Returns a read-only live view of the set. Callers that change instances while iterating copy
    // it first, as syncRelationChange does.
    if (instances == null) {
      return Collections.emptySet();
    } else {
      return Collections.unmodifiableCollection(instances);
    }
  }

  @SuppressWarnings("unchecked")
  @Override
  public synchronized boolean mdfAddInstance(final MContainerInstance<?> containerInstance) {
    // Before a new instance joins, the artifact states of the existing instances' roots are
    // evaluated for reuse. The first instance skips this.
    if (instances != null) {
      for (final MContainerInstance<T_RootType> instance : instances) {
        _MDFInternalUtil.evaluateAndAddMissingArtifactStatesForReuse((MDFOutermostPackageImpl) mdfGetOutermostPackage(), instance.mdfGetRoot());
      }
    } else {
      instances = new HashSet<MContainerInstance<T_RootType>>();
    }
    ((MContainerInstanceImpl<?>) containerInstance).mdfSetContainerType(this);
    ((MContainerInstanceImpl<?>) containerInstance).mdfSetRootType(mdfGetRootType());
    containerInstance.mdfSetContainerKnowledge(_containerKnowledge); // set the "max" container knowledge of the type for the instance to
                                                                     // keep it synchronized
    containerInstance.mdfSetName(mdfGetName());
    // Returns false if the instance is already known. Its type, root type, knowledge and name are
    // set either way.
    return instances.add((MContainerInstance<T_RootType>) containerInstance);
  }

  /**
   * Adds the given instance to the list of known instances. This method assumes, that the instance was previously added for reuse, and,
   * therefore, doesn't add it for reuse again.
   * 
   * @param containerInstance
   *          the instance to add
   * @return true if added successfully
   */
  public synchronized boolean mdfInternalAddInstance(final MContainerInstance<T_RootType> containerInstance) {
    // Unlike mdfAddInstance, this runs no reuse evaluation and sets neither type, name nor
    // knowledge on the instance.
    if (instances == null) {
      instances = new HashSet<MContainerInstance<T_RootType>>();
    }
    return instances.add(containerInstance);
  }

  public synchronized boolean mdfRemoveInstance(final MContainerInstance<?> containerInstance) {
    if (instances == null) {
      return false;
    }
    // The reuse evaluation runs for all instances, including the one being removed, before it
    // leaves the set. Returns false if the instance was not known.
    for (final MContainerInstance<T_RootType> instance : instances) {
      _MDFInternalUtil.evaluateAndAddMissingArtifactStatesForReuse((MDFOutermostPackageImpl) mdfGetOutermostPackage(), instance.mdfGetRoot());
    }
    return instances.remove(containerInstance);
  }

  @Override
  public String mdfGetRevision() {
    return revision;
  }

  @Override
  public void mdfSetBranch(final String branch) {
    this.branch = branch;
  }

  @Override
  public void mdfSetRevision(final String revision) {
    this.revision = revision;
  }

  @SuppressWarnings("unchecked")
  @Override
  public MContainerInstance<T_RootType> mdfNewInstance() {
    final MContainerInstanceImpl<T_RootType> newInstance = new MContainerInstanceImpl<T_RootType>(mdfGetRootType(), mdfGetOutermostPackage());
    newInstance.mdfSetContainerType((MContainerType<T_RootType>) this);
    newInstance.mdfSetName(mdfGetName());
    newInstance.mdfSetContainerKnowledge(mdfGetContainerKnowledge());
    newInstance.mdfSetModelRootContainer(mdfIsModelRootContainer());
    // mdfAddInstance sets type, name and knowledge again. Only the model-root flag set above is
    // not covered there, and its result is not checked.
    mdfAddInstance(newInstance);
    return newInstance;
  }

  @Override
  public void handleCreate(final MContainer<?> sourceNode, final MDFCreateChange<MContainer<?>> creation) {
    // nothing to do on creation
  }

  @Override
  public synchronized void handleAttributeChange(final MContainer<?> sourceNode, final MDFAttributeChange<MContainer<?>> change) {
    // Without any instance nothing is synchronized, not even the type itself.
    if (instances == null) {
      return;
    }
    // Configuration and non-finalizable configuration attributes are not propagated. Element
    // attributes and all other kinds are.
    if (change._attributeKind != AttributeKindEnum.ELEMENT_ATTRIBUTE && (
        change._attributeKind == AttributeKindEnum.CONFIGURATION_ATTRIBUTE || change._attributeKind == AttributeKindEnum.NON_FINALIZABLE_CONFIGURATION_ATTRIBUTE)) {
      return;
    }

    // Passed on to composeUUID, so the counterpart UUID is composed for a root or for an inner
    // element, matching the changed object.
    final boolean sourceIsRoot = change._source == change._source.mdfGetMDFContainer().mdfGetRoot();

    // update the type itself, if it is not the source and contains elements
    if (sourceNode != this && mdfGetContained() != null && mdfGetContained().size() > 0) {
      syncAttributeChange(this, change, sourceIsRoot);
    }

    // and also apply the attribute change to all other instances
    for (final MContainerInstance<T_RootType> instance : instances) {
      // The instance that raised the change already holds the new value and is skipped.
      if (instance == sourceNode) {
        continue;
      }
      syncAttributeChange(instance, change, sourceIsRoot);
    }
  }

  /**
   * Applies the given attribute change to target-instance
   * 
   * @param targetInstance
   * @param change
   * @param sourceIsRoot
   */
  private void syncAttributeChange(final MContainer<?> targetInstance, final MDFAttributeChange<MContainer<?>> change, final boolean sourceIsRoot) {
    final MContainerImpl<?> containerImpl = (MContainerImpl<?>) targetInstance;
    final String typeUUID;
    if (change._source.refIsRemoved()) {
      // if source got removed while sending the change, the object uuid is taken from the uuid of the change
      typeUUID = ComposedUUIDParser.extractObjectUUID(change._uuid);
    } else {
      typeUUID = change._source.mdfGetTypeUUID();
    }
    if (typeUUID == null) {
      // no type uuid available -> nothing to sync
      return;
    }
    // The listener is added before the scope run and always removed in the finally block inside
    // it. Since monitorCallingThreadOnly is false, refusals raised on other threads within that
    // window also count.
    final RefusedActionListener listener = new RefusedActionListener();
    mdfGetOutermostPackage().addMDFRefusedActionListener(listener);
    mdfGetOutermostPackage().getMdfScopeHandler().runWithScopeStates(EnumSet.of(IMDFScopeHandler.MDFScopeState.DISABLED, IMDFScopeHandler.MDFScopeState.DISABLED_ADD_NEW_ARTIFACTS_TO_SCOPE), new ICallable<Void, RuntimeException>() {

      @Override
      public Void call() {
        // The counterpart may be missing in the target container. Then nothing is set, and no
        // exception follows unless some object change was refused meanwhile.
        final MDFObject target = mdfGetOutermostPackage().getElementByUUID(MDFObjectUtil.composeUUID(targetInstance, sourceIsRoot, typeUUID));
        try {
          // we need to disable the synchronization of the special MContainerImpl,
          // but we don't want to disable the complete MContainer
          containerImpl.runWithoutSynchronization(new Runnable() {

            @Override
            public void run() {
              // run with temporary enabled authority to set the value
              ((MDFOutermostPackageImpl) mdfGetOutermostPackage()).runWithTemporaryEnabledAuthority(new ICallable<Void, RuntimeException>() {

                @Override
                public Void call() {
                  if (target != null) {
                    target.mdfSetValue(change._attributeName, change._newValue);
                  }
                  return null;
                }
              });
            }
          });
        } finally {
          mdfGetOutermostPackage().removeMDFRefusedActionListener(listener);
        }
        if (listener.hasActionRefused()) {
          // Thrown only after the listener has been removed. target may be null here.
          throw new GIllegalModelAccessException("Error performing container sync. ", target);
        }
        return null;
      }
    });
  }

  /**
   * MDF refuse action listener used during container synchronization.
   * <p>
   * It records whether an object change was refused. In that case the synchronization methods of {@link MContainerTypeImpl} throw a
   * {@link GIllegalModelAccessException}.
   * </p>
   */
  static class RefusedActionListener implements IMDFRefusedActionListener {

    /**
     * Initialize a new refused actionListener
     */
    private RefusedActionListener() {
      // nothing to do
    }

    /**
     * Actions refused
     */
    private boolean actionRefused = false;

    @Override
    public void refusedDueReadOnly(final MDFRefusedReadOnlyAction refusedAction) {
      // nothing to do
    }

    @Override
    public void refusedDueMissingLock(final MDFRefusedMissingLockAction refusedAction) {
      // nothing to do
    }

    @Override
    public void refusedDueMissingSharedLock(final MDFRefusedMissingSharedLockAction refusedAction) {
      // nothing to do
    }

    @Override
    public void refusedFeatureChange(final MDFRefusedFeatureChangeAction refusedAction, final RefuseReason reason) {
      // nothing to do
    }

    @Override
    public void refusedFeatureAccess(final MDFRefusedFeatureAccessAction refusedAction) {
      // nothing to do
    }

    @Override
    public void refusedDueAlreadyDeleted(final MDFRefusedAlreadyDeletedAction refusedAction) {
      // nothing to do
    }

    @Override
    public void refusedMetaClassAccess(final MDFRefusedMetaClassAccessAction refusedAction) {
      // nothing to do
    }

    @Override
    public void refusedObjectAccess(final MDFRefusedObjectAccessAction refusedAction) {
      // nothing to do
    }

    @Override
    public void refusedObjectAccess(final MDFRefusedObjectProxyAccessAction refusedAction) {
      // nothing to do
    }

    @Override
    public void refusedMetaClassChange(final MDFRefusedMetaClassChangeAction refusedAction) {
      // nothing to do
    }

    /**
     * Only a refused object change fails a sync. Refusals for read-only objects, locks, features,
     * deleted objects and the other kinds are ignored.
     */
    @Override
    public void refusedObjectChange(final MDFRefusedObjectChangeAction refusedAction) {
      actionRefused = true;
    }

    @Override
    public void refusedDueNoDynamicLoadInOffline(final MDFRefusedNoDynamicLoadInOfflineAction refusedAction) {
      // nothing to do
    }

    /**
     * Refusals from every thread are recorded while the listener is registered, not only those of
     * the thread running the sync.
     */
    @Override
    public boolean monitorCallingThreadOnly() {
      return false;
    }

    @Override
    public void refusedCreationAccess(final MDFRefusedCreationAccessAction refusedAction) {
      // nothing to do
    }

    /**
     * Returns if an action was refused
     * 
     * @return true if an action is refused, false otherwise
     */
    public boolean hasActionRefused() {
      return actionRefused;
    }
  }

  @Override
  public void handleDelete(final MContainer<?> sourceNode, final MDFDeleteChange<MContainer<?>> change) {

    // Without instances the deletion is not mirrored anywhere, not even in the type itself.
    if (instances == null) {
      return;
    }
    final boolean sourceIsRoot = change._source == change._source.mdfGetMDFContainer().mdfGetRoot();
    // Unlike attribute changes, the type is visited even when it holds no elements. A missing
    // counterpart is simply skipped.
    if (sourceNode != this && mdfGetContained() != null) {
      deleteSyncedElement(this, change, sourceIsRoot);
    }
    // A copy is iterated, so instances added or removed while deleting cannot disturb the loop.
    for (final MContainerInstance<T_RootType> instance : copyInstances()) {
      if (instance == sourceNode) {
        continue;
      }
      deleteSyncedElement(instance, change, sourceIsRoot);
    }
  }

  /**
   * Returns a copy of the instances set
   * 
   * @return the set
   */
  @SuppressWarnings("unchecked")
  private synchronized Collection<MContainerInstance<T_RootType>> copyInstances() {
    // Requires instances to be non-null. Every set this class assigns to instances is a HashSet,
    // which the cast relies on.
    return (Collection<MContainerInstance<T_RootType>>) ((HashSet<MContainerInstance<T_RootType>>) instances).clone();
  }

  /**
   * Deletes the element modeled by the given delete-change in the given target-instance (container)
   * 
   * @param targetInstance
   * @param change
   * @param sourceIsRoot
   */
  private void deleteSyncedElement(final MContainer<?> targetInstance, final MDFDeleteChange<MContainer<?>> change, final boolean sourceIsRoot) {
    // The source is already deleted, so its object UUID is taken from the change UUID and
    // recomposed for the target container.
    final String uuid = ComposedUUIDParser.extractObjectUUID(change._uuid);
    final MDFObject element = mdfGetOutermostPackage().getElementByUUID(MDFObjectUtil.composeUUID(targetInstance, sourceIsRoot, uuid));
    if (element != null) {
      // delete the corresponding element without synchronizing the deletion of its container again
      ((MContainerImpl<?>) element.mdfGetMDFContainer()).runWithoutSynchronization(new Runnable() {

        @Override
        public void run() {
          element.mdfDeleteInContext();
        }
      });
    }
  }

  @Override
  public void handleRelationChange(final MContainer<?> sourceNode, final MDFRelationChange<MContainer<?>> change) {
    // evaluate new and old opposite and isTypeOf
    mdfGetOutermostPackage().getMdfScopeHandler().runScopeDisabled(new Runnable() {

      @Override
      public void run() {

        // True when the changed relation, seen from the source, is one of the source's typeOf
        // relations.
        final boolean isTypeOf = change._source.mdfGetTypeOfRelationNames().contains(change._oppositeRoleName);
        boolean oppositeTypeOfSource = false;

        MContainer<?> newContainer = null;
        MContainer<?> oldContainer = null;

        if (change._newOpposite == null && change._oldOpposite == null) {
          Log.errorMessage("No old nor new opposite in relation change. Skip synchronization.", new Object[] {}); //$NON-NLS-1$
          return;
        }

        // When both opposites exist, oppositeTypeOfSource ends up reflecting the old opposite,
        // since that value is assigned second.
        if (change._newOpposite != null) {
          newContainer = ContainerLookup.findCommonContainer(change._source.mdfGetMDFContainer(), change._newOpposite.mdfGetMDFContainer());
          oppositeTypeOfSource = change._newOpposite.mdfGetTypeOfRelationNames().contains(change._sourceRoleName);
        }
        if (change._oldOpposite != null) {
          oldContainer = ContainerLookup.findCommonContainer(change._source.mdfGetMDFContainer(), change._oldOpposite.mdfGetMDFContainer());
          oppositeTypeOfSource = change._oldOpposite.mdfGetTypeOfRelationNames().contains(change._sourceRoleName);
        }

        // This applies only when no common container was found for either opposite. Composite
        // relations choose a container first, and the typeOf flags then override that choice.
        if (newContainer == null && oldContainer == null) {
          // potential move between containers. Use metamodel to determine nearest common container
          final IMDFMetaModelInfo metamodelDependantStorage = change._source.mdfGetOutermostPackage().getBridge().getMetamodelDependantStorage();
          if (change._newOpposite != null) {
            if (metamodelDependantStorage.isRelationComposite((MofClass) change._source.refMetaObject(), change._oppositeRoleName)) {
              // source is composed by the opposite and therefore source container is synced
              newContainer = change._source.mdfGetMDFContainer();
            } else if (metamodelDependantStorage.isRelationComposite((MofClass) change._newOpposite.refMetaObject(), change._sourceRoleName)) {
              // opposite is composed via the relation by the source and therefore opposite container is synced
              newContainer = change._newOpposite.mdfGetMDFContainer();
            }
            if (isTypeOf) {
              // special case: if relation is a typeOf relation, source container is nearest common container
              newContainer = change._source.mdfGetMDFContainer();
            } else if (oppositeTypeOfSource) {
              // if relation is sourceTypeOf relation to opposite, newOpposite container is nearest common container
              newContainer = change._newOpposite.mdfGetMDFContainer();
            }
          }
          if (change._oldOpposite != null) {
            if (metamodelDependantStorage.isRelationComposite((MofClass) change._source.refMetaObject(), change._oppositeRoleName)) {
              // source was composed by the old opposite and therefore source container is synced
              oldContainer = change._source.mdfGetMDFContainer();
            } else if (metamodelDependantStorage.isRelationComposite((MofClass) change._oldOpposite.refMetaObject(), change._sourceRoleName)) {
              // opposite was composed via the relation by the source and therefore opposite container is synced
              oldContainer = change._oldOpposite.mdfGetMDFContainer();
            }
            if (isTypeOf) {
              // special case: if relation is a typeOf relation, source container is nearest common container
              oldContainer = change._source.mdfGetMDFContainer();
            } else if (oppositeTypeOfSource) {
              // if relation is sourceTypeOf relation to opposite, oldOpposite container is nearest common container
              oldContainer = change._oldOpposite.mdfGetMDFContainer();
            }
          }
        }
        // The old opposite is unlinked before the new one is linked, both with the flags computed
        // above.
        if (oldContainer != null) {
          syncRelationChange(isTypeOf, oppositeTypeOfSource, oldContainer, change, false);
        }
        if (newContainer != null) {
          syncRelationChange(isTypeOf, oppositeTypeOfSource, newContainer, change, true);
        }
      }
    });
  }

  /**
   * Synchronizes the given relation change on all nearest instances starting at the given nearestContainer. If source or opposite are
   * not contained in a target container, they are created there by cloning.
   * 
   * @param isTypeOf
   *          whether the relation is a typeOf relation of the source
   * @param oppositeTypeOf
   *          whether the opposite relation is a typeOf relation of the opposite
   * @param newNearestContainer
   *          the container to start the synchronization
   * @param change
   *          the relation-change to synchronize
   * @param addNewOpposite
   *          <code>true</code> to link the new opposite, <code>false</code> to unlink the old opposite
   */
  private static void syncRelationChange(final boolean isTypeOf, final boolean oppositeTypeOf, final MContainer<?> newNearestContainer, final MDFRelationChange<MContainer<?>> change, final boolean addNewOpposite) {
    // The nearest container's type supplies the instances in which the change is replayed. Without
    // a type nothing is synchronized.
    final MContainerType<?> nearestContainerType = newNearestContainer.mdfGetContainerType();
    if (nearestContainerType == null) {
      Log.errorMessage("Container-Type for nearest-common-container of relation-change {0} is null. Skip synchronization.", //$NON-NLS-1$
          new Object[] {change});
      return;
    }
    // Containers handled in the instance loop are recorded so the typeOf passes below skip them. A
    // null container can be recorded too.
    final Set<MContainer<?>> processedSourceContainers = new HashSet<MContainer<?>>();
    final Set<MContainer<?>> processedOppositeContainers = new HashSet<MContainer<?>>();

    // Never null, because a nearest container is only determined for a side whose opposite exists.
    final MDFObject opposite = selectOpposite(change, addNewOpposite);

    // A copy is iterated, so instance changes made while linking or cloning cannot disturb the
    // loop.
    for (final MContainerInstance<?> containerInstance : new ArrayList<MContainerInstance<?>>(nearestContainerType.mdfGetInstances())) {
      if (containerInstance == newNearestContainer) {
        // already synced -> skip
        continue;
      }
      MContainer<?> targetSourceContainer = findContainerOfType(containerInstance, change._source.mdfGetMDFContainer().mdfGetContainerType(), change._source.mdfGetMDFContainer().mdfGetLocalReuseSequence(), change._source.mdfGetMDFContainer());
      if (targetSourceContainer == null && oppositeTypeOf) {
        // if the opposite is typeOf the source and the source was not found -> skip
        continue;
      }

      MContainer<?> targetOppositeContainer = null;
      // An opposite without a container is looked up in the source's target container.
      if (opposite.mdfGetMDFContainer() == null) {
        targetOppositeContainer = targetSourceContainer;
      } else {
        targetOppositeContainer = findContainerOfType(containerInstance, opposite.mdfGetMDFContainer().mdfGetContainerType(), opposite.mdfGetMDFContainer().mdfGetLocalReuseSequence(), opposite.mdfGetMDFContainer());
        if (targetOppositeContainer == null && isTypeOf) {
          // if the source is typeOf the opposite and the opposite-container was not found -> skip
          continue;
        }
      }

      processedSourceContainers.add(targetSourceContainer);
      processedOppositeContainers.add(targetOppositeContainer);

      if (addNewOpposite) {
        // if we have the new opposite, link it with source
        linkRelationOpposites(containerInstance, change, targetSourceContainer, targetOppositeContainer);
      } else {
        // unlink the old opposite from the source
        syncOldOppositeRelation(containerInstance, change, targetSourceContainer, targetOppositeContainer);
      }
    }

    // The type itself also holds elements and is treated like one more instance, unless the change
    // started in the type.
    if (newNearestContainer != nearestContainerType && nearestContainerType.mdfGetContained() != null && nearestContainerType.mdfGetContained().size() > 0) {
      // nearestContainerType is container too
      final MContainer<?> targetSourceContainer = findContainerOfType(nearestContainerType, change._source.mdfGetMDFContainer().mdfGetContainerType(), change._source.mdfGetMDFContainer().mdfGetLocalReuseSequence(), change._source.mdfGetMDFContainer());
      final MContainer<?> targetOppositeContainer = opposite.mdfGetMDFContainer() == null ? targetSourceContainer : findContainerOfType(nearestContainerType, opposite.mdfGetMDFContainer().mdfGetContainerType(), opposite.mdfGetMDFContainer().mdfGetLocalReuseSequence(), opposite.mdfGetMDFContainer());
      if (addNewOpposite) {
        // if we have the new opposite, link it with source
        linkRelationOpposites(nearestContainerType, change, targetSourceContainer, targetOppositeContainer);
      } else {
        // unlink the old opposite from the source
        syncOldOppositeRelation(nearestContainerType, change, targetSourceContainer, targetOppositeContainer);
      }
    }

    if (isTypeOf) {
      // if we have a typeOf relation (source is typeOf of the opposite), synchronize it with all source container instances, which were
      // not processed yet
      for (final MContainerInstance<?> sourceContainerInstance : change._source.mdfGetMDFContainer().mdfGetContainerType().mdfGetInstances()) {
        // add returns false for containers already processed, so each container is handled at most
        // once. The source's own container is skipped because the change happened there.
        if (processedSourceContainers.add(sourceContainerInstance)) {
          if (sourceContainerInstance == change._source.mdfGetMDFContainer()) {
            // same containers -> skip
            continue;
          }
          final MContainer<?> targetSourceContainer = findContainerOfType(sourceContainerInstance, change._source.mdfGetMDFContainer().mdfGetContainerType(), change._source.mdfGetMDFContainer().mdfGetLocalReuseSequence(), change._source.mdfGetMDFContainer());
          // The opposite is not looked up per instance: every copy of the source is linked to the
          // original opposite.
          final MContainer<?> targetOppositeContainer = opposite.mdfGetMDFContainer();
          if (addNewOpposite) {
            // we have to link opposite with source
            linkRelationOpposites(sourceContainerInstance, change, targetSourceContainer, targetOppositeContainer);
          } else {
            // unlink the old opposite from the source
            syncOldOppositeRelation(sourceContainerInstance, change, targetSourceContainer, targetOppositeContainer);
          }
        }
      }
    } else if (oppositeTypeOf) {
      // if we have a typeOf relation (opposite is typeOf of source), synchronize it with all opposite container instances, which were not
      // processed yet
      for (final MContainerInstance<?> oppositeContainerInstance : opposite.mdfGetMDFContainer().mdfGetContainerType().mdfGetInstances()) {
        if (processedOppositeContainers.add(oppositeContainerInstance)) {
          if (oppositeContainerInstance == opposite.mdfGetMDFContainer()) {
            // same containers -> skip
            continue;
          }
          // Likewise, every copy of the opposite is linked to the original source.
          final MContainer<?> targetSourceContainer = change._source.mdfGetMDFContainer();
          final MContainer<?> targetOppositeContainer = findContainerOfType(oppositeContainerInstance, opposite.mdfGetMDFContainer().mdfGetContainerType(), opposite.mdfGetMDFContainer().mdfGetLocalReuseSequence(), opposite.mdfGetMDFContainer());
          if (addNewOpposite) {
            // we have to link opposite with source
            linkRelationOpposites(oppositeContainerInstance, change, targetSourceContainer, targetOppositeContainer);
          } else {
            // unlink the old opposite from the source
            syncOldOppositeRelation(oppositeContainerInstance, change, targetSourceContainer, targetOppositeContainer);
          }
        }
      }
    }

  }

  /**
   * Selects the new or the old opposite of the given change.
   * 
   * @param change
   *          the relation-change
   * @param addNewOpposite
   *          <code>true</code> for the new opposite, <code>false</code> for the old one
   * @return the selected opposite
   */
  private static MDFObject selectOpposite(final MDFRelationChange<MContainer<?>> change, final boolean addNewOpposite) {
    final MDFObject opposite;
    if (addNewOpposite) {
      opposite = change._newOpposite;
    } else {
      opposite = change._oldOpposite;
    }
    return opposite;
  }

  /**
   * Links source and target by using the given relation change-information. If the source or the opposite is not available in its
   * container, it is cloned there. If both are available (normal synchronizing case), no new (clone) element is added.
   * 
   * @param destNewInstance
   *          the destinationContainer, in which source and opposite element are linked
   * @param change
   * @param sourceContainer
   *          the source container (where the source element resides)
   * @param newOppositeContainer
   *          the new opposite-container from the source-relation-end
   */
  private static void linkRelationOpposites(final MContainer<?> destNewInstance, final MDFRelationChange<MContainer<?>> change, final MContainer<?> sourceContainer, final MContainer<?> newOppositeContainer) {
    // Counterparts are found by type UUID inside the given containers. A null container means
    // there is no counterpart.
    MDFObject source = sourceContainer == null ? null : sourceContainer.mdfGetElementByTypeUUID(change._source.mdfGetTypeUUID());
    MDFObject opposite = newOppositeContainer == null ? null : newOppositeContainer.mdfGetElementByTypeUUID(change._newOpposite.mdfGetTypeUUID());
    // If neither counterpart exists in the destination, nothing is cloned and nothing is linked.
    if (source == null && opposite == null) {
      return;
    }
    MDFObjectImpl.CloneEnvironment sourceEnvironment = null;
    MDFObjectImpl.CloneEnvironment oppositeEnvironment = null;
    if (source == null) {
      // When a validator asks for a context copy, no clone is made and nothing is linked.
      if(destNewInstance.mdfGetContainerType().createContextCopyWhileCloning(change._source)) {
        return;
      }
      // source not present in the source container -> clone it there
      final Pair<MDFObject, MDFObjectImpl.CloneEnvironment> pair = cloneWithEnvironment(destNewInstance instanceof MContainerInstance<?>, sourceContainer, change._source);
      source = pair.getValue1();
      sourceEnvironment = pair.getValue2();
      if(source.refIsRemoved()) {
        // clone context excludes cloning of source -> don't proceed
        return;
      }
    }
    if (opposite == null) {
      if(destNewInstance.mdfGetContainerType().createContextCopyWhileCloning(change._newOpposite)) {
        return;
      }
      // opposite not present in the new opposite container -> clone it there
      final Pair<MDFObject, MDFObjectImpl.CloneEnvironment> pair = cloneWithEnvironment(destNewInstance instanceof MContainerInstance<?>, newOppositeContainer, change._newOpposite);
      opposite = pair.getValue1();
      oppositeEnvironment = pair.getValue2();
      if(opposite.refIsRemoved()) {
        // clone context excludes cloning of opposite so don't proceed 
        return;
      }
    }

    // add the opposite to the source
    final MContainerImpl<?> sourceContainerImpl = (MContainerImpl<?>) source.mdfGetMDFContainer();
    final MContainerImpl<?> newOppositeContainerImpl = (MContainerImpl<?>) opposite.mdfGetMDFContainer();
    if (sourceContainerImpl != null) {
      // The counters suppress synchronization of both containers while the relation is set and the
      // environments are finished. Because they are counters, nested suppressions stack, and the
      // finally block restores them even on an exception.
      sourceContainerImpl._synchronizationDisabledCount++;
    }
    if (newOppositeContainerImpl != null) {
      newOppositeContainerImpl._synchronizationDisabledCount++;
    }
    try {
      // The order is: the relation first, then the source environment, then the opposite
      // environment.
      addRelationValue(source, change._oppositeRoleName, change._position, opposite);
      if (sourceEnvironment != null) {
        finishCloneEnvironment(sourceEnvironment);
      }
      if (oppositeEnvironment != null) {
        finishCloneEnvironment(oppositeEnvironment);
      }
    } finally {
      // enable container again
      if (sourceContainerImpl != null) {
        sourceContainerImpl._synchronizationDisabledCount--;
      }
      if (newOppositeContainerImpl != null) {
        newOppositeContainerImpl._synchronizationDisabledCount--;
      }
    }
    // Propagation uses the opposite's environment if the opposite was cloned, otherwise the
    // source's, otherwise null. With null, copyReusedObject creates a fresh environment for each
    // copy.
    propagateRelationClone(destNewInstance, change, oppositeEnvironment != null ? oppositeEnvironment : sourceEnvironment);
  }

  /**
   * Tries to propagate the clone to all reuse-containers that contain a copy of a reused element by part of the clone-context
   * 
   * @param destNewInstance
   *          the container, the relation is synced to
   * @param change
   *          the relation-change
   * @param environment
   *          the environment of the clone-operation
   */
  private static void propagateRelationClone(final MContainer<?> destNewInstance, final MDFRelationChange<MContainer<?>> change, final MDFObjectImpl.CloneEnvironment environment) {
    ((MDFOutermostPackageImpl) change._newOpposite.mdfGetOutermostPackage()).runDisabledSyncContainers(new ICallable<Void, RuntimeException>() {

      @SuppressWarnings("unchecked")
      @Override
      public Void call() throws RuntimeException {
        // collect the sync-context-only relations of the new opposite and its contents
        final Map<MDFObject, Set<String>> relationsToCopy = new HashMap<MDFObject, Set<String>>();
        // The walk starts at the new opposite, which is non-null here because only the linking
        // path calls this method.
        collectSyncOnlyRelations(change._newOpposite, relationsToCopy);
        for (final Map.Entry<MDFObject, Set<String>> objectEntry : relationsToCopy.entrySet()) {
          final MDFObject object = objectEntry.getKey();
          for (final String relationName : objectEntry.getValue()) {
            final Object relValue = object.mdfGetValue(relationName);
            // Single-valued and multi-valued relations are handled alike. Any other value is
            // ignored.
            if (relValue instanceof MDFObject) {
              final MDFObject related = (MDFObject) relValue;
              // copy related if it is a reused object
              copyReusedObject(destNewInstance, change, related, environment);
            } else if (relValue instanceof Collection<?>) {
              for (final MDFObject related : (Collection<MDFObject>) relValue) {
                // copy related if it is a reused object
                copyReusedObject(destNewInstance, change, related, environment);
              }
            }
          }
        }
        return null;
      }
    });
  }

  /**
   * Collects recursively all elements of the containment tree of the given element, which have sync-context-only relations on the other
   * side.
   * 
   * @param element
   *          the root of the containment tree
   * @param elementsWithSyncOnlyRelations
   *          the map receiving the elements and their relation names
   */
  private static void collectSyncOnlyRelations(final MDFObject element, final Map<MDFObject, Set<String>> elementsWithSyncOnlyRelations) {
    // The whole containment tree is walked, and elements without such relations are left out of
    // the map.
    final Set<String> syncOnlyRelations = element.mdfGetSyncContextOnlyRelationsOtherSide();
    if (!syncOnlyRelations.isEmpty()) {
      elementsWithSyncOnlyRelations.put(element, syncOnlyRelations);
    }
    for (final MDFObject content : element.mdfGetElementContents()) {
      collectSyncOnlyRelations(content, elementsWithSyncOnlyRelations);
    }
  }

  /**
   * Tries to copy the related object to the related object's container iff:
   * <ul>
   * <li>The related object is a reuse object</li>
   * <li>There is no version of the related object in the given container.</li>
   * </ul>
   * 
   * @param destNewInstance
   *          the destination container, which will receive the copy
   * @param change
   * @param related
   *          the source object to be cloned (if possible)
   * @param environment
   *          the environment of the clony-operation
   */
  private static void copyReusedObject(final MContainer<?> destNewInstance, final MDFRelationChange<MContainer<?>> change, final MDFObject related, final MDFObjectImpl.CloneEnvironment environment) {
    // find common parent of related and opposite
    final MDFObject common = MDFObjectUtil.findNearestCommonParent(change._newOpposite, related);
    // Only objects that share a reused parent with the new opposite are copied.
    if (common == null || !MDFObjectUtil.isReUsed(common)) {
      // no common parent through reuse element -> nothing to do
      return;
    }

    // create copy if there is no representation in destination container
    MContainer<?> current = destNewInstance;
    // Walks up from the destination to the ancestor whose type is that of the common parent's
    // container. Types are compared by identity.
    while (current.mdfGetContainerType() != common.mdfGetMDFContainer().mdfGetContainerType()) {
      current = current.mdfGetParentContainer();
      if (current == null) {
        break;
      }
    }
    if (current == null) {
      // common ancestor container missing - no reuse analyze possible
      return;
    }
    // An existing reuse of the related object in that ancestor is kept. A copy is made only when
    // none exists.
    if (MDFObjectUtil.findReuseInContainer(current, related) == null) {
      // there is no reuse element - copy related tree into related container
      final MDFObjectImpl.CloneEnvironment copyEnvironment = environment != null ? environment : createCloneEnvironment(true, null, related.mdfGetOutermostPackage());
      cloneIntoReuseContainer(common.mdfGetMDFContainer(), current, related, copyEnvironment);
    }
  }

  /**
   * Clones the given object into the given reuse-container.<br />
   * The nearest composite of the object that has a reuse in destReuseContainer is searched; the element directly below it on the path to
   * the object is cloned and added to that reuse. If no such composite is found, nothing is done.<br />
   * Afterwards, all open associations of the clone-environment, whose targets have no reuse in destReuseContainer, are cloned recursively.
   * 
   * @param sourceContainer
   *          the source container with the original object
   * @param destReuseContainer
   *          the destination container, to which the object should be cloned
   * @param element
   *          the element, which should be cloned into destReuseContainer
   * @param environment
   *          the environment of the clone-operation
   */
  @SuppressWarnings("unchecked")
  private static void cloneIntoReuseContainer(final MContainer<?> sourceContainer, final MContainer<?> destReuseContainer, final MDFObject element, final MDFObjectImpl.CloneEnvironment environment) {
    MDFObject parent = element;
    MDFObject current = element.refImmediateComposite();
    MDFObject reuseDest = MDFObjectUtil.findReuseInContainer(destReuseContainer, current);
    // Example: element E lies inside P1, which lies inside P2, and only P2 has a reuse R in the
    // destination. The walk ends with current P2 and parent P1, and P1 is cloned with its children
    // under R. If no ancestor has a reuse, nothing is cloned.
    while (reuseDest == null) {
      // walk up the composition hierarchy until a reuse in the destination container is found
      parent = current;
      current = current.refImmediateComposite();
      if (current == null) {
        return;
      }
      reuseDest = MDFObjectUtil.findReuseInContainer(destReuseContainer, current);
    }
    // reuseDest is the reuse of current in the destination container, parent is the child of current on the path to element

    // clone the top level element into destination
    final MDFObject clone = ((MDFObjectImpl) parent).mdfClone(environment);
    ((MDFOutermostPackageImpl) parent.mdfGetOutermostPackage()).registerArtifactCreatedBecauseOfMoveInContext(new Pair<MDFObject, MDFObject>(parent, clone));
    // A clone that already got a composite during cloning is not added again.
    if (clone.refImmediateComposite() == null) {
      // if the clone has no composite, we add it to its composite (the reuse-dest)
      MDFObjectUtil.addToParent(clone, reuseDest, parent.mdfGetImmediateCompositeAttribute());
    }

    // clone all targets of open associations, which have no reuse in the destination container yet
    for (final Map.Entry<MDFObject, Set<String>> entry : new HashSet<Map.Entry<MDFObject, Set<String>>>(environment._openAssociationMap.entrySet())) {
      final MDFObject source = entry.getKey();
      for (final String relationName : entry.getValue()) {

        final Object object = source.mdfGetValue(relationName);
        if (object instanceof MDFObject) {
          if (MDFObjectUtil.findReuseInContainer(destReuseContainer, (MDFObject) object) == null) {
            cloneIntoReuseContainer(sourceContainer, destReuseContainer, (MDFObject) object, environment);
          }
        } else if (object instanceof Collection<?>) {
          for (final MDFObject collectionObject : (Collection<MDFObject>) object) {
            if (MDFObjectUtil.findReuseInContainer(destReuseContainer, collectionObject) == null) {
              cloneIntoReuseContainer(sourceContainer, destReuseContainer, collectionObject, environment);
            }
          }
        }
      }
    }
  }

  /**
   * Synchronizes the given relation-change with the (old) opposite, i.e. removes the old opposite from the source in the given target
   * containers. If the source or the opposite loses its composite by that, its synced copy is removed.
   * 
   * @param containerInstance
   * @param change
   * @param targetSourceContainer
   * @param oldOppositeContainer
   */
  private static void syncOldOppositeRelation(final MContainer<?> containerInstance, final MDFRelationChange<MContainer<?>> change, final MContainer<?> targetSourceContainer, final MContainer<?> oldOppositeContainer) {
    // Both counterparts must exist in the target containers, otherwise there is nothing to unlink.
    MDFObject source = targetSourceContainer == null ? null : targetSourceContainer.mdfGetElementByTypeUUID(change._source.mdfGetTypeUUID());
    MDFObject opposite = oldOppositeContainer == null ? null : oldOppositeContainer.mdfGetElementByTypeUUID(change._oldOpposite.mdfGetTypeUUID());
    if (source == null || opposite == null) {
      return;
    }
    // disable synchronization
    final MContainerImpl<?> sourceContainerImpl = (MContainerImpl<?>) source.mdfGetMDFContainer();
    final MContainerImpl<?> oppositeContainerImpl = (MContainerImpl<?>) opposite.mdfGetMDFContainer();
    if (sourceContainerImpl != null) {
      sourceContainerImpl._synchronizationDisabledCount++;
    }
    if (oppositeContainerImpl != null) {
      oppositeContainerImpl._synchronizationDisabledCount++;
    }
    try {

      // remember whether the elements have a composite before unlinking
      final boolean sourceHasComposite = source.refImmediateComposite() != null;
      final boolean oppositeHasComposite = opposite.refImmediateComposite() != null;

      // Registration happens before the unlink, while the composite is still reachable.
      if (sourceHasComposite && !source.mdfGetSyncContextOnlyRelations().isEmpty()) {
        // register the composite, so that its sync-context-only relations are evaluated again
        ((MDFOutermostPackageImpl) source.mdfGetOutermostPackage()).registerSyncContextOnlyArtifact(source.refImmediateComposite());
      }
      if (oppositeHasComposite && !opposite.mdfGetSyncContextOnlyRelations().isEmpty()) {
        // that's the same case as above for the opposite
        ((MDFOutermostPackageImpl) opposite.mdfGetOutermostPackage()).registerSyncContextOnlyArtifact(opposite.refImmediateComposite());
      }
      // A single-valued relation is cleared whatever it currently holds.
      unlinkRelationValue(source, change._oppositeRoleName, opposite);
      // A copy that lost its composite through the unlink is removed.
      if (sourceHasComposite && source.refImmediateComposite() == null) {
        removeSyncedCopy(change._source, targetSourceContainer, source);
      }
      if (oppositeHasComposite && opposite.refImmediateComposite() == null) {
        removeSyncedCopy(change._oldOpposite, oldOppositeContainer, opposite);
      }
    } finally {
      // enable container again
      if (sourceContainerImpl != null) {
        sourceContainerImpl._synchronizationDisabledCount--;
      }
      if (oppositeContainerImpl != null) {
        oppositeContainerImpl._synchronizationDisabledCount--;
      }
    }
  }

  /**
   * Removes the given synced copy. Before deletion, its isTypeOf values are copied to the object referenced by the relation-change. A
   * refusedActionListener is registered to detect, whether an object change was refused; in that case an exception is thrown.
   * 
   * @param sourceObject
   *          the object referenced by the relation-change
   * @param sourceContainer
   *          the source-container
   * @param oldObject
   *          the old opposite(or source)
   */
  private static void removeSyncedCopy(final MDFObject sourceObject, final MContainer<?> sourceContainer, final MDFObject oldObject) {
    final RefusedActionListener listener = new RefusedActionListener();
    final MDFOutermostPackage outermost = oldObject.mdfGetOutermostPackage();
    outermost.addMDFRefusedActionListener(listener);
    ((MDFOutermostPackageImpl) outermost).runWithTemporaryEnabledAuthority(new ICallable<Void, RuntimeException>() {

      @Override
      public Void call() throws RuntimeException {

        try {
          // The isTypeOf values are read from the copy, so they are copied before the copy is
          // deleted.
          copyIsTypeOfValues(oldObject, sourceContainer, sourceObject);
          oldObject.mdfDeleteInContext();
        } finally {
          outermost.removeMDFRefusedActionListener(listener);
        }
        // As in the other sync paths, this is thrown only after the listener has been removed.
        if (listener.hasActionRefused()) {
          throw new GIllegalModelAccessException("Error performing container sync. ", oldObject);
        }
        return null;
      };
    });
  }

  /**
   * Copies the values of all relations tagged "isTypeOf" from the given old object to the given source object, skipping values that are
   * already contained or removed.
   * 
   * @param oldObject
   *          the object whose isTypeOf values are copied
   * @param sourceContainer
   *          the source-container; nothing is copied if it is <code>null</code>
   * @param sourceObject
   *          the object receiving the values
   */
  @SuppressWarnings("unchecked")
  private static void copyIsTypeOfValues(final MDFObject oldObject, final MContainer<?> sourceContainer, final MDFObject sourceObject) {
    // Without a source container nothing is copied, and the copy is deleted together with its
    // isTypeOf values.
    if (sourceContainer == null) {
      return;
    }
    for (final Pair<?, ?> associationEnds : MDFObjectUtil.getAssociationEnds(oldObject)) {
      for (final Tag tag : (List<Tag>) ((AssociationEnd) associationEnds.getValue1()).getTag()) {
        // The tag is read from the first end of each pair, and the value from the relation named
        // by the second end.
        if (!tag.getTagId().equals("isTypeOf")) {
          continue;
        }
        final Object value = oldObject.mdfGetValue(((AssociationEnd) associationEnds.getValue2()).getName());
        // Only collection-valued relations are copied. Single-valued isTypeOf relations are left
        // alone.
        if (value instanceof Collection<?>) {
          // A copy is iterated, so changes to the original collection while adding cannot disturb
          // the loop.
          final Collection<MDFObject> values = new ArrayList<MDFObject>((Collection<MDFObject>) value);
          if (!values.isEmpty()) {
            final Collection<MDFObject> targetValues = (Collection<MDFObject>) sourceObject.mdfGetValue(((AssociationEnd) associationEnds.getValue2()).getName());
            for (final MDFObject related : values) {
              // Values already present or removed are skipped, so repeated syncs add no
              // duplicates.
              if (!targetValues.contains(related) && !related.refIsRemoved()) {
                // Synchronization of the receiving container is paused around the add, so the
                // copied value is not propagated again.
                if ((MContainerImpl<?>) sourceObject.mdfGetMDFContainer() != null) {
                  ((MContainerImpl<?>) sourceObject.mdfGetMDFContainer()).deactivateSynchronization();
                  targetValues.add(related);
                  ((MContainerImpl<?>) sourceObject.mdfGetMDFContainer()).activateSynchronization();
                  continue;
                }
                targetValues.add(related);
              }
            }
          }
        }
      }
    }
  }

  /**
   * Clones the given object in the same container, that it belongs to.<br />
   * This is a mor or less convenience method to create clone of an element.
   * 
   * @param isDestinationContainerInstance
   *          if this container specifies an instance
   * @param containerToLinkWith
   *          the container to link references of the clone with
   * @param object
   *          the object to clone
   * @return a pair of the clone and the environment storing the source-clone assigments
   */
  private static Pair<MDFObject, MDFObjectImpl.CloneEnvironment> cloneWithEnvironment(final boolean isDestinationContainerInstance, final MContainer<?> containerToLinkWith, final MDFObject object) {
    final MDFObjectImpl.CloneEnvironment environment = createCloneEnvironment(isDestinationContainerInstance, containerToLinkWith, object.mdfGetOutermostPackage());
    final MDFObject clone = ((MDFObjectImpl) object).mdfClone(environment);
    return new Pair<MDFObject, MDFObjectImpl.CloneEnvironment>(clone, environment);
  }

  /**
   * Creates a clone-environment for cloning objects into containers.
   * 
   * @param isDestinationContainerInstance
   *          if this container specifies an instance
   * @param containerToLinkWith
   *          the container to link references of the clone with
   * @param destinationOutermostPackage
   *          the destination-outermostPackage of the clone
   * @return the clone-environment
   */
  private static MDFObjectImpl.CloneEnvironment createCloneEnvironment(final boolean isDestinationContainerInstance, final MContainer<?> containerToLinkWith, final MDFOutermostPackage destinationOutermostPackage) {
    // containerToLinkWith may be null, as for copies made by copyReusedObject.
    final MDFObjectImpl.CloneEnvironment environment = new MDFObjectImpl.CloneEnvironment();
    environment._withAttributes = true;
    environment._withChildren = true;
    environment._withSameContainer = true;
    environment._copyExternalRelations = false;
    environment._containerToLinkWith = containerToLinkWith;
    environment._createInstances = isDestinationContainerInstance;
    environment._preserveElementUUIDs = true;
    environment._foreignDestinationOutermostPackage = false;
    environment._copyIsTypeOfRelations = false;
    environment._destinationOutermostPackage = destinationOutermostPackage;
    environment._fillOpenAssociationsSet = true;// collects the relations, which have to be relinked afterwards
    environment._copyContextAttributes = true;
    environment._considerForceCopyContext = false;
    return environment;
  }

  /**
   * Finishes the given clone-environment. This implies, that all open associations of the context are linked to the already available
   * targets.<br />
   * The synchronization of container is ensured for all relinked- or added elements during this time.
   * 
   * @param environment
   *          the evironment to finish
   */
  private static void finishCloneEnvironment(final MDFObjectImpl.CloneEnvironment environment) {
    // The open associations are applied before the relations set by target. Both maps go through
    // the same linking.
    applyCloneAssociations(environment, environment._openAssociationMap);
    applyCloneAssociations(environment, environment._relationsSetByTargetNeedNoLock);
  }

  /**
   * Links the relations of the given map for all clones of the environment with the synced counterparts of the original targets.
   * 
   * @param environment
   *          the environment of the cloned-container
   * @param openAssociationMap
   *          the map of open associations
   */
  @SuppressWarnings("unchecked")
  private static void applyCloneAssociations(final MDFObjectImpl.CloneEnvironment environment, final Map<MDFObject, Set<String>> openAssociationMap) {
    // Without a filled open association set nothing was recorded to link. A null map is skipped as
    // well.
    if (!environment._fillOpenAssociationsSet || openAssociationMap == null) {
      return;// nothing to do
    }

    // iterate on the original objects
    for (final MDFObjectImpl originalObject : environment._originalToClone.keySet()) {

      final Set<String> originalAttributes = openAssociationMap.get(originalObject);
      if (originalAttributes == null) {
        continue;// skip the object
      }
      final MDFObjectImpl cloneObject = environment._originalToClone.get(originalObject);
      final Set<String> syncContextOnly = cloneObject.mdfGetSyncContextOnlyRelations();
      // all relations
      for (final String relationName : originalAttributes) {

        if (syncContextOnly.contains(relationName)) {
          // register the clone, so that its sync-context-only relations are evaluated again
          ((MDFOutermostPackageImpl) cloneObject.mdfGetOutermostPackage()).registerSyncContextOnlyArtifact(cloneObject);
        }

        final boolean isTypeOfInTarget = cloneObject.mdfGetTypeOfRelationNames().contains(relationName);
        final Object object = originalObject.mdfGetValue(relationName);
        if (object instanceof MDFObject) {
          final MDFObject originalRelatedObject = (MDFObject) object;
          // find that element in the sync-object tree
          final MDFObject relatedOldOppositeCopy = findSyncedCounterpart(originalObject, relationName, cloneObject, originalRelatedObject);
          // A synced counterpart wins. Only typeOf relations fall back to the original target, and
          // any other unmatched relation stays unset on the clone.
          if (relatedOldOppositeCopy != null) {
            // store the found sync-context instance
            final MContainerImpl<?> container = (MContainerImpl<?>) relatedOldOppositeCopy.mdfGetMDFContainer();
            container.deactivateSynchronization();
            // set the relation
            cloneObject.mdfSetValue(relationName, relatedOldOppositeCopy);
            container.activateSynchronization();
          } else if (isTypeOfInTarget) {// no synced counterpart found, but the relation is a typeOf relation -> link the original target
            final MDFObject procObject = (MDFObject) object;
            final MContainerImpl<?> container = (MContainerImpl<?>) procObject.mdfGetMDFContainer();
            if (container != null) {
              container.deactivateSynchronization();
            }

            cloneObject.mdfSetValue(relationName, procObject);

            if (container != null) {
              container.activateSynchronization();
            }
          }
        } else if (object instanceof Collection<?>) {
          final Collection<?> originalCollection = (Collection<?>) object;
          final Collection<MDFObject> targetCollection = (Collection<MDFObject>) cloneObject.mdfGetValue(relationName);
          // find counter-parts of all elements
          for (final Object o : originalCollection.toArray()) {
            final MDFObject originalRelatedObject = (MDFObject) o;
            // find that element in the sync-object tree
            final MDFObject relatedOldOppositeCopy = findSyncedCounterpart(originalObject, relationName, cloneObject, originalRelatedObject);
            // store the found sync-context instance
            if (relatedOldOppositeCopy != null && !targetCollection.contains(relatedOldOppositeCopy)) {
              // see method above
              final MContainerImpl<?> container = (MContainerImpl<?>) relatedOldOppositeCopy.mdfGetMDFContainer();
              container.deactivateSynchronization();
              targetCollection.add(relatedOldOppositeCopy);
              container.activateSynchronization();
            } else if (isTypeOfInTarget) {
              final MDFObject procObject = originalRelatedObject;
              final MContainerImpl<?> container = (MContainerImpl<?>) procObject.mdfGetMDFContainer();
              if (container != null) {
                container.deactivateSynchronization();
              }
              targetCollection.add(procObject);
              if (container != null) {
                container.activateSynchronization();
              }
            }
          }
        }
      }
    }
  }

  /**
   * Tries to search the given object or a similar-reuse element (of the object) in the cloned-object-tree
   * 
   * @param originalOldOppositeObject
   *          the original object
   * @param relationName
   *          the name of the relation
   * @param cloneObject
   *          the clone-counterpart
   * @param originalRelatedObject
   *          the actual element related to the original object
   * @return the object in the clone's container tree, which is similar to originalRelatedObject, or <code>null</code>, if not found
   */
  private static MDFObject findSyncedCounterpart(final MDFObject originalOldOppositeObject, final String relationName, final MDFObject cloneObject, final MDFObject originalRelatedObject) {
    final MContainer<?> commonContainer = ContainerLookup.findCommonContainer(originalOldOppositeObject.mdfGetMDFContainer(), originalRelatedObject.mdfGetMDFContainer());
    if (commonContainer == null) {
      // no common container -> skip
      return null;
    } else if (commonContainer.mdfGetContainerType().mdfGetInstances().size() <= 1) {
      return null;
    }
    // search the container of the clone's hierarchy, which has the type of the common container

    MContainer<?> destinationSyncedContainer = cloneObject.mdfGetMDFContainer();
    // Walks up from the clone's container to the ancestor whose type equals the common container's
    // type.
    while (destinationSyncedContainer != null) {
      if (commonContainer.mdfGetContainerType().equals(destinationSyncedContainer.mdfGetContainerType())) {
        break;
      }
      destinationSyncedContainer = destinationSyncedContainer.mdfGetParentContainer();
    }
    if (destinationSyncedContainer == null) {
      return null;
    }
    final Set<MDFObject> typeUUIDElements = new HashSet<MDFObject>();
    ContainerLookup.collectTypeUUIDElements(destinationSyncedContainer, originalRelatedObject.mdfGetTypeUUID(), typeUUIDElements);
    // Candidates share the related object's type UUID. A candidate matches when, level by level up
    // to the synced container, reuse sequence and container type object UUID are equal. Example:
    // candidate path A(seq 2) → B(seq 0) and original path A(seq 2) → B(seq 0) match, while a seq
    // 1 at any level rejects the candidate.
    search: for (final MDFObject object : typeUUIDElements) {
      // the element matches, if its container path up to the synced container corresponds to the one of the original related object
      MContainer<?> currentNavigation = object.mdfGetMDFContainer();
      MContainer<?> curOriginal = originalRelatedObject.mdfGetMDFContainer();
      while (currentNavigation != destinationSyncedContainer) {
        if (currentNavigation.mdfGetLocalReuseSequence() != curOriginal.mdfGetLocalReuseSequence() || //
            !currentNavigation.mdfGetContainerType().mdfGetObjectUUID().equals(curOriginal.mdfGetContainerType().mdfGetObjectUUID())) {
          continue search;
        }
        curOriginal = curOriginal.mdfGetParentContainer();
        currentNavigation = currentNavigation.mdfGetParentContainer();
      }
      // The first match is returned. With several matches, which one comes first follows HashSet
      // order.
      return object;
    }
    return null;
  }

  /**
   * Finds the locate container of the corresponding container type with reuse sequence. The instanceContainer is the container, the element
   * is in, which triggers the change. The methods searches in the hierarchy of <code>container</code> recursively for the container.
   * 
   * @param container
   *          the root container to start the search
   * @param containerType
   *          the searched container type
   * @param reuseSequence
   *          the reuse sequence of the container type, or -1 for any
   * @param instanceContainer
   *          the owner of the change element
   * @return the container of the given containerType and reuseSequence
   */
  private static MContainer<?> findContainerOfType(final MContainer<?> container, final MContainerType<?> containerType, final int reuseSequence, final MContainer<?> instanceContainer) {
    // Types are compared by identity. The start container itself is returned when its type
    // matches, whatever its reuse sequence.
    if (container.mdfGetContainerType() == containerType) {
      return container;
    }
    // get the parent container of the instance, the source is located in.
    final MContainer<?> parentStructuralContainer = instanceContainer.mdfGetParentContainer();
    // For an instance container without a parent, only the direct children are checked, and a
    // warning is logged when none matches.
    if (parentStructuralContainer == null) {
      // no parent container: only the direct children are searched, a warning is logged if nothing is found
      for (final MContainer<?> candidate : container.mdfGetChildContainer()) {
        // A reuseSequence of -1 matches any reuse sequence.
        if (candidate.mdfGetContainerType() == containerType && (candidate.mdfGetLocalReuseSequence() == reuseSequence || reuseSequence == -1)) {
          return candidate;
        }
      }
      Log.warning("Parent container was null for instance {0} with type {1}", //$NON-NLS-1$
          new Object[] {instanceContainer.getUUID(), instanceContainer.mdfGetContainerType().getUUID()});
      return null;

    }
    for (final MContainer<?> child : container.mdfGetChildContainer()) {
      final MContainer<?> foundContainer = findContainerOfType(child, containerType, reuseSequence, instanceContainer);
      // The reuse sequence is checked on the direct child being searched, not on the container
      // found deeper below it.
      if (foundContainer != null && (child.mdfGetLocalReuseSequence() == reuseSequence || reuseSequence == -1)) {
        final MContainer<?> parentContainer = foundContainer.mdfGetParentContainer();
        if (parentContainer == null) {
          Log.warning("A container to sync was found which is not part of model hierarchy {0}", //$NON-NLS-1$
              new Object[] {foundContainer.getUUID()});
          continue;
        }
        // A found container is accepted only if its parent has the same type as the parent of the
        // instance container. Otherwise the next child is tried.
        if (parentStructuralContainer.mdfGetContainerType().equals(parentContainer.mdfGetContainerType())) {
          return foundContainer;
        }
      }
    }
    return null;
  }

  @Override
  public boolean isSyncedArtifact(final MDFObject target, final MDFObjectImpl.CloneEnvironment environment) {
    // The validator map is static and filled on first use. It is shared by all container types,
    // and validator services registered after that first lookup are never picked up.
    if (syncValidators == null) {
      initSyncValidators();
    }
    if (target != null) {
      final Class<?> targetType = target.mdfGetInterfaceClass();
      if (syncValidators != null && syncValidators.containsKey(targetType)) {
        final Set<IMDFSyncValidator> validators = syncValidators.get(targetType);
        for (final IMDFSyncValidator validator : validators) {
          // Every validator for the type must agree, and one false vetoes. A null target and types
          // without validators count as synced.
          if (validator.syncArtifact(target, environment) == false) {
            return false;
          }
        }
      }
    }
    return true;
  }

  /**
   * Removes a given value from the single-link or the collection, depending on what is accessible by the given relationName
   * 
   * @param target
   *          the target of the relation-operation
   * @param relationName
   *          the name of the relation from target to reference
   * @param referenced
   *          the value to remove via the given relation-name from the source (also works if the values is no part of that container)
   */
  private static void unlinkRelationValue(final MDFObject target, final String relationName, final MDFObject referenced) {
    final Object val = target.mdfGetValue(relationName);
    // Removing an absent value from a collection does nothing.
    if (val instanceof Collection<?>) {
      ((Collection<?>) val).remove(referenced);
    } else {
      MContainerImpl<?> srcNavContainer = null;
      if (val instanceof MDFObject) {
        srcNavContainer = (MContainerImpl<?>) ((MDFObject) val).mdfGetMDFContainer();
      }
      if (srcNavContainer != null) {
        srcNavContainer._synchronizationDisabledCount++;
      }
      try {
        target.mdfSetValue(relationName, null);
      } finally {
        if (srcNavContainer != null) {
          srcNavContainer._synchronizationDisabledCount--;
        }
      }
    }
  }

  /**
   * Adds the given value to the single-link, or the collection (depending on what is accessible) of the target object.<br />
   * If an object change is refused meanwhile, an illegal model access exception is thrown.
   * 
   * @param targetObject
   *          the target-object to manipulate
   * @param relationName
   *          the relation-name to access the attribute to manipulate
   * @param position
   *          the position to add the value at (irrelevant for single-link relations)
   * @param value
   *          the value to add
   */
  private static void addRelationValue(final MDFObject targetObject, final String relationName, final int position, final MDFObject value) {
    // check for refused actions
    final RefusedActionListener listener = new RefusedActionListener();
    targetObject.mdfGetOutermostPackage().addMDFRefusedActionListener(listener);
    ((MDFOutermostPackageImpl) targetObject.mdfGetOutermostPackage()).runWithTemporaryEnabledAuthority(new ICallable<Void, RuntimeException>() {

      @SuppressWarnings("unchecked")
      @Override
      public Void call() {
        try {
          final Object val = targetObject.mdfGetValue(relationName);
          if (val instanceof Collection<?>) {
            if (!((Collection<MDFObject>) val).contains(value)) {
              // A position from 0 up to the size inserts there, and the size itself appends at the
              // end. Any other position appends. This branch assumes the collection is a List, and
              // values already present are not added again.
              if (position >= 0 && ((Collection<MDFObject>) val).size() >= position) {
                ((List<MDFObject>) val).add(position, value);
              } else {
                // default behavior
                ((Collection<MDFObject>) val).add(value);
              }
            }
          } else {
            MContainerImpl<?> srcNavContainer = null;
            // When a single value is replaced, synchronization of the old value's container is
            // suppressed while it is overwritten.
            if (val instanceof MDFObject) {
              // disable the synchronization of the container of the current value
              srcNavContainer = (MContainerImpl<?>) ((MDFObject) val).mdfGetMDFContainer();
            }
            if (srcNavContainer != null) {
              srcNavContainer._synchronizationDisabledCount++;
            }
            try {
              targetObject.mdfSetValue(relationName, value);
            } finally {
              if (srcNavContainer != null) {
                srcNavContainer._synchronizationDisabledCount--;
              }
            }
          }
        } finally {
          targetObject.mdfGetOutermostPackage().removeMDFRefusedActionListener(listener);
        }
        // As in the other sync paths, this is thrown only after the listener has been removed.
        if (listener.hasActionRefused()) {
          throw new GIllegalModelAccessException("Error performing container sync. ", targetObject);
        }
        return null;
      }
    });
  }

  @Override
  public MContainerType<T_RootType> mdfGetContainerType() {
    return this;
  }

  @Override
  public boolean mdfIsHeadRevision() {
    return headRevision;
  }

  @Override
  public void mdfSetHeadRevision(final boolean headRevision) {
    this.headRevision = headRevision;
  }

  @Override
  public void setUUID(final String uuid) {
    final String oldUUID = getUUID();
    // The same UUID leaves the registration untouched.
    if (uuid != null && uuid.equals(oldUUID)) {
      return;
    }
    // re-register this container with the changed uuid
    if (oldUUID != null) {
      // A null new UUID removes the registration without adding it back. When the old UUID is
      // null, nothing is registered here.
      mdfGetOutermostPackage().removeReusableContainer(this);
    }
    super.setUUID(uuid);
    if (oldUUID != null && uuid != null) {
      mdfGetOutermostPackage().addReusableContainer(this);
    }
  }

  @Override
  public void registered(final MDFOutermostPackage root) {
    // nothing to do here
  }

  @Override
  public void deregistered(final MDFOutermostPackage root) {
    // nothing to do here
  }

  /**
   * Helper method which initializes the set of available syncValidators
   */
  private void initSyncValidators() {
    // The map is filled locally and assigned after the lookup, so it is non-null and empty when no
    // activator is running or the lookup fails. The lookup is then not retried.
    final Map<Class<?>, Set<IMDFSyncValidator>> validatorMap = new HashMap<Class<?>, Set<IMDFSyncValidator>>();
    try {
      if (MDFActivator.getDefault() != null) {
        final BundleContext context = MDFActivator.getDefault().getBundle().getBundleContext();
        final ServiceReference<?>[] serviceReferences = context.getServiceReferences(IMDFSyncValidator.class.getName(), null);
        if (serviceReferences != null) {
          for (final ServiceReference<?> ref : serviceReferences) {
            final Object service = context.getService(ref);
            if (service instanceof IMDFSyncValidator) {
              final IMDFSyncValidator validator = (IMDFSyncValidator) service;
              // A validator is registered under every class it declares. Lookups match the exact
              // interface class of an object, so a validator declared for a supertype does not
              // apply to subtypes.
              for (final Class<?> targetType : validator.getClassesForSyncValidator()) {
                if (validatorMap.containsKey(targetType)) {
                  validatorMap.get(targetType).add(validator);
                } else {
                  final Set<IMDFSyncValidator> validators = new HashSet<IMDFSyncValidator>();
                  validators.add(validator);
                  validatorMap.put(targetType, validators);
                }
              }
            }
          }
        }
      }
    } catch (final InvalidSyntaxException e) {
      // A null filter does not raise this exception. If it is thrown, the map keeps the validators
      // collected so far.
      Log.logException("null-filter must not cause and error. Check call to getServiceReferences()!", e, new Object[] {}); //$NON-NLS-1$
    }
    syncValidators = validatorMap;
  }

  @Override
  public String mdfGetObjectUUID() {
    // Returns only the object part of the composed UUID, without revision or branch.
    return ComposedUUIDParser.parseComposedUUID(getUUID()).getObjectUUID();
  }

  @Override
  public void mdfUpdateUUIDForContainerType(final String versionUUID, final boolean update) {
    // This is also a direct assignment, so unlike setUUID the reusable-container registration is
    // not updated here.
    _uuid = versionUUID;
    final Map<String, String> existingUIDs = new HashMap<String, String>();
    for (final MContainerInstance<T_RootType> instance : mdfGetInstances()) {
      if (update) {
        // Container roots are only refreshed through mdfUpdateUUIDForContainer, with or without
        // update. Only with update do the other elements get new object UUIDs. The type's own
        // contained elements are not touched here.
        for (final MDFObject element : instance.mdfGetContained()) {
          final MDFObjectImpl elementImpl = (MDFObjectImpl) element;
          if (element.mdfIsMDFContainerRoot()) {
            elementImpl.mdfUpdateUUIDForContainer();
            continue;
          }

          // elements with the same version id in different instances get the same new object uuid
          String objectVersionUUID = element.mdfGetVersionID();
          String objectUUID = existingUIDs.get(objectVersionUUID);
          if (objectUUID == null) {
            objectUUID = UUIDFactory.createUUID();
            existingUIDs.put(objectVersionUUID, objectUUID);
          }
          elementImpl.mdfInternalSetUUID(MDFObjectUtil.composeUUID(instance, false, objectUUID));
        }
      } else {
        final MDFObjectImpl rootElement = (MDFObjectImpl) instance.mdfGetRoot();
        rootElement.mdfUpdateUUIDForContainer();
      }
    }
  }

  @Override
  public boolean createContextCopyWhileCloning(final MDFObject destinationObject) {
    if(destinationObject != null) {
      if (syncValidators == null) {
        initSyncValidators();
      }
      final Class<?> destinationType = destinationObject.mdfGetInterfaceClass();
      if (syncValidators != null && syncValidators.containsKey(destinationType)) {
        final Set<IMDFSyncValidator> validators = syncValidators.get(destinationType);
        for (final IMDFSyncValidator validator : validators) {
          // One validator asking for a context copy is enough. A null object or a type without
          // validators never needs one.
          if (validator.needContextCopy(destinationObject)) {
            return true;
          }
        }
      }
    }
    return false;
  }

  @Override
  public boolean isRelationIsHandledLikeTypeOf(final MDFObject relationElement, final String relationToTarget, final MDFObject targetObject) {
    if(targetObject != null) {
      if (syncValidators == null) {
        initSyncValidators();
      }
      // Validators are looked up by the class of relationElement, not of targetObject.
      // targetObject only has to be non-null.
      final Class<?> targetType = relationElement.mdfGetInterfaceClass();
      if (syncValidators != null && syncValidators.containsKey(targetType)) {
        final Set<IMDFSyncValidator> validators = syncValidators.get(targetType);
        for (final IMDFSyncValidator validator : validators) {
          if (validator.isRelationHandledLikeTypeOf(relationElement, relationToTarget, targetObject)) {
            return true;
          }
        }
      }
    }
    return false;
  }

  @SuppressWarnings("unchecked")
  @Override
  public MContainerType<T_RootType> clone() {
    final MContainerTypeImpl<T_RootType> cloned = (MContainerTypeImpl<T_RootType>) super.clone();
    // The clone gets its own empty set, so it never shares the original's instances.
    cloned.instances = new HashSet<MContainerInstance<T_RootType>>();
    return cloned;
  }

  @Override
  public MContainerType<T_RootType> mdfCreateNewRevisionBranch(final String revision, final String branch) {
    // The new type has no instances, and head-revision stays false.
    final MContainerTypeImpl<T_RootType> newContainerType = new MContainerTypeImpl<T_RootType>(mdfGetRootType(), mdfGetOutermostPackage());
    final ComposedUUID cid = ComposedUUIDParser.parseComposedUUID(getUUID());
    cid.setRevision(revision);
    cid.setBranchUUID(branch);
    // Unlike in mdfMorphToRevisionBranch, this UUID is not marked as root.
    newContainerType.setUUID(cid.getVersionID());
    newContainerType.mdfSetRevision(revision);
    newContainerType.mdfSetBranch(branch);
    return newContainerType;
  }

  @SuppressWarnings("unchecked")
  @Override
  public boolean mdfMorphToRevisionBranch(final String revision, final String branch, final boolean cloneInstances) {
    // When both revision and branch already match, nothing changes and false is returned. Only a
    // real move returns true.
    if (ObjectUtils.equalsSafely(this.revision, revision) && ObjectUtils.equalsSafely(this.branch, branch)) {
      return false;
    }
    // Without instance cloning, the existing instances stay with the old revision. They move to a
    // clone of this type and this type keeps none, so the UUID update loop below then touches only
    // the type's own elements.
    if (!cloneInstances) {
      // hand the instances over to a clone of this type
      final MContainerTypeImpl<T_RootType> currentType = (MContainerTypeImpl<T_RootType>) clone();
      // The clone's fresh empty set from clone() is replaced by this set, so both types point at
      // the same set until instances is nulled below. Each instance is re-pointed to the clone
      // before that.
      currentType.instances = instances;
      for (final MContainerInstance<T_RootType> instance : currentType.mdfGetInstances()) {
        ((MContainerInstanceImpl<T_RootType>) instance).mdfSetContainerType(currentType);
      }
      // From here mdfGetInstances returns an empty set, and mdfAddInstance starts a new set on
      // first use.
      instances = null;
    }
    this.revision = revision;
    this.branch = branch;
    final ComposedUUID cid = ComposedUUIDParser.parseComposedUUID(getUUID());
    cid.setRevision(revision);
    cid.setBranchUUID(branch);
    // the new UUID of the container type is a "root" UUID
    cid.setRoot(true);
    // setUUID takes this type out of the reusable containers under the old UUID and adds it back
    // under the new one, provided both are non-null.
    setUUID(cid.toString());
    // update all element UUIDs for the change of the version id
    for (final MDFObject object : mdfGetContained()) {
      ((MDFObjectImpl) object).mdfUpdateUUIDForContainer();
    }
    for (final MContainerInstance<T_RootType> containerInstance : mdfGetInstances()) {
      for (final MDFObject object : containerInstance.mdfGetContained()) {
        ((MDFObjectImpl) object).mdfUpdateUUIDForContainer();
      }
    }
    return true;
  }

  @Override
  public void mdfInternalRemoveContainer() {
    mdfSetParentContainer(null);
    // remove all contained children
    for (final MContainer child : mdfGetChildContainer().toArray(new MContainer[0])) {
      mdfRemoveChildContainer(child);
    }
    // remove this container from reusable containers
    mdfGetOutermostPackage().removeReusableContainer(this);
  }
}
