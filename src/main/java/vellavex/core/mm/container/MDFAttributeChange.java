/*
 * Plain record of one attribute change: the object, its UUID, the attribute's name and kind, and
 * its old and new values.
 */
package vellavex.core.mm.container;

import javax.jmi.model.AttributeKind;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Change of an attribute value.
 */
public class MDFAttributeChange<T_Node> {

    public MDFObject _source;

    public String _uuid;

    public String _attributeName;

    public AttributeKind _attributeKind;

    public Object _oldValue;

    public Object _newValue;
}
