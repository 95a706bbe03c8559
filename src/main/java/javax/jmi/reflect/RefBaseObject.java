/*
 * Root reflective type: any implementer can hand back its meta object.
 */
package javax.jmi.reflect;

public interface RefBaseObject {
    RefObject refMetaObject();
}
