/*
 * Declares what a container that owns a tree of model elements offers. It has a root of a fixed
 * type, a set of contained elements, parent and child links to other containers, and knowledge and
 * a type describing it.
 */
package vellavex.core.mm.container;

import java.util.Collection;

import ru.jallezo.mdf.ext.MDFContainerKnowledge;
import ru.jallezo.mdf.ext.MDFObject;

/**
 * A container (version object) holding a containment tree below its root.
 * 
 * @param <T_RootType>
 *            type of the root element
 */
public interface MContainer<T_RootType extends MDFObject> {

    String getUUID();

    void setUUID(String uuid);

    String mdfGetName();

    void mdfSetName(String name);

    MDFContainerKnowledge mdfGetContainerKnowledge();

    void mdfSetContainerKnowledge(MDFContainerKnowledge containerKnowledge);

    MContainerType<T_RootType> mdfGetContainerType();

    Class<T_RootType> mdfGetRootType();

    /**
     * The root may be null until it is set.
     */
    T_RootType mdfGetRoot();

    void mdfSetRoot(T_RootType root);

    Collection<MDFObject> mdfGetContained();

    void mdfAddContainedElement(MDFObject element);

    void mdfRemoveContainedElement(MDFObject element);

    /**
     * Finds a contained element by its type UUID, or null if none matches.
     */
    MDFObject mdfGetElementByTypeUUID(String typeUUID);

    /**
     * Returns the container's local reuse sequence; the base implementation answers -1.
     */
    int mdfGetLocalReuseSequence();

    MContainer<?> mdfGetParentContainer();

    void mdfSetParentContainer(MContainer<?> parent);

    Collection<MContainer<?>> mdfGetChildContainer();

    /**
     * Detaches the container from its parent and from all of its children.
     */
    void mdfInternalRemoveContainer();
}
