package vellavex.core.mm.container;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Creation of an object.
 */
public class MDFCreateChange<T_Node> {

    public MDFObject _source;
}
