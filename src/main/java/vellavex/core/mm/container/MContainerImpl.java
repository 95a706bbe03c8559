/*
 * Gives containers their shared state and behaviour: identity, root, contained elements, parent
 * and child links, and a counter that suspends synchronization. Parent and child links are kept
 * consistent from both sides by mdfSetParentContainer(). Clones keep identity data but start with
 * no root, elements or links.
 */
package vellavex.core.mm.container;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import ru.jallezo.mdf.ext.MDFContainerKnowledge;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;

/**
 * Base of container types and container instances: a root, the contained elements, the parent and child containers and a switch for the
 * synchronization of changes between the containers of one type.
 */
public abstract class MContainerImpl<T_RootType extends MDFObject> implements MContainer<T_RootType>, Cloneable {

  protected String _uuid;

  protected String _name;

  protected MDFContainerKnowledge _containerKnowledge;

  protected Class<T_RootType> _rootType;

  protected T_RootType _root;

  /**
   * Linked sets keep insertion order and ignore duplicates.
   */
  protected Set<MDFObject> _contained = new LinkedHashSet<MDFObject>();

  protected MContainer<?> _parentContainer;

  protected Set<MContainer<?>> _childContainers = new LinkedHashSet<MContainer<?>>();

  protected boolean _modelRootContainer;

  /**
   * Changes within this container are synchronized with the other containers of its type only while this count is 0.
   */
  public int _synchronizationDisabledCount;

  /**
   * Fixed at construction and never replaced.
   */
  private final MDFOutermostPackage _outermostPackage;

  public MContainerImpl(final Class<T_RootType> type, final MDFOutermostPackage mdfop) {
    _rootType = type;
    _outermostPackage = mdfop;
  }

  public MDFOutermostPackage mdfGetOutermostPackage() {
    return _outermostPackage;
  }

  @SuppressWarnings("unchecked")
  public <T_DestinationRootType extends MDFObject> MContainer<T_DestinationRootType> castTo(final Class<T_DestinationRootType> destinationType) {
    // An unchecked cast: the root type is not checked, so a wrong destination type fails only
    // later, when a root is used.
    return (MContainer<T_DestinationRootType>) this;
  }

  @Override
  public String getUUID() {
    return _uuid;
  }

  @Override
  public void setUUID(final String uuid) {
    _uuid = uuid;
  }

  @Override
  public String mdfGetName() {
    return _name;
  }

  @Override
  public void mdfSetName(final String name) {
    _name = name;
  }

  @Override
  public MDFContainerKnowledge mdfGetContainerKnowledge() {
    return _containerKnowledge;
  }

  @Override
  public void mdfSetContainerKnowledge(final MDFContainerKnowledge containerKnowledge) {
    _containerKnowledge = containerKnowledge;
  }

  @Override
  public Class<T_RootType> mdfGetRootType() {
    return _rootType;
  }

  @Override
  public T_RootType mdfGetRoot() {
    return _root;
  }

  @Override
  public void mdfSetRoot(final T_RootType root) {
    _root = root;
  }

  @Override
  public Collection<MDFObject> mdfGetContained() {
    // A read-only view of the live set, so later additions show through it.
    return Collections.unmodifiableCollection(_contained);
  }

  @Override
  public void mdfAddContainedElement(final MDFObject element) {
    _contained.add(element);
  }

  @Override
  public void mdfRemoveContainedElement(final MDFObject element) {
    _contained.remove(element);
  }

  /**
   * The elements are searched, not indexed, because an element's UUID may change while it is contained.
   */
  @Override
  public MDFObject mdfGetElementByTypeUUID(final String typeUUID) {
    // Returns the first match in insertion order. typeUUID must not be null.
    for (final MDFObject element : _contained) {
      if (typeUUID.equals(element.mdfGetTypeUUID())) {
        return element;
      }
    }
    return null;
  }

  /**
   * Only instances have a local reuse sequence; -1 stands for none.
   */
  @Override
  public int mdfGetLocalReuseSequence() {
    return -1;
  }

  @Override
  public MContainer<?> mdfGetParentContainer() {
    return _parentContainer;
  }

  @Override
  public void mdfSetParentContainer(final MContainer<?> parent) {
    // The container leaves its old parent's child set before joining the new parent's, so it is
    // never listed under two parents. Parents that are not MContainerImpl get no back link.
    if (_parentContainer instanceof MContainerImpl<?>) {
      ((MContainerImpl<?>) _parentContainer)._childContainers.remove(this);
    }
    _parentContainer = parent;
    if (parent instanceof MContainerImpl<?>) {
      ((MContainerImpl<?>) parent)._childContainers.add(this);
    }
  }

  @Override
  public Collection<MContainer<?>> mdfGetChildContainer() {
    return Collections.unmodifiableCollection(_childContainers);
  }

  public void mdfRemoveChildContainer(final MContainer<?> child) {
    // Unlinks the parent side only when this container really is the child's parent; the set
    // removal then covers children added some other way.
    if (child.mdfGetParentContainer() == this) {
      child.mdfSetParentContainer(null);
    }
    _childContainers.remove(child);
  }

  @Override
  public void mdfInternalRemoveContainer() {
    mdfSetParentContainer(null);
    // Iterates over an array copy, because each removal changes _childContainers.
    for (final MContainer<?> child : _childContainers.toArray(new MContainer<?>[0])) {
      mdfRemoveChildContainer(child);
    }
  }

  public boolean mdfIsModelRootContainer() {
    return _modelRootContainer;
  }

  public void mdfSetModelRootContainer(final boolean modelRootContainer) {
    _modelRootContainer = modelRootContainer;
  }

  public void deactivateSynchronization() {
    // Calls nest, so each deactivate needs a matching activate before synchronization resumes.
    _synchronizationDisabledCount++;
  }

  public void activateSynchronization() {
    _synchronizationDisabledCount--;
  }

  /**
   * The finally block restores the count even when the runnable throws.
   */
  public void runWithoutSynchronization(final Runnable runnable) {
    _synchronizationDisabledCount++;
    try {
      runnable.run();
    } finally {
      _synchronizationDisabledCount--;
    }
  }

  /**
   * A copy with name, UUID, knowledge and root type, but without root, elements, parent and child containers.
   */
  @SuppressWarnings("unchecked")
  @Override
  public MContainer<T_RootType> clone() {
    final MContainerImpl<T_RootType> cloned;
    try {
      // A shallow copy shares the references to the original's sets and root, so they are replaced
      // below.
      cloned = (MContainerImpl<T_RootType>) super.clone();
    } catch (final CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
    cloned._root = null;
    cloned._contained = new LinkedHashSet<MDFObject>();
    cloned._parentContainer = null;
    cloned._childContainers = new LinkedHashSet<MContainer<?>>();
    // A clone starts with synchronization enabled, whatever the original's count was.
    cloned._synchronizationDisabledCount = 0;
    return cloned;
  }
}
