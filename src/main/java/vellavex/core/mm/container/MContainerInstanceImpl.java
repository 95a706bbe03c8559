/*
 * One reuse of a container type, holding the type it belongs to and its local reuse sequence. The
 * root class can be replaced after construction.
 */
package vellavex.core.mm.container;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;

/**
 * Implementation of {@link MContainerInstance}: one reuse of a container type, numbered by its local reuse sequence.
 */
public class MContainerInstanceImpl<T_RootType extends MDFObject> extends MContainerImpl<T_RootType> implements MContainerInstance<T_RootType> {

  private MContainerType<T_RootType> _containerType;

  private int _localReuseSequence;

  /**
   * Leaves the container type null and the reuse sequence at 0; no setter changes the sequence
   * later.
   */
  public MContainerInstanceImpl(final Class<T_RootType> type, final MDFOutermostPackage mdfop) {
    super(type, mdfop);
  }

  /**
   * Writes the inherited _uuid field directly, after the superclass constructor has run.
   */
  public MContainerInstanceImpl(final Class<T_RootType> type, final MDFOutermostPackage mdfop, final String uuid, final int localReuseSequence) {
    super(type, mdfop);
    _uuid = uuid;
    _localReuseSequence = localReuseSequence;
  }

  @Override
  public MContainerType<T_RootType> mdfGetContainerType() {
    return _containerType;
  }

  /**
   * The cast is unchecked, so a type of another root class is accepted here and fails only where
   * it is used as T_RootType.
   */
  @SuppressWarnings("unchecked")
  public void mdfSetContainerType(final MContainerType<?> containerType) {
    _containerType = (MContainerType<T_RootType>) containerType;
  }

  @SuppressWarnings("unchecked")
  public void mdfSetRootType(final Class<?> rootType) {
    _rootType = (Class<T_RootType>) rootType;
  }

  @Override
  public int mdfGetLocalReuseSequence() {
    return _localReuseSequence;
  }
}
