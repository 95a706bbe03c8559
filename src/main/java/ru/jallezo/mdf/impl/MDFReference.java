package ru.jallezo.mdf.impl;

/**
 * One relation end of an object as collected by internalCollectMDFReferences: the owner, the
 * value of the end (an object or a collection), the end names short and fully qualified, and the
 * relation info.
 */
public class MDFReference {

    public final Object _owner;
    public final Object _value;
    public final String _name;
    public final String _otherName;
    public final String _refName;
    public final String _otherRefName;
    public final MDFRelationInfo _relationInfo;

    public MDFReference(Object owner, Object value, String name, String otherName, String refName,
            String otherRefName, MDFRelationInfo relationInfo) {
        _owner = owner;
        _value = value;
        _name = name;
        _otherName = otherName;
        _refName = refName;
        _otherRefName = otherRefName;
        _relationInfo = relationInfo;
    }
}
