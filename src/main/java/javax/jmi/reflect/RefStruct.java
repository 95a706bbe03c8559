/*
 * Empty reflective structure type with no members of its own.
 */
package javax.jmi.reflect;

public interface RefStruct {
}
