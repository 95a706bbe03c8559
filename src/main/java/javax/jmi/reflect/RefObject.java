package javax.jmi.reflect;

/**
 * JMI reflective object; besides its class it tells its xmi id, whether it was removed and
 * whether the current user may read it.
 */
public interface RefObject extends RefBaseObject {
    RefClass refGetClass();

    boolean refIsRemoved();

    String getXMIID();

    boolean hasReadAccess();
}
