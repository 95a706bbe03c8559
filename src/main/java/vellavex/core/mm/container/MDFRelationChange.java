package vellavex.core.mm.container;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Change of a relation: the opposite of the source in a role is replaced, added or removed.
 */
public class MDFRelationChange<T_Node> {

    public MDFObject _source;

    public String _sourceRoleName;

    public String _oppositeRoleName;

    public MDFObject _oldOpposite;

    public MDFObject _newOpposite;

    public int _position;
}
