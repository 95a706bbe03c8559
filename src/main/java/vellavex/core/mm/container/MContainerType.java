/*
 * Container type contract. It can clone itself or cast itself to another root class, and it
 * carries branch and revision data with a head-revision flag. It holds and creates its instances
 * and answers synchronization questions while cloning. Its last three queries take the same
 * arguments as syncArtifact, needContextCopy and isRelationHandledLikeTypeOf of IMDFSyncValidator.
 */
package vellavex.core.mm.container;

import java.util.Collection;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFObjectImpl;

/**
 * The type of a container. It knows its instances and keeps them synchronized.
 */
public interface MContainerType<T_RootType extends MDFObject> extends MContainer<T_RootType> {

    <T_DestinationRootType extends MDFObject> MContainerType<T_DestinationRootType> castTo(Class<T_DestinationRootType> destinationType);

    MContainerType<T_RootType> clone();

    String mdfGetObjectUUID();

    String mdfGetBranch();

    void mdfSetBranch(String branch);

    String mdfGetRevision();

    void mdfSetRevision(String revision);

    boolean mdfIsHeadRevision();

    void mdfSetHeadRevision(boolean headRevision);

    Collection<MContainerInstance<T_RootType>> mdfGetInstances();

    /**
     * Accepts an instance of any root class, unlike the typed collection from mdfGetInstances, and
     * reports the outcome as a boolean.
     */
    boolean mdfAddInstance(MContainerInstance<?> containerInstance);

    MContainerInstance<T_RootType> mdfNewInstance();

    MContainerType<T_RootType> mdfCreateNewRevisionBranch(String revision, String branch);

    boolean mdfMorphToRevisionBranch(String revision, String branch, boolean cloneInstances);

    void mdfUpdateUUIDForContainerType(String versionUUID, boolean update);

    boolean isSyncedArtifact(MDFObject target, MDFObjectImpl.CloneEnvironment environment);

    boolean createContextCopyWhileCloning(MDFObject destinationObject);

    boolean isRelationIsHandledLikeTypeOf(MDFObject relationElement, String relationToTarget, MDFObject targetObject);
}
