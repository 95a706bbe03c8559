package vellavex.core.mm.container;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Deletion of an object; UUID and XMI id are kept because the object is gone.
 */
public class MDFDeleteChange<T_Node> {

    public MDFObject _source;

    public String _uuid;

    public String _xmiid;
}
