/*
 * Reflective class proxy that returns the objects of its type as a collection.
 */
package javax.jmi.reflect;

import java.util.Collection;

public interface RefClass extends RefBaseObject {
    Collection<RefObject> refAllOfType();
}
