package vellavex.core.mm.container;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * An instance of a container type, e.g. one reuse of it.
 */
public interface MContainerInstance<T_RootType extends MDFObject> extends MContainer<T_RootType> {
}
